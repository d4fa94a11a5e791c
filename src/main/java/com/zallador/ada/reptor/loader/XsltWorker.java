/*
 * Runs one database load on its own thread and records the outcome on the shared LoaderCore. It
 * builds a loader control file or script from an XML table definition read over WebDAV, produces
 * the load data from the SqlLoader input, and starts or feeds the external loader process. run()
 * drives the steps in order: generateControlFileAndProcessIfNeeded, then transformXmlToLoaderData,
 * then, in non-stream mode, process creation, then output capture. The loaderControl built in the
 * first step supplies the handler used by the second. Every path getter shares one base name,
 * cached by getXmlSubscriptionNameMill until setResetTimeMill(true) is called.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.ReptorC5Urbs;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.servlets.ARTServletSource;
import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.TestHandler;
import com.zallador.ada.reptor.util.XMLWebDavUtility;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Subclasses supply only file and thread names. How a load runs is chosen everywhere by
 * sqldata.DB_TYPE, not by the subclass.
 */
public abstract class XsltWorker implements Runnable {

	private static final Logger logger = LogManager.getLogger(XsltWorker.class);

	/**
	 * Target of generated data. In stream mode it is loader.getWriteProcessStream(). In non-stream
	 * mode it is a file at the data path, except for SQL Server, DB2, Teradata and PostgreSQL,
	 * which get null.
	 */
	private OutputStream outToLoader = null;
	/**
	 * Created in init() and also handed to the loader; its input stream is what
	 * transformXmlToLoaderData turns into load data.
	 */
	private SqlLoader sqlLoader = null;
	/**
	 * Set by transformXmlToLoaderControl; transformXmlToLoaderData reads its handler, so the
	 * control step must run first.
	 */
	private Xml2SqlLoaderControl loaderControl = null;
	/**
	 * Accessed only through the synchronized isStop/setStop pair, so the flag is seen consistently
	 * across threads.
	 */
	private boolean stopNow = false;
	private LoaderCore loader = null;
	private ReptorSQLData sqldata = null;
	private String sFileName = "";
	private String sFileNameMill = "";
	/**
	 * Together with sFileName, caches the result of getXmlSubscriptionName so it is computed once
	 * per worker.
	 */
	private boolean firstTime = true;
	/**
	 * While true, the next getXmlSubscriptionNameMill call builds a fresh timestamped name. It
	 * then turns false, so every path getter within one run agrees on the same base name.
	 */
	private boolean resetTimeMill = true;

	/**
	 * Passing true makes the next path lookup build a new timestamp-based base name for all files
	 * of the following load.
	 */
	public void setResetTimeMill(boolean resetTimeMill) {
		this.resetTimeMill = resetTimeMill;
	}

	public abstract String getBaseFileName();

	public abstract String getThreadName();

	/**
	 * 
	 * @return base name + ".ctl"
	 */
	public abstract String getDummyControlFileName();

	/**
	 * @return base name + ".log"
	 */
	public abstract String getDummyLogFileName();

	/**
	 * @return base name + ".bad"
	 */
	public abstract String getDummyBadFileName();

	/**
	 * @return base name + ".dis"
	 */
	public abstract String getDummyDiscardFileName();

	/**
	 * @return base name + ".out"
	 */
	public abstract String getDummyOutFileName();

	public static String nowDateTime() {
		return Define.nowDateTime();
	}

	public static String nowDateTimeMill() {
		return Define.nowDateTimeMill();
	}

	public static String getCurrentTime() {
		return Define.getCurrentTime();
	}

	/**
	 * Get XML file subscription name, created once from table name + dateTime
	 * 
	 * @return string : XML subscription name
	 */
	public String getXmlSubscriptionName() {
		// Built only on the first call; later calls return the cached value even if the loader's
		// table name has changed.
		if (firstTime) {
			String time = nowDateTime();
			StringBuilder sb = new StringBuilder();
			sb.append(loader.getTableName());
			sb.append("_").append(time);

			firstTime = false;
			sFileName = sb.toString();
			// The name goes through Define.hyphenToUnderscore only for Teradata or SQL Server with
			// bHyphenConvert set; other databases keep it as built.
			if ((sqldata.DB_TYPE == Define.DB_TYPE_TERADATA || sqldata.DB_TYPE == Define.DB_TYPE_SQLSERVER)
					&& sqldata.bHyphenConvert) {
				sFileName = Define.hyphenToUnderscore(sFileName);
			}
		}
		return sFileName;
	}

