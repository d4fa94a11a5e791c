package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.util.Define;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Writes one Teradata data file per table for each "Populate" event. Writers are cached by their
 * final file name and stay open until endDocument closes them all.
 */
public class Xml2SqlLoaderDataHandlerTeradata extends Xml2SqlLoaderDataHandler {
	private static final Logger logger = LogManager.getLogger(Xml2SqlLoaderDataHandlerTeradata.class);

	/**
	 * Keys are parent table + primary key value + "_" + PE index, so a placeholder parent PE row
	 * is written at most once per key. The set is cleared whenever a new Populate event starts.
	 */
	private Hashtable<String, String> oAddedNullPe = new Hashtable<String, String>();
	/**
	 * Maps the name returned by the control handler's writeName to its open writer.
	 */
	private Hashtable<String, OutputStreamWriter> oWriters = new Hashtable<String, OutputStreamWriter>();
	/**
	 * Filled on the first successful getBaseTable call and never reset afterwards.
	 */
	private String sBaseTable = null;

	public Xml2SqlLoaderDataHandlerTeradata(OutputStreamWriter os, Hashtable<String, TableInfo> tableInfo,
			Hashtable<String, String> fieldTableinfo, String prefix, String subscription) {
		///////////////////////////////////////////////////////////////////////////
		//        Constructor
		//
		///////////////////////////////////////////////////////////////////////////

		setOut(os);
		setTableInfo(tableInfo);
		setFieldTableInfo(fieldTableinfo);
	}

	/**
	 * Teradata Method endElement
	 */
	@Override
	public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
		///////////////////////////////////////////////////////////////////////////
		//        This method is called when the end of an element is reached
		//
		///////////////////////////////////////////////////////////////////////////

		/* If the parser is configured not to be namespace aware
		 *  the Namespace is not supplied. This is supplied when
		 *  configured to be namespace aware.
		 *  At these cases the localName contains the value. 
		 */

		String elementName = "".equals(localName) ? qualifiedName : localName;

