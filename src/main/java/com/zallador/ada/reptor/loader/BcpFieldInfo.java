/*
 * Plain holder for one bcp format-file column. Each property has an unchecked getter and setter,
 * so values stay exactly as set, and unset ones keep Java defaults: null strings and zero numbers.
 */
package com.zallador.ada.reptor.loader;

/**
 * One column of a bcp format file: host field (index, type, prefix, max length, collation) and the
 * server column it loads (name, type, precision, scale).
 */
public class BcpFieldInfo {
	/**
	 * Server column name, stored as given, with no quoting or trimming here.
	 */
	private String name;
	private int index;
	private String columnType;
	private String fieldType;
	private int prefixLength;
	/**
	 * Nothing here ties maxLength to prefixLength or fieldType, so callers must keep them
	 * consistent.
	 */
	private int maxLength;
	private String collation;
	private int precision;
	/**
	 * Reads zero both when unset and for a real scale of 0; this class cannot tell the two apart.
	 */
	private int scale;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public String getColumnType() {
		return columnType;
	}

	public void setColumnType(String columnType) {
		this.columnType = columnType;
	}

	public String getFieldType() {
		return fieldType;
	}

	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	public int getPrefixLength() {
		return prefixLength;
	}

	public void setPrefixLength(int prefixLength) {
		this.prefixLength = prefixLength;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public String getCollation() {
		return collation;
	}

	public void setCollation(String collation) {
		this.collation = collation;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}
}
