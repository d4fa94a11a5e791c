/*
 * Supplies the Sybase answers to DbSupportInterface. These are its Define type code,
 * Define.newLine as the statement end, the user name unchanged, no connection reuse, and null for
 * the database name, host, port and instance.
 */
package com.zallador.ada.reptor.rdbms;

import com.zallador.ada.reptor.util.Define;

/**
 * 
 * DbSupportImplSybase.java
 *
 *
 */
public class DbSupportImplSybase implements DbSupportInterface {

	public int getDbType() {
		return Define.DB_TYPE_SYBASE;
	}

		
    public String getEndValue() {
        return Define.newLine;
    }

    public String getUserName(String value) {
        return value;
    }

    public String getDbName(final String dbName) {
        return null;
    }


	@Override
	public String  getDatabaseHostName(String jdbc_sqlserver_url) {
		return null;
	}

	public boolean getReuseConnection() {
		return false;
	}


    @Override
	public String getDatabasePortNumber(String jdbc_sqlserver_url) {
        return null;
    }
    @Override
	public String getDatabaseInstanceName(String jdbc_sqlserver_url) {
        return null;
    }	
}
