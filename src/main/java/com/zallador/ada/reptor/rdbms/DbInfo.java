package com.zallador.ada.reptor.rdbms;

import com.zallador.ada.reptor.config.DatabaseMetricsConfig;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.PerfInfo;
import com.zallador.ada.reptor.service.ReptorDatabase;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.servlets.ARTServletSource;
import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.TestHandler;
import com.zallador.ada.reptor.util.XmlTableInfo;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Cache of column metadata per table, read through JDBC DatabaseMetaData and filtered by the XML
 * schema. Exported foreign keys are attached to the primary key columns they reference.
 */
public class DbInfo
{
	private static final Logger logger = LogManager.getLogger(DbInfo.class);
	
	// provide all table names, all column names for each table, column type, length and associated
	// foreign key's table name and column name (hash table on a per table basis)
	private Hashtable<String, Hashtable<String, DbInfoColumn>> dbInfo;	

    // For TMUs implemented via XSD files, XML schema
	private XmlTableInfo xmlInfo;
	
	// Type of database
	private int DB_TYPE;

	private ReptorSQLData sqlData;
	private ReptorDatabase sqlDataBase;
	
	// Lock serializing DatabaseMetaData.getExportedKeys calls
	private static Object oDmdLock = new Object();


	// constants for MetaData.getTable
	public static final int TABLE_METADATA_TABLE_SCHEM          = 2;
	/**
	 * Result set indexes are 1-based, as laid out by DatabaseMetaData.getTables.
	 */
	public static final int TABLE_METADATA_TABLE_NAME		 	= 3;

	// constants for MetaData.getColumns
	public static final int TABLE_METADATA_COLUMN_TABLE_CAT     = 1;	// Catalog name
	/**
	 * 1-based indexes into the DatabaseMetaData.getColumns result set.
	 */
	public static final int TABLE_METADATA_COLUMN_TABLE_SCHEM   = 2;    // Schema name
	public static final int TABLE_METADATA_COLUMN_NAME 			= 4;    // COUMN NAME
	public static final int TABLE_METADATA_COLUMN_DATA_TYPE 	= 5;    // SQL Type from java.sql.Types
	public static final int TABLE_METADATA_COLUMN_TYPE_NAME		= 6; 	// Data source dependent type name, for a UDT the type name is fully qualified
	public static final int TABLE_METADATA_COLUMN_SIZE 			= 7;    // Column Size
	public static final int TABLE_METADATA_COLUMN_DECIMAL_DIGITS = 9;    // Decimal Digits

	// constants for MetaData.getKeys
	public static final int TABLE_METADATA_KEY_PKTABLE_NAME		= 3;    // Primary key table name
	/**
	 * 1-based indexes into the DatabaseMetaData.getExportedKeys result set.
	 */
	public static final int TABLE_METADATA_KEY_PKCOLUMN_NAME	= 4;    // Primary key column name
	public static final int TABLE_METADATA_KEY_FKTABLE_NAME 	= 7;    // FK table name
	public static final int TABLE_METADATA_KEY_FKCOLUMN_NAME	= 8;    // FK column name


	/**
	 * Perform a test of driver and database just to see if generating DbInfo will succeed.
	 * Place state information inside dsMetrics.
	 * 
	 * @param sqlData		ReptorSQLData structure
	 * @throws Exception	Database and or driver not reachable
	 */
	public DbInfo (ReptorSQLData sqlData) throws Exception

	{
        this.sqlData = sqlData;
        this.DB_TYPE = this.sqlData.DB_TYPE;
        this.sqlDataBase = new ReptorDatabase(this.sqlData);
		this.dbInfo  = new Hashtable<String, Hashtable<String, DbInfoColumn>>();
		this.xmlInfo = new XmlTableInfo(this.sqlData);

        // Skip the connection test if a test handler is active in a mode other than 1
		if ((ARTServletSource.testHandler != null) && (ARTServletSource.testHandler.getMode() != TestHandler.MODE_RECORD) || test())
        {
            /* Success */
        }
        else
        {
			// If the connection test fails, construction fails and the caller gets no DbInfo.
			throw new Exception("ERROR: Can not retrieve DatabaseMetaData");
        }
	}
	
