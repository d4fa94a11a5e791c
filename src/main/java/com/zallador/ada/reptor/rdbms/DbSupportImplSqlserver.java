package com.zallador.ada.reptor.rdbms;

import com.zallador.ada.reptor.loader.Xml2SqlLoaderControlHandlerSqlServer;
import com.zallador.ada.reptor.sqlclt.ConfigJdbc;
import com.zallador.ada.reptor.util.Define;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DbSupportImplSqlserver.java
 * 
 * 
 */
public class DbSupportImplSqlserver implements DbSupportInterface {

    // ///////////////////////////////
    // class variables
    // ///////////////////////////////
    private static final Logger logger = LogManager
            .getLogger(Xml2SqlLoaderControlHandlerSqlServer.class);

    public int getDbType() {
        return Define.DB_TYPE_SQLSERVER;
    }

	
    public String getEndValue() {
        return Define.newLine;
    }

    /**
     * The user name is passed through without the DB2-style upper-casing.
     */
    public String getUserName(String value) {
        return value;
    }

    public String getDbName(final String jdbc_sqlserver_url) {
        String jdbc_sqlserver_dbname = null;
        String dbKey = null;

        String dbKey1 = "DatabaseName=";
        String dbKey2 = "databaseName=";
        dbKey = dbKey1;
        // Only these two spellings match; "DATABASENAME=" is not found and gives null.
        int i = jdbc_sqlserver_url.indexOf(dbKey);
        if (i < 0) {
            dbKey = dbKey2;
            i = jdbc_sqlserver_url.indexOf(dbKey);
        }

        // Uses i > 0 rather than >= 0, so a key at index 0 counts as absent.
        if (i > 0) {
            int c = jdbc_sqlserver_url.indexOf(",", i);
            if (c > 0) // case 1: DatabaseName=pubs, or databaseName=pubs,
            {
                int j = jdbc_sqlserver_url.indexOf(";", i);
                // If no ';' follows, the comma ends the name. Otherwise the nearer of the two
                // wins, so "databaseName=pubs;x=1,y" stops at the ';'.
                if (j < 0 || (j > 0 && c < j)) {
                    jdbc_sqlserver_dbname = jdbc_sqlserver_url.substring(i
                            + dbKey.length(), c);
                } else {
                    jdbc_sqlserver_dbname = jdbc_sqlserver_url.substring(i
                            + dbKey.length(), j);
                }
            } else {
                // With no comma after the key, the name runs to the next ';' or to the end, as in
                // "...;databaseName=pubs".
                int j = jdbc_sqlserver_url.indexOf(";", i);
                if (j > 0)
                    jdbc_sqlserver_dbname = jdbc_sqlserver_url.substring(i
                            + dbKey.length(), j);
                else {
                    jdbc_sqlserver_dbname = jdbc_sqlserver_url.substring(i
                            + dbKey.length());
                }

            }
        }

        // XXX--print out final databasename
        if (logger.isDebugEnabled())
            logger.debug("DEBUG: DbSupportImplSqlserver:getDbName(): "
                    + "database name : " + jdbc_sqlserver_dbname);

        return jdbc_sqlserver_dbname;
    }


	/**
	 * The host is the text before the first '\' if that comes no later than the first ';'.
	 * Otherwise it is the text before the first ':' under the same limit, and otherwise the text
	 * up to ';' or the end. For example, "h\inst:1433;x=y", "h:1433" and "h;x=y" all give "h".
	 */
	@Override
	public String  getDatabaseHostName(String jdbc_sqlserver_url) {
		String url_prefix = "jdbc:microsoft:sqlserver://";
    	String url_prefix_2005 = "jdbc:sqlserver://";
    	String real = null;
    	String returnString = null;
    	
        
    	if (ConfigJdbc.strCompareHeader(jdbc_sqlserver_url, url_prefix)) {
    		real = jdbc_sqlserver_url.substring(url_prefix.length());
    	} else if (ConfigJdbc.strCompareHeader(jdbc_sqlserver_url, url_prefix_2005)) {
    		real = jdbc_sqlserver_url.substring(url_prefix_2005.length());
       	} else {
       	    // XXX--print out developer's message.
    	    if (logger.isDebugEnabled())
    	    	logger.debug("DEBUG: DbSupportImplSqlserver:getDatabaseHostName(): "
    	    			+ "cannot find correct jdbc");
    	    return null;
    	}	

    	int i = real.indexOf(':');
    	int j = real.indexOf(';');
    	// With no ';', the limit becomes the string's end, so any ':' or '\' passes the checks
    	// below.
    	if (j == -1)
    		j = real.length();
    	int k = real.indexOf('\\');
    	
    	// The backslash is tested before the colon, so "h:1433\inst" gives "h:1433".
    	if ((k != -1) && (k <= j))
    	{
    		returnString = real.substring(0, k);
    	}
    	else if ((i != -1) && (i <= j))
    	{
    		returnString = real.substring(0, i);
    	}
    	else 
    	{
    		returnString = real.substring(0, j);
    	}
    	
    	
    	// XXX--print out final host name
        if (logger.isDebugEnabled())
            logger.debug("DEBUG: DbSupportImplSqlserver:getDatabaseHostName(): "
                    + "host name : " + returnString);
    	
		return returnString;
	}
	
