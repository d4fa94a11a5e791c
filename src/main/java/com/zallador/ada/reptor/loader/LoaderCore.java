/*
 * Launches and supervises an external bulk-load command for SQL Server, Oracle, DB2, Teradata or
 * PostgreSQL, configured from a ReptorSQLData object. The full constructor copies the loader
 * settings and picks a matching XsltWorker. For some database types it also runs a one-off test
 * launch: the console output goes to an out file, and a zero exit code marks the loader usable.
 * createLoaderProcess builds the per-database command line, environment and working directory,
 * starts the process, and optionally exposes its stdin as writeProcessStream. The XsltWorker runs
 * on its own thread, created on demand by getSqlLoader, while the testOnce and testMode flags
 * decide whether a launch is a probe or a real load.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.common.physics.StringFx;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.ReptorC5Urbs;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.servlets.ARTServletSource;
import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.TestHandler;
import com.zallador.ada.reptor.util.XMLWebDavUtility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * loaderStatus and writeProcessStream are read and written under the obj lock; the other fields
 * are used without locking.
 */
public class LoaderCore {

	final private static Logger logger = LogManager.getLogger(LoaderCore.class);
	/**
	 * Sentinel exit code used before any process result is known; because it is non-zero, a test
	 * run that never gets an exit code counts as failed.
	 */
	final public int dummyExitValue=-12345;
	/**
	 * Result of init: NOTSUPPORT for an unknown database type, which makes the second constructor
	 * throw; HASERROR for bad settings or a failed test; NOPROBLEM otherwise.
	 */
	public enum INITSTATUS {NOTSUPPORT, HASERROR, NOPROBLEM};

	private boolean loaderStatus;
	private String cmdPath;
	private String cmdArgs;
	private String userName;
	private String password;
	private String service;
	private String envFilePath;
	private String badFilePath;
	private String discardFilePath;
	private String sTableName;
	private Process loaderProcess = null;
	private XsltWorker xsltWorker;
	private int databaseType;
	private int exitValue;
	private SqlLoader sqlLoader;
	private OutputStream writeProcessStream;
	/**
	 * Set after the first successful test launch; testLoaderProcess then returns at once, and for
	 * SQL Server createLoaderProcess switches from the version probe to running the control
	 * script.
	 */
	private boolean testOnce;

	private String controlFilePath;
	private String dataFilePath;
	private String outFilePath;
	private String baseFilePath;
	private String logFilePath;
	private boolean useStream;
	private Thread xsltThread;
	/**
	 * While true, a PostgreSQL launch only asks for the version and clears the flag; it also gates
	 * the chmod step for control scripts.
	 */
	private boolean testMode;
	//--------------------
	private Object obj = new Object();
	private ReptorSQLData sqldata= null;
	private String sPrefix= null;
	private String sSubscription= null;
	/**
	 * Tab-indented, newline-separated display form of the last command line, with the Oracle
	 * password masked; filled by createLoaderProcess.
	 */
	public String cmdstr;
	private XMLWebDavUtility webdav=null;
	private ReptorC5Urbs.IState iState=null;
	
	/**
	 * Lightweight setup that copies the loader settings and creates the XsltWorker without
	 * resetting state or running a test launch; a missing worker is only logged, so xsltWorker can
	 * stay null.
	 */
	public LoaderCore(ReptorSQLData sqldata){
		this.sqldata = sqldata;  
		setLoaderStatus(sqldata.bISLoader);
		setCmdPath(sqldata.sISLoaderPath);
		setService(sqldata.sISLoaderService); 
		setEnvFilePath(sqldata.sISLoaderEnvironment);
		setCmdArgs(sqldata.sISLoaderOptions);
		setUserName(sqldata.userName);
		setPassword(sqldata.getPassword());
		setUseStream(sqldata.bISLoaderStream); 
		setDatabaseType(sqldata.DB_TYPE);
		XsltWorker xsltWorker = createXsltWorker(); 
		if (xsltWorker == null) {
			logger.error(MessageManager.getMessage("Sqlldr.Xsltworker"));
		} else {
			setXsltWorker(xsltWorker); 
		}
	}

	/**
	 * Full setup through init, which may run a test launch. Only NOTSUPPORT throws; HASERROR
	 * leaves the object built with getLoaderStatus() returning false.
	 */
	public LoaderCore(boolean testMode, boolean useStream, ReptorSQLData sqldata, ReptorC5Urbs.IState iState) throws Exception { 

		this.sqldata = sqldata;  
		// Streaming is taken from sqldata here and read again from sqldata inside init.
		this.useStream = sqldata.bISLoaderStream; 
		this.iState = iState;
		setDatabaseType(sqldata.DB_TYPE); 
		loaderStatus = true;
		INITSTATUS initStatus = init(testMode, useStream);
		if (initStatus == INITSTATUS.NOTSUPPORT) throw new Exception("ART1001X: Database Loader is not supported");
	}

	public boolean getLoaderStatus() {
		synchronized(obj) {
			return (loaderStatus);
		}
	}

	/**
	 * Takes both the instance monitor and obj, while readers take only obj.
	 */
	public synchronized void setLoaderStatus(boolean loaderStatus) {
		synchronized(obj) {
			this.loaderStatus = loaderStatus;
		}
	}

	public String getCmdPath() {
		return (cmdPath);
	}

	public void setCmdPath(String cmdPath) {
		this.cmdPath = cmdPath;
	}

	public Process getLoaderProcess() {
		return (loaderProcess);
	}

	public void setLoaderProcess(Process loaderProcess) {
		this.loaderProcess = loaderProcess;
	}

