/*
 * Leaf node of the metadata tree that holds one column's description from
 * DatabaseMetaData.getColumns: SQL type code, size, decimal digits and vendor type name. It is
 * normally the child of an RDBMSTable.
 */
package com.zallador.ada.reptor.sqldata;

/**
 *********************************************************************
 * <p>
 * Reptor SQLData portal data source object
 *********************************************************************
 */

public class RDBMSColumn extends RDBMSObject {
	
	private int size;
	private int decimal;
	private int type;
	private String typeName;
	
	public RDBMSColumn(RDBMSObject parent, String name, int cType, int size,
														int decimal, String typeName) {
		super(parent, name, DB_TYPE_COLUMN);
		this.size = size;
		this.decimal = decimal;
		this.type = cType;
		this.typeName = typeName;
	}
	
	/**
	 * Writes all four attributes into the header of the inherited dump. With no children added,
	 * that dump produces this single line.
	 */
	public void dump(StringBuffer sb) {
		StringBuffer bf = new StringBuffer();
		bf.append("Column: size: " + size + "; decimal: " + decimal
				+ "; type: " + type + "; typeName: " + typeName + ";"); 
		  dump(sb, bf.toString());

	}

	public int getSize() {
		return this.size;
	}

	public int getType() {
		return this.type;
	}
	
	public int getDecimalDigits() {
		return this.decimal;
	}
	
	public String getTypeName() {
		return this.typeName;
	}
}
