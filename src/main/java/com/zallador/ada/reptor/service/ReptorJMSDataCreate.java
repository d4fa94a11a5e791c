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
 * JMS CREATE TABLE PROCESSING MODULE
 * 
 * This class contains the create table operation
 * 
 * @see ReptorJMS.java, ReptorJMSDataDelete, ReptorJMSDataDrop, etc
 */
public class ReptorJMSDataCreate {

    private static final Logger logger = LogManager.getLogger(ReptorJMSDataCreate.class);
    
    /**
     * Builds one create message per table, sub-tables included. tbls[0] is taken as the base
     * table, so the array must not be empty.
     */
    public static String[] getJMSCreate( 
        Table[] tbls, JMSResourceConfig jmsConfig, boolean bResendMessage ) 
    throws Exception {
        
        // Each call advances to a new transaction id before any message is built.
        Define.setCurrentTransactionId( Define.IncArtTransactionId() );

        try {
            // Collected create messages
            ArrayList<String> command_list = new ArrayList<String>();

            // Is at least one CK column in base-table and we have subtables?
            if ( tbls[0].hasCompositeKeys() ) {
                // Must run before the columns are read, so that sub-table create messages include
                // the copied CK columns.
                copyCompositeKeysToSubtables( tbls );
            }            

            // Generate JMS create message
            for( Table table: tbls ) {
                
                // Generate all table columns
                Column[] cols = table.getColumns();
                
                // The metrics entry is looked up by "/target/" plus the description. It is counted
                // once per table, and not at all when jmsConfig is null.
                if ( jmsConfig != null ) {
                    JMSMetricsConfig jmsMetrics = null;
                    jmsMetrics = (JMSMetricsConfig)BaseMetricsConfig.getMetricsByName( "/target/" + 
                                                                    jmsConfig.getDescription() );
                    if ( jmsMetrics != null ) {
                        // Metrics count number of created JMS create table messages
                        jmsMetrics.incJMSNumCreates();
                    }
                    
                }
                
                // Generate create message
                JMSMessage message = 
                    new JMSMessage( "create", 
                                    bResendMessage,
                                    table.getName(), 
                                    table.getTransactionPart().getTransactionEnd().getCommitted(),
                                    jmsConfig );
                
                message.append( "<fields>" ); 

                // Columns with a null type are left out of the create message. The insert message
                // still includes them.
                for( Column column: cols ) {
                    // If type = null, then ignore this system storage field.
                    if ( (column.getType() != null) ) {
                        message.append( "<field " );                            
                        message.append( "name=\""   ).append( column.getName()   ).append( "\" " );
                        message.append( "type=\""   ).append( column.getType()   ).append( "\" " );
                        message.append( "length=\"" ).append( column.getLength() ).append( "\" " );
                        message.append( "pre=\""    ).append( column.getPre()    ).append( "\" " );
                        message.append( "/>" );
                    }
                }        

                message.append( "</fields>" );                
                    
                // finalize this message with an "end" tag
                message.appendEnd();

                command_list.add( message.getMessage().toString() );
                                
            }
            
            // At the end, what happened?
            String[] cmds = new String[command_list.size()];
            command_list.toArray(cmds);
            
            return cmds;
            
        } catch (Exception ex) {
            // Logged with the stack trace and then rethrown unchanged.
            logger.error(MessageManager.getMessage( "System.Stack", new Object[] { Define.stackTraceToString(ex) } ));
            throw ex;
        }
    }    
    

