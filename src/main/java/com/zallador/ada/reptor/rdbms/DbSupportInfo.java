package com.zallador.ada.reptor.rdbms;

import com.zallador.ada.reptor.util.Define;

/**
 * The JDBC driver configured in the DataSource jdbc/&lt;resName&gt; and the database name it stands for.
 */
public class DbSupportInfo {
	private final String driverName;

	public DbSupportInfo(String resName) {
		driverName = DBSupportStatic.getDriverName(resName);
	}

	/**
	 * Driver class name of the DataSource, or null when it could not be found.
	 */
	public String getDriverName() {
		return driverName;
	}

	/**
	 * Maps the driver class to one of the Define.DB_NAME_* names; null for an unknown driver.
	 */
	public String getDBName() {
		if (driverName == null) {
			return null;
		}
		if (driverName.equals(Define.DB_CLASSNAME_DB2)) {
			return Define.DB_NAME_DB2;
		} else if (driverName.equals(Define.DB_CLASSNAME_MYSQL)) {
			return Define.DB_NAME_MYSQL;
		} else if (driverName.equals(Define.DB_CLASSNAME_ORACLE)) {
			return Define.DB_NAME_ORACLE;
		} else if (driverName.equals(Define.DB_CLASSNAME_SQL_SERVER) || driverName.equals(Define.DB_CLASSNAME_SQL_SERVER_2005)) {
			return Define.DB_NAME_SQLSERVER;
		} else if (driverName.equals(Define.DB_CLASSNAME_SYBASE_ASA)) {
			return Define.DB_NAME_SYBASE;
		} else if (driverName.equals(Define.DB_CLASSNAME_SYBASE_ASE)) {
			return Define.DB_NAME_SYBASEASE;
		} else if (driverName.equals(Define.DB_CLASSNAME_TERADATA) || driverName.equals(Define.DB_CLASSNAME_TERADATA_V12)) {
			return Define.DB_NAME_TERADATA;
		} else if (driverName.equals(Define.DB_CLASSNAME_CONNX)) {
			return Define.DB_NAME_CONNX;
		} else if (driverName.equals(Define.DB_CLASSNAME_MAXDB)) {
			return Define.DB_NAME_MAXDB;
		} else if (driverName.equals(Define.DB_CLASSNAME_HANA)) {
			return Define.DB_NAME_HANA;
		} else if (driverName.equals(Define.DB_CLASSNAME_POSTGRESQL)) {
			return Define.DB_NAME_POSTGRESQL;
		}
		return null;
	}
}
