/*
 * Supplies the Teradata answers to DbSupportInterface and extracts the database name from a URL
 * holding a "DATABASE=" key. getDbName matches the key in any case at its last occurrence.
 * getDbNameOld matches only the upper-case key at its first occurrence. Both end the name at the
 * next comma or the string end. getReuseConnection returns true here; host, port and instance are
 * null and user names pass through.
 */
package com.zallador.ada.reptor.rdbms;

import com.zallador.ada.reptor.util.Define;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DbSupportImplTeradata.java
 * 
 * 
 */
public class DbSupportImplTeradata implements DbSupportInterface {

    // ///////////////////////////////
    // class variables
    // ///////////////////////////////
    private static final Logger logger = LogManager
            .getLogger(DbSupportImplTeradata.class);

	public int getDbType() {
        return Define.DB_TYPE_TERADATA;
    }

	
	@Override
	public String  getDatabaseHostName(String jdbc_sqlserver_url) {
		return null;
	}
	
    @Override
	public String getDatabaseInstanceName(String jdbc_sqlserver_url) {
        return null;
    }	
	
    @Override
	public String getDatabasePortNumber(String jdbc_sqlserver_url) {
        return null;
    }
	

    public String getEndValue() {
        return Define.newLine;
    }

    public String getUserName(String value) {
        return value;
    }

    
    
    /**
     * Matches only the upper-case key, so the mixed-case "Database=" in the sample URLs below
     * gives null. Only a comma ends the name; a ';' does not.
     */
    public String getDbNameOld(String jdbc_sqlserver_url) {
        String jdbc_sqlserver_dbname = null;

        String dbKey = "DATABASE=";

        int i = jdbc_sqlserver_url.indexOf(dbKey);
        // When the key is absent, i is -1 and the comma search starts at index 0, but the i > 0
        // tests below discard that result.
        int c = jdbc_sqlserver_url.indexOf(",", i);

        /*
         * CASE 1 jdbc:odbc:TeraData;Database=T2win7uti;UID=user;PWD=secret
         * 
         * CASE 2
         * jdbc:odbc:TeraData;Database=T2win7uti,utils=10(double),readahead=0
         * (bool false),return=blob(bool true?),newlob=17(integer)
         * 
         * Note: UID and PWD will not have comma in the name
         */

        if (i > 0 && c < 0) // case 1: Databasename=T2win7uti;UID=user;PWD=secret
        {
            jdbc_sqlserver_dbname = jdbc_sqlserver_url.substring(i
                    + dbKey.length());
        }

        if (i > 0 && c > 0)
        // case 2: DatabaseName=T2win7uti,utils=10(double),readahead=0
        // (boolean),return=blob,newlob=17(integer)
        {
            jdbc_sqlserver_dbname = jdbc_sqlserver_url.substring(i
                    + dbKey.length(), c);

        }

        return jdbc_sqlserver_dbname;
    }

    /**
     * Searches an upper-cased copy of the URL and uses the index found in the original. For
     * example, "jdbc:odbc:TeraData;Database=T2win7uti,utils=10" gives "T2win7uti". With no comma
     * after the key, the rest of the URL is returned.
     */
    public String getDbName(final String jdbc_sqlserver_url) {
        String jdbc_sqlserver_dbname = null;

        /*
         * ******************************************** CASE 1
         * jdbc:odbc:TeraData;Database=T2win7uti;UID=user;PWD=secret
         * 
         */
        String sToken = "DATABASE=";
        // lastIndexOf makes a later key win, so "...;Database=a,x;database=b" gives "b".
        int index = jdbc_sqlserver_url.toUpperCase().lastIndexOf(sToken);

        // Unlike getDbNameOld, a key at index 0 is accepted, because only -1 means absent.
        if (index == -1) /*
                             * CASE 1: no match of "DATABASE="
                             */
            return jdbc_sqlserver_dbname;

        /*
         * ******************************************** CASE 2
         * jdbc:odbc:TeraData;Database=T2win7uti
         * 
         */
        int comma = jdbc_sqlserver_url.indexOf(',', index);

        // The comma search starts at the key, which holds no comma, so it finds the first comma
        // after the name's start.
        if (comma == -1) /* use end of string */
            jdbc_sqlserver_dbname = jdbc_sqlserver_url.substring(index
                    + sToken.length());

        /*
         * ******************************************* CASE 3
         * jdbc:odbc:TeraData;Database=T2win7uti,utils=10(double)
         * ,readahead=0(bool false),return=blob(bool true?),newlob=17(integer)
         */
        if (comma != -1)
            jdbc_sqlserver_dbname = jdbc_sqlserver_url.substring(index
                    + sToken.length(), comma);

        if (logger.isDebugEnabled())
            logger.debug("DEBUG: Teradata Database name "
                    + jdbc_sqlserver_dbname);

        return jdbc_sqlserver_dbname;
    }

    public boolean getReuseConnection() {
        return true;
    }
}
