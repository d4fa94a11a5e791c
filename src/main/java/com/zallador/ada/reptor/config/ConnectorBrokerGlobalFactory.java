/*
 * Creates the global broker configuration bean for a JNDI lookup: getObjectInstance builds an
 * empty ConnectorBrokerGlobalConfig, hands it with the lookup's reference object to the inherited
 * getObjectResource, and returns that result cast back to the bean type.
 */
package com.zallador.ada.reptor.config;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

public class ConnectorBrokerGlobalFactory extends BaseResourceFactory
    implements ObjectFactory{
  public static final String
    CLASS = "ConnectorBrokerGlobalFactory.";
    public ConnectorBrokerGlobalFactory() {}
    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx,
                                   Hashtable<?, ?> environment)
                              throws NamingException {
      final String METHOD = "getObjectInstance: ";
      logDebug(METHOD + "Entered Objt: " + obj);      
      ConnectorBrokerGlobalConfig bean = new ConnectorBrokerGlobalConfig();
      bean = (ConnectorBrokerGlobalConfig)getObjectResource(obj, bean);
      return bean;
    }
    /**
     * Empty body, so the entry message built in getObjectInstance is dropped.
     */
    private static void logDebug(String msg) {
    }
   
}
