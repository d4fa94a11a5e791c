package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.util.Define;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Hashtable;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler base that holds naming flags, the primary key name and the tables collected from a
 * control file. Collections are created on first use, so getters never return null.
 */
public class Xml2SqlLoaderControlHandler extends DefaultHandler {
    public static final int typeUndefined = 0;
	public static final int typeCreate = 1;

	public static final String nodeTransactionPart = "TransactionPart";
	public static final String nodeEvent = "Event";
	public static final String nodeField = "Field";
	public static final String nodeAlias = "Alias";

	public static final String attrOp = "Op";
    public static final String attrValueCreate = "Create";
	public static final String attrValueFmt = "fmt";
	public static final String attrValueKey = "key";
	public static final String attrValueAtt = "att";
	public static final String attrValueName = "name";
	public static final String attrValueFile = "File";
	public static final String attrValueMu = "mu";
	public static final String attrValuePe = "pe";
	public static final String attrValueCt = "ct";
	public static final String attrValueGname = "gname";
	public static final String attrValueEi = "ei";
	public static final String attrValueMuPe = "mupe";
	public static final String attrValueLen = "len";
	
	
	private boolean underscore = false;
	private boolean lowercase = false;
	private boolean muoccurence = false;
	private boolean compatiable23 = false;
	private boolean usestream = false;
	private String primaryKeyName = "ISN";
	private String filename = "UnknownFile";
	public BufferedOutputStream out = null;
	public Hashtable<String, TableInfo> tableInfo = null;
	public Hashtable<String, String> fieldTableInfo = null;
	private int type = typeUndefined;
	private String sPrefix = null;
	private String sSubscription = null;
	private ArrayList<Db2TableField> sDb2TableField = null;
	private ArrayList<PostgresqlTableField> sPostgresqlTableField = null;
	private ArrayList<String> compositeList = null;
	
	/**
	 * If a stream is given, output is buffered and written to it.
	 * @param os the output stream, may be null
	 */
	public Xml2SqlLoaderControlHandler(OutputStream os) {
		super();
		if (os != null)
			out = new BufferedOutputStream(os);
	}

	/**
	 * Encodes with the platform default charset. When no stream was given, the line is dropped
	 * without error.
	 */
	public void streamWrite(final String line) throws SAXException {
		final byte[] bytes = line.getBytes();
		try {
			if (out != null) {
				out.write(bytes, 0, bytes.length);
			}
		} catch (final IOException e) {
			throw new SAXException("I/O error.");
		}
	}

	public void streamWriteLn(final String line) throws SAXException {
		streamWrite(line + Define.newLine);
	}

	/**
	 * Every table and column name is passed through here so the flags apply the same way to all of
	 * them.
	 */
	public String writeName(final String name) {
		return lowercaseHyphenIfNeedAndSlash(name);
	}

