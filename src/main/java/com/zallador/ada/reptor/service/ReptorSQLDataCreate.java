/*
 * Builds SQL text for the database type held in dbType: catalog queries that test whether a table
 * exists, CREATE TABLE statements with a per-type column mapping, CREATE INDEX statements with
 * generated names, and chains of DELETE statements that follow foreign-key references. The
 * constructor copies settings from a ReptorSQLData and registers itself on it, so both objects
 * point at each other. getSQLCreate is the main entry: for each table it calls selectSystemTable,
 * then insertType and getSQLCreateIndex per column, and hands tables that already exist to
 * ReptorSQLDataCreateSyncDDL. deleteReferenceRow, findForeignTables and dropAllTables recurse
 * through the foreign-key information returned by sqlData.getDbinfo().
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.rdbms.DbInfoColumn;
import com.zallador.ada.reptor.util.Define;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Every statement is returned as text or a StringBuilder; this class runs only catalog queries,
 * through sqlData.sqlC5Urbs, when checking tables and collecting existing index names.
 */
public class ReptorSQLDataCreate 
{
	private final static Logger logger = LogManager.getLogger(ReptorSQLDataCreate.class);

	/**
	 * Shared with the rest of the program; the constructor stores this object in
	 * sqlData.sqlDataCreate, and index-name pool state lives on sqlData rather than here.
	 */
	public ReptorSQLData sqlData = null;

	/**
	 * These four values are copied once in the constructor, so later changes on sqlData are not
	 * seen here; dbEnd is appended after each generated statement.
	 */
	public int dbType = 0;
	public String dbEnd = null;
	public String dbUserName = null;
	public String dbName = null;

	/**
	 * These three flags feed the DEFAULT 0 rule in insertType, which applies only to the SQL
	 * Server type.
	 */
	public boolean bUserDefineEmptyValue = false;
	public boolean bNullForTypeDecimal = false;
	public boolean bNullForTypeFloat   = false;

	/**
	 * getSQLCreateIndexOracleLike checks bUseRandom first, then bUseDateTime, and uses the name
	 * pool on sqlData only when both are false; with these defaults random names are used.
	 */
	public boolean bUseDateTime = true;
	public boolean bUseRandom = true;
	/**
	 * Counter appended to date-time index names, raised before each such name is built.
	 */
	public int iUseDateTime = 0;
	
	/**
	 * Created on first need in getSQLCreate and then reused for every later existing table and
	 * call.
	 */
	public ReptorSQLDataCreateSyncDDL syncDDL = null;
	
	public ReptorSQLDataCreate(ReptorSQLData $sqlData)
	{
		sqlData = $sqlData;
		sqlData.sqlDataCreate = this;
		
		dbType = sqlData.getDbType();
		dbEnd = sqlData.getDbEnd();
		dbUserName = sqlData.getUserName();
		dbName = sqlData.getDbName();
		
		bUserDefineEmptyValue = sqlData.bUserDefineEmptyValue;
		bNullForTypeDecimal = sqlData.bNullForTypeDecimal;
		bNullForTypeFloat = sqlData.bNullForTypeFloat;
		
		syncDDL = null;
		
		return;
	}

