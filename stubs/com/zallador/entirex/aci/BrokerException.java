// Stand-in for the EntireX Broker ACI exception (com.zallador.entirex.aci, served by no registry).
// Class 2/2: logoff without logon; 74/74: no message within the wait time; class 99: errors of the spool stand-in.
package com.zallador.entirex.aci;

public class BrokerException extends Exception {

	private final int errorClass;

	private final int errorCode;

	public BrokerException(int errorClass, int errorCode, String text) {
		super(String.format("%04d%04d: %s", errorClass, errorCode, text));
		this.errorClass = errorClass;
		this.errorCode = errorCode;
	}

	public int getErrorClass() { return errorClass; }

	public int getErrorCode() { return errorCode; }

	public String getErrorClassString() { return String.format("%04d", errorClass); }

	public String getErrorCodeString() { return String.format("%04d", errorCode); }
}
