/*
 * Thrown when no file in the directory could be listed or opened.
 */
package com.zallador.ada.reptor.connector;

public class ConnectorFileExceptionFilesUnavailable extends ConnectorFileException {
	static final long serialVersionUID = 1;

	public ConnectorFileExceptionFilesUnavailable(String s) {
		super(s);
	}
}
