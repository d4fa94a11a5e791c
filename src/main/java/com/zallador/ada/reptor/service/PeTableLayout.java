package com.zallador.ada.reptor.service;

import java.util.ArrayList;

/**
 * Column layout of one PE table occurrence, kept by PeTableLayouts under "name/index".
 */
public class PeTableLayout {
	private final String tname;
	private final int index;
	private final ArrayList<Column> columnList;

	public PeTableLayout(String tname, int index, ArrayList<Column> columnList) {
		this.tname = tname;
		this.index = index;
		this.columnList = columnList;
	}

	public String getTname() {
		return tname;
	}

	public ArrayList<Column> getColumnList() {
		return columnList;
	}
}
