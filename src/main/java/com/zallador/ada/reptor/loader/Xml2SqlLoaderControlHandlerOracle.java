/*
 * Builds an Oracle SQL*Loader control file from a SAX stream describing tables, writing it through
 * the inherited output stream. startElement gathers state as elements open: a TransactionPart sets
 * the file-name prefix, an Event with Op "Create" sets type 1 and registers the main table, and
 * each later Field adds column metadata to the main table or to a "mu", "mupe" or "pe" sub-table.
 * When that Event closes, endElement turns the gathered table info into one "into table" clause
 * per table, so Fields must come before the Event's end. endDocument flushes and closes the
 * stream.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.TargetNameTranslator;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Xml2SqlLoaderControlHandlerOracle extends Xml2SqlLoaderControlHandler
{
	final static private org.apache.logging.log4j.Logger logger = org.apache.logging.log4j.LogManager.getLogger(Xml2SqlLoaderControlHandlerOracle.class);
	/**
	 * Prefix put in front of the File name of a Create event; set by TransactionPart, so that
	 * element must come first for the prefix to apply.
	 */
	private String sFilePrefix = null;

	public Xml2SqlLoaderControlHandlerOracle(OutputStream os)
    {
        super(os);
    }

    public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException
    {
        // Falls back to the qualified name when the parser supplies no local name.
        String elementName = "".equals(localName) ? qualifiedName : localName;
        String myPrimaryKeyName = null;
		// Only the end of an Event opened by a Create (type 1) writes anything; every other
		// element end is ignored.
		if (elementName.equals("Event") && getType() == 1)
		{
			myPrimaryKeyName = getPrimaryKeyName();
	        streamWriteLn("load data");
	        streamWriteLn("  characterset utf8");
			// "-" makes SQL*Loader read records from standard input, while "*" expects the records
			// inside the control file itself.
			if (getUseStream() == true)
				streamWriteLn("  infile \"-\"");
			else
				streamWriteLn("  infile *");
	        streamWriteLn("  append");
			streamWriteLn("  into table \"" + writeName(getFile()) + "\"");
			// Each record's first field holds its table name (the tab filler below), and this
			// clause takes only rows whose tab equals the main file name.
			streamWriteLn("  when tab = '" + writeName(getFile()) + "'");
			streamWriteLn("  fields terminated by ';'");
			streamWriteLn("  optionally enclosed by '\"'");
			streamWriteLn("  trailing nullcols");
			streamWriteLn("(");
			streamWriteLn("  tab FILLER POSITION(1),");
			
			streamWrite(writeName("  \"" + TargetNameTranslator.getTranslator().getColumnName(getFile(), myPrimaryKeyName) + "\""));
		
			// ISN is always loaded, but is not listed twice when it is already the primary key.
			if (!myPrimaryKeyName.equals("ISN"))
			{
				streamWriteLn(",");
				streamWrite("  \"" + writeName("ISN") + "\"");
			}
			
			// A comma is written before each non-key field, so the preceding line (key, ISN or
			// previous field) gets one only when another column follows.
			boolean needComma = true;
			TableInfo tInfo = getTableInfo().get(getFile());
			FieldInfo info[] = null;
			if (tInfo != null)
			{
			
				info = tInfo.getFieldInfo();
				if (info != null)
				{
					for (int i = 0; i <info.length; i++)
					{
						// The primary key was already written above, so it is skipped here.
						if (info[i].getName().compareTo(myPrimaryKeyName) != 0)
						{
							if (needComma == true)
							{
								streamWriteLn(",");
								needComma = false;
							}
							if (info[i].getFmt().equals("date"))
								streamWrite("  \"" + writeName(TargetNameTranslator.getTranslator().getColumnName(getFile(),info[i].getName())) + "\" date(10) \"yyyy/mm/dd\"");
							else if (info[i].getFmt().equals("time"))
								streamWrite("  \"" + writeName(TargetNameTranslator.getTranslator().getColumnName(getFile(),info[i].getName())) + "\" timestamp \"yyyy/mm/dd-HH24:MI:SS.FF3\"");
							else
							{
								streamWrite("  \"" + writeName(TargetNameTranslator.getTranslator().getColumnName(getFile(),info[i].getName())) + "\"");
								try {
									// A string with len 100 gets CHAR(400), while len 64 or less
									// gets no size clause; a non-numeric len just leaves the size
									// out.
									int len = Integer.parseInt(info[i].getLen());
									if (info[i].getFmt().equals("string") && len > 64)
										streamWrite(" CHAR(" + (len * 4) + ")");
								} catch (NumberFormatException e){ }

							}
							needComma = true;
						}
					}
				}
			}
			streamWriteLn(")");
			// Collects parent tables that mupe sub-tables name but that were never registered
			// themselves, each at most once, for the dummy clauses written below.
			ArrayList<String> dummyPeTableNameList = new ArrayList<String>();
			Collection<TableInfo> collection = 	getTableInfo().values();
			Iterator<TableInfo> iterator = collection.iterator();
			
			while (iterator.hasNext())
			{
				TableInfo tableInfo = iterator.next();
				// Every other registered table becomes its own clause named file plus "_" plus
				// table, e.g. file "X_EMP" and sub-table "ADDR" give "X_EMP_ADDR" before
				// translation.
				if (!tableInfo.getName().equals(getFile()))
				{
					String table = this.getFile() + "_" + tableInfo.getName();
					String parent = this.getFile() + "_" + tableInfo.getParentTable();
					streamWriteLn("  into table \"" + writeName(TargetNameTranslator.getTranslator().getTableName(table)) + "\" reenable");
					streamWriteLn("  when tab = '" + writeName(tableInfo.getName()) + "'");
					streamWriteLn("  fields terminated by ';'");
					streamWriteLn("  optionally enclosed by '\"'");
					streamWriteLn("  trailing nullcols");

					streamWriteLn("(");
					streamWriteLn("  tab FILLER POSITION(1),");
					// A mupe table's key columns are named against its parent table, and are left
					// out altogether when isCompatiable23() is true.
					if (tableInfo.getType().equals("mupe"))
					{
						if (!isCompatiable23())
						{
							if (hasCompositeKey())
							{
								for (String compositeKey : getCompositeList())
								{
									streamWriteLn(writeName("  \"" + TargetNameTranslator.getTranslator().getColumnName(parent,compositeKey) + "\","));
								}
							}
							else						
								streamWriteLn(writeName("  \"" + TargetNameTranslator.getTranslator().getColumnName(parent, getPrimaryKeyName() + "_" + tableInfo.getParentTable() + "_INDEX") + "\","));
						}
						if (!isExistTableInfo(tableInfo.getParentTable()) && !dummyPeTableNameList.contains(tableInfo.getParentTable()))
							dummyPeTableNameList.add(tableInfo.getParentTable());
					}
					else
					{
						if (hasCompositeKey())
						{
							for (String compositeKey : getCompositeList())
							{
								streamWriteLn(writeName("  \"" + TargetNameTranslator.getTranslator().getColumnName(table,compositeKey) + "\","));
							}
						}
						else
							streamWriteLn(writeName("  \"" + TargetNameTranslator.getTranslator().getColumnName(table,getPrimaryKeyName()) + "\","));
					}
					info = tableInfo.getFieldInfo();
					// A pe table also carries its own "_INDEX" column and, without a composite
					// key, the primary key's index for that table.
					if (tableInfo.getType().equals("pe"))
					{
						streamWriteLn(writeName("  \"" + TargetNameTranslator.getTranslator().getColumnName(table,tableInfo.getName() + "_INDEX") + "\","));
						if (!hasCompositeKey())
							streamWriteLn(writeName("  \"" + TargetNameTranslator.getTranslator().getColumnName(table,getPrimaryKeyName() + "_" + tableInfo.getName() + "_INDEX") + "\","));
					}
					for (int i = 0; i < info.length; i++)
					{
						if (info[i].getFmt().equals("date"))
							streamWrite("  \"" + writeName(TargetNameTranslator.getTranslator().getColumnName(table,info[i].getName())) + "\" date(10) \"yyyy/mm/dd\"");
						else if (info[i].getFmt().equals("time"))
							streamWrite("  \"" + writeName(TargetNameTranslator.getTranslator().getColumnName(table,info[i].getName())) + "\" timestamp \"yyyy/mm/dd-HH24:MI:SS.FF3\"");
						else
							streamWrite("  \"" + writeName(TargetNameTranslator.getTranslator().getColumnName(table,info[i].getName())) + "\"");
					
						// After the first field a mupe table adds an "_IX2" column (unless
						// isCompatiable23()) and a mu table adds an "_IX" column when
						// isMuoccurence(); otherwise fields are comma-separated and the last one
						// ends the line.
						if (i == 0 && tableInfo.getType().equals("mupe"))
						{
							if(!isCompatiable23())
							{
								streamWriteLn(",");
								streamWriteLn(writeName("  \"" + TargetNameTranslator.getTranslator().getColumnName(table,info[0].getName() + "_IX2") + "\""));
							}
						}
						else if (i == 0 && tableInfo.getType().equals("mu"))
						{
							if (isMuoccurence())
							{
								streamWriteLn(",");
								streamWriteLn(writeName("  \"" + TargetNameTranslator.getTranslator().getColumnName(table,info[0].getName() + "_IX") + "\""));
							}
						}
						else if (i < (info.length - 1))
						{
							streamWriteLn(",");
						}
						else
							streamWriteLn("");
					}
					streamWriteLn(")");
				}
			}
			// Each missing parent gets a clause holding only the primary key and the two index
			// columns, so rows routed to it still load.
			for (String tableName : dummyPeTableNameList)
			{
				String table = this.getFile() + "_" + tableName;
				streamWriteLn("  into table \"" + writeName(TargetNameTranslator.getTranslator().getTableName(table)) + "\" reenable");
				streamWriteLn("  when tab = '" + writeName(tableName) + "'");
				streamWriteLn("  fields terminated by ';'");
				streamWriteLn("  optionally enclosed by '\"'");
				streamWriteLn("  trailing nullcols");
				streamWriteLn("(");
				streamWriteLn("  tab FILLER POSITION(1),");
				streamWriteLn(writeName("  \"" + TargetNameTranslator.getTranslator().getColumnName(table,getPrimaryKeyName()) + "\","));
				streamWriteLn(writeName("  \"" + TargetNameTranslator.getTranslator().getColumnName(table,tableName + "_INDEX") + "\","));				
				streamWriteLn(writeName("  \"" + TargetNameTranslator.getTranslator().getColumnName(table,getPrimaryKeyName() + "_" + tableName + "_INDEX") + "\""));
				streamWriteLn(")");
			}
		}
    }
    
    /**
     * Closing the stream here ends the output, so nothing may be written after the document ends;
     * an I/O failure becomes a SAXException without the original exception attached.
     */
    public void endDocument() throws SAXException
    {
      try {
    	getOut().flush();
      	getOut().close();
      }
      catch (IOException e) {
      	throw new SAXException("endDocument: I/O error.");
      }
    }
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attrs) throws SAXException
	{
		String elementName = "".equals(localName) ? qualifiedName : localName;
		if (attrs != null)
		{
			if (elementName.equals("TransactionPart"))
			{
				String sPre = getAttributeValue(attrs, "Prefix");
				String sSub = getAttributeValue(attrs, "Sub");
				// With Prefix empty or absent and Sub "X" the prefix becomes "X_"; any non-empty
				// Prefix gives an empty prefix.
				if (sPre == null || sPre.length() == 0)
				  sFilePrefix = sSub + "_";
				else
					sFilePrefix = "";
				if (logger.isDebugEnabled())
					logger.info(MessageManager.getMessage("Sqlldr.Prefix", new Object[]{sPre, sSub, sFilePrefix}));
			}
			if (elementName.equals("Event"))
			{
				String opValue = getAttributeValue(attrs, "Op");
				if (opValue != null && opValue.length() > 0)
				{
					if (opValue.equals("Create"))
					{
						// Type 1 lets later Field elements be recorded and lets the Event's end
						// write the control file.
						setType(1);
						setFile(sFilePrefix + getAttributeValue(attrs, "File"));
						 getTableInfo().put(getFile(), new TableInfo(getFile(), ""));
					}
				}
			}
			if (getType() == 1)
			{
				if (elementName.equals("Field"))
				{
					String name  = getAttributeValue(attrs,"name");
					String fmt   = getAttributeValue(attrs,"fmt");
					String key   = getAttributeValue(attrs,"key");
					String att   = getAttributeValue(attrs,"att");
					String ei    = getAttributeValue(attrs,"ei");
					String gname = getAttributeValue(attrs,"gname");
					String len = getAttributeValue(attrs, "len");
					// Fields with att empty or "ct" belong to the main table, where "pk" and "ck"
					// keys are also recorded; others go to mu, mupe or pe sub-tables.
					if (att.length() == 0 || att.equals("ct"))
					{
						
						getTableInfoByName(getFile(), "").addFieldInfo(new FieldInfo(name,fmt,att,key,ei,gname, len), ei, getFile(), getFieldTableInfo());
						if ("pk".compareToIgnoreCase(key) == 0)
						  setPrimaryKeyName(name);
						if (key.equalsIgnoreCase("ck"))
							addCompositeKey(name);
					}
					else
					{
						if  (att.equals("mu"))
						{
							if (gname != null && gname.length() > 0)
							{
								if (!isCompatiable23())
								{
									// A grouped multi-value field, e.g. gname "G" and name "F",
									// goes to table "G_F" with parent "G", but only when
									// isCompatiable23() is false.
									String tableName = gname + "_" + name;
									TableInfo ti = getTableInfoByName(tableName, "mupe");
									ti.addFieldInfo(new FieldInfo(name,fmt,att,key,ei,gname, len), ei, tableName, getFieldTableInfo());
									ti.setParentTable(gname);
								}
							}
							else
								getTableInfoByName(name, "mu").addFieldInfo(new FieldInfo(name,fmt,att,key,ei,gname, len), ei, name, getFieldTableInfo());
						}
						else
							getTableInfoByName(gname, "pe").addFieldInfo(new FieldInfo(name,fmt,att,key,ei,gname, len), ei, gname, getFieldTableInfo());
					}
				}
			}
		}
	}

    /**
     * Exposes the inherited out stream so endDocument can flush and close it.
     */
    private BufferedOutputStream getOut()
	{
		return out;
	}

}
