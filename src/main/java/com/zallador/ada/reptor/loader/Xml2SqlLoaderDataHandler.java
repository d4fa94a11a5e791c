/*
 * Collects the field values of parsed events and writes them to one shared output writer in
 * several delimited text formats, each with its own rule for null and empty values. Values are
 * stored per field name, and a repeated name is chained as a linked list through getNext; for
 * fields whose att is pe, the highest index per gname is also tracked. The writer is set through
 * setOut, and writes are dropped while it is null. endDocument or closeAllStreams flushes, closes
 * and clears it, and controlHandler must be set before any name is written.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.util.Define;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * DataHandler to handle the parsing of the DataSet File and to generate temporary data
 * files for import to database.
 */
public class Xml2SqlLoaderDataHandler extends DefaultHandler {

	/**
	 * Codes kept in type; it starts as typeUndefined and changes only through setType.
	 */
	public static final int typeUndefined = 0;
	public static final int typePopulate = 2;

	// The Event we are interested in
	public static final String nodeEvent = "Event";
	// The Fields in the Event Message
	public static final String nodeField = "Field";

	// Attributes for Op with Predefined Value
	public static final String attrOp = "Op";
	public static final String attrValuePopulate = "Populate";

	// Attributes for att
	public static final String attrValueAtt = "att";
	public static final String attrValueMu = "mu";
	public static final String attrValuePe = "pe";
	public static final String attrValueMuPe = "mupe";
	public static final String attrValueIx = "ix";
	public static final String attrValueIx2 = "ix2";
	public static final String attrValueAi = "ai";
	public static final String attrValueEi = "ei";
	public static final String attrValueKey = "key";
	public static final String attrValuePk = "pk";
	public static final String attrValueGname = "gname";

	// Attributes for Data Types
	public static final String attrValueString = "string";
	public static final String attrValueFloat = "float";
	public static final String attrValueDouble = "double";
	public static final String attrValueDecimal = "decimal";

	// Stream Handling
	private OutputStreamWriter out = null;

	private Hashtable<String, TableInfo> tableInfo;

	private Hashtable<String, String> fieldTableInfo = null; // <Field, Table>
	/**
	 * Each entry is the head of a list chained through getNext, appended to by putFieldValue; the
	 * map is created on first use by getFieldValue.
	 */
	private Hashtable<String, FieldValue> fieldValue = null; // <Field,
																// Value|null>
	private Hashtable<String, Integer> tableMaxIndex = null; // <GName, Index>
	private Vector<String> processTable; // Tables being processed

	private int type = typeUndefined;

	/**
	 * Used without a null check by controlWriteName, so it must be set before any name is written.
	 */
	private Xml2SqlLoaderControlHandler controlHandler = null; 

	private String primaryKeyValue = null;

	private String isnValue = null;
	
	/**
	 * Stays null until addCompositeKey runs; hasCompositeKey reports null the same as empty.
	 */
	private HashSet<String> compositeList = null;	// Store the key composition (if used)

	public void setControlHandler(Xml2SqlLoaderControlHandler controlHandler) {
		this.controlHandler = controlHandler;
	}

	public Xml2SqlLoaderControlHandler getControlHandler() {
		return controlHandler;
	}

	public void setPrimaryKeyValue(String value) {
		this.primaryKeyValue = value;
	}

	public String getPrimaryKeyValue() {
		return this.primaryKeyValue;
	}

	public void setIsnValue(String isn) {
		this.isnValue = isn;
	}

	public String getIsnValue() {
		return this.isnValue;
	}

	/**
	 * Each field is written as the 0x7f character followed by its text, so "abc" becomes 0x7f a b
	 * c. A null value writes the delimiter alone, and the result is false only when a non-string
	 * field has no value.
	 */
	public boolean writeFieldWithLengthTeradata(FieldInfo field, FieldValue value) throws SAXException {
		boolean bReturn = true;
		if (field.getFmt().equals("string")) { // For strings: if
			// null, just write Delimiter
			if (value == null) {
				streamWriteWithLengthTeradata("");
			} else {
				streamWriteWithLengthTeradata(value.getValue());
			}
		} else {
			if (value != null) {
				streamWriteWithLengthTeradata(value.getValue());
			} else {
				streamWriteWithLengthTeradata("");
				bReturn = false;
			}
		}

		return bReturn;
	}
	/**
	 * Written as a single character before every field by streamWriteWithLengthTeradata.
	 */
	public static int teradataDelimiterInt = 0x7f;
	public static String teradataDelimiterStr = "\'7F\'xc";

