package com.zallador.ada.reptor.connector;

import com.zallador.ada.reptor.config.ConfigDefinitions;

import java.util.Vector;

/**
 * This class manages all of the connector manager objects
 */
public class ConnectorManagerFactory {

	public static final String CLASS = "ConnectorManagerFactory.";	

	// vector of connector manager objects
	public static Vector<ConnectorManager> vCons = new Vector<ConnectorManager>();


	/**
	 * This method creates a new connector manager, adds the object to
	 * the managed connectors vector, and returns the object.
	 * 
	 * @param (String) connector name
	 * @return (ConnectorManager) connector manager
	 */
	public static ConnectorManager getNewConnManager(String name, ConfigDefinitions definitions) {		
		// Names are not checked for duplicates, so the same name can be registered more than once.
		ConnectorManager cMan = null;


		// create a new connector manager                                        
		cMan = new ConnectorManager(name, definitions);

		// add the connector to the managed connectors vector
		vCons.addElement(cMan);         

		return cMan;
	}

	
	/**
	 * This method returns the connector manager object
	 * identified by the name parm, or null if there is none
	 *      
	 * @param (String) connector name
	 * @return (ConnectorManager) connector manager
	 */    
	public static ConnectorManager getManagerByName(String name) {
		ConnectorManager cMan = null;


		for (int i = 0; i < vCons.size(); i++) {
			cMan = vCons.elementAt(i);



			// The match is exact and case-sensitive, and the earliest-created manager with the
			// name wins.
			if (cMan.getName().equals(name)) {
				return cMan;
			}
		}

		cMan = null;
		return cMan;        
	}
	
	
}
