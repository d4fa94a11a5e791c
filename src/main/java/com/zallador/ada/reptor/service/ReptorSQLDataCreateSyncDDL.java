/*
 * Compares a table description, whose column types are words such as string, decimal or date, with
 * the live table read through MetaInformation, and turns the differences into ALTER TABLE
 * statements. getSQLCreateSyncDDL is the entry point: it reads the sync mode, looks up the table,
 * and sends each column through getSQLAddModColumn. That method maps both sides to enum types and
 * checks that they agree for the current dbType, and getOneSQLModColumn emits a column definition
 * when the new length is larger. getSyncDDLSQLCmds then renders the collected add and modify
 * definitions per dialect into the caller's list and buffer. Problems are logged by
 * logModTableColumn, whose result together with the eSyncDDL mode decides whether the run throws.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.sqldata.MetaInformation;
import com.zallador.ada.reptor.sqldata.RDBMSColumn;
import com.zallador.ada.reptor.sqldata.RDBMSTable;
import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReptorSQLDataCreateSyncDDL { 

	private static final Logger logger = LogManager.getLogger(ReptorSQLDataCreateSyncDDL.class);

	ReptorSQLData sqlData;
	String schemaName;

	/**
	 * Column metadata of the live schema, queried by table name in getSQLCreateSyncDDL.
	 */
	MetaInformation meta;
	ReptorSQLDataCreate createObj; 
	int dbType;
	/**
	 * Statement terminator appended after generated statements and after each log message.
	 */
	String dbEnd;
	/**
	 * Raw sync setting from the connection; it must be non-null, since getSQLCreateSyncDDL calls
	 * compareToIgnoreCase on it.
	 */
	String syncDDL;
	/**
	 * Parsed form of syncDDL, starting as IGNORE and kept between calls; with IGNORE,
	 * getOneSQLModColumn changes nothing and reports success.
	 */
	SyncDDLLevel eSyncDDL;
	/**
	 * Set by stopTheSource and never cleared by this class.
	 */
	boolean bStopTheSource;

	String databaseName;

	/**
	 * How a schema difference is handled: APPLY builds ALTER text, while ERROR and WARN only log,
	 * and ERROR also fails the run.
	 */
	public enum SyncDDLLevel {
		IGNORE,
		ERROR,
		APPLY,
		WARN
	};

	/**
	 * Selects both the message key and the log4j level in logModTableColumn.
	 */
	public enum LogLevel {
		MESG,
		WARN,
		EROR
	};

	/**
	 * Description column types as classified by getXmlDataType; DECIMAL_PRECISION is a decimal
	 * whose precision is above zero.
	 */
	public enum XmlDataType {
		XML_DATATYPE_STRING,
		XML_DATATYPE_FLOAT,
		XML_DATATYPE_DATE,
		XML_DATATYPE_TIME,
		XML_DATATYPE_BINARY,
		XML_DATATYPE_INTEGER,
		XML_DATATYPE_DECIMAL_PRECISION,
		XML_DATATYPE_DECIMAL,
		XML_DATATYPE_NULL
	};

	/**
	 * Live column types as classified by getMetaDataType; META_DATATYPE_NULL covers every name it
	 * does not recognise.
	 */
	public enum MetaDataType {
		META_DATATYPE_VARCHAR,
		META_DATATYPE_VARCHAR2,
		META_DATATYPE_NVARCHAR2,
		META_DATATYPE_FLOAT,
		META_DATATYPE_DATE,
		META_DATATYPE_DATETIME,
		META_DATATYPE_DOUBLE,
		META_DATATYPE_TIMESTAMP,
		META_DATATYPE_TIME,
		META_DATATYPE_NUMBER,
		META_DATATYPE_DECIMAL,
		META_DATATYPE_INTEGER,
		META_DATATYPE_NUMERIC,
		META_DATATYPE_NULL,
		META_DATATYPE_CLOB,
		META_DATATYPE_RAW
	};

	/**
	 * Reads the connection settings from sqlData once and keeps them in fields, and builds the
	 * MetaInformation for the schema.
	 */
	ReptorSQLDataCreateSyncDDL(ReptorSQLDataCreate createObj, ReptorSQLData sqlData, String schmeName) {  
		this.createObj = createObj; 
		this.sqlData = sqlData;
		this.schemaName = schmeName;
		meta = new MetaInformation(sqlData, schemaName);

		dbType = sqlData.getDbType();
		dbEnd = sqlData.getDbEnd();

		syncDDL = sqlData.getDbSyncDDL();
		eSyncDDL = SyncDDLLevel.IGNORE;
		bStopTheSource = false;

		databaseName = sqlData.getDbName();
	}

	/**
	 * Adds to list the statements needed to bring the live table in line with table and appends
	 * their text to sb in the same order. It throws when the table is unknown or when any column
	 * fails its checks.
	 */
	public void getSQLCreateSyncDDL(Table table, StringBuilder sb, ArrayList<String> list) throws Exception {

		// With ignore nothing is compared and neither list nor sb is touched.
		if (syncDDL.compareToIgnoreCase("ignore") == 0) {
			if(logger.isDebugEnabled()) logger.debug("dbSync value is ignore, return back");
			return;
		}

		if(logger.isDebugEnabled()) logger.debug("dbSync value is " + syncDDL);

		// Only apply, warn and error change eSyncDDL here, since ignore has already returned; any
		// other text keeps the value from the constructor or an earlier call.
		if (syncDDL.compareToIgnoreCase("ignore") == 0) {
			eSyncDDL = SyncDDLLevel.IGNORE;
		} else if (syncDDL.compareToIgnoreCase("apply") == 0) {
			eSyncDDL = SyncDDLLevel.APPLY;
		} else if (syncDDL.compareToIgnoreCase("warn") == 0) {
			eSyncDDL = SyncDDLLevel.WARN;
		} else if (syncDDL.compareToIgnoreCase("error") == 0) {
			eSyncDDL = SyncDDLLevel.ERROR;
		}

		String tableName = table.getName();
		boolean ignoreCase = false;
		// getTable is asked to ignore case for MySQL only; other dbTypes pass false.
		if (dbType == Define.DB_TYPE_MYSQL) {
			ignoreCase = true;
		}
		RDBMSTable mTable = meta.getTable(tableName, ignoreCase);
		if (mTable == null) {
			String ss = "ERROR: Can not find table '"+ tableName + "' in MetaDatabase";
			logger.fatal(ss);
			throw new Exception(ss);
		}

		// column string information
		// ex. "id       number(5)     NOT NULL"
		ArrayList<String> addColumn = new ArrayList<String>();
		ArrayList<String> modColumn = new ArrayList<String>();

		// check column from sql
		Column[] cols = table.getColumns();
		boolean bFail = false;
		// Every column is checked before failing, so all problems are logged in one pass rather
		// than stopping at the first.
		for (Column column : cols) {
			String columnName = column.getName();
			RDBMSColumn mColumn = mTable.getChild(columnName);

			String xmlType = column.getType();
			int xmlLen = column.getLength();
			int xmlPre = column.getPre();
			boolean xmlIsPrimaryKey = column.hasPrimaryKey();
			boolean xmlHasForeignKey = column.hasForeignKey();
			String xmlKey = column.getKey();

			int metaLen = 0;
			int metaPre = 0;
			String metaType = null;
			if (mColumn != null) {
				metaLen = mColumn.getSize();
				metaPre = mColumn.getDecimalDigits();
				metaType = mColumn.getTypeName();
			}

			// A column missing from the live table goes to addColumn with metaType null, which
			// getSQLAddModColumn treats as a new column; a present one goes to modColumn.
			if (mColumn == null) {
				if (!getSQLAddModColumn(addColumn, columnName, xmlType, xmlLen, xmlPre, metaType, metaLen, metaPre,
						tableName, xmlIsPrimaryKey, xmlHasForeignKey, xmlKey)) {
					bFail = true;
				}
			} else {
				if (logger.isDebugEnabled()) {
					StringBuffer sb1 = new StringBuffer();
					sb1.append("Column Name: ").append(columnName).append(Define.newLine);
					sb1.append("xmlType: ").append(xmlType).append(", xmlLen: ").append(xmlLen);
					sb1.append(", xmlPre: ").append(xmlPre).append(Define.newLine);
					sb1.append("metaType: ").append(metaType).append(", metaLen: ").append(metaLen);
					sb1.append(", metaPre ").append(metaPre);				
					logger.debug(sb1.toString());
				}

				if (!getSQLAddModColumn(modColumn, columnName, xmlType, xmlLen, xmlPre, metaType, metaLen, metaPre,
						tableName, xmlIsPrimaryKey, xmlHasForeignKey, xmlKey)) {
					bFail = true;
				}			
			}
		}

		// A failure in either list aborts before any SQL is generated, so list and sb stay
		// unchanged.
		if (bFail) {
			throw new Exception("ERROR: Can not sync DDL with RDBMS.");
		}

		getSyncDDLSQLCmds(tableName, list, sb, addColumn, modColumn);	
		return;
	}

	/**
	 * Builds three statements, each ending in dbEnd: switch to the database, set its select into
	 * option to true_false through master.dbo.sp_dboption, and run checkpoint.
	 */
	private String getSybaseASEsp_dboption(String tableName, String true_false) {
		StringBuilder s = new StringBuilder();
		s.append("use \"").append(databaseName).append("\"").append(dbEnd);
		s.append("EXEC master.dbo.sp_dboption \"").append(databaseName).append("\",\"select into\",");
		s.append(true_false).append(dbEnd);
		s.append("checkpoint").append(dbEnd);
		if (logger.isDebugEnabled()) logger.debug("DEBUG: Sybase ASE option : " + s.toString()); 
		return s.toString();
	}

	/**
	 * Splits s at its first space and puts SET DATA TYPE between the column name and the rest. For
	 * "PRICE DECIMAL(9,2)" it returns "PRICE SET DATA TYPE  DECIMAL(9,2)" with two spaces, since
	 * the rest keeps its leading space. s must contain a space, or substring(0, -1) throws
	 * StringIndexOutOfBoundsException.
	 */
	private String getDB2Alter(String s) {
		// s = "<column name> <type> ..."
		int i = s.indexOf(' ');

		StringBuilder sb = new StringBuilder();
		sb.append(s.substring(0, i)).append(" SET DATA TYPE ");
		sb.append(s.substring(i));
		return sb.toString();
	}

	/**
	 * Renders modify definitions first and add definitions second. For the dbTypes in the
	 * per-column groups each list gives one ALTER TABLE per column ending in dbEnd; for other
	 * dbTypes it gives a single ALTER TABLE with a parenthesised, comma-separated column list. An
	 * empty list produces nothing, and only when both are empty is the table reported as already
	 * present.
	 */
	private void getSyncDDLSQLCmds(String tableName, ArrayList<String> list, StringBuilder sb, ArrayList<String> addColumn,
			ArrayList<String> modColumn) {

		boolean turnThisOn = false;
		StringBuilder sb1;
		String optionOnSQL;
		String optionOffSQL;

		if (modColumn.size() > 0) {
			switch (dbType) {
			case Define.DB_TYPE_SQLSERVER:
			case Define.DB_TYPE_DB2:
			case Define.DB_TYPE_MYSQL:
			case Define.DB_TYPE_SYBASE:
			case Define.DB_TYPE_SYBASE_ASE:
			case Define.DB_TYPE_TERADATA:
			case Define.DB_TYPE_POSTGRESQL:
				// single table alter, alter sql in for loop
				for (int i = 0; i < modColumn.size(); i++) {

					if (dbType == Define.DB_TYPE_SYBASE_ASE) {
						if (turnThisOn) {
							optionOnSQL = getSybaseASEsp_dboption(tableName, "true");
							list.add(optionOnSQL);
							sb.append(optionOnSQL);
						}
					}

					sb1 = new StringBuilder();
					sb1.append("Alter").append(" TABLE ");
					sb1 = sqlData.sqlDataUtil.appendName(sb1, tableName);
					// The clause after the table name depends on the numeric dbType: 2, 5 and 15
					// get ALTER COLUMN, 10 gets ADD, and every other value in this group gets
					// MODIFY.
					switch (dbType) {
					case 2:
					case 5:
					case 15:
						sb1.append(" ALTER COLUMN ");
						break;
					case 10:
						sb1.append(" ADD ");
						break;
					default:
						sb1.append(" MODIFY ");
						break;
					}

					// Each modColumn entry has the form "<name> <type>" from getColumnNameTypeSQL,
					// so the dialect forms here rewrite it around its first space.
					if (dbType == Define.DB_TYPE_DB2) {
						sb1.append(getDB2Alter(modColumn.get(i)));
					} else if (dbType == Define.DB_TYPE_POSTGRESQL) {
						// PostgreSQL: ALTER COLUMN <name> TYPE <type>
						sb1.append(modColumn.get(i).replaceFirst(" ", " TYPE "));
					} else {
						sb1.append(modColumn.get(i));
					}
					sb1.append(dbEnd);

					if (logger.isDebugEnabled()) logger.debug("DEBUG: SyncDDL: ALTER MODIFY SQL: " + sb1.toString());
					list.add(sb1.toString());
					sb.append(sb1.toString());

					if (dbType == Define.DB_TYPE_SYBASE_ASE) {
						if (turnThisOn) {
							optionOffSQL = getSybaseASEsp_dboption(tableName, "false");
							list.add(optionOffSQL);
							sb.append(optionOffSQL);
						}
					}

				}
				break;
			default:
				// single table alter
				sb1 = new StringBuilder();
				sb1.append("Alter").append(" TABLE ");
				sb1 = sqlData.sqlDataUtil.appendName(sb1, tableName)
						.append(" MODIFY (");

				// generate single table alter SQL
				for (int i = 0; i < modColumn.size(); i++) {
					if (i != 0) {
						sb1.append(",");
					}
					sb1.append(" ").append(modColumn.get(i));
				}
				sb1.append(" )");

				list.add(sb1.toString());
				sb.append(sb1.toString());
				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: SyncDDL: ALTER MODIFY SQL: " + sb1.toString());
				}					
				// The terminator goes into sb only, and only when an ADD statement follows, so the
				// two statements stay apart in the buffer while the list entry has none.
				if (addColumn.size() > 0) {
					sb.append(dbEnd);
				}
				break;
			}
		}

		// MySQL and Sybase are missing here, unlike in the modify switch, so their new columns
		// take the single-statement ADD ( ... ) form below.
		if (addColumn.size() > 0) {
			switch (dbType) {
			case Define.DB_TYPE_SQLSERVER:
			case Define.DB_TYPE_DB2:
			case Define.DB_TYPE_SYBASE_ASE:
			case Define.DB_TYPE_TERADATA:
			case Define.DB_TYPE_POSTGRESQL:
				// single table alter, alter sql in for loop
				for (int i = 0; i < addColumn.size(); i++) {
					sb1 = new StringBuilder();
					sb1.append("Alter").append(" TABLE ");
					sb1 = sqlData.sqlDataUtil.appendName(sb1, tableName);
					sb1.append(" ADD ");
					// DB2 gets ADD COLUMN; the other dbTypes in this group get plain ADD.
					if (dbType == Define.DB_TYPE_DB2) {
						sb1.append("COLUMN ");
					}
					sb1.append(addColumn.get(i));
					sb1.append(dbEnd);

					list.add(sb1.toString());
					sb.append(sb1.toString());
					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: SyncDDL: ADD MODIFY SQL: " + sb1.toString());
					}					
				}
				break;
			default:
				// single table alter
				sb1 = new StringBuilder();
				sb1.append("Alter").append(" TABLE ");
				sb1 = sqlData.sqlDataUtil.appendName(sb1, tableName).append(" ADD ( ");

				// generate single table alter SQL
				for (int i = 0; i < addColumn.size(); i++) {
					if (i != 0) {
						sb1.append(",");
					}
					sb1.append(" ").append(addColumn.get(i));
				}
				sb1.append(" )");

				list.add(sb1.toString());
				sb.append(sb1.toString());
				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: SyncDDL: ALTER ADD SQL: " + sb1.toString());
				}					
				break;
			}
		}

		if (addColumn.size() == 0 && modColumn.size() == 0) {
			logger.info("INFO: Table '" + tableName + "' already exist.");
		}
		return;
	}

	/**
	 * Matches the type word case-sensitively, so "String", null and empty all yield
	 * XML_DATATYPE_NULL. A decimal splits on precision: "decimal" with precision 2 gives
	 * XML_DATATYPE_DECIMAL_PRECISION, and with 0 it gives XML_DATATYPE_DECIMAL.
	 */
	private static XmlDataType getXmlDataType(String s, int len, int precision) {
		XmlDataType eRet = XmlDataType.XML_DATATYPE_NULL;

		if (s == null || s.length() == 0) {
			return eRet;
		}

		if (s.compareTo("string") == 0) {
			eRet = XmlDataType.XML_DATATYPE_STRING;
		} else if (s.compareTo("float") == 0) {
			eRet = XmlDataType.XML_DATATYPE_FLOAT;
		} else if (s.compareTo("date") == 0) {
			eRet = XmlDataType.XML_DATATYPE_DATE;
		} else if (s.compareTo("time") == 0) {
			eRet = XmlDataType.XML_DATATYPE_TIME;
		} else if (s.compareTo("binary") == 0) {
			eRet = XmlDataType.XML_DATATYPE_BINARY;
		} else if (s.compareTo("integer") == 0) {
			eRet = XmlDataType.XML_DATATYPE_INTEGER;
		} else if (s.compareTo("decimal") == 0) {
			if (precision > 0) {
				eRet = XmlDataType.XML_DATATYPE_DECIMAL_PRECISION;
			} else {
				eRet = XmlDataType.XML_DATATYPE_DECIMAL;
			}
		}
		return eRet;
	}

	/**
	 * Classifies a metadata type name through an ordered chain of tests. NVARCHAR2, VARCHAR2,
	 * TIME, NUMBER, DOUBLE, NCLOB and RAW must match exactly, while VARCHAR, FLOAT, DATE,
	 * DATETIME, DECIMAL, NUMERIC, INT4 and FLOAT4 match in any case. Any name starting with
	 * TIMESTAMP or timestamp, such as "TIMESTAMP(6)", is a timestamp.
	 */
	public static MetaDataType getMetaDataType(String s) {
		MetaDataType eRet = MetaDataType.META_DATATYPE_NULL;

		if (s == null || s.length() == 0) {
			return eRet;
		}

		if (s.compareTo("NVARCHAR2") == 0) {
			eRet = MetaDataType.META_DATATYPE_NVARCHAR2;
		} else if (s.compareTo("VARCHAR2") == 0) {
			eRet = MetaDataType.META_DATATYPE_VARCHAR2;
		} else if (s.compareToIgnoreCase("VARCHAR") == 0) {
			eRet = MetaDataType.META_DATATYPE_VARCHAR;
		} else if (s.compareToIgnoreCase("FLOAT") == 0) {
			eRet = MetaDataType.META_DATATYPE_FLOAT;
		} else if (s.compareToIgnoreCase("DATE") == 0) {
			eRet = MetaDataType.META_DATATYPE_DATE;
		} else if (s.compareToIgnoreCase("DATETIME") == 0) {
			eRet = MetaDataType.META_DATATYPE_DATETIME;
		} else if (s.startsWith("TIMESTAMP") || s.startsWith("timestamp")) {
			eRet = MetaDataType.META_DATATYPE_TIMESTAMP;
		} else if (s.compareTo("TIME") == 0) {
			eRet = MetaDataType.META_DATATYPE_TIME;
		} else if (s.compareTo("NUMBER") == 0) {
			eRet = MetaDataType.META_DATATYPE_NUMBER;
		} else if (s.compareTo("DOUBLE") == 0) {
			eRet = MetaDataType.META_DATATYPE_DOUBLE;
		} else if (s.compareToIgnoreCase("DECIMAL") == 0) {
			eRet = MetaDataType.META_DATATYPE_DECIMAL;
		} else if (s.compareTo("INTEGER") == 0 
				|| s.compareToIgnoreCase("INT") == 0) {
			eRet = MetaDataType.META_DATATYPE_INTEGER;
		} else if (s.compareToIgnoreCase("NUMERIC") == 0) {
			eRet = MetaDataType.META_DATATYPE_NUMERIC;
		} else if (s.compareToIgnoreCase("INT4") == 0) {
			eRet = MetaDataType.META_DATATYPE_INTEGER;
		} else if (s.compareToIgnoreCase("FLOAT4") == 0) {
			eRet = MetaDataType.META_DATATYPE_FLOAT;
		} else if (s.equals("NCLOB")) {
			eRet = MetaDataType.META_DATATYPE_CLOB;
		} else if (s.equals("RAW")) {
			eRet = MetaDataType.META_DATATYPE_RAW;
		}
		return eRet;
	}

	//
	// Log Message as Information
	// true: success false: failed
	//
	public boolean logModTableColumn(LogLevel logLevel, String tableName, String columnName,
			String xmlDataType, int xmlLen, int xmlPre,
			String metaDataType, int metaLen, int metaPre, String msg) {
		
		// Returns false only for an EROR message while eSyncDDL is ERROR or APPLY, and it also
		// calls stopTheSource in that case. WARN and MESG messages, and EROR messages under WARN
		// or IGNORE, return true. So a type mismatch under warn is logged at error level, but the
		// column is then skipped without failing the run.
		boolean bSuccess = true;
		StringBuilder sb1 = new StringBuilder();
		boolean bModifyColumn;
		
		// A non-null metaDataType means the column already exists, which selects the Alter message
		// keys instead of the AddColumn keys.
		if(metaDataType != null) {
			bModifyColumn = true;
		} else {
			bModifyColumn = false;
		}
		
		switch (logLevel) {
		case EROR:
			if (bModifyColumn) {
				sb1.append(MessageManager.getMessage("Sqldbs.Altererr"));
			} else {
				sb1.append(MessageManager.getMessage("Sqldbs.AddColumnerr"));
			}
			break;
		case MESG:
			if (bModifyColumn) {
				sb1.append(MessageManager.getMessage("Sqldbs.Altermsg"));
			} else {
				sb1.append(MessageManager.getMessage("Sqldbs.AddColumnmsg"));			
			}
			break;			
		case WARN:
			if (bModifyColumn) {
				sb1.append(MessageManager.getMessage("Sqldbs.Alterwrn"));
			} else {
				sb1.append(MessageManager.getMessage("Sqldbs.AddColumnwrn"));
			}
			break;
		}

		sb1.append(columnName).append("' in table '").append(tableName);
		// Under ERROR or WARN the text ends after the table name; otherwise it goes on with sizes
		// and msg.
		if (eSyncDDL == SyncDDLLevel.ERROR || eSyncDDL == SyncDDLLevel.WARN) {
			sb1.append("'");
		} else {
			if (bModifyColumn) {
				sb1.append("'");
				// For an existing column the old length, and its precision when above zero, come
				// before the new one, giving text such as " original length '10' and new length
				// '20'".
				sb1.append(" original length '").append(metaLen).append("'");
				if (metaPre > 0) {
					sb1.append(" with precision '").append(metaPre).append("'");
				}
				sb1.append(" and new");
			} 
			
			// integer, float and time carry no length in the text; precision is still shown when
			// it is above zero.
			if (xmlDataType.compareToIgnoreCase("integer") != 0
				&& xmlDataType.compareToIgnoreCase("float") != 0
				&& xmlDataType.compareToIgnoreCase("time") != 0) {
			   sb1.append(" length '").append(xmlLen).append("'");
			}
			if (xmlPre > 0) {
				sb1.append(" with precision '").append(xmlPre).append("'");
			}
			if (msg != null) {
				sb1.append(" ").append(msg);
			}
		}
		sb1.append(dbEnd);

		switch (logLevel) {
		case EROR:
			if (eSyncDDL == SyncDDLLevel.ERROR || eSyncDDL == SyncDDLLevel.APPLY) {
				stopTheSource();
				bSuccess = false;
			}
			logger.error(sb1.toString());
			break;
		case MESG:
			logger.info(sb1.toString());
			break;
		case WARN:
			logger.warn(sb1.toString());
			break;
		}
		return bSuccess;
	}

	/**
	 * Sets bStopTheSource on the first call and logs at debug; later calls change nothing.
	 */
	public void stopTheSource() {
		if (bStopTheSource == false) {
			bStopTheSource = true;
			if (logger.isDebugEnabled()) {
				logger.debug("DEBUG: STOP THE SOURCE");
			}
		}
		return;
	}

	private boolean getOneSQLModColumn(StringBuilder sb, int dbType, int dataLen, String tableName, String columnName, 
			String xmlType, int xmlLen, int xmlPre, String metaType, int metaLen, int metaPre,
			boolean xmlIsPrimaryKey, boolean xmlHasForeignKey,
			String xmlKey) { 

		// dataLen is the size to compare against, so a new column with dataLen 0 counts as growth
		// for any xmlLen above 0. Growth under APPLY appends the definition to sb unless the
		// column is a key, ERROR logs and fails, WARN logs and succeeds, and IGNORE does nothing
		// and succeeds.
		boolean bSuccess = true;
		if (xmlLen == dataLen || xmlLen < dataLen) {
			return bSuccess;
		}

		String msg = "this column is either a primary key or has foreign key";

		// column data length is not large enough; it can only be altered
		// if it is neither a primary key nor has a foreign key.
		if (eSyncDDL == SyncDDLLevel.APPLY) {
			if (!xmlIsPrimaryKey && !xmlHasForeignKey) {
				logModTableColumn(LogLevel.MESG, tableName, columnName, xmlType, xmlLen, xmlPre, metaType,
						metaLen, metaPre, null);

				// getSQLAddModColumn adds the builder to its list only when it is non-empty
				// afterwards; that is how a definition built here reaches getSyncDDLSQLCmds.
				sb = getColumnNameTypeSQL(sb, dbType, columnName, xmlType, xmlLen, xmlPre, xmlKey); 
				bSuccess = true;
				return bSuccess;
			}

			// A key column cannot be widened under APPLY: the error is logged, stopTheSource runs,
			// and false makes getSQLCreateSyncDDL throw.
			logModTableColumn(LogLevel.EROR, tableName, columnName, xmlType, xmlLen, xmlPre, metaType, 
					metaLen, metaPre, "because " + msg);
			bSuccess = false;
			stopTheSource();
			return bSuccess;
		}


		// column data length is not large
		if (eSyncDDL == SyncDDLLevel.ERROR) {
			// For key columns the logged reason also mentions the length mismatch.
			if (xmlIsPrimaryKey || xmlHasForeignKey) {
				msg += " and column data length is not match";
			} 

			logModTableColumn(LogLevel.EROR, tableName, columnName, xmlType, xmlLen, xmlPre, 
					metaType, metaLen, metaPre, "because " + msg);
			bSuccess = false;
			stopTheSource();
		} else if (eSyncDDL == SyncDDLLevel.WARN) {
			if (xmlIsPrimaryKey || xmlHasForeignKey) {
				msg += " and column data length is not match";
			}

			logModTableColumn(LogLevel.WARN, tableName, columnName, xmlType, xmlLen, xmlPre, 
					metaType, metaLen, metaPre, "because column data length is not large enough");
			bSuccess = true;
		}

		return bSuccess;
	}

	private boolean getSQLAddModColumn(
			ArrayList<String> modColumn, 
			String columnName,
			String xmlType, int xmlLen, int xmlPre,
			String metaType, int metaLen, int metaPre,
			String tableName, boolean xmlIsPrimaryKey, 
			boolean xmlHasForeignKey,
			String xmlKey) {

		// Checks one column and, when it passes and a change was built, adds the definition to the
		// given list, which is addColumn or modColumn depending on the caller. For an existing
		// column the live type must map to the type this dbType expects for the description type,
		// or the column is reported as a type mismatch. For string and binary, a dbType missing
		// from the inner switch leaves bSuccess true and adds nothing.
		boolean bSuccess = true;
		boolean bAlterModifyColumn = false;

		StringBuilder sb = new StringBuilder();
		XmlDataType xmlDataType = getXmlDataType(xmlType, xmlLen, xmlPre);
		MetaDataType metaDataType = MetaDataType.META_DATATYPE_NULL;
		MetaDataType targetMetaType = MetaDataType.META_DATATYPE_NULL;
		int targetMetaLen = 0;

		if (metaType != null) {
			metaDataType = getMetaDataType(metaType);
			bAlterModifyColumn = true;
		}

		switch (xmlDataType) {
		case XML_DATATYPE_STRING:
			switch(dbType) {
			case Define.DB_TYPE_SQLSERVER:
			case Define.DB_TYPE_DB2:
			case Define.DB_TYPE_MYSQL:
			case Define.DB_TYPE_SYBASE:
			case Define.DB_TYPE_INFORMIX:
			case Define.DB_TYPE_SYBASE_ASE:
			case Define.DB_TYPE_TERADATA:
			case Define.DB_TYPE_POSTGRESQL:
				// Existing columns must read as VARCHAR, and the live length is the comparison
				// size: VARCHAR(30) against a description length of 50 gives an ALTER under APPLY.
				if (bAlterModifyColumn) {
					if (metaDataType != MetaDataType.META_DATATYPE_VARCHAR) {
						bSuccess = logModTableColumn(LogLevel.EROR, tableName, columnName, xmlType, xmlLen, xmlPre, metaType, 
								metaLen, metaPre, "Type mismatch");
						return bSuccess;
					}
				}

				bSuccess = getOneSQLModColumn(sb, dbType, metaLen, tableName, columnName, xmlType, xmlLen, xmlPre, metaType,
						metaLen, metaPre, xmlIsPrimaryKey, xmlHasForeignKey, xmlKey);
				break;
			case Define.DB_TYPE_ORACLE:
			case Define.DB_TYPE_MAXDB:
			case Define.DB_TYPE_HANA:
				// VARCHAR2 and NVARCHAR2 compare at their own length; a new column keeps
				// targetMetaLen 0.
				if (bAlterModifyColumn) {
					if (metaDataType == MetaDataType.META_DATATYPE_VARCHAR2) {
						targetMetaLen = metaLen;
					} else if (metaDataType == MetaDataType.META_DATATYPE_NVARCHAR2) {
						targetMetaLen = metaLen;
					} else if (dbType == Define.DB_TYPE_ORACLE 
							&& metaDataType == MetaDataType.META_DATATYPE_CLOB) {
						// a CLOB column is compared against the XML length itself
						targetMetaLen = xmlLen;
					} else {
						bSuccess = logModTableColumn(LogLevel.EROR, tableName, columnName, xmlType, xmlLen, xmlPre, metaType, 
								metaLen, metaPre, "Type mismatch");
						return bSuccess;
					}
				}

				bSuccess = getOneSQLModColumn(sb, dbType, targetMetaLen, tableName, columnName, xmlType, xmlLen, xmlPre, metaType,
						metaLen, metaPre, xmlIsPrimaryKey, xmlHasForeignKey, xmlKey);
				break;
			}
			break;
		case XML_DATATYPE_FLOAT:
			switch (dbType) {
			case Define.DB_TYPE_DB2:
				targetMetaType = MetaDataType.META_DATATYPE_DOUBLE;
				break;
			case Define.DB_TYPE_POSTGRESQL:
				// With dbType 15 an existing float column is logged with length 21 and no
				// precision. A new column keeps 0, so it is added like on the other types.
				if (bAlterModifyColumn) {
					metaLen = 21;
					metaPre = 0;
				}
				// falls through
			default:
				targetMetaType = MetaDataType.META_DATATYPE_FLOAT;
				break;
			}

			// An existing float column is only type-checked and never widened; only a new column
			// goes on to getOneSQLModColumn and can be added.
			if (bAlterModifyColumn) {
				if (metaDataType != targetMetaType) {
					bSuccess = logModTableColumn(LogLevel.EROR, tableName, columnName, xmlType, xmlLen, xmlPre, metaType, 
							metaLen, metaPre, "Type mismatch");
					return bSuccess;
				}
			} else {
				bSuccess = getOneSQLModColumn(sb, dbType, metaLen, tableName, columnName, xmlType, xmlLen, xmlPre,
						metaType, metaLen, metaPre, xmlIsPrimaryKey, xmlHasForeignKey, xmlKey);
			}
			break; 
		case XML_DATATYPE_DATE:
			switch (dbType) {
			case Define.DB_TYPE_SQLSERVER:
			case Define.DB_TYPE_SYBASE_ASE:
				targetMetaType = MetaDataType.META_DATATYPE_DATETIME;
				break;
			case Define.DB_TYPE_POSTGRESQL:
				// dbType 15 logs an existing column with metaLen 10 and falls through to DATE. A
				// new date column keeps 0, so it is added like on the other types.
				if (bAlterModifyColumn) {
					metaLen = 10;
				}
				// falls through
			case Define.DB_TYPE_ORACLE:
			case Define.DB_TYPE_DB2:
			case Define.DB_TYPE_MYSQL:
			case Define.DB_TYPE_INFORMIX:
			case Define.DB_TYPE_TERADATA:
			case Define.DB_TYPE_MAXDB:
			case Define.DB_TYPE_HANA:
				targetMetaType = MetaDataType.META_DATATYPE_DATE;
				break;
			case Define.DB_TYPE_SYBASE:
				targetMetaType = MetaDataType.META_DATATYPE_TIMESTAMP;
				break;
			}

			// As with float, an existing date column is only type-checked.
			if (bAlterModifyColumn) {
				if (metaDataType != targetMetaType) {
					bSuccess = logModTableColumn(LogLevel.EROR, tableName, columnName, xmlType, xmlLen, xmlPre, metaType, 
							metaLen, metaPre, "Type mismatch");
					return bSuccess;
				}
			} else {
				bSuccess = getOneSQLModColumn(sb, dbType, metaLen, tableName, columnName, xmlType, xmlLen, xmlPre,
						metaType, metaLen, metaPre, xmlIsPrimaryKey, xmlHasForeignKey, xmlKey);
			}
			break;
		case XML_DATATYPE_TIME:
			switch (dbType) {
			case Define.DB_TYPE_SQLSERVER:
			case Define.DB_TYPE_MYSQL:
			case Define.DB_TYPE_SYBASE_ASE:
				targetMetaType = MetaDataType.META_DATATYPE_DATETIME;
				break;
			case Define.DB_TYPE_ORACLE:
			case Define.DB_TYPE_DB2:
			case Define.DB_TYPE_SYBASE:
			case Define.DB_TYPE_TERADATA:
			case Define.DB_TYPE_MAXDB:
			case Define.DB_TYPE_HANA:
			case Define.DB_TYPE_POSTGRESQL:
				targetMetaType = MetaDataType.META_DATATYPE_TIMESTAMP;
				break;
			case Define.DB_TYPE_INFORMIX:
				targetMetaType = MetaDataType.META_DATATYPE_TIME;
				break;
			}

			// As with float, an existing time column is only type-checked.
			if (bAlterModifyColumn) {
				if (metaDataType != targetMetaType) {
					bSuccess = logModTableColumn(LogLevel.EROR, tableName, columnName, xmlType, xmlLen, xmlPre, metaType, 
							metaLen, metaPre, "Type mismatch");
					return bSuccess;
				}
			} else {
				bSuccess = getOneSQLModColumn(sb, dbType, metaLen, tableName, columnName, xmlType, xmlLen, xmlPre,
						metaType, metaLen, metaPre, xmlIsPrimaryKey, xmlHasForeignKey, xmlKey);
			}
			break;
		case XML_DATATYPE_BINARY:
			switch(dbType) {
			case Define.DB_TYPE_SQLSERVER:
			case Define.DB_TYPE_DB2:
			case Define.DB_TYPE_MYSQL:
			case Define.DB_TYPE_SYBASE:
			case Define.DB_TYPE_INFORMIX:
			case Define.DB_TYPE_SYBASE_ASE:
			case Define.DB_TYPE_TERADATA:
			case Define.DB_TYPE_POSTGRESQL:
				if (bAlterModifyColumn) {
					if (metaDataType != MetaDataType.META_DATATYPE_VARCHAR) {
						bSuccess = logModTableColumn(LogLevel.EROR, tableName, columnName, xmlType, xmlLen, xmlPre, metaType, 
								metaLen, metaPre, "Type mismatch");
						return bSuccess;
					}
				}

				bSuccess = getOneSQLModColumn(sb, dbType, metaLen, tableName, columnName, xmlType, xmlLen, xmlPre, metaType,
						metaLen, metaPre, xmlIsPrimaryKey, xmlHasForeignKey, xmlKey);
				break;
			case Define.DB_TYPE_ORACLE:
			case Define.DB_TYPE_MAXDB:
			case Define.DB_TYPE_HANA:
				if (bAlterModifyColumn) {
					if (metaDataType == MetaDataType.META_DATATYPE_VARCHAR2) {
						targetMetaLen = metaLen;
					} else if (metaDataType == MetaDataType.META_DATATYPE_NVARCHAR2) {
						// Live sizes are scaled before comparison: NVARCHAR2 of size 40 compares
						// as 20 and RAW of size 16 as 32, so a description length of 25 widens the
						// first and leaves the second.
						targetMetaLen = metaLen / 2;
					} else if (metaDataType == MetaDataType.META_DATATYPE_RAW) {
						targetMetaLen = metaLen * 2;
					} else {
						bSuccess = logModTableColumn(LogLevel.EROR, tableName, columnName, xmlType, xmlLen, xmlPre, metaType, 
								metaLen, metaPre, "Type mismatch");
						return bSuccess;
					}
				}

				bSuccess = getOneSQLModColumn(sb, dbType, targetMetaLen, tableName, columnName, xmlType, xmlLen, xmlPre, metaType,
						metaLen, metaPre, xmlIsPrimaryKey, xmlHasForeignKey, xmlKey);
				break;
			}
			break;
		case XML_DATATYPE_INTEGER:
			switch (dbType) {
			case Define.DB_TYPE_SQLSERVER:
				targetMetaType = MetaDataType.META_DATATYPE_INTEGER;
				targetMetaLen = 10;
				break;
			case Define.DB_TYPE_ORACLE:
			case Define.DB_TYPE_MAXDB:
			case Define.DB_TYPE_HANA:
				targetMetaType = MetaDataType.META_DATATYPE_NUMBER;
				targetMetaLen = 22;
				break;
			case Define.DB_TYPE_DB2:
			case Define.DB_TYPE_SYBASE:
			case Define.DB_TYPE_INFORMIX:
			case Define.DB_TYPE_SYBASE_ASE:
			case Define.DB_TYPE_TERADATA:
				targetMetaType = MetaDataType.META_DATATYPE_INTEGER;
				targetMetaLen = 10;
				break;
			case Define.DB_TYPE_MYSQL:
			case Define.DB_TYPE_POSTGRESQL:
				targetMetaType = MetaDataType.META_DATATYPE_INTEGER;
				targetMetaLen = 10;
				break;
			}

			if (bAlterModifyColumn) {
				// An existing integer column passes only with the expected type and at least the
				// expected size. On Oracle, NUMBER of size 22 passes and NUMBER of size 10 is a
				// mismatch; passing columns are never altered.
				if (metaDataType != targetMetaType || metaLen < targetMetaLen) {
					bSuccess = logModTableColumn(LogLevel.EROR, tableName, columnName, xmlType, xmlLen, xmlPre, metaType, 
							metaLen, metaPre, "Type mismatch");
					return bSuccess;
				}
			} else {
				bSuccess = getOneSQLModColumn(sb, dbType, metaLen, tableName, columnName, xmlType, xmlLen, xmlPre, metaType,
						metaLen, metaPre, xmlIsPrimaryKey, xmlHasForeignKey, xmlKey);
			}
			break;
		case XML_DATATYPE_DECIMAL_PRECISION:
			switch (dbType) {
			case Define.DB_TYPE_SQLSERVER:
			case Define.DB_TYPE_DB2:
			case Define.DB_TYPE_MYSQL:
			case Define.DB_TYPE_SYBASE:
			case Define.DB_TYPE_INFORMIX:
			case Define.DB_TYPE_SYBASE_ASE:
			case Define.DB_TYPE_TERADATA:
				targetMetaType = MetaDataType.META_DATATYPE_DECIMAL;
				break;
			case Define.DB_TYPE_ORACLE:
			case Define.DB_TYPE_MAXDB:
			case Define.DB_TYPE_HANA:
				targetMetaType = MetaDataType.META_DATATYPE_NUMBER;
				break;
			case Define.DB_TYPE_POSTGRESQL:
				targetMetaType = MetaDataType.META_DATATYPE_NUMERIC;
				break;
			}

			// The live size is reduced by its decimal digits, so DECIMAL(10,2) gives metaLen 8 and
			// metaPre 2. A description of length 8 and precision 2 passes unchanged, length 12
			// triggers an ALTER under APPLY, and length 6 or precision 1 is a mismatch. The
			// messages also show the reduced metaLen.
			metaLen -= metaPre;
			if (bAlterModifyColumn) {
				if ((metaDataType != targetMetaType) ||
						xmlLen < metaLen || xmlPre < metaPre) {
					bSuccess = logModTableColumn(LogLevel.EROR, tableName, columnName, xmlType, xmlLen, xmlPre, metaType, 
							metaLen, metaPre, "Type mismatch");
					return bSuccess;
				}
			}

			bSuccess = getOneSQLModColumn(sb, dbType, metaLen, tableName, columnName, xmlType, xmlLen, xmlPre,
					metaType, metaLen, metaPre, xmlIsPrimaryKey, xmlHasForeignKey, xmlKey);
			break;
		case XML_DATATYPE_DECIMAL:
			switch (dbType) {
			case Define.DB_TYPE_SQLSERVER:
			case Define.DB_TYPE_SYBASE:
			case Define.DB_TYPE_SYBASE_ASE:
			case Define.DB_TYPE_POSTGRESQL:
				targetMetaType = MetaDataType.META_DATATYPE_NUMERIC;
				break;
			case Define.DB_TYPE_ORACLE:
			case Define.DB_TYPE_MAXDB:
			case Define.DB_TYPE_HANA:
				targetMetaType = MetaDataType.META_DATATYPE_NUMBER;
				break;
			case Define.DB_TYPE_DB2:
			case Define.DB_TYPE_MYSQL:
			case Define.DB_TYPE_INFORMIX:
			case Define.DB_TYPE_TERADATA:
				targetMetaType = MetaDataType.META_DATATYPE_DECIMAL;
				break;
			}

			// Decimals without precision compare only type and length, and a larger description
			// length reaches getOneSQLModColumn as growth.
			if (bAlterModifyColumn) {
				if ((metaDataType != targetMetaType) ||
						xmlLen < metaLen) {
					bSuccess = logModTableColumn(LogLevel.EROR, tableName, columnName, xmlType, xmlLen, xmlPre, metaType, 
							metaLen, metaPre, "Type mismatch");
					return bSuccess;
				}
			}

			bSuccess = getOneSQLModColumn(sb, dbType, metaLen, tableName, columnName, xmlType, xmlLen, xmlPre,
					metaType, metaLen, metaPre, xmlIsPrimaryKey, xmlHasForeignKey, xmlKey);
			break;
		}

		// Nothing is added when the check failed or when no change was built, so an unchanged
		// column contributes no entry.
		if (!bSuccess) {
			if (logger.isDebugEnabled()) {
				logger.debug("DEBUG: SyncDDL: Fail: ");
			}
		} else {
			if (sb.length() > 0) {
				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: SyncDDL: Success: " + sb.toString());
				}
				modColumn.add(sb.toString());
			}
		}
		return bSuccess;
	}
	
	/**
	 * Writes the column name through appendName plus a space, then lets createObj.insertType add
	 * the type for the description type, length and precision, passing syncDDLCommand as true. The
	 * resulting "<name> <type>" form is what getDB2Alter and the PostgreSQL rewrite split at the
	 * first space.
	 */
	public StringBuilder getColumnNameTypeSQL(StringBuilder sb, int dbType, 
			String columnName, 
			String xmlType, int xmlLen, int xmlPre,
			String xmlKey) {
		boolean[] rs = new boolean[1];
		boolean syncDDLCommand = true;
		
		sb = sqlData.sqlDataUtil.appendName(sb, columnName).append(" ");
		createObj.insertType(sb, xmlType, xmlLen, xmlPre, false, 
			false, rs, syncDDLCommand);
		
		return sb; 
	}
	
}