	public String getCmdArgs() {
		return (cmdArgs);
	}

	public void setCmdArgs(String cmdArgs) {
		this.cmdArgs = cmdArgs;
	}

	public void setEnvFilePath(String envFilePath) {
		this.envFilePath = envFilePath;
	}

	public String getEnvFilePath() {
		return (envFilePath);
	}

	public String getUserName() {
		return (userName);
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return(password);
	}

	/**
	 * A value that StringFx.isStringFx accepts is replaced by the result of StringFx.purify before
	 * it is stored, so getPassword returns the processed form that goes on the Oracle command
	 * line.
	 */
	public void setPassword(String password) { 
		if (StringFx.isStringFx(password))
			password = StringFx.purify(password);
		this.password = password;
	}

	public String getService() {
		return (service);
	}

	public void setService(String service) {
		this.service = service;
	} 

	/**
	 * On first use this falls back to the worker's log path and caches it, so xsltWorker must be
	 * set whenever no path has been assigned.
	 */
	public String getLogFilePath() {
		if (logFilePath == null)
		{
			logFilePath = xsltWorker.getLogPath();
		}
		return (logFilePath);
	}

	public void setLogFilePath(String logFilePath) {
		this.logFilePath = logFilePath;
	} 

	public void setXsltWorker(XsltWorker xsltWorker) {
		this.xsltWorker = xsltWorker;
	}

	public XsltWorker getXsltWorker() {
		return(xsltWorker);
	}

	public int getDatabaseType() {
		return(databaseType);
	}

	public int getExitValue() {
		return(exitValue);
	}

	public void setExitValue(int exitValue) {
		this.exitValue = exitValue;
	}

	public void setDatabaseType(int databaseType) {
		this.databaseType = databaseType;
	}

	public String getBadFilePath() {
		return(badFilePath);
	}

	public void setBadFilePath(String badFilePath) {
		this.badFilePath = badFilePath;
	}

	public String getDiscardFilePath() {
		return(discardFilePath);
	}

	public void setDiscardFilePath(String discardFilePath) {
		this.discardFilePath = discardFilePath;
	}

	public void setBaseFilePath(String baseFilePath) {
		this.baseFilePath = baseFilePath;
	}

	public OutputStream getWriteProcessStream() {
		synchronized(obj) {
			return (writeProcessStream);
		}
	}

	public void setWriteProcessStream(OutputStream writeProcessStream) {
		synchronized(obj) {
			this.writeProcessStream = writeProcessStream;
		}
	}

	public String getControlFilePath() {
		return(controlFilePath);
	}

	public void setControlFilePath(String controlFilePath) {
		this.controlFilePath = controlFilePath;
	}

	public String getDataFilePath() {
		return(dataFilePath);
	}

	public void setDataFilePath(String dataFilePath) {
		this.dataFilePath = dataFilePath;
	}

	public void setOutFilePath(String outFilePath) {
		this.outFilePath = outFilePath;
	}

	public String getOutFilePath() {
		return(outFilePath);
	} 

	public String getBaseFilePath() {
		return(baseFilePath);
	}

	/**
	 * With stop true this only returns the current SqlLoader. Otherwise it first starts a new XSLT
	 * worker thread if none exists or the last one has ended, so each non-stop call leaves a
	 * worker thread running.
	 */
	public SqlLoader getSqlLoader(boolean stop) {
		if (stop) return(sqlLoader);

		Thread th = getXsltThread();
		if (th == null || !th.isAlive()) createXSLTThread();

		return(sqlLoader);
	}

	public void setSqlLoader(SqlLoader sqlLoader) {
		this.sqlLoader = sqlLoader;
	}

	public void setUseStream(boolean b) {
		useStream = b;
	}

	public boolean getUseStream() {
		return(useStream);
	}

	public void setXsltThread(Thread t) {
		xsltThread = t;
	}

	public Thread getXsltThread() {
		return(xsltThread);
	}

	public boolean getTestMode() {
		return(testMode);
	}

	public void setTestMode(boolean testMode) {
		this.testMode = testMode;
	}

	/**
	 * Builds catalina.base, then the class path, then a trailing separator; without the
	 * catalina.base property the prefix is empty.
	 */
	private StringBuffer getDummyControlFilePath() {

		StringBuffer sb=null;

		if (System.getProperty("catalina.base") != null)
		{
			sb = new StringBuffer(System.getProperty("catalina.base"));
		} else {
			sb = new StringBuffer();
		}
		sb.append(Define.get_class_path());
		if (Define.fileSep.compareTo("/") == 0)
		{
			sb.append("/");
		} else {
			sb.append("\\");
		}
		return (sb);
	}

	/**
	 * The dummy file names are used only by the test launch in testLoaderProcess.
	 */
	private String getDummyControlFileName() {

		StringBuffer sb = getDummyControlFilePath();

		sb.append(xsltWorker.getDummyControlFileName());

		return(sb.toString());
	}
	/**
	 * Same prefix rule as getDummyControlFilePath but under the logs path; it is public and
	 * static, so it can be called without an instance.
	 */
	public static StringBuffer getDummyDataFilePath() {

		StringBuffer sb=null;

		if (System.getProperty("catalina.base") != null)
		{
			sb = new StringBuffer(System.getProperty("catalina.base"));
		} else {
			sb = new StringBuffer();
		}
		sb.append(Define.get_logs_path());
		if (Define.fileSep.compareTo("/") == 0)
		{
			sb.append("/");
		} else {
			sb.append("\\");
		}

		return (sb);
	}

