/*
 * Turns each Populate Event in a SAX stream into tab-delimited rows, one .sql output file per
 * table supplied by the Postgresql control handler. startElement stores each Field's attributes in
 * the inherited field-value map and records its owning table in the process table list. The
 * closing </Event> walks those tables and writes rows by table type (mu, pe, mupe or base), then
 * resets the per-event state. Before each row, postgresqlstreamWriteName points the inherited
 * output writer at the stream of the target table. The constructor opens one stream per table,
 * closeAllStreams flushes and closes them, and endDocument reports a flush failure as a
 * SAXException.
 */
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

public class Xml2SqlLoaderDataHandlerPostgresql extends Xml2SqlLoaderDataHandler {
	private static final Logger logger = LogManager.getLogger(Xml2SqlLoaderDataHandlerPostgresql.class);
	/**
	 * Keys are parent table name + primary key + "_" + occurrence; the map is cleared at each
	 * Populate Event start, so a placeholder parent row is written at most once per occurrence
	 * within an event.
	 */
	private Hashtable<String, String> oAddedNullPe = new Hashtable<String, String>();
	/**
	 * Cache for getBaseTable; it is set only once a table with an empty type is found.
	 */
	private String myBaseTableName = null;
	private Xml2SqlLoaderControlHandlerPostgresql myControlHandler;
	/**
	 * Each entry carries the tag matched in postgresqlstreamWriteName, the table name used in the
	 * file name, the SQL header text and the open writer.
	 */
	private ArrayList<PostgresqlTableField> tItems;
	/**
	 * Columns are separated by a tab and nulls are written as \N, the PostgreSQL COPY text format
	 * defaults.
	 */
	private static String delimiter = "\t";
	/**
	 * Recomputed on every Event element; true only when its Op attribute is exactly "Populate",
	 * and it gates both Field collection and </Event> output.
	 */
	private boolean populateEvent = false;
	/**
	 * Holds the most recent flush failure from closeAllStreams so endDocument can rethrow it.
	 */
	private Exception streamCloseError = null;

