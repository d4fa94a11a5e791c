/*
 * Node for one table, whose children are RDBMSColumn objects. It narrows the one-argument lookup
 * to return a column directly.
 */
package com.zallador.ada.reptor.sqldata;

/**
 *********************************************************************
 * <p>
 * Reptor SQLData portal data source object 
 *********************************************************************
 */

public class RDBMSTable extends RDBMSObject{

	public RDBMSTable(RDBMSObject parent, String name) {
		super(parent, name, DB_TYPE_TABLE);
	}
	
	/**
	 * Always case-sensitive. The cast assumes every child of a table is an RDBMSColumn.
	 */
	public RDBMSColumn getChild(String columnName) {
		
		return (RDBMSColumn)super.getChild(columnName, false);
	}

	public void dump(StringBuffer sb) {
			dump(sb, "Table:");
	}
 
}
