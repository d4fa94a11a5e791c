package com.zallador.ada.reptor.rdbms;

import com.zallador.ada.reptor.sqlclt.ConfigJdbc;
import com.zallador.ada.reptor.util.Define;

/**
 * DbSupportImplPostgresql.java
 * 
 * 
 */
public class DbSupportImplPostgresql implements DbSupportInterface {

    /**
     * Selects which part of the URL getFieldName returns.
     */
    private enum UrlField {
        HOSTNAME,
        PORT,
        DATABBASE};
    
	@Override
	public int getDbType() {
		return Define.DB_TYPE_POSTGRESQL;
	}

	@Override
	public String getEndValue() {
		return Define.newLine;
	}

	@Override
	public String getUserName(String currentUserName) {
		return currentUserName;
	}

    /**
     * Looks only at the first ':' and the first '/' after the prefix. The database name is
     * everything after that '/', including any "?..." query part.
     */
    private String getFieldName(String jdbc_sqlserver_url, UrlField field) {
        String url_prefix = "jdbc:postgresql://";
        String real= null;
        if (ConfigJdbc.strCompareHeader(jdbc_sqlserver_url, url_prefix)) {
            real = jdbc_sqlserver_url.substring(url_prefix.length());
        } else {
            return (null);
        }
        
        int portStart = real.indexOf(':');
        int databaseStart = real.indexOf('/');
        
        if ((portStart == -1) && (databaseStart == -1)) {
        	if (field == UrlField.HOSTNAME)
        		return real;
        	else if (field == UrlField.PORT)
                return "5432";
        	else // database name not available
        		return null;
        }
        
        if (portStart != -1 && (databaseStart == -1 || portStart < databaseStart)) {
        	if (field == UrlField.HOSTNAME) {
            	return real.substring(0, portStart);
            } else if (field == UrlField.PORT) {
            	if (databaseStart == -1)
            		return real.substring(portStart+1);
            	else 
            		return real.substring(portStart+1, databaseStart);
            } else {
            	if (databaseStart == -1)
            		return null;
            	else
            		return real.substring(databaseStart+1);
            }
        } else {
        	// Reached when a '/' comes before any ':'. For example, "db1/sales" gives host "db1",
        	// port "5432" and database "sales". A ':' after the slash stays inside the database
        	// name.
        	if (field == UrlField.HOSTNAME)
        		return real.substring(0, databaseStart);
        	else if (field == UrlField.PORT)
                return "5432";
            else
            	return real.substring(databaseStart+1);
        }
    }
    
	@Override
	public String getDbName(final String dbName) {
        return getFieldName(dbName, UrlField.DATABBASE);
	}

	@Override
	public boolean getReuseConnection() {
		return false;
	}

    @Override
	public String getDatabasePortNumber(String jdbc_sqlserver_url) {
        return getFieldName(jdbc_sqlserver_url, UrlField.PORT);
    }
	
	@Override
	public String  getDatabaseHostName(String jdbc_sqlserver_url) {
        return getFieldName(jdbc_sqlserver_url, UrlField.HOSTNAME);
	}
	
    @Override
	public String getDatabaseInstanceName(String jdbc_sqlserver_url) {
        return null;
    }		

}
