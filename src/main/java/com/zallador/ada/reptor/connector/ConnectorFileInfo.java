/*
 * Plain record of one listed file: its name, modification time and length.
 */
package com.zallador.ada.reptor.connector;

public class ConnectorFileInfo
{
  public String fName;
  public long fModified;
  public long fLength;
  public long fBytesRead;
}
