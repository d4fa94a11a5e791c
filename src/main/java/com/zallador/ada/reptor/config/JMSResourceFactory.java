/*
 * Acts as a JNDI object factory that hands out one JMSResourceConfig per lookup name. It creates
 * and caches the bean in a static table the first time a name is resolved, so later lookups return
 * the same bean with its settings.
 */
package com.zallador.ada.reptor.config;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

public class JMSResourceFactory extends BaseResourceFactory implements ObjectFactory {

	public static final String CLASS = "JMSResourceFactory.";
	
	/**
	 * Shared by all factory instances and keyed by the full name text; nothing here removes
	 * entries.
	 */
	public static Hashtable<String, Object> resources = new Hashtable<String, Object>();

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
			throws NamingException {

		final String METHOD = "getObjectInstance: ";

		JMSResourceConfig bean = null;
		
		log(METHOD + "Entered Objt: " + obj);	

	  synchronized (resources) {
	  bean = (JMSResourceConfig) getResource(name.toString());
	  // The check and the insert run under one lock on the table, so two concurrent first lookups
	  // cannot create two beans. For a name a/b the key is "a/b" while the bean itself is named
	  // "a".
	  if (bean == null) {
		  String cName = name.get(0);
	  	  bean = new JMSResourceConfig(cName);
	  	  bean = (JMSResourceConfig) getObjectResource(obj, bean);
	  	  resources.put(name.toString(), bean);
	  }
	  }

	    return bean;

	}
  
	public static Object getResource(String name) {
		Object resource = null;
		boolean bExist = false;
		
		bExist = resources.containsKey(name);
		if (bExist) resource = resources.get(name);
		
		return resource;
	}

	private static void log(String msg)
	{
	}
}
