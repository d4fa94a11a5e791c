package com.zallador.ada.reptor.webdav;

/**
 * Reads and writes named resources, each held as one whole string.
 */
public interface PersistentInterface {
	/**
	 * Read resource
	 */
	public String readResource(String fileName);

	/**
	 * Write resource to file
	 */
	public boolean writeResource(String fileName, String fileContent);
}
