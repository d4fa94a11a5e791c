/*
 * Base checked exception for file connector errors, carrying only a message.
 */
package com.zallador.ada.reptor.connector;

public class ConnectorFileException extends Exception {
	static final long serialVersionUID = 1;

	public ConnectorFileException(String s) {
		super(s);
	}
}
