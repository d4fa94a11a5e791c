/*
 * Creates, caches and drives the bulk-load pipeline for one stream of binary source messages.
 * getObject keys a static map by source, target, database number and loader-file number, and
 * builds each instance only once. For a database target, the constructor opens UTF-8 writers for
 * control and data files and picks control and data handlers by the type code that getDatabaseType
 * resolves; for a generic target, it wraps a user-defined target instead. Callers announce batches
 * with incProcessCnt and hand them to processData. startLoader then closes the data streams and
 * submits the external loader run to a per-identifier thread pool, and close shuts those pools
 * down.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.config.DatabaseResourceConfig;
import com.zallador.ada.reptor.config.DatabaseResourceFactory;
import com.zallador.ada.reptor.config.GenericResourceConfig;
import com.zallador.ada.reptor.config.GenericResourceFactory;
import com.zallador.ada.reptor.rdbms.DbSupportInfo;
import com.zallador.ada.reptor.rdbms.DbSupportInterface;
import com.zallador.ada.reptor.service.AdabasObjectWrapper;
import com.zallador.ada.reptor.service.GenericTargetManager;
import com.zallador.ada.reptor.service.PerfInfo;
import com.zallador.ada.reptor.service.ReptorC5Urbs;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.source.SourceMessageBinary;
import com.zallador.ada.reptor.util.Define;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Holds one loader per source>target>database>loader-file identifier. It builds a control handler
 * and a data handler for the database type code returned by getDatabaseType.
 */
public class BinaryLoader
{

	private static final Logger logger = LogManager.getLogger(BinaryLoader.class);

	/**
	 * Cache of loaders by identifier; getObject and removeLoader read and change it only under the
	 * class lock of their static synchronized methods.
	 */
	private static HashMap<String, BinaryLoader> loaderMap = new HashMap<String, BinaryLoader>();

	/**
	 * One thread pool per identifier, created lazily by getExecutor and shut down by close.
	 */
	private static HashMap<String, ExecutorService> executor = new HashMap<String, ExecutorService>();

	private IBinDataHandler dataHandler;

	private IBinControlHandler controlHandler;

	private ReptorSQLData sqlData;

	private LoaderCore loader;

	private String dataPath;

	private String controlPath;

	private String time;

	/**
	 * Set to true when the Oracle per-table loader streams data into an already running process;
	 * startLoader then submits nothing.
	 */
	private boolean streamLoader;

	/**
	 * Per-table loader cores, built only for Oracle; when this list is set, startLoader runs its
	 * entries instead of loader.
	 */
	private ArrayList<LoaderCore> loaderList;

	/**
	 * Every writer that createStreamWriter opens, kept so that a failed set-up in the constructor
	 * can close them all.
	 */
	private ArrayList<OutputStreamWriter> openedWriters = new ArrayList<OutputStreamWriter>();

	/**
	 * Raised by incProcessCnt and lowered at the end of each processData call, so it counts
	 * announced batches not yet handled.
	 */
	private volatile int processCnt = 0;

	/**
	 * Cleared only when the target is a user-defined generic target.
	 */
	private boolean executeLoader = true;

	/**
	 * Lookup only: returns null for an identifier that the other getObject has not created yet.
	 */
	public synchronized static BinaryLoader getObject(String identifier) throws Exception
	{
		return loaderMap.get(identifier);
	}

	public synchronized static BinaryLoader getObject(SourceMessageBinary binary) throws Exception
	{
		// E.g. source S, target T, database 12 and loader file 34 give S>T>12>34; a new loader is
		// built and cached only the first time an identifier is seen.
		String identifier = binary.getSourceName() + ">" + binary.getTargetName() + ">" + binary.getDatabaseNumber() + ">"
				+ binary.getLoaderFileNumber();

		if (logger.isDebugEnabled())
		{
			logger.debug("DEBUG: BinaryLoader getObject identifier: " + identifier);
		}

		if (loaderMap.containsKey(identifier))
		{
			return loaderMap.get(identifier);
		}
		else
		{

			BinaryLoader loader = new BinaryLoader(binary);
			loaderMap.put(identifier, loader);
			return loader;
		}
	}

	public synchronized static void removeLoader(String identifier)
	{
		loaderMap.remove(identifier);
	}