	/**
	 * The log, bad, discard and out dummy names all share this logs-directory prefix and differ
	 * only by the name the worker supplies.
	 */
	private String getDummyLogFileName() {

		StringBuffer sb = getDummyDataFilePath();

		sb.append(xsltWorker.getDummyLogFileName());

		return(sb.toString());
	}

	private String getDummyBadFileName() {

		StringBuffer sb = getDummyDataFilePath();   
		sb.append(xsltWorker.getDummyBadFileName()); 
		return(sb.toString());
	} 

	private String getDummyDiscardFileName() {
		StringBuffer sb = getDummyDataFilePath();   
		sb.append(xsltWorker.getDummyDiscardFileName()); 
		return(sb.toString());
	} 

	private String getDummyOutFileName() {
		StringBuffer sb = getDummyDataFilePath();  
		sb.append(xsltWorker.getDummyOutFileName()); 
		return(sb.toString());
	}

	/**
	 * Returns the WebDAV folder under catalina.base, using forward slashes when Define.fileSep is
	 * "/" and backslashes otherwise; the result always ends with a separator.
	 */
	public String getWebDavXMLPath()
	{
		StringBuffer sb = null;

		if (System.getProperty("catalina.base") != null)
		{
			sb = new StringBuffer(System.getProperty("catalina.base"));
		} else {
			sb = new StringBuffer();
		}
		if (Define.fileSep.compareTo("/") == 0)
		{
			sb.append("/webapps/webdav/ADABASReplicator/");
		} else {
			sb.append("\\webapps\\webdav\\ADABASReplicator\\");
		} 

		return(sb.toString());
	}

	/**
	 * Runs the loader once with the dummy files to check that it starts and exits with code 0. On
	 * success it sets testOnce, so later calls return true without launching again.
	 */
	private boolean testLoaderProcess() {
		// test handler mode 2 skips the loader test
		if (ARTServletSource.testHandler != null)  
			if (ARTServletSource.testHandler.getMode()==TestHandler.MODE_CHECK) 
				return true;
		
		// testOnce only becomes true after a success, so this returns true.
		if (testOnce) return(testOnce);

		boolean   bReturn = false;
		String    ctlFileName = getDummyControlFileName();
		String    logFileName = getDummyLogFileName();
		String    badFileName = getDummyBadFileName();
		String    discardFileName = getDummyDiscardFileName();
		String    outFileName = getDummyOutFileName();


		// A null name is only logged and the previous path is kept; the launch is still attempted.
		if (ctlFileName == null) { 
			logger.error(MessageManager.getMessage("Sqlldr.Controlerr"));
		} else {
			setControlFilePath(ctlFileName);
		}

		if (logFileName == null) {
			logger.error(MessageManager.getMessage("Sqlldr.Logerr"));
		} else {
			setLogFilePath(logFileName);
		}

		if (badFileName == null) {
			logger.error(MessageManager.getMessage("Sqlldr.Baderr"));
		} else {
			setBadFilePath(badFileName);
		}

		if (discardFileName == null) {
			logger.error(MessageManager.getMessage("Sqlldr.Discerr"));
		} else {
			setDiscardFilePath(discardFileName);
		}

		if (outFileName == null) {
			logger.error(MessageManager.getMessage("Sqlldr.Outerr"));
		} else {
			setOutFilePath(outFileName);
		}

		// Start the ISQL Loader process for this table
		bReturn = createLoaderProcess();
		if (!bReturn)
		{
			logger.error(MessageManager.getMessage("Sqlldr.Loaderr"));
			return(bReturn);
		}

		// process is null only if createLoaderProcess stored none; exitValue then stays at the
		// sentinel and the test fails.
		Process process = getLoaderProcess();
		int     exitValue = dummyExitValue;
		if (process != null) {
			BufferedInputStream is = null;
			OutputStream out = null;
			try {

				is = new BufferedInputStream(process.getInputStream());
				// Copies the loader's merged stdout and stderr to the out file in 1 KB chunks
				// until end of stream, so the pipe is drained before waitFor blocks.
				byte[] buf = new byte[1024];
				int len;
				String filePath = getOutFilePath();
				if (logger.isDebugEnabled())
				{
					logger.debug("DEBUG: write process output to file: " + filePath);
				}
				out = new FileOutputStream(filePath);
				while ((len = is.read(buf)) > 0)
				{
					out.write(buf, 0, len);
				}
				is.close();
				out.flush();
				out.close(); 

				// wait for the process to finish
				exitValue = process.waitFor();

			} catch (Exception ex) {
				logger.error(MessageManager.getMessage("Sqlldr.Exception"));
				logger.error(MessageManager.getMessage("System.Stack",new Object[]{Define.stackTraceToString(ex)})); 
				// If reading or waiting failed, exitValue() still returns the code of a process
				// that has ended; for a process still running it throws and the sentinel remains.
				try {
					exitValue = process.exitValue();
				} catch(Exception ex1) {
					logger.error(MessageManager.getMessage("Sqlldr.Exception"));
					logger.error(MessageManager.getMessage("System.Stack",new Object[]{Define.stackTraceToString(ex1)})); 
				}
			} finally {
				try { if (out != null) out.close(); } catch (Exception ignore) { }
				try { if (is != null) is.close(); } catch (Exception ignore) { }
			}

		}

		// Example: a probe that exits with 1 logs Sqlldr.Testno with 1 and returns false, leaving
		// testOnce false so the next call tests again.
		if (exitValue == 0) 
		{
			if (logger.isInfoEnabled())
				logger.info(MessageManager.getMessage("Sqlldr.Testok"));
			bReturn = true;
			testOnce = true;
		} else {
			logger.error(MessageManager.getMessage("Sqlldr.Testno", new Object[]{Integer.valueOf(exitValue)}));
			bReturn = false;
		}
		return(bReturn);
	} 

