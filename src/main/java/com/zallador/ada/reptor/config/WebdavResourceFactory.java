/*
 * Serves as a JNDI object factory returning one cached WebdavResourceConfig per lookup name. It
 * follows the same flow as the web service factory but has its own static cache and logs at debug
 * level through Log4j.
 */
package com.zallador.ada.reptor.config;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Webdav Resource factory. Only JNDI Scope.
 *
 * 
 */
public class WebdavResourceFactory extends BaseResourceFactory implements ObjectFactory {

	private final static Logger logger = LogManager.getLogger(WebdavResourceFactory.class);	

	/**
	 * Separate from the web service factory's table, so a name looked up through both factories
	 * gets a distinct bean in each.
	 */
	public static Hashtable<String,Object> resources = new Hashtable<String,Object>();
		 
	@Override
	public Object getObjectInstance(Object $obj, Name $name, Context $nameCtx, Hashtable<?, ?> $environment)
			throws NamingException {

		final String METHOD = "getObjectInstance: ";
		WebdavResourceConfig bean = null;
		
		// $obj is a Reference
		logDebug(METHOD+"Entered Objt: " + $obj);
		
		
		// For Cache
		bean = (WebdavResourceConfig)getResource($name.toString());
		
		// A bean is built and populated from $obj only on a cache miss. A hit returns the stored
		// bean and ignores the new reference.
		if (null == bean)
		{
			// Create
			bean = new WebdavResourceConfig();
			
			// Populate
			bean = (WebdavResourceConfig)getObjectResource($obj,bean);
			
			resources.put($name.toString(), bean);
		} // null == bean	
		
		return bean;
	} // getObjectInstance
	
	public static Object getResource(String $name) {
		final String METHOD = "getResource: ";
		
		Object resource = null;
		
		boolean bExist = false;
		
		logDebug(METHOD+"Entered Name: " + $name);
		
		bExist = resources.containsKey($name);
		if (bExist)
		{
			resource = resources.get($name);
		}
		
		return resource;
	} // getResource
	
	private static void logDebug(String $msg) {
		// The caller has already concatenated the message string; this check only skips the debug
		// call when that level is off.
		if (logger.isDebugEnabled()) {
			logger.debug("DEBUG: " + $msg);
		}
	} // logDebug
} // WebdavResourceFactory