	/**
	 * Perform a test of driver and database just to see if generating DbInfo will succeed.
	 * Place state information inside dsMetrics.
	 * 
	 * @return True if connection succeeds, false if failed
	 */
	private boolean test()
	{
		
		DataSource             ds        = null;
		DatabaseMetricsConfig  dsMetrics = null;
	    Connection   conn     = null;
		StringBuilder sb 	  = new StringBuilder();

		// Elapsed time is added to the backend counter for failed tests as well as successful
		// ones.
		long d1 = System.currentTimeMillis();
		boolean returnValue = false;

		try
	    {		        		    
            ds = sqlDataBase.getDataSource();
            dsMetrics = sqlDataBase.getDataMetrics();

            // The state is reset first, so it reads Active only after the metadata has been read
            // successfully.
            if (dsMetrics != null) dsMetrics.setState("Inactive");

            if (ds != null)
            {
                conn = ds.getConnection();
                if (conn == null)
                {
                    logger.error(MessageManager.getMessage("Sqldbs.Datasourceerr", new Object[] {sqlData.getDbName()}));
                }
                else
                {
                	if (dsMetrics != null) dsMetrics.incConnections();

                	// Autocommit is off, so the commit before close ends the metadata transaction.
                	conn.setAutoCommit(false);
                    DatabaseMetaData dmd = conn.getMetaData();
                    if (dmd == null)
                    {
                        logger.error(MessageManager.getMessage("Sqldbs.Metadataerr"));
                    }
                    else
                    {
                    	sb.append("Database Product Name : ").append(dmd.getDatabaseProductName()).append(Define.newLine);
                    	sb.append("Database Version      : ").append(dmd.getDatabaseProductVersion()).append(Define.newLine);
                    	sb.append("Driver Name           : ").append(dmd.getDriverName()).append(Define.newLine);
                    	sb.append("Driver Version        : ").append(dmd.getDriverVersion()).append(Define.newLine);

                    	logger.debug(sb.toString());

                    	if (dsMetrics != null)
                    	{
                    		dsMetrics.setDbName(dmd.getDatabaseProductName());
                    		dsMetrics.setDbVersion(dmd.getDatabaseProductVersion());
                    		dsMetrics.setDbDriverName(dmd.getDriverName());
                    		dsMetrics.setDbDriverVersion(dmd.getDriverVersion());
                    		dsMetrics.setState("Active");
                    	}

                    	conn.commit();
                    	conn.close();

                        returnValue = true;
                    }
                }
            }
        }
	    catch (Throwable ex)
	    {
	    	// Throwable is caught, so even driver loading errors make the test return false
	    	// instead of propagating.
	    	logger.error(MessageManager.getMessage("Sqldbs.Testfail", new Object[] {ex.toString()}));
	        
	        if (conn != null)
	        {
	            // Commit and close failures are ignored so that the original failure remains the
	            // one logged.
	            try	{	conn.commit(); }   catch (Exception ignore) {}
	            try	{	conn.close(); }	   catch (Exception ignore) {}
	            conn = null;
	        }	        
	    }
		
		PerfInfo perfInfo = sqlData.get_perfInfo();
		if (perfInfo != null)
			perfInfo.incJdbcBakendTime(System.currentTimeMillis() - d1);

		return returnValue;
	}

	/** 
	 * Get metadata for a column in a table.
	 * If the table is not cached yet, its metadata is read from the database.
	 * 
	 * @param tableName		Name of table
	 * @param columnName	Name of column within table
	 * 
	 * @return DbInfoColumn	Database metadata plus update metadata info about a single table
	 */
    public DbInfoColumn getColumnInfo(String tableName, String columnName) 
    {
        // For a cached table only the cache is consulted, and an unknown column gives null without
        // a new read. For an uncached table insertTable reads the whole table and returns this
        // column's info.
        DbInfoColumn dbInfoColumn	= null;
        String 		 tName			= tableName;
        String 		 cName		 	= columnName;
        
        // Lookup table to see if it is already there
        Hashtable<String, DbInfoColumn> table = this.dbInfo.get(tName);
        
        if (table != null)
        {
        	// Table is already there, lookup the column
        	dbInfoColumn = table.get(cName);
        }
        else
        {
            // Table is not there, build DbInfoColumn
            dbInfoColumn = insertTable(tName, cName);
        }
        
        return dbInfoColumn;
    }
    