	/**
	 * Does its set-up in two passes over the same type code. The first switch builds the control
	 * handler and writes the control file; the second builds the data handler around it, because
	 * the data handlers take the control handler as input. Exceptions inside that block are
	 * printed and not rethrown, so the constructor still returns and getObject caches the
	 * instance.
	 */
	private BinaryLoader(SourceMessageBinary binary) throws Exception
	{
		// A target registered as a generic resource gets no loader files: records go through
		// BinaryLoaderUserTargetWrapper to the user target, and executeLoader turns false.
		GenericResourceConfig genericCfg = (GenericResourceConfig) GenericResourceFactory.getResource(binary.getTargetName());
		if (genericCfg != null)
		{
			this.sqlData = new ReptorSQLData(binary.getTargetName(), genericCfg);
			this.dataHandler = new BinaryLoaderUserTargetWrapper(new GenericTargetManager().getTarget(binary.getTargetName()));
			this.executeLoader = false;
		}
		else
		{
			DatabaseResourceConfig dbCfg = (DatabaseResourceConfig) DatabaseResourceFactory.getResource(binary.getTargetName());
			// A target without a database resource of its own uses the one registered as default.
			if (dbCfg==null)
			{
				dbCfg = (DatabaseResourceConfig) DatabaseResourceFactory.getResource("default");				
			}			
			this.sqlData = new ReptorSQLData(binary.getTargetName(), dbCfg, new PerfInfo());

			HashMap<String, OutputStreamWriter> streamWriter = null;

			// Teradata names its files after the bare file name, while every other type appends
			// the cached timestamp, e.g. EMP becomes EMP_<time>; this base name then feeds every
			// path of the main loader below.
			String filename = getDatabaseType(binary.getTargetName()) == Define.DB_TYPE_TERADATA ? getFilename(binary.getLoaderMetadata().getFileName())
					: getFilenameTime(binary.getLoaderMetadata().getFileName());

			this.dataPath = getDataPath(filename);
			this.controlPath = getControlPath(filename);

			// The main loader core receives all the derived paths; it is the run that startLoader
			// submits when no per-table loader list is built.
			loader = new LoaderCore(this.sqlData);
			loader.setDataFilePath(dataPath);
			loader.setBadFilePath(getBadPath(filename));
			loader.setControlFilePath(controlPath);
			loader.setDiscardFilePath(getDiscardPath(filename));
			loader.setOutFilePath(getOutFilePath(filename));
			loader.setBaseFilePath(getBasePath(filename));
			loader.setLogFilePath(getLogPath(filename));

			try
			{
				// An unknown type leaves controlHandler null, so createControl throws and is
				// caught below. dataHandler then stays null and processData throws for each batch.
				switch (getDatabaseType(binary.getTargetName()))
				{

					case Define.DB_TYPE_SQLSERVER:
						controlHandler = new Bin2SqlLoaderControlHandlerSqlServer(this.sqlData,
								createStreamWriter(this.controlPath), getTime(), LoaderCore.getDummyDataFilePath().toString());
						break;

					case Define.DB_TYPE_ORACLE:
					{
						streamWriter = new HashMap<String, OutputStreamWriter>();

						final String table = binary.getLoaderMetadata().getFileName();
						// Because getTime caches the timestamp, this rebuilds the same path as
						// this.controlPath, with one writer keyed by the file name.
						filename = getControlPath(getFilenameTime(table));
						streamWriter.put(table, createStreamWriter(filename));

						this.controlHandler = new Bin2SqlLoaderControlHandlerOracle(this.sqlData, streamWriter);
					}
						break;

					case Define.DB_TYPE_DB2:
						controlHandler = new Bin2SqlLoaderControlHandlerDb2(sqlData, createStreamWriter(this.controlPath), getTime(),
								LoaderCore.getDummyDataFilePath().toString());
						break;

					case Define.DB_TYPE_TERADATA:
					{
						// Create data stream for all fastload and post proc tables as well as the
						// main processing _ArtPostProc1 table
						streamWriter = new HashMap<String, OutputStreamWriter>();
						for (final String table : binary.getLoaderMetadata().getFieldMap().keySet())
						{
							filename = getFilename(table);
							streamWriter.put(table, createStreamWriter(getDataPath(filename, "mldctl")));
						}
						// The extra _ArtPostProc1 key is added after the field-map tables, so the
						// map holds one more writer than the field map has tables.
						final String table = binary.getLoaderMetadata().getFileName() + "_ArtPostProc1";
						streamWriter.put(table, createStreamWriter(getDataPath(getFilename(table), "mldctl")));

						controlHandler = new Bin2SqlLoaderControlHandlerTeradata(sqlData, loader, streamWriter);
					}
						break;

					case Define.DB_TYPE_POSTGRESQL:
						streamWriter = new HashMap<String, OutputStreamWriter>();
						// PostgreSQL opens its per-table .sql data writers here, during control
						// set-up; the second switch reuses this same map, since nothing reassigns
						// streamWriter in between.
						for (String table : binary.getLoaderMetadata().getFieldMap().keySet())
						{
							filename = getFilenameTime(table);
							streamWriter.put(table, createStreamWriter(getDataPath(filename, "sql")));
						}

						this.controlHandler = new Bin2SqlLoaderControlHandlerPostgresql(sqlData,
								createStreamWriter(controlPath), getTime(), LoaderCore.getDummyDataFilePath().toString(),
								streamWriter);
						break;

					default:
						break;
				}

				// Writes the control content from the loader metadata before any data handler
				// exists; streamLoader and loaderList are reset only after this call returns.
				controlHandler.createControl(binary.getLoaderMetadata());
				streamLoader = false;
				loaderList = null;
				switch (getDatabaseType(binary.getTargetName()))
				{

					case Define.DB_TYPE_SQLSERVER:
						this.dataHandler = new Bin2SqlLoaderDataHandlerSqlServer(
								(Bin2SqlLoaderControlHandlerSqlServer) this.controlHandler, binary.getLoaderMetadata());
						// SQL Server also marks the main loader core to test once; its data
						// handler is built from the control handler and the metadata and takes no
						// writer map of its own.
						loader.setTestOnce(true);
						break;

					case Define.DB_TYPE_ORACLE:
					{
						streamWriter = new HashMap<String, OutputStreamWriter>();
						// Oracle runs a separate per-table loader core with the same timestamped
						// paths, so startLoader submits this list instead of the main loader.
						loaderList = new ArrayList<LoaderCore>();
						final String table = binary.getLoaderMetadata().getFileName();

						filename = getFilenameTime(table);

						LoaderCore tableLoader = new LoaderCore(this.sqlData);
						tableLoader.setDataFilePath(getDataPath(filename));
						tableLoader.setBadFilePath(getBadPath(filename));
						tableLoader.setControlFilePath(getControlPath(filename));
						tableLoader.setDiscardFilePath(getDiscardPath(filename));
						tableLoader.setOutFilePath(getOutFilePath(filename));
						tableLoader.setBaseFilePath(getBasePath(filename));
						tableLoader.setLogFilePath(getLogPath(filename));
						loaderList.add(tableLoader);

						// In stream mode, the loader process starts now and the data handler
						// writes straight into the stream that tableLoader.getWriteProcessStream
						// returns. No .dat file is written then, and streamLoader keeps
						// startLoader from submitting a second run.
						if (!this.sqlData.bISLoaderStream)
						{
							streamWriter.put(table, createStreamWriter(getDataPath(filename)));
						}
						else
						{
							tableLoader.createLoaderProcess();
							streamWriter.put(table, new OutputStreamWriter(tableLoader.getWriteProcessStream(), "utf8"));
							streamLoader = true;
						}
						dataHandler = new Bin2SqlLoaderDataHandlerOracle(controlHandler, binary.getLoaderMetadata(), streamWriter);
					}
						break;

					case Define.DB_TYPE_DB2:
						streamWriter = new HashMap<String, OutputStreamWriter>();
						// DB2 writes one .DEL data file per table of the field map, each name
						// carrying the shared timestamp.
						for (String table : binary.getLoaderMetadata().getFieldMap().keySet())
						{
							filename = getFilenameTime(table);
							streamWriter.put(table, createStreamWriter(getDataPath(filename, "DEL")));
						}
						this.dataHandler = new Bin2SqlLoaderDataHandlerDb2(controlHandler, binary.getLoaderMetadata(), streamWriter);
						break;

					case Define.DB_TYPE_TERADATA:
						streamWriter = new HashMap<String, OutputStreamWriter>();
						// Teradata data files use the .mlddat extension and untimestamped names,
						// matching the .mldctl writers opened in the first switch.
						for (String table : binary.getLoaderMetadata().getFieldMap().keySet())
						{
							filename = getFilename(table);
							streamWriter.put(table, createStreamWriter(getDataPath(filename, "mlddat")));
						}
						this.dataHandler = new Bin2SqlLoaderDataHandlerTeradata(controlHandler, binary.getLoaderMetadata(),
								streamWriter);
						break;

					case Define.DB_TYPE_POSTGRESQL:
						this.dataHandler = new Bin2SqlLoaderDataHandlerPostgresql(this.controlHandler, binary.getLoaderMetadata(),
								streamWriter);
						break;

					default:
						break;
				}
			}
			catch (Exception e)
			{
				// Closes every writer opened so far, including those already handed to handlers,
				// so no file stays open for a loader whose dataHandler remained null.
				e.printStackTrace();
				for (OutputStreamWriter w : openedWriters)
				{
					try
					{
						w.close();
					}
					catch (IOException ce)
					{
					}
				}
			}
		}
	}

