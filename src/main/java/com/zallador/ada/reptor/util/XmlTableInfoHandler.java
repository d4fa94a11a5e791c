package com.zallador.ada.reptor.util;

import com.zallador.ada.reptor.loader.FieldInfo;
import com.zallador.ada.reptor.loader.TableInfo;
import com.zallador.ada.reptor.loader.Xml2SqlLoaderControlHandler;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.TargetNameTranslator;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class receives SAX notification relating to document with XML schema which is used as parameter XMLTABLE in Loader configuration
 * htm-file. The logic of that method is come from Xml2SqlLoaderControlHandler
 * 
 * @see com.zallador.ada.reptor.loader.Xml2SqlLoaderControlHandler
 */

public class XmlTableInfoHandler extends Xml2SqlLoaderControlHandler {

	private static final Logger logger = LogManager.getLogger(XmlTableInfoHandler.class);

	/** Stores the filename prefix for SUB modules e.g. MA01_ **/
	private String sFilePrefix = null;

	/** table hash **/
	private Hashtable<String, ArrayList<String>> xmlInfo = null;

	private ArrayList<String> table = null;

	/**
	 * Constructor
	 */
	XmlTableInfoHandler(OutputStream os) {
		super(os);
	}

	/**
	 * Set the table hash to fill with the columns of each table.
	 * 
	 * @param xmlInfo the table hash, key is table name
	 */
	public void setXmlInfo(Hashtable<String, ArrayList<String>> xmlInfo) {
		this.xmlInfo = xmlInfo;
	}

	/**
	 * cache xml info
	 */
	private void insertColumn(String originalName, String tableName, String columnName) {
		// Creates the column list on first use; names pass through TargetNameTranslator and
		// writeName, and duplicates are kept.
		table = xmlInfo.get(tableName);
		if (table == null) {
			table = new ArrayList<String>();
			xmlInfo.put(tableName, table);
		}
		String col = TargetNameTranslator.getTranslator().getColumnName(originalName, columnName);

		if (logger.isDebugEnabled()) {
			logger.debug("DEBUG: XML: insert table '" + tableName + "' with column '" + col + "'");
		}

		table.add(writeName(col));
	}

