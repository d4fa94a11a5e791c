/*
 * JNDI object factory that creates one FilterResourceConfig per lookup name and caches it in a
 * static map, so later lookups of the same name return the same bean. A new bean is passed with
 * the reference object to getObjectResource, and whatever that returns is what gets cached.
 * getResource and getAllFilters let other code find the cached filters by name or see all of them.
 */
package com.zallador.ada.reptor.config;

import java.util.HashMap;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements javax.naming.spi.ObjectFactory, so the naming context calls getObjectInstance when a
 * filter resource is looked up.
 */
public class FilterResourceFactory extends BaseResourceFactory implements ObjectFactory {

	private static final Logger logger = LogManager.getLogger(FilterResourceFactory.class);
	
	/**
	 * Prefix added to every debug message written by log.
	 */
	private static final String CLASS = "FilterSourceFactory.";
	/**
	 * Keyed by name.toString() and shared by all factory instances; entries are never removed.
	 */
	private static HashMap<String, Object> resources = new HashMap<>();

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws NamingException 		
	{
		final String METHOD = "getObjectInstance: ";
		FilterResourceConfig bean = null;
		
		log(METHOD + "Entered Objt: " + obj);
		//resource already exist? yes return, no create -> store
		synchronized (FilterResourceFactory.class) {
			// getResource is static synchronized, which locks on the same class object, so the
			// nested lock is reentrant, and the check and insert together are atomic: two lookups
			// of one name cannot create two beans.
			bean = (FilterResourceConfig)getResource(name.toString());
			if (bean == null) {
				bean = new FilterResourceConfig();
				// The bean returned by getObjectResource, not the one just created, is the one
				// cached and returned.
				bean = (FilterResourceConfig)getObjectResource (obj, bean);
				resources.put(name.toString(), bean);
			}
		}
		return bean;		
	}

	public static synchronized Object getResource(String name) {
		Object resource = null;
		boolean bExist = false;
		// Returns null when the name has no cached bean.
		bExist = resources.containsKey(name);
		if (bExist) {
			resource = resources.get(name);
		}
		return resource;
	}
	
    public static HashMap<String, Object> getAllFilters() {
		// Returns the live map itself, without locking, so callers see later additions and share
		// it with the factory.
		return resources;
	}
	
    private static void log(String msg) {
		// The debug-enabled check avoids building the log text when debug logging is off.
		if (logger.isDebugEnabled())
			logger.debug(CLASS + msg);
    }

}