	/**
	 * Clears the per-run paths and the process handle, turns streaming off, sets testMode back to
	 * true and restores the sentinel exit code. logFilePath, outFilePath and the copied settings
	 * stay as they are, and the method always returns true.
	 */
	private boolean reset() {
		boolean   bReturn = true;

		controlFilePath = null;
		dataFilePath    = null; 
		badFilePath     = null;
		discardFilePath = null;
		useStream       = false;
		xsltThread      = null;
		testMode        = true;
		loaderProcess   = null;
		sqlLoader       = null;
		setWriteProcessStream(null);
		exitValue     = dummyExitValue;

		return(bReturn);
	} 

	/**
	 * Resets run state, fixes test behaviour by database type, reloads settings from sqldata and
	 * creates the worker. On the paths that reach the end, the loader status is set to the overall
	 * success flag.
	 */
	private INITSTATUS init(boolean testMode, boolean useStreaming) {

		INITSTATUS initStatus = INITSTATUS.NOPROBLEM;
		boolean   bRunFirstTest = true;
		boolean   bReturn = false;
		testOnce = false;

		reset();

		// DB2 and Teradata skip the test launch and clear testMode. SQL Server tests with testMode
		// off, and PostgreSQL tests with testMode on, so its test is a version probe. Oracle keeps
		// the defaults from reset and tests with testMode true.
		switch(getDatabaseType()) { 
		case Define.DB_TYPE_DB2: // DB2
			bRunFirstTest = false;
			this.testMode = false;
			break;
		case Define.DB_TYPE_ORACLE: // Oracle
			break;
		case Define.DB_TYPE_POSTGRESQL: // PostgreSQL
			bRunFirstTest = true;
			this.testMode = true;
			break;
		case Define.DB_TYPE_SQLSERVER: // SQL Server
			this.testMode = false;
			break;
		case Define.DB_TYPE_TERADATA: // Teradata
			bRunFirstTest = false;
			this.testMode = false;
			break;
		default:
			initStatus = INITSTATUS.NOTSUPPORT;
			return(initStatus);
		}

		try {
			// get data
			setLoaderStatus(sqldata.bISLoader);
			setCmdPath(sqldata.sISLoaderPath);
			setService(sqldata.sISLoaderService); 
			setEnvFilePath(sqldata.sISLoaderEnvironment);
			setCmdArgs(sqldata.sISLoaderOptions);
			setUserName(sqldata.userName);
			setPassword(sqldata.getPassword());
			setUseStream(sqldata.bISLoaderStream);

			// Status, command path, user name and password must all be set; otherwise the
			// parameters are logged with the password shown only as xxxxxx or null.
			if (getLoaderStatus() && getCmdPath() != null && getUserName() != null &&
					getPassword() != null)  {

				// Create the correct XsltProcessor
				XsltWorker xsltWorker = createXsltWorker(); 
				if (xsltWorker == null) {
					logger.error(MessageManager.getMessage("Sqlldr.Xsltworker"));
					initStatus = INITSTATUS.HASERROR;
					return(initStatus);
				} else {
					setXsltWorker(xsltWorker); 
				}
				// Because testOnce and testMode are still in their initial state, the test is a
				// "-v" run for SQL Server and a "-V" run for PostgreSQL; for Oracle it is a full
				// run with the dummy files.
				if (bRunFirstTest) {
					// first time test
					bReturn = testLoaderProcess();
					if (bReturn)
						initStatus = INITSTATUS.NOPROBLEM;
					else
						initStatus = INITSTATUS.HASERROR;
				} else {
					initStatus = INITSTATUS.NOPROBLEM;
					bReturn = true;
				}
			} else { 
				StringBuffer sb = new StringBuffer();
				sb.append("ART1009E: Loader: Initial Loader Parameters are not correct.");
				sb.append(Define.newLine);
				sb.append("               Status    : ").append(getLoaderStatus()? "true":"false").append(Define.newLine);
				sb.append("               Command   : ").append(getCmdPath()).append(Define.newLine);
				sb.append("               User Name : ").append(getUserName()).append(Define.newLine);
				sb.append("               Password  : ").append(getPassword() == null ? "null" : "xxxxxx").append(Define.newLine);
				sb.append("               Service   : ").append(getService()).append(Define.newLine);
				logger.error(sb.toString());
				initStatus = INITSTATUS.HASERROR;
				bReturn = false;
			} 
		} catch (Exception ex) {
			// The exception goes to standard error rather than the logger, and the status becomes
			// HASERROR.
			ex.printStackTrace();
			bReturn = false;
			initStatus = INITSTATUS.HASERROR;
		}
		setLoaderStatus(bReturn);

		return(initStatus);
	}