	/**
	 * Appends the LIKE wildcard only when compare equals "like" ignoring case, which turns the
	 * test into a prefix match. Example for the Oracle type: selectSystemTableLike("ORD") yields
	 * Select TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME LIKE 'ORD%' followed by dbEnd. The table
	 * name is placed between quotes as given.
	 */
	private StringBuilder selectSystemTableCore(String compare, String tableName) 
	{
		StringBuilder sb = new StringBuilder();
		switch (dbType) 
		{
			case Define.DB_TYPE_ORACLE:
				// USER_TABLES already limits the result to the connected user's tables, so no
				// owner filter is added.
				sb.append("Select").append(" TABLE_NAME FROM USER_TABLES WHERE TABLE_NAME ").append(compare);
				sb.append(" '").append(tableName);
				if(compare.compareToIgnoreCase("like") == 0)
				{
					sb.append("%");
				}
				sb.append("'").append(dbEnd);
				break;
			case Define.DB_TYPE_CONNX:
				// Limited to base tables owned by dbUserName.
				sb.append("Select").append(" TABLE_NAME FROM syscnxTables WHERE TABLE_NAME ");
				sb.append(compare).append(" '").append(tableName);
				if(compare.compareToIgnoreCase("like") == 0)
				{
					sb.append("%");
				}
				sb.append("' and TABLE_OWNER = '");
				sb.append(dbUserName).append("' and TABLE_TYPE = 'TABLE'").append(dbEnd);
				break;
			case Define.DB_TYPE_DB2:
				// Limited to type T rows created by dbUserName.
				sb.append("Select").append(" NAME FROM SYSIBM.SYSTABLES WHERE ");
				sb.append("TYPE = 'T' AND CREATOR = '").append(dbUserName);
				sb.append("' AND NAME ").append(compare);
				sb.append(" '").append(tableName);
				if(compare.compareToIgnoreCase("like") == 0)
				{
					sb.append("%");
				}
				sb.append("'").append(dbEnd);
				break;
			case Define.DB_TYPE_MYSQL:
				// MySQL scopes by schema, so dbName is used here rather than the user name.
				sb.append("Select").append(" TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE ");
				sb.append("TABLE_TYPE = 'BASE TABLE' AND TABLE_SCHEMA = '");
				sb.append(dbName).append("' AND TABLE_NAME ").append(compare);
				sb.append(" '").append(tableName);
				if(compare.compareToIgnoreCase("LIKE") == 0)
				{
					sb.append("%");
				}
				sb.append("'").append(dbEnd);
				break;
			case Define.DB_TYPE_SYBASE:
			case Define.DB_TYPE_SYBASE_ASE:
				// Joins sysobjects to sysusers so only user tables (type U) owned by the current
				// session user match.
				sb.append("Select").append(" sysobjects.name FROM sysobjects, sysusers WHERE ");
				sb.append("sysobjects.type='U' AND sysobjects.uid = sysusers.uid AND ");
				sb.append("sysusers.name = user_name() and sysobjects.name ");
				sb.append(compare).append(" '").append(tableName);
				if(compare.compareToIgnoreCase("LIKE") == 0)
				{
					sb.append("%");
				}
				sb.append("'").append(dbEnd);
				break;
			case Define.DB_TYPE_TERADATA:
				// Teradata scopes by DatabaseName, so dbName is used here.
				sb.append("Select").append(" TableName FROM dbc.Tables WHERE ");
				sb.append("TableKind = 'T'");
				sb.append("AND DatabaseName = '").append(dbName).append("'");
				sb.append(" AND TableName ").append(compare);
				sb.append(" '").append(tableName);
				if(compare.compareToIgnoreCase("LIKE") == 0)
				{
					sb.append("%");
				}
				sb.append("'").append(dbEnd);
				break;
			case Define.DB_TYPE_MAXDB:
				// The same compare operator is applied to OWNER and SCHEMANAME, but the wildcard
				// is added only to the table name.
				sb.append("Select").append(" TABLENAME FROM DOMAIN.TABLES WHERE TABLENAME ").append(compare);
				sb.append(" '").append(tableName);
				if(compare.compareToIgnoreCase("like") == 0)
				{
					sb.append("%");
				}
				sb.append("' AND OWNER ").append(compare).append("'").append(dbUserName).append("' AND ");
				sb.append("SCHEMANAME ").append(compare).append("'").append(dbUserName).append("'").append(dbEnd);
				break;
			case Define.DB_TYPE_HANA:
				sb.append("Select").append(" TABLE_NAME FROM SYS.TABLES WHERE TABLE_NAME ").append(compare);
				sb.append(" '").append(tableName);
				if(compare.compareToIgnoreCase("like") == 0)
				{
					sb.append("%");
				}
				sb.append("' AND SCHEMA_NAME ").append(compare).append("'").append(dbUserName).append("'").append(dbEnd);
				sb.append(dbEnd);
				break;
			case Define.DB_TYPE_POSTGRESQL:
				sb.append("Select").append(" tablename FROM pg_tables WHERE tablename ").append(compare);
				sb.append(" '").append(tableName);
				if(compare.compareToIgnoreCase("like") == 0)
				{
					sb.append("%");
				}
				sb.append("'").append(dbEnd);
				break;
				
			default:
				// Any type without its own case, the SQL Server type among them, uses this
				// sysobjects query.
				sb.append("Select").append(" name FROM sysobjects WHERE name ").append(compare);
				sb.append(" '").append(tableName);
				if(compare.compareToIgnoreCase("like") == 0)
				{
					sb.append("%");
				}
				sb.append("' and sysstat & 0xf = 3").append(dbEnd);
		}
		if(logger.isDebugEnabled())
		{
			logger.debug("DEBUG: Sql Statement Created: " + sb.toString());
		}
		return sb;
	}
	
	/**
	 * Exact-name lookup; getSQLCreate runs it to decide between creating a table and syncing an
	 * existing one.
	 */
	public StringBuilder selectSystemTable(String tableName) 
	{
		return selectSystemTableCore("=", tableName);
	}

	public StringBuilder selectSystemTableLike(String tableName) 
	{
		return selectSystemTableCore("LIKE", tableName);
	}

	/**
	 * Appends to the caller's indexSb and returns it. key "ky" gives a plain index and "uk" a
	 * unique one; any other key is logged and null is returned before anything is appended. For
	 * the Oracle, DB2, Teradata, MaxDB and HANA types the index name comes from
	 * getSQLCreateIndexOracleLike; every other type uses table_column_INDEX. Example with table
	 * ORDERS, column ID and a default type: Create INDEX ORDERS_ID_INDEX ON ORDERS (ID) followed
	 * by dbEnd, each name passed through sqlDataUtil.appendName.
	 */
	public StringBuilder getSQLCreateIndex(String table, String name, String key, StringBuilder indexSb) throws Exception 
	{
		if(key.equalsIgnoreCase("ky"))
		{
			indexSb.append("Create");
			indexSb.append(" INDEX ");
		}
		else
		{
			if(key.equalsIgnoreCase("uk"))
			{
				indexSb.append(" ").append("Create");
				indexSb.append(" UNIQUE INDEX ");
			}
			else
			{
				logger.error(MessageManager.getMessage("Sqldbs.Nokey", new Object[]{key}));
				return null;
			}
		}

		StringBuilder sb = new StringBuilder();
		switch (dbType) 
		{
			case Define.DB_TYPE_ORACLE:
			case Define.DB_TYPE_DB2:
			case Define.DB_TYPE_TERADATA:
			case Define.DB_TYPE_MAXDB:
			case Define.DB_TYPE_HANA:
				sb.append(getSQLCreateIndexOracleLike());
				break;
			default:
				sb.append(table).append("_").append(name).append("_INDEX");
		}
		sqlData.sqlDataUtil.appendName(indexSb, sb.toString());

		// Teradata puts the column list before ON, giving (column) ON table; all other types use
		// ON table (column).
		switch(dbType)
		{
			case Define.DB_TYPE_TERADATA:
				indexSb.append(" (");
				indexSb = sqlData.sqlDataUtil.appendName(indexSb, name).append(") ON ");
				sqlData.sqlDataUtil.appendName(indexSb, table).append(dbEnd);
				break;
			default:
				indexSb.append(" ON ");
				sqlData.sqlDataUtil.appendName(indexSb, table);
				indexSb.append(" (");
				indexSb = sqlData.sqlDataUtil.appendName(indexSb, name).append(")").append(dbEnd);
		}
		
		if(logger.isDebugEnabled())
		{
			logger.debug(MessageManager.getMessage("Sqldbs.Createindex", new Object[]{indexSb.toString()}));
		}
		return indexSb;
	}

