/*
 * Builds the messages that repopulate a table set: one delete per base table, keyed on the
 * before-image values of its primary-key columns, followed by the commands from
 * ReptorJMSDataUpdate.getJMSUpdate called with its last flag set to true. A new transaction id is
 * set before anything is built. When the base table has composite keys, they are copied into the
 * sub-tables before both phases, so the update phase sees the added columns as well. Unlike the
 * delete builder, this method updates no metrics.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.config.JMSResourceConfig;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JMS POPULATE TABLE PROCESSING MODULE
 * 
 * This class contains the populate operation
 * 
 * @see ReptorJMS.java, ReptorJMSDataCreate, ReptorJMSDataDelete, ReptorJMSDataDrop, etc
 */
public class ReptorJMSDataPopulate {
    
    private static final Logger logger = LogManager.getLogger(ReptorJMSDataPopulate.class);
    
    public static String[] getJMSPopulate(
        Table[] tbls, JMSResourceConfig jmsConfig, boolean dbUpdateToInsert, boolean bResendMessage ) 
        throws Exception {
        
        // Set once here; getJMSUpdate is called later within the same populate run.
        Define.setCurrentTransactionId( Define.IncArtTransactionId() );

        try {
            String table;
            Column[] cols;
            ArrayList<String> list = new ArrayList<String>();

            // seems unlikely, but..
            if (tbls[0].hasCompositeKeys()) 
                ReptorJMSDataCreate.copyCompositeKeysToSubtables(tbls);
            
            
            // Generate all table columns
            for ( int index = 0; index < tbls.length; index++ ) {
                table = tbls[index].getName();
                cols  = tbls[index].getColumns();

                // Sub-tables get no delete message; only base tables do.
                if ( tbls[index].isBaseTable() ) {
                    
                    // Generate a delete message
                    JMSMessage message = 
                        new JMSMessage( "delete", 
                                        bResendMessage,
                                        table, 
                                        tbls[index].getTransactionPart().getTransactionEnd().getCommitted(),
                                        jmsConfig );

                    message.append( "<fields>" );                        

                    for ( int i = 0; i < cols.length; i++ ) {
                        // Only primary-key columns identify the row, and their before-image value
                        // (getBi) is used, not the after image.
                        if ( cols[i].hasPrimaryKey() ) {
                            String name = cols[i].getName();
                            String v = cols[i].getBi();
                            
                            message.append( "<field name=\"" );
                            message.append( name );
                            message.append( "\" value=\"" );
                            // Values go through appendValue while names are appended as they are.
                            message.appendValue( v );
                            message.append( "\" />" );
                        }
                    }

                    message.append( "</fields>" );                        
                    
                    // finalize this message with an "end" tag
                    message.appendEnd();

                    list.add( message.getMessage().toString() );
                } // end is base table
            }
            
            // Update the table now.
            String[] cmds = ReptorJMSDataUpdate.getJMSUpdate( tbls, jmsConfig, dbUpdateToInsert, bResendMessage, true );
            
            // The delete messages go out first, then the commands that getJMSUpdate builds with
            // its last argument set to true.
            list.addAll( Arrays.asList( cmds ) );
            // Order is preserved: for a base table T with sub-table T_S, the result is [delete T,
            // then every getJMSUpdate command].
            return list.toArray( new String[list.size()] );
            
        } catch (Exception ex) {
            // Cause and stack trace are logged here, then the same exception reaches the caller.
            logger.error(MessageManager.getMessage( "System.Cause", new Object[] { ex.getMessage() } ));
            logger.error(MessageManager.getMessage( "System.Stack", new Object[] { Define.stackTraceToString(ex) } ));
            throw ex;
        }
    }
}
