package com.zallador.ada.reptor.service;

import java.util.ArrayList;

/**
 * Result of one executed batch: "SUCCESS" or "FAIL", the batch count and the rows a select returned.
 */
public class ReptorDBResult {
	private String msg = "FAIL";
	private int batchCount;
	private boolean select;
	private ArrayList<String> list = new ArrayList<String>();

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public int getBatchCount() {
		return batchCount;
	}

	public void setBatchCount(int batchCount) {
		this.batchCount = batchCount;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}

	public ArrayList<String> getList() {
		return list;
	}

	public void setList(ArrayList<String> list) {
		this.list = list;
	}
}