    /**
     * Appends " AND <column> IS NULL" for each cached column not in skipColumnList. Example:
     * columns A and B with skip list [B] give " AND A IS NULL". The order follows Hashtable
     * enumeration, not the table's column order.
     */
    public String getColumnsExceptNull(String tableName, ArrayList<String> skipColumnList)
    {
    	StringBuilder sb = new StringBuilder();    
    	Hashtable<String, DbInfoColumn> table = this.dbInfo.get(tableName);
    	
		if (table == null)
		{   
			// "DUMMY" only selects which column's info insertTable returns. That result is
			// discarded here, because only the cache fill matters.
			insertTable(tableName, "DUMMY");
			table = this.dbInfo.get(tableName);
			if (table == null)
				return sb.toString();
		}
		
		Enumeration<String> e = table.keys();
		while (e.hasMoreElements())
		{
			String name = e.nextElement();
			if (!skipColumnList.contains(name))
			{			
				sb.append(" AND ");
				sqlData.sqlDataUtil.appendName(sb, name);
				sb.append(" IS NULL");
			}
		}
	    return sb.toString();
    }
    
    /**
     * Get first foreign/secondary key name.
     * 
     * Algorithm used here relies on the fact that there is no more than one foreign key
     * defined per table. The first found is the one returned.
     * 
     * @param tableName
     * @return The column name based on data in the dbInfo hash table for this table
     */
    public String getForeignKeyColumnName (String tableName)
    {
    	String name = null;
    	
		Hashtable<String, DbInfoColumn> table = this.dbInfo.get(tableName);
		
		if (table == null)
		{
			insertTable(tableName, "DUMMY");
			table = this.dbInfo.get(tableName);
		}
		
		if (table != null)
		{
			Enumeration<String> e = table.keys();
			while (e.hasMoreElements())
			{
				name = e.nextElement();
				DbInfoColumn d = table.get(name);
				if (d.hasForeignInfo())
				{
					break; // while
				}
			}
		}
		
		return name;
    }
    
