package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.binmessage.Metadata;

/**
 * IBinHandler is an interface along with IBinDataHandler which defines an API to load a binary file.
 *
 * It's a low level API, one have to know details on how the binary is created by the loader framework.
 *
 */
public interface IBinControlHandler {
	
	/**
	 * createControl creates the Loader Control file.
	 * 
	 * The format of the control file is dbms specific and is generated in the proper control file format.
	 *
     * @param ml  Metadata which contains the Field:Value pair data for this call.
     *            If the method is called multiple times, the appropriate data is provided.
     *
	 * @throws Exception if an error occurs during the process
	 */
	public void createControl(Metadata ml) throws Exception;
	
	/**
	 * writeName formats a name for use in a control file.
	 * 
	 * It is only formatted for specific control files and in some cases not used, 
	 * thus this method will return null;
	 * 
	 * @param name to format when requested. 
	 * @return the formatted name or null if not needed.
	 */
	public String writeName(String name);
}
