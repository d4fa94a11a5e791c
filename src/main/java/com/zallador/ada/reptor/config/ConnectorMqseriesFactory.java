/*
 * JNDI ObjectFactory that builds a ConnectorMqseriesConfig named after the first component of the
 * lookup name. It then hands the new bean and the reference object to the base class's
 * getObjectResource. The context and environment arguments are not read, and logDebug discards its
 * message.
 */
package com.zallador.ada.reptor.config;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * Instantiate a Mqseries Config Object
 */
public class ConnectorMqseriesFactory extends BaseResourceFactory implements ObjectFactory {

  public static final String CLASS = "ConnectorMqseriesFactory.";

  // Default constructor
  public ConnectorMqseriesFactory() {}

  // Create the Bean
  public Object getObjectInstance(Object obj,
                                  Name name,
                                  Context nameCtx,
                                  Hashtable<?, ?> environment)
    throws NamingException {

    final String METHOD = "getObjectInstance: ";
    String cName = null;

    logDebug("getObjectInstance: Entered Objt: " + obj);

    // Name provided is the Jndi name and also the config name.

    cName = name.get(0);
    ConnectorMqseriesConfig bean = new ConnectorMqseriesConfig(cName);

    // Whatever getObjectResource returns must be a ConnectorMqseriesConfig, or the cast throws
    // ClassCastException.
    bean = (ConnectorMqseriesConfig) getObjectResource(obj, bean);

    return bean;
  }

  private static void logDebug(String msg) {
  }
}