	/**
	 * Opens the file for writing from its start, replacing any earlier content, and records the
	 * writer so that the constructor's catch can close it if set-up fails later.
	 */
	private OutputStreamWriter createStreamWriter(String file) throws UnsupportedEncodingException, FileNotFoundException
	{

		OutputStreamWriter w = new OutputStreamWriter(new FileOutputStream(file), "utf8");
		openedWriters.add(w);
		return w;
	}

	/**
	 * The finally block lowers processCnt even when no handler exists or createData throws, so
	 * each incProcessCnt is balanced by exactly one processData call.
	 */
	public synchronized void processData(final ArrayList<AdabasObjectWrapper> list) throws Exception
	{
		try
		{
			if (dataHandler == null)
			{
				throw new IllegalStateException("The loader for target " + sqlData.resName + " could not be set up; its records are not loaded");
			}
			dataHandler.createData(list);
		}
		finally
		{
			processCnt--;
		}
	}

	/**
	 * startLoader calls this first, so the external loader reads data files whose streams are
	 * already closed.
	 */
	public synchronized void endProcessing()
	{
		if (dataHandler != null)
		{
			dataHandler.closeAllStreams();
		}
	}

	/**
	 * Submits nothing in stream mode, because the Oracle stream process already runs. Otherwise,
	 * each per-table loader, or else the main loader, becomes one ExecuteBinaryLoader task on the
	 * pool for identifier. A user-target loader has neither, so it only closes its streams.
	 */
	public synchronized void startLoader(final ReptorC5Urbs.IState is, final String information, String identifier) throws InterruptedException
	{
		endProcessing();
		if (!streamLoader)
		{
			if (loaderList != null)
			{
				for (LoaderCore l : loaderList)
				{
					ExecuteBinaryLoader executer = new ExecuteBinaryLoader(l, is, information);
					getExecutor(identifier).execute(executer);
				}
			}
			else if (loader != null)
			{
				ExecuteBinaryLoader executer = new ExecuteBinaryLoader(loader, is, information);
				getExecutor(identifier).execute(executer);
			}
		}
	}

