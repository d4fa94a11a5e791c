/*
 * Supplies the DB2 answers to DbSupportInterface. Two methods change their input: the user name is
 * upper-cased and stripped of any domain prefix, and the database name is the text after the last
 * '/'. Host, port and instance are null, and connections are not reused.
 */
package com.zallador.ada.reptor.rdbms;

import com.zallador.ada.reptor.util.Define;

/**
 * DbSupportImplDb2.java
 * 
 * 
 */
public class DbSupportImplDb2 implements DbSupportInterface {

	public int getDbType() {
        return Define.DB_TYPE_DB2;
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
        // convert username into all upper case and removed 'domain\'
        if (value == null) {
            return value;
        }

        String name = value.toUpperCase();

        int index = name.lastIndexOf('\\');
        if (index > 0) {
            value = name.substring(index + 1);
        } else { // Other User
            value = name;
        }

        return value;
    }

    public String getDbName(final String dbName) {
        int index;
        String name = null;

        if (dbName == null)
            return name;

        // Takes the text after the last slash, so ".../host:50000/SAMPLE" gives "SAMPLE". No
        // slash, or a slash only at index 0, gives null.
        index = dbName.lastIndexOf('/');
        if (index > 0) {
            name = dbName.substring(index + 1);
        }

        return name;
    }

    public boolean getReuseConnection() {
        return false;
    }

}
