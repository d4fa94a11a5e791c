/*
 * Common base for the file connector classes. It keeps the metrics object, builds a
 * ConnectorLogger from it, and offers logging helpers that always return true.
 */
package com.zallador.ada.reptor.connector;

import com.zallador.ada.reptor.config.ConnectorFileMetrics;

public class ConnectorFileBase
{
  public static final String     sTransactionPartEnd  = "</TransactionPart>";
  public static final boolean    bDebug        = true ;
  public ConnectorFileMetrics    oMetrics      = null;
  public ConnectorLogger         oLogger       = null;

  public ConnectorFileBase(ConnectorFileMetrics oMetrics)
  {
    this.oMetrics = oMetrics;
    oLogger = new ConnectorLogger(oMetrics);
  }

  public boolean logInfo(String sMessage)
  {
    oLogger.info(sMessage);
    return true;
  }
  public boolean logDebug(String sMessage)
  {
    // Debug messages go out at info level through oLogger.
    oLogger.info(sMessage);
    return true;
  }
  public boolean logError(String sMessage)
  {
    oLogger.error(sMessage);
    return true;
  }
}
