/*
 * Supplies the Sybase ASE answers to DbSupportInterface, with its own prefix check and a
 * database-name parser for "jdbc:sybase:Tds:" URLs. getDbName calls strCompareHeader first, then
 * skips past the host and port to a "ServerName=" property that ends at '&'. It logs at debug
 * level when a step fails. Host, port and instance are null, user names pass through, and
 * connections are not reused.
 */
package com.zallador.ada.reptor.rdbms;

import com.zallador.ada.reptor.util.Define;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * DbSupportImplSybasease.java
 * 
 * 
 */
public class DbSupportImplSybasease implements DbSupportInterface {

    // ///////////////////////////////
    // class variables
    // ///////////////////////////////
    private static final Logger logger = LogManager
            .getLogger(DbSupportImplSybasease.class);

    /**
     * Compare two strings to see if they are matching with header.
     * 
     * @param str
     *            which contains target string.
     * @param headerVal
     *            which contains the header attribute.
     * @return true if they are matching, false on failure.
     */
    public boolean strCompareHeader(String str, String headerVal) {
        boolean bReturn = false;

        // Both arguments must be non-null. The string must be strictly longer than the header, so
        // a URL equal to the prefix alone fails. The comparison is case-sensitive.
        int headerLen = headerVal.length();
        if (str.length() > headerLen) {
            String tmpStr = str.substring(0, headerLen);
            if (tmpStr.compareTo(headerVal) == 0) {
                bReturn = true;
            }
        }

        if (!bReturn) {
        	logger.debug("DEBUG: url for jdbc/database should start with '"+headerVal+"'");
        }

        return bReturn;
    }

	public int getDbType() {
        return Define.DB_TYPE_SYBASE_ASE;
    }


    public String getEndValue() {
        return Define.newLine;
    }

    public String getUserName(String value) {
        return value;
    }

    /**
     * Takes the text between the first '=' and the first '&' after the slash. For example,
     * "jdbc:sybase:Tds:h:5000/ServerName=sales&USE_METADATA=true" gives "sales".
     */
    public String getDbName(final String jdbc_sqlserver_url) {
        String jdbc_sqlserver_dbname = null;

        String url_prefix = "jdbc:sybase:Tds:";

        if (!strCompareHeader(jdbc_sqlserver_url, url_prefix)) {
            return jdbc_sqlserver_dbname;
        }

        /*
         * find host name position
         */
        String real = jdbc_sqlserver_url.substring(url_prefix.length());
        // With no ':' after the prefix, i is -1 and real2 becomes the whole remainder.
        int i = real.indexOf(':');

        /*
         * find database name position
         */
        String real2 = real.substring(i + 1);
        // In the same way, a missing '/' leaves post equal to real2.
        int j = real2.indexOf('/');

        /*
         * check database name header is correct or not.
         */
        String post = real2.substring(j + 1);

        String s_db = "ServerName=";
        if (!post.startsWith(s_db)) {
            logger.debug("DEBUG: url '"+jdbc_sqlserver_url+"' for jdbc/database need to specify database name.");
            return jdbc_sqlserver_dbname;
        }

        // k is the '=' of the ServerName key itself, since post starts with that key.
        int k = post.indexOf('=');
        int l = post.indexOf('&');

        // Without an '&' there is no end marker, so null is returned even when a name follows.
        if (l == -1) {
        	logger.debug("DEBUG: Sybase ASE url needs to append '&USE_METADATA=true' at the end to enable METADATA");
            return jdbc_sqlserver_dbname;
        }

        jdbc_sqlserver_dbname = post.substring(k + 1, l);

        // An empty value, as in "ServerName=&...", falls through to the debug message and returns
        // an empty string, not null.
        if (jdbc_sqlserver_dbname != null
                && jdbc_sqlserver_dbname.length() != 0) {
            return jdbc_sqlserver_dbname;
        }

    	logger.debug("DEBUG: url '"+jdbc_sqlserver_url+"' for jdbc/database need to specify database name.");
        return jdbc_sqlserver_dbname;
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