	/**
	 * Get XML file subscription name with table name (or base file name) +
	 * dateTime with milliseconds, recreated whenever reset
	 * 
	 * @return string : XML subscription name
	 */

	public String getXmlSubscriptionNameMill() {

		// Example: table ORDERS yields "ORDERS_" followed by nowDateTimeMill(). With a null table
		// name the subclass base name is used instead, giving "teradata_dummy_..." for
		// XsltTeradata.
		if (resetTimeMill) {
			String time = nowDateTimeMill();
			StringBuilder sb = new StringBuilder();
			String tableName = loader.getTableName();
			if (tableName == null) {
				tableName = getBaseFileName();
			}
			sb.append(tableName);
			sb.append("_").append(time);

			resetTimeMill = false;
			sFileNameMill = sb.toString();
			if ((sqldata.DB_TYPE == Define.DB_TYPE_TERADATA || sqldata.DB_TYPE == Define.DB_TYPE_SQLSERVER)
					&& sqldata.bHyphenConvert) {
				sFileNameMill = Define.hyphenToUnderscore(sFileNameMill);
			}
		}
		return sFileNameMill;
	}

	public synchronized boolean isStop() {
		return stopNow;
	}

	public synchronized void setStop(boolean b) {
		stopNow = b;
	}

	/**
	 * init() runs inside the constructor, so the loader must already provide its SQL data. A
	 * failure there is only logged, and the boolean result is ignored.
	 */
	public XsltWorker(LoaderCore loader) {
		this.loader = loader;
		init();
	}