		// Rows are written only when the Event element closes, after startElement has collected
		// all Field elements of the event.
		if (elementName.equals("Event")) {
			/**
			 *   Event has ended,  End event processing here
			 */

			// added for ISN Table
			if (getType() == 2 && getProcessTable().size() == 0) {
				// if there is no table specified then create a table with the ISN and empty data column
				getOutputStreamWriter(getBaseTable());

				// Invoke getPrimaryKeyName().
				String myPrimaryKeyName = getControlHandler().getPrimaryKeyName();
				// Nothing is written for a field-less event unless the primary key is the ISN.
				if (myPrimaryKeyName.compareTo("ISN") == 0) {
					// write the data
					streamWrite(getIsnValue());

					TableInfo ti = getTableInfo().get(getBaseTable());
					FieldInfo info[] = ti.getFieldInfo();

					if (info != null) {
						for (int fi = 0; fi < info.length; fi++) {
							// One empty length-prefixed column per base table field keeps the
							// row's column count.
							streamWriteWithLengthTeradata("");
						}
					}
					//write an EOL
					streamWrite("\r\n");
				}
			}
			else if (getType() == 2 && getProcessTable().size() != 0) {
				// Each entry is the table looked up from a field's ei in startElement. A null
				// entry means the ei had no table mapping, and it is skipped.
				String table[] = new String[getProcessTable().size()];
				getProcessTable().toArray(table);

				// Stays true unless a base table row is written below, in which case no ISN-only
				// row is added afterwards.
				boolean bEmptyColumnOnBaseTable = true;

				for (int i = 0; i < table.length; i++) {
					if (table[i] == null) {
						continue;
					}
					TableInfo ti = getTableInfo().get(table[i]);
					FieldInfo info[] = ti.getFieldInfo();

					if (info.length > 0) { // Table of this event
						if (ti.getType().equals("mu")) {
							// MU tables use only their first field; its occurrences form a chain
							// followed through getNext.
							FieldValue field = getFieldValue().get(info[0].getEi());

							while (field != null) { // Loop for MU occurs
								getOutputStreamWriter(table[i]);
								streamWrite(getPrimaryKeyValue());
								writeFieldWithLengthTeradata(info[0], field);
								// The occurrence index column is added only when the control
								// handler asks for it, so the row layout follows that setting.
								if (getControlHandler().isMuoccurence()) {
									streamWriteWithLengthTeradata(Integer.toString(field.getIndex()));
								}
								streamWrite("\r\n");
								field = field.getNext();
							}
						}
						else if (ti.getType().equals("pe")) {
							// Teradata PE
							// All columns are written out for each PE occurs, regardless the column is empty or not
							int maxIndex = 0;

							// Without a recorded max index, maxIndex stays 0 and no PE rows are
							// written.
							if (getTableMaxIndex().containsKey(table[i])) {
								maxIndex = getTableMaxIndex().get(table[i]).intValue();
							}

							if (logger.isDebugEnabled()) {
								displayInfo(ti);
								logger.debug("DEBUG: Teradata: maxIndex = " + maxIndex);
							}

							boolean hasData = false;
							FieldValue value;

							// check, if there's data in the columns of a PE record to write
							for (int index = 0; index < maxIndex; index++)	 // PE occurrence loop
							{
								// Occurrences where every field is empty are skipped. Example:
								// maxIndex 3 with values only at index 1 and 3 gives two rows.
								hasData = checkFieldData(info, index, maxIndex);

								// if there's no data, so we can ignore
								if (hasData) {
									for (int j = 0; j < info.length; j++) {
										value = getFieldValue().get(info[j].getEi());
										// Looks for the value whose 1-based index equals index +
										// 1. The value is null when the chain ends first, and at
										// most maxIndex links are followed.
										for (int k = 0; k < maxIndex; k++) {
											if (value == null) {
												break;
											}
											if (value.getIndex() == (index + 1)) {
												break;
											}
											value = value.getNext();
										}

										// The key columns come once per row, before the first
										// field: primary key, occurrence number, then
										// "key_occurrence". Example: "1234", "2", "1234_2".
										if (j == 0) {
											String t_name = table[i];
											String k_name = getPrimaryKeyValue();
											String k_index = Integer.toString(index + 1);
											String pe_index = k_name + "_" + k_index;
											getOutputStreamWriter(t_name);
											streamWrite(k_name);
											streamWriteWithLengthTeradata(k_index);
											streamWriteWithLengthTeradata(pe_index);

											if (logger.isDebugEnabled()) {
												logger.debug("DEBUG: Teradata: PE: " + t_name + ", " + k_name + ", "
														+ k_index + ", " + pe_index);
											}
										}

										writeFieldWithLengthTeradata(info[j], value);

										if (logger.isDebugEnabled()) {
											StringBuilder sb2 = new StringBuilder();
											sb2.append("DEBUG: Teradata: data type: ");
											if (info[0].getFmt().equals("string")) {
												sb2.append("String, ");
											}
											else {
												sb2.append("Numeric, ");
											}
											if (value == null) {
												sb2.append("Value is null");
											}
											else {
												sb2.append("Value, " + value.getValue());
											}
											logger.debug(sb2.toString());
										}
									}
									// Ends the PE row after all of its columns.
									streamWriteLn("");

									if (logger.isDebugEnabled()) {
										logger.debug("DEBUG: Teradata: write a NewLine");
									}
								}
							}
						}
						else if (ti.getType().equals("mupe") && !getControlHandler().isCompatiable23()) {
							// In 2.3 compatibility mode a mupe table falls through to the
							// base-table branch below.
							endElementEventMUPE(table[i], info);
						}
						else // base table
						{
							bEmptyColumnOnBaseTable = false;

							getOutputStreamWriter(table[i]);

							// Invoke getPrimaryKeyName() again.
							String myPrimaryKeyName = getControlHandler().getPrimaryKeyName();

							// Position of the primary-key field in info. It stays -1 when the key
							// is the ISN, so no field is skipped.
							int skipIndex = -1;
							// With a non-ISN key the key field value leads the row and the ISN
							// follows as a length-prefixed column. With an ISN key the ISN alone
							// leads.
							if (myPrimaryKeyName.compareTo("ISN") != 0) {
								for (int j = 0; j < info.length; j++) {
									if (info[j].getName().equals(myPrimaryKeyName)) {
										FieldValue value = getFieldValue().get(info[j].getEi());
										// write primary key field
										streamWrite(value.getValue());
										skipIndex = j;
										break;
									}
								}

								// write the data
								streamWriteWithLengthTeradata(getIsnValue());
							}
							else {
								// write the data
								streamWrite(getIsnValue());
							}

							// write remaining fields (skips primary key field)
							for (int j = 0; j < info.length; j++) {
								if (j != skipIndex) {
									FieldValue value = getFieldValue().get(info[j].getEi());
									// writeField
									writeFieldWithLengthTeradata(info[j], value);
								}
							}
							//write an EOL
							streamWrite("\r\n");
						}
					}
				}

				// Adds an ISN-only base table row when the event had no base table fields, but
				// only for an ISN primary key.
				if (bEmptyColumnOnBaseTable) {
					getOutputStreamWriter(getBaseTable());

					// Invoke getPrimaryKeyName() again.
					String myPrimaryKeyName = getControlHandler().getPrimaryKeyName();

					if (myPrimaryKeyName.compareTo("ISN") == 0) {
						// write the data
						streamWrite(getIsnValue());

						//write an EOL
						streamWrite("\r\n");
					}
				}

				// Per-event state is reset here; startElement refills it for the next event.
				setProcessTable(null);
				setFieldValue(null);
				setTableMaxIndex(null);
			}
		}
	}

	/**
	 * Teradata Method endElementEventMUPE
	 */
	public void endElementEventMUPE(String table, FieldInfo info[]) throws SAXException {
		// Writes one row per MUPE occurrence, first making sure the parent PE row exists. Example:
		// key "1234", PE index 2, MU index 3 gives "1234_2", the value, "3".
		FieldValue field = getFieldValue().get(info[0].getEi());

		while (field != null) // Loop for MUPE occurs
		{
			// Need to check if PE Parent Index exist
			//		==> If Index does not exist need to add null PE
			MUPEExist(table, info, field);

			getOutputStreamWriter(table);
			streamWrite(getPrimaryKeyValue() + "_" + field.getIndex());
			writeFieldWithLengthTeradata(info[0], field);
			streamWriteWithLengthTeradata(Integer.toString(field.getIndex2()));
			streamWrite("\r\n");
			field = field.getNext();
		} // Loop for MUPE occurs
	}

	/**
	 * Teradata Method MUPEExist
	 * 
	 * Need to check if PE Parent Index exist, if Index does not exist need to
	 * add null PE
	 */
	public void MUPEExist(String table, FieldInfo info[], FieldValue value) throws SAXException {
		// Need to check if PE Parent Index exist
		//	==> If Index does not exist need to add null PE
		String sParentTable = null;

		// *** Get MUPE Parent
		TableInfo ti = getTableInfo().get(table);
		// A MUPE occurrence whose PE index has no value in any field of the parent PE table gets a
		// placeholder parent row with empty fields.
		sParentTable = ti.getParentTable();

		if (logger.isDebugEnabled()) {
			logger.debug("DEBUG: Sqlldr MUPE Table: " + table);
			logger.debug("DEBUG: Sqlldr MUPE Parent Table: " + sParentTable);
		}

		// *** Get MUPE Parent Field Info
		ti = getTableInfo().get(ti.getParentTable());
		// If the parent table is not in the table info, fInfo stays null and the placeholder row
		// carries only the key columns.
		FieldInfo fInfo[] = null;
		if (ti != null) {
			fInfo = ti.getFieldInfo();

			for (int i = 0; i < fInfo.length; i++) {
				// Even though there are pe occurs for this field for current level, need to make sure
				// this is the field, the value and index  that causes MUPE
				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: Sqlldr MUPE Parent Field Name: " + fInfo[i].getName());
					logger.debug("DEBUG: Sqlldr MUPE Parent Field Ei  : " + fInfo[i].getEi());
				}

				FieldValue pefield = getFieldValue().get(fInfo[i].getEi());

				while (pefield != null) // Loop for parent PE occurs
				{
					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: Field Value     : " + pefield.getValue());
						logger.debug("DEBUG: Field Value I1  : " + pefield.getIndex());
						logger.debug("DEBUG: Field Value I2  : " + pefield.getIndex2());
					}

					// Only the PE index (I1) is compared; any parent field with a value at that
					// index is enough.
					if (value.getIndex() == pefield.getIndex()) {
						if (logger.isDebugEnabled()) {
							logger.debug("DEBUG: ** YES ** PeParent Index: " + value.getIndex());
						}
						return; // MUPE Parent PE I1 == MUPE PE I1, we have the PE we need
					}

					pefield = pefield.getNext();
				}
			}
		}

		// *** If we get here then Null PE does not exist for MUPE parent, need to add null PE

		if (logger.isDebugEnabled()) {
			logger.debug("DEBUG: ** NO  ** PeParent Index: " + value.getIndex());
		}

		// Example: parent "PT", key "1234", index 2 gives "PT1234_2".
		String sHashKey = sParentTable + getPrimaryKeyValue() + "_" + value.getIndex();

		// *** Need to make sure we add null PE only once for each Parent PE
		if (oAddedNullPe.containsKey(sHashKey)) {
			return;
		}

		// *** Add this newly created MUPE Parent PE to hash table
		oAddedNullPe.put(sHashKey, sHashKey);

		// *** Write null PE data
		// *A. Common AI
		getOutputStreamWriter(sParentTable);
		// Same key layout as the PE rows in endElement: key, occurrence, key_occurrence, then one
		// empty column per parent field.
		streamWrite(getPrimaryKeyValue());

		// *B. PE Occurs (I1)
		streamWriteWithLengthTeradata(Integer.toString(value.getIndex()));

		// *C. PE Occurs + Common AI (Parent Occurs + Common AI)
		streamWriteWithLengthTeradata(getPrimaryKeyValue() + "_" + Integer.toString(value.getIndex()));

		// *D. PE Fields
		if (fInfo != null) {
			for (int i = 0; i < fInfo.length; i++) {
				if ((i + 1) == fInfo.length) {
					streamWriteWithLengthTeradata("");
				}
				else {
					streamWriteWithLengthTeradata("");
				}
			}
		}

		//write an EOL
		streamWrite("\r\n");
	}

	/***************/
	/* Debug  */
	/***************/
	public void displayInfo(TableInfo tableInfo) {
		// Dumps a table's fields and all their occurrences; it returns at once unless debug
		// logging is on.
		if (!logger.isDebugEnabled()) {
			return;
		}

		logger.debug("DEBUG: Table Name: " + tableInfo.getName());
		logger.debug("DEBUG: Table Type: " + tableInfo.getType());

		FieldInfo fInfo[] = tableInfo.getFieldInfo();

		for (int i = 0; i < fInfo.length; i++) {
			logger.debug("DEBUG: Table Field Name: " + fInfo[i].getName());
			logger.debug("DEBUG: Table Field Ei  : " + fInfo[i].getEi());

			FieldValue field = getFieldValue().get(fInfo[i].getEi());

			while (field != null) // Loop for PE occurs
			{
				logger.debug("DEBUG: Field Value     : " + field.getValue());
				logger.debug("DEBUG: Field Value I1  : " + field.getIndex());
				logger.debug("DEBUG: Field Value I2  : " + field.getIndex2());
				field = field.getNext();
			}
		}
	}

	/**
	 * Teradata Method checkFieldData
	 * 
	 * Check if any field in the current PE occurrence have data
	 * 
	 */
	private boolean checkFieldData(FieldInfo info[], int index, int maxIndex) {
		// True as soon as any field has a value whose index is index + 1; at most maxIndex links
		// of each chain are walked.
		FieldValue value;
		for (int j = 0; j < info.length; j++) {
			value = getFieldValue().get(info[j].getEi());
			for (int k = 0; k < maxIndex; k++) {
				if (value == null) {
					break;
				}

				if (value.getIndex() == (index + 1)) {
					break;
				}
				value = value.getNext();
			}

			// if found data stop checking
			if (value != null) {
				return true;
			}
		}

		// if all values null, return false
		return false;
	}

	/**
	 * Teradata Method startElement
	 */
	@Override
	public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attrs) 
			throws SAXException {
		///////////////////////////////////////////////////////////////////////////
		//        This method is called when a start of an element is found
		//
		///////////////////////////////////////////////////////////////////////////

		/* If the parser is configured not to be namespace aware
		 *  the Namespace is not supplied. This is supplied when
		 *  configured to be namespace aware.
		 *  At these cases the localName contains the value. 
		 */

		String elementName = "".equals(localName) ? qualifiedName : localName;

		if (attrs != null) {
			if (elementName.equals("Event")) {
				// Check for Op equal Populate; any other Op resets the type, so its Fields are skipped.
				setType(typeUndefined);
				String opValue = getAttributeValue(attrs, "Op");
				if (opValue != null) {
					// Only Op="Populate" events become rows; such an event also resets the
					// placeholder PE set.
					if (opValue.length() > 0 && opValue.equals("Populate")) {
						setType(2);
						oAddedNullPe.clear();

						// find and retrieve the isn
						String isnStringValue = getAttributeValue(attrs, "ISN");
						// The ISN also serves as the primary key value until a Field with key="pk"
						// replaces it.
						setIsnValue(isnStringValue);
						setPrimaryKeyValue(isnStringValue);

						if (logger.isDebugEnabled()) {
							logger.debug("DEBUG: ISN value: " + isnStringValue);
						}
					}
				}
			}
			if (getType() == 2) {
				if (elementName.equals("Field")) {
					String ei = getAttributeValue(attrs, "ei");
					String ai = getAttributeValue(attrs, "ai");
					String ix = getAttributeValue(attrs, "ix");
					String key = getAttributeValue(attrs, "key");
					// An empty ix or ix2 gives index 0; a non-numeric one throws
					// NumberFormatException.
					int index = ix.length() > 0 ? Integer.parseInt(getAttributeValue(attrs, "ix")) : 0;
					String ix2 = getAttributeValue(attrs, "ix2");
					int index2 = ix2.length() > 0 ? Integer.parseInt(getAttributeValue(attrs, "ix2")) : 0;
					String att = getAttributeValue(attrs, "att");
					String gname = getAttributeValue(attrs, "gname");

					if (key.equals("pk")) {
						setPrimaryKeyValue(ai);
					}

					putFieldValue(ei, new FieldValue(ei, ai, index, index2, att, gname));

					// Each table is added once, in the order of its first field in the event.
					if (!getProcessTable().contains(getFieldTableInfo().get(ei))) {
						getProcessTable().add(getFieldTableInfo().get(ei));
					}
				}
			}
		}
	}
	
	/**
	 * Teradata Method getOutputStreamWriter
	 */
	public OutputStreamWriter getOutputStreamWriter(String name) {
		///////////////////////////////////////////////////////////////////////////////
		//  Store in the given OutputStream a output stream writer to the file
		//
		//  As an argument the method receives a table name. Unless it is the
		//  base table, the base table name is put in front of it, and the
		//  control handler builds the final name from it.
		//  As filename extension we always use '.mlddat'.
		///////////////////////////////////////////////////////////////////////////////

		OutputStreamWriter oWriter = null;
		String sBaseTab = getBaseTable();

		// Example: base "EMP" and table "ADDR" give "EMP_ADDR" before writeName; the base table
		// keeps its own name.
		if (name.equals(sBaseTab) == false) {
			name = sBaseTab + "_" + name;
		}

		Xml2SqlLoaderControlHandler ch = getControlHandler();

		// The cache key is the name after writeName, so tables that map to the same name share one
		// writer.
		name = ch.writeName(name);

		// Try to get it out of the Hashtable
		if (oWriters.containsKey(name)) {
			oWriter = oWriters.get(name);
		}
		else {
			try {
				StringBuilder sControl = getLoaderControlFilePath();
				// Path is catalina.base (if set) + logs path + separator + name + ".mlddat".
				File oFile = new File(sControl.toString() + name + ".mlddat");

				String sPath = oFile.getAbsolutePath();

				logger.debug("Absolute Data Path: " + sPath);

				FileOutputStream oFileStream = new FileOutputStream(oFile);

				oWriter = new OutputStreamWriter(oFileStream, "utf8");

				oWriters.put(name, oWriter);
			}
			catch (Exception ex) {
				throw new IllegalStateException("Cannot create data file: " + name, ex);
			}
		}

		// Don't forget to set it, just in case name does not have
		// a writer associated with it yet.
		setOut(oWriter);
		return oWriter;
	}

	/**
	 * Teradata Method endDocument
	 */
	@Override
	public void endDocument() throws SAXException {
		// Ensure that all Output Streams will be flushed and closed.
		try {
			// Closes every writer opened during the document. An IOException from any writer ends
			// the loop and is rethrown as a SAXException.
			Enumeration<OutputStreamWriter> eNum = oWriters.elements();

			while (eNum.hasMoreElements()) {
				OutputStreamWriter oSW = eNum.nextElement();

				oSW.flush();
				oSW.close();
			}
		}
		catch (IOException e) {
			throw new SAXException("endDocument: I/O error.");
		}
	}

	/**
	 * Teradata Method getBaseTable
	 **/
	// the base table is the one with an empty type
	public String getBaseTable() {
		// The base table is the first table with an empty type in Hashtable enumeration order.
		// When none exists, null is returned and nothing is cached.
		if (sBaseTable != null) {
			return sBaseTable;
		}

		Hashtable<String, TableInfo> tableinfo = getTableInfo();
		Enumeration<TableInfo> enumTables = tableinfo.elements();

		while (enumTables.hasMoreElements()) {
			TableInfo table = enumTables.nextElement();
			if (table.getType().equals("")) {
				sBaseTable = table.getName();
				return sBaseTable;
			}
		}

		return null;
	}

	/**
	 * Teradata Method getLoaderControlFilePath
	 */
	private StringBuilder getLoaderControlFilePath() {
		StringBuilder sb = null;
		// Without catalina.base the path starts with the logs path alone.
		if (System.getProperty("catalina.base") != null) {
			sb = new StringBuilder(System.getProperty("catalina.base"));
		}
		else {
			sb = new StringBuilder();
		}

		sb.append(Define.get_logs_path());

		if (Define.fileSep.compareTo("/") == 0) {
			sb.append("/");
		}
		else {
			sb.append("\\");
		}

		return sb;
	}
}
