/*
 * Registry of every EngineManager made through getNewManager, held in a public static Vector;
 * getManagerByName returns a match or null.
 */
package com.zallador.ada.reptor.engine;

import com.zallador.ada.reptor.config.ConfigDefinitions;

import java.util.Vector;

public class EngineManagerFactory
{
	public static Vector<EngineManager> vCons = new Vector<EngineManager>();

	public static EngineManager getNewManager(String name, ConfigDefinitions config)
	{
		EngineManager cMan = null;
		cMan = new EngineManager(name, config);
		vCons.addElement(cMan);
		return cMan;
	}

	public static EngineManager getManagerByName(String name)
	{
		EngineManager cMan = null;
		for (int i = 0; i < vCons.size(); i++)
		{
			cMan = vCons.elementAt(i);
			// Duplicate names are allowed; the earliest registered manager wins.
			if (cMan.getName().equals(name))
				return cMan;
		}
		cMan = null;
		return cMan;

	}

}
