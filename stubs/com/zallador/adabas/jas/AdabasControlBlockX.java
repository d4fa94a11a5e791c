// Stand-in for the Adabas control block of the direct-call API (com.zallador.adabas.jas, served by no registry).
// It only holds the fields the calls read and set; AdabasDirectCallX does the work.
package com.zallador.adabas.jas;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public class AdabasControlBlockX {

	int dbid;
	int fnr;
	String cmd = "  ";
	byte cop1 = ' ';
	byte cop2 = ' ';
	long isn;
	long isl;
	long isq;
	byte[] add1 = new byte[8];
	byte[] add5 = new byte[8];
	final byte[] add2 = new byte[4];
	short rsp;

	public void setAcbDBID(int dbid) {
		this.dbid = dbid;
	}

	public void setAcbFNR(int fnr) {
		this.fnr = fnr;
	}

	public void setAcbCMD(String cmd) {
		this.cmd = cmd;
	}

	public void setAcbCOP1(byte cop1) {
		this.cop1 = cop1;
	}

	public void setAcbCOP2(byte cop2) {
		this.cop2 = cop2;
	}

	public void setAcbISN(long isn) {
		this.isn = isn;
	}

	public long getAcbISN() {
		return isn;
	}

	public void setAcbISL(long isl) {
		this.isl = isl;
	}

	public long getAcbISL() {
		return isl;
	}

	public void setAcbISQ(long isq) {
		this.isq = isq;
	}

	public void setAcbADD1(String add1) {
		setAcbADD1(add1.getBytes(StandardCharsets.ISO_8859_1));
	}

	public void setAcbADD1(byte[] add1) {
		this.add1 = Arrays.copyOf(add1, 8);
	}

	public void setAcbADD5(byte[] add5) {
		this.add5 = Arrays.copyOf(add5, 8);
	}

	public byte[] getAcbADD2() {
		return add2;
	}

	public String getAcbADD2String() {
		return new String(add2, StandardCharsets.ISO_8859_1);
	}

	public short getAcbRSP() {
		return rsp;
	}
}
