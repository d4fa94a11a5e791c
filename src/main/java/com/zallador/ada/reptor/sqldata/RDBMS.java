/*
 * Top node of one schema's metadata tree, named after the schema, whose children are RDBMSTable
 * objects. It also carries the vendor type code, the DataSource and the DbSupportInfo used for
 * display.
 */
package com.zallador.ada.reptor.sqldata;

import com.zallador.ada.reptor.rdbms.DbSupportInfo;

import javax.sql.DataSource;

/**
 *********************************************************************
 * <p>
 * Reptor SQLData portal data source object
 *********************************************************************
 */

public class RDBMS extends RDBMSObject {
	
	private int type = 0;
	private DbSupportInfo dbSupportInfo = null;
	public String schemaName = null;
	public DataSource ds = null;

	public RDBMS(RDBMSObject parent, String schemaName, DataSource ds, int iDbType,
									DbSupportInfo dbSupportInfo) {
		super(parent, schemaName, DB_TYPE_DATABASE);
		this.schemaName =schemaName;
		// This is the vendor code passed in as iDbType, separate from the inherited objectType,
		// which is always DB_TYPE_DATABASE here.
		this.type = iDbType;
		this.ds   = ds;
		this.dbSupportInfo = dbSupportInfo;
	}
	
	public int getType() {
		return this.type;
	}
	
	/**
	 * Reads the display name from dbSupportInfo, so toString needs a non-null DbSupportInfo.
	 */
	private String getStringType() {
	    return dbSupportInfo.getDBName();
	}

	public String toString() {
		return getName() + " (" + getStringType() + ")";
	}
	
	public void dump(StringBuffer sb) {
		dump(sb, "Database Schema");
	}
	
}
