package com.zallador.ada.reptor.binmessage;

/**
 * One target table of a file's metadata: its name, its kind and, for PE/MUPE tables, the PE group.
 */
public class MetadataTable {
	public enum TableType {
		BASE, PE, MU, MUPE
	}

	private final String name;
	private final TableType type;
	private String parent;

	public MetadataTable(String name, TableType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public TableType getType() {
		return type;
	}

	public String getParent() {
		return parent;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}
}