	/**
	 * Returns one index name per call, using the first enabled strategy. Random: ART- plus 12
	 * symbols drawn from the 36 in sBase36, 16 characters in all. Date-time: ART_ plus the
	 * formatted current time plus the raised counter, so two calls within the same millisecond
	 * still differ. Otherwise the next entry of the pool kept on sqlData.
	 */
	private String getSQLCreateIndexOracleLike() throws Exception
	{
		String [] sBase36 = {	"0","1","2","3","4","5","6","7","8","9",
								"A","B","C","D","E","F",
								"G","H","I","J","K","L","M","N","O","P",
								"Q","R","S","T","U","V","W","X","Y","Z"
							};
		
		StringBuilder sBindex = new StringBuilder(16);
		sBindex.append("ART-");

		if(bUseRandom)
		{
		    for(int i=0;i<12;i++)
		    {
		    	Random oRandom = new Random();
		    	int iRan = oRandom.nextInt(36);
		    	sBindex.append(sBase36[iRan]);
		    } 
		    return sBindex.toString(); 
		}
		if(bUseDateTime)
		{
			iUseDateTime ++;
			String DATE_FORMAT = "yyMMddHH_mm_ss_SSS";
	        SimpleDateFormat sdf =new SimpleDateFormat(DATE_FORMAT);
	        Calendar c1 = Calendar.getInstance(); 
	        return "ART_" + sdf.format(c1.getTime())+iUseDateTime;
		}

    	// getSQLCreate raises the transaction id at the start of each call, so the pool is rebuilt
    	// once per getSQLCreate call and restarts at index 0; within that call names are handed
    	// out in order.
    	if(sqlData.getActiveTranId()==-1 || sqlData.getActiveTranId() != Define.getCurrentTransactionId())
    	{
    		sqlData.setActiveTranId(Define.getCurrentTransactionId());
    		sqlData.setAvailIndexNames(getSQLCreateIndexOracleLikeCore());
        	sqlData.setCurrentIndex(0);
    	}

		String name = null;
		String [] indexnames = null;
		int		index = 0;
		
		indexnames = sqlData.getAvailIndexNames();
		index = sqlData.getCurrentIndex();
		// Reads the current slot and stores the next position back on sqlData, so successive calls
		// return successive pool entries.
		name = indexnames[index];
		index ++;
		sqlData.setCurrentIndex(index);
		
		return name;
	}

	/**
	 * Queries the catalog for index names already starting with ART_, then builds
	 * sqlData.getMaxAvailIndex() unused names. Only the Oracle, MaxDB, HANA, DB2 and Teradata
	 * types have a query; any other type throws. Each candidate is ART_ plus a zero-padded
	 * counter, 18 characters long, and counters whose name already exists are skipped.
	 */
	private String [] getSQLCreateIndexOracleLikeCore() throws Exception
	{
		String [] allNames = null;
		String prefixName = "ART_";
		StringBuilder sbCmd = new StringBuilder();
		
		switch (dbType) 
		{
			case Define.DB_TYPE_ORACLE:
			case Define.DB_TYPE_MAXDB:
			case Define.DB_TYPE_HANA:
				sbCmd.append("Select").append(" INDEX_NAME FROM USER_INDEXES WHERE ");
				sbCmd.append("INDEX_NAME LIKE '");
				sbCmd.append(prefixName).append("%' ORDER BY INDEX_NAME");
				break;
			case Define.DB_TYPE_DB2:
				sbCmd.append("Select").append(" NAME FROM SYSIBM.SYSINDEXES WHERE ");
				sbCmd.append("CREATOR = '").append(dbUserName).append("' AND ");
				sbCmd.append("NAME LIKE '");
				sbCmd.append(prefixName).append("%' ORDER BY NAME");
				break;
			case Define.DB_TYPE_TERADATA:
				sbCmd.append("Select").append(" IndexName FROM dbc.Indices WHERE ");
				sbCmd.append("CreatorName = '").append(dbUserName).append("' AND ");
				sbCmd.append("IndexName LIKE '");
				sbCmd.append(prefixName).append("%' ORDER BY IndexName");
				break;
			default:
				throw new Exception("Internal Error 1: Update Oracle Like Index");
		}
		
    	// Existing names are copied into an array for the exact, case-sensitive comparison below.
    	ReptorDBResult dbs = sqlData.sqlC5Urbs.runDB(sbCmd.toString());
    	Collection<String> list = dbs.getList();
    	int size = list.size();

    	String[] names = new String[size];
    	list.toArray(names);
    	
    	int iAvailable = 0;
    	int totalLength = 18;
    	ArrayList<String> namelist = new ArrayList<String>();
    	for(int currentI=0;currentI<sqlData.getMaxAvailIndex();currentI++)
    	{
	    	String iName = null;
	    	boolean foundEmptyOne = false;
	    	while(!foundEmptyOne)
	    	{
	        	StringBuilder okName = new StringBuilder (prefixName);
	        	StringBuilder postName = new StringBuilder();
	        	postName.append(iAvailable);
	        	// Pads with zeros so the name reaches totalLength. Example: counter 2 gives a
	        	// postfix of length 1 and a prefix of length 4, so 13 zeros are added, making ART_
	        	// then thirteen zeros then 2. If ART_...0 and ART_...1 already exist, the loop
	        	// raises the counter to 2 and takes that name.
	        	int moreZero = totalLength - postName.length()-okName.length();
	        	for(int j=0;j<moreZero;j++)
	        	{
	        		okName.append("0");
	        	}
	        	okName.append(postName);
	        	
	    		iName = okName.toString();
	    		boolean exist = false;
	    		for(int i=0;i<size;i++)
	    		{
	    			if(iName.compareTo(names[i])==0)
	    			{
	    				exist = true;
	    				break;
	    			}
	    		}
	    		if(exist)
	    		{
	    			iAvailable ++;
	    		}
	    		else
	    		{
	    			foundEmptyOne = true;
	    		}
	    	}
        	// Raising the counter after a name is taken makes the next slot's search start at the
        	// following number, so the pool holds no duplicates.
        	iAvailable ++;
    		namelist.add(iName.toString());
    	}
    	
    	allNames = new String[namelist.size()];
    	namelist.toArray(allNames);
		return allNames;
	}
	
