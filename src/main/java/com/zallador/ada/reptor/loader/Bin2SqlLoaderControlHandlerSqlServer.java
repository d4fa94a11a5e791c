/*
 * Builds a SQL Server bcp script (bash on '/' systems, Windows batch otherwise) for one metadata
 * file and its MU, PE and MUPE child tables. It runs that script in "genformat" mode so bcp writes
 * one format file per table, then parses those format files into per-table field descriptions.
 * createControl drives the flow: it collects table names into fileNames, writes the script through
 * writeBatchFile, calls endOfProcessing, runs the script with runBatchFileSqlserver, and then
 * fills bcpTableHashtable keyed by table name. Database, owner and server strings are worked out
 * once and cached in flag/value field pairs.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.binmessage.Metadata;
import com.zallador.ada.reptor.binmessage.MetadataField;
import com.zallador.ada.reptor.binmessage.MetadataTable;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.MetadataHandler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Bin2SqlLoaderControlHandlerSqlServer extends Bin2SqlLoaderControlHandler implements IBinControlHandler {
	private static final Logger logger = LogManager.getLogger(Bin2SqlLoaderControlHandlerSqlServer.class);

	/**
	 * Directory prefix for the script, format, data, error and output files; names are appended to
	 * it directly, except in createControl's format-file path, which inserts File.separator.
	 */
	private String fullLogPath = null;
	/**
	 * Timestamp suffix added as "_" + nowDateTime to every generated file name, so one run's
	 * script, .FMT, .BCPDAT, .BCPERR and .BCPOUT files share it.
	 */
	private String nowDateTime = null;
	private ReptorSQLData sqlData = null;

	/**
	 * Each flag is set on first use, so sqlData is read only once even when the cached value stays
	 * empty.
	 */
	private boolean bDatabaseName = false;
	private String databaseName = "";
	private boolean bOwnerName = false;
	private String ownerName = "";
	private boolean bServerName = false;
	private String serverName = "";

	/**
	 * Table names in script order: the file's own table, then the MU and PE tables, then the MUPE
	 * tables. The format section, the loader section and the bcpTableHashtable keys all follow
	 * this order.
	 */
	private ArrayList<String> fileNames = new ArrayList<String>();
	/**
	 * Table name to (column name to BcpFieldInfo), filled from the .FMT files after genformat has
	 * run.
	 */
	private Hashtable<String,Hashtable<String,BcpFieldInfo>> bcpTableHashtable = new Hashtable<String,Hashtable<String,BcpFieldInfo>>();


	/**
	 * Keeps the script writer, the timestamp and the log directory, and copies sqlData's option
	 * flags into this handler's settings.
	 */
	public Bin2SqlLoaderControlHandlerSqlServer(ReptorSQLData sqlData, OutputStreamWriter out, String time, String logPath) {
		this.out = out;
		this.sqlData = sqlData;
		nowDateTime = time;
		fullLogPath = logPath;

		setLowercase(sqlData.bLowerCase);
		setCompatiable23(sqlData.bCompatible23);
		setMuoccurence(sqlData.bMUoccurrence);
		setUnderscore(sqlData.bHyphenConvert);
		setUseStream(sqlData.bISLoaderStream);
	}

	@SuppressWarnings("squid:S3776")
	private boolean hasColumns(ArrayList<MetadataField> columns) {
		int count = 0;

		for (MetadataField f: columns) {
			boolean readOnly = (f.getUrbgFlags() & 1) != 0;
			if (!readOnly) {
				count++;
			}
		}

		return (count>0);
	}


	@Override
	public void createControl(Metadata metadata) throws Exception {
		// MUPE tables are held here and appended after the loop, so they follow every MU and PE
		// table whatever order the field map yields.
		ArrayList<String> mupe = new ArrayList<String>();

		// table that matches file name
		fileNames.add(writeName(metadata.getFileName()));

		for (Map.Entry<String, ArrayList<MetadataField>> entry : metadata.getFieldMap().entrySet()) {
			String tableName = entry.getKey();
			// The entry named after the file itself is skipped because it was already added above.
			if (!tableName.equals(metadata.getFileName())) {
				MetadataTable metadataTable = metadata.getTableMetadata(tableName);
				// Only MU and PE tables with a writable field get their own step here; tables of
				// any other type are not added.
				if ((metadataTable.getType() == MetadataTable.TableType.MU) ||
						(metadataTable.getType() == MetadataTable.TableType.PE)) {
					if(Define.logger.isDebugEnabled()) {
						Define.logger.debug("DEBUG: Bin2SqlLoaderControlHanlderSqlServer.java: filename : " + entry.getKey() +
								", size : " + entry.getValue().size());
					}
					if (hasColumns(entry.getValue())) fileNames.add(writeName(entry.getKey()));
				}

				// process mupe tables later
				if (metadataTable.getType() == MetadataTable.TableType.MUPE) {
					if (hasColumns(entry.getValue())) {
						mupe.add(writeName(entry.getKey()));
					}
				}
			}
		}
		fileNames.addAll(mupe);
		// The script must be fully written and closed by endOfProcessing before it is run below.
		writeBatchFile();

		endOfProcessing();

		// run batch file, named as BinaryLoader.getFilenameTime wrote it
		String ext = (Define.isUnix()) ? ".sh" : ".bat";
		String baseName = isUnderscore() ? Define.hyphenToUnderscore(metadata.getFileName()) : metadata.getFileName();
		String controlFilePath = fullLogPath + baseName + "_" + nowDateTime + ext;
		String outFilePath = fullLogPath + baseName + "_" + nowDateTime + ".out";

		// The boolean result is not checked. If genformat fails, opening a missing .FMT file below
		// throws an IOException.
		runBatchFileSqlserver(controlFilePath, fullLogPath, outFilePath);

		// get field names and datatype
		HashMap<String,MetadataField> metaTypes = MetadataHandler.getHandler().getMetadataMap(metadata.getFileName());
		// replace field names if necessary
		if (isLowercase() || isUnderscore()) {
			HashMap<String,MetadataField> t = new HashMap<String,MetadataField>();
			for (Map.Entry<String, MetadataField> entry : metaTypes.entrySet()) {
				String key = lowercaseHyphenIfNeedAndSlash(entry.getKey());
				t.put(key,entry.getValue());
			}
			metaTypes = t;
		}
		HashMap<String,MetadataField> types = metaTypes;


		// initialize bcpTableHashtable
		for (String name: fileNames) {
			StringBuffer sb = new StringBuffer();
			sb.append(fullLogPath).append(File.separator);
			sb.append(name).append("_");
			sb.append(nowDateTime);
			sb.append(".FMT");
			String formatFileName = sb.toString();

			Hashtable<String,BcpFieldInfo> table = new Hashtable<String,BcpFieldInfo>();

			try (Stream<String> stream = Files.lines(Paths.get(formatFileName))) {
				stream.forEach(line -> {
					// Lines of 50 characters or fewer are skipped; in a non-XML bcp format file
					// these are the version and column-count lines. Longer lines are field rows
					// whose space-separated tokens are host field order, host data type, prefix
					// length, data length, terminator, server column order, server column name and
					// collation.
					if (line.length()>50) {
						StringTokenizer tokenizer = new StringTokenizer(line, " ");
						ArrayList<String> list = new ArrayList<String>();
						while (tokenizer.hasMoreElements()) {
							list.add(tokenizer.nextElement().toString());
						}

						BcpFieldInfo bcp = new BcpFieldInfo();

						String fieldName = list.get(6);
						bcp.setName(fieldName);
						bcp.setIndex(Integer.parseInt(list.get(0)));
						bcp.setColumnType(list.get(1));
						bcp.setPrefixLength(Integer.parseInt(list.get(2)));
						bcp.setMaxLength(Integer.parseInt(list.get(3)));
						bcp.setCollation(list.get(7));

						// get metadata for this field
						MetadataField field = types.get(fieldName);
						if (field!=null) {
							bcp.setPrecision(field.getLength());
							bcp.setScale(field.getPrecision());
						}

						table.put(fieldName, bcp);
					}
				});
			} catch (IOException e) {
				e.printStackTrace();
				throw e;
			}
			// add to bcpTableHashtable
			bcpTableHashtable.put(name, table);
		}
	}

	// Batch / shell script header
	private String getStrHeader() {
		// A '/' file separator selects the bash form; any other value produces Windows batch
		// syntax.
		if (Define.fileSep.compareTo("/") == 0) {
			return
				"#!/bin/bash" + Define.newLine +
				"# <argument> : either \"genformat\" or \"runloader\"" + Define.newLine +
				"#" + Define.newLine;
		} else {
			return
				"@ECHO OFF" + Define.newLine +
				"REM" + Define.newLine +
				"REM <argument> : either \"genformat\" or \"runloader\"" + Define.newLine +
				"REM" + Define.newLine;
		}
	}
	/**
	 * Returns "" when sqlData has no database name; that value is then cached.
	 */
	private String getStrDatabaseName() {
		if(!bDatabaseName) {
			String s = sqlData.getDbName();
			if(logger.isDebugEnabled()) {
			    logger.debug("DEBUG: getStrDatabaseName: " + s);
			}
			if(s != null)
				databaseName = s;

			bDatabaseName = true;
		}
		return databaseName;
	}
	/**
	 * The owner is sISLoaderService when it is non-empty, with "sa" mapped to "dbo". Otherwise it
	 * is the user name, or "dbo" when that is null.
	 */
	private String getStrOwnerName() {
		if(!bOwnerName) {
			if(sqlData.sISLoaderService != null && sqlData.sISLoaderService.length() > 0) {
				if("sa".equals(sqlData.sISLoaderService))
					ownerName = "dbo";
				else
					ownerName = sqlData.sISLoaderService;
			} else {
				String s = sqlData.getUserName();
				if(s != null)
					ownerName = s;
				else
					ownerName = "dbo";
			}
			bOwnerName = true;
		}
		return ownerName;
	}
	/**
	 * Host "db1" with instance "INST" gives " -Sdb1\INST". With no instance and port "1433" it
	 * gives " -Sdb1,1433". A null host or "localhost" with no instance leaves it empty, so no -S
	 * option is written.
	 */
	private String getStrServerName() {
		if(!bServerName) {
			String s = sqlData.getJdbcHostName();
			String p = sqlData.getJdbcPortNumber();
			String instanceName = sqlData.getJdbcInstanceName();
			if(logger.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("DEBUG: Server Name: " + s + ", Port Number: " + p + ", Instance Name: " + instanceName);
			    logger.debug(sb.toString());
			}

			if(instanceName != null)
				serverName = " -S" + s + "\\" + instanceName;
			else if ((s != null) && !s.equalsIgnoreCase("localhost"))
				serverName = " -S" + s + "," + p;
			bServerName = true;
		}
		return serverName;
	}
	private String getStrUserName() {
		return " -U" + sqlData.getUserName();
	}
	// The script names the password only through ARTPASSWORD, which the processes that run it
	// (runBatchFileSqlserver and LoaderCore) put into its environment; echo lines show it masked.
	private String getStrPassword() {
		// The exact returned text is what the echo lines replace with " -Pxxxxxx", so the masking
		// depends on this string matching the one inside each command.
		return (Define.fileSep.compareTo("/") == 0) ? " -P\"$ARTPASSWORD\"" : " -P\"%ARTPASSWORD%\"";
	}
	/**
	 * The bash form checks $1, defines the two error functions and opens callGenformat. The batch
	 * form jumps to the GENFORMAT or RUNLOADER label, or exits with 1 for any other argument.
	 */
	private String getStrFormatHeader() {
		if (Define.fileSep.compareTo("/") == 0) {
			return
				"ARTUSERNAME=" + sqlData.getUserName() + Define.newLine +
				"returnCode=1" + Define.newLine +
				"if [ \"$1\" == \"genformat\" ]; then" + Define.newLine +
				"  returnCode=0" + Define.newLine +
				"elif [ \"$1\" == \"runloader\" ]; then" + Define.newLine +
				"  returnCode=0" + Define.newLine +
				"else" + Define.newLine +
				"  echo \"$0 [ genformat | runloader ]\"" + Define.newLine +
				"  exit 1" + Define.newLine +
				"fi" + Define.newLine + Define.newLine +
				"function callFormaterror" + Define.newLine +
				"{" + Define.newLine +
				"  echo ERROR: Cannot generate format file $1 with user $2" + Define.newLine +
				"  exit 1" + Define.newLine +
				"}" + Define.newLine + Define.newLine +
				"function callLoadererror" + Define.newLine +
				"{" + Define.newLine +
				"  echo ERROR: Cannot load data file $1 with user $2 and please check the output file $3, error file $4 if they exist" + Define.newLine +
				"  exit 1" + Define.newLine +
				"}" + Define.newLine + Define.newLine +
				"function callGenformat()" + Define.newLine +
				"{" + Define.newLine;
		} else {
			return "SET ARTUSERNAME=" + sqlData.getUserName() + Define.newLine +
				   "IF \"%1\" == \"genformat\" GOTO GENFORMAT" + Define.newLine +
				   "IF \"%1\" == \"runloader\" GOTO RUNLOADER" + Define.newLine +
				   "ECHO This batch file needs to have an argument value either genformat or runloader" + Define.newLine +
				   "EXIT 1" + Define.newLine +
				   "GOTO END" + Define.newLine +
				   "REM" + Define.newLine +
				   ":GENFORMAT" + Define.newLine;
		}
	}
	/**
	 * "format nul -f ... -N" has bcp write a native-format format file for the table without
	 * copying any data; the path matches the one createControl reads back.
	 */
	private String getStrFormatFile(String fileName) {
		if (Define.fileSep.compareTo("/") == 0) {
			String fPath = fullLogPath + fileName + "_" + nowDateTime + ".FMT";
			String cmd =
				"\"" + sqlData.sISLoaderPath + "\" " +
				"\"[" + getStrDatabaseName() + "].[" + getStrOwnerName() + "].[" + fileName + "]\" " +
				"format nul -f\"" + fPath + "\" -N" +
				getStrServerName() + getStrUserName() + getStrPassword() +
				Define.newLine;

			return
				"  " + "FILENAME=" + fPath + Define.newLine +
				"  echo " + cmd.replace(getStrPassword(), " -Pxxxxxx") +
				"  " + cmd +
				"  retVal=$?" + Define.newLine +
				"  if [ $retVal -ne 0 ]; then" + Define.newLine +
				"    callFormaterror $FILENAME $ARTUSERNAME" + Define.newLine +
				"  fi" + Define.newLine +
				Define.newLine;
		} else {
			String fPath = fullLogPath + fileName + "_" + nowDateTime + ".FMT";
			String cmd =
				"\"" + sqlData.sISLoaderPath + "\" " +
				"\"[" + getStrDatabaseName() + "].[" + getStrOwnerName() + "].[" + fileName + "]\" " +
				"format nul -f\"" + fPath + "\" -N" +
				getStrServerName() + getStrUserName() + getStrPassword() +
				Define.newLine;

			return
				"REM" + Define.newLine +
				"SET FILENAME=" + fPath + Define.newLine +
				"ECHO " + cmd.replace(getStrPassword(), " -Pxxxxxx") +
				cmd +
				"IF NOT %ERRORLEVEL% == 0 GOTO FORMATERROR" + Define.newLine;
		}
	}
	private String getStrFormatTailer() {
		if (Define.fileSep.compareTo("/") == 0) {
			return
				"}" + Define.newLine;
		} else {
			return
				"GOTO END" + Define.newLine;
		}
	}
	private String getStrLoaderHeader() {
		if (Define.fileSep.compareTo("/") == 0) {
			return
				"function callRunloader()" + Define.newLine +
				"{" + Define.newLine;
		} else {
			return
				":RUNLOADER" + Define.newLine;
		}
	}
	/**
	 * Emits the per-table load step. It runs only when the table's .BCPDAT file exists, and on
	 * failure it reports the data, output and error files.
	 */
	private String getStrLoaderFile(String fileName) {
		String fPath = fullLogPath + fileName + "_" + nowDateTime + ".BCPDAT";
		String fPathErr = fullLogPath + fileName + "_" + nowDateTime + ".BCPERR";
		String fPathOut = fullLogPath + fileName + "_" + nowDateTime + ".BCPOUT";
		int rowInBatch = 0;
		String options = "";

		// additional options
		String cmdOptions = sqlData.sISLoaderOptions;
		// A numeric option becomes a batch size ("5000" gives " -b5000"). Any other non-empty text
		// is passed through as written ("-a 8192" gives " -a 8192").
		if (cmdOptions != null)
			if (cmdOptions.length() > 0) {
				// check if cmdOption is numeric
				try{
					rowInBatch = Integer.parseInt(cmdOptions);
					options = " -b" + rowInBatch; 
				} catch (Exception ex) {
					options = " " + cmdOptions;
				}
			}

		// The -o output file is only added on Windows; on Unix, bcp output goes to the script's
		// standard output.
		String output = (Define.isUnix()) ? "" : " -o\"" + fPathOut + "\"";

		// -k keeps nulls, -m1 stops after one error, -e names the error file, and -h passes the
		// TABLOCK and CHECK_CONSTRAINTS hints.
		String cmd =
			"\"" + sqlData.sISLoaderPath + "\" " +
			"\"[" + getStrDatabaseName() + "].[" + getStrOwnerName() + "].[" + fileName + "]\" " +
			"in \"" + fPath + "\" -f\"" + 
						fullLogPath + fileName + "_" + nowDateTime + ".FMT" + "\" -k -m1 -e\"" + 
						fPathErr + "\"" + 
						output + 
						getStrServerName() + 
						getStrUserName() + 
						getStrPassword() + 
						" -hTABLOCK -hCHECK_CONSTRAINTS" + options +
			Define.newLine;

		if (Define.fileSep.compareTo("/") == 0) {
			return
				"FILENAME=" + fPath + Define.newLine +
				"FPATHERR=" + fPathErr + Define.newLine + 
				"FPATHOUT=" + fPathOut + Define.newLine + 
				"if [ -f \"${FILENAME}\" ]; then" + Define.newLine +
				"echo " + cmd.replace(getStrPassword(), " -Pxxxxxx") +
				cmd +
				"    retVal=$?" + Define.newLine +
				"    if [ $retVal -ne 0 ]; then" + Define.newLine +
				"      callLoadererror $FILENAME $ARTUSERNAME $FPATHOUT $FPATHERR" + Define.newLine +
				"    fi" + Define.newLine +
				"  fi" + Define.newLine;
		} else {
			return
				"REM" + Define.newLine +
				"SET FILENAME=" + fPath + Define.newLine +
				"SET FPATHERR=" + fPathErr + Define. newLine +
				"SET FPATHOUT=" + fPathOut + Define. newLine +
				"ECHO " + cmd.replace(getStrPassword(), " -Pxxxxxx") +
				"IF EXIST \"%FILENAME%\" " + cmd +
				"IF NOT %ERRORLEVEL% == 0 GOTO LOADERERROR" + Define.newLine;
		}
	}
	/**
	 * The bash form closes callRunloader and dispatches on $1. The batch form adds the FORMATERROR
	 * and LOADERERROR labels, which exit with 1, and the END label.
	 */
	private String getStrLoaderTailer() {
		if (Define.fileSep.compareTo("/") == 0) {
			return
				"}" + Define.newLine +
				"case \"$1\" in" + Define.newLine +
				"  genformat)" + Define.newLine +
				"    callGenformat;" + Define.newLine +
				"    ;;" + Define.newLine +
				"  runloader)" + Define.newLine +
				"    callRunloader;" + Define.newLine +
				"    ;;" + Define.newLine +
				"esac" + Define.newLine;
		} else {
			return
				"REM" + Define.newLine +
				"GOTO END" + Define.newLine +
				":FORMATERROR" + Define.newLine +
				"ECHO ERROR: Can not generate format file %FILENAME% with user %ARTUSERNAME%" + Define.newLine +
				"EXIT 1" + Define.newLine +
				"GOTO END" + Define.newLine +
				":LOADERERROR" + Define.newLine +
				"ECHO ERROR: Can not load data file %FILENAME% with user %ARTUSERNAME% and please check the output file %FPATHOUT%, error file %FPATHERR% if they exist" + Define.newLine +
				"EXIT 1" + Define.newLine +
				"GOTO END" + Define.newLine +
				":END" + Define.newLine;
		}
	}

	// Main routine
	private void writeBatchFile() throws Exception {
		streamWrite(getStrHeader());
		streamWrite(getStrFormatHeader());
		for(String s: fileNames) {
			streamWrite(getStrFormatFile(s));
		}
		streamWrite(getStrFormatTailer());
		streamWrite(getStrLoaderHeader());
		for(String s: fileNames) {
			streamWrite(getStrLoaderFile(s));
		}
		streamWrite(getStrLoaderTailer());
	}

	/**
	 * Runs the script with the "genformat" argument and copies its output into outFilePath.
	 * Returns true only when the script exits with 0.
	 */
	private boolean runBatchFileSqlserver (String controlFilePath, String fullLogPath, 
			String outFilePath) {
		boolean bReturn = false;
		boolean append = true;
		byte[] buf = new byte[1024];
		String workingDirectory = null;
		int len;
		String[] cmdList;

		ArrayList<String> commands = new ArrayList<String>();
		if (Define.isUnix()) {
			commands.add("/bin/sh");
			commands.add("-c");
			// Under sh -c, the quoted path and its argument form a single command string.
			commands.add("\"" + controlFilePath + "\" genformat");
			workingDirectory = fullLogPath;

			// first set permission
			String[] cmdListUnix = {"/bin/chmod", "+x", controlFilePath};
			// On Unix the script is first made executable. A chmod failure is only logged and does
			// not stop the run.
			if(logger.isDebugEnabled()) {
				logger.debug("DEBUG: Starting following commands:");
				for (String s: cmdListUnix) {
					logger.debug("     " + s);
				}
			}
			logger.info("workingDirectory: " + workingDirectory);

			try {
				Process process = new ProcessBuilder(cmdListUnix)
						.redirectErrorStream(true)
						.directory(new File(workingDirectory))
						.start();
				// chmod's output is read to the end before waitFor, so a full pipe cannot block
				// the child.
				BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
				String line = null;
				while ((line = br.readLine()) != null) {
					if(logger.isDebugEnabled()) {
						logger.debug("DEBUG: output of command:  " + line);
					}
				}

				if (0 != process.waitFor()) {
					if(logger.isDebugEnabled()) {
						logger.debug("DEBUG: command failed ");
					}
				} else {
					if(logger.isDebugEnabled()) {
					    logger.debug("DEBUG: command success");
					}
				}
			} catch (IOException | InterruptedException e) {
				logger.error(MessageManager.getMessage("Sqlldr.Exception"));
				logger.error(MessageManager.getMessage("System.Stack", new Object[] {Define.stackTraceToString(e)}));
			}
		} else {
			commands.add("CMD");
			commands.add("/C");
			commands.add("\"" + controlFilePath + "\"");
			commands.add("genformat");
		}

		//
		// now process batch commands
		//
		BufferedInputStream is = null;
		FileOutputStream out = null;
		try {
			String cmds = "";
			for (String cmd: commands) {
				if (cmds.length() > 0) {
					cmds = cmds + " ";
				}
				cmds = cmds + cmd;
			}
			cmdList = new String[commands.size()];
			commands.toArray(cmdList);

			ProcessBuilder pb = new ProcessBuilder(cmdList);

			// Cutting at the last separator turns "/logs/" into "/logs". The catalina.base
			// fallback applies only when fullLogPath is null.
			if(fullLogPath != null)
				workingDirectory = fullLogPath.substring(0, fullLogPath.lastIndexOf(Define.fileSep));
			if(workingDirectory == null) {
				StringBuffer sb = new StringBuffer(System.getProperty("catalina.base"));
				sb.append(Define.get_logs_path());
				workingDirectory = sb.toString();
			}
			if(logger.isDebugEnabled()) {
			    logger.debug("DEBUG: set working directory to " + workingDirectory);
			}
			File f = new File(controlFilePath);
			// A missing script returns false without starting any process.
			if(!f.exists()) {
				logger.error(MessageManager.getMessage("Sqlldr.FmtErr", new Object[] {controlFilePath}));
				return bReturn;
			}
			pb.directory(new File(workingDirectory));
			// The password reaches the script only through ARTPASSWORD in the child's environment,
			// matching the variable getStrPassword references.
			pb.environment().put("ARTPASSWORD", String.valueOf(sqlData.getPassword()));
			// With standard error merged into standard output, the error stream read later has no
			// data.
			pb.redirectErrorStream(true);
			logger.info(MessageManager.getMessage("Sqlldr.Command", new Object[] {cmds}));

			Process process = pb.start();
			is = new BufferedInputStream(process.getInputStream());
			BufferedInputStream er = new BufferedInputStream(process.getErrorStream());
			// The .out file is opened for appending, so each run adds its output after a header
			// that shows the time and the command.
			out = new FileOutputStream(new File(outFilePath), append);

			if(logger.isDebugEnabled()) {
			    logger.debug("DEBUG: write batch process output to file: " + outFilePath);
			}
			String cmdHeader = ""                                                             +
					Define.newLine                                                            +
					"*** Output Message " + Define.getCurrentTime() + " from Command :" +
					Define.newLine                                                            +
					"\t" + cmds                                                               +
					Define.newLine                                                            +
					""                                                                        +
					Define.newLine;

			out.write(cmdHeader.getBytes());
			// Standard output is copied to the end before waitFor, so the child cannot block on a
			// full pipe.
			while( (len = is.read(buf)) > 0) {
				out.write(buf,0,len);
			}
			is.close();
			while( (len = er.read(buf)) > 0) {
				out.write(buf,0,len);
			}
			er.close();
			out.flush();
			out.close();

			// A non-zero exit is logged with the .out path, and the result stays false.
			int exitValue = process.waitFor();
			if( exitValue != 0) {
				logger.error(MessageManager.getMessage("Sqlldr.Failed", new Object[] {outFilePath}));
			}
			else
				bReturn = true;
		} catch (Exception e) {
			logger.error(MessageManager.getMessage("Sqlldr.Exception"));
			logger.error(MessageManager.getMessage("System.Stack", new Object[] {Define.stackTraceToString(e)}));
		} finally {
			// Closing again here covers streams left open when an exception skipped the normal
			// close calls.
			try { if (out != null) out.close(); } catch (Exception ignore) { }
			try { if (is != null) is.close(); } catch (Exception ignore) { }
		}
		return bReturn;
	}

	public String getFullLogPath() {
		return fullLogPath;
	}

	public String getNowDateTime() {
		return nowDateTime;
	}

	/**
	 * Returns the same table createControl fills, so it is only populated after createControl has
	 * finished.
	 */
	public Hashtable<String, Hashtable<String, BcpFieldInfo>> getBcpTableHashtable() {
		return bcpTableHashtable;
	}

	public ArrayList<String> getFileNames() {
		return fileNames;
	}

	public ReptorSQLData getSqlData() {
		return sqlData;
	}
}
