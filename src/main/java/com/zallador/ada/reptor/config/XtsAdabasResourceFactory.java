package com.zallador.ada.reptor.config;

import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NamingException;
import javax.naming.spi.ObjectFactory;

/**
 * Resource factory, that creates and initializes XtsAdabas mbeans sources
 */
public class XtsAdabasResourceFactory extends BaseResourceFactory implements ObjectFactory
{
  /**
   * JNDI object factory that hands out one shared XtsAdabasResourceConfig per full JNDI name.
   */
  public static final String CLASS = "XtsAdabasResourcesFactory.";
  /**
   * Static, so the cache spans all factory instances; entries are never removed here.
   */
  public static Hashtable<String, Object> resources = new Hashtable<String, Object>();

  /**
   * Create new config mbean
   * @param obj         - Object with configuration data
   * @param name        - This argument specifies the name of this object relative to nameCtx
   * @param nameCtx     - This argument specifies the context relative to which the name parameter is specified. If null, name is relative to the default initial context
   * @param environment - A hash set containing environment properties
   * @return Object     - Mbean configuration for XTS Adabas target
   * @throws NamingException
   */
  public Object getObjectInstance(Object obj, Name name, Context nameCtx, Hashtable<?,?> environment) throws NamingException
  {
    String cName;
    XtsAdabasResourceConfig bean = null;

    //Check whether resource already exists and return this instance
    synchronized(resources)
    {
    bean = (XtsAdabasResourceConfig)getResource(name.toString());
    // Only the first lookup of a name builds a bean; later lookups return the cached one and
    // ignore obj.
    if(bean == null)
    {
      // First component of the JNDI name is the resource name
      cName = name.get(0); 
      // Create XtsAdabasResourceConfig Object - The Bean (which extends also javax.management.DynamicMBean)
      bean = new XtsAdabasResourceConfig(cName, obj); 
      // Get all other elements from target descriptor
      bean = (XtsAdabasResourceConfig)getObjectResource(obj, bean);  
      // Save object in Static ressources
      resources.put(name.toString(), bean);
    }
    }
    return bean;
  }

  /**
   * Returns the specified resource from static Ressource collection or NULL
   * @param  name   name of the resource
   * @return Object resource or null
   */
  public static Object getResource(String name)
  {
    // Returns null for an unknown name; a null name throws NullPointerException because Hashtable
    // rejects null keys.
    Object resource = null;
    boolean bExist = false;
    bExist = resources.containsKey(name);
    if(bExist)
      resource = resources.get(name);
    return resource;
  }

}