	/**
	 * Appends the SQL column type for the abstract type name to sb and returns false when the
	 * combination is unmapped or the type name is unknown. rs is an out parameter: rs[0] becomes
	 * true when DEFAULT 0 was appended, and always for the Sybase types; getSQLCreate reads it to
	 * decide whether to append NULL. isPrimaryKey, hasForeignKey and isSyncDDLCommand only gate
	 * the DEFAULT 0 rule.
	 */
	public boolean insertType(StringBuilder sb, String type, int len, int pre, 
							boolean isPrimaryKey, boolean hasForeignKey, 
							boolean [] rs, boolean isSyncDDLCommand) 
	{
		boolean bRet = true;
		boolean bNull = false;

		// string and wide share one mapping, with len as the character length.
		if(type.compareToIgnoreCase("string") == 0 || type.equalsIgnoreCase("wide")) 
		{
			switch (dbType) 
			{
				case Define.DB_TYPE_SQLSERVER:
				case Define.DB_TYPE_DB2:
				case Define.DB_TYPE_MYSQL:
				case Define.DB_TYPE_INFORMIX:
				case Define.DB_TYPE_TERADATA:
				case Define.DB_TYPE_MAXDB:
				case Define.DB_TYPE_HANA:
				case Define.DB_TYPE_POSTGRESQL:
					sb.append(" varchar(").append(len).append(")");
					break;
				case Define.DB_TYPE_SYBASE:
				case Define.DB_TYPE_SYBASE_ASE:
					sb.append(" varchar(").append(len).append(")");
					break;
				case Define.DB_TYPE_ORACLE:
					// With getCompat23 on, Oracle uses varchar2; otherwise lengths up to 253 use
					// nvarchar2 and longer ones nclob, so len 254 gives nclob.
					boolean bCompatible23 = sqlData.getCompat23();
					if(bCompatible23)
					{
						sb.append(" varchar2(").append(len).append(")");
					}
					else
					{
						if(len>253)
						{
							sb.append(" nclob");
						}
						else
						{
							sb.append(" nvarchar2(").append(len).append(")");
						}
					}
					break;
				default:
					logger.error("Data Type 'string' is not mapped for this type of database");
					bRet = false;
			}
		} 
		else 
		{
			if(type.compareToIgnoreCase("integer") == 0) 
			{
				switch (dbType) 
				{
					case Define.DB_TYPE_SQLSERVER:
					case Define.DB_TYPE_ORACLE:
					case Define.DB_TYPE_DB2:
					case Define.DB_TYPE_MYSQL:
					case Define.DB_TYPE_SYBASE:
					case Define.DB_TYPE_INFORMIX:
					case Define.DB_TYPE_SYBASE_ASE:
					case Define.DB_TYPE_TERADATA:
					case Define.DB_TYPE_MAXDB:
					case Define.DB_TYPE_HANA:
					case Define.DB_TYPE_POSTGRESQL:
						sb.append(" integer");
						// DEFAULT 0 is added only for the SQL Server type, on columns that are
						// neither primary nor foreign keys, when bUserDefineEmptyValue is on,
						// bNullForTypeDecimal is off and no sync DDL is being built.
						if(	!isPrimaryKey && !hasForeignKey &&
								bUserDefineEmptyValue && !bNullForTypeDecimal &&
								dbType == Define.DB_TYPE_SQLSERVER && 
								!isSyncDDLCommand)
						{
							sb.append(" DEFAULT 0");
							bNull = true;
						}
						break;
					default:
						logger.error("Data Type 'integer' is not mapped for this type of database");
						bRet = false;
				}
			} 
			else 
			{
				if(type.compareToIgnoreCase("decimal") == 0) 
				{
					// With pre 0 only the digit count is given. Otherwise the total digits are len
					// plus pre, with pre as the scale: len 8 and pre 2 give decimal(10,2),
					// number(10,2) for Oracle and FIXED(10,2) for MaxDB.
					if(pre == 0) 
					{
						switch (dbType) 
						{
							case Define.DB_TYPE_SQLSERVER:
							case Define.DB_TYPE_SYBASE:
							case Define.DB_TYPE_SYBASE_ASE:
								sb.append(" numeric(").append(len).append(")");
								break;
							case Define.DB_TYPE_DB2:
							case Define.DB_TYPE_MYSQL:
							case Define.DB_TYPE_INFORMIX:
							case Define.DB_TYPE_TERADATA:
							case Define.DB_TYPE_HANA:
							case Define.DB_TYPE_POSTGRESQL:
								sb.append(" decimal(").append(len).append(")");
								break;
							case Define.DB_TYPE_ORACLE:
								sb.append(" number(").append(len).append(")");
								break;
							case Define.DB_TYPE_MAXDB:
								sb.append(" FIXED(").append(len).append(")");
								break;
							default:
								logger.error("Data Type 'decimal' is not mapped for this type of database");
								bRet = false;
						}
					} 
					else 
					{
						switch (dbType) 
						{
							case Define.DB_TYPE_SQLSERVER:
							case Define.DB_TYPE_DB2:
							case Define.DB_TYPE_MYSQL:
							case Define.DB_TYPE_SYBASE:
							case Define.DB_TYPE_INFORMIX:
							case Define.DB_TYPE_SYBASE_ASE:
							case Define.DB_TYPE_TERADATA:
							case Define.DB_TYPE_HANA:
							case Define.DB_TYPE_POSTGRESQL:
								sb.append(" decimal(").append(len + pre).append(","); 
								sb.append(pre).append(")");
								break;
							case Define.DB_TYPE_ORACLE:
								sb.append(" number(").append(len + pre).append(","); 
								sb.append(pre).append(")");
								break;
							case Define.DB_TYPE_MAXDB:
								sb.append(" FIXED(").append(len + pre).append(","); 
								sb.append(pre).append(")");
								break;
							default:
								logger.error("Data Type 'decimal' with pre is not mapped for this type of database");
								bRet = false;
						}
					}
					// The same DEFAULT 0 rule follows either decimal branch.
					if(	!isPrimaryKey && !hasForeignKey &&
							bUserDefineEmptyValue && !bNullForTypeDecimal &&
							dbType == Define.DB_TYPE_SQLSERVER && 
							!isSyncDDLCommand)
					{
						sb.append(" DEFAULT 0");
						bNull = true;
					}
				}
				else 
				{
					if(type.compareToIgnoreCase("date") == 0) 
					{
						switch (dbType) 
						{
							case Define.DB_TYPE_SQLSERVER:
							case Define.DB_TYPE_SYBASE:
							case Define.DB_TYPE_SYBASE_ASE:
								sb.append(" datetime");
								break;
							case Define.DB_TYPE_ORACLE:
							case Define.DB_TYPE_MYSQL:
							case Define.DB_TYPE_INFORMIX:
							case Define.DB_TYPE_TERADATA:
							case Define.DB_TYPE_POSTGRESQL:
								sb.append(" date");
								break;
							case Define.DB_TYPE_DB2:
								sb.append(" date");
								break;
							case Define.DB_TYPE_MAXDB:
							case Define.DB_TYPE_HANA:
								sb.append(" date");
								break;
							default:
								logger.error("Data Type 'date' is not mapped for this type of database");
								bRet = false;
						}
					}
					else
					{
						if(type.compareToIgnoreCase("binary") == 0) 
						{
							// Oracle raw uses half the length with integer division: len 32 gives
							// raw(16), and so does len 33.
							if(sqlData.getRawDatatype() && dbType == Define.DB_TYPE_ORACLE)
							{
								sb.append(" raw(").append(len/2).append(")");
							}
							else
							{
	                            switch (dbType) 
	                			{
	                    			case Define.DB_TYPE_SQLSERVER:
	                    			case Define.DB_TYPE_DB2:
	                    			case Define.DB_TYPE_MYSQL:
	                    			case Define.DB_TYPE_SYBASE:
	                    			case Define.DB_TYPE_INFORMIX:
	                    			case Define.DB_TYPE_SYBASE_ASE:
	                    			case Define.DB_TYPE_TERADATA:
	                    			case Define.DB_TYPE_MAXDB:
	                    			case Define.DB_TYPE_HANA:
	                    			case Define.DB_TYPE_POSTGRESQL:
			                        	sb.append(" varchar(").append(len).append(")");
			    						break;
	                    			case Define.DB_TYPE_ORACLE:
			        					sb.append(" nvarchar2(").append(len).append(")");
			        					break;
	                    			default:
	                            		;
	                            }
							}
						}
						else 
						{
							if(type.compareToIgnoreCase("float") == 0) 
							{
								switch (dbType) 
								{
									case Define.DB_TYPE_SQLSERVER:
									case Define.DB_TYPE_ORACLE:
									case Define.DB_TYPE_DB2:
									case Define.DB_TYPE_MYSQL:
									case Define.DB_TYPE_SYBASE:
									case Define.DB_TYPE_INFORMIX:
									case Define.DB_TYPE_SYBASE_ASE:
									case Define.DB_TYPE_TERADATA:
									case Define.DB_TYPE_MAXDB:
									case Define.DB_TYPE_HANA:
										sb.append(" float");
										break;
									// PostgreSQL gets real; the other listed types get float.
									case Define.DB_TYPE_POSTGRESQL:
										sb.append(" real");
										break;
									default:
										;
								}
								// The float rule matches the integer and decimal rules but is
								// gated by bNullForTypeFloat.
								if(	!isPrimaryKey && !hasForeignKey &&
				                        bUserDefineEmptyValue && !bNullForTypeFloat &&
				                        dbType == Define.DB_TYPE_SQLSERVER && 
				                        !isSyncDDLCommand)
	                            {
									sb.append(" DEFAULT 0");
									bNull = true;
	                            }
							}
							else
							{
								// time maps to datetime on the SQL Server, MySQL, Sybase and
								// Informix types and to timestamp on the rest of those listed.
								if(type.compareToIgnoreCase("time") == 0) 
								{
									switch (dbType) 
									{
										case Define.DB_TYPE_SQLSERVER:
										case Define.DB_TYPE_MYSQL:
										case Define.DB_TYPE_SYBASE:
										case Define.DB_TYPE_INFORMIX:
											sb.append(" datetime");
											break;
										case Define.DB_TYPE_ORACLE:
										case Define.DB_TYPE_DB2:
										case Define.DB_TYPE_TERADATA:
										case Define.DB_TYPE_MAXDB:
										case Define.DB_TYPE_POSTGRESQL:
											sb.append(" timestamp");
											break;
										case Define.DB_TYPE_SYBASE_ASE:
											sb.append(" datetime");
											break;
										case Define.DB_TYPE_HANA:
											sb.append(" timestamp");
											break;
										default:
											;
									}
								}
								else 
								{
									// An unknown type name makes getSQLCreate log the column and
									// return null.
									bRet = false;
								}
							}
						}
				
					}
				}
			}
		}

		// For both Sybase types rs[0] is forced true whatever the column type.
		if(dbType == Define.DB_TYPE_SYBASE_ASE
				|| dbType == Define.DB_TYPE_SYBASE)
		{
			bNull = true;
		}
		if(sb != null)
		{
			logger.debug("DEBUG: Sql DDL: " + sb.toString());
		}
		rs[0] = bNull;
		return bRet;
	}

