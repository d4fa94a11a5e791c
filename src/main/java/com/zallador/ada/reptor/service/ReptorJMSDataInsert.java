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
 * JMS INSERT TABLE PROCESSING MODULE
 * 
 * This class contains the insert into table operation
 * 
 * @see ReptorJMS.java, ReptorJMSDataCreate, ReptorJMSDataDelete, ReptorJMSDataDrop, etc
 */
public class ReptorJMSDataInsert {
    
    private static final Logger logger = LogManager.getLogger(ReptorJMSDataInsert.class);
    
    /**
     * Build an insert op using the after image values of all columns.
     *
     * @see Column, Table
     *
     * @param sb
     * @param tbl
     * @return a command-string for JMS, appended with command-op
     */
    public static StringBuilder getJMSInsertCore(
            StringBuilder sb, Table tbl,
            JMSResourceConfig jmsConfig, 
            boolean resend) 
        throws Exception {

        // Every column is written, including those with a null type, using after-image values. The
        // returned builder is the message's own.
        String table    = tbl.getName();
        Column[] cols   = tbl.getColumns();

        // Counted once per table message, and not at all when jmsConfig is null.
        if ( jmsConfig != null ) {
            JMSMetricsConfig jmsMetrics = null;
            jmsMetrics = (JMSMetricsConfig)BaseMetricsConfig.getMetricsByName( "/target/" + 
                                                            jmsConfig.getDescription() );
            if ( jmsMetrics != null ) {
                jmsMetrics.incJMSNumInserts();
            }
            
        }
        
        // Generate an insert operation message
        JMSMessage msg = new JMSMessage( "insert", 
                            resend,
                            table, 
                            tbl.getTransactionPart().getTransactionEnd().getCommitted(),
                            jmsConfig );

        msg.append( "<fields>" );                                            

        for ( int i = 0; i < cols.length; i++ ) {
            String name = cols[i].getName();
            String v = cols[i].getAi();

            msg.append( "<field name=\"" );
            msg.append( name ).append( "\" value=\"" );
            msg.appendValue( v );
            msg.append( "\"" );

            msg.append( "/>" );                                
        }
        
        msg.append( "</fields>" );  

        // finalize this message with an "end" tag
        msg.appendEnd();                        
  
        return msg.getMessage();
    }

    /**
     * Build the insert using all of the passed columns/fields.
     *
     * @param cmdList
     * @param tbls
     * @return the insert messages
     */
    public static String[] getJMSInsert( 
        ArrayList<String> cmdList, Table[] tbls, 
        JMSResourceConfig jmsConfig, boolean bResendMessage ) 
        throws Exception {

        // Cmd will keep cmdList unless it is null.
        StringBuilder sb = null;
        // When the caller passes a list, messages are appended to it, earlier entries are returned
        // as well, and no new transaction id is started.
        if (cmdList == null) {
            cmdList = new ArrayList<String>();
            
            Define.setCurrentTransactionId( Define.IncArtTransactionId() );
            
        }
        
        try {
            // seems unlikely, but..
            if ( tbls[0].hasCompositeKeys() ) {
                ReptorJMSDataCreate.copyCompositeKeysToSubtables(tbls);
            }
            
            // Every table, base and sub-table alike, gets its own insert message.
            for ( int id = 0; id < tbls.length; id++ ) {
                Table tbl = tbls[id];
                // Generate an insert operation command_string
                sb = new StringBuilder();
                sb = getJMSInsertCore( sb, tbl, jmsConfig, bResendMessage );

                cmdList.add( sb.toString() );
            }
            
            // At the end, what happened?
            String[] cmds = new String[cmdList.size()];
            cmdList.toArray(cmds);

            return cmds;
            
        } catch (Exception ex) {
            // Holds the last message built, or null if the failure came before the first table.
            logger.error("Command Buffer: " + sb);
            logger.error(ex.getMessage());
            logger.error(MessageManager.getMessage( "System.Stack", new Object[]{ Define.stackTraceToString(ex)} ));
            throw ex;
        }
    }
        
}
