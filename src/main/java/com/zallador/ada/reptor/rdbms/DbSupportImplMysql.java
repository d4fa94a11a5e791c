/*
 * Supplies the MySQL answers to DbSupportInterface. Besides fixed values (type code,
 * Define.newLine terminator, unchanged user name, no connection reuse, and null host, port and
 * instance), it derives the database name from a JDBC URL.
 */
package com.zallador.ada.reptor.rdbms;

import com.zallador.ada.reptor.util.Define;

/**
 * DbSupportImplMysql.java
 * 
 * 
 */
public class DbSupportImplMysql implements DbSupportInterface {

    @Override
	public int getDbType() {
        return Define.DB_TYPE_MYSQL;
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
	public String getUserName(String currentUserName)
    {
        return currentUserName;
    }

    @Override
	public String getDbName(final String jdbc_Url)
    {
    String dbName = null;    
    int    index;
    
    index = jdbc_Url.lastIndexOf("/");
    // A slash at position 0 or no slash gives null. URL parameters (?useSSL=false) are not part of the name.
    if (index >0 && jdbc_Url.indexOf("//") != index - 1) {
        dbName = jdbc_Url.substring(index +1).split("\\?")[0];
    }
    
    return dbName;
    }

    @Override
	public boolean getReuseConnection()
    {
        return false;
    }
}
