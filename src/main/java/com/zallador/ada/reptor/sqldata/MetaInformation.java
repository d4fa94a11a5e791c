package com.zallador.ada.reptor.sqldata;

import com.zallador.ada.reptor.service.ReptorDatabase;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.util.Define;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 *********************************************************************
 * <p>
 * Retrieve meta information of different database
 *********************************************************************
 */

public class MetaInformation {

	private final static Logger logger = LogManager.getLogger(MetaInformation.class);

	/**
	 * 1-based column indexes into the JDBC DatabaseMetaData.getTables result set; they must keep
	 * the JDBC column order.
	 */
	public final static int TABLE_METADATA_TABLE_SCHEM = 2;
	public final static int TABLE_METADATA_TABLE_NAME = 3;

	/**
	 * Indexes into the getColumns result set, for example 4 is COLUMN_NAME and 9 is
	 * DECIMAL_DIGITS.
	 */
	public final static int TABLE_METADATA_COLUMN_TABLE_CAT = 1;
	public final static int TABLE_METADATA_COLUMN_TABLE_SCHEM = 2;
	public final static int TABLE_METADATA_COLUMN_NAME = 4;
	public final static int TABLE_METADATA_COLUMN_DATA_TYPE = 5;
	public final static int TABLE_METADATA_COLUMN_TYPE_NAME = 6;
	public final static int TABLE_METADATA_COLUMN_SIZE = 7;
	public final static int TABLE_METADATA_COLUMN_DECIMAL_DIGITS = 9;

	/**
	 * Indexes into the imported/exported key result sets, where 3/4 name the primary key side and
	 * 7/8 the foreign key side.
	 */
	public final static int TABLE_METADATA_KEY_PKTABLE_NAME = 3;
	public final static int TABLE_METADATA_KEY_PKCOLUMN_NAME = 4;
	public final static int TABLE_METADATA_KEY_FKTABLE_NAME = 7;
	public final static int TABLE_METADATA_KEY_FKCOLUMN_NAME = 8;

	private ReptorSQLData sqlData;
	private javax.sql.DataSource ds;

	private int iDbtype;

	private String schemaName = null;

	private RDBMSObject rdbms = null;

	private String databaseName = null;

	private boolean localDebug = false;

	public MetaInformation(ReptorSQLData sqlData, String schemaName) {

		this.sqlData = sqlData;

		this.schemaName = schemaName;
		ReptorDatabase sqlDataBase = new ReptorDatabase(this.sqlData);

		ds = sqlDataBase.getDataSource();

		iDbtype = this.sqlData.getDbType();

		databaseName = this.sqlData.getDbName();

		// The numeric database type codes are compared as they stand; any other code keeps the
		// given schema name, which may be null.
		switch (iDbtype) {
		case Define.DB_TYPE_ORACLE:
		case Define.DB_TYPE_DB2:
		case Define.DB_TYPE_MYSQL:
		case Define.DB_TYPE_SYBASE:
		case Define.DB_TYPE_INFORMIX:
		case Define.DB_TYPE_MAXDB:
		case Define.DB_TYPE_HANA:
			//
			// these database systems use a schema concept:
			//
			if ((schemaName == null) || (schemaName.length() == 0)) {
				//
				// if there is no schema name we assume the schema name to be the user name.
				//
				schemaName = this.sqlData.getUserName().toUpperCase();
				// The parameter shadows the field, so the field must be set here too, or the
				// lookup would still see the empty name.
				this.schemaName = schemaName;
			}
			break;
		case Define.DB_TYPE_TERADATA:
			//
			// the database name is used as schema name:
			//
			schemaName = databaseName;
			// For this type the database name always replaces any schema name passed in.
			this.schemaName = schemaName;
			break;
		default:
		}

		// Must stay last, because it reads ds, iDbtype and schemaName set above.
		rdbms = retrieveMetaData();

	}