	/**
	 * Logs one error line for a rejected column; the precision is shown only when pre is positive.
	 */
	public void logErrorColumn(String name, String type, int len, int pre) 
	{
		StringBuilder sb1 = new StringBuilder();

		sb1.append(MessageManager.getMessage("Sqldbs.Inserterr"));
		sb1.append(name).append(", type '").append(type);
		sb1.append("' length '").append(len).append("'");
		if(pre > 0) 
		{
			sb1.append(", precision: '").append(pre).append("'");
		}
		logger.error(sb1.toString());
	}
	
	/**
	 * Inserts MULTISET after a leading Create and returns a new builder; text that does not start
	 * with Create is returned unchanged. Example: Create TABLE T ( becomes Create MULTISET  TABLE
	 * T (, with two spaces, since the remainder keeps its leading space.
	 */
	public StringBuilder teradataReplaceCreate(StringBuilder osb)
	{
		StringBuilder sb = new StringBuilder();
		String s = osb.toString();
		if(s.startsWith("Create"))
		{
			String temp = s.substring("Create".length());
			sb.append("Create").append(" MULTISET ").append(temp);
			return sb;
		}
		return osb;
	}

	/**
	 * Returns the statements for all given tables in order: each new table's CREATE TABLE is
	 * followed by its CREATE INDEX statements, and existing tables add whatever the sync step
	 * produces. Returns null as soon as any column is rejected, dropping statements already built
	 * for earlier tables. When sqlData.isBatch() is set, a final "#" entry is added. Exceptions
	 * are logged with their stack trace and rethrown.
	 */
	public String[] getSQLCreate(Table[] tbls) throws Exception 
	{
		StringBuilder sb = null;
		boolean isSyncDDLCommand = false;
		
		// Must run before any index name is requested, because the pool in
		// getSQLCreateIndexOracleLike is rebuilt when the transaction id changes.
		Define.setCurrentTransactionId(Define.IncArtTransactionId());
		
		/* Find out if composite key is used */
		ReptorSQLDataCreateCompositeKey ckTable = new ReptorSQLDataCreateCompositeKey(sqlData);
		// With a composite key the other class builds every statement, and nothing below runs.
		if(ckTable.isCompositeKeyUsed(tbls))
		{
			return ckTable.getCreateTableStatements(tbls);
		}

		try 
		{
			ArrayList<String> list = new ArrayList<String>();
			Table table;
			// A single slot reused for every column; each insertType call overwrites rs[0] before
			// it is read.
			boolean [] rs = new boolean[1];
			boolean bResult = false;
			for (Table value : tbls) 
			{
				table = value;
				String tableName = table.getName();
				Column[] cols = table.getColumns();
				boolean first = true;
	
				sb = new StringBuilder();
				// A table that already exists skips CREATE TABLE and goes to the sync branch
				// below.
				bResult = sqlData.sqlC5Urbs.runDBIfExist(selectSystemTable(tableName).toString());
				if(!bResult) 
				{
					sb.append("Create").append(" TABLE ");
				
					sb = sqlData.sqlDataUtil.appendName(sb, tableName).append(" (");
	
					Column column;
					StringBuilder indexSb = null;
					
					ArrayList<String> indexList = new ArrayList<String>();
					
					for (Column value2 : cols) 
					{
						column = value2;
						String name = column.getName();
						String type = column.getType();
						int len = column.getLength();
						int pre = column.getPre();

						boolean isPrimaryKey = column.hasPrimaryKey();
						boolean hasForeignKey = column.hasForeignKey();
						String foreignTable = column.getForeignTable();
						String foreignKey = column.getForeignKey();

						String foreignType = column.getForeignType();
						int foreignLen = column.getForeignLen();

						String key = column.getKey();
						
						// add index here
						indexSb = new StringBuilder();
	
						// A column with no type, zero length and zero precision is skipped
						// entirely and adds no comma. If any of them is set but type is null or
						// len is 0, the column is logged and the whole call returns null.
						if (type != null || len != 0 || pre != 0) 
						{
							// The first flag puts a comma before every column except the first
							// written one.
							if (first) 
							{
								first = false;
							} 
							else 
							{
								sb.append(",");
							}
							sb.append(" ");
							sb = sqlData.sqlDataUtil.appendName(sb, name);
	
							if (type == null || len == 0) 
							{
								logErrorColumn(name, type, len, pre);
								return null;
							}
	
							if (!insertType(sb, type, len, pre, isPrimaryKey, hasForeignKey, rs, isSyncDDLCommand)) 
							{
								logErrorColumn(name, type, len, pre);
								return null;
							}
	
							if(isPrimaryKey) 
							{
								// For DB2 the primary key also gets a unique index, collected in
								// indexList and emitted after the CREATE TABLE so the table exists
								// first.
								sb.append(" PRIMARY KEY NOT NULL");
								if(dbType == Define.DB_TYPE_DB2)
								{
									indexSb = getSQLCreateIndex (tableName, name, "uk", indexSb);
									indexList.add(indexSb.toString());
								}
							} 
							else 
							{
								// A foreign-key clause is written only when all five foreign
								// attributes are present; it becomes a separate element of the
								// column list after the column definition.
								if(hasForeignKey && foreignTable != null && foreignKey != null
										&& foreignType != null && foreignLen != 0) 
								{
									// The prefix check makes the MULTISET conversion happen at
									// most once per table, however many foreign keys it has.
									if(dbType == Define.DB_TYPE_TERADATA && !sb.toString().startsWith("Create MULTISET "))
									{
										sb = teradataReplaceCreate(sb);
									}
									
									sb.append(",");
									sb.append("  FOREIGN KEY ( ");
									sqlData.sqlDataUtil.appendName(sb, name);
									sb.append(" ) REFERENCES ");
									sb = sqlData.sqlDataUtil.appendName(sb, foreignTable).append(" ( ");
									sb = sqlData.sqlDataUtil.appendName(sb, foreignKey).append(" )");
	
									// ON DELETE CASCADE is added for every type except Sybase ASE
									// and Teradata.
									switch(dbType)
									{
										case Define.DB_TYPE_SYBASE_ASE:
										case Define.DB_TYPE_TERADATA:
											break;
										default:
											sb.append(" ON DELETE CASCADE");
									}
									
									if(key != null) 
									{
										// No CREATE INDEX statements are produced for Teradata on
										// these keyed columns.
										if(dbType != Define.DB_TYPE_TERADATA)
										{
											indexSb = getSQLCreateIndex (tableName, name, key, indexSb);
											indexList.add(indexSb.toString());
										}
										if(rs[0] && dbType != Define.DB_TYPE_SYBASE
												 && dbType != Define.DB_TYPE_SYBASE_ASE) 
										{
			                				sb.append(" NULL");
										}
									}
								} 
								else 
								{
									// Plain non-key column: an index is added when key is set
									// (except on Teradata), and NULL is appended when insertType
									// set rs[0].
									if(key != null) 
									{
										if(dbType != Define.DB_TYPE_TERADATA)
										{
											indexSb = getSQLCreateIndex (tableName, name, key, indexSb);
											indexList.add(indexSb.toString());
										}
										if(rs[0]) 
										{
											sb.append(" NULL");
										}
									} 
									else 
									{
										if(dbType == Define.DB_TYPE_SYBASE) 
										{
											if(!rs[0])
												sb.append(" NULL");
										}
										if(rs[0]) 
										{
											sb.append(" NULL");
										}
									}
								}
							}
						}
					}
					// Closes the column list and adds the terminator.
					sb.append(" )").append(dbEnd);
					
					list.add(sb.toString());
					
					// Index statements follow their table's CREATE TABLE in the returned list.
					int size = indexList.size();
					if(size > 0)
					{
						String [] cs = new String[size];
						indexList.toArray(cs);
						
						for(int j=0;j<size;j++)
						{
							list.add(cs[j]);
						}
					}
				}
				else
				{
					// The option is compared ignoring case; "ignore" leaves existing tables
					// untouched, and any other value passes the table, an empty sb and the shared
					// list to the sync helper.
					String sSyncDDLOption = sqlData.getDbSyncDDL();
					if(sSyncDDLOption.compareToIgnoreCase("ignore") != 0)
					{
						if(syncDDL == null)
						{
							syncDDL = new ReptorSQLDataCreateSyncDDL(this, sqlData, null);
						}
						syncDDL.getSQLCreateSyncDDL(table, sb, list);
					}
				}
			}
			
			// Only the last table's builder is still in sb at this point, so only that statement
			// is logged.
			if(logger.isDebugEnabled() && sb!=null && sb.length() > 0)
			{
				logger.debug("DEBUG: Sql Statement Created: " + sb.toString());
			}
			
			if(sqlData.isBatch())
			{
				list.add("#");
			}
			String [] cmds = new String[list.size()];
			list.toArray(cmds);
			
			return cmds;
		} 
		catch(Exception ex) 
		{
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
			throw ex;
		}
	}
	
