/*
 * Turns a SAX stream of loader-control XML into PostgreSQL table layouts and a batch or shell
 * script that runs the configured loader program once per table. startElement records the main
 * file of each created Event in the inherited table-info map, along with its ct, mu, pe and mupe
 * sub-tables and their fields. endElement turns that map into PostgresqlTableField entries with
 * key and index columns. endDocument appends the mupe entries last, builds each entry's COPY
 * command text, and writes the script to controlFilePath. TransactionPart must come before Event,
 * and Event before its Field elements, because each step reads state that the previous one set.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.util.Define;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Works through inherited state: the type flag, the current file name, the primary key name, the
 * table-info map, and the shared PostgresqlTableField list that endElement fills and endDocument
 * reads.
 */
public class Xml2SqlLoaderControlHandlerPostgresql extends Xml2SqlLoaderControlHandler
{
	private static final Logger logger = LogManager
			.getLogger(Xml2SqlLoaderControlHandlerPostgresql.class);
	
	/**
	 * Set at each TransactionPart and read by the following Events. For example, Prefix "" with
	 * Sub "S1" gives "S1_", while any non-empty Prefix gives an empty prefix.
	 */
	private String sFilePrefix = null;
	/**
	 * Table names are joined directly onto this path for the .sql, .log and .out files, so it must
	 * end with a separator.
	 */
	private String fullLogPath;
	/**
	 * Script file that endDocument creates or overwrites.
	 */
	private String controlFilePath;
	/**
	 * Suffix placed between the table name and the extension of every generated file name.
	 */
	private String nowDateTime;

	//table fields of MU under PE tables
	private ArrayList<PostgresqlTableField> PostgresqlMuUnderPeTableFields;
	/**
	 * Supplies the loader path, user, database, host, port and schema written into the script.
	 */
	private ReptorSQLData sqlData = null;
	


	public String getFullLogPath() {
		return fullLogPath;
	}

	public String getNowDateTime() {
		return nowDateTime;
	}

	@Override
	public void startElement(
			String namespaceURI, 
			String localName, 
			String qualifiedName, 
			Attributes attrs
			)throws SAXException
	{
		// Parsers that are not namespace-aware leave localName empty, so the qualified name is
		// used instead.
		String elementName = "".equals(localName) ? qualifiedName : localName;
		if (attrs != null) {
			if (elementName.equals("TransactionPart")) {
				String sPre = getAttributeValue(attrs, "Prefix");
				String sSub = getAttributeValue(attrs, "Sub");
				// A non-empty Prefix attribute suppresses the Sub-based prefix entirely.
				if (sPre != null && sPre.length() != 0)
					sFilePrefix = "";
				else
					sFilePrefix = sSub + "_";
				if (logger.isDebugEnabled())
					logger.info(MessageManager.getMessage("Sqlldr.Prefix",
							new Object[]{sPre, sSub, sFilePrefix}));
			}

			if (elementName.equals("Event"))	{
				String opValue = getAttributeValue(attrs, "Op");
				// Only Op="Create" sets type 1. That flag gates Field handling below and the work
				// in endElement. The main table is registered under its prefixed name with an
				// empty type.
				if (opValue != null && opValue.length() > 0 && opValue.equals("Create")) {
					setType(1);
					setFile(sFilePrefix + getAttributeValue(attrs, "File"));
					getTableInfo().put(getFile(), new TableInfo(getFile(),""));
				}
			}

			// Fields are routed by att: empty or ct go to the main table, mu goes to a mu or mupe
			// table, and any other value is treated as pe.
			if(getType() == 1 && elementName.equals("Field")){
				String name = getAttributeValue(attrs, "name");
				String fmt  = getAttributeValue(attrs, "fmt");
				String key  = getAttributeValue(attrs, "key");
				String att  = getAttributeValue(attrs, "att");
				String ei   = getAttributeValue(attrs, "ei");
				String gname = getAttributeValue(attrs, "gname");

				if( att.length()==0 || att.equals("ct")){
					getTableInfoByName(getFile(), "").addFieldInfo(new FieldInfo(name,fmt,att,key,ei,gname), ei, getFile(), getFieldTableInfo());

					// The match ignores case, so "PK" also qualifies. If several fields are keys,
					// the last one wins.
					if( "pk".compareToIgnoreCase(key) == 0 ) {
						setPrimaryKeyName(name);
					}
				}
				else if ( att.equals("mu")){
					// A grouped mu field gets its own table named group_field. For example, gname
					// "PE1" and name "M1" give "PE1_M1" with type mupe and parent PE1. When
					// isCompatiable23() is true, such fields are not recorded.
					if(gname!=null && gname.length()>0) {
						if(!isCompatiable23())        
						{
							String tableName = gname+"_"+name;
							TableInfo ti = getTableInfoByName( tableName, "mupe");
							ti.addFieldInfo(new FieldInfo(name,fmt,att,key,ei,gname), ei, tableName, getFieldTableInfo());
							ti.setParentTable(gname);
						}
					} 
					else{
						// An ungrouped mu field gets a table named after the field itself.
						getTableInfoByName(name, "mu").addFieldInfo(new FieldInfo(name,fmt,att,key,ei,gname), ei, name, getFieldTableInfo());
					}
				}else{  // att= pe
					// All fields sharing a gname collect into one pe table named by that gname.
					getTableInfoByName(gname, "pe").addFieldInfo(new FieldInfo(name,fmt,att,key,ei,gname), ei, gname, getFieldTableInfo());
				}
			}
		}      
	}


