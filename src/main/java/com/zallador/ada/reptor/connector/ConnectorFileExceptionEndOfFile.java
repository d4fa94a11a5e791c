/*
 * Thrown when the current file is fully read; the next read moves on.
 */
package com.zallador.ada.reptor.connector;

public class ConnectorFileExceptionEndOfFile extends ConnectorFileException {
	static final long serialVersionUID = 1;

	public ConnectorFileExceptionEndOfFile(String s) {
		super(s);
	}
}