	/**
	 * Returns DELETE statements for rows of every table that references table, deeper levels
	 * first. The column comes from getForeignKeyColumnName when name is null, and missing column
	 * info throws. For each referencing table it recurses with v plus _% so grandchildren match by
	 * prefix: v A1 deletes children with = 'A1' and passes A1_% down, which in turn passes A1_%_%.
	 * A null or empty v adds no WHERE clause, so whole tables are emptied. Returns an empty list
	 * when there is no foreign info.
	 */
	public ArrayList<String> deleteReferenceRow(String table, String name, String v) throws Exception 
	{
		ArrayList<String> list = new ArrayList<String>();
		
		String primaryColumnName = name;
		if(name == null)
		{
			primaryColumnName = sqlData.getDbinfo().getForeignKeyColumnName(table);
		}
		
		DbInfoColumn colInfo = sqlData.getDbinfo().getColumnInfo(table, primaryColumnName);
		if(colInfo == null)
		{
			StringBuilder sb1 = new StringBuilder();
			
			sb1.append("ERROR: Can not find type information of column '").append(primaryColumnName).append("' in table '");
			sb1.append(table).append("'");
			
			Exception ex = new Exception(sb1.toString());
			throw ex;
		}
		
		DbInfoColumn.TableColumn [] tcs = colInfo.getForeignInfo();
		if(tcs != null)
		{
			for(int i=0;i<tcs.length;i++)
			{
				if(logger.isDebugEnabled())
				{
					StringBuilder sb1 = new StringBuilder();

					sb1.append("DEBUG: Table '").append(tcs[i].tableName).append("' may have foreign table with column '");
					sb1.append(tcs[i].columnName).append("', checking.");
					
					logger.debug(sb1.toString());
				}
				
				StringBuilder likeValue = new StringBuilder();
				String vString = null;
				if(v != null && v.length() > 0)
				{
					likeValue.append(v).append("_%");
					vString = likeValue.toString();
				}
				else
				{
					vString = null;
				}
				// The recursion runs before this level's DELETE is built, and its results are
				// added first, so rows in referencing tables are removed before the rows they
				// point to.
				ArrayList<String> childList = this.deleteReferenceRow(tcs[i].tableName, null, vString);

				StringBuilder sb = new StringBuilder();
				sb.append("Delete").append(" FROM ");
				sb = sqlData.sqlDataUtil.appendName(sb, tcs[i].tableName);

				if(v != null && v.length() > 0)
				{
					sb.append(" WHERE ");
					sb = sqlData.sqlDataUtil.appendName(sb, tcs[i].columnName);
					int len = v.length();
					// A value ending in _% and at least three characters long is matched with
					// like; others use =.
					if(len >=3 && v.charAt(len-1) =='%' && v.charAt(len-2)=='_')
					{
						sb.append(" like ");
					}
					else
					{
						sb.append(" = ");
					}
					// The value is formatted using the parent table and column passed to this
					// call, not the referencing column.
					sb = sqlData.sqlDataUtil.appendValue(sb, v, table, primaryColumnName);
				}

				sb.append(dbEnd);
				if(childList != null && childList.size() > 0)
				{
					if(logger.isDebugEnabled())
					{
						StringBuilder sb1 = new StringBuilder();

						sb1.append("DEBUG: add foreign table reference rows.");
						
						logger.debug(sb1.toString());
					}
					list.addAll(childList);
				}

				list.add(sb.toString());

				if(logger.isDebugEnabled())
				{
					StringBuilder sb1 = new StringBuilder();

					sb1.append("DEBUG: Insert delete SQL: Foreign Table: ").append(tcs[i].tableName);
					sb1.append(", Column: ").append(tcs[i].columnName); 
					
					logger.debug(sb1.toString());
				}
			}
		}
		return list;
	}