	/**
	 * String fields are quoted with inner quotes doubled, so He said "hi" becomes "He said
	 * ""hi""", and a null string becomes two quote characters. A null non-string writes nothing
	 * and returns false, while an empty non-string writes nothing but returns true, because
	 * streamWrite skips empty text.
	 */
	public boolean writeField(FieldInfo field, FieldValue value) throws SAXException {

		boolean bReturn = true;

		if (field.getFmt().equals("string")) { // For strings: if
													// value == null,
													// just write ""
			if (value == null) {
				streamWrite("\"\"");
			} else {
				streamWrite("\"" + writeValue(value.getValue()) + "\"");
			}
		} else {
			if (value != null) {
				streamWrite(value.getValue());
			} else {
				bReturn = false;
			}
		}

		return bReturn;
	}

	/**
	 * Same as writeField, except that a null string field writes nothing at all and still returns
	 * true.
	 */
	public boolean db2writeField(FieldInfo field, FieldValue value) throws SAXException {

		boolean bReturn = true;

		if (field.getFmt().equals("string")) { 
			if (value != null) {
				streamWrite("\"" + writeValue(value.getValue()) + "\"");
			}
		} else {
			if (value != null) {
				streamWrite(value.getValue());
			} else {
				bReturn = false;
			}
		}

		return bReturn;
	}