    /**
     * Create PE Data column name list for the specified table.
     * 
     * @param tableName table name
     * @return List of data column names
     */
    public ArrayList<String> getPEDataColumns(String tableName)
    {
        // Returns the PE data columns. The column with foreign info whose name ends in the index
        // token, the matching group index column, ISN, and columns referenced from the base table
        // are left out.
        ArrayList<String>  names 		 = new ArrayList<String>();
        String 			   token 		 = "_INDEX";
        String 			   tokenl 		 = "_index";
        boolean 		   bLower 		 = false;
        String 			   primaryKeyName = null;  // the primary key, the foreign key to base table, this column is not needed for data
                   
    	// get the table's column info
        Hashtable<String, DbInfoColumn> tableInfo = this.dbInfo.get(tableName);
        if (tableInfo == null)
        {
        	// did not find table info.
            insertTable(tableName, "DUMMY");
            tableInfo = this.dbInfo.get(tableName);
        }
            
        if (tableInfo == null)
        	return names;
        
        // find the primary key first, the key should be appear only once in Hash table
        Enumeration<String> e = tableInfo.keys();
        while(e.hasMoreElements())
        {
        	String 		 columnName 	= e.nextElement();
        	DbInfoColumn columnInfo		= tableInfo.get(columnName);
        	
        	// if foreign info is available, the column must be primary key
        	if (columnInfo.hasForeignInfo())
        	{
        	    // endsWith is case-sensitive, so only one of these two tests can match. bLower
        	    // records the case so that the rebuilt index column uses the same suffix.
        	    if (columnName.endsWith(token))
        	    {
	        		primaryKeyName = columnName;
	            }
        	    
        	    if (columnName.endsWith(tokenl))
        	    {
	        		primaryKeyName = columnName;
	        		bLower = true;
        	    }
           	}
        	else
        	{
        		// Adabas Reptor connector creates another primary key name.
        	    if (columnName.compareToIgnoreCase("ISN") == 0)
        	    	continue;
        	   	if (logger.isDebugEnabled())
        	   		logger.debug("DEBUG: PE data column name: " + columnName);
        	   	
        	   	names.add(columnName);
        	}
        }
        
    	// divide the primary key name into three pieces: xxxx_name_INDEX
    	String name = primaryKeyName;
    	
    	// Worked example: primary key "P1_GRP_INDEX" gives lastIndex 6 and prefix "P1_GRP". The
    	// group is "GRP", so "GRP_INDEX" is removed from the list. For table "BASE_GRP" the base
    	// table is "BASE".
    	int lastIndex = 0;
    	// find the last '_index' that works for most of the situations
    	if (name == null)
    		lastIndex = -1;
    	else if (!bLower)
    		lastIndex = name.lastIndexOf(token);
    	else
    		lastIndex = name.lastIndexOf(tokenl);
    	
    	if (lastIndex == -1)
    	{ 
    		// no primary key ending with "_INDEX" was found
    		logger.error(MessageManager.getMessage("Sqldbs.PrimaryKeyErr", new Object[] {tableName, primaryKeyName}));
    		return names;  
    	}
    	
    	String withPrefixName = name.substring(0, lastIndex);
    	String groupName = withPrefixName;
    	// consider the naming convention like: AA360NCDDI31_INDEX2_INDEX2
    	int prefixIndex = withPrefixName.indexOf('_');
    	if (prefixIndex != -1)
    		groupName = withPrefixName.substring(prefixIndex+1);
    	
    	String indexColumn = null;
    	
    	if (!bLower)
    		indexColumn = groupName + token;
    	else
    		indexColumn = groupName + tokenl;
    	
    	if (logger.isDebugEnabled())
    		logger.debug("DEBUG: take out index column '"+ indexColumn + "' from data column list");
    	
    	// Removing a name that is not in the list changes nothing.
    	names.remove(indexColumn);
    	
    	// remove foreign key of base table if any
    	
    	String gName = "_" + groupName;
    	String baseTableName = null;
    	
    	// find the last occurrence of the nested table name in case that nested table name has some other sub-string of nested table name
    	int eIndex = tableName.lastIndexOf(gName);
    	
    	if (eIndex == -1)
    	{
    		// error happens
    		if (logger.isDebugEnabled())
    			logger.debug("DEBUG: Can not find base table name of this PE '" + tableName + "'");
    		return names;
    	}
    	else
    	{
    		baseTableName = tableName.substring(0, eIndex);
    	}
    	
    	// get the base table info
    	if (baseTableName == null)
    		return names;
    	
    	if (logger.isDebugEnabled())
    	{
    		logger.debug("DEBUG: the base table name is " + baseTableName);
    	}
    	
        // The base table is used only if it is already cached. It is not loaded here, so its
        // foreign key columns are removed only after the base table has been read.
        Hashtable<String, DbInfoColumn> baseTableInfo = this.dbInfo.get(baseTableName);
        if (baseTableInfo == null)
        	return names;
            
        Enumeration<String> e1 = baseTableInfo.keys();
        while(e1.hasMoreElements())
        {
        	String 		 columnName 	= e1.nextElement();
        	DbInfoColumn columnInfo		= baseTableInfo.get(columnName);
        	
        	// if foreign info is available, the column may be a foreign key, take out it if found
        	
           	if (columnInfo.hasForeignInfo())
        	{
           		if (names.contains(columnName))
           		{
           			if (logger.isDebugEnabled())
           				logger.debug("DEBUG: column '" + columnName + " is not a data column in PE table '" + tableName + "'");
           			
           			names.remove(columnName);
           		}
        	}
        }
    	
        return names;
    }

    // empty a table component in dbinfo Hashtable
    // so that new table definition will be read again when next time it is needed
    public boolean deleteTable(String tableName)
    {
        // Returns true only if the table was cached. The next access reads its definition from the
        // database again.
        boolean bResult = false;
        if (this.dbInfo.remove(tableName) != null)
        {
        	/* We did find the table to delete */
            bResult = true;
        }
        
        return bResult;
    }

