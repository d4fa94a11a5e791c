/*
 * Builds DELETE statements for the base tables in a list, with a WHERE clause made of each
 * primary-key column's getBi value. Subtables get no statement of their own. On Sybase ASE and
 * Teradata, which get no ON DELETE CASCADE from the create code, child rows are removed by
 * statements from deleteReferenceRow. For composite-key tables on those types, the base WHERE is
 * instead repeated against every table that dropAllTables lists. Each processed base table counts
 * one delete in its table metric.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.config.TableMetricsConfig;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReptorSQLDataDelete {
    private static final Logger logger = LogManager.getLogger(ReptorSQLDataDelete.class);

	private ReptorSQLData		sqlData = null;
	private ReptorSQLDataCreate	sqlDataCreate = null;
	private ReptorSQLDataUtil	sqlDataUtil = null;
	private ReptorC5Urbs 		c5Urbs = null;
	
	/**
	 * The create, util and sqlC5Urbs helpers are read from $sqlData once here, so they should be
	 * set on it before construction; later changes on $sqlData are not seen.
	 */
	public ReptorSQLDataDelete(ReptorSQLData $sqlData) {
		sqlData = $sqlData;
		$sqlData.sqlDataDelete = this;
		
		sqlDataCreate = sqlData.sqlDataCreate;
		sqlDataUtil = sqlData.sqlDataUtil;
		c5Urbs = sqlData.sqlC5Urbs;
	}
	
	/**
	 * Create Delete record statement for the given tables
	 * @param tbls
	 * @param targetName
	 * @return String representation of SQL
	 * @throws Exception
	 */
	public String[] getSQLDelete( Table [] tbls, String targetName ) throws Exception {

		// Increment Transaction ID
        Define.setCurrentTransactionId(Define.IncArtTransactionId());
		
		String table = null;
		ArrayList<String> list = null;

		try {
			list = new ArrayList<String>();
			for ( int index = 0; index < tbls.length; index++ ) {
				table = tbls[index].getName();
				Column [] cols = tbls[index].getColumns();
		
				TableMetricsConfig metric = ReptorSQLData.getTableMetric(targetName, table);
				
				boolean	bCompositeKeys = false;
		
				// Check if the table uses composite keys
				for( Column oColumn : cols ) {
					if( oColumn.getKey() != null && oColumn.getKey().equalsIgnoreCase("ck") ) {
						bCompositeKeys = true;
					}
				}
				
				// Only base tables produce statements; subtables are covered by the cascade or by
				// the statements generated below.
				if ( tbls[index].isBaseTable() ) {
					StringBuilder sb = new StringBuilder();
					ArrayList<String>list0 = null;
					sb.append( "Delete"). append(" FROM ");
					sb = sqlDataUtil.appendName(sb, table).append( " WHERE " );
					
					// iWhere marks where the key conditions start, so sb.substring(iWhere) later
					// yields just "K1 = v1 AND K2 = v2" without the DELETE FROM prefix.
					int			iWhere = sb.length();
					int			nKeys = 0;
					
					for ( int i = 0; i < cols.length; i++ ) {
						if ( cols[i].hasPrimaryKey() ) {
							if ( nKeys > 0 ) {
								sb.append( " AND " );
							}
							nKeys++;
							
							String name = cols[i].getName();
							String v = cols[i].getBi();
							
							sb = sqlDataUtil.appendName(sb, name).append( " = " );
							sb = sqlDataUtil.appendValue(sb, v, table, name);
			
				            switch (sqlData.DB_TYPE) {
					            case Define.DB_TYPE_SYBASE_ASE:
					            case Define.DB_TYPE_TERADATA:
					            	// Without ck columns, each key column's child-row deletes are
					            	// added to list before the base DELETE, which is added after
					            	// this loop; with ck columns, continue moves on to the next
					            	// key column.
					            	if( bCompositeKeys ) {
					            		// Handle generation of DELETE commands in the caller
					            		continue;
					            	}
					            		
					                // Create delete statements for child table entries
					                list0 = sqlDataCreate.deleteReferenceRow(table, name, v);
					
					                if (list0 != null)
					                    list.addAll(list0);
					                break;
							}
						}
					}
					
					// The base WHERE is applied to every table from dropAllTables, since the CK
					// columns were copied into the subtables. These statements are added to the list
					// and the loop moves on to the next table.
					if( bCompositeKeys && ( sqlData.DB_TYPE == Define.DB_TYPE_SYBASE_ASE || sqlData.DB_TYPE == Define.DB_TYPE_TERADATA) ) {
						ArrayList<String> clist = new ArrayList<String>();
						String	sWhere = sb.substring(iWhere);

						
						logger.debug("Delete Where: "+ sWhere);
						
						// The statements follow the order of the names dropAllTables returns, and
						// each reuses the same WHERE text.
						ArrayList<String> lTables = sqlDataCreate.dropAllTables ( table );
						
						String sTables[] = new String[lTables.size()];
						lTables.toArray(sTables);
						
						// Generate the Delete statements for the tables
						for( int jk=0; jk < sTables.length; jk++ ) {
							logger.debug("Delete from Table: "+ sTables[jk]);
							
							StringBuilder sbDelete = new StringBuilder();
							sbDelete.append( "Delete"). append( " FROM ");
							sbDelete = sqlDataUtil.appendName(sbDelete, sTables[jk]).append( " WHERE " );
							
							sbDelete.append(sWhere).append(sqlData.end);
							
							logger.debug("Delete Command: "+ sbDelete.toString());
							
							clist.add(sbDelete.toString());
						}
						
						list.addAll(clist);
						// One delete is counted per base row, however many statements were
						// emitted, and continue skips the plain base DELETE below.
						metric.incDeletes();
						continue;
					}
					
					metric.incDeletes();
					sb.append(sqlData.end);
					
					list.add(sb.toString());
				}
			}
		} catch (Exception ex) {
			// After logging, the error is rethrown only if the current table exists in the system
			// table; otherwise it is swallowed and the statements built before the failure are
			// returned.
			logger.error(MessageManager.getMessage("System.Cause", new Object[]{ex.getMessage()}));
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
			
			boolean bResult = c5Urbs.runDBIfExist(sqlDataCreate.selectSystemTable(table).toString());
	        if (bResult) {
				logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
	        	throw ex;
	        }
		}
		
		// In batch mode a "#" entry is appended after all statements, even when the list is empty.
		if( sqlData.isBatch() )
			list.add("#");
		
		String cmds[] = new String[list.size()];
		list.toArray(cmds);
		
		return cmds;
	}
}