	/**
	 * Overrides endElement
	 */
	@Override
	public void endElement(
			String namespaceURI, 
			String localName, 
			String qualifiedName
			) throws SAXException
			{
		String elementName = "".equals(localName) ? qualifiedName : localName;
		TableInfo tInfo;
		FieldInfo info[] = null;
		String myPrimaryKeyName = null;

		String tName=null;
		String tTag=null;
		String tType=null;
		PostgresqlTableField tItem;
		ArrayList<PostgresqlTableField> tItems = getPostgresqlTableField();

		// Runs only at the end of a created Event.
		if(elementName.equals("Event") && getType()==1)	{
			myPrimaryKeyName = getPrimaryKeyName();

			//table name and tag
			tName = writeName(getFile());
			tTag = tName;

			//create a tableItems and set name and tag
			tItem =  new PostgresqlTableField(tName, tTag);
			tItems.add(tItem);

			//primary key
			tName = writeName(myPrimaryKeyName);
			// The key column is decimal only when it is named ISN. Any other key is a string.
			tType = tName.equals("ISN")? "decimal":"string";

			tItem.addFieldName(tName, tType);

			//fields from table info
			tInfo = getTableInfo().get(getFile());
			info = null;
			if (tInfo != null) {

				info = tInfo.getFieldInfo();
				if( info!=null ) {
					for (int i=0; i<info.length; i++) {
						// The key field itself is emitted as ISN decimal. So with key "AA", the
						// columns start with AA string, and AA's own position holds ISN decimal.
						if(info[i].getName().compareTo(myPrimaryKeyName)==0){
							//primary key field is written as ISN
							tName = writeName("ISN");
							tType = "decimal";
						} else {
							tName = writeName(info[i].getName());
							tType = info[i].getFmt();
						}
						tItem.addFieldName(tName, tType);
					}//for (int i=0; i<info.length; i++)
				}//if ( info!=null ) 
			}//if (tInfo != null)

			// Collects the parent pe names that mupe tables refer to but that were never
			// registered, each listed once.
			ArrayList<String> dummyPeTableNameList = new ArrayList<String>();
			// table items other than the mother file, such as pe, mu and mupe tables
			Collection<TableInfo> collection = getTableInfo().values();
			Iterator<TableInfo> iterator = collection.iterator();
			while(iterator.hasNext()){
				TableInfo tableInfo = iterator.next();
				// The main table was already handled above.
				if(!tableInfo.getName().equals(getFile())) {

					tTag = writeName(tableInfo.getName());
					// Sub-tables are named file_tag, for example file "F" and table "PE1" give
					// "F_PE1", while the tag keeps the bare table name.
					tName = writeName(getFile()) + "_" + tTag;

					//create a new tableItem and set name and tag
					tItem =  new PostgresqlTableField(tName,tTag);

					//If mupe
					if (tableInfo.getType().equals("mupe")) {
						// mupe entries are held apart until endDocument, so their loader calls
						// come after every other table.
						PostgresqlMuUnderPeTableFields.add(tItem);

						//Add primary key and parent table and "_INDEX" to field column
						tName = writeName(getPrimaryKeyName() + "_" + tableInfo.getParentTable() + "_INDEX");
						tType = "string";
						tItem.addFieldName(tName, tType);

						//If the parent PE table does not exist, generate it later
						if(!isExistTableInfo(tableInfo.getParentTable())){
							if(!dummyPeTableNameList.contains(tableInfo.getParentTable())){
								dummyPeTableNameList.add(tableInfo.getParentTable());
							}
						}
					} else {

						tItems.add(tItem);

						tName = writeName(getPrimaryKeyName());
						tType = getPrimaryKeyName().equals("ISN")? "decimal":"string";
						tItem.addFieldName(tName, tType);
					}

					info = tableInfo.getFieldInfo();

					// A pe table carries its own occurrence index plus the key-qualified index
					// that links it to the main row.
					if (tableInfo.getType().equals("pe")) {
						tName = writeName(tableInfo.getName() + "_INDEX");
						tType = "string";
						tItem.addFieldName(tName, tType);                    
						tName = writeName(getPrimaryKeyName() + "_" + tableInfo.getName() + "_INDEX");
						tType = "string";
						tItem.addFieldName(tName, tType);                    
					}

					for( int i=0; i<info.length; i++)
					{
						//Add field
						tName = writeName(info[i].getName());
						tType = info[i].getFmt();
						tItem.addFieldName(tName, tType);

						// Only the first field gets the extra occurrence column. Mupe tables
						// always get _IX2, and mu tables get _IX only when isMuoccurence() is
						// true.
						if ( i == 0 && tableInfo.getType().equals("mupe")) {
							//Add MU occurrence field to mupe table
							tName = writeName(info[0].getName() + "_IX2");
							tType = "string";
							tItem.addFieldName(tName, tType);

						} else if (i == 0 && tableInfo.getType().equals("mu")) {
							if(isMuoccurence())
							{
								tName = writeName(info[0].getName() + "_IX");
								tType = "string";
								tItem.addFieldName(tName, tType);
							}
						}
					}                        
				}
			}
			//Generate PE table
			for(String tableName : dummyPeTableNameList) {
				// Each missing parent gets the same key and index columns as a real pe table, but
				// no data columns.
				tTag = writeName(tableName);
				tName = writeName(getFile() + "_" + tTag);

				//Create a new tableItem and set name and tag
				tItem =  new PostgresqlTableField(tName,tTag);

				tItems.add(tItem);

				tName = writeName(getPrimaryKeyName());

				tType = getPrimaryKeyName().equals("ISN")? "decimal":"string";
				tItem.addFieldName(tName, tType);

				tName = writeName(tableName + "_INDEX");
				tType = "string";
				tItem.addFieldName(tName, tType);

				//Add primary key and parent table and "_INDEX" to field column
				tName = writeName(getPrimaryKeyName() + "_" + tableName + "_INDEX");
				tType = "string";
				tItem.addFieldName(tName, tType);
			}
		}
			}


