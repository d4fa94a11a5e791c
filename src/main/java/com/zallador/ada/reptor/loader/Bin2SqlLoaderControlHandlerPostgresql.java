/*
 * Generates a PostgreSQL load script and one SQL preamble per table from binary-message metadata.
 * createControl first writes the script to the writer given at construction: a header of
 * connection variables, one psql block per table in the field map, then a tailer with error exits.
 * The script is a shell script when the file separator is "/" and a batch file otherwise. It then
 * points the handler's writer at each table's stream and writes session settings plus a COPY
 * statement whose column list depends on the table type.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.binmessage.Metadata;
import com.zallador.ada.reptor.binmessage.MetadataField;
import com.zallador.ada.reptor.binmessage.MetadataTable.TableType;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.util.Define;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

/**
 * 
 * PostgreSQL loader Handler
 *
 */
public class Bin2SqlLoaderControlHandlerPostgresql extends Bin2SqlLoaderControlHandler implements IBinControlHandler {
	private ReptorSQLData sqlData = null;
	private String fullLogPath = null;
	private String nowDateTime = null;
	private boolean unix = false;
	/**
	 * Per-table writers keyed by table name; every table in the field map needs an entry, since
	 * HashMap.get returns null for a missing key.
	 */
	private HashMap<String, OutputStreamWriter> streams;

	public Bin2SqlLoaderControlHandlerPostgresql(ReptorSQLData sqlData, OutputStreamWriter out, String time, String logPath,
			HashMap<String, OutputStreamWriter> streams) {
		this.out = out;
		this.sqlData = sqlData;
		this.nowDateTime = time;
		this.fullLogPath = logPath;
		this.streams = streams;
		this.setLowercase(sqlData.bLowerCase);
		this.setCompatiable23(sqlData.bCompatible23);
		this.setMuoccurence(sqlData.bMUoccurrence);
		this.setUnderscore(sqlData.bHyphenConvert);
		this.setUseStream(sqlData.bISLoaderStream);
		// The script dialect is fixed here once: "/" selects sh syntax, any other separator
		// selects batch syntax.
		if (Define.fileSep.equals("/")) {
			unix = true;
		}
	}

	@Override
	public void createControl(Metadata metadata) throws Exception {
		streamWriteLn(getHeader());
		Iterator<Entry<String, ArrayList<MetadataField>>> it = metadata.getFieldMap().entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, ArrayList<MetadataField>> pairs = it.next();
			String tableName = pairs.getKey();
			streamWriteLn(getLoaderFile(tableName));// .sql => .log + .out
		}
		streamWriteLn(getTailer());
		// This runs after the tailer and before any setOut call, so it still acts on the script
		// writer.
		endOfProcessing();

		// Write sql (copy ***)
		String schema = sqlData.sISLoaderService == null || sqlData.sISLoaderService.trim().isEmpty() ? sqlData.userName : sqlData.sISLoaderService.trim();
		// The schema comes first in search_path: sISLoaderService trimmed, or userName when that
		// is null or blank, so " sales " gives sales.
		String strHeader = "SET statement_timeout = 0;" + Define.newLine + "SET lock_timeout = 0;" + Define.newLine + "SET client_encoding = 'UTF8';"
				+ Define.newLine + "SET standard_conforming_strings = on;" + Define.newLine + "SET check_function_bodies = false;" + Define.newLine
				+ "SET client_min_messages = warning;" + Define.newLine + Define.newLine + "SET search_path = " + schema + ", public, pg_catalog;"
				+ Define.newLine;