	/**
	 * Indicates the presence of an end element.
	 * 
	 * @param namespaceURI the namespace of the end element
	 * @param localName the local name of the end element
	 * @param qualifiedName the namespace qualified name of the end element end element
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
		// Falls back to the qualified name when the parser leaves localName empty.
		String elementName = "".equals(localName) ? qualifiedName : localName;
		String myPrimaryKeyName = null;

		// Columns are produced only when the end tag of a Create Event (type 1) is reached, after
		// all its fields have been collected.
		if (elementName.equals("Event") && getType() == 1) {
			// Collect the columns of all tables of the event

			// retrieve Primary Key name to decide whether we store INDEX or _ID as the
			// PK, see below
			myPrimaryKeyName = getPrimaryKeyName();

			{
				String tName = writeName(getFile());
				// no composite key in the Case Event
				insertColumn(getFile(), tName, writeName(myPrimaryKeyName));

				// When the primary key is not ISN, the main table also gets an ISN column.
				if (!myPrimaryKeyName.equals("ISN")) {
					// If there is no ISN in Super we need to add an entry to the current
					// table here!

					insertColumn(getFile(), writeName(getFile()), "ISN");
				}
			}

			// Field columns skip the primary key, which was already added above.
			TableInfo tInfo = getTableInfo().get(getFile());

			FieldInfo[] info = null;
			if (tInfo != null) {
				info = tInfo.getFieldInfo();
				if (info != null) {
					for (int i = 0; i < info.length; i++) {
						// Don't redefine the primary key
						if (info[i].getName().compareTo(myPrimaryKeyName) == 0)
							continue;
						insertColumn(getFile(), writeName(getFile()), TargetNameTranslator.getTranslator().getColumnName(getFile(),
						    info[i].getName()));
					} // for (int i...

				} // if (info
			}

			// Holds parent groups of MU/PE tables that have no TableInfo of their own; their
			// columns are added after the loop.
			ArrayList<String> dummyPeTableNameList = new ArrayList<String>();

			// Now add the entries for all PE/MU tables.
			// -----------------------------------------
			Collection<TableInfo> collection = getTableInfo().values();
			Iterator<TableInfo> iterator = collection.iterator();
			while (iterator.hasNext()) {
				TableInfo tableInfo = iterator.next();

				// Don't add any entry for the "parent" table itself!
				if (tableInfo.getName().equals(getFile()))
					continue;

				// E.g. file CUST and table ADDR give "CUST_ADDR", both unconverted and as written
				// names.
				String originalName = getFile() + "_" + tableInfo.getName();
				String tName = writeName(getFile()) + "_" + writeName(tableInfo.getName());

				// Now reference the parent table
				// ------------------------------

				if (tableInfo.getType().equals("mupe")) {
					// On MU/PE the reference to the parent table has the form
					// ParentTableName_PrimaryKeyName, i.e. if Event name is CUSTOMERS
					// and
					// the primary key is ID than an MU/PE table assigned to this event
					// would have the reference column
					// CUSTOMERS_ID on them.
					// Without a key the ISN is used as the reference.

					if (hasCompositeKey()) {
						// Composite key, add each column of this key to the table
						for (String compositeKey : getCompositeList()) {
							insertColumn(originalName, tName, TargetNameTranslator.getTranslator().getColumnName(originalName,
							    compositeKey));
						}

						// also add the table reference
						insertColumn(originalName, tName, TargetNameTranslator.getTranslator().getColumnName(originalName,
						    tableInfo.getParentTable() + "_INDEX"));
					} else {

						// Without a composite key, a keyless table references its parent by ISN
						// and parent_INDEX; otherwise it uses PK_parent_INDEX, e.g. "ID_GR1_INDEX"
						// for key ID and parent GR1.
						if (TargetNameTranslator.getTranslator().hasNoKey(originalName)) {
							insertColumn(originalName, tName, TargetNameTranslator.getTranslator().getColumnName(
							    getFile() + "_" + tableInfo.getParentTable(), "ISN"));
							insertColumn(originalName, tName, TargetNameTranslator.getTranslator().getColumnName(
							    getFile() + "_" + tableInfo.getParentTable(), tableInfo.getParentTable() + "_INDEX"));
						} else {
							insertColumn(originalName, tName, TargetNameTranslator.getTranslator().getColumnName(
							    getFile() + "_" + tableInfo.getParentTable(),
							    getPrimaryKeyName() + "_" + tableInfo.getParentTable() + "_INDEX"));
						}
					}

					if (!isExistTableInfo(tableInfo.getParentTable())
							&& !dummyPeTableNameList.contains(tableInfo.getParentTable())) {
						// this is the case if grandparent group not exist, it cannot be put off to the later processing
						// because of the same reference column name
						// e.g ADA_OWNER_GR1_CITZ_GR21
						// ADA_OWNER_GR1_CITZ_GR21_ISN - this entity will not be addressed in later processing
						// ADA_OWNER_GR1_OWN_TO_GT8
						// ADA_OWNER_GR1_OWN_TO_GT8_ISN
						// ADA_OWNER_GR1_OWN_TO_GT8_GR2_OWN_TO_GT8_GR2_INDEX
						dummyPeTableNameList.add(tableInfo.getParentTable());
					}

				} else {
					// On simple a reference to e.g. CLUSTER_FILE table it has the column
					// name CLUSTER_PRIMARY_KEY
					// --------------------------------------------------------------
					if (hasCompositeKey()) {
						for (String compositeKey : getCompositeList()) {
							// Add entry for every column of the composite key
							insertColumn(originalName, tName, TargetNameTranslator.getTranslator().getColumnName(originalName,
							    compositeKey));
						}
					} else {
						// Other tables reference the main table through the raw primary key name,
						// translated against the main file.
						insertColumn(getFile(), tName, getPrimaryKeyName());
					}
				}

				// Now add the primary key and all entries for the table.
				// ------------------------------------------------------
				info = tableInfo.getFieldInfo();

				// A PE table gets name_INDEX and, without a composite key, PK_name_INDEX, e.g.
				// "ID_ADDR_INDEX".
				if (tableInfo.getType().equals("pe")) {
					// For PE tables the INDEX column is set to the table where's it
					// originates.
					insertColumn(originalName, tName, tableInfo.getName() + "_INDEX");

					// Without composite key add the current PE's Primary Key name to the
					// table.
					if (!hasCompositeKey()) {
						insertColumn(originalName, tName, getPrimaryKeyName() + "_" + tableInfo.getName() + "_INDEX");
					}
				}

				// write the entries for this table
				for (int i = 0; i < info.length; i++) {
					insertColumn(originalName, tName, info[i].getName());
					// The first field adds an extra index column: first_IX2 for MUPE tables and
					// first_IX for MU tables, e.g. PHONE gives "PHONE_IX".
					if (i == 0 && tableInfo.getType().equals("mupe")) {
						insertColumn(originalName, tName, TargetNameTranslator.getTranslator().getColumnName(originalName,
						    info[0].getName() + "_IX2"));
					} else if (i == 0 && tableInfo.getType().equals("mu")) {
						// MU (multi-value field) tables have an extra IX column.
						String indexName = TargetNameTranslator.getTranslator().getColumnName(originalName,
						    info[0].getName() + "_IX");
						insertColumn(originalName, tName, indexName);
					}
				} // for (int i...

			} // while(iterator.hasNext())

			// Each missing parent group gets the key, name_INDEX and PK_name_INDEX columns, e.g.
			// "GR1_INDEX" and "ID_GR1_INDEX".
			for (String tableName : dummyPeTableNameList) {
				String originalName = getFile() + "_" + tableName;
				String tName = writeName(getFile()) + "_" + writeName(tableName);

				insertColumn(originalName, tName, getPrimaryKeyName());
				insertColumn(originalName, tName, tableName + "_INDEX");
				insertColumn(originalName, tName, getPrimaryKeyName() + "_" + tableName + "_INDEX");
			}
		}
	}

	/**
	 * Receive notification of the end of the document.
	 */
	@Override
	public void endDocument() throws SAXException {
	}

