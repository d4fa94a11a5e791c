package com.zallador.ada.reptor.config;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * This class provides a factory for engine configuration objects.
 * 
 */
public class EngineCommonFactory extends BaseResourceFactory implements
		ObjectFactory {

	public static final String CLASS = "EngineCommonFactory.";

	/**
	 * Creates and returns a new <code>EngineCommonConfig</code> object. Uses BaseResourceFactory's
	 * getObjectResource method to populate values from the resource
	 * description already registered with the JNDI tree.
	 * 
	 * @param obj
	 *            The registered object that describes the resource to be
	 *            created (usually a Reference object)
	 * @param name
	 *            The object name (not used by this factory)
	 * @param nameCtx
	 *            The naming context (not used by this factory)
	 * @param Environment
	 *            Used to pass in additional information (not used by this
	 *            factory)
	 */
	@Override
	public Object getObjectInstance(Object obj, Name name, Context nameCtx,
			Hashtable<?, ?> Environment) throws NamingException {

		final String METHOD = "getObjectInstance: ";
		// The message, including obj's toString(), is built on every call even though logDebug
		// discards it.
		logDebug(METHOD + "Entered Objt: " + obj);

		EngineCommonConfig bean = null;

		// A new config is built on every lookup; unlike DatabaseResourceFactory nothing is cached,
		// so each lookup gets its own instance.
		bean = new EngineCommonConfig();

		// The cast requires getObjectResource to return an EngineCommonConfig, normally the bean
		// passed in.
		bean = (EngineCommonConfig) getObjectResource(obj, bean);

		return bean;
	}

	/**
	 * Debug output hook; the message is currently discarded.
	 * 
	 * @param msg
	 *            the message to be logged
	 */
	private static void logDebug(String msg) {
	}

}
