/*
 * Thrown when reading, closing or re-stamping a file fails.
 */
package com.zallador.ada.reptor.connector;

public class ConnectorFileExceptionIoError extends ConnectorFileException {
	static final long serialVersionUID = 1;

	public ConnectorFileExceptionIoError(String s) {
		super(s);
	}
}
