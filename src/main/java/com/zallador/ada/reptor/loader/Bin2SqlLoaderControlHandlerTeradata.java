package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.binmessage.Metadata;
import com.zallador.ada.reptor.binmessage.MetadataField;
import com.zallador.ada.reptor.binmessage.MetadataTable;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.util.Define;

import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Extends the Bin2SqlLoaderControlHandler class and implements the IBinControlHandler
 * interface. Writes the Teradata MultiLoad control scripts, one per table, and a
 * post-processing script that adds the foreign keys back.
 * 
 * A MUPE table always gets the parent index field; a PE table gets the parent
 * index and the composite key field.
 */
public class Bin2SqlLoaderControlHandlerTeradata extends Bin2SqlLoaderControlHandler implements IBinControlHandler
{
	private static final Logger logger = 
			LogManager.getLogger(Bin2SqlLoaderControlHandlerTeradata.class);
	/**
	 * Shared by every instance, so log table names get distinct numbers across all Teradata
	 * scripts made in this JVM.
	 */
	private static int iCount = 0; 
	private static final Object oSync = new Object();

	/**
	 * Set only when a BASE table is processed; the foreign-key step after the table loop needs at
	 * least one BASE table in the field map.
	 */
	private TeradataForeignKeys oTfk = null;
	private ReptorSQLData _sqlData;
	private String _loaderServiceName;
	private String _controlPath;
	private HashMap<String, OutputStreamWriter> _streams;

	/**
	 * Constructor
	 * 
	 * @param sqlData
	 *        sql data object
	 * @param loader
	 *        loader (core) object
	 * @param streams
	 *        output stream writers (control files) by table name
	 */
	public Bin2SqlLoaderControlHandlerTeradata(ReptorSQLData sqlData, LoaderCore loader, HashMap<String, OutputStreamWriter> streams)
	{
		_sqlData = sqlData;
		_loaderServiceName = loader.getService();
		_controlPath = LoaderCore.getDummyDataFilePath().toString();
		_streams = streams;

		setLowercase(sqlData.bLowerCase);
		setCompatiable23(sqlData.bCompatible23);
		setMuoccurence(sqlData.bMUoccurrence);
		setUnderscore(sqlData.bHyphenConvert);
		setUseStream(sqlData.bISLoaderStream);
	}
	