	/**
	 * Loads a Java properties file named by the environment path setting and copies every entry
	 * into env. An empty or unset path adds nothing, and a read failure is logged without stopping
	 * the launch. Because this runs after addEnv is merged, a file entry overrides a built-in
	 * variable of the same name.
	 */
	private void setupEnvironmentVariables(Map<String, String> env) {

		String path = getEnvFilePath();

		if (path == null || path.length() == 0)
		{
			return;
		} 

		try {
			FileInputStream f = new FileInputStream(path);
			Properties prop = new Properties();
			try {
				prop.load(f);
			} finally {
				f.close();
			}

			Enumeration<?> e = prop.propertyNames();
			while (e.hasMoreElements()) 
			{
				String  s = (String)e.nextElement();
				env.put(s, prop.getProperty(s));
				if (logger.isDebugEnabled())
				{
					logger.debug("DEBUG: add environment variable \'"+ s + "\' with value \'" + prop.getProperty(s)+"\'");
				}
			}
		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("Sqlldr.Enverr",new Object[]{path}));
			logger.error(MessageManager.getMessage("System.Stack",new Object[]{Define.stackTraceToString(ex)}));
		} 

	}

	/**
	 * Decides the extra Oracle arguments. When ctlPath ends exactly in the worker's base name plus
	 * ".ctl", the options are split on spaces and passed unchanged, and null options give null.
	 * For any other control file, DIRECT=TRUE is guaranteed: it is appended unless the options
	 * already contain it in any letter case.
	 */
	private List<String> appendOracleCmdArgs(String cmdArgs, String ctlPath) {
		String directUsage="DIRECT=TRUE";
		List<String> cmds = null;
		boolean useCmdArgs = false;

		String baseFileName = xsltWorker.getBaseFileName();
		int lastIndex = ctlPath.lastIndexOf(baseFileName);
		if (logger.isDebugEnabled()) logger.debug("DEBUG: baseFileName: " + baseFileName + ", ctlPath: "+ctlPath+", lastIndex: "+lastIndex);

		// Example: base name "load" and ctlPath ".../load.ctl" give s "load.ctl", which equals ss,
		// so the options pass as is; ".../load_T1.ctl" gives "load_T1.ctl" and switches on
		// useCmdArgs.
		if (lastIndex != -1)
		{
			String s = ctlPath.substring(lastIndex);
			String ss = baseFileName+".ctl";
			if (logger.isDebugEnabled()) logger.debug("DEBUG: s: "+s+", ss: "+ ss);
			if (s.compareTo(ss)!=0) useCmdArgs = true;
		} else useCmdArgs= true;

		if (useCmdArgs)
		{
			if (cmdArgs != null && cmdArgs.length() > 0) {

				if (logger.isDebugEnabled()) logger.debug("cmdArgs:>>>"+cmdArgs+"<<<");
				String upper = cmdArgs.toUpperCase();
				int haveIt = upper.indexOf(directUsage);
				// Example: "ROWS=500  BINDSIZE=1" splits into ROWS=500, an empty token and
				// BINDSIZE=1; the empty one is dropped and DIRECT=TRUE is added. "rows=500
				// direct=true" is matched through the upper-case copy, so nothing is added.
				if (haveIt == -1)
				{
					String[] cs = cmdArgs.split(" ");
					if (cs.length > 0) {
						cmds = new ArrayList<String>();
						for (String  s:cs) {
							if (s != null && s.length()> 0) cmds.add(s);
						}
						cmds.add(directUsage);
					}
				} else
				{
					cmds = new ArrayList<String>();
					for (String s : cmdArgs.split(" ")) {
						if (s.length() > 0) cmds.add(s);
					}
				}
			} else
			{
				cmds = new ArrayList<String>();
				cmds.add(directUsage); 
			}
		}
		else if (cmdArgs != null)
		{
			// take cmdArgs "just as is"
			String[] cs = cmdArgs.split(" ");
			// Tokens here may include empty strings from repeated spaces; stripOutEmptyOne removes
			// them later in createLoaderProcess.
			if (cs.length > 0) {
				cmds= Arrays.asList(cs);
			}  
		}
		StringBuilder sb = new StringBuilder();
		sb.append("appendOracleCmdArgs::commands").append(Define.newLine ); 

		if (cmds != null)
		{
			for (String s:cmds) 
				sb.append(">>>").append(s).append("<<<").append(Define.newLine);
		} else sb.append("***EMPTY COMMANDS***").append(Define.newLine);


		if (logger.isDebugEnabled()) logger.debug(sb.toString());
		return(cmds);
	}

	/**
	 * Works in two passes: first it counts the entries that are non-null, non-empty and not
	 * exactly Define.newLine, then it copies them in order into an array of that size. Example:
	 * {"a", "", null, "b"} becomes {"a", "b"}.
	 */
	private String[] stripOutEmptyOne(String[]cmdList) { 
		int size=0;   
		for (String s: cmdList)
		{ 
			if (s != null && s.length() > 0 && s.compareTo(Define.newLine) != 0)  
				size+=1;        
		}  

		String[] newCmdList = new String[size];
		size=0;

		for (String s: cmdList)
		{
			if (s != null && s.length() > 0 && s.compareTo(Define.newLine)!=0) 
				newCmdList[size++] = s;    
		}

		return(newCmdList);
	}
	/**
	 * Builds the command list for the configured database type, plus a display list that matches
	 * it except for Oracle, where the password is masked. It then adds extra environment variables
	 * and a working directory and starts the process with stderr merged into stdout. It returns
	 * false if anything throws, leaving the previous process handle in place.
	 */
	public boolean createLoaderProcess() {
		boolean       bReturn = false;
		StringBuffer  sb = new StringBuffer();
		StringBuffer  sb1 = new StringBuffer();
		List<String>  commands = new ArrayList<String>();
		List<String>  commandsUnix = new ArrayList<String>();
		List<String>  displayCmds = new ArrayList<String>(); 
		String        service = getService();
		String        cmdPath = getCmdPath();
		String        ctlPath = getControlFilePath();
		String        dataPath = getDataFilePath();
		String        badPath = getBadFilePath();
		String        discardPath = getDiscardFilePath();
		String        cmdArgs = getCmdArgs();
		String        workingDirectory=null;
		String        logPath = getLogFilePath(); 
		boolean       bWorkingDir = true;
		boolean       thisIsWindows=true;

		try {
			// Windows is assumed unless the file separator is "/"; this choice drives the quoting
			// of the command and of the Oracle path arguments.
			if (Define.fileSep.compareTo("/") == 0)
				thisIsWindows = false;

			if (thisIsWindows) {
				// Put quote around the command to convert spaces
				sb.append("\"").append(cmdPath).append("\""); 
				commands.add(sb.toString());
				displayCmds.add(sb.toString());
				sb = new StringBuffer();
			} else {   
				commands.add(cmdPath);
				displayCmds.add(cmdPath);
			}
			HashMap<String, String> addEnv =  new HashMap<String,String>();
			// Add command args
			switch (getDatabaseType()) {
			// SQL Server never streams: streaming is forced off with a warning.
			case Define.DB_TYPE_SQLSERVER: // SQL Server
				if (getUseStream()) {
					logger.warn(MessageManager.getMessage("Sqlldr.CannotStream"));
					setUseStream(false);
				}
				// testOnce flips this branch. Until a test has succeeded, the loader is only asked
				// for its version ("-v"). Afterwards the generated control script is run through
				// the shell with the argument "runloader", with the password in ARTPASSWORD.
				if (!testOnce) {
					commands.add("-v");
				} else {
					// run the generated control script
					addEnv.put("ARTPASSWORD", String.valueOf(sqldata.getPassword()));
					// The command list is replaced, so cmdPath is dropped and only the shell and
					// the script run.
					commands = new ArrayList<String>();
					if (Define.isUnix()) {
						commands.add("/bin/sh");
						commands.add("-c");
						commands.add("\"" + getControlFilePath() + "\" runloader");
					} else {
						commands.add("CMD");
						commands.add("/C");
						commands.add("\"" + getControlFilePath() + "\"");
						commands.add("runloader");
					}
				}
				displayCmds = new ArrayList<String>();
				displayCmds.addAll(commands);
				break;
			case Define.DB_TYPE_ORACLE: // Oracle
				// The real list carries userid=user/password[@service], while the display list
				// gets the same text with xxxxxx in place of the password, so cmdstr shows only
				// the mask. Example: user "art" and service "ORCL" display userid=art/xxxxxx@ORCL.
				sb.append("userid=").append(getUserName()).append("/"); 
				sb1.append(sb); 
				sb.append(getPassword());
				sb1.append("xxxxxx");
				if (service != null && service.length() > 0) {
					sb.append("@").append(service);
					sb1.append("@").append(service);
				}
				commands.add(sb.toString());
				sb= new StringBuffer();
				displayCmds.add(sb1.toString());
				sb1= new StringBuffer();
				if (ctlPath != null) {
					
					
					// On Unix the paths go unquoted; on Windows each path is wrapped in single
					// quotes.
					if (!thisIsWindows)
					{
						sb.append("control=").append(ctlPath).append("");
						
					} else {
						sb.append("control=\'").append(ctlPath).append("\'");
						
					}
					commands.add(sb.toString());
					displayCmds.add(sb.toString());
					sb = new StringBuffer(); 
				}
				// log= is added unconditionally, unlike control, bad, data and discard, which are
				// skipped when their path is null.
				if (!thisIsWindows) sb.append("log=").append(logPath).append(""); 
				else sb.append("log=\'").append(logPath).append("\'");
				commands.add(sb.toString());
				displayCmds.add(sb.toString());
				sb = new StringBuffer(); 
				if (badPath != null) 
				{ 
					if (Define.fileSep.compareTo("/") == 0)  
						sb.append("bad=").append(badPath).append(""); 
            else 
            	sb.append("bad=\'").append(badPath).append("\'");

					commands.add(sb.toString());
					displayCmds.add(sb.toString());
					sb = new StringBuffer();
				}

				// With streaming on, no data= argument is passed; the process's stdin is exposed
				// through writeProcessStream instead.
				if (!getUseStream() && dataPath != null) {
					if (!thisIsWindows) sb.append("data=").append(dataPath).append(""); 
					else sb.append("data=\'").append(dataPath).append("\'");

					commands.add(sb.toString());
					displayCmds.add(sb.toString());
					sb = new StringBuffer();
				}
				if (discardPath != null) {
					if (!thisIsWindows) sb.append("discard=").append(discardPath).append(""); 
					else sb.append("discard=\'").append(discardPath).append("\'");
					 
					commands.add(sb.toString());
					displayCmds.add(sb.toString());
					sb = new StringBuffer();
				}
				// append additional commands from the options window
				List<String> oracleCmdArgs = appendOracleCmdArgs(cmdArgs, ctlPath);
				if (oracleCmdArgs != null) {
					commands.addAll(oracleCmdArgs);
					displayCmds.addAll(oracleCmdArgs);
				}

				// group separator and decimal character follow the local decimal symbol
				if (Define.DECIMAL_SYMBOL == '.')
				{
					addEnv.put("NLS_NUMERIC_CHARACTERS", ".,");
				} else
				{
					addEnv.put("NLS_NUMERIC_CHARACTERS", ",."); 
				}

				break;
			case Define.DB_TYPE_POSTGRESQL: // PostgreSQL
				// The first launch with testMode set only asks for the version and clears the
				// flag, so the following call runs the control script.
				if (testMode) {
					testMode = false;
					commands.add("-V");
				} else {
					// run the generated control script, which takes the password from PGPASSWORD
					addEnv.put("PGPASSWORD", String.valueOf(sqldata.getPassword()));
					commands = new ArrayList<String>();
					if (thisIsWindows) {
						commands.add("CMD");
						commands.add("/C");
						commands.add("\"" + getControlFilePath() + "\"");
					} else {
						// On Unix the script runs through /bin/sh -c, and a separate chmod +x
						// command is queued in commandsUnix to run before the main process.
						commands.add("/bin/sh");
						commands.add("-c");
						commands.add(getControlFilePath());
						commandsUnix.add("/bin/chmod");
						commandsUnix.add("+x");
						commandsUnix.add(getControlFilePath());
					}
				}
				displayCmds = new ArrayList<String>();
				displayCmds.addAll(commands);
				break;

			case Define.DB_TYPE_DB2: // DB2
				// Start with local control file
				String fullControlFile = getControlFilePath();
				// Only the control file's name after the last separator is passed, so it is
				// resolved relative to the process's working directory set further below.
				String controlFile = fullControlFile.substring(fullControlFile.lastIndexOf(Define.fileSep) + 1);
				commands.add("/c");
				commands.add("/w");
				commands.add("/i");
				commands.add("db2");	
				commands.add("-f");	
				commands.add(thisIsWindows ? "\"" + controlFile + "\"" : controlFile);	
				displayCmds = new ArrayList<String>(); 
				displayCmds.addAll(commands);
				if (getUseStream()) {
					logger.warn(MessageManager.getMessage("Sqlldr.CannotStream"));
					setUseStream(false);
				}
				break; 

			case Define.DB_TYPE_TERADATA: // Teradata
				// Retrieve table name from control file
				if (sTableName == null) {
					String name = new File(getControlFilePath()).getName();
					if (name.length() > 7) {
						sTableName = name.substring(0, name.length() - 7);
					}
				}
				// hyphen convert
				String sTempTable= sTableName; 
				// With hyphen conversion on, only the copy passed in the -f argument is converted;
				// sTableName keeps its original form.
				if (this.sqldata.bHyphenConvert) {
					sTempTable = Define.hyphenToUnderscore(sTempTable);  
				}
				// Launcher in the batch directory
				sb = new StringBuffer();
				if (thisIsWindows) sb.append("\"") ;
				sb.append(TeradataStatic.getBatDir());
				sb.append(Define.fileSep);
				sb.append(TeradataStatic.getLaunchName());
				if (thisIsWindows) sb.append("\"");
				// The list is rebuilt around the launcher from TeradataStatic, so cmdPath is not
				// run and the configured loader path is passed in -e instead. Because bWorkingDir
				// is cleared, the launcher runs in the JVM's current directory.
				commands = new ArrayList<String>();
				commands.add(sb.toString());
				sb = new StringBuffer();

				commands.add("-e'" + sqldata.sISLoaderPath+"'"); 
				commands.add("-d'"+TeradataStatic.getDatDir()+"'");
				commands.add("-f'"+sTempTable+"'");

				displayCmds = new ArrayList<String>(); 
				displayCmds.addAll(commands);
				bWorkingDir = false;
				break; 

			default:
				break;
			} // end of switch
			//	Now validate our command arguments. 
			String[] cmdList = new String[commands.size()];
			commands.toArray(cmdList);
			String[] cmdList2 = new String[displayCmds.size()];
			displayCmds.toArray(cmdList2);

			// Validation of cmdList
			String[] newCmdList = stripOutEmptyOne(cmdList);
			String[] newCmdList2= stripOutEmptyOne(cmdList2);

			sb.append(Define.newLine);
			for (String s:newCmdList2) 
			{
				sb.append("\t").append(s).append(Define.newLine);
			}
			// cmdstr is built from the display list, and it is what gets logged with
			// Sqlldr.Command.
			cmdstr = sb.toString();
 
			if (logger.isDebugEnabled())
			{
				logger.debug(cmdstr); 
			}
			
			// The working directory is the folder of the log file; a log path without
			// Define.fileSep makes substring throw, which the outer catch turns into a false
			// return.
			if (logPath != null) {
				workingDirectory = logPath.substring(0, logPath.lastIndexOf(Define.fileSep));
			}
			// Only reached with a null log path, in which case catalina.base plus the logs path is
			// used.
			if (workingDirectory == null) {
				sb = new StringBuffer(System.getProperty("catalina.base"));
				sb.append(Define.get_logs_path());
				workingDirectory = sb.toString();
			}
			
			if (logger.isDebugEnabled())
			{
				logger.debug("DEBUG: set working directory to " + workingDirectory);
			} 
			
			// Make the control script executable
			if (!thisIsWindows)
			{
				// Only the PostgreSQL script launch fills commandsUnix. Its chmod runs first, with
				// output drained line by line and logged at debug level; a failure is only logged,
				// so the main launch still goes ahead.
				if (!this.testMode && commandsUnix.size()>0) 
					try
				{
					String[] cmdListUnix = new String[commandsUnix.size()];
					commandsUnix.toArray(cmdListUnix);
					if (logger.isDebugEnabled()) 
					{
						logger.debug("DEBUG: Starting following commands:");			
						for (String s:cmdListUnix) 
							logger.debug("     "+s);
					}
					
					Process process;
					process = new ProcessBuilder(cmdListUnix)
					.redirectErrorStream(true)
					.directory(new File(workingDirectory))  
					.start();
					
					BufferedReader br = new BufferedReader(new InputStreamReader(
							process.getInputStream()));
					String line = null;
					while ((line = br.readLine()) != null) { 		
						if (logger.isDebugEnabled()) logger.debug("DEBUG: output of command:  " + line); 
					}
					if (0 != process.waitFor())
					{ 
						if (logger.isDebugEnabled())  
							logger.debug("DEBUG: command failed "); 
					} else
					{
						if (logger.isDebugEnabled())  
							logger.debug("DEBUG: command success");
					}
				} catch (Exception e) {
					logger.error(e.getMessage()); 
				}
			}
			// Set additional environment variables, if needed
			ProcessBuilder pb = new ProcessBuilder(newCmdList).redirectErrorStream(true);  
			Map<String, String> env = pb.environment();
			// specific for oracle
			env.putAll(addEnv); 
			setupEnvironmentVariables(env);

			if (bWorkingDir)  pb.directory(new File(workingDirectory));
				 
			logger.info(MessageManager.getMessage("Sqlldr.Command", new Object[]{cmdstr}));
			
			// Start the IS Loader process for this table

			Process process = pb.start();
			setLoaderProcess(process);
			// With streaming on, the process's stdin is wrapped in a buffer and published through
			// getWriteProcessStream.
			if (getUseStream()) {
				setWriteProcessStream(new BufferedOutputStream(process.getOutputStream()));
			}

			bReturn = true;

		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("Sqlldr.Exception"));
			logger.error(MessageManager.getMessage("System.Stack",new Object[]{Define.stackTraceToString(ex)}));
		}
		return(bReturn);
	} 

	/**
	 * Chooses the XsltWorker subclass for the database type, storing it in the field as well as
	 * returning it; an unknown type logs Sqlldr.Dbsupport and returns null. If a constructor
	 * throws, the stack is logged and the field's previous value is returned.
	 */
	private XsltWorker createXsltWorker() {

		try {
			// Create the correct XsltProcessor
			switch(getDatabaseType()) {
			case Define.DB_TYPE_SQLSERVER: // SQL Server
				xsltWorker = new XsltSqlServer(this);
				break;
			case Define.DB_TYPE_ORACLE: // Oracle
				xsltWorker = new XsltOracle(this);
				break;
			case Define.DB_TYPE_DB2: // DB2
				xsltWorker = new XsltDb2(this);
				break;
			case Define.DB_TYPE_TERADATA: // Teradata
				xsltWorker = new XsltTeradata(this);
				break;
			case Define.DB_TYPE_POSTGRESQL: // PostgreSQL
				xsltWorker = new XsltPostgresql(this);
				break; 			
			default:
				logger.error(MessageManager.getMessage("Sqlldr.Dbsupport") );
				return(null);
			}
		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("System.Stack",new Object[]{Define.stackTraceToString(ex)}));
		} 
		return(xsltWorker);
	}    

	/**
	 * Needs xsltWorker to be set. It calls setResetTimeMill(true) on the worker, runs it on a new
	 * thread named by the worker, and records that thread for the liveness check in getSqlLoader.
	 * Each call starts another thread on the same worker object.
	 */
	public boolean createXSLTThread() {
		boolean bReturn = false;

		try {
			if (xsltWorker == null)
			{
				logger.error(MessageManager.getMessage("Sqlldr.Noworker"));
				return(bReturn);
			}
			// Create a new XSLT worker thread and start it
			xsltWorker.setResetTimeMill(true);

			Thread th = new Thread(xsltWorker, xsltWorker.getThreadName());
			th.start();
			setXsltThread(th);

			if (logger.isDebugEnabled())
			{
				logger.debug(MessageManager.getMessage("Sqlldr.Createthtread") );
			}
			if (logger.isDebugEnabled()) {
				boolean b = th.isAlive();

				StringBuffer sb = new StringBuffer();
				sb.append("DEBUG: Loader thread is ");
				if (!b) sb.append("not ");
				sb.append("alive");
				logger.debug(sb.toString() );
			}


			bReturn = true;
		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("Sqlldr.Nothread") );
			logger.error(MessageManager.getMessage("System.Stack",new Object[]{Define.stackTraceToString(ex)}) );
		}
		return(bReturn);
	} 

	public ReptorSQLData getSQLData() {
		return(sqldata);
	} 

	/**
	 * With prefix "N" in any case the table name is used as is; otherwise the subscription and an
	 * underscore go in front, so subscription "SUB1" and table "ORDERS" give "SUB1_ORDERS". prefix
	 * must not be null.
	 */
	public void setTableName(String table, String prefix, String subscription) {
		this.sPrefix = prefix;
		this.sSubscription = subscription;
		if (prefix.equalsIgnoreCase("N"))
		{
			sTableName = table;

		} else
		{
			sTableName = subscription + "_" + table;
		}
	}
	public void setTableName(String tableName)  { 
		this.sTableName = tableName;
	}
	public void setWebdav(XMLWebDavUtility webdav) {  
		this.webdav = webdav;
	}
	public XMLWebDavUtility getWebdav() {  
		return(webdav);
	}
	public String getTableName()  {
		return (sTableName);
	}
	public String getPrefix()  {
		return (sPrefix);
	}
	public String getSubscription() {
		return (sSubscription);
	} 
	 
	public ReptorC5Urbs.IState getIs() { 
		return iState;
	}

	/**
	 * Lets callers mark the loader as tested, which makes testLoaderProcess return at once and
	 * makes SQL Server launches run the control script.
	 */
	public void setTestOnce(boolean isTrue) {
		testOnce = isTrue;
	}

}
