/*
 * Supplies the Connx answers to DbSupportInterface. These are its Define type code, a semicolon
 * plus a line break as the statement end, the user name unchanged, no connection reuse, and null
 * for the host, port, instance and database name.
 */
package com.zallador.ada.reptor.rdbms;

import com.zallador.ada.reptor.util.Define;

/**
 * DbSupportImplConnx.java
 *
 *
 */
public class DbSupportImplConnx implements DbSupportInterface {
    
    @Override
	public int getDbType() {
        return Define.DB_TYPE_CONNX;
    }
	
	@Override
	public  String  getDatabaseHostName(String jdbc_sqlserver_url) {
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
        // Unlike the other implementations shown, a ';' comes before Define.newLine.
        return ";" + Define.newLine;
    }
    
    @Override
	public String getUserName(String currentUserName)
    {
        return currentUserName;
    }
    
    @Override
	public String getDbName(final String dbName) {
        return null;
    }
    
    @Override
	public boolean getReuseConnection()
    {
        return false;
    }

}
