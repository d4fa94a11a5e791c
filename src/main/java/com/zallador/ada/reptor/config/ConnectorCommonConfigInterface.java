/*
 * Lets callers ask any connector config for its target name.
 */
package com.zallador.ada.reptor.config;

public
interface ConnectorCommonConfigInterface {
  public String getTarget();

}