	/**
	 * Backslash, newline, carriage return and tab each become a backslash followed by a letter or
	 * a second backslash, so a tab between a and b gives the four characters a, backslash, t, b;
	 * every other character is copied unchanged.
	 */
	static String postgresqlString(String v) {
		
		StringBuffer sb = new StringBuffer();
		char c;

		for (int j = 0; j < v.length(); j++) {
			c = v.charAt(j);
			if (c == '\\') {
				sb.append("\\\\");
			} else if (c == '\n') {
				sb.append("\\n");
			} else if (c == '\r') {
				sb.append("\\r");
			} else if (c == '\t') {
				sb.append("\\t");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	public boolean postgresqlwriteField(FieldInfo field, FieldValue value) throws SAXException {

		boolean bReturn = true;

		// A null or empty value writes \N and returns false; a non-empty value returns true.
		if ((value != null) && (value.getValue().length() != 0)) {

			if ("time".equals(field.getFmt())) {
				String time = value.getValue();
				// A time value needs at least 11 characters, or charAt throws; a '-' at position
				// 10 becomes a space, so aaaaaaaaaa-bbb becomes aaaaaaaaaa bbb.
				if (time.charAt(10) == '-') {
					time = time.substring(0, 10) + " " + time.substring(11);
				}
				streamWrite(time);
			} else {
				streamWrite(postgresqlString(value.getValue()));
			}

		} else {
			streamWrite("\\N");
			bReturn = false;
		}

		return bReturn;
	}
	/**
	 * Buffer version of writeField that returns nothing; a null non-string field appends nothing.
	 */
	public void BufferWriteField(StringBuffer sb, FieldInfo field, FieldValue value) throws SAXException {
		if (field.getFmt().equals("string")) { 
			if (value == null) {
				bufferStreamWrite(sb, "\"\"");
			} else {
				bufferStreamWrite(sb, "\"" +  writeValue(value.getValue()) + "\"");
			}
		} else {
			if (value != null) {
				bufferStreamWrite(sb, value.getValue());
			}
		}
	}
	/**
	 * Buffer version of db2writeField; a null value of either kind appends nothing.
	 */
	public void db2BufferWriteField(StringBuffer sb, FieldInfo field, FieldValue value) throws SAXException {
		if (field.getFmt().equals("string")) { 
			if (value != null) {
				bufferStreamWrite(sb, "\"" +  writeValue(value.getValue()) + "\"");
			}
		} else {
			if (value != null) {
				bufferStreamWrite(sb, value.getValue());
			}
		}
	}
	/**
	 * Unlike postgresqlwriteField, an empty non-null value appends nothing, because
	 * bufferStreamWrite skips empty text, and time values are not reshaped.
	 */
	public void postgresqlBufferWriteField(StringBuffer sb, FieldInfo field, FieldValue value) throws SAXException {
		if (value == null) {
			bufferStreamWrite(sb, "\\N");
		} else {
			bufferStreamWrite(sb, postgresqlString(value.getValue()));
		}
	}

	/**
	 * At end of the document.
	 */
	@Override
	public void endDocument() throws SAXException {
		// The writer is flushed, closed and then cleared, so any later write is silently dropped;
		// an IOException is rethrown as a SAXException.
		try {
			OutputStreamWriter out = getOut();
			if (out != null) {
				out.flush();
				out.close();
			}
			setOut(null);

		} catch (IOException e) {
			throw new SAXException("endDocument: I/O error.");
		}
	}

	/**
	 * Adds a value to a field (key). If key exists then a sublist is created.
	 * 
	 * @param key
	 * @param fieldValue
	 */
	public void putFieldValue(String key, FieldValue fieldValue) {
		
		FieldValue fv = getFieldValue().get(key);

		// Handle Index for PE: The tableMaxIndex table is the helping table to track the maximum
		// index by GName (used as a key). Since this is only relevant for PE fields, the table is 
		// only updated when the incoming field value is PE.
		if (fieldValue.getAtt().equals(Xml2SqlLoaderDataHandler.attrValuePe)) {
			setPeMaxIndex(fieldValue);
		}
		
		// Walking to the tail keeps values in arrival order, at a cost that grows with the length
		// of the list.
		if (fv == null) { // No field added yet for key
			getFieldValue().put(key, fieldValue);
		} else { // Fields already added. So check end of list and add
					// field there.
			while (fv.getNext() != null) {
				fv = fv.getNext();
			}
			fv.setNext(fieldValue);
		}
	}

	private void setPeMaxIndex(FieldValue fieldValue) {
		String gName = fieldValue.getGname();
		int index = fieldValue.getIndex();
		// A gname not yet seen counts as 0, so an index of 0 or below is never stored; indexes 2,
		// 5 and 3 leave 5 stored.
		int maxIndex = 0;
		if (getTableMaxIndex().containsKey(gName)) {
			maxIndex = getTableMaxIndex().get(gName);
		}
		if (index > maxIndex) {
			getTableMaxIndex().remove(gName);
			getTableMaxIndex().put(gName, index);
		}
	}

	public String controlWriteName(String line) throws SAXException {
		// Passes the line to the control handler and returns its result unchanged.
		return controlHandler.writeName(line);
	}
	
	public void streamWriteName(String line) throws SAXException {
		streamWrite(controlWriteName(line));
	}

	public void streamWriteWithLengthTeradata(String line) throws SAXException {
		// A null line writes nothing, not even the delimiter, while an empty line writes the
		// delimiter alone.
		if (line == null) {
			return;
		}
		try {
			OutputStreamWriter out = getOut();
			if (out != null) {

				out.write(teradataDelimiterInt);
				if (line.length() > 0) {
					out.write(line);
				}
			}
		} catch (IOException e) {
			throw new SAXException("I/O error.");
		}
	}

	/**
	 * Writes a String to the output Stream.
	 * 
	 * @param line
	 * @throws SAXException
	 */
	public void streamWrite(String line) throws SAXException {
		// Dropping empty text here is why empty values produce no output in writeField and
		// db2writeField.
		if (line == null || line.length() == 0) { // Just write non-empty
			// strings
			return;
		}
		try {
			OutputStreamWriter out = getOut();
			if (out != null) {
				out.write(line);
			}
		} catch (IOException e) {
			throw new SAXException("I/O error.");
		}
	}

	public String writeValue(String v) throws SAXException {

		// Without a quote the input is returned as is; otherwise every quote is doubled.
		if (v.indexOf('\"') == -1) { // no " found
			return v;
		}

		StringBuffer sb = new StringBuffer();
		char c;

		for (int j = 0; j < v.length(); j++) {
			c = v.charAt(j);
			if (c == '\"') {
				sb.append("\"\"");
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	// Appends a non-empty line to the buffer
	public void bufferStreamWrite(StringBuffer sb, String line) throws SAXException {
		if (line == null || line.length() == 0) { // Just write non-empty
			// strings
			return;
		}
		// Any exception from the append is rethrown as a SAXException.
		try {
			sb.append(line);
		} catch (Exception e) {
			throw new SAXException("Buffer I/O error.");
		}
	}
	
	public void streamWriteLn(String line) throws SAXException {
		// The value of Define.newLine is appended and the result goes through streamWrite, so it
		// is dropped when no writer is set.
		streamWrite(line + Define.newLine);
	}

	public String getAttributeValue(Attributes attrs, String attrName) {
		String value = "";
		String attributeName;

		// The local name is compared, falling back to the qualified name when the local name is
		// empty, and the first match wins. An attribute that is absent yields "", which looks the
		// same as an attribute present with an empty value.
		for (int i = 0; i < attrs.getLength(); i++) {
			attributeName = attrs.getLocalName(i);
			if ("".equals(attributeName)) {
				attributeName = attrs.getQName(i);
			}

			if (attrName.equals(attributeName)) {
				value = attrs.getValue(i);
				break;
			}
		}
		return value;
	}

	public int getType() {
		return this.type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public Hashtable<String, TableInfo> getTableInfo() {
		return tableInfo;
	}

	public void setTableInfo(Hashtable<String, TableInfo> tableInfo) {
		this.tableInfo = tableInfo;
	}

	public OutputStreamWriter getOut() {
		return out;
	}

	public void closeAllStreams() {
		// Unlike endDocument, a failure here is swallowed, and the finally block clears out in
		// every case.
		try {
			if (out != null) {
				this.out.flush();
				this.out.close();
			}
		} catch (Exception e) {
			return;
		} finally {
			this.out = null;
		}
	}

	public void setOut(OutputStreamWriter out) {
		this.out = out;
	}

	public Hashtable<String, FieldValue> getFieldValue() {
		// Created on first use, so callers never receive null.
		if (fieldValue == null) {
			setFieldValue(new Hashtable<String, FieldValue>());
		}
		return fieldValue;
	}

	public Hashtable<String, String> getFieldTableInfo() {
		return this.fieldTableInfo;
	}

	public void setFieldTableInfo(Hashtable<String, String> fieldTableInfo) {
		this.fieldTableInfo = fieldTableInfo;
	}

	public Vector<String> getProcessTable() {
		// Created on first use, so callers never receive null.
		if (processTable == null) {
			setProcessTable(new Vector<String>());
		}
		return this.processTable;
	}

	public void setProcessTable(Vector<String> processTable) {
		this.processTable = processTable;
	}

	public void setFieldValue(Hashtable<String, FieldValue> fieldValue) {
		this.fieldValue = fieldValue;
	}

	public Hashtable<String, Integer> getTableMaxIndex() {
		// Created on first use, so callers never receive null.
		if (tableMaxIndex == null) {
			setTableMaxIndex(new Hashtable<String, Integer>());
		}
		return this.tableMaxIndex;
	}

	public void setTableMaxIndex(Hashtable<String, Integer> tableMaxIndex) {
		this.tableMaxIndex = tableMaxIndex;
	}
	
	protected void addCompositeKey(String composite) {
		getCompositeList().add(composite);
	}
	
	protected boolean hasCompositeKey() {
		// Returns false without creating the set, so a check alone allocates nothing.
		if (this.compositeList == null) {
			return false;
		}
		return !compositeList.isEmpty();
	}
	
	protected HashSet<String> getCompositeList() {
		if (this.compositeList == null) {
			this.compositeList = new HashSet<String>();
		}
		return this.compositeList;
	}
}
