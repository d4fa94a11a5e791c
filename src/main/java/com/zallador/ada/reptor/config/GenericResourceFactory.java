/*
 * JNDI object factory that hands out one GenericResourceConfig per lookup name and keeps them in a
 * static table shared by every factory instance. The first lookup of a name builds a config from
 * the reference object, passes it through getObjectResource and stores the result. Later lookups
 * of the same full name return that stored object.
 */
package com.zallador.ada.reptor.config;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

public class GenericResourceFactory extends BaseResourceFactory implements ObjectFactory {

    public final static String CLASS = "GenericResourceFactory.";
    public static Hashtable<String, Object> resources = new Hashtable<String, Object>();


    @Override
    public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?, ?> environment) throws NamingException {

        GenericResourceConfig bean = null;

        // The cache key is the full name string, and getResource returns null when no entry exists
        // yet.
        bean = (GenericResourceConfig) getResource(name.toString());
        if (bean == null) {
            // The bean is named after the first name component only, while the cache key is the
            // whole name.
            String cName = name.get(0);
            bean = new GenericResourceConfig(cName, obj);

            bean = (GenericResourceConfig) getObjectResource(obj, bean);

            resources.put(name.toString(), bean);
        }
        return (bean);
    }


    /**
     * Returns the stored object for the name, or null when the table has no entry for it.
     */
    public static Object getResource(String name) {
        Object resource = null;

        boolean bExist = false;

        bExist = resources.containsKey(name);
        if (bExist) {
            resource = resources.get(name);
        }
        return (resource);
    }

}
