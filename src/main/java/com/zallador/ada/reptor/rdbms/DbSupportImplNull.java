/*
 * Implements DbSupportInterface for Define.DB_TYPE_NULL. It ends statements with Define.newLine,
 * passes the user name through, and returns null or false for every other query.
 */
package com.zallador.ada.reptor.rdbms;

import com.zallador.ada.reptor.util.Define;

/**
 * class DbSupportImplNull.java
 * 
 * This class implement DbSupportImplNull object.
 * 
 */
public class DbSupportImplNull implements DbSupportInterface {

	public int getDbType() {
        return Define.DB_TYPE_NULL;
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
	public String getEndValue() {
        return Define.newLine;
    }

	public String getUserName(String value) {
        return value;
    }

    public String getDbName(final String dbName) {
        // Null for any input, so no database name is ever derived.
        return null;
    }

    public boolean getReuseConnection() {
        return false;
    }

}