	/**
	 * *********************************************************************
	 * Get an RDBMSTable by name, with or without case sensitivity.
	 * 
	 * @param tableName
	 * @param ignoreCase
	 * @return RDBMSTable
	 **********************************************************************
	 */
	public RDBMSTable getTable(String tableName, boolean ignoreCase) {
		if (rdbms == null)
			return null;
		return (RDBMSTable) rdbms.getChild(tableName, ignoreCase);
	}

	/**
	 * *********************************************************************
	 * Open the database meta data via dmd.
	 * 
	 * @return DatabaseMetaData
	 **********************************************************************
	 */
	private DatabaseMetaData openDmd(Connection conn) {
		// Returns null when the driver gives no metadata or an exception is thrown; exceptions are
		// not passed to the caller.
		DatabaseMetaData dmd = null;

		try {

			if (localDebug && Define.logger.isDebugEnabled()) logger.debug("INFO: before try to get database connection");

			dmd = conn.getMetaData(); // dmd = Database meta information

			if (dmd == null) {
				if (localDebug && Define.logger.isDebugEnabled()) logger.debug("ERROR: Metadata is not supported");
				return null;
			}

			if (localDebug && Define.logger.isDebugEnabled()) {
				logger.debug("Database Product Name : " + dmd.getDatabaseProductName());
				logger.debug("Database Version      : " + dmd.getDatabaseProductVersion());
			}

		} catch (SQLException e) {
			if (localDebug && Define.logger.isDebugEnabled()) logger.debug("ERROR: SQLException:.....");
			Define.stackTraceToString(e);
		} catch (Exception ex) {
			if (localDebug && Define.logger.isDebugEnabled()) logger.debug("ERROR: Other Exception:.....");
			Define.stackTraceToString(ex);
		}

		return dmd;
	}