	/**
	 * Returns the value of the named attribute, or an empty string if it is absent.
	 */
	public String getAttributeValue(final Attributes attrs, final String attrName) {
		String attributeName;
		String value = "";

		// The first matching attribute wins. The result is never null, so callers can call
		// length() on it directly.
		for (int i = 0; i < attrs.getLength(); i++) {
			attributeName = attrs.getLocalName(i);
			// Without namespace processing the parser may leave the local name empty, so the
			// qualified name is used instead.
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

	/**
	 * @return Returns the type.
	 */
	public int getType() {
		return type;
	}

	/**
	 * @param type
	 *            The type to set.
	 */
	public void setType(final int type) {
		this.type = type;
	}

	/**
	 * @return Returns the underscore flag.
	 */
	public boolean isUnderscore() {
		return underscore;
	}

	/**
	 * @param underscore
	 *            The underscore flag to set.
	 */
	public void setUnderscore(final boolean underscore) {
		this.underscore = underscore;
	}

	public boolean isLowercase() {
		return lowercase;
	}

	public void setLowercase(boolean lowercase) {
		this.lowercase = lowercase;
	}

	public boolean isMuoccurence() {
		return muoccurence;
	}

	public void setMuoccurence(boolean muoccurence) {
		this.muoccurence = muoccurence;
	}
	
	public boolean isCompatiable23() {
		return compatiable23;
	}

	public void setCompatiable23(boolean compatiable23) {
		this.compatiable23 = compatiable23;
	}

	/**
	 * Specify whether write result to a stream
	 * @param useStream
	 */
	public void setUseStream(boolean useStream) {
		this.usestream = useStream;
	}
	
	/**
	 * Get whether write result to a stream 
	 * @return boolean
	 */
	public boolean getUseStream() {
		return this.usestream;
	}

	/**
	 * The hyphen step runs only with the underscore flag and lowercasing only with the lowercase
	 * flag. The slash step always runs, last.
	 */
	private String lowercaseHyphenIfNeedAndSlash(String s) {
		if (isUnderscore()) {
			s = Define.hyphenToUnderscore(s);
		}
		if ((isLowercase()) && (s != null))
			s = s.toLowerCase();

		s = Define.slashToUnderscore(s);
		
		return s;
	}

	public String getPrimaryKeyName() {
		return primaryKeyName;
	}

	public void setPrimaryKeyName(String primaryKeyName) {
		this.primaryKeyName = primaryKeyName;
	}

	protected void addCompositeKey(String composite) {
		getCompositeList().add(composite);
	}
	
	/**
	 * Checks the field directly so that asking does not create an empty list.
	 */
	protected boolean hasCompositeKey() {
		if (this.compositeList == null)
			return false;
		
		return !this.compositeList.isEmpty();
	}
	
	protected ArrayList<String> getCompositeList() {
		if (compositeList == null)
			compositeList = new ArrayList<String>();
		
		return compositeList;
	}
	
	/**
	 * @return the tableInfo
	 */
	public Hashtable<String, TableInfo> getTableInfo() {
		if (tableInfo == null)
			tableInfo = new Hashtable<String, TableInfo>();

		return tableInfo;
	}

	public boolean isExistTableInfo(String key) {
		boolean exist = false;
		
		// Reads the field directly so that a lookup never creates the table map.
		if ((tableInfo != null) && (tableInfo.containsKey(key)))
			exist = true;
		
		return exist;
	}

	/**
	 * Returns the table info with the given name, creating it with the given type if missing.
	 */
	public TableInfo getTableInfoByName(String name, String type) {
		// The type is used only when the entry is created. An existing entry keeps its type.
		// Hashtable rejects a null name.
		TableInfo ti = getTableInfo().get(name);
		if (ti == null) {
			ti = new TableInfo(name, type);
			getTableInfo().put(name, ti);
		}
		return ti;
	}

	/**
	 * @param out
	 *            the out to set
	 */
	public void setOut(BufferedOutputStream out) {
		this.out = out;
	}

	/**
	 * @return the fieldTableInfo
	 */
	public Hashtable<String, String> getFieldTableInfo() {
		if (fieldTableInfo == null)
			fieldTableInfo = new Hashtable<String, String>();
		return fieldTableInfo;
	}
	
	/**
	 * @return the sDb2TableField
	 */
	public ArrayList<Db2TableField> getDb2TableField() {
		if (sDb2TableField == null)
			sDb2TableField = new ArrayList<Db2TableField>();
		return sDb2TableField;
	}
	
	/**
	 * @return the sPostgresqlTableField
	 */
	public ArrayList<PostgresqlTableField> getPostgresqlTableField() {
		if (sPostgresqlTableField == null)
			sPostgresqlTableField = new ArrayList<PostgresqlTableField>();
		return sPostgresqlTableField;
	}	
	
	/**
	 * @return the filename
	 */
	public String getFile() {
		return filename;
	}

	/**
	 * @param value
	 *            the filename to set
	 */
	public void setFile(String value) {
		this.filename = value;
	}

	/**
	 * @return the sPrefix
	 */
	public String getPrefix() {
		return sPrefix;
	}

	/**
	 * @param value the sPrefix to set
	 */
	public void setPrefix(String value) {
		this.sPrefix = value;
	}	

	/**
	 * @return the sSubscription
	 */
	public String getSubscription() {
		return sSubscription;
	}

	/**
	 * @param value the sSubscription to set
	 */
	public void setSubscription(String value) {
		this.sSubscription = value;
	}		
}
