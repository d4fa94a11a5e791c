/*
 * JNDI ObjectFactory that creates a ConnectorMqseriesGlobalConfig and passes it to
 * getObjectResource along with the reference object. Unlike the per-connector factory, it ignores
 * the lookup name, and the context and environment are not read either.
 */
package com.zallador.ada.reptor.config;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * Instantiate a Connector Mqseries Global Config Object
 */
public class ConnectorMqseriesGlobalFactory extends BaseResourceFactory implements ObjectFactory {

  public static final String CLASS = "ConnectorMqseriesGlobalFactory.";

  public ConnectorMqseriesGlobalFactory() {}

  public Object getObjectInstance(Object obj,
                                  Name name,
                                  Context nameCtx,
                                  Hashtable<?, ?> environment)
    throws NamingException {

    final String METHOD = "getObjectInstance: ";

    logDebug("getObjectInstance: Entered Objt: " + obj);
    // No name is needed because the trace settings it exposes are static and shared.
    ConnectorMqseriesGlobalConfig bean = new ConnectorMqseriesGlobalConfig();
    // The result of getObjectResource must be a ConnectorMqseriesGlobalConfig, or the cast throws
    // ClassCastException.
    bean = (ConnectorMqseriesGlobalConfig) getObjectResource(obj, bean);
    return bean;
  }

  private static void logDebug(String msg) {
  }
}
