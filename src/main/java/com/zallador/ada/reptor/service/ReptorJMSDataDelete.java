package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.config.BaseMetricsConfig;
import com.zallador.ada.reptor.config.JMSMetricsConfig;
import com.zallador.ada.reptor.config.JMSResourceConfig;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JMS DELETE TABLE PROCESSING MODULE
 * 
 * This class contains the delete table operation
 * 
 * @see ReptorJMS.java, ReptorJMSDataCreate, ReptorJMSDataDrop, etc
 */
public class ReptorJMSDataDelete {
    
    private static final Logger logger = LogManager.getLogger(ReptorJMSDataDelete.class);
    
    /**
     * Perform a delete in ReptorJMS
     * 
     * @param tbls
     * @param jmsConfig
     * @param bResendMessage
     * @return the delete messages of all base tables
     */
    public static String[] getJMSDelete( Table[] tbls, 
                                         JMSResourceConfig jmsConfig, 
                                         boolean bResendMessage ) 
        throws Exception {
        
        // Each call advances to a new transaction id.
        Define.setCurrentTransactionId( Define.IncArtTransactionId() );

        try {
            // Collected delete messages
            ArrayList<String> command_list = new ArrayList<String>();

            // Is at least one CK column in base-table and we have subtables?
            if ( tbls[0].hasCompositeKeys() ) {
                // CK columns are copied into the sub-tables, although only base tables produce
                // delete messages below.
                ReptorJMSDataCreate.copyCompositeKeysToSubtables( tbls );
            }            

            // Generate a delete message for each base table
            for( int index = 0; index < tbls.length; index++ ) {
                String table = tbls[index].getName();
                Column[] cols = tbls[index].getColumns();

                // Only base tables yield a message. The returned array can be shorter than tbls,
                // or empty.
                if ( tbls[index].isBaseTable() ) {
                    
                    if ( jmsConfig != null ) {
                        JMSMetricsConfig jmsMetrics = null;
                        jmsMetrics = (JMSMetricsConfig)BaseMetricsConfig.getMetricsByName( "/target/" + 
                                                                        jmsConfig.getDescription() );
                        if ( jmsMetrics != null ) {
                            // Metrics count number of deleted JMS records
                            jmsMetrics.incJMSNumDeletes();
                        }
                        
                    }
                    
                    // Generates a CRUD delete operation
                    JMSMessage message = new JMSMessage( "delete", 
                                                         bResendMessage,
                                                         table, 
                                                         tbls[index].getTransactionPart().getTransactionEnd().getCommitted(),
                                                         jmsConfig );

                    message.append( "<fields>" );                        

                    for ( int i = 0; i < cols.length; i++ ) {
                        // Only key columns identify the row, and their values come from the before
                        // image.
                        if ( cols[i].hasPrimaryKey() ) {
                            String name = cols[i].getName();
                            String v = cols[i].getBi();
                            
                            message.append( "<field name=\"" );
                            message.append( name );
                            message.append( "\" value=\"" );
                            message.appendValue( v );
                            message.append( "\" />" );
                        }
                    }
                    
                    message.append( "</fields>" );                        
                    
                    // finalize this message with an "end" tag
                    message.appendEnd();                    

                    command_list.add( message.getMessage().toString() );

                } // end is base table
            }
            
            // At the end, what happened?
            String[] cmds = new String[command_list.size()];
            command_list.toArray(cmds);
            
            return cmds;
            
        } catch (Exception ex) {
            // Logged and then rethrown unchanged.
            logger.error(MessageManager.getMessage( "System.Cause", new Object[] { ex.getMessage() } ) );
            logger.error(MessageManager.getMessage( "System.Stack", new Object[] { Define.stackTraceToString(ex) } ) );
            throw ex;
        }
    }
}
