/*
 * Creates a file connector config bean for a JNDI lookup, naming it from the first component of
 * the looked-up name and passing it with the reference object to the inherited getObjectResource,
 * whose result is returned as a ConnectorFileConfig.
 */
package com.zallador.ada.reptor.config;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

public class ConnectorFileFactory extends BaseResourceFactory
    implements ObjectFactory {
  public static final String CLASS = "ConnectorFileFactory.";
    public ConnectorFileFactory() {}
    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx,
                                   Hashtable<?, ?> environment)
                              throws NamingException {
      final String METHOD = "getObjectInstance: ";
      String cName = null;
      // An empty Name has no index 0, so get throws here before any bean is built.
      cName = name.get(0);
      logDebug(METHOD + "Entered Objt: " + obj);      
      ConnectorFileConfig bean = new ConnectorFileConfig(cName);
      bean = (ConnectorFileConfig)getObjectResource(obj, bean);
      return bean;
    }
    private static void logDebug(String msg) {
    }
}