    /**
     * A colon after the first ';' is ignored, so "h;x=a:b" keeps "1433". "h\inst" with no colon
     * also gives "1433".
     */
    @Override
	public String getDatabasePortNumber(String jdbc_sqlserver_url) {
    	String url_prefix = "jdbc:microsoft:sqlserver://";
    	String url_prefix_2005 = "jdbc:sqlserver://";
    	String real = null;
    	// This value is returned when the URL has no ':' before the first ';'.
    	String port = "1433";
    	
        
    	if (ConfigJdbc.strCompareHeader(jdbc_sqlserver_url, url_prefix)) {
    		real = jdbc_sqlserver_url.substring(url_prefix.length());
    	} else if (ConfigJdbc.strCompareHeader(jdbc_sqlserver_url, url_prefix_2005)) {
    		real = jdbc_sqlserver_url.substring(url_prefix_2005.length());
       	} else {
       	    // XXX--print out developer's message.
    	    if (logger.isDebugEnabled())
    	    	logger.debug("DEBUG: DbSupportImplSqlserver:getDatabasePortNumber(): "
    	    			+ "cannot find correct jdbc");
    	    return null;
    	}	

    	int i = real.indexOf(':');
    	// j may stay -1 here, so the test below treats a missing ';' separately instead of using
    	// the string length.
    	int j = real.indexOf(';');
    	
    	// The port is the text between the first ':' and the first ';' (or the end), e.g. "h:1433;x=y" gives
    	// "1433".
    	if ((i != -1) && ((j == -1) || (i < j)))
    	{
    		port = (j != -1) ? real.substring(i+1, j) : real.substring(i+1);
    	}
    	
    	// XXX--print out final port number
        if (logger.isDebugEnabled())
            logger.debug("DEBUG: DbSupportImplSqlserver:getDatabasePortNumber(): "
                    + "port number : " + port);
    	
        return port;
    }
    
    /**
     * Uses the same prefix check as the other getters; an unrecognised prefix is logged at debug
     * level and gives null.
     */
    @Override
	public String getDatabaseInstanceName(String jdbc_sqlserver_url) {
    	String url_prefix = "jdbc:microsoft:sqlserver://";
    	String url_prefix_2005 = "jdbc:sqlserver://";
    	String real = null;
    	String instanceName = null;
    	
        
    	if (ConfigJdbc.strCompareHeader(jdbc_sqlserver_url, url_prefix)) {
    		real = jdbc_sqlserver_url.substring(url_prefix.length());
    	} else if (ConfigJdbc.strCompareHeader(jdbc_sqlserver_url, url_prefix_2005)) {
    		real = jdbc_sqlserver_url.substring(url_prefix_2005.length());
       	} else {
       	    // XXX--print out developer's message.
    	    if (logger.isDebugEnabled())
    	    	logger.debug("DEBUG: DbSupportImplSqlserver:getDatabaseInstanceName(): "
    	    			+ "cannot find correct jdbc");
    	    return null;
    	}	

    	int i = real.indexOf(':');
    	int j = real.indexOf(';');
    	// Treating a missing ';' as the string end lets "h\inst" give "inst".
    	if (j == -1)
    		j = real.length();
    	int k = real.indexOf('\\');
    	
    	// The instance runs from the backslash up to ':' if there is one before ';', otherwise up to ';'. For
    	// example, "h\inst:1433;x=y" gives "inst". Without a backslash before the first ';', the
    	// result is null.
    	if ((k != -1) && (k <= j))
    	{
    		if ((i != -1) && (i <= j))
    			instanceName = real.substring(k+1, i);
    		else
    			instanceName = real.substring(k+1, j);
    	}
    	
    	// XXX--print out final instance name
        if (logger.isDebugEnabled())
            logger.debug("DEBUG: DbSupportImplSqlserver:getDatabaseInstanceName(): "
                    + "instance name : " + instanceName);
    	
        return instanceName;
    }

    public boolean getReuseConnection() {
        return false;
    }

}