	@Override
	public void createControl(Metadata metadata) throws Exception
	{
	  // One MultiLoad script per table; each table's writer is looked up in _streams under the
	  // same table name.
	  for (Map.Entry<String,ArrayList<MetadataField>> entry : metadata.getFieldMap().entrySet())
		{
	  	String tableName = entry.getKey();
			MetadataTable metaTable = metadata.getTableMetadata(tableName);
			
			// If no writer is registered for the table, out becomes null and every write for this
			// script is silently dropped.
			setOut (_streams.get(tableName));

			// Add table statement with name
			ArrayList<String> fieldList = new ArrayList<String>();

			//add parent_index field
			if (metaTable.getType() == MetadataTable.TableType.MUPE)
				//this field should be indexed!
				fieldList.add(writeName(metadata.getPrimaryKey()) + "_" + writeName(metaTable.getParent()) + "_INDEX");
			else
				fieldList.add(writeName(metadata.getPrimaryKey()));
			
			//add parent_index field
			if (metaTable.getType() == MetadataTable.TableType.PE)
			{
				//this field should be indexed!
				fieldList.add(writeName(metaTable.getParent()) + "_INDEX");
				//and this is a composite primary key
				fieldList.add(writeName(metadata.getPrimaryKey()) + "_" + writeName(metaTable.getParent()) + "_INDEX");
			}
			
			// fieldList fixes the column order. The .field layout, the insert column list and the
			// values list all walk it in the same order, so they stay aligned.
			for (MetadataField field : entry.getValue()) 
			{
				fieldList.add(writeName(field.getName()));
				
				//add _IX for MU's only
				if (metaTable.getType() == MetadataTable.TableType.MU)
				{
					fieldList.add(writeName(field.getName()) + "_IX");
				}

				//add _IX2 for MUPE's only
				if (metaTable.getType() == MetadataTable.TableType.MUPE)
				{
					fieldList.add(writeName(field.getName()) + "_IX2");
				}

			}

			
			//write SQL code
			
			addInitControlStatements();
			logger.debug("Debug: Base Table1: " + metadata.getFileName() + " Table: " + tableName);
			// Foreign keys are dropped only from the BASE table's script, before its load starts.
			if (metaTable.getType() == MetadataTable.TableType.BASE)
			{
				//We need to drop the keys here, TD specific
				//if baseTable drop all keys here!
				tableName = writeName(tableName);
				logger.debug("Control Base Table" + tableName);

				oTfk = new TeradataForeignKeys(_sqlData, tableName);
				
				//We need to drop the keys on some tables. This will also hit the case where it is 
				//the base table
				
				ArrayList<StringBuilder> oDrops = oTfk.dropForeignKeysTables();
				for (int i=0; i < oDrops.size(); i++)
				{
					StringBuilder sbDrop = oDrops.get(i);
					streamWriteLn (sbDrop.toString());
				}
			}
			
			//begin mload
			streamWriteLn (".begin import mload tables " + _sqlData.jdbc_sqlserver_dbname + "." + writeName(tableName) + ";");
			streamWriteLn (".layout inslayout;");
			
			//Outer loop, output .field statements to layout createFile 
			for (String field : fieldList) 
			{
				streamWriteLn (".field \"" + field + "\" * varchar(255);");
			}
			
			//send the "insert into" and "values" through the buffer
			streamWriteLn (".dml label insdml;");

			// Each name is held back until the next is known, so every line but the last gets a
			// comma; fields A,B give "A", then "B".
			String lastLine = null;
			streamWriteLn ("insert into " + _sqlData.jdbc_sqlserver_dbname + "." + writeName(tableName));
			streamWriteLn ("(");
			lastLine = null;
			for (String field : fieldList) 
			{
				if (lastLine != null)
					streamWriteLn (lastLine + ",");
				
				lastLine = "\"" + field + "\"";
			}
			if (lastLine != null)
				streamWriteLn (lastLine);
			streamWriteLn (")");
			streamWriteLn (" values (");

			lastLine = null;
			for (String field : fieldList) 
			{
				if (lastLine != null)
					streamWriteLn (lastLine + ",");
				
				// Values refer to the .field names declared in inslayout, prefixed by a colon.
				lastLine = ":\"" + field + "\"";
			}
			if (lastLine != null)
				streamWriteLn (lastLine);
			streamWriteLn (");");
			

			// and now the infile ... this is one command starting with .import and ending with format vartext '7F'xc
			streamWriteLn (".import infile \"" + _controlPath + writeName(tableName) + ".mlddat\"");

			// Data file fields are split on the character with hex code 7F; the data files must
			// use the same delimiter.
			streamWriteLn ("format vartext '7F'xc");

		   streamWriteLn ("layout inslayout");
			streamWriteLn ("apply insdml;");

			//end
			streamWriteLn (".end mload;");
			streamWriteLn (".logoff;");

			endOfProcessing();

		}
	  
	  
	  //Now for the foreign key code
	  setOut (_streams.get(metadata.getFileName() + "_ArtPostProc1"));
	  addInitControlStatements ();		
	  
	  //add the foreign keys back to the tables
		ArrayList<StringBuilder> oDrops = oTfk.addForeignKeysTables();
		for (int i=0; i < oDrops.size(); i++)
		{
			StringBuilder sbDrop = oDrops.get(i);
			streamWriteLn (sbDrop.toString());
		}   
		streamWriteLn (".logoff;");

		endOfProcessing();
	}
	
	
	/**
	 * Write the log table, logon and database settings statements to the
	 * control file (script file).
	 * 
	 * @throws Exception 
	 */
	private void addInitControlStatements() throws Exception 
	{
		String sDb = _sqlData.jdbc_sqlserver_dbname;
		String sUi = _sqlData.userName;
		String sPw = _sqlData.getPassword();
		String tdpip = null;

		logger.debug("The loader service name used with this MLoad for Teradata DB " + sDb + " is " + _loaderServiceName);

		//Use Loader service name - instead use a substring
		if (_loaderServiceName != null && _loaderServiceName.length() != 0)
		{
			// The tdpid is capped at 8 characters; a 10-character service name keeps its first 8,
			// with a warning.
			if (_loaderServiceName.length() > Define.MAX_SIZE_TERADATA_MLOAD_TDPIP)
			{
				tdpip = _loaderServiceName.substring(0,Define.MAX_SIZE_TERADATA_MLOAD_TDPIP);
				logger.warn(MessageManager.getMessage("Sqlldr.ServiceName", new Object[]{_loaderServiceName, Define.MAX_SIZE_TERADATA_MLOAD_TDPIP, tdpip}));
			}
			else
				tdpip = _loaderServiceName;
		}
		else
		{
			// With no service name, the database name stands in for the tdpid, under the same
			// 8-character cap, and a warning is always logged.
			if (sDb.length() > Define.MAX_SIZE_TERADATA_MLOAD_TDPIP)
			{
				tdpip = sDb.substring(0,Define.MAX_SIZE_TERADATA_MLOAD_TDPIP);
			}
			else
				tdpip  = sDb;
		
			//Teradata exit message if the service name is not set
			logger.warn (MessageManager.getMessage("Sqlldr.NoServiceName", new Object[]{tdpip}));	
		}

		logger.debug("The tdpid extracted from service name " + _loaderServiceName + " used with this MLoad for Teradata DB " + sDb + " is " + tdpip);

		String slog = null;
		// The counter keeps log table names distinct even when two scripts are started within the
		// same millisecond.
		int ix = getCount();
		String DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSSS";
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);	
		Calendar c1 = Calendar.getInstance(); // today
		slog = "Art" + Integer.toString(ix) + sdf.format(c1.getTime());
		// The date pattern puts hyphens between its parts, so the name goes through
		// Define.hyphenToUnderscore before use as a table name.
		slog = Define.hyphenToUnderscore(slog);
		streamWriteLn (".logtable " + sDb + "." + slog + ";");
		streamWriteLn (".logon " + tdpip + "/" + sUi + "," + sPw + ";");
		
		// Target, work, error and UV tables all go to the same database.
		streamWriteLn (".set DBASE_TARGETTABLE to '" + sDb + "';");
		streamWriteLn (".set DBASE_WORKTABLE  to '" + sDb + "';");
		streamWriteLn (".set DBASE_ETTABLE  to '" + sDb + "';");
		streamWriteLn (".set DBASE_UVTABLE  to '" + sDb + "';");
	}

	/**
	 * The method lock only covers one instance; oSync serializes all instances, since iCount is
	 * static.
	 */
	private synchronized int getCount()
	{
		int iCnt = 0;
		synchronized (oSync)
		{
			iCount += 1; 
			iCnt  = iCount;
		}
		return iCnt;	
	}

}
