package com.zallador.ada.reptor.common;

/**
 * A checked exception that carries only a message and no cause.
 */
public class ArtEvaluationExpiredException extends Exception {
	private static final long serialVersionUID = 1337887568241967977L;

	/**
	 * Constructor
	 * 
	 * @param sMsg
	 *            the exception message
	 */
	public ArtEvaluationExpiredException(String sMsg) {
		super(sMsg);
	}
}