	/**
	 * Depth-first list of table names reachable through foreign-key references: each child
	 * appears, followed by its own descendants; the root is included only when withSelfFirstLevel
	 * is true. Returns null when the table has no foreign-key column name or no column info, and a
	 * child whose lookup returns null contributes nothing, not even its own name. Example: A
	 * referenced by B, and B by C, with every lookup succeeding, gives A, B, C.
	 */
	public ArrayList<String> findForeignTables(String tableName, boolean withSelfFirstLevel)
	{
		ArrayList<String> list = new ArrayList<String>();
		if(withSelfFirstLevel)
		{
			list.add(tableName);
		}
		
		if(logger.isDebugEnabled())
		{
			logger.debug("DEBUG: add table name: " + tableName);
		}
		
		String primaryColumnName = sqlData.getDbinfo().getForeignKeyColumnName(tableName);
		if(primaryColumnName == null)
		{
			return null;
		}
		
		DbInfoColumn colInfo = sqlData.getDbinfo().getColumnInfo(tableName, primaryColumnName);
		if(colInfo == null)
		{
			return null;
		}
		
		DbInfoColumn.TableColumn [] tcs = colInfo.getForeignInfo();
		if(tcs != null)
		{
			for(int i=0;i<tcs.length;i++)
			{
				String name = tcs[i].tableName;
				ArrayList<String> childList = this.findForeignTables(name, true);
				if(childList != null)
				{
					list.addAll(childList);
				}
			}
		}
		
		return list;
	}

	/**
	 * Reverses the findForeignTables order so referencing tables come before the tables they
	 * reference: A, B, C becomes C, B, A. Returns null for a null table or a failed lookup.
	 */
	public ArrayList<String> dropAllTables(String table)
	{
		ArrayList<String> list = null;
		if(table == null)
			return null;
		boolean withSelf = true;
		list = findForeignTables(table, withSelf); 
		if(list == null)
		{
			return null;
		}
		ArrayList<String> returnList = new ArrayList<String>();
		for(int idx = list.size()-1; idx>-1; idx--) 
		{
            returnList.add(list.get(idx));

			if(logger.isDebugEnabled())
			{
				logger.debug("DEBUG: (reverse) add table name: " + list.get(idx));
			}
        }
		return returnList;
	}
	
}