	/**
	 * Shares one fixed pool per identifier across instances. It locks BinaryLoader.class, the same
	 * monitor as the static synchronized methods, because its callers hold only their instance
	 * lock. It returns null without creating a pool when the SQL data has no database
	 * configuration.
	 */
	private ExecutorService getExecutor(String identifier)
	{
		synchronized (BinaryLoader.class)
		{
			if (executor.containsKey(identifier))
			{
				return executor.get(identifier);
			}
			else
			{
				if (this.sqlData.dbConfig == null)
				{
					return null;
				}
				// The pool size comes from the configured parallel-loader count, raised to at
				// least 1: "4" gives four threads, while "0" or "-2" gives one; a non-numeric
				// value makes parseInt throw NumberFormatException.
				int numberParallelLoader = Integer.parseInt(this.sqlData.dbConfig.DbNumberParallelLoader);
				if (numberParallelLoader < 1)
				{
					numberParallelLoader = 1;
				}

				ExecutorService service = Executors.newFixedThreadPool(numberParallelLoader);
				executor.put(identifier, service);
				return service;
			}
		}
	}

	/**
	 * Resolves the type code by loading a support class named after the database name and asking
	 * that class. Any Throwable on the way, such as an unknown class or an empty name that makes
	 * substring throw, yields 0.
	 */
	private int getDatabaseType(String targetName)
	{
		int databaseType = 0;
		try
		{
			DbSupportInfo dbSupportInfo = new DbSupportInfo(targetName);

			String databaseTypeName = dbSupportInfo.getDBName();

			// CAPITALIZE THE FIRST CHARACTER ONLY
			String nOne = databaseTypeName.substring(0, 1).toUpperCase();
			String nRst = databaseTypeName.substring(1).toLowerCase();
			String sNam = nOne + nRst;

			// E.g. a reported name ORACLE becomes Oracle, which loads DbSupportImplOracle.
			String cName = "com.zallador.ada.reptor.rdbms.DbSupportImpl" + sNam;
			Class<?> cLoad = Class.forName(cName);

			Constructor<?>[] conns = cLoad.getConstructors();
			Object[] parms = new Object[0];
			// Calls the first constructor that getConstructors returns, with no arguments; if that
			// constructor needs arguments, the call throws and the method returns 0.
			Object mys = conns[0].newInstance(parms);
			DbSupportInterface DBSupport = (DbSupportInterface) mys;

			databaseType = DBSupport.getDbType();

		}
		catch (Throwable e)
		{

		}
		return databaseType;
	}

