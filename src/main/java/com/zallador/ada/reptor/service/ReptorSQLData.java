/*
 * Routes the replicated transaction parts for one configured target to a relational database, web
 * service, JMS destination or generic user target. Each constructor sets DB_TYPE for one resource
 * kind and builds the helper objects that kind needs. processTransactionPart stores the parts and
 * calls processAllCmds. For each event, that method gets commands from processCmdsSQL; a generic
 * target is instead called directly. It queues C5, LODS and URBS items in per-instance holder
 * lists, and at each TransactionEnd executeAllCmds drains the holders in the order SQL, C5, LODS,
 * URBS. The anomaly, prefix and commit flags carry state between these calls, and a static map
 * caches table metrics.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.common.ArtEvaluationExpiredException;
import com.zallador.ada.reptor.common.ArtException;
import com.zallador.ada.reptor.common.physics.StringFx;
import com.zallador.ada.reptor.config.BaseMetricsConfig;
import com.zallador.ada.reptor.config.DatabaseMetricsConfig;
import com.zallador.ada.reptor.config.DatabaseResourceConfig;
import com.zallador.ada.reptor.config.GenericMetricsConfig;
import com.zallador.ada.reptor.config.GenericResourceConfig;
import com.zallador.ada.reptor.config.JMSResourceConfig;
import com.zallador.ada.reptor.config.TableMetricsConfig;
import com.zallador.ada.reptor.config.WebServiceResourceConfig;
import com.zallador.ada.reptor.config.WebdavResourceConfig;
import com.zallador.ada.reptor.config.WebdavResourceFactory;
import com.zallador.ada.reptor.config.XtsAdabasResourceConfig;
import com.zallador.ada.reptor.jaxb.C5;
import com.zallador.ada.reptor.jaxb.Event;
import com.zallador.ada.reptor.jaxb.FieldAttribute;
import com.zallador.ada.reptor.jaxb.LODS;
import com.zallador.ada.reptor.jaxb.TransactionEnd;
import com.zallador.ada.reptor.jaxb.TransactionPart;
import com.zallador.ada.reptor.jaxb.URBS;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.rdbms.DbInfo;
import com.zallador.ada.reptor.rdbms.DbSupportImplOracle;
import com.zallador.ada.reptor.rdbms.DbSupportInfo;
import com.zallador.ada.reptor.rdbms.DbSupportInterface;
import com.zallador.ada.reptor.servlets.ARTServletSource;
import com.zallador.ada.reptor.sqlclt.PerformanceInfo;
import com.zallador.ada.reptor.util.AdaTimestamp;
import com.zallador.ada.reptor.util.CacheFileUtil;
import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.MetadataHandler;
import com.zallador.ada.reptor.util.TestHandler;
import com.zallador.ada.reptor.util.XMLWebDavUtility;
import com.zallador.adabas.targetadapter.sdk.AdabasObject;
import com.zallador.adabas.targetadapter.sdk.AdabasObjectData;
import com.zallador.adabas.targetadapter.sdk.IUserTarget;

import java.lang.reflect.Constructor;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.bind.DatatypeConverter;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//
//  Top level router of information for a particular data source.
//
//  Irrespective of the data source (Database, Web Services, JMS, etc)
//  the data is received in a neutral format from the caller.  This
//  class collects the information along with the information about
//  the current data source via minimal parsing of the data (just
//  enough to store the contents) and prepares to have that data forwarded.
//

public class ReptorSQLData {

	private static final Logger logger = LogManager.getLogger(ReptorSQLData.class);

    /**
     * Field types that AdabasObjectDataBuilder.convert turns text values into; String, and any
     * field with no mapped type, are passed through unchanged.
     */
    public enum FieldType {
        String, Integer, Long, Float, Double, Date, Time, Byte, Short, BigInteger, ByteArray 
    };
    
	/**
	 * Static cache shared by every instance, keyed "target.table" and filled lazily by
	 * getTableMetric, so each table's metrics object is registered only once.
	 */
	private static HashMap<String, TableMetricsConfig> tableMetric = new HashMap<String, TableMetricsConfig>();

	/**
	 * Set on each processTransactionPart call and walked in order by processAllCmds.
	 */
	public TransactionPart[] This_trans; // array of XML transaction cmds
	private PerfInfo This_perfInfo; // performance data extracted if required
	/**
	 * Rebuilt on every processTransactionPart call. processAllCmds uses it to skip transactions
	 * already committed and to record each event, C5, LODS, URBS and transaction end.
	 */
	public CommittedInfo committedInfo; // committed transaction info extracted

	public PerformanceInfo perf = new PerformanceInfo(); // performance data extracted if required

	/**
	 * Selects the dispatch branch in processCmdsSQL and the execute methods. It is set by each
	 * constructor, by the loaded vendor support class, or from the test handler in check mode.
	 */
	public int DB_TYPE; // db type - see various Reptor Data  handlers

	public String userName; // user name for selected db credentials

	/**
	 * Only written through setPassword, which may replace the value with StringFx.purify's result.
	 */
	private String password; // password for selected db credentials
	public String jdbc_sqlserver_dbname; // ms sql server database name
	public String jdbcHostName; // jdbc host name (where the database is)
	public String jdbcPortNumber; // jdbc port number (where the database is listening)
	public String jdbcInstanceName; // jdbc instance name (if needed by the database)

	public DbInfo dbInfo; // the cached information on the database
	/**
	 * Filled by init from DBSupport.getEndValue, so it stays empty for non-database constructors.
	 */
	public String end = ""; // database end string in SQL statements I.E. ;
	public String forceDelete = ""; // if database or data source allows a delete to delete all in table only
	/**
	 * Holds -1 until setActiveTranId stores another value.
	 */
	public int activeTransactionId = -1; // the unique transaction that is likely to update data
	public int currentIndexNameIndex; // the name used as support by updating within the given transaction
	public String[] availIndexNames; // the array of names available for tables that have no indexes
	public final int maxAvailableIndex = 10240; // max number of names available for tables that have no indexes
	public int activeTransactionIdForTempTable = -1; // the unique transaction that is likely to refer to temp
	public int currentTempTableNameIndex; // current temp table name used with current transaction
	public int artTempTableNumLen = 4; // reference length for formatting number in 000x notation
	/**
	 * Refreshed from TableArray.isResend for each non-generic event. When true, processCmdsSQL
	 * rewrites Insert and Update to Populate.
	 */
	public boolean resend; // if true indicate that the administrator has asked for a resend of the XML in question

	/**
	 * Read from the config in init. Any value above zero makes isBatch true and is passed to
	 * executeStatement as the batch size.
	 */
	public int batchCount; // number of statements that the database supports in a single attempt
	public boolean bMUoccurrence; // convert MU data to multiple rows as opposed to single row
	public boolean bErrorContinue; // convert DB update/delete error to info message and continue
	public boolean bCompatible23; // compatible with ART version 2.3 mode
	public boolean bDeleteBeforeInsert; // delete record before inserting
	public boolean bUpdateToInsert; // convert update to insert
	public boolean bKeepEmptyValue; // keep empty value
	public boolean bQuoteString; // quote strings
	public boolean bLowerCase; // use lowercase characters for schema, table name and column name
	public boolean bHyphenConvert; // convert hyphen to under score
	public boolean bConnectionReuse; // share connection when datasource uses only one table.
	public boolean bUserDefineEmptyValue; // keep user defined empty values as empty
	public boolean bNullForTypeDecimal; // null values in Type Decimal fields
	public boolean bNullForTypeFloat; // null values in Type Float fields

	// sSyncDDL - setting can be: warn, apply, error or ignore
	public String sSyncDDL = "ignore";
	/**
	 * Set only by init and exposed through getRawDatatype.
	 */
	private boolean bRawDatatype; // using rawtype casting when writing building the database table with initial state data

	public ReptorSQLDataCreate sqlDataCreate; // class that deals with CREATE operation
	public ReptorSQLDataDelete sqlDataDelete; // class that deals with DELETE operation
	public ReptorSQLDataDrop sqlDataDrop; // class that deals with DROP operation
	public ReptorSQLDataInsert sqlDataInsert; // class that deals with INSERT operation
	public ReptorSQLDataPopulate sqlDataPopulate; // class that deals with POPULATE operation
	public ReptorSQLDataUpdate sqlDataUpdate; // class that deals with UPDATE operation
	public ReptorSQLDataUtil sqlDataUtil; // class used to hold certain utility functions

	public ReptorC5Urbs sqlC5Urbs;
	public ReptorWebService sqlWebService;
	public ReptorJMS sqlJMS;
	public ReptorDatabase sqlDataBase;
	public IUserTarget sqlTarget;

	public DatabaseResourceConfig dbConfig;
	public WebServiceResourceConfig wsConfig;
	public XtsAdabasResourceConfig adaConfig;
	public JMSResourceConfig jmsConfig;
	public DbSupportInterface DBSupport;
	public DatabaseMetricsConfig dbMetrics;
	public DbSupportInfo dbSupportInfo;
	public String resName; // name of resource as defined in servlet properties file
	public String sDbtype; // type of db like ORACLE, DB2, MSSQL, etc
	public String wsUrl;
	public String jmsDestination;
	public String jmsConnectionFactory;
	public String jmsProviderUrl;
	public String jmsFactoryInitial;
	public String dbUrl;
	/**
	 * The database constructor clears this when DbInfo setup throws; processTransactionPart then
	 * returns FAIL without touching the parts.
	 */
	public boolean bTest = true;

	/**
	 * Each element is the command array produced by one event. processAllCmds appends to it, and
	 * executeCmdsSQL runs it and then always empties it.
	 */
	private ArrayList<String[]> holder = new ArrayList<String[]>(); // a cache used to hold transactions while being processed.
	/**
	 * Filled by processCmdsC5 and emptied by executeCmdsC5; the LODS and URBS holders below follow
	 * the same pattern.
	 */
	private ArrayList<C5> c5Holder = new ArrayList<C5>(); // same as above but used for C5 events
	private ArrayList<LODS> lodsHolder = new ArrayList<LODS>(); // same as above but used for LODS events
	private ArrayList<URBS> urbsHolder = new ArrayList<URBS>(); // same as above but used for URBS events

	/**
	 * Reset for each transaction part by checkNPX. It controls whether generic table names get the
	 * sub prefix and whether executeCmdsC5 blanks the C5 sub.
	 */
	private boolean prefixSubName = true; // true = database prefix will be used, false is not prefix when x"N" is seen

	public boolean bISLoaderStream;
	public boolean bISLoader;
	public String sISLoaderPath;
	public String sISLoaderService;
	public String sISLoaderEnvironment;
	public String sISLoaderOptions;

	public String sTransSource;
	public String sTransTarget;

	private static ReptorSQLDataCommands oCommandAssist;

	private static final String PRENO = "No Prefixing of Table Names is Active";
	private static final String PREYES = "Prefixing of Table Names is Active";

    // for evaluation use
	private boolean evaluation = false;
	// One clock for the program: a new ReptorSQLData is made for every transaction.
	private static long evaluationStart = 0;

    /**
     * Rebuilt by every processCmdsSQL call as "sub_file", or as just the file when the part's
     * prefix is "N". It is null before the first event.
     */
    private String xmlFileName;
	
    public enum TimeStampType {
        LOADER_NONE, LOADER_INIT, LOADER_CMPL
    }

    /**
     * init resets it to LOADER_NONE.
     */
    public TimeStampType lastTrandactionTimeStampType;

    /**
     * Set only by the generic constructor. Each generic create, delete, insert, update and
     * populate increments its matching counter.
     */
    private GenericMetricsConfig metricsConfig = null;

    /**
     * Set after any generic target operation. executeCmdsSQL calls sqlTarget.commit only while it
     * is set, then clears it, so a transaction that made no generic call commits nothing.
     */
    private boolean commit = false;

    /**
     * Checkpoint for ADALOAD/ADASAV data.
     */
    public class InitialStateTime {
    	public String start;
    	public String end;
    	public String fileName;
    }

    /**
     * handleInitialStateTS writes the file name of the most recent Create event here.
     */
    public InitialStateTime initialStateTime = new InitialStateTime();

    /**
     * ReptorSQLData basic constructer - called by servlet source to create ART
     * session for this data source
     **************************************************************************/
    public ReptorSQLData(String datasource, DatabaseResourceConfig config, PerfInfo perfInfo) throws Exception {
        
		// A null config leaves sDbtype as "Null". The class-name derivation below then looks for
		// DbSupportImplNull.
		dbConfig = config;
		resName = datasource;
		This_perfInfo = perfInfo;
		if (dbConfig == null) { 
            sDbtype = "Null"; 
        } else { 
            sDbtype = dbConfig.getDbType(); 
        }

		String sDriver = null;

		// A real datasource is resolved only with no test handler or in record mode. In check mode
		// the else branch installs fixed test values instead.
		if (ARTServletSource.testHandler == null || ARTServletSource.testHandler.getMode() == TestHandler.MODE_RECORD) {
		    try {
	            dbSupportInfo = new DbSupportInfo(resName);
	            sDriver = dbSupportInfo.getDriverName();
			} catch (Throwable e) {
			    throw new Exception("Unable to Obtain DataSource for: " + datasource);
			}

			// A missing driver name is fatal only when a datasource name was given.
			if (sDriver == null && datasource != null){
				throw new Exception("Unable to Obtain DataSource for: " + datasource);
			}
			// We have a datatype of 'Auto' or null we need to scan environment
			if (sDbtype.equalsIgnoreCase("Auto") || sDbtype.length()==0) {
				// get database type automatically
				sDbtype = dbSupportInfo.getDBName();
				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: Database Name: "
							+ sDbtype);
				}
				// Auto-detection must yield a name; a null name aborts construction.
				if (sDbtype==null) {
					// unable to obtain database type automatically
					throw new Exception("Unable to Obtain DataSource for: " + datasource);
				}
			}

			if (dbConfig == null) {
				sSyncDDL = "ignore";
				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: dbConfig is null so sSyncDDL sets to ignore");
				}
			} else {
				sSyncDDL = dbConfig.getDbSyncDDL();
				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: dbConfig has sSyncDDL sets to "
									+ sSyncDDL);
				}
				// Example: "Apply" passes, because the comparison ignores case; "merge" fails all
				// four checks, is logged, and becomes "ignore".
				if (sSyncDDL.compareToIgnoreCase("warn") != 0
						&& sSyncDDL.compareToIgnoreCase("apply") != 0
						&& sSyncDDL.compareToIgnoreCase("error") != 0
						&& sSyncDDL.compareToIgnoreCase("ignore") != 0) {
					logger.warn(MessageManager.getMessage("Sqldbs.SyncDDL", new Object[]{sSyncDDL}));
					sSyncDDL = "ignore";
				}
			}

			//****************************
			// Load Supported Database
			// Load the support class matching the database vendor
			//****************************
			String nOne = sDbtype.substring(0,1).toUpperCase();
			// The type name is normalised to one capital letter followed by lowercase letters. For
			// example, "mYdb" becomes "Mydb", and the class loaded is DbSupportImplMydb.
			String nRst = sDbtype.substring(1).toLowerCase();
			String sNam = nOne + nRst;
			try {
				String cName = "com.zallador.ada.reptor.rdbms.DbSupportImpl" + sNam;
				Class<?> cLoad = Class.forName(cName);
				Constructor<?>[] conns = cLoad.getConstructors();
				Object[] parms = new Object[0];
				// The first public constructor is called with no arguments. A load failure is only
				// logged, so DBSupport stays null and DB_TYPE keeps its default.
				Object mys = conns[0].newInstance(parms);
				DBSupport = (DbSupportInterface) mys;
				DB_TYPE = DBSupport.getDbType();
			} catch (Exception ex) {
				logger.error(MessageManager.getMessage("Sqldbs.Nosupport", new Object[]{sNam}));
				logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
			}
		} else {
            // Check-mode values. DBSupport is assigned before setUserName because setUserName
            // calls DBSupport.getUserName.
            sDriver = "TestDriver";
            sDbtype = "TestType";
            sSyncDDL = "ignore";
            dbMetrics = new DatabaseMetricsConfig();
            DBSupport = new DbSupportImplOracle();
            setUserName("Test");
    		setPassword("Test");
		}

		//********************************
		// setup some info
		//********************************
		if (dbConfig != null) {
		// DbInfo is built from this instance. Record mode stores DB_TYPE in the test handler, and
		// check mode replaces the DbInfo data and DB_TYPE with the recorded ones. Any exception
		// here clears bTest.
		try {
		    dbInfo = new DbInfo(this);

            // Check to see if database testing
            if (ARTServletSource.testHandler != null) {
                switch (ARTServletSource.testHandler.getMode()) {
                case TestHandler.MODE_RECORD:
                    // saving the information
                    ARTServletSource.testHandler.setDbType(DB_TYPE);
                    break;
                case TestHandler.MODE_CHECK:
                    // reading the information
                    dbInfo.setDbInfo(ARTServletSource.testHandler.readDbInfo());
                    DB_TYPE = ARTServletSource.testHandler.getDbType();
                    break;
                }
            }

		} catch (Exception ex) {
		    bTest = false;
		}
		// init reads every option from dbConfig and needs DBSupport for the end token, so it runs
		// only inside this non-null config block.
		init();
		}

		//****************************
		//handler classes for database type
		//****************************
        if (sqlDataUtil == null) { sqlDataUtil = new ReptorSQLDataUtil(this); }
        // These helpers receive this instance. sqlDataBase is created only by this constructor,
        // which is why processCmdsSQL checks it for null before asking for the target name.
        if (sqlC5Urbs == null) { sqlC5Urbs = new ReptorC5Urbs(this); }
        if (sqlDataCreate == null) {
            sqlDataCreate = new ReptorSQLDataCreate(this);
        }
        if (sqlDataDelete == null) {
            sqlDataDelete = new ReptorSQLDataDelete(this);
        }
        if (sqlDataDrop == null) {
            sqlDataDrop = new ReptorSQLDataDrop(this);
        }
		if (sqlDataInsert == null) { sqlDataInsert = new ReptorSQLDataInsert(this); }
        if (sqlDataUpdate == null) { sqlDataUpdate = new ReptorSQLDataUpdate(this); }
        if (sqlDataPopulate == null) {
            sqlDataPopulate = new ReptorSQLDataPopulate(this);
        }
		if (sqlWebService == null) { sqlWebService = new ReptorWebService(this); }
        if (sqlDataBase == null) { sqlDataBase = new ReptorDatabase(this); }
	}

    /**
     * Resource kind with no DBSupport, no resName and no sqlDataBase or sqlJMS. Only the helper
     * objects are built, and the option flags keep their false defaults.
     */
    public ReptorSQLData(String datasource, XtsAdabasResourceConfig config) {
		adaConfig = config;
		DB_TYPE = Define.DB_TYPE_ADABAS;
		if (sqlDataUtil == null) {
			sqlDataUtil = new ReptorSQLDataUtil(this);
		}
        if (sqlDataCreate == null) {
            sqlDataCreate = new ReptorSQLDataCreate(this);
        }
        if (sqlDataDelete == null) {
            sqlDataDelete = new ReptorSQLDataDelete(this);
        }
        if (sqlDataDrop == null) {
            sqlDataDrop = new ReptorSQLDataDrop(this);
        }
		if (sqlDataInsert == null) {
			sqlDataInsert = new ReptorSQLDataInsert(this);
		}
		if (sqlDataUpdate == null) {
			sqlDataUpdate = new ReptorSQLDataUpdate(this);
		}
        if (sqlDataPopulate == null) {
            sqlDataPopulate = new ReptorSQLDataPopulate(this);
        }
        if (sqlC5Urbs == null) {
            sqlC5Urbs = new ReptorC5Urbs(this);
        }
        if (sqlWebService == null) {
            sqlWebService = new ReptorWebService(this);
        }
	}

    /**
     * Web service resource: wsConfig is dereferenced at once, so a null config throws
     * NullPointerException. The helper set is the same as for the previous constructor.
     */
    public ReptorSQLData(String datasource, WebServiceResourceConfig config) {
		wsConfig = config;
		resName = datasource;
		DB_TYPE = Define.DB_TYPE_WEBSRVICE;
		wsUrl = wsConfig.getWebServiceUrl();
		if (sqlDataUtil == null) {
			sqlDataUtil = new ReptorSQLDataUtil(this);
		}
        if (sqlDataCreate == null) {
            sqlDataCreate = new ReptorSQLDataCreate(this);
        }
        if (sqlDataDelete == null) {
            sqlDataDelete = new ReptorSQLDataDelete(this);
        }
        if (sqlDataDrop == null) {
            sqlDataDrop = new ReptorSQLDataDrop(this);
        }
		if (sqlDataInsert == null) {
			sqlDataInsert = new ReptorSQLDataInsert(this);
		}
		if (sqlDataUpdate == null) {
			sqlDataUpdate = new ReptorSQLDataUpdate(this);
		}
        if (sqlDataPopulate == null) {
            sqlDataPopulate = new ReptorSQLDataPopulate(this);
        }
        if (sqlC5Urbs == null) {
            sqlC5Urbs = new ReptorC5Urbs(this);
        }
        if (sqlWebService == null) {
            sqlWebService = new ReptorWebService(this);
        }
	}

    /**
     * JMS resource: this is the only constructor that creates sqlJMS, which executeCmdsSQL,
     * executeCmdsC5 and sendJMS_ET use for this type.
     */
    public ReptorSQLData(String datasource, JMSResourceConfig config) {
		jmsConfig = config;
		resName = datasource;
		DB_TYPE = Define.DB_TYPE_JMS;
		jmsDestination = jmsConfig.getDestination();
		jmsConnectionFactory = jmsConfig.getConnectionFactory();
		jmsProviderUrl = jmsConfig.getProviderUrl();
		jmsFactoryInitial = jmsConfig.getFactoryInitial();
		if (sqlDataUtil == null) {
            sqlDataUtil = new ReptorSQLDataUtil(this);
        }
        if (sqlDataCreate == null) {
            sqlDataCreate = new ReptorSQLDataCreate(this);
        }
        if (sqlDataDelete == null) {
            sqlDataDelete = new ReptorSQLDataDelete(this);
        }
        if (sqlDataDrop == null) {
            sqlDataDrop = new ReptorSQLDataDrop(this);
        }
        if (sqlDataInsert == null) {
            sqlDataInsert = new ReptorSQLDataInsert(this);
        }
        if (sqlDataUpdate == null) {
            sqlDataUpdate = new ReptorSQLDataUpdate(this);
        }
        if (sqlDataPopulate == null) {
            sqlDataPopulate = new ReptorSQLDataPopulate(this);
        }
        if (sqlC5Urbs == null) {
            sqlC5Urbs = new ReptorC5Urbs(this);
        }
        if (sqlWebService == null) {
            sqlWebService = new ReptorWebService(this);
        }
		if (sqlJMS == null) {
            sqlJMS = new ReptorJMS(this);
        }
		// Boolean(String) yields true only for "true" in any case; null or any other text gives
		// false. Only these five flags are copied from the JMS config.
		bMUoccurrence = new Boolean(jmsConfig.getDbMUOcurrence()).booleanValue();
		bLowerCase = new Boolean(jmsConfig.getDbLowerCase()).booleanValue();
		bHyphenConvert = new Boolean(jmsConfig.getDbHyphenConvert()).booleanValue();
		bUpdateToInsert = new Boolean(jmsConfig.getDbUpdateToInsert()).booleanValue();
		bKeepEmptyValue = new Boolean(jmsConfig.getDbKeepEmptyValue()).booleanValue();

		debugInitOptions();
	}

    /**
     * Generic resource: the user target comes from the manager by datasource name. Only sqlC5Urbs
     * is built, because every generic operation goes to sqlTarget.
     */
    public ReptorSQLData(String datasource, GenericResourceConfig config) throws Exception {
        this.sqlTarget = ARTServletSource.genericTargetManager.getTarget(datasource);
        this.resName = datasource;
        this.DB_TYPE = Define.DB_TYPE_GENERIC;
        if (sqlC5Urbs == null) {
            sqlC5Urbs = new ReptorC5Urbs(this);
        }
        // Metrics are looked up under "/target/" plus the datasource, e.g. "/target/T1". The cast
        // throws ClassCastException if that name holds another metrics type.
        this.metricsConfig = (GenericMetricsConfig) BaseMetricsConfig.getMetricsByName("/target/" + datasource);
    }

	/**
	 **************************************************************************
	 * Initialize default settings based on database reported parameters
	 ****************************************************************************/
	private void init() {

		//***************************
		// set data source specific custom info
		//***************************
		if (dbConfig.DbSchemaName!=null) jdbc_sqlserver_dbname=dbConfig.DbSchemaName;

		// get batch count
		batchCount = Integer.parseInt(dbConfig.getDbBatchCount());

		// dbConfig specific processing options
		bMUoccurrence = new Boolean(dbConfig.getDbMUOcurrence()).booleanValue();
		// Each option string is parsed with Boolean(String), so a missing or misspelled value
		// reads as false.
		bCompatible23 = new Boolean(dbConfig.getDbCompatible23()).booleanValue();
		bDeleteBeforeInsert = new Boolean(dbConfig.getDbDeleteBeforeInsert()).booleanValue();
		bUpdateToInsert = new Boolean(dbConfig.getDbUpdateToInsert()).booleanValue();
		bKeepEmptyValue = new Boolean(dbConfig.getDbKeepEmptyValue()).booleanValue();
		bErrorContinue = new Boolean(dbConfig.getDbErrorContinue()).booleanValue();
		bQuoteString = new Boolean(dbConfig.getDbUseQuote()).booleanValue();
		bLowerCase = new Boolean(dbConfig.getDbLowerCase()).booleanValue();
		bHyphenConvert = new Boolean(dbConfig.getDbHyphenConvert()).booleanValue();
		bConnectionReuse = new Boolean(dbConfig.getDbConnectionReuse()).booleanValue();
		bUserDefineEmptyValue = new Boolean(dbConfig.getDbUserDefineEmptyValue()).booleanValue();
		bNullForTypeDecimal = new Boolean(dbConfig.getDbNullForTypeDecimal()).booleanValue();
		bNullForTypeFloat = new Boolean(dbConfig.getDbNullForTypeFloat()).booleanValue();
        bRawDatatype = new Boolean(dbConfig.getDbRawDatatype()).booleanValue();

		// Loader settings are copied as given, without checks.
		bISLoaderStream = new Boolean(dbConfig.getDbLoaderUseStream()).booleanValue();
	    bISLoader = new Boolean(dbConfig.getDbLoader()).booleanValue();
		sISLoaderPath = dbConfig.getDbLoaderPath();
		sISLoaderService = dbConfig.getDbLoaderService();
		sISLoaderEnvironment = dbConfig.getDbLoaderEnvironmentFile();
		sISLoaderOptions = dbConfig.getDbLoaderOptions();

		// Logged only after every flag has been set, so the debug output shows the final values.
		debugInitOptions();

		//********************************
		//save some ending tokens that might be needed later
		//********************************
		end = DBSupport.getEndValue();
		
        // Each new instance starts with no loader timestamp state and no anomaly.
        lastTrandactionTimeStampType = TimeStampType.LOADER_NONE;
        anomaly = false;
	}

    public String getXmlFileName(){
        return this.xmlFileName;
    }
    
	/**
	 * ****************************************************************************
	 * processTransactionPart - call into ReptorSQLData to process incoming
	 * data which is really an object value of points to a set of data
	 * structures defined by the XML schema.
	 * ****************************************************************************
	 */

    public String processTransactionPart(TransactionPart[] transactionParts, PerfInfo perfInfo) throws Exception {
		boolean bReturn = false;
		String sReturn = "FAIL";

		// A failed DbInfo setup in the constructor makes every call fail without processing.
		if (bTest == false) {
		    return sReturn;
		}

		// These two flags are read again on every call. Changes to them reach later transactions,
		// while the other options stay as init set them.
		if (dbConfig != null) {
			bDeleteBeforeInsert = new Boolean(dbConfig
					.getDbDeleteBeforeInsert()).booleanValue();
			bErrorContinue = new Boolean(dbConfig.getDbErrorContinue())
					.booleanValue();
		}
		// save current transaction information for processing
		This_trans = transactionParts;
        // A null argument keeps the PerfInfo passed to the constructor.
        if (perfInfo!=null) This_perfInfo = perfInfo;
		// dbMetrics is set only in check mode, so in other modes CommittedInfo receives whatever
		// the field holds, usually null.
		committedInfo = new CommittedInfo(dbMetrics);
		try {
			// The transaction dump is produced only when debug logging is enabled.
			if (logger.isDebugEnabled()) {
				// try to get the transaction string
				bReturn =  getTransString();
				if (bReturn == false) {
				    return sReturn;
				}
			}

			// now process the information for this particular transaction part
			// this should include handling of MU'x, PE's, and other possible
			// situations
			sReturn = processAllCmds();

		} catch (ArtEvaluationExpiredException ex) {
		    // Evaluation expiry is rethrown before the generic handler, so it is not logged here.
		    throw ex;
		} catch (Exception cause) {
            // An ArtException is logged only once, by marking it stack-printed; every exception is
            // still rethrown to the caller.
            if (cause instanceof ArtException) {
                if (((ArtException) cause).getStackPrinted() == false) {
                    logger.error(MessageManager.getMessage("System.Cause", new Object[]{cause.getMessage()}));
                    ((ArtException) cause).setStackPrinted(true);
                }
            } else {
                logger.error(MessageManager.getMessage("System.Cause", new Object[]{cause.getMessage()}));
            }
            throw cause;
		}
		return sReturn;
	}

	/**
	 * **************************************************************************
	 * Get transaction string by writing the XML object to memory
	 * ****************************************************************************
	 */
	private boolean getTransString() throws Exception {
		// The dump is made by ReptorXmlTree. Any failure is logged and rethrown, so a normal
		// return always carries true.
		boolean bReturn = false;

		try {
			// try to get the transaction string
			ReptorXmlTree t = new ReptorXmlTree();
			t.dumpTransactionPart(This_trans);

			bReturn = true;

		} catch (Exception cause) {
			logger.error(cause.getMessage());
			throw cause;
		}
		return bReturn;
	}

	/**
	 * **************************************************************************
	 * check Table Name Prefixing (X"N") - examines transaction and toggles
	 * prefix value
	 ****************************************************************************/
	public boolean checkNPX(TransactionPart trans) {
		// A null prefix counts as "Y". Example: "n" gives false and turns prefixing off, while an
		// unknown value such as "X" returns true, leaves prefixSubName unchanged and logs nothing.
		boolean bReturn = true;
		String pre = trans.getPrefix();
		if (pre == null) {
			pre = new String("Y");
		}
		String str = null;
		if (pre.compareToIgnoreCase("N") == 0) {
			bReturn = false;
			setPrefixSubName(bReturn);
			str = PRENO;
		} else if (pre.compareToIgnoreCase("Y") == 0) {
			bReturn = true;
			setPrefixSubName(bReturn);
			str = PREYES;
		}

		if (null != str && logger.isDebugEnabled()) {
			logger.debug(str);
		}

		return bReturn;
	}

	/**
	 * **************************************************************************
	 * Check Anomaly - examines transaction and if Insert or Update
	 * sets anomaly when the data belongs to the initial state of the file
	 ****************************************************************************/
	private boolean checkAnomaly(TransactionPart trans, Event event) {
	    // The previous result is saved and anomaly is cleared first, so every early return below
	    // leaves anomaly false. Only Insert or Update events with a TransactionEnd, a timestamp
	    // and a file name are checked.
	    boolean bStatus = false;
	    boolean previousAnomaly = anomaly;
	    anomaly = bStatus;

	    String sOp = event.getOp();
	    if (sOp.equalsIgnoreCase("Populate")) {
	        return bStatus;
	    }
	    if (trans.getTransactionEnd() == null) {
	        return bStatus;
	    }
	    if (!sOp.equalsIgnoreCase("Insert") && !sOp.equalsIgnoreCase("Update")) {
	        return bStatus;
	    }
	    String fileName = event.getFile();
	    String timeStamp = trans.getTransactionEnd().getCommitted(); // current status indicator
	    if (timeStamp == null || timeStamp.length()<1) {
	        timeStamp = trans.getTransactionEnd().getSent();
	    }
	    if (timeStamp == null || timeStamp.length()<1) return bStatus;
	    if (fileName == null || fileName.length()<1) return bStatus;

	    // check time stamp
	    if (timeStampCache != null && timeStamp.equalsIgnoreCase(timeStampCache)) {
            // The committed timestamp, or the sent one if that is empty, is compared with the last
            // timestamp checked. A match reuses the earlier result, so events sharing one
            // timestamp query InInitialState once.
            anomaly = previousAnomaly;
            bStatus = previousAnomaly;
	        if (logger.isDebugEnabled()) {
	            logger.debug("DEBUG 1238: use cached anomaly value");
	        }
	    } else {
	        // compare time stamp
	        AdaTimestamp adaTimestamp = CacheFileUtil.getAdaTimestamp();
	        // With no timestamp table loaded from the cache file, the data never counts as an
	        // anomaly.
	        if (adaTimestamp == null) {
	            return bStatus;
	        }
	        bStatus = adaTimestamp.InInitialState(fileName, timeStamp);
	    }
	    // cache last check
	    timeStampCache = timeStamp;
        // Kept for the warnings that processCmdsSQL and getErrorContinue log later.
        anomalyTimestamp = timeStamp;
        anomalyFileName = fileName;

	    // A positive result is logged as a warning and stays in anomaly for this event's dispatch.
	    if (bStatus) {
	        // keep anomaly state
	        logger.warn(MessageManager.getMessage("System.Anomaly", new Object[]{fileName, timeStamp}));
	        anomaly = bStatus;
	    } else {
	        if (logger.isDebugEnabled()) {
	            logger.debug("DEBUG 1238: Data is NOT anomaly, file name: " + fileName
	                    + ", time stamp: " + timeStamp);
	        }
	    }

	    return bStatus;
	}

	/**
	 * ****************************************************************************
	 * processCmdsSQL - examines event information and dispatch to appropriate
	 * data support objects
	 ******************************************************************************/
	public String[] processCmdsSQL(TransactionPart trans, Event event)
			throws Exception {

		String[] cmds = null;

        try {

            // The dump is built only when debug logging is enabled, since it walks the whole
            // event.
            if (logger.isDebugEnabled()) {
                StringBuilder dump = new StringBuilder();
                dump.append("Processing message:").append(Define.newLine);
                dump.append(ReptorSQLDataUtil.dumpTransEvent(trans, event));
                logger.debug(dump.toString());
            }
    
            // first check if response indicator set
            if (event.getResponse() != null) {
                // An event with a response indicator is logged and skipped; returning null means
                // it adds no commands.
                logger.warn(MessageManager.getMessage("Sqldbs.Response", 
                        new Object[]{event.getResponse(), event.getOp(), event.getFNR(), event.getISN()}));
                return null;
            }
    
            // check that we have a file name known
            
            xmlFileName = "";
            // Example: prefix null, sub "S1", file "EMP" gives "S1_EMP", and prefix "N" gives
            // "EMP". This test is case-sensitive, whereas checkNPX ignores case.
            if (trans.getPrefix()==null || (trans.getPrefix()!=null && !trans.getPrefix().equals("N"))){
                xmlFileName += trans.getSub() + "_";
            }
            xmlFileName += event.getFile();
    
            // The name can be empty only when no sub was prepended and the event's file name is
            // empty.
            if (xmlFileName == null || xmlFileName.length()==0) {
                logger.warn(MessageManager.getMessage("Sqldbs.Nofile", 
                        new Object[]{event.getOp(), event.getFNR(), event.getISN()}));
                return null;
            }
    
            //*******************************************************
            //Get the valid helper flags
            //*******************************************************
            boolean bPrimaryKey = false;
            boolean bHasMU = false;
            boolean bHasPE = false;
            boolean bhasMUPE = false;
            //****************************
            //Get option information off the event
            //****************************
            int iOptions = ReptorSQLDataOptions.hasOptions(trans, event);
            if ((iOptions & 1) != 0) // known primary key
                bPrimaryKey = true;
    
            if ((iOptions & 4) != 0) // has MU
                bHasMU = true;
            if ((iOptions & 2) != 0) // has PE
                bHasPE = true;
            if ((iOptions & 8) != 0) // has MU in PE
                bhasMUPE = true;
    
            TableArray tbls = null;
    
            AdabasObjectData data = null;

            Table[] tables = null;
            String baseTableName = null;
            ArrayList<Table> mupeList = null;
            ArrayList<Table> peList = null;
    
            // handle object data requests
            String sOp = event.getOp();
            // Generic targets skip TableArray. The table name follows prefixSubName from checkNPX,
            // and Create gets no type map, so all its values stay Strings.
            if (DB_TYPE == Define.DB_TYPE_GENERIC) {

                HashMap<String, FieldType> map = null;
                StringBuilder tableBuf = new StringBuilder();
                if (prefixSubName) {
                    tableBuf.append(trans.getSub()).append("_");
                }
                tableBuf.append(event.getFile());
                baseTableName = tableBuf.toString();
                if (!sOp.equalsIgnoreCase("Create")) {
                    map = MetadataHandler.getHandler().getFieldTypeMap(baseTableName); 
                }
                AdabasObjectDataBuilder builder = new AdabasObjectDataBuilder(trans, event, baseTableName, map, sOp);
                data = builder.build();
            } else {
                // The table structure is built from the event and the option flags; if
                // construction fails, the event yields no commands.
                tbls = new TableArray(this);
                // Constructs the TableArray using the XML Object Model
                tbls.insertEvent(trans, event, bPrimaryKey, bHasPE, bHasMU, bhasMUPE, bMUoccurrence, bCompatible23, bUpdateToInsert, bKeepEmptyValue);
                // Walk through the XML object model and updates the fields of the TableArray object created.
                // Verify that the Table Array Construction Works
                boolean bWorks = tbls.constructTableArray();
                if (bWorks == false) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("DEBUG: constructTableArray failed");
                    }
                    // we failed to construct table structure from event.
                    return null;
                }
                tables = tbls.getTableArray();
                baseTableName = tbls.getBaseTableName();
                mupeList = tbls.getMuPeList();
                peList = tbls.getPeList();
                // Only this branch updates resend, so the generic branch sees whatever value
                // earlier events left.
                resend = tbls.isResend();
            }
            
            // Runs after the table build so the rewrites below can use the current anomaly flag.
            checkAnomaly(trans, event);

            // handle resend
            if (resend) {
                // The op rewrites below accumulate. Example: an Insert with resend set becomes
                // Populate, and an Update with bUpdateToInsert and fi "T" also becomes Populate.
                if (sOp.equalsIgnoreCase("Insert")) {
                    sOp = "Populate";
                } else if (sOp.equalsIgnoreCase("Update")) {
                    sOp = "Populate";
                }
            }
    
            // handle bDeleteBeforeInsert
            if (bDeleteBeforeInsert == true && sOp.equalsIgnoreCase("Insert")) {
                // With delete-before-insert on, every Insert is sent as Populate.
                sOp = "Populate";
            }

            // handle anomaly for Insert operation
            if (sOp.equalsIgnoreCase("Insert") &&  anomaly) {
                // Initial-state data seen again as an Insert is written as Populate, with a
                // warning.
                sOp = "Populate";
                logger.warn(MessageManager.getMessage("System.AnomItoDI", 
                        new Object[]{anomalyFileName, anomalyTimestamp}));
            }

            // Only Update is affected; see toDeleteInsertOperator for the fi rule.
            if (bUpdateToInsert) {
                sOp = toDeleteInsertOperator(sOp, event);
            }

            //*****************************
            //Check to see if we should append TARGET
            //so that the destination table will get named correctly
            //*****************************
            String targetName = null;
            // Only the database constructor creates sqlDataBase, so other kinds pass a null target
            // name.
            if (sqlDataBase != null) { targetName = sqlDataBase.getTransactionTarget(); }

            // a generic target needs an initialised user target
            if (DB_TYPE == Define.DB_TYPE_GENERIC && sqlTarget == null) {
                // A generic datasource whose target lookup returned null fails here, before any
                // operation is attempted.
                throw new Exception("Something went wrong during the User Target initialisation. Target is not able to process data.");
            }
    
            if (null == sOp) {
                logger.error(MessageManager.getMessage("Procss.Nooperation"));
                return null;
            }
    
            if (sOp.equalsIgnoreCase("Delete")) {
                // Web service and JMS commands come from static builders, and SQL from the
                // instance helpers. A generic target is called at once and returns no commands;
                // its commit waits for executeCmdsSQL through the commit flag.
                switch (DB_TYPE) {
                case Define.DB_TYPE_WEBSRVICE:
                    cmds = ReptorWSDataDelete.getWSDelete(tables);
                    break;
                case Define.DB_TYPE_JMS:
                    cmds = ReptorJMSDataDelete.getJMSDelete(tables,
                            jmsConfig, resend);
                    break;
                case Define.DB_TYPE_GENERIC:
                    sqlTarget.delete(data);
                    metricsConfig.incGenericNumDeletes();
                    commit = true;
                    break;
                default:
                    cmds = sqlDataDelete.getSQLDelete(tables, targetName);
                    break;
                }
                return cmds;
            }
    
            if (sOp.equalsIgnoreCase("Create")) {
                switch (DB_TYPE) {
                case Define.DB_TYPE_WEBSRVICE:
                    cmds = ReptorWSDataCreate.getWSCreate(tables);
                    break;
                case Define.DB_TYPE_JMS:
                    cmds = ReptorJMSDataCreate.getJMSCreate(tables,
                            jmsConfig, resend);
                    break;
                case Define.DB_TYPE_GENERIC:
                    sqlTarget.create(data);
                    metricsConfig.incGenericNumCreates();
                    commit = true;
                    break;
                default:
                    cmds = sqlDataCreate.getSQLCreate(tables);
                    break;
                }
    
                // After any Create, the schema of the part is saved through the WebDav resource
                // named "config", whatever the target type.
                WebdavResourceConfig webdav = (WebdavResourceConfig) WebdavResourceFactory
                        .getResource("config");
                XMLWebDavUtility u = new XMLWebDavUtility(webdav);
                u.WebDavSaveSchema(trans, baseTableName);
                return cmds;
            }
    
            // A generic Drop does nothing and returns null. For SQL, only the base table name is
            // needed.
            if (sOp.equalsIgnoreCase("Drop")) {
                switch (DB_TYPE) {
                case Define.DB_TYPE_WEBSRVICE:
                    cmds = ReptorWSDataDrop.getWSDrop(tables);
                    break;
                case Define.DB_TYPE_JMS:
                    cmds = ReptorJMSDataDrop.getJMSDrop(tables, jmsConfig,  resend);
                    break;
                case Define.DB_TYPE_GENERIC:
                    // generic targets do not drop
                    break;
                default:
                    cmds = sqlDataDrop.getSQLDrop(baseTableName);
                    break;
                }
                return cmds;
            }
    
            if (sOp.equalsIgnoreCase("Populate")) {
                switch (DB_TYPE) {
                case Define.DB_TYPE_WEBSRVICE:
                    cmds = ReptorWSDataPopulate.getWSPopulate(tables);
                    break;
                case Define.DB_TYPE_JMS:
                    cmds = ReptorJMSDataPopulate.getJMSPopulate(tables, jmsConfig, bUpdateToInsert, resend);
                    break;
                case Define.DB_TYPE_GENERIC:
                    sqlTarget.populate(data);
                    metricsConfig.incGenericNumPopulates();
                    commit = true;
                    break;
                default:
                    // The anomaly flag is passed so the populate builder can treat initial-state
                    // data differently.
                    cmds = sqlDataPopulate.getSQLPopulate(tables, targetName, anomaly);
                    if (logger.isDebugEnabled()) {
                        StringBuilder sb2 = new StringBuilder();
                        sb2.append("DEBUG: processCmdsSQL Populate: ").append(Define.newLine);
                        for (int i = 0; i < tables.length; i++) {
                            sb2.append("column: ")
                               .append(tables[i].getName())
                               .append(Define.newLine);
                        }
                        for (int i = 0; i < cmds.length; i++) {
                            sb2.append("DEBUG: SQL Cmd: ")
                               .append(cmds[i])
                               .append(Define.newLine);
                        }
                        logger.debug(sb2.toString());
                    }
                    break;
                }
                return cmds;
            }
    
    
            // The first argument is passed as null for the web service, JMS and SQL insert
            // builders alike.
            if (sOp.equalsIgnoreCase("Insert")) {
                switch (DB_TYPE) {
                case Define.DB_TYPE_WEBSRVICE:
                    cmds = ReptorWSDataInsert.getWSInsert(null, tables);
                    break;
                case Define.DB_TYPE_JMS:
                    cmds = ReptorJMSDataInsert.getJMSInsert(null, tables, jmsConfig, resend);
                    break;
                case Define.DB_TYPE_GENERIC:
                    sqlTarget.insert(data);
                    metricsConfig.incGenericNumInserts();
                    commit = true;
                    break;
                default:
                    cmds = sqlDataInsert.getSQLInsert(null, tables, targetName);
                    if (logger.isDebugEnabled()) {
                        logger.debug("DEBUG: processCmdsSQL Insert: ");
                        for (int i = 0; i < cmds.length; i++) {
                            logger.debug("DEBUG: SQL Cmd: "
                                    + cmds[i]);
                        }
                    }
                    break;
                }
                return cmds;
            }
    
            if (sOp.equalsIgnoreCase("Update")) {
                switch (DB_TYPE) {
                case Define.DB_TYPE_WEBSRVICE:
                    cmds = ReptorWSDataUpdate.getWSUpdate(tables);
                    break;
                case Define.DB_TYPE_JMS:
                    cmds = ReptorJMSDataUpdate.getJMSUpdate(tables,
                            jmsConfig, bUpdateToInsert, resend);
                    break;
                case Define.DB_TYPE_GENERIC:
                    sqlTarget.update(data);
                    metricsConfig.incGenericNumUpdates();
                    commit = true;
                    break;
                default:
                    // Only the SQL update receives the MU/PE and PE table lists from TableArray.
                    cmds = sqlDataUpdate.getSQLUpdate(tables, mupeList, peList, targetName);
                    break;
                }
                return cmds;
            }

            // An unrecognised op is logged and the method falls through to return null, so the
            // event adds no commands.
            logger.error(MessageManager.getMessage("Procss.Invalidop", new Object[]{sOp}));
        } catch (Exception cause) {
            throw cause;
        }

		return null;
	}

	/**
	 * Only Update changes. Example: fi "t" gives Populate, while a missing or other fi logs an
	 * error and keeps Update.
	 */
	private String toDeleteInsertOperator(String sOp, Event event) {
        // handle bUpdateToInsert
        if (sOp.equalsIgnoreCase("Update")) {
            String fi = event.getFi();
            if (fi!=null && fi.compareToIgnoreCase("T")==0) {
                sOp = "Populate";
            } else {
                logger.error(MessageManager.getMessage("Sqldbs.Updateerr"));
            }
        }
        return sOp;
    }

    /**
     * Output appears only in debug mode and depends on the first character of the origin. An empty
     * origin logs nothing, and an unknown letter logs the whole origin text.
     */
    private void displayOrigin(TransactionPart trans) {
        if (logger.isDebugEnabled()) {
            String origin = trans.getOrigin();
            if (origin == null) return;
    
            if (origin.length() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append("INFO: Message origin from ");
                switch (origin.charAt(0)) {
                case 'G':
                    sb.append("ADARES");
                    break;
                case 'S':
                    sb.append("ADASAV");
                    break;
                case 'R':
                    sb.append("ADARPL Replay");
                    break;
                case 'U':
                    sb.append("ADALOAD update");
                    break;
                case 'L':
                    sb.append("ADALOAD");
                    break;
                case 'I': 
                    sb.append("Initial State");
                    break;
                case 'A':
                    sb.append("Adabas nucleus");
                    break;
                default:
                    sb.append("Unknown Source '").append(origin).append("'");
                    break;
                }
                logger.debug(sb.toString());
            }
        }
    }

    /**
     * A Create event runs every queued command at once through executeAllCmds, so the table exists
     * before later events in the same part. Any other op just reports SUCCESS.
     */
    private String handleCreateAsPartOfTransaction(Event event, TransactionEnd transEnd, String transactionId) throws Exception {
        String op = event.getOp();
        String sReturn;
        if (op.compareToIgnoreCase("Create") == 0) {
            sReturn = executeAllCmds(transEnd, transactionId);
        } else {
            sReturn = "SUCCESS";
        }
        return sReturn;
    }

    /**
     * ****************************************************************************
     * processAllCmds - handles the dispatch of events and record the result
     ******************************************************************************/
    private String processAllCmds() throws Exception {
        String sReturn = null;
        TransactionPart trans;
        Event[] es;
        Event event;
        TransactionEnd transEnd;
        C5 c5;
        LODS lods;
        URBS urbs;
        String[] cmds;
        ArrayList<String[]> transSQLStmtList = null;
        // Set when a repeated transaction must be processed but its end must not be saved again.
        boolean doNotSave = false;

        // Declared outside the loop, so it holds the last Create file name across all parts in
        // this call.
        String lastISFileName = null;
        try {

            for (int tInx = 0; tInx < This_trans.length; tInx++) {

                trans = This_trans[tInx];

                sTransSource = trans.getSource();
                sTransTarget = trans.getTarget();
                es = trans.getEvent().toArray(new Event[0]);
                transEnd = trans.getTransactionEnd();
                c5 = trans.getC5();
                lods = trans.getLODS();
                urbs = trans.getURBS();
                cmds = null;
                event = null;

                displayOrigin(trans);
                // Resets the prefix flag for each part, because processCmdsSQL and executeCmdsC5
                // read it.
                checkNPX(trans);
                doNotSave = false;
    
                // Repeated transacrion
                if (transEnd != null) {
                    // With committed2 "y": a result of 0 processes the part with doNotSave, above
                    // 0 ends the whole call with SUCCESS, and below 0 processes normally. Without
                    // it, any result of 0 or more ends the call with SUCCESS, and later parts are
                    // skipped.
                    String committed2 = transEnd.getCommitted2();
                    if (committed2 != null && committed2.equalsIgnoreCase("y")) {
                        // if this transaction has been committed already, ignore it;
                        // otherwise set doNotSave when the committed info reports zero
                        int isSaved = committedInfo.isCommitted(sTransSource, sTransTarget, transEnd);
                        if (isSaved == 0){
                            doNotSave = true;
                        } else if (isSaved > 0){
                            logger.info(MessageManager.getMessage("Sqldbs.TransIngored", 
                                    new Object[]{transEnd.getCommitted()}));
                            return "SUCCESS";
                        }
                    } else if (committedInfo.isCommitted(sTransSource, sTransTarget, transEnd) >= 0) {
                        logger.info(MessageManager.getMessage("Sqldbs.TransIngored", 
                                new Object[]{transEnd.getCommitted()}));
                        return "SUCCESS";
                    }
                }
    
                // Process the Transaction.
                if (es != null) {
                    int iCmds = es.length;
                    boolean bGetCommands = false;
                    for (int eInx = 0; eInx < iCmds; eInx++) {
                        event = es[eInx];
    
                        // A null or empty result queues nothing, but the event is still recorded
                        // in committedInfo.
                        cmds = processCmdsSQL(trans, event);

                        committedInfo.insertEvent(trans, event);

                        if (cmds != null && cmds.length > 0) {
                            // Appends to the live holder list, so the commands wait until a
                            // transaction end or a Create runs executeAllCmds.
                            transSQLStmtList = RetrieveStatements();
                            transSQLStmtList.add(cmds);
                        }
                        // Overwritten for each event; only the last value survives unless a
                        // transaction end follows.
                        sReturn = handleCreateAsPartOfTransaction(event, transEnd, trans.getId());

                        if (event.getOp().compareToIgnoreCase("Create") == 0) {
                            if (event.getFile() != null) {
                                lastISFileName = event.getFile();
                            }
                        }

                    }
    
                    if (bGetCommands) {
                        ArrayList<String[]> newCmds = oCommandAssist.commandCreationWait();
                        transSQLStmtList.addAll(newCmds);
                    }
    
                }
    
                // Process the C5.
                if (c5 != null) {
                    // Queued first and recorded second, so the item is recorded even if
                    // processCmdsC5 logged a failure.
                    processCmdsC5(trans, c5);
                    committedInfo.insertC5(trans, c5);
                }
                // Process the LODS.
                if (lods != null) {
                    processCmdsLods(trans, lods);
                    committedInfo.insertLODS(trans, lods);
                }
                // Process the URBS.
                if (urbs != null) {
                    processCmdsUrbs(trans, urbs);
                    committedInfo.insertURBS(trans, urbs);
                }
    
                // Process the End of Transaction.
                if (transEnd != null) {
                    // A part without TransactionEnd leaves its queued work for the next
                    // executeAllCmds on this instance.
                    sReturn = executeAllCmds(transEnd, trans.getId());
                    // The JMS end marker is sent only after the queued work has run.
                    if(jmsConfig != null){
                        sendJMS_ET(transEnd.getCommitted());
                    }
                    handleInitialStateTS(trans, transEnd, initialStateTime, lastISFileName);
                    // The execution result and doNotSave are stored, and this record is what
                    // isCommitted checks later.
                    committedInfo.saveTransactionEnd(sTransSource, sTransTarget,
                            transEnd, sReturn, doNotSave);
                }
            }
        }
         
        catch (Exception cause) {
            throw cause;
        }

        // Returns the result of the last step; with no parts at all the result is null.
        return sReturn;
    }

    /**
     * Only the file name is used. A null name keeps the previously saved one.
     */
    private void handleInitialStateTS(TransactionPart trans,
            TransactionEnd transEnd, InitialStateTime initialStateTime,String fileName) {
        // remember the file name of the last initial state create
        if (fileName != null) {
            initialStateTime.fileName = fileName;
            if (logger.isDebugEnabled()) {
                logger.debug("DEBUG 1238: save file name: " + fileName);
            }
        }
    }

    /**
     * The match is case-sensitive, so only "DROP" and "REFR" take the part's sub, and only when
     * that sub is non-empty.
     */
    private void modifyC5DropSub(TransactionPart trans, C5 c5) {
        // for dropping or refreshing a table, set the sub value to
        // get table prefixed.
        if (c5.getOp().compareTo("DROP") == 0 || c5.getOp().compareTo("REFR") == 0) {
            String sub = trans.getSub();
            if (sub != null && sub.length() > 0) {
                c5.setSub(sub);
            }
        }
    }

    /**
     * processCmdsC5 - handles the c5 event as presented
     */
    private void processCmdsC5(TransactionPart trans, C5 c5) {

        // Failures are logged, not thrown, so the part continues. The LODS and URBS methods below
        // behave the same way.
        try {
            ArrayList<C5> list = RetrieveC5();
            // For DROP and REFR commands, the sub is taken from the transaction.
            modifyC5DropSub(trans, c5);
            list.add(c5);

        } catch (Exception cause) {
            logger.error(cause.getMessage());
        }
        return;
    }

    /**
     * processCmdsLods - handles the lods event as presented
     */
    private void processCmdsLods(TransactionPart trans, LODS lods) {

        try {
            ArrayList<LODS> list = RetrieveLODS();
            
            list.add(lods);

        } catch (Exception cause) {
            logger.error(cause.getMessage());
        }
        return;
    }

    /**
     * processCmdsUrbs - handles the urbs event as presented
     */
    private void processCmdsUrbs(TransactionPart trans, URBS urbs) {

        try {
            ArrayList<URBS> list = RetrieveUrbs();

            list.add(urbs);

        } catch (Exception cause) {
            logger.error(cause.getMessage());
        }
        return;
    }

	/**
	 **************************************************************************
	 * Execute the various commands collected by the process event commands
	 * phase described by processAllCmds
	 ****************************************************************************/
	private String executeAllCmds(TransactionEnd transEnd, String transactionId) throws Exception {
		// The four stages run in order and stop at the first result other than SUCCESS. Example:
		// executeCmdsC5 returning "C5INIT" skips LODS and URBS, which stay queued, and "C5INIT" is
		// returned.
		String sReturn = "FAIL";

		// The evaluation clock is checked before any work, so an expired session executes nothing.
		if (evaluation){
			checkEvaluationExpired();
		}

		// execute all COLLECTED commands in order...
		// first execute SQL commands
		if ((sReturn = executeCmdsSQL(transactionId)).compareTo("SUCCESS") == 0) {

			// Second execute c5 commands
			if ((sReturn = executeCmdsC5()).compareTo("SUCCESS") == 0) {

				// Third execute lods commands
				if ((sReturn = executeCmdsLODS()).compareTo("SUCCESS") == 0) {
					
					// Fourth execute urbs commands
					// pass over the EndTransaction information
					sReturn = executeCmdsUrbs(transEnd);
				}
			}
		}

        return sReturn;
	}

	public boolean isBatch() {
		boolean batch = false;
		// Example: batchCount 0, which is the value for every non-database constructor, gives
		// false.
		if (batchCount > 0) {
			batch = true; 
		}
		return batch;
	}

	private void sendJMS_ET(String commitString) throws Exception{
		// A null or empty commitString sends nothing, and only DB_TYPE 12 sends at
		// all.
		if((DB_TYPE == Define.DB_TYPE_JMS) && (commitString != null) && (!commitString.isEmpty())) {
			sqlJMS.sendJMS_ET(commitString);
		}
	}

	private String executeCmdsSQL(String transactionId) throws Exception {
		String sReturn = "SUCCESS";
		ArrayList<String[]> transSQLStmtList = null;

		try {
			transSQLStmtList = RetrieveStatements();
			int size = transSQLStmtList.size();
			// The batch flag and batchCount are passed to every executeStatement call below.
			boolean batch = isBatch();
			if (batch && logger.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("DEBUG: Batch processing with Max. ")
				  .append(batchCount)
				  .append(" statements.");
				logger.debug(sb.toString());
			}
            // The generic path runs no queued statements. It only commits when an operation
            // happened since the last commit, and maps the boolean result to SUCCESS or FAIL.
            if (DB_TYPE == Define.DB_TYPE_GENERIC) {
                if (commit) {
                    sReturn = sqlTarget.commit(transactionId) ? "SUCCESS" : "FAIL";
                    commit = false;
                }                
            } else if (size > 0) {
				String[][] strs = new String[size][];
				strs = transSQLStmtList.toArray(strs);
				ReptorDBResult rs = null;
	            // The test handler stores the statements in both modes; record mode also stores
	            // the DbInfo needed for replay.
	            if (ARTServletSource.testHandler != null) {
	                ARTServletSource.testHandler.writeResult(strs);
	                if (ARTServletSource.testHandler.getMode() == TestHandler.MODE_RECORD) {
	                    ARTServletSource.testHandler.writeDbInfo(dbInfo.getDbInfo());
	                }
	            }

	            // In check mode nothing is executed, so sReturn stays SUCCESS.
	            if (ARTServletSource.testHandler == null || ARTServletSource.testHandler.getMode() == TestHandler.MODE_RECORD) {

				    switch (DB_TYPE) {
				    case Define.DB_TYPE_WEBSRVICE:
	                    rs = sqlWebService.executeStatement(strs, batch, batchCount);
                        sReturn = rs.getMsg();
				        break;
	                case Define.DB_TYPE_JMS:
	                    rs = sqlJMS.executeStatement(strs, batch, batchCount);
	                    sReturn = rs.getMsg();
	                    break;
	                default:
	                    // Any other type, including database types, goes through sqlDataBase.
	                    rs = sqlDataBase.executeStatement(strs, batch, batchCount);
	                    sReturn = rs.getMsg();
	                    break;
	                }
	            }


			}
		} catch (Exception cause) {
			// As in processTransactionPart, the stack is logged only once per ArtException.
			if (cause instanceof ArtException) {
				if (((ArtException) cause).getStackPrinted() == false) {
                    logger.error(MessageManager.getMessage("System.Stack", new Object[]{ Define.stackTraceToString(cause)}));
					((ArtException) cause).setStackPrinted(true);
				}
			} else {
				logger.error(MessageManager.getMessage("System.Stack", new Object[]{ Define.stackTraceToString(cause)}));
			}
			throw cause;
		} finally{
			// Runs on success and on failure, so statements that failed are dropped rather than
			// retried at the next transaction end.
			if (transSQLStmtList == null) {
				transSQLStmtList = new ArrayList<String[]>();
			} else {
				transSQLStmtList.clear();
			}
			SaveStatements(transSQLStmtList);
		}
		return sReturn;
	}

	private String executeCmdsC5() throws Exception {
		String sReturn = "SUCCESS";

		try {
			ArrayList<C5> list = RetrieveC5();
            // A null holder is treated as nothing to run.
            if (list == null) {
                return sReturn;
            } 
			int size = list.size();

            // Each item goes to the user target, and DBID and FNR are parsed to int, so
            // non-numeric text throws NumberFormatException. Without prefixing, the item's sub is
            // blanked before the call.
            if (DB_TYPE == Define.DB_TYPE_GENERIC) {
                for (C5 c5 : list) {
                    StringBuilder sb = new StringBuilder();
                    String op = c5.getOp();
                    String dbid = c5.getDBID();
                    String fnr = c5.getFNR();
                    String sub = c5.getSub();
                    String file = c5.getFile();
                    String value = c5.getValue();
                    sb.append("Source = ").append(sTransSource);
                    sb.append(", Target = ").append(sTransTarget);
                    sb.append(", Op = ").append(op);
                    sb.append(", DBID = ").append(dbid);
                    sb.append(", FNR = ").append(fnr);
                    sb.append(", File = ").append(file);
                    sub = Table.lowercaseHyphenIfNeedAndSlash(bHyphenConvert, bLowerCase, sub);
                    file = Table.lowercaseHyphenIfNeedAndSlash(bHyphenConvert, bLowerCase, file);
                    // without table name prefixing, sub needs to be set to empty
                    if (!isPrefixSubName()) {
                        c5.setSub("");
                    }
                    if (value != null && value.length() > 0) {
                        sb.append(", Value = ").append(value);
                    }
                    // INIT clears the whole list, including items after it, and its "C5INIT"
                    // result stops executeAllCmds before LODS and URBS.
                    if ("INIT".equals(op)) {
                        logger.info(MessageManager.getMessage("Urbsmg.Receive", new Object[]{"INIT", sb.toString()}));
                        sqlTarget.command(c5.getOp(), Integer.parseInt(c5.getDBID()), Integer.parseInt(c5.getFNR()), c5.getState(), c5.getSub(), c5.getFile(), c5.getValue());
                        list.clear();
                        SaveC5(list);
                        return "C5INIT";
                    } else {
                        sqlTarget.command(c5.getOp(), Integer.parseInt(c5.getDBID()), Integer.parseInt(c5.getFNR()), c5.getState(), c5.getSub(), c5.getFile(), c5.getValue());
                        logger.info(MessageManager.getMessage("Urbsmg.Receive", new Object[]{op, sb.toString()}));
                    }
                }
                list.clear();
                SaveC5(list);
                sReturn = "SUCCESS";
            } else if (size > 0) {
				ReptorDBResult rs = null;

				// Web service and JMS swap in a new list, while the default clears in place;
				// either way the queue ends up empty.
				switch (DB_TYPE) {
				case Define.DB_TYPE_WEBSRVICE:
					rs = sqlWebService.executeC5(list);
                    sReturn = rs.getMsg();
				    list = new ArrayList<C5>();
		            SaveC5(list);
					break;
                case Define.DB_TYPE_JMS:
                    rs = sqlJMS.executeC5(list);
                    sReturn = rs.getMsg();
                    list = new ArrayList<C5>();
                    SaveC5(list);
                    break;
                default:
					sReturn = sqlC5Urbs.executeC5(list);
		            list.clear();
					SaveC5(list);
                    break;
                }
            }

        } catch (Exception cause) {
			logger.error(cause.getMessage());
			throw cause;
		}	

		return sReturn;
    }

	private String executeCmdsLODS() throws Exception {
		String sReturn = "SUCCESS";

		try {
			ArrayList<LODS> list = RetrieveLODS();
            if (list == null) {
                return sReturn;
            } 
			int size = list.size();
			if (size > 0) {
                // The source and target are those of the part being processed when the transaction
                // end arrived.
                sReturn = sqlC5Urbs.executeLODS(list, sTransSource, sTransTarget);
	            list = new ArrayList<LODS>();
				SaveLODS(list);
			}

        } catch (Exception cause) {
			logger.error(cause.getMessage());
			throw cause;
		}	
		return sReturn;
    }

	private String executeCmdsUrbs(TransactionEnd transEnd) throws Exception {
		String sReturn = "SUCCESS";

		try {
			ArrayList<URBS> list = RetrieveUrbs();
			int size = list.size();

            if (size > 0) {
                // Only URBS execution receives the TransactionEnd details.
                sReturn = sqlC5Urbs.executeUrbs(list, sTransSource, sTransTarget, transEnd);
	            list = new ArrayList<URBS>();
				SaveUrbs(list);
			}

        } catch (Exception cause) {
			logger.error(cause.getMessage());
			throw cause;
		}	
		return sReturn;
    }

    public int getDbType() {
            return (DB_TYPE);
    }
    
    public String getDbSyncDDL() {
        return (sSyncDDL);
    }

    public String getDbEnd() {
        return (end);
    }

    // ***********************
    // get database user
    public String getUserName() {
            return (userName);
    }

    // **********************
    // set database user
    public void setUserName(String value) {

        // Needs DBSupport, which is why the check-mode branch sets it before calling this.
        userName = DBSupport.getUserName(value);

    }

    // ***********************
    // get database password
    public String getPassword() {

            return (password);

    }

    // **********************
    // set database password
    public void setPassword(String value) {

        // A value that StringFx recognises is replaced by StringFx.purify's result before it is
        // stored.
        if (StringFx.isStringFx(value)) {
                value = StringFx.purify(value);

        }

        password = value;

    }

    // **********************
    // set database URL
    public void setDbUrl(String value) {

            dbUrl = value;

            // The database name is taken from the URL only when init left it empty, so a
            // configured schema name wins.
            if (jdbc_sqlserver_dbname == null
                            || jdbc_sqlserver_dbname.length() == 0) {

                    jdbc_sqlserver_dbname = DBSupport.getDbName(dbUrl);

            }

    }

    // **********************
    // get database URL
    public String getDbUrl() {

            return (dbUrl);

    }

    // **********************
    // set database host Name
    public void setJdbcHostName(String url) {

            // Host, port and instance are parsed from the URL by the vendor support class; these
            // setters need DBSupport set.
            jdbcHostName = DBSupport.getDatabaseHostName(url);

    }

    // **********************
    // get database host name
    public String getJdbcHostName() {

            return (jdbcHostName);

    }

    // **********************
    // set database port Number
    public void setJdbcPortNumber(String url) {

            jdbcPortNumber = DBSupport.getDatabasePortNumber(url);

    }

    // **********************
    // get database port number
    public String getJdbcPortNumber() {

            return (jdbcPortNumber);

    }

    // **********************
    // set database instance name
    public void setJdbcInstanceName(String url) {

            jdbcInstanceName = DBSupport.getDatabaseInstanceName(url);

    }

    // **********************
    // get database instance name
    public String getJdbcInstanceName() {

            return (jdbcInstanceName);

    }

    // **********************
    // get database name
    public String getDbName() {

            return (jdbc_sqlserver_dbname);

    }

    public int getActiveTranId() {

            return (activeTransactionId);

    }

    public void setActiveTranId(int id) {

            activeTransactionId = id;
    }

    public String[] getAvailIndexNames() {

            return (availIndexNames);
    }

    public void setAvailIndexNames(String[] names) {

            availIndexNames = names;
    }

    public int getCurrentIndex() {

            return (currentIndexNameIndex);

    }

    public void setCurrentIndex(int index) {

            currentIndexNameIndex = index;
    }

    public int getMaxAvailIndex() {

            return (maxAvailableIndex);

    }

    public boolean getCompat23() {

            return (bCompatible23);

    }
    
    public boolean getRawDatatype() {

        return (bRawDatatype);

}

    public boolean getErrorContinue() {
        // An anomaly forces error-continue mode and logs a warning on each call. Example:
        // bErrorContinue false with anomaly true returns true.
        if (anomaly) {
            logger.warn(MessageManager.getMessage("System.AnomErrCnt", new Object[]{anomalyFileName, anomalyTimestamp}));
        }
            return (bErrorContinue | anomaly);
    }

    public DbInfo getDbinfo() {
            return (dbInfo);
    }

    /**
     * Saving the statements in the memory for later execution
     ********************************************************************************/
    public ArrayList<String[]> SaveStatements(ArrayList<String[]> list) {
            // Stores the given list itself without copying it, so later changes by the caller
            // reach the queue.
            holder = list;
            return holder;
    }

    /**
     * Retrieing the statements from memory for later execution
     ******************************************************************************/
    public ArrayList<String[]> RetrieveStatements() {
            // Returns the live list; processAllCmds appends to it directly instead of saving it
            // back.
            return holder;
    }

    /**
     * Saving C5 event in the memory for later execution
     ********************************************************************************/
    public ArrayList<C5> SaveC5(ArrayList<C5> list) {
            c5Holder = list;
            return c5Holder;
    }

    /**
     * Retrieing C5 from memory for later execution
     ******************************************************************************/
    public ArrayList<C5> RetrieveC5() {
        return c5Holder;
    }

    /**
     * Saving LODS event in the memory for later execution
     ********************************************************************************/
    public ArrayList<LODS> SaveLODS(ArrayList<LODS> list) {
            lodsHolder = list;
            return lodsHolder;
    }

    /**
     * Retrieing LODS from memory for later execution
     ******************************************************************************/
    public ArrayList<LODS> RetrieveLODS() {
            return lodsHolder;
    }
    
    /**
     * Saving URBS event in the memory for later execution
     ********************************************************************************/
    public ArrayList<URBS> SaveUrbs(ArrayList<URBS> list) {
            urbsHolder = list;
            return urbsHolder;
    }

    /**
     * Retrieing URBS from memory for later execution
     ******************************************************************************/
    public ArrayList<URBS> RetrieveUrbs() {
            return urbsHolder;
    }

    /**
     * Get if database prefix is used for subfile
     * 
     * @return true if the prefix is used
     */
    public boolean isPrefixSubName() {
        return prefixSubName;
    }

    public void setPrefixSubName(boolean prefixSubName) {
        this.prefixSubName = prefixSubName;
    }

    /**
     * Get the performance information
     * 
     * @return PerfInfo reference
     */
    public PerfInfo get_perfInfo() {
        return This_perfInfo;
    }

    /**
     * Builds the text only in debug mode. Flags a constructor never sets, such as the JMS kind's
     * delete-before-insert, print as false.
     */
    private void debugInitOptions() {
        if (logger.isDebugEnabled()) {
            StringBuilder dg = new StringBuilder();

            dg.append("DEBUG: MU Occurrence Mode is ");
            if (bMUoccurrence == true)
                dg.append("true");
            else
                dg.append("false");
            dg.append(Define.newLine);

            dg.append("DEBUG: V23 Compatible Mode is ");
            if (bCompatible23 == true)
                dg.append("true");
            else
                dg.append("false");
            dg.append(Define.newLine);

            dg.append("DEBUG: Delete Before Insert Mode is ");
            if (bDeleteBeforeInsert == true)
                dg.append("true");
            else
                dg.append("false");
            dg.append(Define.newLine);

            dg.append("DEBUG: Update To Insert Mode is ");
            if (bUpdateToInsert == true)
                dg.append("true");
            else
                dg.append("false");
            dg.append(Define.newLine);

            dg.append("DEBUG: Keep Empty Value Mode is ");
            if (bKeepEmptyValue == true)
                dg.append("true");
            else
                dg.append("false");
            dg.append(Define.newLine);

            dg.append("DEBUG: User Define Empty Value Mode is ");
            if (bUserDefineEmptyValue == true)
                dg.append("true");
            else
                dg.append("false");
            dg.append(Define.newLine);

            dg.append("DEBUG: Null For Type Decimal Mode is ");
            if (bNullForTypeDecimal == true)
                dg.append("true");
            else
                dg.append("false");
            dg.append(Define.newLine);

            dg.append("DEBUG: Null For Type Float Mode is ");
            if (bNullForTypeFloat == true)
                dg.append("true");
            else
                dg.append("false");
            dg.append(Define.newLine);

            logger.debug(dg.toString());

        }
    }

	private void checkEvaluationExpired() throws Exception {      
		// evaluationStart is static, so all instances share one clock. The first call starts it,
		// and any call after 1000 * 60 * 30 = 1,800,000 ms marks the target expired and throws.
		if (evaluationStart == 0) {
			evaluationStart = System.currentTimeMillis();
		} else if (System.currentTimeMillis() - evaluationStart > 1000 * 60 * 30) {
			LicenseManager.getInstance().get(resName).setEvaluationExpired(true);
			throw new ArtEvaluationExpiredException("Please update the license for target '" + resName + "'.");
		}
	}

	public void setEvaluation(boolean evaluation) {
		this.evaluation = evaluation;
	}

	public void setEvaluationStart(long evaluationStart) {
		// Writes the static field through this, which resets the clock for every instance.
		this.evaluationStart = evaluationStart;
	}

	public static TableMetricsConfig getTableMetric(String target, String table) {

		// Example: target "T" and table "EMP" give the key "T.EMP". The metric is registered under
		// "/table/T.EMP" the first time and returned from the cache afterwards.
		String name = target + "." + table;

		if (!tableMetric.containsKey(name)) {
			TableMetricsConfig metric = new TableMetricsConfig(table, target);
			metric.registerMetrics(metric, "/table/" + name); 
			tableMetric.put(name, metric);
		}

		return tableMetric.get(name);
	}
	
	// anomaly state of the last checked initial state data
	private boolean anomaly = false;
	private String timeStampCache;
	private String anomalyFileName;
	private String anomalyTimestamp;

	/**
	 * Builds the AdabasObjectData a user target receives for one event, in the shape BinaryURBD
	 * gives: "ISN" as Long, an MU field as ArrayList of values, a PE group as ArrayList with one
	 * AdabasObject per occurrence (null where an occurrence is missing).
	 */
	public static class AdabasObjectDataBuilder {
		private TransactionPart trans;
		private Event event;
		private String baseTableName;
		private HashMap<String, FieldType> map;
		private String op;

		public AdabasObjectDataBuilder(TransactionPart trans, Event event, String baseTableName, HashMap<String, FieldType> map, String op) {
			this.trans = trans;
			this.event = event;
			this.baseTableName = baseTableName;
			this.map = map;
			this.op = op;
		}

		public AdabasObjectData build() throws Exception {
			TransactionEnd end = trans.getTransactionEnd();
			// A missing TransactionEnd or an empty DBID gives 0. FNR must be numeric or
			// Integer.parseInt throws.
			int dbid = (end == null || end.getDBID() == null || end.getDBID().isEmpty()) ? 0 : Integer.parseInt(end.getDBID());
			// The after image is always built; Update and Delete also get a before image, and
			// other ops get null.
			boolean before = op.equalsIgnoreCase("Update") || op.equalsIgnoreCase("Delete");
			return new AdabasObjectData(trans.getId(), baseTableName, trans.getSub(), dbid, Integer.parseInt(event.getFNR()),
					image(true), before ? image(false) : null);
		}

		private AdabasObject image(boolean after) throws Exception {
			AdabasObject ao = AdabasObject.newObject();
			if (event.getISN() != null) {
				// The ISN is stored as Long, so a non-numeric ISN throws NumberFormatException.
				ao.putValue("ISN", Long.valueOf(event.getISN()));
			}
			for (FieldAttribute f : event.getField()) {
				// The after image reads Ai and the before image reads Bi, each converted using the
				// field's mapped type.
				Object value = convert(f.getName(), after ? f.getAi() : f.getBi());
				AdabasObject parent = ao;
				if (f.getGname() != null && !f.getGname().isEmpty()) {
					ArrayList<Object> pe = list(ao, f.getGname());
					// A missing index means occurrence 1. Example: ix "3" on an empty group list
					// pads it to [null, null], appends null and then puts a new object at position
					// 3; occurrences never filled stay null.
					int ix = (f.getIx() == null) ? 1 : Integer.parseInt(f.getIx());
					while (pe.size() < ix) {
						pe.add(null);
					}
					if (pe.get(ix - 1) == null) {
						pe.set(ix - 1, AdabasObject.newObject());
					}
					parent = (AdabasObject) pe.get(ix - 1);
				}
				// An MU value is appended to its list, and a null value still creates the list but
				// adds nothing.
				if ("mu".equalsIgnoreCase(f.getAtt())) {
					ArrayList<Object> mu = list(parent, f.getName());
					if (value != null) {
						mu.add(value);
					}
				} else if (!(parent.evaluateValue(f.getName()) instanceof ArrayList)) {
					// an Alias (a Field after BufferExecute) names its group: it keeps the group's list
					parent.putValue(f.getName(), value);
				}
			}
			return ao;
		}

		@SuppressWarnings("unchecked")
		private static ArrayList<Object> list(AdabasObject ao, String name) {
			// Creates an empty list when the name is absent. If a non-list value is already stored
			// there, the cast throws ClassCastException.
			if (ao.evaluateValue(name) == null) {
				ao.putValue(name, new ArrayList<Object>());
			}
			return (ArrayList<Object>) ao.evaluateValue(name);
		}

		/**
		 * A value without a type in the map stays a String.
		 */
		private Object convert(String name, String value) throws Exception {
			// With no map, a null value or an unmapped name, the text is returned as is.
			FieldType type = (map == null || value == null) ? null : map.get(name);
			if (type == null) {
				return value;
			}
			switch (type) {
			case Integer:
				// Integer types go through BigDecimal after trimming. Example: " 42 " gives 42,
				// and "12.7" gives 12 because intValue drops the fraction; empty text throws
				// NumberFormatException.
				return new BigDecimal(value.trim()).intValue();
			case Long:
				return new BigDecimal(value.trim()).longValue();
			case Short:
				return new BigDecimal(value.trim()).shortValue();
			case BigInteger:
				return new BigDecimal(value.trim()).toBigInteger();
			case Float:
				return Float.valueOf(value);
			case Double:
				return Double.valueOf(value);
			case Date:
				// Date expects the yyyy/MM/dd pattern and Time expects yyyy/MM/dd-HH:mm:ss; text
				// in another shape throws ParseException.
				return new SimpleDateFormat("yyyy/MM/dd").parse(value);
			case Time:
				return new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss").parse(value);
			case Byte:
				// Spaces are removed before hex decoding. Example: "0A 1B" decodes to two bytes,
				// and Byte keeps only the first; empty text throws ArrayIndexOutOfBoundsException.
				return DatatypeConverter.parseHexBinary(value.replace(" ", ""))[0];
			case ByteArray:
				return DatatypeConverter.parseHexBinary(value.replace(" ", ""));
			default:
				return value;
			}
		}
	}
}
