package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.config.DatabaseResourceConfig;
import com.zallador.ada.reptor.jaxb.Event;
import com.zallador.ada.reptor.jaxb.TransactionPart;
import com.zallador.ada.reptor.util.Define;

/**
 * Holds information about the database table corresponding to an Adabas file.
 * 
 * its name, its parent name, when it is a base in MU/PE.
 * 
 */
class Table {

	/** The name. */
	private String name;
	
	/** The parent table name. */
	private String parentTableName;
	private Column[] columns;
	private boolean isBaseTable; 
	private boolean isPeTable;
	private boolean isMuTable;
	private boolean isMuPeTable;
	private boolean hasCompositeKeys;
	private String sOp;
	private TransactionPart trans;
	private Event event;
	private boolean bHyphenToUnderscore;
	private boolean bToLowercase;
	private DatabaseResourceConfig dbConfig;
	private RowAttribute rowAttribute;
	
	public enum RowAttribute{
		NONE,
		IF_NOT_EXIST_ADD
	}
	

	/**
	 * Instantiates a new table.
	 *
	 * @param name the name
	 * @param parentTableName the parent table name
	 * @param columns the columns
	 * @param isBaseTable the is base table
	 * @param isPeTable the is PE table
	 */
	public Table(String name, String parentTableName, Column[] columns, boolean isBaseTable, boolean isPeTable, final boolean isMuTable, final boolean isMuPeTable, boolean bLower, boolean bUnder, boolean bComposit) {
		
		this.columns = columns;
		this.isBaseTable = isBaseTable;
		this.isPeTable = isPeTable ;
		this.isMuTable = isMuTable;
		this.isMuPeTable = isMuPeTable;
		// Both flags must be assigned before the names are converted, because the conversion reads
		// them.
		bToLowercase = bLower;
		bHyphenToUnderscore = bUnder;
		this.name = lowercaseHyphenIfNeedAndSlash(name);
		// The parent name goes through the same conversion as the table name.
		this.parentTableName = lowercaseHyphenIfNeedAndSlash(parentTableName);
		// This constructor always starts with RowAttribute.NONE.
		this.rowAttribute = RowAttribute.NONE;
		this.hasCompositeKeys = bComposit;
	}

	/**
	 * Instantiates a new table.
	 *
	 * @param name the name
	 * @param parentName the parent table name (not stored)
	 * @param columns the columns
	 * @param baseTable the is base table
	 * @param peTable the is PE table
	 */
	public Table(String name, String parentName, Column[] columns, boolean baseTable, boolean peTable, final boolean muTable, final boolean muPeTable, boolean bLower, boolean bUnder, RowAttribute att) {
		// This constructor leaves parentTableName null and hasCompositeKeys false.
		this.columns = columns;
		this.isBaseTable = baseTable;
		this.isPeTable = peTable;
		this.isMuTable = muTable;
		this.isMuPeTable = muPeTable;
		bToLowercase = bLower;
		bHyphenToUnderscore = bUnder;
		this.name = lowercaseHyphenIfNeedAndSlash(name);
		rowAttribute = att;
		
	}

	public RowAttribute getAttribute(){
		return rowAttribute;
	}
	
	/**
	 * Define setSQLData.
	 *
	 * @param sqlData the sql data
	 */
	public void setSqlData(ReptorSQLData sqlData)
	{
		dbConfig =  sqlData.dbConfig;
		if(dbConfig != null){
			// When dbConfig is present, its settings replace the flags given to the constructor.
			// Names already converted in the constructor are not recomputed, but later conversions
			// use the new flags.
			bHyphenToUnderscore = new Boolean(dbConfig.getDbHyphenConvert());
			bToLowercase = new Boolean(dbConfig.getDbLowerCase());
		}
	}
	
	/**
	 * Define lowercaseHyphenIfNeedAndSlash.
	 *
	 * @param s the string
	 * @return the string
	 */
	public String lowercaseHyphenIfNeedAndSlash(String s) {
		// Steps run in a fixed order: hyphen, then lowercase, then slash. Slashes are always
		// converted; e.g. with both flags set, "AB-C/D" becomes "ab_c_d".
		if (bHyphenToUnderscore) {
			s = Define.hyphenToUnderscore(s);
		}
		if (bToLowercase) {
			if (s != null) {
				s = s.toLowerCase();
			}
		}
		s = Define.slashToUnderscore(s);

		return s;
	}
	
	/**
	 * Lowercase hyphen if need and slash.
	 *
	 * @param bHyphen the hyphen boolean
	 * @param bLower the lower boolean
	 * @param s the string
	 * @return the string
	 */
	public static String lowercaseHyphenIfNeedAndSlash(boolean bHyphen, boolean bLower, String s) {
		// Same conversion and order as the instance method, but with the flags passed in rather
		// than taken from the table.
		if (bHyphen) {
			s = Define.hyphenToUnderscore(s);
		}
		if (bLower) {
			if (s != null) {
				s = s.toLowerCase();
			}
		}
		s = Define.slashToUnderscore(s);

		return s;
	}

	
	/**
	 * Getter operation.
	 *
	 * @return the op
	 */
	public String getOp() {
		return sOp;
	}

	/**
	 * Setter for the event being processed.
	 *
	 * @param trans the transaction part
	 * @param event the new event
	 * @param op the op string
	 */
	public void setEvent(TransactionPart trans, Event event, String op) {
		this.trans = trans;
		this.event = event;
		// Replaces any operation set earlier through setOp.
		sOp = op;
	}

	/**
	 * Getter for the transaction being processed.
	 *
	 * @return the transaction info
	 */
	public TransactionPart getTransactionPart() {
		return trans;
	}

	/**
	 * Getter for the event being processed.
	 *
	 * @return the event info
	 */
	public Event getEvent() {
		return event;
	}

	/**
	 * Sets the transaction table operation.
	 *
	 * @param op the new operation
	 */
	public void setOp(String op) {
		sOp = op;
	}

	/**
	 * Gets the name.
	 *
	 * @return the name of the table
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the parent table name.
	 *
	 * @return the parent table name if present
	 */
	public String getParentTableName() {
		return parentTableName;
	}

	/**
	 * Gets the columns.
	 *
	 * @return the columns
	 */
	public Column[] getColumns() {
		return columns;
	}

	/**
	 * Columns setter.
	 *
	 * @param cols the columns to set
	 */
	public void setColumns(Column[] cols) {
		this.columns = cols;
	}

	/**
	 * Gets the length of the collection of columns.
	 *
	 * @return the columns length
	 */
	public int getColumnsLength() {
		// columns must be non-null here, or a NullPointerException is thrown.
		return columns.length;
	}

	/**
	 * Checks if this is a base table.
	 *
	 * @return true, if is base table
	 */
	public boolean isBaseTable() {
		return isBaseTable;
	}

	/**
	 * checks if this is a PE table.
	 *
	 * @return true, if is PE table
	 */
	public boolean isPeTable() {
		return isPeTable;
	}
	
	/**
	 * has composite keys 
	 * 
	 * @return true, if the table has composite keys
	 */
	public boolean hasCompositeKeys() {
		return hasCompositeKeys;
	}

	/**
	 * checks if this is a MU table.
	 *
	 * @return true, if is MU table
	 */
	public boolean isMuTable() {
		return isMuTable;
	}

	/**
	 * checks if this is a PE table nested in a MU table.
	 *
	 * @return true, if is MU-PE table
	 */
	public boolean isMuPeTable() {
		return isMuPeTable;
	}
	
	@Override
	public String toString() {
		return "Table [name=" + name + ", parentTableName=" + parentTableName + "]";
	}

}
