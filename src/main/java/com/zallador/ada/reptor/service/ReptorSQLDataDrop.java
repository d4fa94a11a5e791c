/*
 * Builds a DROP TABLE statement for every name dropAllTables returns for a table, each followed by
 * sqlData.forceDelete and sqlData.end, with a "#" entry appended in batch mode, then removes those
 * names from dbinfo.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;

public class ReptorSQLDataDrop {
	
	private ReptorSQLData		sqlData = null;
	private ReptorSQLDataCreate	sqlDataCreate = null;
	private ReptorSQLDataUtil	sqlDataUtil = null;
	
	public ReptorSQLDataDrop(ReptorSQLData $sqlData) {
		sqlData = $sqlData;
		sqlData.sqlDataDrop = this;
		
		sqlDataCreate = sqlData.sqlDataCreate;
		sqlDataUtil = sqlData.sqlDataUtil;
	}
	
	/**
	 * Create Drop statement for table
	 * @param tableName
	 * @return String representation of SQL
	 * @throws Exception
	 */
	public String[] getSQLDrop( String tableName ) throws Exception {
		
		// Increment Transaction ID
        Define.setCurrentTransactionId(Define.IncArtTransactionId());
		
		try {
			ArrayList<String> nameList = sqlDataCreate.dropAllTables(tableName);
			
			// A null from dropAllTables is returned as null, not as an empty array.
			if( nameList == null ) {
				return null;
			}
			
			ArrayList<String> list = new ArrayList<String>();
			for( String name : nameList ) {
				StringBuilder sb = new StringBuilder();
				sb.append("Drop"). append( " TABLE ");
				sb = sqlDataUtil.appendName(sb, name).append(sqlData.forceDelete).append( sqlData.end);
				list.add(sb.toString());
			}
			
			if( sqlData.isBatch() )
				list.add("#");
			
			String cmds[] = new String[list.size()];
			list.toArray(cmds);
			
			// Clear Tables from DBINFO
			for( String name : nameList ) {
				sqlData.getDbinfo().deleteTable(name);
			}
	
			return cmds;
			
		} catch (Exception ex) {
			throw ex;
		}
	}
}