    /**
     * Find any Composite Key columns of the base-table and copy them to all sub-tables.
     * This can only be done if there is more than one table.
     *
     * @param tbls
     */
    public static void copyCompositeKeysToSubtables( Table[] tbls ) {

        /* Composite key columns of the base-table are pushed down to all
         * sub-tables. Columns already present in a sub-table are marked as CK.
         */
        Column[] oCompositeKeys = null;

        // Get composite columns from base-table
        oCompositeKeys = getCompositeKeyColumns( tbls );

        // Nothing to do?
        if ( oCompositeKeys == null ) {
            // A null result means the base table has no CK columns, so no table is changed.
            return;
        }

        // Process all CK columns
        for ( int uc = 0; uc < oCompositeKeys.length; uc++ ) {

            // First of all for one specific ck-column
            Column ckColumn = oCompositeKeys[uc];

            // Name of ck-column
            String sColumnName = ckColumn.getName();

            // Flag -- found in sub-table? Then we don't need
            // to add that ck-column to this sub-table.
            boolean bLocateInSubtable = false;

            // Now process all subtables
            for ( int t = 1; t < tbls.length; t++ ) {
                // Starts at 1 because tbls[0] is the base table the keys came from.
                Table oTable = tbls[t];

                // Reset flag
                bLocateInSubtable = false;
                
                // Analyze if ck-column is existing in sub-table
                Column[] subTableColumns = oTable.getColumns();                

                for ( int c = 0; c < subTableColumns.length; c++ ) {                    
                    Column subTableColumn = subTableColumns[c];
                    String subTableColumnName = subTableColumn.getName();
                    
                    if ( subTableColumnName.equals( sColumnName ) ) {
                        // yes, already there in subTableColumns
                        bLocateInSubtable = true;
                        // A sub-table column with the same name is marked as CK instead of being
                        // duplicated. Only the first match is marked.
                        subTableColumn.setKey("ck");
                        break;
                    }
                }

                if ( !bLocateInSubtable ) {
                    // The sub-table gets the same Column instance as the base table, added at the
                    // end. A 3-column sub-table grows to 4 columns. A second call finds the name
                    // already present and adds nothing.
                    Column[] newColumns = new Column[subTableColumns.length + 1];

                    // now copy existing subTableColumns
                    for ( int x = 0; x < subTableColumns.length; x++ ) {
                        newColumns[x] = subTableColumns[x];
                    }

                    newColumns[subTableColumns.length] = ckColumn;                    
                    oTable.setColumns( newColumns );

                    if ( logger.isDebugEnabled() ) {
                        logger.debug( "DEBUG: add ck column '" + sColumnName + "' to sub-table '" + oTable.getName() + "'" );
                    }

                } // endif column does not already exist in subtable
            } // end all subtables
        } // end all columns
    }
    
    /**
     * Collect the columns of the base-table which are marked as composite
     * key ("CK") columns.
     *
     * @param tbls
     * @return the CK columns sorted by field order number, or null if there are none
     */
    public static Column[] getCompositeKeyColumns( Table[] tbls ) {
        boolean bResult = false;
        // Only the base table is searched.
        Table oBaseTable = tbls[0];

        ArrayList<Column> oList = new ArrayList<Column>();

        // Init result with null
        Column[] result = null;

        // Evaluate base table and fill arraylist if there is any column with "CK"
        Column[] oColumns = oBaseTable.getColumns();
        for ( Column oColumn: oColumns ) {
            if ( oColumn.getKey() != null ) {
                // The key is compared case-insensitively, so "CK" and "ck" both match.
                if ( oColumn.getKey().equalsIgnoreCase( "ck" ) ) {
                    bResult = true;
                    oList.add( oColumn );
                }
            }
        }

        // now fill the resultset
        if ( !bResult ) {
            // Returns null, not an empty array, when no CK column exists.
            return result;
        }

        result = new Column[oList.size()];
        oList.toArray( result );

        // sort array by Field-Order-Number
        result = sortByFieldOrderNumber( result );

        // return
        return result;
    }
    
    /**
     * simple bubble sort algorithm
     * 
     * @param cols
     * @return the columns sorted by field order number
     */
    public static Column[] sortByFieldOrderNumber( Column[] cols ) {
        int ic1;
        int ic2;

        String sFon1;
        String sFon2;

        int iFon1;
        int iFon2;
        
        // Repeats whole passes until a pass makes no swap. The array passed in is reordered in
        // place and returned.
        boolean bChanged = true;

        // perform a very simple bubble sort algorithm
        while ( bChanged ) {
            bChanged = false;
            
            for ( ic1 = 0; ic1 < cols.length; ic1++ ) {
                for ( ic2 = ic1 + 1; ic2 < cols.length; ic2++ ) {

                    sFon1 = cols[ic1].getFon();
                    sFon2 = cols[ic2].getFon();

                    // A missing or empty field order number sorts as 999, which places it after
                    // the numbered columns.
                    if ( ( sFon1 == null ) || ( sFon1.length() == 0 ) ) {
                        sFon1 = "999";
                    }

                    if ( ( sFon2 == null ) || ( sFon2.length() == 0 ) ) {
                        sFon2 = "999";
                    }
                    
                    // A non-numeric field order number throws NumberFormatException.
                    iFon1 = Integer.parseInt( sFon1 );
                    iFon2 = Integer.parseInt( sFon2 );

                    if ( iFon1 > iFon2 ) {
                        Column oCol1 = cols[ic1];
                        Column oCol2 = cols[ic2];
                        cols[ic1] = oCol2;
                        cols[ic2] = oCol1;
                        bChanged = true;
                    }
                }
            }
        }
        
        return cols;
    }

        
}