	/**
	 * Indicates the presence of a start element.
	 * 
	 * @param namespaceURI the namespace of the start element
	 * @param localName the local name of the start element
	 * @param qualifiedName the namespace qualified name of the start element end element
	 * @param attrs The attributes of the start element
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attrs) throws SAXException {
		String elementName = "".equals(localName) ? qualifiedName : localName;

		if (attrs != null) {
			if (elementName.equals("TransactionPart")) {
				// Check for Sub-Name and build up a Prefix. If a Prefix attribute is given
				// do not add any filename prefix.
				String sPre = getAttributeValue(attrs, "Prefix");
				String sSub = getAttributeValue(attrs, "Sub");

				// Any non-empty Prefix turns the Sub prefix off; otherwise Sub="MA01" and
				// File="CUST" give table "MA01_CUST".
				if ((sPre == null) || (sPre.length() == 0)) {
					sFilePrefix = sSub + "_";
				} else {
					sFilePrefix = "";
				}

				if (logger.isDebugEnabled()) {
					logger.info(MessageManager.getMessage("Sqlldr.Prefix", new Object[]{sPre, sSub, sFilePrefix}));
				}
			}

			if (elementName.equals("Event")) {
				// Handle Create operations
				String opValue = getAttributeValue(attrs, "Op");
				// Only Op="Create" switches to type 1 and registers the main table; the prefix
				// must already be set by a TransactionPart.
				if (opValue != null && opValue.length() > 0 && opValue.equals("Create")) {
					setType(1);
					setFile(sFilePrefix + getAttributeValue(attrs, "File"));
					getTableInfo().put(getFile(), new TableInfo(getFile(), ""));
				}
			}

			if (getType() == 1 && elementName.equals("Field")) {
				// Now read out all table and field information

				String name = getAttributeValue(attrs, "name");
				String fmt = getAttributeValue(attrs, "fmt");
				String key = getAttributeValue(attrs, "key");
				String att = getAttributeValue(attrs, "att");
				String ei = getAttributeValue(attrs, "ei");
				String gname = getAttributeValue(attrs, "gname");

				// Fields with an empty att or "ct" belong to the main table; key "pk" sets the
				// primary key, and "ck" adds to the composite key.
				if (att.length() == 0 || "ct".equals(att)) {
					// Add primary and multi entries

					getTableInfoByName(getFile(), "")
					    .addFieldInfo(new FieldInfo(name, fmt, att, key, ei, gname), ei, getFile(), getFieldTableInfo());
					if ("pk".compareToIgnoreCase(key) == 0)
						setPrimaryKeyName(name);
					if (key.equalsIgnoreCase("ck")) {
						addCompositeKey(name);
					}

				} else if (att.equals("mu")) {
					// An MU field with a group becomes a MUPE table named group_name whose parent
					// is the group; without a group, the table is named after the field.
					if (gname != null && gname.length() > 0) {
						// MUPE -> Get Parent of Parent (Super) to assign when having
						// _INDEX
						String tableName = gname + "_" + name;
						TableInfo ti = getTableInfoByName(tableName, "mupe");
						ti.addFieldInfo(new FieldInfo(name, fmt, att, key, ei, gname), ei, tableName, getFieldTableInfo());
						ti.setParentTable(gname);
					} else {
						getTableInfoByName(name, "mu").addFieldInfo(new FieldInfo(name, fmt, att, key, ei, gname), ei, name,
						    getFieldTableInfo());
					}
				} else {
					// Every other att puts the field into the PE table named after its group.
					getTableInfoByName(gname, "pe").addFieldInfo(new FieldInfo(name, fmt, att, key, ei, gname), ei, gname,
					    getFieldTableInfo());
				}
			}
		} // if (attrs...
	}
}