	/**
	 * Concatenates the loader-file prefix and filename with no separator added, then adds an
	 * extension by sqlData.DB_TYPE. PostgreSQL, SQL Server and DB2 get .sh when Define.fileSep is
	 * a slash and .bat otherwise; Teradata gets .mldctl, and every other type gets .ctl.
	 */
	private String getControlPath(String filename)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(LoaderCore.getDummyDataFilePath());
		sb.append(filename);

		switch (this.sqlData.DB_TYPE)
		{
			case Define.DB_TYPE_POSTGRESQL:
			case Define.DB_TYPE_SQLSERVER:
			case Define.DB_TYPE_DB2:

				if (Define.fileSep.compareTo("/") == 0)
				{
					sb.append(".sh");
					break;
				}
				else
				{
					sb.append(".bat");
					break;
				}

			case Define.DB_TYPE_TERADATA:
				sb.append(".mldctl");
				break;

			default:
				sb.append(".ctl");
				break;

		}

		return sb.toString();
	}

	/**
	 * Uses the same prefix concatenation; e.g. filename EMP_<time> with extension DEL gives prefix
	 * + EMP_<time>.DEL. The one-argument form uses dat.
	 */
	private String getDataPath(String filename, String extension)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(LoaderCore.getDummyDataFilePath());
		sb.append(filename).append(".").append(extension);
		return sb.toString();
	}

	private String getDataPath(String filename)
	{
		return getDataPath(filename, "dat");
	}

	private String getBadPath(String filename)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(LoaderCore.getDummyDataFilePath());
		sb.append(filename).append(".bad");
		return sb.toString();
	}

	private String getDiscardPath(String filename)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(LoaderCore.getDummyDataFilePath());
		sb.append(filename).append(".dis");
		return sb.toString();
	}

	public String getOutFilePath(String filename)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(LoaderCore.getDummyDataFilePath());
		sb.append(filename).append(".out");
		return sb.toString();
	}

	private String getBasePath(String filename)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(LoaderCore.getDummyDataFilePath());
		sb.append(filename);
		return sb.toString();
	}

	public String getLogPath(String filename)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(LoaderCore.getDummyDataFilePath());
		sb.append(filename).append(".log");
		return sb.toString();
	}

	/**
	 * Appends an underscore and the cached timestamp, so all files of one loader share a suffix.
	 * For Teradata and SQL Server with hyphen conversion on, the result also goes through
	 * Define.hyphenToUnderscore.
	 */
	private String getFilenameTime(String tableName)
	{
		StringBuilder sb = new StringBuilder();
		sb.append(tableName);
		sb.append("_").append(getTime());
		String baseTableFileName = sb.toString();

		if ((sqlData.DB_TYPE == Define.DB_TYPE_TERADATA || sqlData.DB_TYPE == Define.DB_TYPE_SQLSERVER) && sqlData.bHyphenConvert)
			baseTableFileName = Define.hyphenToUnderscore(baseTableFileName);

		return baseTableFileName;
	}

	/**
	 * Works like getFilenameTime but adds no timestamp; the Teradata paths use it.
	 */
	private String getFilename(String tableName)
	{
		String baseTableFileName = tableName;

		if ((sqlData.DB_TYPE == Define.DB_TYPE_TERADATA || sqlData.DB_TYPE == Define.DB_TYPE_SQLSERVER) && sqlData.bHyphenConvert)
			baseTableFileName = Define.hyphenToUnderscore(baseTableFileName);

		return baseTableFileName;
	}

	/**
	 * Reads the clock only on the first call and caches the value, so every file name of this
	 * loader carries the same time.
	 */
	private String getTime()
	{
		if (this.time == null)
			this.time = Define.nowDateTimeMill();
		return time;
	}

	/**
	 * Synchronized like processData, so increments and decrements on the same instance do not
	 * interleave.
	 */
	public synchronized void incProcessCnt()
	{
		processCnt++;
	}

	public int getProcessCnt()
	{
		return processCnt;
	}

	/**
	 * Calls shutdown on every pool, which still lets already submitted loader runs finish.
	 */
	public static void close()
	{
		if (executor != null)
		{
			for (ExecutorService service : executor.values())
			{
				service.shutdown();
			}
		}
	}

	/**
	 * Returns false only for loaders built around a user-defined target, which have no external
	 * loader run.
	 */
	public boolean isExecuteLoader()
	{
		return executeLoader;
	}
}
