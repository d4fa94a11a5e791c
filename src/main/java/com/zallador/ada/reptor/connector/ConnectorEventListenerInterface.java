/*
 * Callback contract for connector messages tagged with their source directory.
 */
package com.zallador.ada.reptor.connector;

public interface ConnectorEventListenerInterface
{
  public void EventNotification(String sDirectory, ConnectorMessages oMessages);
}
