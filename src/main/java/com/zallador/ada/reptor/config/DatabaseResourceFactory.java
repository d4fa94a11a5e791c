package com.zallador.ada.reptor.config;

import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * This class provides a factory for database resource configuration objects,
 * cached by resource name.
 * 
 */
public class DatabaseResourceFactory extends BaseResourceFactory implements
		ObjectFactory {

	/**
	 * Static: one cache shared by every factory instance, keyed by the JNDI name's text. Values
	 * are always DatabaseResourceConfig, since only getObjectInstance adds entries.
	 */
	private static HashMap<String, Object> resources = new HashMap<String, Object>();

	/**
	 * Provides an interface to create and return DatabaseResourceConfig objects
	 * using JNDI.
	 */
	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
			Hashtable<?, ?> environment) throws NamingException {

		DatabaseResourceConfig bean = null;

		synchronized (resources) {
			// A cached bean is returned as is; obj is not read again for that name.
			bean = (DatabaseResourceConfig) getResource(name.toString());
			if (bean == null) {
				bean = new DatabaseResourceConfig();
				bean = (DatabaseResourceConfig) getObjectResource(obj, bean);
				// Runs after getObjectResource, so the JNDI name wins over any ResName filled in
				// there.
				bean.setResName(name.toString());
				resources.put(name.toString(), bean);
			}
		}

		return bean;
	}

	// Get resource
	public static Object getResource(String name) {

		Object resource = null;
		boolean bExist = false;

		synchronized (resources) {
			bExist = resources.containsKey(name);
			if (bExist) {
				resource = resources.get(name);
			}
		}
		return (resource);
	}
}