	/**
	 * Constructor
	 * 
	 * @param os             used to write to file
	 * @param tableInfo      Table Information from XML Class Map
	 * @param fieldTableinfo Field Information from XML Class Map
	 * @param controlHandler Postgresql control handler providing the output tables
	 */
	public Xml2SqlLoaderDataHandlerPostgresql(OutputStreamWriter os, Hashtable<String, TableInfo> tableInfo,
			Hashtable<String, String> fieldTableinfo, Xml2SqlLoaderControlHandler controlHandler) throws SAXException {
		super();
		this.setOut(os);
		this.setTableInfo(tableInfo);
		this.setFieldTableInfo(fieldTableinfo);
		myControlHandler = (Xml2SqlLoaderControlHandlerPostgresql) controlHandler;

		if (logger.isDebugEnabled()) {
			logger.debug("DEBUG: calling Xml2SqlLoaderDataHandlerPostgresql constructor.");
		}

		// The table list comes from the control handler, so output files match its tables one for
		// one.
		tItems = myControlHandler.getPostgresqlTableField();

		String fPath = null;
		try {
			for (PostgresqlTableField tItem : tItems) {
				// The file path is log path + table name + "_" + timestamp + ".sql", one file per
				// table per run.
				fPath = myControlHandler.getFullLogPath() + tItem.name + "_" + myControlHandler.getNowDateTime()
						+ ".sql";
				// With debug logging on, the writer goes straight to the file stream; otherwise a
				// BufferedOutputStream is placed in between.
				if (logger.isDebugEnabled()) {
					tItem.os = new OutputStreamWriter(new FileOutputStream(new File(fPath)), "utf8");
				} else {
					tItem.os = new OutputStreamWriter(
							new BufferedOutputStream(new FileOutputStream(new File(fPath))), "utf8");
				}
				// The table's SQL command is written first, so every file starts with it before
				// any data rows.
				tItem.os.write(tItem.sqlCommand);
				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: Creating Postgresql sql file '" + fPath + "'");
					logger.debug("DEBUG: Running SQL Command: " + tItem.sqlCommand + Define.newLine);
				}
			}
		} catch (Exception e) {
			// fPath names the file whose creation or header write failed.
			String msg = "ERROR: Cannot create output file name '" + fPath + "'";
			logger.error(msg);
			// Streams already opened for earlier tables are flushed and closed before the failure
			// is reported.
			closeAllStreams();
			throw new SAXException(msg);
		}
	}

	/**
	 * Maps the name through controlWriteName, then does a linear search of the table list by tag;
	 * the first match becomes the inherited output, so later streamWrite calls go there. An
	 * unknown tag, or a stream already closed by closeAllStreams, raises IllegalStateException.
	 */
	private void postgresqlstreamWriteName(String name) throws SAXException {
		boolean found = false;
		OutputStreamWriter currentOutputStreamWriter = null;
		int numOfItems = tItems.size();
		// Only a capacity estimate for the tag list used in error messages.
		StringBuffer allTags = new StringBuffer(numOfItems * 64);// each name will approx use 64 char
		name = controlWriteName(name);

		for (int i = 0; i < numOfItems; i++) {
			PostgresqlTableField currentItem = tItems.get(i);
			String currentTag = currentItem.tag;
			allTags.append(' ');
			allTags.append(currentTag);
			if (currentTag.equals(name)) {
				currentOutputStreamWriter = currentItem.os;
				if (currentOutputStreamWriter == null) {
					IllegalStateException illegalStateException = new IllegalStateException(
							"outputStreamWriter is null for tag name:" + name);
					logger.error("ERROR: Can not find output stream for tag name " + name, illegalStateException);
					throw illegalStateException;
				}
				this.setOut(currentOutputStreamWriter);
				found = true;
				break;
			}
		}
		if (!found) {
			IllegalStateException illegalStateException = new IllegalStateException(
					"Could not find a tag as " + name + " in:" + allTags.toString());
			logger.error(
					"ERROR: Could not find outputStreamWriter for tag name " + name + " in " + allTags.toString(),
					illegalStateException);

			throw illegalStateException;
		}
	}

	/**
	 * Writes a row only when the primary key name is "ISN": the ISN, then a tab and \N for each
	 * base-table field, e.g. three fields give "ISN\t\N\t\N\t\N". With any other key name nothing
	 * is written.
	 */
	private void writeISNBaseTable() throws SAXException {
		TableInfo ti;
		FieldInfo info[];
		String myPrimaryKeyName = getControlHandler().getPrimaryKeyName();

		if (myPrimaryKeyName.compareTo("ISN") == 0) {
			postgresqlstreamWriteName(getBaseTable());
			streamWrite(this.getIsnValue());
			ti = this.getTableInfo().get(this.getBaseTable());
			if (ti != null) {
				info = ti.getFieldInfo();
				if (info != null) {
					// Write a null value for each field of the single table.
					for (int fi = 0; fi < info.length; fi++) {
						streamWrite(delimiter);
						streamWrite("\\N");
					}
				}
			}
			streamWriteLn("");
		}
	} // end writeISNBaseTable

	@Override
	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
		String elementName = "".equals(localName) ? qualifiedName : localName;

		// Only Populate events produce rows; other </Event> elements are ignored.
		if (elementName.equals("Event") && populateEvent) {
			// Type 2 is set by startElement when the Event's Op is Populate.
			if (this.getType() == 2
					&& this.getProcessTable().size() == 0) {
				// We are at: </Event> and there is no Fields. So, we need to write out
				// the ISN value for all the fields in the single table.
				writeISNBaseTable();
			} else if (this.getType() == 2
					&& this.getProcessTable().size() != 0) {
				String[] table = new String[this.getProcessTable().size()];
				this.getProcessTable().toArray(table);

				// Stays true unless some table reaches the final else branch, which writes the
				// base-table row; otherwise a placeholder base row is written after the loop.
				boolean bEmptyColumnOnBaseTable = true;
				for (int i = 0; i < table.length; i++) {
					// A null entry comes from a Field whose ei has no table mapping and is
					// skipped.
					if (table[i] != null) {
						FieldValue field;

						TableInfo ti = this.getTableInfo().get(table[i]);
						FieldInfo info[] = ti.getFieldInfo();
						if (info.length > 0) {
							// mu: one row per value in the first field's chain: key, value and, if
							// muoccurence is set, the occurrence index. E.g. key 7 with a(1), b(2)
							// gives "7\ta\t1" and "7\tb\t2".
							if (ti.getType().equals("mu")) {
								field = this.getFieldValue().get(info[0].getEi());
								while (field != null) {
									postgresqlstreamWriteName(table[i]);
									streamWrite(this.getPrimaryKeyValue() + delimiter);
									postgresqlwriteField(info[0], field);
									if (getControlHandler().isMuoccurence()) {
										streamWrite(delimiter + field.getIndex());
									}
									streamWriteLn("");
									field = field.getNext();
								}
							} else if (ti.getType().equals("pe")) {
								// Get the max PEs of a PE table
								int maxIndex = 0;
								// With no recorded maximum, maxIndex stays 0 and the pe table gets
								// no rows.
								if (getTableMaxIndex().containsKey(table[i])) {
									maxIndex = getTableMaxIndex().get(table[i]).intValue();
								}
								// Occurrences are numbered from 1, so loop index 0 stands for
								// occurrence 1.
								for (int index = 0; index < maxIndex; index++) {
									FieldValue value;
									int j = 0;
									boolean hasData = false;

									StringBuffer sb = new StringBuffer();
									for (j = 0; j < info.length; j++) {
										value = this.getFieldValue().get(info[j].getEi());
										// Walks each field's value chain looking for the value
										// whose index equals this occurrence, taking at most
										// maxIndex steps.
										for (int k = 0; k < maxIndex; k++) {
											if (value != null) {
												if (value.getIndex() == index + 1) {
													break;
												} else {
													value = value.getNext();
												}
											}
										}

										// The row prefix is built once per occurrence, with the
										// first field: key, occurrence, key_occurrence, e.g.
										// "7\t2\t7_2\t" for key 7, occurrence 2.
										if (j == 0) {
											postgresqlstreamWriteName(table[i]);
											bufferStreamWrite(sb, this.getPrimaryKeyValue() + delimiter);
											bufferStreamWrite(sb, (index + 1) + delimiter);
											bufferStreamWrite(sb, this.getPrimaryKeyValue() + "_" + (index + 1)
													+ delimiter);
										}
										if (value != null) {
											hasData = true;
										}
										postgresqlBufferWriteField(sb, info[j], value);
										if (j < info.length - 1) {
											bufferStreamWrite(sb, delimiter);
										} else if (sb.lastIndexOf(delimiter) == sb.length() - 1) {
											bufferStreamWrite(sb, delimiter);
										}
									}
									// A row is written only if at least one field had a value at
									// this occurrence; empty occurrences leave no row.
									if (j == info.length && hasData) {
										streamWriteLn(sb.toString());
									}
								}
							} else if (ti.getType().equals("mupe")
									&& !getControlHandler().isCompatiable23()) {
								endElementEventMUPE(table[i], info);
							} else {
								// The remaining case writes the base-table row: key columns first,
								// then each field after a tab, skipping the key field that
								// writePrimaryKeyInBaseTable already wrote.
								bEmptyColumnOnBaseTable = false;
								int skipIndex = writePrimaryKeyInBaseTable(table[i], info);
								for (int j = 0; j < info.length; j++) {
									if (j != skipIndex) {
										FieldValue value = this.getFieldValue().get(info[j].getEi());
										streamWrite(delimiter);
										postgresqlwriteField(info[j], value);
									}
								}

								streamWriteLn("");
							}
						}
					}
				}
				// Placeholder row: key columns, then \N for every base-table field except the key
				// field.
				if (bEmptyColumnOnBaseTable) {
					// We are at: </Event> and no field of the base table was written. So, we
					// need to write out the key values for the single table.
					TableInfo ti = this.getTableInfo().get(this.getBaseTable());
					FieldInfo info[] = ti.getFieldInfo();
					int skipIndex = writePrimaryKeyInBaseTable(this.getBaseTable(), info);

					// Write a null value for each remaining field of the single table.
					for (int j = 0; j < info.length; j++) {
						if (j != skipIndex) {
							streamWrite(delimiter);
							streamWrite("\\N");
						}
					}
					streamWriteLn("");
				}

				// Per-event state is reset only after all rows for this Event are written.
				this.setProcessTable(null);
				this.setFieldValue(null);
				this.setTableMaxIndex(null);

			} // end if table stack not null
		} // end </Event>
	} // end end of element

	/**
	 * Always writes to the base table's stream, whatever table name is passed. If the key name is
	 * not "ISN", it writes the key field's value, a tab and the ISN, and returns that field's
	 * index so callers skip it. E.g. key "ID" at index 1 gives "<ID>\t<ISN>" and returns 1.
	 * Otherwise, or if no field matches, it writes only the ISN and returns -1.
	 */
	private int writePrimaryKeyInBaseTable(String tableName, FieldInfo[] info) throws SAXException {
		FieldValue value;
		int skipIndex = -1;
		String myPrimaryKeyName;

		postgresqlstreamWriteName(this.getBaseTable());

		myPrimaryKeyName = getControlHandler().getPrimaryKeyName();
		if (myPrimaryKeyName.compareTo("ISN") != 0) {
			int j = 0;
			while (j < info.length) {
				if (info[j].getName().equals(myPrimaryKeyName)) {
					value = this.getFieldValue().get(info[j].getEi());
					postgresqlwriteField(info[j], value);
					streamWrite(delimiter);
					skipIndex = j;
					break;
				}
				j++;
			}
			streamWrite(this.getIsnValue());
		} else {
			streamWrite(this.getIsnValue());
		}
		return skipIndex;
	}

	/**
	 * For each value in the first field's chain, it makes sure the parent pe row exists, then
	 * writes key_occurrence, the value and the second index. E.g. key 7, index 2, index2 3, value
	 * v gives "7_2\tv\t3".
	 */
	public void endElementEventMUPE(String table, FieldInfo info[]) throws SAXException {
		FieldValue field = this.getFieldValue().get(info[0].getEi());
		while (field != null) {
			MUPEExist(table, info, field);

			postgresqlstreamWriteName(table);
			streamWrite(this.getPrimaryKeyValue() + "_" + field.getIndex() + delimiter);
			postgresqlwriteField(info[0], field);
			streamWriteLn(delimiter + field.getIndex2());

			field = field.getNext();
		}
	}

	/**
	 * Returns if the parent pe table has any value at this occurrence. Otherwise it writes a
	 * placeholder parent row (key, occurrence, key_occurrence, \N per field) so the mupe row has a
	 * parent.
	 */
	public void MUPEExist(String table, FieldInfo info[], FieldValue value) throws SAXException {
		String sParentTable = null;

		// The mupe table is looked up without a null check, so it must be present in the table
		// info.
		TableInfo ti = this.getTableInfo().get(table);
		sParentTable = ti.getParentTable();

		if (logger.isDebugEnabled()) {
			logger.debug("DEBUG: Sqlldr MUPE Table: " + table);
			logger.debug("DEBUG: Sqlldr MUPE Parent Table: " + sParentTable);
		}

		// Let's go find the parent table
		ti = this.getTableInfo().get(ti.getParentTable());
		FieldInfo fInfo[] = null;

		if (ti != null) {
			fInfo = ti.getFieldInfo();
			for (int i = 0; i < fInfo.length; i++) // Let's Loop through the
													// fields in the parent table
			{
				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: Sqlldr MUPE Parent Field Name: " + fInfo[i].getName());
					logger.debug("DEBUG: Sqlldr MUPE Parent Field Ei  : " + fInfo[i].getEi());
				}

				// get the field values of the parent and see if this parent has any
				// values
				FieldValue pefield = this.getFieldValue().get(fInfo[i].getEi());
				while (pefield != null) {
					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: Field Value     : " + pefield.getValue());
						logger.debug("DEBUG: Field Value I1  : " + pefield.getIndex());
						logger.debug("DEBUG: Field Value I2  : " + pefield.getIndex2());
					}
					// Any parent field holding a value at this occurrence is enough; the mupe
					// value's second index plays no part.
					if (value.getIndex() == pefield.getIndex()) {
						if (logger.isDebugEnabled())
							logger.debug("DEBUG: ** YES ** PeParent Index: " + value.getIndex());
						return;
					}
					pefield = pefield.getNext();
				}
			}
		}

		if (logger.isDebugEnabled())
			logger.debug("DEBUG: ** NO  ** PeParent Index: " + value.getIndex());

		String sHashKey = sParentTable + this.getPrimaryKeyValue() + "_" + value.getIndex();
		String sTemp = this.oAddedNullPe.get(sHashKey);
		if (sTemp != null) {
			return;
		}

		this.oAddedNullPe.put(sHashKey, sHashKey);

		postgresqlstreamWriteName(sParentTable);

		streamWrite(this.getPrimaryKeyValue() + delimiter);
		streamWrite(Integer.toString(value.getIndex()) + delimiter);

		// keep writing the delimiter when there is more data to write, write a new
		// line after the last field; each parent field gets the null marker \N
		if (fInfo == null) {
			// Without parent table info, the row ends right after key_occurrence, with no \N
			// columns.
			streamWriteLn(this.getPrimaryKeyValue() + "_" + Integer.toString(value.getIndex()));
		} else {
			streamWrite(this.getPrimaryKeyValue() + "_" + Integer.toString(value.getIndex()) + delimiter);
		}

		if (fInfo != null) {
			for (int i = 0; i < fInfo.length; i++) {
				if ((i + 1) == fInfo.length) {
					streamWriteLn("\\N");
				} else {
					streamWrite("\\N" + delimiter);
				}
			}
		}
	}

	/**
	 * Logs only when debug is enabled, listing every field of the table with each value and both
	 * indexes.
	 */
	public void displayInfo(TableInfo tableInfo) {
		if (!logger.isDebugEnabled()) { return; }

		logger.debug("DEBUG: Table Name: " + tableInfo.getName());
		logger.debug("DEBUG: Table Type: " + tableInfo.getType());

		FieldInfo fInfo[] = tableInfo.getFieldInfo();
		for (int i = 0; i < fInfo.length; i++) {
			logger.debug("DEBUG: Table Field Name: " + fInfo[i].getName());
			logger.debug("DEBUG: Table Field Ei  : " + fInfo[i].getEi());

			FieldValue field = this.getFieldValue().get(fInfo[i].getEi());
			while (field != null) {
				logger.debug("DEBUG: Field Value     : " + field.getValue());
				logger.debug("DEBUG: Field Value I1  : " + field.getIndex());
				logger.debug("DEBUG: Field Value I2  : " + field.getIndex2());
				field = field.getNext();
			}
		}
	}

	@Override
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attrs)
			throws SAXException {
		String elementName = "".equals(localName) ? qualifiedName : localName;
		String ei;
		String ai; // aka Field Value
		String ix;
		String key;
		String ix2;
		String gname;
		String att;
		int index;
		int index2;

		// Elements without attributes are skipped entirely.
		if (attrs != null) {
			if (elementName.equals("Event")) {

				String opValue = getAttributeValue(attrs, "Op");
				populateEvent = "Populate".equals(opValue);
				if (opValue != null && opValue.length() > 0
						&& opValue.equals("Populate")) {

					// The ISN becomes the default primary key; a later Field with key="pk"
					// replaces it.
					this.setType(2);
					oAddedNullPe.clear();
					String isnStringValue = this.getAttributeValue(attrs,
							"ISN");
					this.setIsnValue(isnStringValue);
					this.setPrimaryKeyValue(isnStringValue);

					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: ISN value: " + isnStringValue);
					}
				}
			}

			if (this.getType() == 2 && populateEvent
					&& elementName.equals("Field")) {
				ei = this.getAttributeValue(attrs, "ei");
				ai = this.getAttributeValue(attrs, "ai");
				ix = this.getAttributeValue(attrs, "ix");
				key = this.getAttributeValue(attrs, "key");
				// An empty ix gives index 0; a non-numeric value makes parseInt throw
				// NumberFormatException. ix2 is handled the same way.
				index = ix.length() > 0
						? Integer.parseInt(this.getAttributeValue(attrs, "ix"))
						: 0;
				ix2 = this.getAttributeValue(attrs, "ix2");
				index2 = ix2.length() > 0
						? Integer.parseInt(this.getAttributeValue(attrs, "ix2"))
						: 0;
				att = this.getAttributeValue(attrs, "att");
				gname = this.getAttributeValue(attrs, "gname");

				if (key.equals("pk")) {
					this.setPrimaryKeyValue(ai);
				}

				this.putFieldValue(ei, new FieldValue(ei, ai, index, index2, att, gname));
				// Each owning table is added to the process table list only once per event,
				// however many of its fields appear.
				if (!this.getProcessTable().contains(this.getFieldTableInfo().get(ei))) {
					this.getProcessTable().add(this.getFieldTableInfo().get(ei));
				}
			}
		}
	} // end start element
	
	
	@Override
	public void closeAllStreams()
	{	
	  // Flush errors are logged and reported by endDocument; close errors are ignored. Setting os to null makes repeated calls do nothing,
	  // and any later write to that table throws IllegalStateException.
	  for( PostgresqlTableField t : tItems )
	  {
	    if( t.os != null)
	    {
	      try
	      {
	        t.os.flush();
	      }
	      catch( Exception e )
	      {
	        logger.error("ERROR: Cannot flush output file for table " + t.name, e);
	        // Only the last flush failure is kept; earlier ones are only logged.
	        streamCloseError = e;
	      }
	      finally 
	      {
	        try
	        {
	          t.os.close();
	        }
	        catch( Exception e )
	        {
	          // don't care
	        }
	        t.os = null;
	      }
	    }
	    
	  }
	}
	
	@Override
  public void endDocument() throws SAXException
  {
    // Streams are closed before the error check, so files are released even when a flush failed.
    closeAllStreams();
    if( streamCloseError != null )
    {
      throw new SAXException("ERROR: Cannot write output files", streamCloseError);
    }
  }


	/**
	 * Returns the first table with an empty type found in Hashtable enumeration order, which is
	 * not fixed if several qualify. When none qualifies it returns null and nothing is cached, so
	 * each call scans again.
	 */
	private String getBaseTable() {
		if (myBaseTableName != null)
			return myBaseTableName;

		Hashtable<String, TableInfo> tableinfo = this.getTableInfo();
		Enumeration<TableInfo> enumTables = tableinfo.elements();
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
