/*
 * Reads an XML control description through SAX, builds the column layout of each table it
 * describes, and writes a DB2 command script that imports one delimited file per table.
 * startElement records tables and fields in the inherited tableInfo map. endElement, on each
 * Event, turns that map into Db2TableField column lists. endDocument writes the script from those
 * lists. Order matters: a TransactionPart should come before the Event whose File name it
 * prefixes, and Field elements are only recorded after a Create Event has set the type.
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

public class Xml2SqlLoaderControlHandlerDb2 extends
		Xml2SqlLoaderControlHandler {

	private static final Logger logger = LogManager.getLogger(Xml2SqlLoaderControlHandlerDb2.class);

	/**
	 * Prefix put in front of the File name of the next Create Event; set by each TransactionPart.
	 */
	private String sFilePrefix = null;
	private String fullLogPath;
	private String controlFilePath;
	private String nowDateTime;
	/**
	 * Tables of type mupe, kept apart until endDocument so that they are written after every other
	 * table.
	 */
	private ArrayList<Db2TableField> Db2MuUnderPeTableFields;
	private ReptorSQLData sqlData;
	private Xml2SqlLoaderControl control;
	/**
	 * The two modifiers are concatenated into one MODIFIED BY clause, which is why modifier1 ends
	 * with a space.
	 */
	private String modifier1 = "MODIFIED BY dateformat=\"YYYY/MM/DD\" ";
	private String modifier2 ="timestampformat=\"YYYY/MM/DD-HH:MM:SS.UUU\" compound=100";
			
	public String getFullLogPath() {
		return this.fullLogPath;
	}
	
	/**
	 * @return the nowDateTime
	 */
	public String getNowDateTime() {
		return nowDateTime;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String,
	 *      java.lang.String, java.lang.String, org.xml.sax.Attributes)
	 */
	@Override
	public void startElement(final String namespaceURI, final String localName,
			final String qualifiedName, final Attributes attrs)
			throws SAXException {
		String elementName = "".equals(localName) ? qualifiedName : localName;

		// Control File
		if (attrs != null) {
			// TransactionPart
			if (elementName.equals(Xml2SqlLoaderControlHandler.nodeTransactionPart)) {
				// Absent attributes come back as "", so with no Prefix and Sub "S1" the file
				// prefix becomes "S1_"; any non-empty Prefix gives an empty file prefix.
				String sPre = getAttributeValue(attrs, "Prefix");
				String sSub = getAttributeValue(attrs, "Sub");
				if ((sPre == null) || (sPre.length() == 0)) {
					sFilePrefix = sSub + "_";
				}
				else {
					sFilePrefix = "";
				}
							
				// The message is only built when debug is enabled, although it is logged at info
				// level.
				if (logger.isDebugEnabled()) {
					logger.info(MessageManager.getMessage("Sqlldr.Prefix", new Object[]{sPre, sSub, sFilePrefix}));
				}
			}				
			// Event
			if (elementName.equals(Xml2SqlLoaderControlHandler.nodeEvent)) {
				final String opValue;
				opValue = getAttributeValue(attrs, Xml2SqlLoaderControlHandler.attrOp);
				if (opValue != null && opValue.length() > 0) {
					// A Create Event names the main table, e.g. prefix "S1_" and File "EMP" give
					// "S1_EMP", and replaces any earlier entry under that name.
					if (opValue.equals(Xml2SqlLoaderControlHandler.attrValueCreate)) {
						setType(Xml2SqlLoaderControlHandler.typeCreate);
						setFile(sFilePrefix
								+ getAttributeValue(attrs, Xml2SqlLoaderControlHandler.attrValueFile));
						getTableInfo().put(getFile(), new TableInfo(getFile(), ""));
					}
				}
			}

			// Field
			if (getType() == Xml2SqlLoaderControlHandler.typeCreate
					&& (elementName.equals(Xml2SqlLoaderControlHandler.nodeField))) {
				final String name;
				final String fmt;
				final String key;
				final String att;
				final String ei;
				final String gname;

				// Missing attributes are "", never null, so the length and equals checks below
				// cannot fail on null.
				name = getAttributeValue(attrs, Xml2SqlLoaderControlHandler.attrValueName);
				fmt = getAttributeValue(attrs, Xml2SqlLoaderControlHandler.attrValueFmt);
				key = getAttributeValue(attrs, Xml2SqlLoaderControlHandler.attrValueKey);
				att = getAttributeValue(attrs, Xml2SqlLoaderControlHandler.attrValueAtt);
				ei = getAttributeValue(attrs, Xml2SqlLoaderControlHandler.attrValueEi);
				gname = getAttributeValue(attrs, Xml2SqlLoaderControlHandler.attrValueGname);
			
				// Fields with no att, or att "ct", belong to the main table; a key of "pk" in any
				// case makes that field the primary key, and the last such field wins.
				if (att.length() == 0 || att.equals(Xml2SqlLoaderControlHandler.attrValueCt)) {
					getTableInfoByName(getFile(), "")
							.addFieldInfo(new FieldInfo(name, fmt, att, key, ei, gname), ei,
									getFile(), getFieldTableInfo());
					if ("pk".compareToIgnoreCase(key) == 0)
					{
						setPrimaryKeyName(name);
					}
				} else {
					if (att.equals(Xml2SqlLoaderControlHandler.attrValueMu)) {
						// An mu field inside a group gets its own mupe table named group_field,
						// e.g. "PE1_MU1", linked to its parent group; this is skipped entirely
						// when compatiable23 is set.
						if (gname != null && gname.length() > 0) {
							if (!isCompatiable23()) {
								String tableName = gname + "_" + name;
								TableInfo ti = getTableInfoByName(tableName, Xml2SqlLoaderControlHandler.attrValueMuPe);
								ti.addFieldInfo(new FieldInfo(name, fmt, att, key, ei, gname), ei, tableName, getFieldTableInfo());
								ti.setParentTable(gname);
							}
						} else {
							getTableInfoByName(name, Xml2SqlLoaderControlHandler.attrValueMu).addFieldInfo(new FieldInfo(name, fmt, att, key, ei, gname), ei, name, getFieldTableInfo());
						}
					} else {		
						// Any other att value puts the field into a pe table named by its group.
						getTableInfoByName(gname, Xml2SqlLoaderControlHandler.attrValuePe)
								.addFieldInfo(new FieldInfo(name, fmt, att, key, ei, gname), ei, gname, getFieldTableInfo());
					}
				}
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String,
	 *      java.lang.String, java.lang.String)
	 */
	@Override
	public void endElement(final String namespaceURI, final String localName,
			final String qualifiedName) throws SAXException {
		String tName;
		String tType;
		String tTag;
		Db2TableField tItem;
		String elementName = "".equals(localName) ? qualifiedName : localName;

		String myPrimaryKeyName = null;
		// This list is shared across the document, so tables from every Create Event accumulate in
		// it.
		ArrayList<Db2TableField> tItems = getDb2TableField();
		
		// Event
		if (elementName.equals(Xml2SqlLoaderControlHandler.nodeEvent)) {
			if (getType() == Xml2SqlLoaderControlHandler.typeCreate) {
				myPrimaryKeyName = getPrimaryKeyName();
				tName = writeName(getFile());
				tTag = tName;
				tItem = new Db2TableField(tName, tTag);
				tItems.add(tItem);
				
				// The primary key column comes first; it is decimal only when the written name is
				// exactly "ISN", so with lowercase on, "isn" becomes string.
				tName = writeName(myPrimaryKeyName);
				if (tName.equals("ISN"))
					tType = "decimal";
				else
					tType = "string";
				tItem.addFieldName(tName, tType);
				
				TableInfo tInfo = getTableInfo().get(getFile());
				FieldInfo[] info = null;
				if (tInfo != null) {
					info = tInfo.getFieldInfo();
					if (info != null) {
						for (int i = 0; i < info.length; i++) {
							// A main-table field matching the primary key name is written as an
							// ISN decimal column; the others keep their own name and fmt.
							if (info[i].getName().compareTo(myPrimaryKeyName) == 0)
							{
								tName = writeName("ISN");
								tType = "decimal";
								tItem.addFieldName(tName, tType);
							}
							else
							{							
								tName = writeName(info[i].getName());
								tType = info[i].getFmt();
								tItem.addFieldName(tName, tType);
							}
						}
					}
				}
				
				// Parents of mupe tables that have no table of their own, each listed once.
				ArrayList<String> dummyPeTableNameList = new ArrayList<String>();
				Collection<TableInfo> collection = this.getTableInfo().values();
				for (Iterator<TableInfo> iterator = collection.iterator(); iterator.hasNext();) {
					TableInfo tableInfo = iterator.next();
					// Every other table becomes a child named main_child, e.g. file "EMP" and
					// table "PE1" give "EMP_PE1"; Hashtable iteration order is not defined, so the
					// order of child tables in the script is not fixed.
					if (!tableInfo.getName().equals(getFile())) {
						tTag = writeName(tableInfo.getName());
						tName = writeName(getFile()) + "_" + tTag;
						tItem = new Db2TableField(tName, tTag);
						if (tableInfo.getType().equals(attrValueMuPe)) {
							// mupe tables are held back, and their first column is the
							// PK_parent_INDEX key instead of the primary key.
							Db2MuUnderPeTableFields.add(tItem);
										
							tName = writeName(getPrimaryKeyName() + "_" + tableInfo.getParentTable() + "_INDEX");
							tType = "string";
							tItem.addFieldName(tName, tType);
							
							if (!isExistTableInfo(tableInfo.getParentTable())) {	
								if (!dummyPeTableNameList.contains(tableInfo.getParentTable())) {
									dummyPeTableNameList.add(tableInfo.getParentTable());
								}
							}
						}
						else {
							tItems.add(tItem);
							
							tName = writeName(getPrimaryKeyName());
							if (getPrimaryKeyName().equals("ISN"))
								tType = "decimal";
							else
								tType = "string";
							tItem.addFieldName(tName, tType);
						}
	 
						info = tableInfo.getFieldInfo();
						
						// Add _INDEX and PK_NAME_INDEX fields
						if (tableInfo.getType().equals(attrValuePe)) {
							// pe tables carry their own index column and the primary-key index
							// column ahead of their fields.
							tName = writeName(tableInfo.getName() + "_INDEX");
							tType = "string";
							tItem.addFieldName(tName, tType);	
							
							tName = writeName(getPrimaryKeyName() + "_" + tableInfo.getName() + "_INDEX");
							tType = "string";
							tItem.addFieldName(tName, tType);	
						}
											
						for (int i = 0; i < info.length; i++) {
							tName = writeName(info[i].getName());
							tType = info[i].getFmt();
							tItem.addFieldName(tName, tType);
							
							// Right after the first field, an mupe table gets an _IX2 column, and
							// an mu table gets an _IX column only when muoccurence is set.
							if (i == 0 && tableInfo.getType().equals(attrValueMuPe)) {
								tName = writeName(info[0].getName() + "_IX2");
								tType = "string";
								tItem.addFieldName(tName, tType);	
							}
							else if ((i == 0) && (tableInfo.getType().equals(attrValueMu)) && isMuoccurence()) {
								tName = writeName(info[0].getName() + "_IX");
								tType = "string";
								tItem.addFieldName(tName, tType);	
							}
						}
					}
				}
				
				// Add a dummy pe table for each parent table that has no table info of its own
				for (String tableName:dummyPeTableNameList) {
					// A dummy table has the same key and index columns that a pe table would have,
					// but no data fields.
					tTag = writeName(tableName);
					tName = writeName(getFile() + "_" + tTag);
					tItem = new Db2TableField(tName, tTag);
					tItems.add(tItem);
					
					tName = writeName(getPrimaryKeyName());
					if (getPrimaryKeyName().equals("ISN"))
						tType = "decimal";
					else
						tType = "string";
					tItem.addFieldName(tName, tType);
					
					tName = writeName(tableName + "_INDEX");
					tType = "string";
					tItem.addFieldName(tName, tType);
					
					tName = writeName(getPrimaryKeyName() + "_" + tableName + "_INDEX");
					tType = "string";
					tItem.addFieldName(tName, tType);
				}
			}
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see org.xml.sax.helpers.DefaultHandler#endDocument()
	 */
	@Override
	public void endDocument() throws SAXException {
		// Appending the mupe tables here places them after all other tables in the script.
		getDb2TableField().addAll(Db2MuUnderPeTableFields);
		
		ArrayList<Db2TableField> list = getDb2TableField();
		Db2TableField t = null;
        int count = list.size();
        StringBuilder p = null ;
        StringBuilder n = null;
        ArrayList<FieldInfo> f = null;
		String delFile = null;
		String msgFile = null;
		StringBuilder sql=null;
		
        // The script is written as UTF-8 to controlFilePath, and the writer is closed by
        // try-with-resources.
        try (OutputStreamWriter batFile = new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(controlFilePath)), "utf8"))
		{
			StringBuilder login = new StringBuilder();
			
			// The loader service name takes precedence over the database name whenever it is
			// non-null.
			String dbName = sqlData.sISLoaderService != null? sqlData.sISLoaderService : sqlData.getDbName();
			login.append("CONNECT TO ").append(dbName).append(" USER \"");
			login.append(sqlData.getUserName()).append("\" USING \"");
			login.append(sqlData.getPassword()).append("\"").append(Define.newLine);
			batFile.write(login.toString());

			// Write a command file for DB2
			for (int i = 0; i < count; i++)
			{	
    			t = list.get(i);
                f = list.get(i).fields;
				p = new StringBuilder();
				n = new StringBuilder();
				sql = new StringBuilder();
				
				// p collects 1-based column positions and n collects quoted column names, e.g.
				// fields ISN and NAME give "1, 2" and "\"ISN\", \"NAME\"".
				for (int j = 0; j < f.size(); j++)
				{
					if (j != 0) {
						p.append(", ");
						n.append(", ");
					}
					p = p.append(j+1);
					n = n.append("\"" + f.get(j).getName() + "\"");
				}
				
				// import the DEL file into the db2 table
				delFile="\"" + getFullLogPath() + t.name + "_" + getNowDateTime() + ".DEL\"";
				msgFile="\"" + getFullLogPath() + t.name + "_" + getNowDateTime() + ".MSG\"";
				// The log path is joined to the table name with no separator added, so it must end
				// with one, e.g. "/logs/" + "EMP" + "_" + date + ".DEL".
				sql.append("IMPORT FROM " + delFile + " OF DEL ");
				sql.append(modifier1).append(modifier2);
				sql.append(" METHOD P (" + p + ") ");
				// Extra command arguments are inserted only when the control supplies them.
				sql.append(control.getCmdArgs() == null ? "" : control.getCmdArgs());
				sql.append(" MESSAGES " + msgFile);
				// The user name serves as the schema, and the table name is quoted.
				sql.append(" INSERT INTO " + sqlData.getUserName() +".\""+ t.name + "\" (");				
				sql.append(n).append(")");
				// The command is also kept on the table field so it can be read later.
				t.sqlCommand = sql.toString();
				
				batFile.write(t.sqlCommand + Define.newLine);
			}
			batFile.write("connect reset" + Define.newLine);
            batFile.write("terminate" + Define.newLine);
            batFile.flush();
            batFile.close();
            
			// closing
			if (getOut() != null) {
				getOut().flush();
				getOut().close();
			}
		} 
        catch (IOException e) 
		{
			// I/O failures become a SAXException so the parse itself fails.
			throw new SAXException("endDocument: I/O error.");
		}		
	}

	/**
	 * Creates a handler with no output stream; the script location, the log path and the date-time
	 * string used in the .DEL and .MSG file names are fixed here.
	 */
	public Xml2SqlLoaderControlHandlerDb2(String controlFilePath, String fullLogPath, String dateTime, ReptorSQLData sqlData, Xml2SqlLoaderControl control) {
		super(null);
		this.controlFilePath = controlFilePath;
		this.sqlData = sqlData;
		this.fullLogPath = fullLogPath;
		this.nowDateTime = dateTime;
		this.Db2MuUnderPeTableFields =new ArrayList<Db2TableField>();
		this.control = control;
	}

	private BufferedOutputStream getOut() {
		return out;
	}

}
