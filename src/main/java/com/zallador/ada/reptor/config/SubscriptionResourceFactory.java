/*
 * Resolves JNDI lookups to SubscriptionResourceConfig beans. It creates one bean per full name on
 * first lookup and caches it in a static table, so repeated lookups of that name return the same
 * bean and its targets.
 */
package com.zallador.ada.reptor.config;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

public class SubscriptionResourceFactory extends BaseResourceFactory implements ObjectFactory {

	public static final String CLASS = "SubscriptionResourceFactory.";
	
	public static Hashtable<String, Object> resources = new Hashtable<String, Object>(); // Subscription List

	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment)
			throws NamingException {

		final String METHOD = "getObjectInstance: ";

		SubscriptionResourceConfig bean = null;

		log(METHOD + "Entered Objt: " + obj);		
	  
	  // The lock makes the check and the insert one step, so concurrent first lookups of a name
	  // share one bean. Unlike the JMS factory, no name is passed to the new bean.
	  synchronized (resources) {
	  bean = (SubscriptionResourceConfig) getResource(name.toString());
	  if (bean == null) {
	      bean = new SubscriptionResourceConfig();
	      bean = (SubscriptionResourceConfig) getObjectResource(obj, bean);
	      resources.put(name.toString(), bean);
	  }
	  }

	    return bean;

	}
  
	/**
	 * Returns null for a name not in the table, which is the signal getObjectInstance uses to
	 * create and store a new bean.
	 */
	public static Object getResource(String name) {
		Object resource = null;
		boolean bExist = false;
		
		bExist = resources.containsKey(name);
		if (bExist) resource = resources.get(name);
		
		return resource;
	}

	/**
	 * Has an empty body, so the messages built for it are dropped.
	 */
	private static void log(String msg)
	{
	}
}
