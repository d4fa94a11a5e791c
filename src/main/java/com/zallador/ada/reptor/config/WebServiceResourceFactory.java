/*
 * Acts as a JNDI object factory that returns one cached WebServiceResourceConfig per lookup name.
 * On the first lookup of a name it creates a bean and hands it, with the incoming reference
 * object, to getObjectResource. It stores whatever that returns in the static resources table.
 * Later lookups of the same name return that stored object, whatever reference they pass.
 */
package com.zallador.ada.reptor.config;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * WebService Resource factory.
 * 
 * Only JNDI Scope.
 * 
 *
 */
public class WebServiceResourceFactory extends BaseResourceFactory implements ObjectFactory {

	public static final String CLASS = "WebServiceResourceFactory.";
	
	
	/**
	 * Shared by all factory instances and keyed by the string form of the JNDI name. No entry is
	 * removed anywhere in this class.
	 */
	public static Hashtable<String,Object> resources = new Hashtable<String,Object>();
	
	@Override
	public Object getObjectInstance(Object $obj, Name $name, Context $nameCtx, Hashtable<?, ?> $environment)
			throws NamingException {
		
		String METHOD = "getObjectInstance: ";
		WebServiceResourceConfig bean = null;
		
		// $obj is a Reference
		log(METHOD + "Entered Objt: " + $obj);
		
		
		// For Cache
		bean = (WebServiceResourceConfig)getResource($name.toString());
		
		if (null == bean)
		{
			// Create
			bean = new WebServiceResourceConfig();
			
			// Populate
			bean = (WebServiceResourceConfig)getObjectResource($obj,bean);
			
			resources.put($name.toString(), bean);
		} // null == bean	
		
		return bean;
	} // getObjectInstance
	
	public static Object getResource(String $name) {
		
		Object resource = null;
		
		boolean bExist = false;
		bExist = resources.containsKey($name);
		if (bExist)
		{
			resource = resources.get($name);
		}
		
		return resource;
	} // getResource

	// Logging is disabled for this factory.
	private static void log(String $msg) {}

} // WebServiceResourceFactory