	private boolean init() {
		boolean bReturn = false;

		try {
			sqldata = loader.getSQLData();
			// The same SqlLoader instance is registered on the loader, so the worker and the
			// loader share it.
			sqlLoader = new SqlLoader(loader);
			loader.setSqlLoader(sqlLoader);

			bReturn = true;
		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("Sqlldr.Exception"));//$NON-NLS-1$
			logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex) }));//$NON-NLS-1$
		}

		if (logger.isDebugEnabled()) {//$NON-NLS-1$
			logger.debug("DEBUG: Loader Worker init()");//$NON-NLS-1$
		}
		return bReturn;
	}

	/**
	 * Get file path for saving the XML data
	 * 
	 * @return string : file path
	 */
	private String getDataPath() {
		// No separator is inserted between directory and name, so getDummyDataFilePath() must
		// carry its own trailing separator; e.g. "<dir>/ORDERS_<time>.dat".
		StringBuilder sb = new StringBuilder();
		sb.append(LoaderCore.getDummyDataFilePath());
		sb.append(getXmlSubscriptionNameMill()).append(".dat");
		return sb.toString();
	}

	/**
	 * Get file path for saving the out XML data
	 * 
	 * @return string : file path
	 */
	private String getOutFilePath() {
		StringBuilder sb = new StringBuilder();
		sb.append(LoaderCore.getDummyDataFilePath());
		sb.append(getXmlSubscriptionNameMill()).append(".out");
		return sb.toString();
	}

	/**
	 * Get file path for saving the log data
	 * 
	 * @return string : file path
	 */
	public String getLogPath() {
		StringBuilder sb = new StringBuilder();
		sb.append(LoaderCore.getDummyDataFilePath());
		sb.append(getXmlSubscriptionNameMill()).append(".log");
		return sb.toString();
	}

	/**
	 * Get file path for saving the control file for SQL*Loader
	 * 
	 * @return string : file path
	 */
	private String getControlPath() {
		StringBuilder sb = new StringBuilder();
		sb.append(LoaderCore.getDummyDataFilePath());
		sb.append(getXmlSubscriptionNameMill());
		// add different suffix for ctl file to run it on different platform
		// easily
		switch (sqldata.DB_TYPE) {
		case Define.DB_TYPE_SQLSERVER:
		case Define.DB_TYPE_DB2:
		case Define.DB_TYPE_POSTGRESQL:
			if (Define.fileSep.compareTo("/") == 0) {
				sb.append(".sh");
			} else {
				sb.append(".bat");
			}
			break;
		default:
			sb.append(".ctl");
			break;
		}

		return sb.toString();
	}

	/**
	 * Get file path for saving the bad output file
	 * 
	 * @return string : file path
	 */
	private String getBadPath() {
		StringBuilder sb = new StringBuilder();
		sb.append(LoaderCore.getDummyDataFilePath());
		sb.append(getXmlSubscriptionNameMill()).append(".bad");
		return sb.toString();
	}

	/**
	 * Get file path for saving the dis output file
	 * 
	 * @return string : file path
	 */
	private String getDiscardPath() {
		StringBuilder sb = new StringBuilder();
		sb.append(LoaderCore.getDummyDataFilePath());
		sb.append(getXmlSubscriptionNameMill()).append(".dis");
		return sb.toString();
	}

	/**
	 * Get base file path for differentiated each loading task, include
	 * directory and base name but without extension.
	 * 
	 * @return string : file path
	 */
	private String getBasePath() {
		StringBuilder sb = new StringBuilder();
		sb.append(LoaderCore.getDummyDataFilePath());
		sb.append(getXmlSubscriptionNameMill());
		return sb.toString();
	}

	/**
	 * Run batch file for SQLServer loading
	 * 
	 * @param controlFilePath
	 *            : batch file for nt or shell script for unix
	 * @param fullLogPath
	 *            : path whose directory is used as working directory
	 * @param outFilePath
	 *            : path of the file receiving the process output
	 * @param currentDateTime
	 *            : current date and time
	 * @return true/false
	 */
	private boolean runBatchFileSqlserver(String controlFilePath, String fullLogPath, String outFilePath,
			String currentDateTime) {
		boolean bReturn = false;
		boolean append = true;

		byte[] buf = new byte[1024];

		// At first the full log path itself is the working directory for the chmod step. It is cut
		// down to its parent directory only for the main command below.
		String workingDirectory = fullLogPath;
		ArrayList<String> commands = new ArrayList<String>();
		// add for unix support
		ArrayList<String> commandsUnix = new ArrayList<String>();
		// On Unix, the quoted script path and "genformat" form one string for sh -c, so paths with
		// spaces survive. On Windows, CMD /C receives them as separate arguments.
		if (Define.fileSep.compareTo("/") == 0) {// $NON-NLS-1$
			commands.add("/bin/sh");// $NON-NLS-1$
			commands.add("-c");// $NON-NLS-1$
			commands.add("\"" + controlFilePath + "\" genformat");// $NON-NLS-1$

			// chmod +x makes the generated script executable before sh runs it.
			commandsUnix.add("/bin/chmod");// $NON-NLS-1$
			commandsUnix.add("+x");// $NON-NLS-1$
			commandsUnix.add(controlFilePath);

		} else {
			commands.add("CMD");// $NON-NLS-1$
			commands.add("/C");// $NON-NLS-1$
			commands.add("\"" + controlFilePath + "\"");// $NON-NLS-1$
			commands.add("genformat");// $NON-NLS-1$

		}

		// A failure of the chmod step is only logged. The main command still runs, and its own
		// exit code decides the result.
		if (Define.fileSep.compareTo("/") == 0) {// $NON-NLS-1$

			try {
				String[] cmdListUnix = new String[commandsUnix.size()];
				commandsUnix.toArray(cmdListUnix);
				// commands for unix

				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: Starting following commands:");
				}
				for (String s : cmdListUnix)
					if (logger.isDebugEnabled()) {
						logger.debug("     " + s);
					}

				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: working directory: " + workingDirectory);
				}
				Process process = new ProcessBuilder(cmdListUnix).redirectErrorStream(true)
						.directory(new File(workingDirectory)).start();

				BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line = null;
				while ((line = br.readLine()) != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: output of command:  " + line);
					}
				}

				int exitCode = process.waitFor();
				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: process exit code: " + exitCode);
				}
				if (0 != exitCode) {
					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: command failed ");
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: command success");
					}
				}

			} catch (Exception e) {
				logger.error(e.getMessage());

			}
		}

		try {
			String[] cmdList = new String[commands.size()];
			commands.toArray(cmdList);

			// cmds is the space-joined command line, with a trailing space. It is used only for
			// the log message and the output-file header.
			String cmds = new String();
			for (String s : commands)
				cmds = cmds + s + " ";// $NON-NLS-1$

			ProcessBuilder pb = new ProcessBuilder(cmdList).redirectErrorStream(true);

			// set working directly to log file's directory
			if (fullLogPath != null) {
				// Example: "/data/dummy/" becomes "/data/dummy", because the last separator is the
				// trailing one. A path with no separator gives lastIndexOf -1, and substring then
				// throws; the outer catch turns that into false.
				workingDirectory = fullLogPath.substring(0, fullLogPath.lastIndexOf(Define.fileSep));
			}
			// Reached only when fullLogPath was null. The directory then falls back to the
			// catalina.base system property plus the logs path.
			if (workingDirectory == null) {
				StringBuffer sb = new StringBuffer(System.getProperty("catalina.base"));
				sb.append(Define.get_logs_path());
				workingDirectory = sb.toString();
			}
			if (logger.isDebugEnabled()) {//$NON-NLS-1$
				logger.debug("DEBUG: set working directory to " + workingDirectory);//$NON-NLS-1$
			}

			File f = new File(controlFilePath);
			// The script must exist before the process starts; otherwise Sqlldr.FmtErr is logged
			// and false is returned.
			if (!f.exists()) {
				logger.error(MessageManager.getMessage("Sqlldr.FmtErr", new Object[] { controlFilePath }));//$NON-NLS-1$
				return bReturn;
			}

			pb.directory(new File(workingDirectory));
			// The password reaches the script through the ARTPASSWORD environment variable. It is
			// not part of cmds, so the logged command and file header do not contain it.
			pb.environment().put("ARTPASSWORD", String.valueOf(sqldata.getPassword()));
			logger.info(MessageManager.getMessage("Sqlldr.Command", new Object[] { cmds }));//$NON-NLS-1$
			ReptorC5Urbs.IState iSt = loader.getIs();
			logger.info(MessageManager.getMessage("Sqlldr.Running",
					new Object[] { iSt.isKey + " Istate: " + iSt.isName }));//$NON-NLS-1$

			Process process = pb.start();

			BufferedInputStream is = new BufferedInputStream(process.getInputStream());
			BufferedInputStream er = new BufferedInputStream(process.getErrorStream());
			// Opened in append mode, so output collects in the same .out file. For SQL Server,
			// run() later appends the loader output to this same path.
			FileOutputStream out = new FileOutputStream(new File(outFilePath), append);

			if (logger.isDebugEnabled()) {//$NON-NLS-1$
				logger.debug("DEBUG: write batch process output to file: " + outFilePath);//$NON-NLS-1$
			}

			String cmdHeader = "" + Define.newLine + "*** Output Message " + getCurrentTime() + " from Command :"
					+ Define.newLine + "\t" + cmds + Define.newLine + "" + Define.newLine;
			out.write(cmdHeader.getBytes());

			int len;
			// Standard error is merged into standard output, so both are copied together as the
			// process writes them. read() returns -1 at end of stream.
			while ((len = is.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			is.close();
			while ((len = er.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			er.close();

			out.flush();
			out.close();

			// Read only after both streams reached end of stream; only exit code 0 yields true.
			int exitValue = process.waitFor();
			if (exitValue != 0) {
				logger.error(MessageManager.getMessage("Sqlldr.Failed", new Object[] { outFilePath }));//$NON-NLS-1$
			} else {
				bReturn = true;
			}

		} catch (Exception e) {
			logger.error(MessageManager.getMessage("Sqlldr.Exception"));
			logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(e) }));
		}

		return bReturn;
	}

	/**
	 * Transform the xml file to the loader control file
	 * 
	 * @return true/false
	 */
	private boolean transformXmlToLoaderControl() {
		boolean bReturn = false;

		// Without sqldata from init() no control file can be built, so this returns false at once.
		if (sqldata == null) {
			return bReturn;
		}

		boolean bMUoccurrence = sqldata.bMUoccurrence;
		boolean bCompatible23 = sqldata.bCompatible23;
		boolean bLowercase = sqldata.bLowerCase;
		boolean bUnderscore = sqldata.bHyphenConvert;
		boolean bStreamingMode = sqldata.bISLoaderStream;

		try {
			XMLWebDavUtility webdav = loader.getWebdav();
			if (webdav == null) {
				logger.error(MessageManager.getMessage("Sqlldr.Webdav"));//$NON-NLS-1$
				return bReturn;
			}

			// table name is file name
			String fileName = webdav.getWebDavFileName(loader.getTableName());

			// A missing or empty resource ends the step with Sqlldr.Notable and false.
			String xmlString = webdav.getResource(fileName);
			if (xmlString == null || xmlString.length() == 0) {
				logger.error(MessageManager.getMessage("Sqlldr.Notable", new Object[] { fileName }));//$NON-NLS-1$
				return bReturn;
			}

			// This XML path is built only for the debug message; the generator works from
			// xmlString itself.
			StringBuilder sb = new StringBuilder();
			sb.append(loader.getWebDavXMLPath());
			sb.append(loader.getTableName());
			sb.append(".XML");
			String createTableXMLFilePath = sb.toString();
			// Reads back the path that generateControlFileAndProcessIfNeeded stored on the loader,
			// so the paths must be set before this method runs.
			String controlFilePath = loader.getControlFilePath();

			// The dummy data directory serves as the log directory given to both the generator and
			// the batch runner.
			String fullLogPath = LoaderCore.getDummyDataFilePath().toString();
			String currentDateTime = nowDateTime();

			String outFilePath = getOutFilePath();

			if (logger.isDebugEnabled()) {
				StringBuilder sbDebug = new StringBuilder();
				sbDebug.append("DEBUG: Calling Xml2SqlLoaderControl: XML file: ");
				sbDebug.append(createTableXMLFilePath);
				if (sqldata.DB_TYPE != Define.DB_TYPE_SQLSERVER) {//$NON-NLS-1$
					sbDebug.append(", control file: ").append(controlFilePath);
				}
				logger.debug(sbDebug.toString());
			}

			// Logged for every type except SQL Server, as "no streaming" or " streaming" depending
			// on bISLoaderStream.
			if (sqldata.DB_TYPE != Define.DB_TYPE_SQLSERVER) {
				StringBuilder sb1 = new StringBuilder();
				if (!bStreamingMode) {
					sb1.append("no");
				}
				sb1.append(" streaming");
				logger.debug(MessageManager.getMessage("Sqlldr.Stream",
						new Object[] { controlFilePath, sb1.toString() }));
			}

			String serviceName = loader.getService();
			
			if (serviceName != null && serviceName.length() > 0) {
				logger.debug("The loader service is "+loader.getService());
			}

			loaderControl = new Xml2SqlLoaderControl(xmlString, controlFilePath, sqldata, loader.getService());
			loaderControl.setMuoccurence(bMUoccurrence);
			loaderControl.setCompatiable23(bCompatible23);
			loaderControl.setLowercase(bLowercase);
			loaderControl.setUnderscore(bUnderscore);
			// The generator's stream setting comes from loader.getUseStream(), not from
			// bISLoaderStream. A switch made by downGradeStreamMode therefore affects later
			// control files.
			loaderControl.setUseStream(loader.getUseStream());
			loaderControl.setFullLogPath(fullLogPath);
			loaderControl.setNowDateTime(currentDateTime);
			loaderControl.setPrefix(loader.getPrefix());
			loaderControl.setSubscription(loader.getSubscription());
			loaderControl.setOutFilePath(outFilePath);
			loaderControl.setCmdArgs(loader.getCmdArgs());

			loaderControl.generateControlFile();

			// Only SQL Server runs something here. DB2, Teradata and PostgreSQL succeed without
			// checking the generated file. Any other type succeeds only if the control file
			// exists.
			switch (sqldata.DB_TYPE) {
			case Define.DB_TYPE_SQLSERVER:
				bReturn = runBatchFileSqlserver(controlFilePath, fullLogPath, outFilePath, currentDateTime);
				break;
			case Define.DB_TYPE_DB2:
			case Define.DB_TYPE_TERADATA:
			case Define.DB_TYPE_POSTGRESQL:
				bReturn = true;
				break;
			default:
				// check control file existed
				File f = new File(controlFilePath);
				if (f.exists()) {
					bReturn = true;
				} else {
					logger.error(MessageManager.getMessage("Sqlldr.Nocontrol", new Object[] { controlFilePath }));//$NON-NLS-1$
				}
				break;
			}
		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("Sqlldr.Exception"));
			logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex) }));
		}

		return bReturn;
	}

	/**
	 * Produces load data from sqlLoader's input stream with the control step's handler. Returns
	 * false if a stream-mode process has already ended or a required data file is missing.
	 * Exceptions are rethrown, except I/O errors in stream mode.
	 */
	private boolean transformXmlToLoaderData() throws Exception {
		boolean bReturn = false;

		try {
			String dataPath = getDataPath();
			boolean bStream = loader.getUseStream();

			if (logger.isDebugEnabled()) {
				logger.debug("DEBUG: stream mode is " + (!bStream ? "false" : "true"));
				if (!bStream) {
					logger.debug("DEBUG: Generating data file '" + dataPath + "' ...");
				}
			}

			Xml2SqlLoaderData loaderData = null;
			// SQL Server uses its own data generator subclass; every other type uses the base
			// Xml2SqlLoaderData.
			switch (sqldata.DB_TYPE) {
			case Define.DB_TYPE_SQLSERVER:
				loaderData = new Xml2SqlLoaderDataSqlServer(loaderControl.getHandler(), sqldata);
				break;
			default:
				loaderData = new Xml2SqlLoaderData(loaderControl.getHandler(), sqldata);
				break;
			}

			// Chooses the write target described at outToLoader: null, a file at dataPath, or the
			// loader's process stream.
			if (!bStream) {
				switch (sqldata.DB_TYPE) {
				case Define.DB_TYPE_SQLSERVER:
				case Define.DB_TYPE_DB2:
				case Define.DB_TYPE_TERADATA:
				case Define.DB_TYPE_POSTGRESQL:
					outToLoader = null;
					break;
				default:
					outToLoader = new FileOutputStream(new File(dataPath));
					break;
				}
			} else {
				outToLoader = loader.getWriteProcessStream();
			}

			// -12345 marks a loader process that has not exited yet
			int exitValue = -12345;
			// In stream mode the loader process must still be running. If its exit value can be
			// read, the process has ended and that value is stored on the loader. Any other
			// exception sets -100001. In both cases the method returns false.
			if (bStream) {
				// check the loader has created the loader process or not
				try {
					Process process = loader.getLoaderProcess();
					exitValue = process.exitValue();
					loader.setExitValue(exitValue);
				} catch (IllegalThreadStateException itsex) {
					// assume the process is running!
				} catch (Exception ex) {
					exitValue = -100001;
				}

				if (exitValue != -12345) {
					logger.error(MessageManager.getMessage("Sqlldr.Nostream"));//$NON-NLS-1$
					return bReturn;
				}
			}

			// need to redirect the data to file when use non-stream mode!
			switch (sqldata.DB_TYPE) {
			case Define.DB_TYPE_SQLSERVER:
			case Define.DB_TYPE_DB2:
			case Define.DB_TYPE_TERADATA:
			case Define.DB_TYPE_POSTGRESQL:
				loaderData.generateDataFile(sqlLoader.getInputStream(), outToLoader);
				bReturn = true;
				break;
			default:
				loaderData.generateDataFile(sqlLoader.getInputStream(), outToLoader);

				// For the remaining types in non-stream mode, success requires the data file to
				// exist after generation.
				if (!bStream) {
					File f = new File(dataPath);
					if (f.exists()) {
						bReturn = true;
					} else {
						logger.error(MessageManager.getMessage("Sqlldr.Noout", new Object[] { dataPath }));//$NON-NLS-1$
					}
				} else {
					if (logger.isDebugEnabled()) {//$NON-NLS-1$
						logger.debug("DEBUG: end of data stream.");//$NON-NLS-1$
					}

					bReturn = true;
				}
				break;
			}
		} catch (Exception ex) {
			String msg = ex.toString();
			// In stream mode, an exception whose text contains "I/O error" is swallowed and the
			// current bReturn is returned. Every other exception is logged and rethrown for run()
			// to catch.
			int idx = msg.indexOf("I/O error");
			if (idx != -1 && loader.getUseStream()) {
				if (logger.isDebugEnabled()) {
					StringBuilder sb1 = new StringBuilder();
					sb1.append("DEBUG: I/O error: return false.");
					logger.debug(sb1.toString());
				}
			} else {
				logger.error(MessageManager.getMessage("Sqlldr.Exception"));
				throw ex; // throw out the exception to outer level
			}
		}

		return bReturn;
	}

	/**
	 * Get data, log path, create control file, create argument
	 * 
	 * @return true/false
	 */
	private boolean generateControlFileAndProcessIfNeeded() {
		boolean bReturn = false;

		// All paths are stored on the loader before the transform, because
		// transformXmlToLoaderControl reads the control path back from there. They share one base
		// name because resetTimeMill stays false after the first getter.
		loader.setDataFilePath(getDataPath());
		loader.setBadFilePath(getBadPath());
		loader.setControlFilePath(getControlPath());
		loader.setDiscardFilePath(getDiscardPath());
		loader.setOutFilePath(getOutFilePath());

		loader.setBaseFilePath(getBasePath());
		loader.setLogFilePath(getLogPath());

		try {
			bReturn = transformXmlToLoaderControl();
			if (bReturn) {
				// In stream mode the loader process is started now, before any data exists, so
				// transformXmlToLoaderData can write into it. In non-stream mode it is started in
				// run() after data generation.
				if (loader.getUseStream()) {
					loader.createLoaderProcess();

					if (logger.isDebugEnabled()) {
						logger.debug(
								"DEBUG: Use streaming mode, created loader process and redirect input stream of loader ...");
					}
				} else {
					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: Use non streaming mode");
					}
				}
			}

		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("Sqlldr.Exception"));
			logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex) }));
		}
		return bReturn;
	}

	/**
	 * After a failed load, a stream-mode loader is switched to non-stream mode and its status is
	 * left unchanged. A non-stream failure sets loader status false, and logs Sqlldr.Noloader for
	 * every type except Teradata.
	 */
	private void downGradeStreamMode() {
		if (loader.getUseStream()) {
			logger.info(MessageManager.getMessage("Sqlldr.Streamchange"));

			// switch to non-streaming mode
			loader.setUseStream(false);

		} else {
			if (sqldata.DB_TYPE == Define.DB_TYPE_TERADATA) {
				loader.setLoaderStatus(false);
			} else {
				logger.info(MessageManager.getMessage("Sqlldr.Noloader"));//$NON-NLS-1$
				loader.setLoaderStatus(false);
			}
		}
	}

	/**
	 * Used by the early-failure returns of run(). The control, log, out and base paths stay set on
	 * the loader.
	 */
	private void clearPathsAndThread() {
		loader.setBadFilePath(null);
		loader.setDiscardFilePath(null);
		loader.setDataFilePath(null);
		loader.setXsltThread(null);
	}

	/**
	 * Exit values stored on the loader are: -1 when a preparation step fails, the awaited process
	 * exit code after loading (0 when nothing is awaited), and -3905555 on an exception.
	 */
	@Override
	public void run() {
		boolean bReturn = false;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("DEBUG: Loader Worker thread is running");
			}

			// create loader process
			bReturn = generateControlFileAndProcessIfNeeded();
			if (!bReturn) {
				loader.setExitValue(-1);
				loader.setLoaderStatus(false);
				clearPathsAndThread();
				return;
			}

			// transform the output of webdav and generate the data load file
			bReturn = transformXmlToLoaderData();
			if (!bReturn) {
				loader.setExitValue(-1);
				loader.setLoaderStatus(false);
				clearPathsAndThread();
				return;
			}

			if (logger.isDebugEnabled()) {
				logger.debug("DEBUG: Loader Worker after generating data file");
			}

			// streaming mode needs no data file path
			if (loader.getUseStream()) {
				loader.setDataFilePath(null);
			} else {
				// In non-stream mode the loader is started only here, after the data has been
				// generated.
				loader.createLoaderProcess();
			}

			if (logger.isDebugEnabled()) {
				logger.debug("DEBUG: Loader Worker wait for loader finish");
			}

			Process process = loader.getLoaderProcess();

			// get the process return value
			int e = 0;
			String filePath = getOutFilePath();
			// Output is captured and the exit code awaited only when there is no test handler or
			// it is in record mode. In any other test mode e stays 0, and the load counts as
			// successful.
			if (ARTServletSource.testHandler == null || ARTServletSource.testHandler.getMode() == TestHandler.MODE_RECORD) {
				if (process != null) {
					BufferedInputStream is = new BufferedInputStream(process.getInputStream());

					byte buf[] = new byte[512];

					if (logger.isDebugEnabled()) {// $NON-NLS-1$
						logger.debug("DEBUG: write process output to file: " + filePath);// $NON-NLS-1$
					}

					// write output to a file
					boolean appendMode = false;
					// SQL Server and PostgreSQL append to the .out file and keep what was written
					// there before, such as runBatchFileSqlserver output for SQL Server. Other
					// types start the file fresh.
					switch (sqldata.DB_TYPE) {
					case Define.DB_TYPE_SQLSERVER:
					case Define.DB_TYPE_POSTGRESQL:
						appendMode = true;
						break;
					default:
						appendMode = false;
						break;
					}
					OutputStream out = new FileOutputStream(new File(filePath), appendMode);

					String cmdHeader = "" + Define.newLine + "*** Output Message " + getCurrentTime()
							+ " from Command :" + Define.newLine + "\t" + loader.cmdstr + Define.newLine + ""
							+ Define.newLine;
					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: Write following string to file: " + filePath + Define.newLine + cmdHeader);
					}
					out.write(cmdHeader.getBytes());

					int len;
					// Flushed after every chunk, so the file shows the loader's progress while it
					// runs.
					while ((len = is.read(buf)) > 0) {
						out.write(buf, 0, len);
						out.flush();
					}

					out.flush();
					out.close();
					is.close();
					// The output is read to its end before waitFor, so the process cannot stall on
					// a full output pipe while being awaited.
					e = process.waitFor();
				}
			}

			loader.setExitValue(e);
			// For Teradata, both the immediate exit value and the waitFor result are logged at
			// debug level. IllegalThreadStateException means the process has not exited.
			if (sqldata.DB_TYPE == Define.DB_TYPE_TERADATA) {
				try {
					int iExit = process.exitValue();
					logger.debug("Teradata Loader Process Exited;  Return code: " + iExit);
				} catch (IllegalThreadStateException itsex) {
					// the process is still running
				}
				logger.debug("Teradata Loader Process Waitfor; Return code: " + e);
			}

			// Any non-zero code first downgrades stream mode. The failure message names the .out
			// file for Teradata, SQL Server, DB2 and PostgreSQL, and the .log file for other
			// types.
			if (e != 0) {// loading fail
				downGradeStreamMode();
				if (sqldata.DB_TYPE == Define.DB_TYPE_TERADATA || sqldata.DB_TYPE == Define.DB_TYPE_SQLSERVER) {
					logger.error(MessageManager.getMessage("Sqlldr.Failed", new Object[] { filePath }));//$NON-NLS-1$
				} else if (sqldata.DB_TYPE == Define.DB_TYPE_DB2 || sqldata.DB_TYPE == Define.DB_TYPE_POSTGRESQL) {
					logger.error(MessageManager.getMessage("Sqlldr.Failed", new Object[] { getOutFilePath() }));
				} else {
					logger.error(MessageManager.getMessage("Sqlldr.Failed", new Object[] { getLogPath() }));//$NON-NLS-1$
				}
			} else {
				ReptorC5Urbs.IState iSt = loader.getIs();
				logger.info(MessageManager.getMessage("Sqlldr.Complete",
						new Object[] { iSt.isKey + " Istate: " + iSt.isName }));//$NON-NLS-1$
				// Only this success path sets loader status true and clears test mode.
				loader.setLoaderStatus(true);
				loader.setTestMode(false);
			}
		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("Sqlldr.Exception"));//$NON-NLS-1$
			logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex) }));//$NON-NLS-1$
			int e = -3905555; // fixed exit value marking an exception
			loader.setExitValue(e);
		}

		// Runs after success, failure or an exception. The early returns above clear the same
		// fields through clearPathsAndThread().
		loader.setBadFilePath(null);
		loader.setDiscardFilePath(null);
		loader.setDataFilePath(null);

		// notify thread is completed
		loader.setXsltThread(null);
	}

	/**
	 * Subclasses prepend this to their thread names, e.g. "ART370-Teradata-Loader" in
	 * XsltTeradata.
	 */
	protected String getThreadNamePrefix() {
		return "ART370-";
	}
}
