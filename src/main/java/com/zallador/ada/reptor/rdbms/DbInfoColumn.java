package com.zallador.ada.reptor.rdbms;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Cached metadata of one column: the reduced JDBC type code, size, decimal digits, and the foreign
 * key columns that reference it.
 */
public class DbInfoColumn implements Serializable
{
	private static final long serialVersionUID = 8094775721758204093L;
	
	// pieces of column metadata
	private int dataType = 0;		// Types.Integer
	private int columnSize = 0;		// Integer
	private int digits = 0;		// Integer
	
	// For foreign keys
	private ArrayList<TableColumn> foreignInfo = null;
	public class TableColumn implements Serializable
	{
		private static final long serialVersionUID = 3011751470060016163L;
		
		public String tableName;
		public String columnName;
		
		public TableColumn(String t, String c)
		{
			tableName = t;
			columnName = c;
		}
	}
	
	// checker
	public boolean hasForeignInfo()
	{
	    boolean bReturn;
	    // The list is created only on the first insert, so non-null means at least one reference
	    // exists.
	    if (this.foreignInfo != null)
	    {
	    	bReturn = true;
	    }
	    else
	    {
	    	bReturn = false;
	    }
		
	    return bReturn;
	}

	// insert
	public void insertForeignInfo(String tname, String cname)
	{
		if (this.foreignInfo == null)
		{
			this.foreignInfo = new ArrayList<TableColumn>();
		}
		TableColumn tc = new TableColumn(tname, cname);
		this.foreignInfo.add(tc);
	}
	

	// get
	public TableColumn[] getForeignInfo()
	{
		// Returns null rather than an empty array when there are no references. Each call builds a
		// new array.
		TableColumn[] info = null;
		if (this.foreignInfo != null)
		{
			info = new TableColumn[this.foreignInfo.size()];
			this.foreignInfo.toArray(info);
		}
		return info;
	}

	// Metadata functions
	
	/**
	 * @return the digits
	 */
	public int getDigits() {
		return digits;
	}

	/**
	 * @param digits the digits to set
	 */
	public void setDigits(int digits) {
		this.digits = digits;
	}

	/**
	 * @return the columnSize
	 */
	public int getColumnSize() {
		return columnSize;
	}

	/**
	 * @param columnSize the columnSize to set
	 */
	public void setColumnSize(int columnSize) {
		this.columnSize = columnSize;
	}

	/**
	 * @return the dataType
	 */
	public int getDataType() {
		return dataType;
	}

	/**
	 * @param dataType the dataType to set
	 */
	public void setDataType(int dataType) {
		this.dataType = dataType;
	}
}
