/*
 * Groups one table's name, tag, output writer, SQL command and field list.
 */
package com.zallador.ada.reptor.loader;

import java.io.OutputStreamWriter;
import java.util.ArrayList;

public class Db2TableField {
	String name;
	String tag;
	OutputStreamWriter os;
	ArrayList<FieldInfo> fields;
	String sqlCommand;
	
	static String nullName = "";
	
	public Db2TableField(String name, String tag) {
		this.name = name;
		this.tag = tag;
		this.os = null;
		this.fields = new ArrayList<FieldInfo>();
		this.sqlCommand = null;
	}
	
	/**
	 * Records only the name and format; the other four FieldInfo attributes all get the shared
	 * nullName value.
	 */
	void addFieldName(String field, String type) {
		fields.add(new FieldInfo(field, type, nullName, nullName,
				 nullName, nullName));
	}
}