    /**
     * Read column types and exported foreign keys of a table from the database metadata
     * and cache them in dbInfo.
     *
     * @param tableName		Name of table
     * @param columnName	Name of column whose info is returned
     *
     * @return Info of the given column, or null if not available
     */    
    private DbInfoColumn insertTable(String tableName, String columnName)
    {    	
        DbInfoColumn dbInfoColumn        = null;
        DbInfoColumn returnDbInfoColumn  = null;
        DataSource   ds          = null;
        Connection   conn        = null;
        StringBuilder sb          = null;
        String       tableTypes[]	= {"TABLE"};
        ResultSet    rs          = null;
        String       typeName    = null;
        Hashtable<String, DbInfoColumn> tables      = null;	// contains info for all columns
        							// anchor: dbInfo.get(tableName)
        							// key: columnName
        							// value : dbInfoColumn
        DatabaseMetricsConfig dsMetrics = null;
        
        boolean       bExportedKeys = false;
		long d1 = System.currentTimeMillis();
        
        // dbInfo contains exported information, key means primary table.column, value means foreign table.column.
        
        lookup:
        {
        // Every break lookup jumps past the cache insert below to the release code after the
        // block. An early exit therefore leaves dbInfo unchanged and returns whatever column info
        // had already been found.
        try 
        {

			ds = sqlDataBase.getDataSource();
            if (ds == null)
                break lookup; 

            conn = ds.getConnection();
            
            // Make sure we have a connection
            if (conn == null)
            {
                logger.error(MessageManager.getMessage("Sqldbs.Noconn"));
                break lookup;
            }
        			
		    // Get database statistics
			dsMetrics = sqlDataBase.getDataMetrics();
			if (dsMetrics != null)
				dsMetrics.incConnections();

		    conn.setAutoCommit(false);
            DatabaseMetaData dmd = conn.getMetaData();
            if (dmd == null)
            {
            	logger.error(MessageManager.getMessage("Sqldbs.Nometa"));
                break lookup;
            }

            // For Teradata the database name is the schema pattern. Otherwise null leaves the
            // schema out of the search. tableName is a JDBC pattern, so '_' and '%' in it act as
            // wildcards.
            switch (DB_TYPE)
            {
	            case Define.DB_TYPE_TERADATA:	// Teradata
	                if (logger.isDebugEnabled())
	                	logger.debug("DEBUG: Teradata DB name : " + sqlData.getDbName());
	
	                rs = dmd.getTables(null, sqlData.getDbName(), tableName, tableTypes);
	                
	                break;
	            default:
	                rs = dmd.getTables(null, null, tableName, tableTypes);
	                break;
            }

            if (rs.next()) 
            {
            	String s = rs.getString(TABLE_METADATA_TABLE_NAME);	// Not null?
            	if (s == null)
            	{
            		if (logger.isDebugEnabled())
            			logger.debug("DEBUG: Found table name: " + tableName);
            		
            		dbInfo.put(tableName, new Hashtable<String, DbInfoColumn>());

            		break lookup;
            	}	
				else
				{
				    if (logger.isDebugEnabled())
				    	logger.debug("DEBUG: Did not find table name: " + tableName);
				}	
			}

            rs.close();
		
            // Pull the information out of the database
            switch (DB_TYPE)
            {
	            case Define.DB_TYPE_TERADATA:	// Teradata
	                rs = dmd.getColumns(null, sqlData.getDbName(), tableName, "%");
	                break;
	            default:
	                rs = dmd.getColumns(null, null, tableName, "%");
	                break;
            }

            // Extract information from table
            while (rs.next())
            {
                String cName    	= rs.getString(TABLE_METADATA_COLUMN_NAME);
                int cType 			= rs.getInt(TABLE_METADATA_COLUMN_DATA_TYPE);     
                int cSize 			= rs.getInt(TABLE_METADATA_COLUMN_SIZE);
                int cDeci			= rs.getInt(TABLE_METADATA_COLUMN_DECIMAL_DIGITS);
                String type_name	= rs.getString(TABLE_METADATA_COLUMN_TYPE_NAME);

                // Make sure column name is not null
                switch(DB_TYPE)
                {
	                case Define.DB_TYPE_SYBASE_ASE:	// Sybase ASE
	                    if (cName == null)
	                    {
	                        logger.error(MessageManager.getMessage("Sqldbs.Sybaseerr"));
	                        break lookup;
	                    }
	                    break;
	            }

                // JDBC types are reduced to a small set. For example, BIGINT maps to INTEGER,
                // TIMESTAMP to TIME, and BIT or BOOLEAN to VARCHAR.
                int artType = 0;
                switch (cType)
                {
                    case Types.BIT:
                    case Types.LONGVARCHAR:
                    case Types.CHAR:
                    case Types.VARCHAR:
                    case Types.BOOLEAN:
        	           	artType 		= Types.VARCHAR;
        	            typeName 	= "VARCHAR";
        	            break;
                    case Types.TINYINT:
                    case Types.BIGINT:
                    case Types.INTEGER:
                    case Types.SMALLINT:
            	   		artType 		= Types.INTEGER;
            	   		typeName 	= "INTEGER";
            	   		break;
        	        case Types.LONGVARBINARY:
        	        case Types.VARBINARY:
        	        case Types.BINARY:
        	           	artType 		= Types.BINARY;
        	            typeName 	= "BINARY";
        	            break;
                    case Types.NUMERIC:
            	    case Types.DECIMAL:
            	   		artType 		= Types.DECIMAL;
            	   		typeName		= "DECIMAL";
            	   		break;
                    case Types.FLOAT:
                    case Types.REAL:
                    case Types.DOUBLE:
            	   		artType 		= Types.FLOAT;
            	   		typeName	 = "FLOAT";
            	   		break;
                    case Types.DATE:
            	   		artType 		= Types.DATE;
            	   		typeName 	= "DATE";
            	   		break;
                    case Types.TIME:
                    case Types.TIMESTAMP:
            	   		artType 		= Types.TIME;
            	   		typeName	 = "TIME";
            	   		break;
                    default:
            	   		// NVARCHAR2 (Oracle) is not defined as a type in Types class Types.java
                        if ((DB_TYPE == Define.DB_TYPE_ORACLE) || (DB_TYPE == Define.DB_TYPE_HANA) || (DB_TYPE == Define.DB_TYPE_MAXDB))
                        {	
                        	if (type_name.compareToIgnoreCase("NVARCHAR2") == 0)
                        	{
                        		artType 	= Types.VARCHAR;
                        		typeName	= "VARCHAR";
                        		break;
                        	}	
                        }

                        // NCLOB is mapped to CLOB for database type 3
                        if (DB_TYPE == Define.DB_TYPE_ORACLE)
                        {
                        	if (type_name.equalsIgnoreCase("NCLOB"))
                        	{	
                        		// For DB_TYPE 3, NCLOB keeps its own type code but is logged under
                        		// the name CLOB.
                        		artType  = Types.NCLOB;	// 2011
                        		typeName = "CLOB";
                        		break;
                        	}
                        }
                        
                        // Unmapped types are marked UNKNOWN and are never cached, so getColumnInfo
                        // returns null for such columns.
                        artType 	 	= 0;
                        typeName 	= "UNKNOWN";

                        logger.warn(MessageManager.getMessage("Sqldbs.Typeerr", new Object[] {Integer.valueOf(cType), cName}));
	            }
                
                /* Only insert fields for fields where include references are defined */
                if ((typeName.compareToIgnoreCase("UNKNOWN") != 0) &&
					(nameInXMLSchema(tableName, cName)))
                {
                  // A column is cached only if its type was mapped and it appears in the XML
                  // schema. An exception from the schema check goes to the catch, which returns
                  // null for the whole table.
                  dbInfoColumn = new DbInfoColumn();
                  dbInfoColumn.setDataType(artType);
                  dbInfoColumn.setColumnSize(cSize);
                  dbInfoColumn.setDigits(cDeci);
                  
                  // The column map is created lazily. If no column qualifies, tables stays null
                  // and nothing is cached, so every later call reads the database again. In the
                  // key loop below, a null tables aborts the read.
                  if (tables == null) 
                  {
                      tables = new Hashtable<String, DbInfoColumn>();
                  }
                  
                  tables.put(cName, dbInfoColumn);
                  
                  // The column returned is chosen by an exact, case-sensitive name match. The
                  // whole table is cached either way.
                  if (cName.compareTo(columnName) == 0)  
                  	returnDbInfoColumn = dbInfoColumn;
                  
                  if (logger.isDebugEnabled())
                  {
                	  sb = new StringBuilder();
                      sb.append("DEBUG: table : '")
                      .append(tableName)
                      .append("', ");
                      sb.append("Column Name : '")
                      .append(cName)
                      .append("', ");
                      sb.append("Type : '")
                      .append(typeName)
                      .append("', ");
                      sb.append("Size : '")
                      .append(cSize)
                      .append("'");
                      if (typeName.compareTo("DECIMAL") == 0)
                          if (cDeci != 0)
                          {
                              sb.append(", ");
                              sb.append("Digits : '")
                              .append(cDeci)
                              .append("'");
                        	}

                      String table_cat = rs.getString(TABLE_METADATA_COLUMN_TABLE_CAT);
                      if (table_cat != null)
                      {
                          sb.append(", ");
                          sb.append("Table catalog : '")
                          .append(table_cat)
                          .append("'");
                        }

                       String table_sch = rs.getString(TABLE_METADATA_COLUMN_TABLE_SCHEM);
                       if (table_sch != null)
                       {
                           sb.append(", ");
                           sb.append("Table Schema : '")
                           .append(table_sch)
                           .append("'");
                         }

                       String table_name = rs.getString(TABLE_METADATA_TABLE_NAME);
                       if (table_name != null)
                       {
                           sb.append(", ");
                           sb.append("Table Name : '")
                           .append(table_name)
                           .append("'");
                        }

                       if (type_name != null)
                       {
                           sb.append(", ");
                           sb.append("Type Name : '")
                           .append(type_name)
                           .append("'");
                        }

                       logger.debug(sb.toString());
                    }
                }
            }

            rs.close();

            // Extract foreign table keys from table 
            /* Note: exportedKeys in order to get the primary table information as well */
            
        	bExportedKeys = true;

        	switch (DB_TYPE)
            {
	            case Define.DB_TYPE_TERADATA:	// Teradata
	                rs = dmd.getExportedKeys(null, sqlData.getDbName(), tableName);
	                break;
	            default:
	            	// The static lock serializes getExportedKeys across all DbInfo instances. The
	            	// Teradata branch above runs without it.
	            	synchronized(oDmdLock)
	            	{
	            		rs = dmd.getExportedKeys(null, null, tableName);
	            	}
	                break;
            }

			// Add foreign table info to tables
            while (rs.next())
            {
				String pkTableName  = rs.getString(TABLE_METADATA_KEY_PKTABLE_NAME);
				String pkColumnName = rs.getString(TABLE_METADATA_KEY_PKCOLUMN_NAME);
                String fkTableName  = rs.getString(TABLE_METADATA_KEY_FKTABLE_NAME);
                String fkColumnName = rs.getString(TABLE_METADATA_KEY_FKCOLUMN_NAME);

                // Paranoia: Make sure primary key table name is valid
                if ((tables == null)       || (tableName == null)
                || (pkTableName == null) || (pkColumnName == null)               
                || (fkTableName == null) || (fkColumnName == null))
                {
                	sb = new StringBuilder();
                    sb.append("DEBUG: ");
                    if (tables != null)
                    	sb.append("tables: ").append(tables);
                    else
                    	sb.append("tables is null");
                    if (tableName != null)
                    	sb.append(", tableName: ").append(tableName);
                    else
                    	sb.append(", tableName is null");
                    if (pkTableName != null)
                    	sb.append(", pkTableName: ").append(pkTableName);
                    else
                    	sb.append(", pkTableName is null");
                    logger.debug(sb.toString());
                    break lookup; 
                }

                if (logger.isDebugEnabled())
                {
                	sb = new StringBuilder();
                	sb.append("PK table: " + pkTableName + ", column: " + pkColumnName).append(Define.newLine);
                	sb.append("FK table: " + fkTableName + ", column: " + fkColumnName);
                	logger.debug(sb.toString());
				}

                // Exported keys must belong to the requested table. The comparison ignores case. A
                // mismatch aborts without caching anything.
                if (pkTableName.compareToIgnoreCase(tableName) != 0)
                {
                    logger.error(MessageManager.getMessage("Sqldbs.Pkerr", new Object[] {pkTableName, tableName}));
                    break lookup; 
                }

                // Connect foreign key information with current primary key reference
                dbInfoColumn = tables.get(pkColumnName);
                if (dbInfoColumn == null)
                {
                    logger.error(MessageManager.getMessage("Sqldbs.Colerr"));
                    break lookup; 
                }

                // Add foreign key data to current primary key structure
				if (logger.isDebugEnabled())
				{
					sb = new StringBuilder();
					sb.append("DEBUG: add fkTableName '").append(fkTableName).append("' and fkColumnName '").append(fkColumnName).append("' to current primary column '").append(pkColumnName).append("' in table '").append(tableName).append("'");
		            logger.debug(sb.toString());
				}

                // One primary key column can collect several references, one for each exported key
                // row that points at it.
                dbInfoColumn.insertForeignInfo(fkTableName,fkColumnName);
            }
            
            rs.close();

            // Clean up
            if (conn != null)
            {
                try	{	conn.commit(); }    catch (SQLException ignore) {}                
                try	{	conn.close(); }		catch (SQLException ignore) {}
                conn = null;    
            }
        }
        catch (Exception ex)
        {
		    /* Exceptions while reading exported keys are only logged at debug level for these database types. */
		    if ((bExportedKeys) && (DB_TYPE == Define.DB_TYPE_SYBASE || DB_TYPE == Define.DB_TYPE_SYBASE_ASE))
            {
            	logger.debug("getTablesInfo has exception " + ex.toString());
            }
            else
            {
                logger.error(MessageManager.getMessage("Sqldbs.Tableerr", new Object[] {ex.toString()}));
                logger.error(MessageManager.getMessage("Sqlldr.Inserttable", new Object[] {tableName, columnName}));
    			logger.error(MessageManager.getMessage("System.Stack", new Object[] {Define.stackTraceToString(ex)}));
                logger.info(MessageManager.getMessage("Sqldbs.Continue"));            	
            }

            /* Clean up forcefully. */
            if (rs != null)
            {
            	// The exception path releases resources itself and returns null. It skips the
            	// cache insert and the backend time accounting.
            	try { rs.close(); } catch (Exception ignore) {};
            	rs = null;
            }            	
            
            if (conn != null)
            {
                try	{ conn.commit(); } catch (Exception ignore) {};
                try	{ conn.close(); } catch (Exception ignore) {};
                conn = null;
            }
            
            return null;
        }

        /* Insert entries into cache */
        if (tables != null)
        {	
        	// This overwrites any entry already stored under this table name.
        	dbInfo.put(tableName, tables);	// replace table anchor by key tableName an value tables
		}
        }

        // Release resources left open by an early exit
        if (rs != null)
        {
        	// In the normal path rs is already closed. Closing a closed ResultSet again has no
        	// effect in JDBC.
        	try { rs.close(); } catch (Exception ignore) {};
        }
        if (conn != null)
        {
            try	{ conn.commit(); } catch (Exception ignore) {};
            try	{ conn.close(); } catch (Exception ignore) {};
        }

		PerfInfo perfInfo = sqlData.get_perfInfo();
		if (perfInfo != null)
			perfInfo.incJdbcBakendTime(System.currentTimeMillis() - d1);

		return returnDbInfoColumn;
    }
    
    private boolean nameInXMLSchema (String tableName, String columnName)
    throws Exception
    {
    	return (this.xmlInfo.nameInXMLSchema(tableName, columnName));
    }

    public ReptorDatabase getDatabase()
    {
    	return (this.sqlDataBase);
    }
    
    /**
     * Return reference to dbInfo data structure.
     * 
     * @return Reference to dbInfo data structure 
     */
    public Hashtable<String, Hashtable<String, DbInfoColumn>> getDbInfo()
    {
    	// This is the live cache, so changes made through it affect all later lookups.
    	return (this.dbInfo);
    }
    
    /**
     * Set reference to dbInfo data structure.
     * 
     * @param dbInfo structure
     */
    public void setDbInfo(Hashtable<String, Hashtable<String, DbInfoColumn>> dbInfo)
    {
    	// Later lookups use the given map in place of the one built here.
    	this.dbInfo = dbInfo;
    }    
}