		// A fresh iterator walks the same field map again, this time writing one SQL preamble per
		// table.
		it = metadata.getFieldMap().entrySet().iterator();
		while (it.hasNext()) {
			Entry<String, ArrayList<MetadataField>> pairs = it.next();
			String tableName = pairs.getKey();
			TableType type = metadata.getTableMetadata(tableName).getType();

			// get OutputStream by Table
			setOut(streams.get(tableName));
			// Each preamble goes to the stream that setOut just selected, so this builder holds
			// only one table's text.
			StringBuilder sb = new StringBuilder();
			sb.append(strHeader);
			sb.append("COPY " + "\"" + writeName(tableName) + "\"" + " (");
			// MUPE tables get no plain key column; the key is joined with the parent name, so key
			// ISN and parent PE give "ISN_PE_INDEX".
			if (type == TableType.MUPE) {
				sb.append("\"").append(writeName(metadata.getPrimaryKey())).append("_").append(writeName(metadata.getTableMetadata(tableName).getParent()))
						.append("_INDEX\"");
			} else {
				sb.append("\"").append(writeName(metadata.getPrimaryKey())).append("\"");
			}

			if (type == TableType.PE) {
				// The name after the file name and one separator character, so file EMP and table
				// EMP_ADDR give ADDR, then the columns ADDR_INDEX and <key>_ADDR_INDEX.
				String adabasName = writeName(tableName.substring(metadata.getFileName().length() + 1));
				sb.append(", ").append("\"").append(adabasName).append("_INDEX\"");// PE
				sb.append(", ").append("\"").append(writeName(metadata.getPrimaryKey())).append('_').append(adabasName).append("_INDEX\"");// PE
			}

			ArrayList<MetadataField> fieldList = pairs.getValue();
			for (MetadataField field : fieldList) {
				// The key field is skipped here because it already opened the column list.
				if (!metadata.getPrimaryKey().equals(field.getName())) {
					sb.append(", ");
					sb.append("\"" + writeName(field.getName()) + "\"");
					// MU tables add an _IX column after each field and MUPE tables add _IX2; other
					// types add none.
					switch (type) {
						case MU:
							sb.append(", ");
							sb.append("\"" + writeName(field.getName()) + "_IX\"");
							break;
						case MUPE:
							sb.append(", ");
							sb.append("\"" + writeName(field.getName()) + "_IX2\"");
							break;
						default:
							break;
					}
				}
			}
			// FROM stdin makes psql read the data rows that follow this statement in the same
			// file, up to a \. line.
			sb.append(") FROM stdin;");

			streamWriteLn(sb.toString());
		}
	}

	/**
	 * The sh header defines data_error and loader_error, which later blocks call and which exit 1.
	 * PGPASSWORD is exported but never assigned, so it must already be in the environment. The
	 * batch header only sets variables, and SETLOCAL confines them to the script.
	 */
	private String getHeader() {
		if (unix) {
			String header =
					"#!/bin/sh -xv" + Define.newLine +
					"#" + Define.newLine +
					"# This script file is generated by ART" + "3" + "7" + Define.newLine +
					"#" + Define.newLine +
					"program=\"" + sqlData.sISLoaderPath + "\"" + Define.newLine +
					"user_name=" + sqlData.userName + Define.newLine +
					"database=" + sqlData.getDbName() + Define.newLine +
					"host_name=" + sqlData.jdbcHostName + Define.newLine +
					"port_number=" + sqlData.jdbcPortNumber + Define.newLine +
					"export PGPASSWORD" + Define.newLine +
					"#" + Define.newLine + 
					"data_error()" + Define.newLine +
					"{" + Define.newLine +
					"    echo ERROR: Cannot find data file $dat_file" + Define.newLine +
					"    exit 1" + Define.newLine +
					"}" + Define.newLine +
					"#" + Define.newLine +
					"loader_error()" + Define.newLine +
					"{" + Define.newLine +
					"    echo ERROR: Cannot load data file $dat_file with user $user_name and please check the output file $out_file, log file $log_file if they exist" + Define.newLine +
					"    exit 1" + Define.newLine +
					"}";
			return header;		
		} else {
			String header =
					"@ECHO OFF" + Define.newLine +
					"SETLOCAL" + Define.newLine + 
					"REM" + Define.newLine +
					"SET \"PROGRAM=" + sqlData.sISLoaderPath + "\"" + Define.newLine +
					"SET USERNAME=" + sqlData.userName + Define.newLine +
					"SET DATABASE=" + sqlData.getDbName() + Define.newLine +
					"SET HOSTNAME=" + sqlData.jdbcHostName + Define.newLine +
					"SET PORTNUMBER=" + sqlData.jdbcPortNumber;
			return header;
		}
	}

	/**
	 * fullLogPath is joined without a separator, so it must end with one; "/tmp/log/", table EMP
	 * and time T1 give /tmp/log/EMP_T1.sql, .log and .out.
	 */
	private String getLoaderFile(String fileName) {
		if (unix) {
			String fPath = fullLogPath + fileName + "_" + nowDateTime + ".sql";
			String fPathLog = fullLogPath + fileName + "_" + nowDateTime + ".log";
			String fPathOut = fullLogPath + fileName + "_" + nowDateTime + ".out";	
			// ON_ERROR_STOP=1 makes psql exit non-zero on the first SQL error, so the exit-status
			// test that follows reaches loader_error. -w never prompts, so the password comes only
			// from PGPASSWORD, which LoaderCore puts into the script's environment, and -X skips any
			// psqlrc.
			String cmd = "\"$program\" -v ON_ERROR_STOP=1 -d $database -h $host_name -p $port_number -U " 
					+ sqlData.userName + " -w -X -f \"$dat_file\" -L \"$log_file\" -o \"$out_file\"";			
			String loader = 
					"#" + Define.newLine +
					"dat_file" + "=\"" + fPath + "\"" + Define.newLine +
					"log_file" + "=\"" + fPathLog + "\"" + Define.newLine +
					"out_file" + "=\"" + fPathOut + "\"" + Define.newLine +
					"test ! -f \"${dat_file}\" && data_error" + Define.newLine +
					"echo " + cmd + Define.newLine +
					cmd + " 2>&1" + Define.newLine +
					"test $? -ne 0 && loader_error";
			return loader;	
		} else {
			String fPath = fullLogPath + fileName + "_" + nowDateTime + ".sql";
			String fPathLog = fullLogPath + fileName + "_" + nowDateTime + ".log";
			String fPathOut = fullLogPath + fileName + "_" + nowDateTime + ".out";	
			String cmd = "\"%PROGRAM%\" -v ON_ERROR_STOP=1 -d %DATABASE% -h %HOSTNAME% -p %PORTNUMBER% -U " 
					+ sqlData.userName + " -w -X -f \"%DATAFILE%\" -L \"%LOGFILE%\" -o \"%OUTFILE%\"";			
			// DATAERROR and LOADERERROR are labels that only getTailer defines, so the tailer must
			// follow every block.
			String loader = 
					"REM" + Define.newLine +
					"SET \"DATAFILE" + "=" + fPath + Define.newLine +
					"SET \"LOGFILE" + "=" + fPathLog + Define.newLine +
					"SET \"OUTFILE" + "=" + fPathOut + Define.newLine +
					"IF NOT EXIST \"%DATAFILE%\" GOTO DATAERROR" + Define.newLine +
					"ECHO " + cmd + Define.newLine +
					cmd + " 2>&1" + Define.newLine +
					"IF NOT %ERRORLEVEL% == 0 GOTO LOADERERROR";
			return loader;	
		}
	}

	/**
	 * The sh tailer is reached only if no test has called an error function. In batch, GOTO END
	 * skips the error labels on success, and DATAERROR jumps past the LOADERERROR message to EXIT
	 * 1.
	 */
	private String getTailer() {
		if (unix) {
			String tailer = "exit 0";
			return tailer;			
		} else {
			String tailer = 
					"REM" + Define.newLine +
					"GOTO END" + Define.newLine +
					":DATAERROR" + Define.newLine +
					"ECHO ERROR: Cannot find data file %DATAFILE%" + Define.newLine +
					"GOTO ERROREND" + Define.newLine +
					":LOADERERROR" + Define.newLine +
					"ECHO ERROR: Cannot load data file %DATAFILE% with user %USERNAME% and please check the output file %OUTFILE%, log file %LOGFILE% if they exist" + Define.newLine +
					":ERROREND" + Define.newLine +
					"EXIT 1" + Define.newLine +
					":END";
			return tailer;		
		}
	}

}