	/**
	 * *********************************************************************
	 * Gets table and column information for a particular database
	 *
	 * @param iDbType
	 *            - Type of database vendor
	 * @param schemaName
	 *            - the specified schema to retrieve table
	 * 
	 * @return RDBMS - information on a database
	 **********************************************************************
	 */
	private RDBMS getMetaInfo(javax.sql.DataSource ds, int iDbType, String schemaName) {

		DatabaseMetaData dmd = null;

		// Since there can be table, table synonyms, and global temporary tables
		// we can only retrieve tables here
		String[] tableTypes = { "TABLE" };

		String tableName = null;

		RDBMS rdbms = null;
		RDBMSObject parent = null;

		Connection conn = null;

		try {

			conn = ds.getConnection();

			dmd = openDmd(conn);

			// tableName is still null here, so no table-name filter is passed and only type TABLE
			// is listed.
			ResultSet rs = dmd.getTables(null, schemaName, tableName, tableTypes);

			if (localDebug && Define.logger.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("DEBUG: list table");
				if (schemaName != null)
					sb.append(", schemaName '").append(schemaName).append("'");
				else
					sb.append(", schemaName is null");

				sb.append(", tableName is null");

				logger.debug(sb.toString());
			}

			while (rs.next()) {

				tableName = rs.getString(TABLE_METADATA_TABLE_NAME);

				if (localDebug && Define.logger.isDebugEnabled()) logger.debug("DEBUG: Found table name: " + tableName);

				// Tables whose names have other characters are skipped and never reach the tree.
				if (isLetterOrDigitOrDash(iDbType, tableName) == false) {
					if (localDebug && Define.logger.isDebugEnabled())
						logger.debug("DEBUG: *** table name is not character.");
					continue;
				}

				// The schema node is created on the first accepted table only.
				if (rdbms == null) {
					rdbms = new RDBMS(parent, schemaName, ds, iDbType, this.sqlData.dbSupportInfo);
				}

				RDBMSObject table = new RDBMSTable(rdbms, tableName);
				rdbms.addChild(table);

			} // end of while new table

			rs.close();
			if (localDebug && Define.logger.isDebugEnabled()) logger.debug("DEBUG: end of table list.");

		} catch (Exception ex) {
			Define.stackTraceToString(ex);
			logger.error("ERROR: Can not retrieve table list", ex);
			// Any failure while listing tables closes the connection and gives null instead of a
			// partial tree.
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception e) {
				}
			}
			return null;
		}

		// With no usable table, an empty schema node is returned instead of null.
		if (rdbms == null) {
			// no usable table found: keep an empty schema
			rdbms = new RDBMS(parent, schemaName, ds, iDbType, this.sqlData.dbSupportInfo);
		}

		// This is a copy of the children, so removeChild inside the loop does not disturb the
		// iteration.
		RDBMSObject[] tables = rdbms.getChildren();

		for (int i = 0; i < tables.length; i++) {

			RDBMSObject table = tables[i];

			try {

				// "%" matches every column; the same schema filter as the table listing is used.
				ResultSet rs = dmd.getColumns(null, schemaName, table.getName(), "%");

				if (localDebug && Define.logger.isDebugEnabled()) logger.debug("DEBUG: list columns of table: " + table.getName());
				while (rs.next()) {

					String cName = rs.getString(TABLE_METADATA_COLUMN_NAME);
					int cType = rs.getInt(TABLE_METADATA_COLUMN_DATA_TYPE);

					int cSize = rs.getInt(TABLE_METADATA_COLUMN_SIZE);
					int cDeci = rs.getInt(TABLE_METADATA_COLUMN_DECIMAL_DIGITS);
					String type_name = rs.getString(MetaInformation.TABLE_METADATA_COLUMN_TYPE_NAME);

					if (localDebug && Define.logger.isDebugEnabled()) logger.debug("DEBUG: \t\tFound column name: " + cName);

					RDBMSObject column = new RDBMSColumn(table, cName, cType, cSize, cDeci, type_name);
					table.addChild(column);
				} // end of column
				rs.close();

			} catch (Exception ex) {
				Define.stackTraceToString(ex);
				// obviously there is problem to read the structure from the database,
				// we need to keep going with the next table
				if (localDebug && Define.logger.isDebugEnabled()) logger.debug("ERROR: Can not retrieve table: " + table.getName());
				// A table whose columns cannot be read is dropped completely, even if some columns
				// were already added.
				rdbms.removeChild(table);
			}

		} // end of table

		try {
			// Closed only after the column pass, because dmd belongs to this connection.
			conn.close();
		} catch (Exception e) {
		}

		return rdbms;
	}

	/**
	 * *********************************************************************
	 * Check if the string consists only of letters, digits, dashes, underscores
	 * and parentheses ('#' is also accepted for database type 3).
	 * 
	 * @param s
	 *            String to test
	 * 
	 * @return true if s contains only the accepted characters
	 **********************************************************************
	 */
	public static boolean isLetterOrDigitOrDash(int iDbtype, String s) {
		// A null name gives false and an empty name gives true. For example "ORDER_ITEMS(1)"
		// passes, while "A B" fails on the space.
		Character c = null;
		if (s == null)
			return false;

		for (int i = 0; i < s.length(); i++) {
			c = s.charAt(i);
			if (Character.isLetterOrDigit((char) c) == false && c != '-' && c != '_' && c != '(' && c != ')'
					&& (iDbtype != Define.DB_TYPE_ORACLE || c != '#'))
				return false;
		}

		return true;
	}

	/**
	 * *********************************************************************
	 * Retrieve all the metadata for a particular database.
	 * 
	 * @return RDBMS - This object is a bit of a root because it contains almost the whole
	 *         database schema. Except for tables with names that contain any characters
	 *         other than letters, digits, dashes, underscores or parentheses.
	 * 
	 **********************************************************************
	 */
	private RDBMSObject retrieveMetaData() {

		// May be null when the table listing failed.
		RDBMSObject rdbms = getMetaInfo(ds, iDbtype, schemaName);

		if (localDebug && Define.logger.isDebugEnabled()) {
			StringBuffer sb = new StringBuffer();
			rdbms.dump(sb);
			logger.debug(sb);
		}
		return rdbms;
	}

}
