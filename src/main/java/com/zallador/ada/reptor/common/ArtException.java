package com.zallador.ada.reptor.common;

/**
 * Wraps a cause only. The stack-printed flag starts false and changes only through
 * setStackPrinted, so whoever prints the trace must set it.
 */
public class ArtException extends Exception {
	// Boolean to indicate if Call Stack was printed out already
	private boolean bStackPrinted = false;

	static final long serialVersionUID = 1L;

	/**
	 * Constructor of ArtException
	 * 
	 * @param cause
	 *            Throwable
	 */
	public ArtException(Throwable cause) {
		super(cause);
	}

	/**
	 * Gets the boolean value as long if the Stack Trace has been already
	 * printed or not
	 * 
	 * @return boolean
	 */
	public boolean getStackPrinted() {
		return bStackPrinted;
	}

	/**
	 * Sets the boolean value as long if the Stack Trace has been already
	 * printed or not
	 * 
	 * @param bStackPrinted
	 *            boolean value for Stack trace printed or not
	 */
	public void setStackPrinted(boolean bStackPrinted) {
		this.bStackPrinted = bStackPrinted;
	}
}
