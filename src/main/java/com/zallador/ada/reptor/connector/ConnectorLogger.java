/*
 * Writes info and error messages to a log4j logger and, once a ConnectorFileMetrics object has
 * been supplied through the constructor or setMetrics, also sends the same text as a JMX
 * Notification through that object.
 */
package com.zallador.ada.reptor.connector;

import com.zallador.ada.reptor.config.ConnectorFileMetrics;

import javax.management.Notification;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/** Wrapper around log4j for messages
 *
 */
public class ConnectorLogger
{
    private static final Logger logger = LogManager.getLogger(ConnectorLogger.class);    
    public ConnectorFileMetrics oMetrics = null;

    public ConnectorLogger() {}

    public ConnectorLogger (ConnectorFileMetrics aMetrics)
    {
        oMetrics = aMetrics;
    }

    public void setMetrics(ConnectorFileMetrics aMetrics)
    {
        oMetrics = aMetrics;
    }

    public void debug (String sMessage)
    {
    }

    public void info (String sMessage)
    {
        logger.info(sMessage);
        sendNotification(sMessage);
    }

    public void error (String sMessage)
    {
        logger.error(sMessage);
        sendNotification(sMessage);
    }

    public boolean isDebugEnabled()
    {
        return logger.isDebugEnabled();
    }

    /**
     * Returns false and sends nothing while no metrics object is set; otherwise it sends one
     * notification and returns true.
     */
    public boolean sendNotification (String str)
    {
        if (oMetrics == null)
            return false;

        // The metrics object is the notification source, and every message gets the same sequence
        // number 1.
        Notification oNotify = new Notification ("Message", oMetrics, 1, str);
        oMetrics.sendNotification(oNotify);

        return true;
    }
}
