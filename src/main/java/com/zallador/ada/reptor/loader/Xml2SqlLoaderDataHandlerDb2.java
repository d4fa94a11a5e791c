package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.util.Define;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Xml2SqlLoaderDataHandlerDb2 extends Xml2SqlLoaderDataHandler {

	private static final Logger logger = LogManager
			.getLogger(Xml2SqlLoaderDataHandlerDb2.class);
	private Hashtable<String, String> oAddedNullPe = new Hashtable<String, String>();
	private String myBaseTableName = null;
	private Xml2SqlLoaderControlHandlerDb2 myControlHandler;
	private ArrayList<Db2TableField> tItems;

	public Xml2SqlLoaderDataHandlerDb2(OutputStreamWriter os,
			Hashtable<String, TableInfo> tableInfo,
			Hashtable<String, String> fieldTableinfo,
			Xml2SqlLoaderControlHandler controlHandler) throws SAXException {
		super();
		setOut(os);
		setTableInfo(tableInfo);
		setFieldTableInfo(fieldTableinfo);
		myControlHandler = (Xml2SqlLoaderControlHandlerDb2) controlHandler;
		if (logger.isDebugEnabled()) {
			logger.debug("DEBUG: calling Xml2SqlLoaderDataHandlerDb2 constructor.");
		}

		tItems = myControlHandler.getDb2TableField();
		String fPath = null;
		
		try {

			for (Db2TableField tItem : tItems) {
				// Each table field gets its own .DEL file, named from the full log path, the field
				// name, "_", a timestamp and ".DEL". Any failure is reported as a SAXException
				// naming the last path tried.
				fPath = myControlHandler.getFullLogPath() + tItem.name + "_"
						+ myControlHandler.getNowDateTime() + ".DEL";

				// With debug logging on, the file is unbuffered, so each write reaches it at once.
				// Otherwise writes are held in a buffer until closeAllStreams flushes and closes
				// them.
				if (logger.isDebugEnabled()) {
					tItem.os = new OutputStreamWriter(new FileOutputStream(
							new File(fPath)), "utf8");
				} else {
					tItem.os = new OutputStreamWriter(new BufferedOutputStream(
							new FileOutputStream(new File(fPath))),
							"utf8");
				}
				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: Creating DB2 data file '" + fPath
							+ "'" + "");
					logger.debug("DEBUG: Running SQL Command: "
							+ tItem.sqlCommand + Define.newLine);
				}
			}

		} catch (Exception e) {
			closeAllStreams();
			String msg = "ERROR: Cannot create output file name '" + fPath
					+ "'";
			logger.error(msg);
			throw new SAXException(msg);
		}

	}

	/**
	 * Routes the following writes to the stream whose tag equals controlWriteName(name). An
	 * unknown tag, or a stream already nulled by closeAllStreams, throws IllegalStateException
	 * listing every known tag.
	 */
	private void db2streamWriteName(String name) throws SAXException {
		boolean found = false;
		int numOfItems = tItems.size();
		StringBuffer allTags = new StringBuffer(numOfItems * 64);
		name = controlWriteName(name);
		for (int i = 0; i < numOfItems; i++) {
			Db2TableField currentItem = tItems.get(i);
			String currentTag = currentItem.tag;
			allTags.append(' ');
			allTags.append(currentTag);
			if (currentTag.equals(name)) {
				OutputStreamWriter currentOutputStreamWriter = currentItem.os;
				if (currentOutputStreamWriter == null) {
					IllegalStateException illegalStateException = new IllegalStateException(
							"outputStreamWriter is null for tag name:"
									+ name);
					logger.error(
							"ERROR: Can not find output stream for tag name "
									+ name, illegalStateException);
					throw illegalStateException;

				}
				setOut(currentOutputStreamWriter);
				found = true;
				break;
			}
		}

		if (!found) {
			IllegalStateException illegalStateException = new IllegalStateException(
					"Could not find a tag as " + name + " in:"
							+ allTags.toString());
			logger.error(
					"ERROR: Could not find outputStreamWriter for tag name "
							+ name + " in " + allTags.toString(),
					illegalStateException);
			throw illegalStateException;
		}
	}

	/**
	 * Only when the primary key is the ISN. The row is the ISN, then one comma per base-table
	 * field; with 3 fields and ISN 123 it is "123,,,,".
	 */
	private void writeISNBaseTable() throws SAXException {
		String myPrimaryKeyName = getControlHandler().getPrimaryKeyName();
		if (myPrimaryKeyName.compareTo("ISN") == 0) {
			db2streamWriteName(getBaseTable());
			streamWrite(getIsnValue() + ",");
			TableInfo ti = getTableInfo().get(getBaseTable());
			if (ti != null) {
				FieldInfo[] info = ti.getFieldInfo();
				if (info != null) {
					for (int fi = 0; fi < info.length; fi++) {
						streamWrite(",");
					}
				}
			}
			streamWriteLn("");
		}
	}

	@Override
	public void endElement(String namespaceURI, String localName,
			String qualifiedName) throws SAXException {
		int i;
		int index;
		String[] table;

		int maxIndex, rowIndex, j;
		StringBuffer sb;
		String elementName = "".equals(localName) ? qualifiedName : localName;
		// Type 2 is set only by a Populate event in startElement, so other events write nothing
		// here.
		if (elementName.equals("Event")) {
			if (getType() == 2
					&& getProcessTable().size() == 0) {
				writeISNBaseTable();
			} else if (getType() == 2
					&& getProcessTable().size() != 0) {
				table = new String[getProcessTable().size()];
				getProcessTable().toArray(table);
				boolean bEmptyColumnOnBaseTable = true;
				// process each table gathered on this Source Event
				for (i = 0; i < table.length; i++) { // possible tables
					if (table[i] == null) {
						continue; // skip if no table
					}
					TableInfo ti = getTableInfo().get(table[i]);
					FieldInfo[] info = ti.getFieldInfo(); // array of field info
															// for this table
					if (info.length > 0) {

						if (ti.getType().equals("mu")) { // process
															// multiple-occurring
															// table
							FieldValue field = getFieldValue().get(
									info[0].getEi());
							while (field != null) {
								db2streamWriteName(table[i]); // write table
								streamWrite(getPrimaryKeyValue() + ","); // write
																			// ISN
																			// or
																			// PK
								db2writeField(info[0], field); // write field
																// value
								if (getControlHandler().isMuoccurence()) {
									streamWrite("," + field.getIndex()); // add
																			// occurence
								}
								streamWriteLn("");
								// next occurrence
								field = field.getNext();
							}
						} else if (ti.getType().equals("pe")) { // process
																// multiple field
																// periodic table
							maxIndex = 0;
							if (getTableMaxIndex().containsKey(table[i])) {
								maxIndex = getTableMaxIndex()
										.get(table[i]).intValue();
							}
							for (rowIndex = 0; rowIndex < maxIndex; rowIndex++) { // process
																					// each
																					// row
								boolean hasData = false;
								// Each row starts with the key, the 1-based row number and the
								// quoted "key_row"; key 42, row 2 gives 42,2,"42_2",.
								sb = new StringBuffer(); // create row data (same
															// index)
								for (j = 0; j < info.length; j++) { // process
																	// each
																	// field in
																	// the row
									FieldValue value = getFieldValue()
											.get(info[j].getEi());
									// Walks the occurrence list at most maxIndex steps to find the
									// value whose index is rowIndex + 1. If none is found, value
									// ends up null and the column is left empty.
									for (index = 0; index < maxIndex; index++) { // need
																					// to
																					// align
																					// field
																					// data
																					// by
																					// index
																					// across
																					// "all"
																					// pe
																					// rows
										if (value != null && value.getIndex() == rowIndex + 1) {
											break;
										}
										if (value != null) {
											value = value.getNext(); // check next
																		// "aligned"
																		// value
										}
									}
									if (j == 0) { // first column contains "id" or isn
										db2streamWriteName(table[i]); // write table
										bufferStreamWrite(sb, getPrimaryKeyValue()
												+ ","); // isn or pk
										bufferStreamWrite(sb, (rowIndex + 1) + ","); // index
										bufferStreamWrite(sb, "\"" + getPrimaryKeyValue()
												+ "_" + (rowIndex + 1) + "\","); // parent_index
									}
									if (value != null) {
										hasData = true;
									}
									db2BufferWriteField(sb, info[j], value);
									// Write "," unless this is the last
									// iteration
									if (j < info.length - 1) {
										bufferStreamWrite(sb, ",");
									} else if (sb.lastIndexOf(",") == sb.length() - 1) {
										bufferStreamWrite(sb, ",");
									}
								}
								// if the last iteration processes all
								// columns and there is any data, write row
								// (vs null row)
								if (j == info.length && hasData) {
									streamWriteLn(sb.toString());
								}
							}
						} else if (ti.getType().equals("mupe")
								&& getControlHandler().isCompatiable23() != true) { 			
							endElementEventMUPE(table[i], info); // Process
																	// Multiple-Field
																	// Periodic
																	// Occurring
						} else { // process not mu, not pe, and not mupe
									// (ie. base table)

							bEmptyColumnOnBaseTable = false;
							// The key columns are written first. The returned index keeps the
							// primary key field from being written a second time.
							int skipIndex = writePrimaryKeyInBaseTable(
									table[i], info);
							streamWrite(",");

							for (j = 0; j < info.length; j++) { // write remaining
																// fields to base
																// table
								if (j == skipIndex) {
									continue;
								}
								FieldValue value = getFieldValue()
										.get(info[j].getEi());
								boolean bWritten = db2writeField(info[j], value);
								// Write "," unless this is the last iteration
								if (j < info.length - 1) {
									streamWrite(",");
								} else if (bWritten == false) {
									streamWrite(",");
								}
							}
							streamWriteLn("");
						}
					}
				}
				// No base-table row was written for this event, so one holding only the ISN is
				// written when the ISN is the key.
				if (bEmptyColumnOnBaseTable) {
					String myPrimaryKeyName = getControlHandler()
							.getPrimaryKeyName();
					if (myPrimaryKeyName.compareTo("ISN") == 0) {
						db2streamWriteName(getBaseTable());
						streamWriteLn(getIsnValue());
					}
				}
				// Cleared so the tables and values of this event are not carried into the next
				// one.
				setProcessTable(null);
				setFieldValue(null);
				setTableMaxIndex(null);
			}
		}
	}

	/**
	 * write this table's Primary Key in its base table
	 */
	private int writePrimaryKeyInBaseTable(String tableName,
			FieldInfo[] info) throws SAXException {
		// Stays -1 when the key is the ISN or no field carries the key's name.
		int skipIndex = -1;
		int j;

		db2streamWriteName(getBaseTable()); // write table
		String myPrimaryKeyName = getControlHandler().getPrimaryKeyName();
		// A named key is written before the ISN; key 77 and ISN 12 give "77,12".
		if (myPrimaryKeyName.compareTo("ISN") != 0) {
			for (j = 0; j < info.length; j++) { // write primary key field to
												// base table
				if (!info[j].getName().equals(myPrimaryKeyName)) {
					continue;
				}
				FieldValue value = getFieldValue().get(
						info[j].getEi());

				db2writeField(info[j], value);
				streamWrite(",");
				skipIndex = j;
				break;
			}
			streamWrite(getIsnValue());
		} else {
			streamWrite(getIsnValue());
		}
		return skipIndex;
	}

	/**
	 * Write the MUPE rows of a table, adding a missing PE parent row first
	 * where needed.
	 */
	public void endElementEventMUPE(String tableName, FieldInfo[] info)
			throws SAXException {

		FieldValue field = getFieldValue().get(info[0].getEi());
		while (field != null) {

			// Runs first so a missing parent PE row is written before its child row.
			MUPEExist(tableName, info, field);
			db2streamWriteName(tableName);
			// Each line is the quoted "key_index", the value and index2; key 42, index 3 and
			// index2 2 give "42_3",<value>,2.
			streamWrite("\"" + getPrimaryKeyValue() + "_" + field.getIndex()
					+ "\",");
			db2writeField(info[0], field); // write field value
			streamWriteLn("," + field.getIndex2());

			// next occurrence
			field = field.getNext();
		}
	} // endElementEventMUPE

	/**
	 * Check whether a PE parent of the MUPE exists. If not, create one.
	 */
	public void MUPEExist(String tableName, FieldInfo[] info,
			FieldValue value) throws SAXException {

		TableInfo ti; // Table info
		String sParentTable = null; // parent table name
		String sHashKey; // key for the already added null pes

		// Display MUPE information
		ti = getTableInfo().get(tableName);
		sParentTable = ti.getParentTable();
		if (logger.isDebugEnabled()) {
			logger.debug("DEBUG: Sqlldr MUPE Table: "
					+ tableName);
			logger.debug("DEBUG: Sqlldr MUPE Parent Table: "
					+ sParentTable);
		}
		ti = getTableInfo().get(ti.getParentTable());

		FieldInfo[] fInfo = null;
		if (ti != null) {

			fInfo = ti.getFieldInfo();
			for (int i = 0; i < fInfo.length; i++) {

				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: Sqlldr MUPE Parent Field Name: "
							+ fInfo[i].getName());
					logger.debug("DEBUG: Sqlldr MUPE Parent Field Ei  : "
							+ fInfo[i].getEi());
				}

				// Now process the PE data
				FieldValue pefield = getFieldValue().get(
						fInfo[i].getEi());
				while (pefield != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: Field Value     : "
								+ pefield.getValue());
						logger.debug("DEBUG: Field Value I1  : "
								+ pefield.getIndex());
						logger.debug("DEBUG: Field Value I2  : "
								+ pefield.getIndex2());
					}
					
					// If an Index/Value pair of the MUPE can be found in the PE,
					// the PE already exists, so just return
					if (value.getIndex() == pefield.getIndex()) {
						if (logger.isDebugEnabled()) {
							logger.debug("DEBUG: ** YES ** PeParent Index: "
									+ value.getIndex());
						}
						return;
					}
					pefield = pefield.getNext();
				}
			}
		}

		if (logger
				.isDebugEnabled()) {
			logger
					.debug("DEBUG: ** NO  ** PeParent Index: "
							+ value
									.getIndex());
		}
		// if reaching this point, the PE does not exist, so lets write a null PE
		// line. 
		sHashKey = sParentTable + getPrimaryKeyValue()
				+ "_" // table + pk
				+ value.getIndex(); // index
		if (oAddedNullPe.containsKey(sHashKey)) {
			return;
		}

		// entry is not in hash table, so add it, and continue
		oAddedNullPe.put(sHashKey, sHashKey);

		// write the missing PE
		db2streamWriteName(sParentTable); // fill table
		streamWrite(getPrimaryKeyValue() + ","); // write isn or primary key
		streamWrite(Integer.toString(value.getIndex()) + ","); // write index
		// Without parent table info, the row ends after key, index and "key_index".
		if (fInfo == null) {
			streamWriteLn(getPrimaryKeyValue() + "_"
					+ Integer.toString(value.getIndex()));
		} else {
			streamWrite(getPrimaryKeyValue() + "_"
					+ Integer.toString(value.getIndex()) + ",");
		}

		if (fInfo != null) {
			for (int i = 0; i < fInfo.length; i++) {
				// One comma per parent field, with the line ending on the last one.
				if ((i + 1) == fInfo.length) {
					streamWriteLn(",");
				} else {
					streamWrite(",");
				}
			}
		}
	}

	/**
	 * Does nothing unless debug logging is on.
	 */
	public void displayInfo(TableInfo tableInfo) {

		if (!logger
				.isDebugEnabled()) {
			return;
		}
		logger.debug("DEBUG: Table Name: "
				+ tableInfo.getName());
		logger.debug("DEBUG: Table Type: "
				+ tableInfo.getType());

		FieldInfo[] fInfo = tableInfo.getFieldInfo();
		for (int i = 0; i < fInfo.length; i++) {

			logger.debug("DEBUG: Table Field Name: "
					+ fInfo[i].getName());
			logger.debug("DEBUG: Table Field Ei  : "
					+ fInfo[i].getEi());

			FieldValue field = getFieldValue().get(fInfo[i].getEi());
			while (field != null) {
				logger.debug("DEBUG: Field Value     : "
						+ field.getValue());
				logger.debug("DEBUG: Field Value I1  : "
						+ field.getIndex());
				logger.debug("DEBUG: Field Value I2  : "
						+ field.getIndex2());
				field = field.getNext();
			}
		}
	} // displayInfo

	@Override
	public void startElement(String namespaceURI, String localName,
			String qualifiedName, Attributes attrs) throws SAXException {
		String elementName = "".equals(localName) ? qualifiedName : localName; // Event
		// or Field
		String ei, ix, ai, ix2, key, att, gname;
		String opValue;
		String isnStringValue;
		int index;
		int index2;

		if (attrs != null) {

			if (elementName.equals("Event")) { // processing Event node
				// Events with any other Op reset the type, so their Fields are skipped.
				setType(typeUndefined);
				opValue = getAttributeValue(attrs, "Op");
				if (opValue != null && opValue.length() > 0
						&& opValue.equals("Populate")) {
					setType(2);
					oAddedNullPe.clear();
					isnStringValue = getAttributeValue(attrs, "ISN");
					setIsnValue(isnStringValue);
					// The ISN is the default key. A later Field with key="pk" replaces it with
					// that field's ai value.
					setPrimaryKeyValue(isnStringValue);
					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: ISN value: "
								+ isnStringValue);
					}
				}
			}
			if (getType() == 2
					&& elementName.equals("Field")) { // Field?
				ei = getAttributeValue(attrs, "ei");
				ai = getAttributeValue(attrs, "ai");
				ix = getAttributeValue(attrs, "ix"); // index occurrence
														// number
				key = getAttributeValue(attrs, "key"); // "pk" marks the
														// primary key
				index = ix.length() > 0 ? Integer.parseInt(getAttributeValue(
						attrs, "ix")) : 0; // index occurrence number
				ix2 = getAttributeValue(attrs, "ix2"); // index2
				index2 = ix2.length() > 0 ? Integer.parseInt(getAttributeValue(
						attrs, "ix2")) : 0; // index2
				att = getAttributeValue(attrs, "att"); // field attributes
				gname = getAttributeValue(attrs, "gname"); // group name

				if (key.equals("pk")) {
					setPrimaryKeyValue(ai);
				}

				putFieldValue(ei, new FieldValue(ei, ai, index, index2, att,
						gname));

				// Each field's table is added once. An ei with no table adds a null entry, which
				// endElement skips.
				if (!getProcessTable().contains(
						getFieldTableInfo().get(ei))) {
					getProcessTable().add(getFieldTableInfo().get(ei));
				}
			}
		}
	}

	@Override
	public void closeAllStreams() {
		// Streams are flushed before closing, and close errors are ignored. Each stream is set to
		// null even on failure, so a second call does nothing.
		for (Db2TableField t : tItems) {
			if (t.os != null) {
				try {
					t.os.flush();
					t.os.close();
				} catch (Exception e) {
					// even close fail, we just ignore.
				} finally {
					t.os = null;
				}
			}
		}
	}

	@Override
	public void endDocument() throws SAXException {
		SAXException flushError = null;
		for (Db2TableField t : tItems) {
			if (t.os != null) {
				try {
					t.os.flush();
				} catch (Exception e) {
					if (flushError == null) {
						logger.error("ERROR: Cannot write DB2 data file for tag name "
								+ t.tag, e);
						flushError = new SAXException(
								"ERROR: Cannot write DB2 data file for tag name "
										+ t.tag, e);
					}
				}
			}
		}
		closeAllStreams();
		if (flushError != null) {
			throw flushError;
		}
	}

	/**
	 * Returns the name of the base table, i.e. the first table found with an
	 * empty type. The result is cached once found.
	 */
	private String getBaseTable() {
		// Only a found name is cached; when no table has an empty type, every call scans again and
		// returns null.
		if (myBaseTableName != null) {
			return myBaseTableName;
		}
		Hashtable<String, TableInfo> tableinfo = getTableInfo();
		Enumeration<TableInfo> enumTables = tableinfo.elements();
		// Hashtable enumeration order is unspecified, so with several empty-type tables any one of
		// them may be picked.
		while (enumTables.hasMoreElements()) {
			TableInfo table = enumTables.nextElement();
			if (table.getType().equals("")) {
				myBaseTableName = table.getName();
				return myBaseTableName;
			}
		}

		return null;
	}
}