	@Override
	public void endDocument() throws SAXException 
	{
		//move PostgresqlMuUnderPeTableFields array to main array list
		getPostgresqlTableField().addAll(PostgresqlMuUnderPeTableFields);

		//bat file for execute all loader command
		ArrayList<PostgresqlTableField> list = getPostgresqlTableField();
		//Create bat file
		try (OutputStreamWriter batFile = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(this.controlFilePath)), "utf8")) {
			// Any separator other than "/" is treated as Windows and produces batch syntax. "/"
			// produces sh syntax.
			boolean thisIsWindows = true;
			if ( Define.fileSep.compareTo("/") == 0)
				thisIsWindows = false;

			//write the header and the loader call for each table.
			batFile.write(thisIsWindows ? getStrHeader() : getStrHeaderUnix());

			// An unset or blank loader service falls back to the user name as schema. Whichever is used is
			// searched first, before public and pg_catalog.
			String schema = sqlData.sISLoaderService == null || sqlData.sISLoaderService.trim().isEmpty() ? sqlData.userName : sqlData.sISLoaderService.trim(); 
			
			// Session settings placed before every table's COPY command. A statement_timeout and
			// lock_timeout of 0 disable those timeouts, and search_path puts the chosen schema
			// first.
			String strHeader = "SET statement_timeout = 0;" + Define.newLine +
					"SET lock_timeout = 0;" + Define.newLine +
					"SET client_encoding = 'UTF8';" + Define.newLine +
					"SET standard_conforming_strings = on;" + Define.newLine +
					"SET check_function_bodies = false;" + Define.newLine +
					"SET client_min_messages = warning;" + Define.newLine + Define.newLine +
					"SET search_path = " + schema + ", public, pg_catalog;" + Define.newLine + Define.newLine +
					""; 

			// Each entry yields one COPY command and one loader call, in list order.
			for (PostgresqlTableField tname : list) {
				StringBuilder sb = new StringBuilder();
				sb.append(strHeader);
				
				// For example, table "F_PE1" with columns ISN and B gives COPY "F_PE1" ("ISN",
				// "B") FROM stdin; with quoting that keeps case-sensitive names.
				sb.append("COPY \"" + tname.name + "\" (");
				boolean first = true;
				for (FieldInfo f : tname.fields) {
					if (first) first = false;
					else sb.append(", ");
					sb.append("\"" + f.getName() + "\"");
				}
				sb.append(") FROM stdin;" + Define.newLine);
				
				// The command is stored on the entry. The script itself only points the loader at
				// the per-table .sql file.
				tname.sqlCommand = sb.toString();
				
				batFile.write(thisIsWindows ? getStrLoaderFile(tname.name) : getStrLoaderFileUnix(tname.name));
			}
			
			batFile.write(thisIsWindows ? getStrLoaderTailer(): getStrLoaderTailerUnix());
			batFile.flush();
			batFile.close();

			// Also flushes and closes the inherited output stream when one was opened.
			if (getOut() != null) {
				getOut().flush();
				getOut().close();
			}
		}catch( IOException e ){
			// Any write failure surfaces as a SAXException carrying only this fixed message.
			throw new SAXException( "endDocument: I/O error." );
		}
	}

	public Xml2SqlLoaderControlHandlerPostgresql(
			String controlFilePath, String fullLogPath, String sp, ReptorSQLData sqlData, Xml2SqlLoaderControl control)
	{
		super(null);
		this.controlFilePath = controlFilePath;
		this.sqlData = sqlData;
		this.fullLogPath = fullLogPath;
		this.nowDateTime = sp;
		// Must exist before the first endElement, which adds mupe entries to it.
		this.PostgresqlMuUnderPeTableFields = new ArrayList<PostgresqlTableField>();
	}  

	/**
	 * Batch prologue that sets the variables the per-table blocks and the tailer expand.
	 */
	private String getStrHeader()
	{
		return  "@ECHO OFF" + Define.newLine +                         
				"SETLOCAL" + Define.newLine +                         
				"REM" + Define.newLine +                         
				"SET \"PROGRAM=" + this.sqlData.sISLoaderPath + "\"" + Define.newLine + 
				"SET USERNAME=" + this.sqlData.userName + Define.newLine +	
				"SET DATABASE=" + sqlData.getDbName() + Define.newLine +
				"SET HOSTNAME=" + sqlData.jdbcHostName + Define.newLine + 
				"SET PORTNUMBER=" + sqlData.jdbcPortNumber + Define.newLine;
	}

	private String getStrHeaderUnix()
	{
		// The -xv flags make sh echo each line and command as it runs. The two error functions
		// read dat_file, log_file and out_file, so they report whichever table was being processed
		// when they are called.
		return "#!/bin/sh -xv" + Define.newLine
				+ "#" + Define.newLine 
				+ "# This script file is generated by ART29" + Define.newLine
				+ "#" + Define.newLine 
				+ "program=\""+this.sqlData.sISLoaderPath+"\""+ Define.newLine 
				+ "user_name="+this.sqlData.userName + Define.newLine
				+ "database=" + sqlData.getDbName() + Define.newLine 
				+ "host_name="+sqlData.jdbcHostName + Define.newLine
				+ "port_number="+sqlData.jdbcPortNumber + Define.newLine
				+ "export PGPASSWORD"+ Define.newLine
				+ "#" + Define.newLine 
				+ "data_error()" + Define.newLine 
				+ "{" + Define.newLine 
				+ "    echo ERROR: Cannot find data file $dat_file" + Define.newLine 
				+ "    exit 1" + Define.newLine
				+"}" + Define.newLine
				+ "#" + Define.newLine
				+"loader_error()" + Define.newLine 
				+ "{" + Define.newLine 
				+ "    echo ERROR: Cannot load data file $dat_file with user $user_name and please check the output file $out_file, log file $log_file if they exist" + Define.newLine 
				+ "    exit 1" + Define.newLine 
				+ "}" + Define.newLine; 
	}

	private String getStrLoaderFile(String fileName)
	{
		//file names: <log path> + table name + "_" + date time + extension
		StringBuilder sbBuilder = new StringBuilder();
		// For example, fullLogPath "/tmp/", table "F_PE1" and suffix "T1" give
		// "/tmp/F_PE1_T1.sql", ".log" and ".out".
		String fPath = this.fullLogPath + fileName + "_"+this.nowDateTime + ".sql";
		String fPathLog = this.fullLogPath + fileName + "_"+this.nowDateTime + ".log";
		String fPathOut = this.fullLogPath + fileName + "_"+this.nowDateTime + ".out";
		// ON_ERROR_STOP=1 makes psql exit nonzero on the first SQL error, which the ERRORLEVEL
		// test relies on. -w never prompts and so needs PGPASSWORD, which LoaderCore puts into the
		// script's environment, and -X skips the user's psqlrc.
		sbBuilder.append("\"%PROGRAM%\""
				+ " -v ON_ERROR_STOP=1"
				+ " -d %DATABASE% -h %HOSTNAME% -p %PORTNUMBER% -U " + this.sqlData.userName
				+ " -w -X"
				+ " -f \"%DATAFILE%\""
				+ " -L \"%LOGFILE%\""
				+ " -o \"%OUTFILE%\"");

		String cmd = sbBuilder.toString();

		// Per table, the block checks that the data file exists, echoes the command, runs it with
		// stderr merged into stdout, and jumps to the error label on a nonzero exit code.
		return	"REM" + Define.newLine +
				"SET \"DATAFILE=" + fPath + Define.newLine + 
				"SET \"LOGFILE=" + fPathLog + Define.newLine +
				"SET \"OUTFILE=" + fPathOut + Define.newLine +  
				"IF NOT EXIST \"%DATAFILE%\" GOTO DATAERROR" + Define.newLine +  
				"ECHO " + cmd + Define.newLine +
				cmd + " 2>&1" + Define.newLine +   
				"IF NOT %ERRORLEVEL% == 0 GOTO LOADERERROR" + Define.newLine;

	}


	private String getStrLoaderFileUnix(String fileName)
	{
		// Uses the same naming rule as the batch version, so both scripts look for identical
		// files.
		String fPath = this.fullLogPath + fileName + "_" + this.nowDateTime + ".sql";
		String fPathLog = this.fullLogPath + fileName + "_" + this.nowDateTime + ".log";
		String fPathOut = this.fullLogPath + fileName + "_" + this.nowDateTime + ".out";

		StringBuilder sbBuilder = new StringBuilder();

		sbBuilder.append("\"$program\""
				+ " -v ON_ERROR_STOP=1"
				+ " -d $database -h $host_name -p $port_number -U " + this.sqlData.userName
				+ " -w -X"
				+ " -f \"$dat_file\""
				+ " -L \"$log_file\""
				+ " -o \"$out_file\"");

		String cmd = sbBuilder.toString();

		// The test lines call the error functions, which exit with status 1 and stop the script at
		// the first missing file or failed load.
		return	"#" + Define.newLine  +
				"dat_file=\"" + fPath + "\"" + Define.newLine + 
				"log_file=\"" + fPathLog + "\"" + Define.newLine +
				"out_file=\"" + fPathOut + "\"" + Define.newLine +  
				"test ! -f \"${dat_file}\" && data_error" + Define.newLine +  
				"echo " + cmd + Define.newLine +
				cmd + " 2>&1" + Define.newLine +   
				"test $? -ne 0 && loader_error" + Define.newLine;
	}

	private String getStrLoaderTailer()
	{
		// GOTO END skips the error labels after a successful run. DATAERROR jumps to ERROREND,
		// while LOADERERROR falls through to it, so both end with EXIT 1.
		return "REM" + Define.newLine +                         
				"GOTO END" + Define.newLine +                         
				":DATAERROR" + Define.newLine +                         
				"ECHO ERROR: Cannot find data file %DATAFILE%" + Define.newLine + 
				"GOTO ERROREND" + Define.newLine +                         
				":LOADERERROR" + Define.newLine + 
				"ECHO ERROR: Cannot load data file %DATAFILE% with user %USERNAME% and please check the output file %OUTFILE%, log file %LOGFILE% if they exist" + Define.newLine + 
				":ERROREND" + Define.newLine + 
				"EXIT 1" + Define.newLine + 
				":END" + Define.newLine;
	}

	private String getStrLoaderTailerUnix()
	{
		// Reached only when neither error function has exited first.
		return  "exit 0" + Define.newLine;
	}

	/**
	 * Returns the inherited output stream, which may be null.
	 */
	private BufferedOutputStream getOut() {
		return this.out;
	}
}
