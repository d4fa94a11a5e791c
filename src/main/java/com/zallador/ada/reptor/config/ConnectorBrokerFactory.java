/*
 * Serves as the JNDI object factory for broker settings. It names a new ConnectorBrokerConfig
 * after the lookup name, then lets getObjectResource apply the Reference's values and register the
 * bean.
 */
package com.zallador.ada.reptor.config;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * Creates a ConnectorBrokerConfig object and deploys in JNDI.
 */
public class ConnectorBrokerFactory extends BaseResourceFactory implements
        ObjectFactory {

    public static final String CLASS = "ConnectorBrokerFactory.";

    @Override
    public Object getObjectInstance(Object $obj, Name $name, Context $nameCtx,
            Hashtable<?, ?> $environment) throws NamingException {

        String METHOD = "getObjectInstance: ";
        String cName = null;
        logDebug(METHOD + "Entered Objt: " + $obj);
        // Only the first name component is used. $obj must be a Reference, because
        // getObjectResource casts it to one.
        cName = $name.get(0);
        ConnectorBrokerConfig bean = new ConnectorBrokerConfig(cName);
        bean = (ConnectorBrokerConfig) getObjectResource($obj, bean);
        return bean;
    }

    /* Debug output is disabled. */
    private static void logDebug(String $msg) {
    }
}
