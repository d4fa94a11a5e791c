/*
 * Builds the SQL for a populate. When resend, delete-before-insert, update-to-insert or anomaly
 * applies, each base-table row is first deleted by its primary-key values. The list of deletes is
 * then handed to ReptorSQLDataInsert.getSQLInsert, which appends the inserts, so every delete runs
 * before any insert.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReptorSQLDataPopulate {

	private static final Logger logger = LogManager.getLogger(ReptorSQLDataPopulate.class);
	private ReptorSQLData sqlData = null;	
	
	public ReptorSQLDataPopulate (ReptorSQLData data) {
		this.sqlData = data;
	}	
	
	public String[] getSQLPopulate(Table[] tbls, String targetName, boolean anomaly) throws Exception {
		
		// The transaction id is set here, and getSQLInsert receives a non-null list, so it does
		// not advance the id again.
		Define.setCurrentTransactionId(Define.IncArtTransactionId());
	    try {		
			ArrayList<String> list = new ArrayList<String>();
			
			if ( sqlData.resend || sqlData.bDeleteBeforeInsert
					|| sqlData.bUpdateToInsert || anomaly) {
			 
				for (int index = 0; index < tbls.length; index++) {
	
					String table = tbls[index].getName();
					Column[] cols = tbls[index].getColumns();

					if (tbls[index].isBaseTable()) {

						StringBuilder sb = null;
						// Every primary key column of a base table joins the WHERE clause of its
						// one delete.
						for (int i = 0; i < cols.length; i++) {

							if (!cols[i].hasPrimaryKey())
								continue;
							
							String name = cols[i].getName();
							String v = cols[i].getAi();
							
							// The DELETE is started on the first primary-key column, so a base
							// table without one gets no delete.
							if (sb == null) {
								sb = new StringBuilder();
								sb.append("Delete").append(" FROM ");
								sb = sqlData.sqlDataUtil.appendName(sb, table).append(" WHERE ");
							} else
								sb.append(" AND ");
							// A null or empty key value is matched with "IS NULL" rather than "=
							// value".
							if ((v != null) && (v.length() > 0)) {
								sb = sqlData.sqlDataUtil.appendName(sb, name).append(" = ");
								sb = sqlData.sqlDataUtil.appendValue(sb, v, table, name);
							} else
								sb = sqlData.sqlDataUtil.appendName(sb, name).append(" IS NULL");
							
							// remove all the database references first
							switch (sqlData.DB_TYPE) {

								// For these databases, reference-row deletes go into the list
								// inside the loop; the base row's delete is only added after the
								// loop, so references come out first.
								case Define.DB_TYPE_SYBASE_ASE:
								case Define.DB_TYPE_TERADATA:
									ArrayList<String> list0 = sqlData.sqlDataCreate.deleteReferenceRow(table, name, v);
									if (list0 != null)
										list.addAll(list0);
									break;
								default:
							} 
						} // inner for-loop
						if (sb != null)
							list.add(sb.append(sqlData.end).toString());					
					}
				}
			}
			return sqlData.sqlDataInsert.getSQLInsert(list, tbls, targetName);
			
	    } catch (Exception ex) {
	    	// Logs the message and stack, then rethrows to the caller.
	    	logger.error(ex.getMessage());
	    	logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
	        throw ex; 
	    }		
	}
}
