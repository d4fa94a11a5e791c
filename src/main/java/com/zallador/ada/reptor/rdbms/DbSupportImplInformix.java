/*
 * Supplies the Informix answers to DbSupportInterface. These are its Define type code,
 * Define.newLine as the statement end, the user name unchanged, no connection reuse, and null for
 * the host, port, instance and database name.
 */
package com.zallador.ada.reptor.rdbms;

import com.zallador.ada.reptor.util.Define;

/**
 * DbSupportImplInformix.java
 * 
 * 
 */
public class DbSupportImplInformix implements DbSupportInterface {

	public int getDbType() {
		return Define.DB_TYPE_INFORMIX;
	}

	
	@Override
	public String  getDatabaseHostName(String jdbc_sqlserver_url) {
		return null;
	}
    @Override
	public String getDatabasePortNumber(String jdbc_sqlserver_url) {
        return null;
    }
    @Override
	public String getDatabaseInstanceName(String jdbc_sqlserver_url) {
        return null;
    }	

	
    @Override
	public String getEndValue()
    {
        return Define.newLine;
    }

    @Override
	public String getUserName(String value) {
        // The user name is passed through without the upper-casing or domain stripping that the
        // DB2 class applies.
        return value;
    }

    @Override
	public String getDbName(final String dbName) {
        return null;
    }

    @Override
	public boolean getReuseConnection() {
        return false;
    }
}
