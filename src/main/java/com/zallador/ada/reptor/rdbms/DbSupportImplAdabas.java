/*
 * Supplies the Adabas answers to DbSupportInterface. These are its Define type code,
 * Define.newLine as the statement end, the user name as given, no connection reuse, and null for
 * the host, port, instance and database name.
 */
package com.zallador.ada.reptor.rdbms;

import com.zallador.ada.reptor.util.Define;

/**
 * DbSupportImplAdabas.java
 *
 *
 */
public class DbSupportImplAdabas implements DbSupportInterface {
    
    @Override
	public int getDbType() {
        return Define.DB_TYPE_ADABAS;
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
        // Statements end with the line break alone, with no semicolon before it.
        return Define.newLine;
    }
    
    @Override
	public String getUserName(String currentUserName)
    {
        // The user name comes back without any case or domain change.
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
