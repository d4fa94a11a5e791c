/*
 * Builds one drop message for a set of tables and returns it as a one-element array. It takes a
 * new transaction id first, then treats the table with the shortest name as the one to drop. When
 * a config is given, it bumps the drop counter in the target metrics found by that config's
 * description. The message holds no fields, only the header and the end element.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.config.BaseMetricsConfig;
import com.zallador.ada.reptor.config.JMSMetricsConfig;
import com.zallador.ada.reptor.config.JMSResourceConfig;
import com.zallador.ada.reptor.util.Define;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JMS DROP TABLE PROCESSING MODULE
 * 
 * This class contains the drop table operation
 * 
 * @see ReptorJMS.java, ReptorJMSDataCreate, ReptorJMSDataDelete, etc
 */
public class ReptorJMSDataDrop {
    
    private static final Logger logger = LogManager.getLogger(ReptorJMSDataDrop.class);
    
    public static String[] getJMSDrop( Table[] tbls, JMSResourceConfig jmsConfig, boolean resend) throws Exception {
        
        // A new transaction id is set before the message is built, so the drop belongs to its own
        // transaction.
        Define.setCurrentTransactionId( Define.IncArtTransactionId() );

        // Drop the parent of the set.
        // The table with the shortest name is taken as the parent.
        int smallestIdx = 0;
        // The 1000 start means a name of 1000 or more characters never wins; if every name is that
        // long, index 0 is kept. A strict < keeps the first of equal lengths: "EMP" and "EMP_ADDR"
        // select index 0.
        int smallestLen = 1000;
        String table = null;

        try {

            for (int i = 0; i < tbls.length; i++) {
                // Get table, length, and comparison
                table = tbls[i].getName();
                if (table.length() < smallestLen) {
                    smallestIdx = i;
                    smallestLen = table.length();
                }
            }

            // Count this drop in ReptorJMS target metrics
            if ( jmsConfig != null ) {
                JMSMetricsConfig jmsMetrics = null;
                jmsMetrics = (JMSMetricsConfig)BaseMetricsConfig.getMetricsByName( "/target/" + 
                                                                jmsConfig.getDescription() );
                if ( jmsMetrics != null ) {
                    jmsMetrics.incJMSNumDrops();
                }
                
            }
            
            String[] cmds = new String[1];

            // The commit value comes from the transaction end of the chosen table; an empty tbls
            // array fails here at index 0.
            JMSMessage message = new JMSMessage( "drop", 
                                                 resend,
                                                 tbls[smallestIdx].getName(),     
                                                 tbls[smallestIdx].getTransactionPart().getTransactionEnd().getCommitted(),
                                                 jmsConfig );

            message.appendEnd();
            cmds[0] = message.getMessage().toString();
            
            if (logger.isDebugEnabled()) {
                logger.debug("JMS DROP cmds: " + cmds[0]);
            }
            return cmds;

        } catch (Exception ex) {
            // Rethrown unchanged; this method logs nothing on failure.
            throw ex;
        }
    }
}
