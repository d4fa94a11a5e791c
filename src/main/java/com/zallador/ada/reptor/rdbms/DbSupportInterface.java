package com.zallador.ada.reptor.rdbms;

/**
 * What each target database type supplies: its type code, statement end, and the parts of its JDBC URL.
 */
public interface DbSupportInterface {
	int getDbType();

	String getEndValue();

	String getUserName(String currentUserName);

	String getDbName(String url);

	boolean getReuseConnection();

	String getDatabaseHostName(String url);

	String getDatabasePortNumber(String url);

	String getDatabaseInstanceName(String url);
}
