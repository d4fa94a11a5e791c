/*
 * Holds runtime metrics (a state text and transaction info) and exposes them to JMX by reflection
 * over the object's public fields and getters. A static table shared by all instances maps each
 * description to its metrics bean. registerMetrics fills that table and registers the bean with
 * the platform MBean server. getMetricsByName reads the table, and printAllMetrics walks it to
 * append every bean's attributes and getter values to one timestamped dump file. getAttribute and
 * setAttribute work on public fields by exact name, and each successful set sends an
 * AttributeChangeNotification numbered by a per-instance counter.
 */
package com.zallador.ada.reptor.config;

import com.zallador.ada.reptor.jmx.JMXObjectName;
import com.zallador.ada.reptor.loader.LoaderCore;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.io.File;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class BaseMetricsConfig extends NotificationBroadcasterSupport
{
	private static final Logger logger = LogManager.getLogger(BaseMetricsConfig.class);
    public final static String CLASS = "BaseMetricsConfig.";
    /**
     * Returned by getTransactionInfo while TransactionInfo is null, so listings and dumps show
     * text instead of null.
     */
    public final static String NOTSET = "Value not Set";
    
    // Private members
    private int nNotifications = 0;
    
    // Actual metrics
    public String State="Created";
	/**
	 * Metrics are public fields because getAttribute and setAttribute reach them through
	 * Class.getField, which only finds public fields. A subclass field must also be public to be
	 * readable or writable through JMX.
	 */
	public String TransactionInfo = null;
	
	/**
	 * Shared by every instance and keyed by the unprefixed description given to registerMetrics.
	 * Registering a second bean under the same description replaces the first in this table.
	 */
	private static Hashtable<String, Object> htMetrics = new Hashtable<String, Object>();
	
	// Constructor
	public BaseMetricsConfig()
	{
		super();
	}
	
	public static BaseMetricsConfig getMetricsByName (String name)
	{
		// Unknown names give null. Hashtable rejects a null key, so a null name throws
		// NullPointerException.
		if (htMetrics.containsKey(name) == false)
			return null;
		return (BaseMetricsConfig)htMetrics.get(name);
	}

	//
	// State
	//
	public void setState (String value)
	{
		State = value;
	}
	public String getState()
	{
		return State;
	}
	
	//
	// Transaction Info
	//
	public String getTransactionInfo()
	{
		if (TransactionInfo == null)
			return NOTSET;
		else
			return TransactionInfo;
	}
	public void setTransactionInfo (String value)
	{
		TransactionInfo = value;
	}

	//
	// Print and explore
	//
    public String toString()
    {
    	final StringBuilder sb = new StringBuilder();
        final Class<?> cl = this.getClass();
        final Method[] methods = cl.getMethods();
        final int nMet= methods.length;
        String newLine = System.getProperty("line.separator");
        String vs = null;
        
        // Each getter line below is prefixed with the default identity text and the class loader
        // of the runtime class.
        sb.append(super.toString()).append(newLine);
        sb.append("Class Loader: " + this.getClass().getClassLoader()).append(newLine);
        
        for(int i=0; i<nMet; i++)
        {
        	String name = methods[i].getName();
        	// Only public methods whose names start with get are called, minus the listed ones,
        	// which either take arguments or are not metric values.
        	if (name.startsWith("get") == false ||
        		name == "getClass" || 
        		name == "getMBeanInfo" ||
        		name == "getAttribute"||
        		name == "getAttributes" ||
        		name == "getNotificationInfo" ||
        		name == "getMetricsByName")
        	{
        		continue;
        	}
        	
        	final Object[] args = new Object[0];    		
        	// Reset on each pass so a getter that fails prints null rather than the previous
        	// getter's value.
        	vs = null;
        	try
        	{ 
        		final Object value = methods[i].invoke(this,args); 
        		// A getter returning something other than a String throws ClassCastException here;
        		// it is logged and the line shows null.
        		vs = (String)value;
        	}
        	catch(Exception ex)
        	{
        		logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex)}));
        	}
    		sb.append(" --> ").append(name).append("=").append(vs).append(newLine);
        }
        
        return sb.toString();
    }
    
    /**
     * Reads the public field with exactly this name (case-sensitive). String values are returned
     * as they are, and Long and Date values as their toString text. A field of any other type, a
     * missing field or an access failure gives null after logging, so unknown names never raise
     * AttributeNotFoundException. Example: "State" on a new object gives "Created", while "state"
     * fails with NoSuchFieldException, is logged, and returns null.
     */
    public Object getAttribute(String attribute_name) throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        
        if (attribute_name == null) {
            throw new RuntimeOperationsException(
              new IllegalArgumentException("Attribute name cannot be null"),
               "Cannot invoke a getter of with null attribute name"); }
        
        try
		{
			Field fld = this.getClass().getField(attribute_name);
			Object value = fld.get(this);
            if (value instanceof String)
			{
				return value;
			}
			else if (value instanceof Long)
			{
				Long iv = (Long)value;
				return iv.toString();
			}
			else if (value instanceof Date)
			{
				Date iv = (Date) value;
				return iv.toString();
			}
		}
		catch (Exception ex)
		{
			logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex)}));
		}
        
       	return null;
    }
    
    /*
    ************************************************* 
    ************************************************* 
    *
    *    getAttributes:
    *
    *************************************************  
    *************************************************  
     */ 
     public AttributeList getAttributes(String [] attributeNames)
     { 
     if (attributeNames == null) {
        throw new RuntimeOperationsException(
        new IllegalArgumentException("attributeNames[] cannot be null"),
        "Cannot invoke a getter "); }
        // Builds one entry per requested name, in order. Unknown names get a null value because
        // getAttribute returns null instead of throwing. A null name raises
        // RuntimeOperationsException, which is caught and logged, and that name is left out.
        AttributeList resultList = new AttributeList();
        if (attributeNames.length == 0)
            return resultList;	
        for (int i=0 ; i < attributeNames.length ; i++)
		{
			try
			{
				Object value = getAttribute(attributeNames [i]);	
				resultList.add(new Attribute(attributeNames [i],value));
			}
			catch (Exception ex)
			{
				logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex)}));
			}
		}
        return(resultList);
    }
    
   /*
   ************************************************* 
   ************************************************* 
   *
   *    invoke:
   *
   ************************************************* 
   ************************************************* 
    */ 
    public Object invoke(String operationName, Object[] params, String[] signature) 
            throws MBeanException, ReflectionException
    { 
        if (operationName == null) {
            throw new RuntimeOperationsException(
            new IllegalArgumentException("Operation name cannot be null"),
            "Cannot invoke a null operation ");
        }
        
        
        // params and signature are not consulted. Every public method with exactly this name is
        // called with no arguments, and the result of the last call that succeeded is returned. A
        // call that fails, such as an overload that needs arguments, is logged and keeps the
        // earlier result. Null is returned when nothing matches.
        final Class<?> cl = this.getClass();
        final Method[] methods = cl.getMethods();
        final int nMet= methods.length;
        Object value = null;

        for(int i=0; i<nMet; i++)
        {
        	String name = methods[i].getName();
        	if (name.equals(operationName) == false )
        	{
        		continue;
        	}
        	
        	final Object[] args = new Object[0];    		
        	try
        	{ 
        		value = methods[i].invoke(this,args); 
        	}
        	catch(Exception ex)
        	{
        		logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex)}));
        	}
        }
    	
        return value;
    	}
   
   /* 
   ************************************************* 
   ************************************************** 
   *
   *    setAttribute:
   *
   ************************************************* 
   ************************************************* 
   */ 
   	public void setAttribute(Attribute attribute) throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException
   	{
		// Writes the public field of that name directly, with no setter and no validation; the old
		// value is read first for the notification.
		if (attribute == null) 
		{
		 throw new  RuntimeOperationsException(new IllegalArgumentException("Attribute cannot be null"),
		 "Cannot invoke a setter with null attribute"); }
		String name = attribute.getName();
		Object value = attribute.getValue();

		if (name == null) {
			throw new 
				RuntimeOperationsException(new IllegalArgumentException("Attribute name cannot be null"),
				"Cannot invoke the setter with null attribute name");
		}
		try
		{
			Field fld = getClass().getField(name);
			Object oldvalue = fld.get(this);
			
			fld.set(this, value);
			// The counter moves only after Field.set succeeds, so sequence numbers count
			// successful changes only.
			nNotifications++;
			Notification n = new AttributeChangeNotification(this,
					nNotifications, 
					System.currentTimeMillis(),
					"INFO: " + name + " changed from " + oldvalue + " to " + value, name,
						"String", 
						oldvalue, value);
			sendNotification(n);
		}
		catch(Exception ex)
		{
			logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex)}));
			// Every failure, including a missing field, a value of the wrong type
			// (IllegalArgumentException from Field.set) or an access error, is reported as
			// AttributeNotFoundException.
			throw new 
			   AttributeNotFoundException("Attribute "+name+" not found in "+getClass().getName());
		}                    
		return;
}
       
   /*
   ************************************************* 
   ************************************************* 
   *
   *    setAttributes:
   *
   ************************************************* 
   ************************************************* 
    */ 
   public AttributeList setAttributes(AttributeList attributes) 
   { 
        if (attributes == null) {
          throw new  RuntimeOperationsException(
            new IllegalArgumentException("AttributeList attributes cannot be null"),
                   "Cannot invoke a null setter of "); }
        
        // Each attribute is set and then read back through getAttribute, so the result holds the
        // value as getAttribute renders it: null for field types other than String, Long or Date.
        // Failed sets are logged and left out. The cast stands outside the try, so a list element
        // that is not an Attribute throws ClassCastException out of the method.
        AttributeList resultList = new AttributeList();
        if (attributes.isEmpty())
        	return resultList;
		Iterator<?> i = attributes.iterator();

		while (i.hasNext()) 
		{
			Attribute attr = (Attribute) i.next();
			try
			{
				setAttribute(attr);            	
				String name = attr.getName();
				Object value = getAttribute(name);
				resultList.add(new Attribute(name, value));
			}
			catch (Exception ex)
			{
				logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex)}));
			}
		}
        return(resultList);
    }
   	   	       
	//
	// JMX - Registration
	//
	public void registerMetrics (Object bean, String desc)
	{
		// Only beans that implement DynamicMBean are stored or registered; any other object is
		// ignored without logging.
		if (bean instanceof DynamicMBean)
		{
			MBeanServer mbs = null;
			try
			{
				// Stored under the description before any prefix, which is the key
				// getMetricsByName and printAllMetrics use.
				htMetrics.put(desc,bean);
			}
			catch(Exception ex)
			{
				logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex)}));
			}
			mbs = ManagementFactory.getPlatformMBeanServer();
			ObjectName objname = null;	
			
			// The prefix depends on the bean's class. A subscription bean described as "orders"
			// becomes "/subscription/orders" before it is passed to getValidObjectName.
			if (bean instanceof ConnectorBrokerMetrics ||
				bean instanceof ConnectorMqseriesMetrics ||
				bean instanceof ConnectorFileMetrics )
			{
				desc = "/source/" + desc;
			}
			if (bean instanceof SubscriptionMetricsConfig )
			{
				desc = "/subscription/" + desc;
			}
			if (bean instanceof EngineMetricsConfig )
			{
				desc = "/engine/" + desc;
			}
			
			desc = JMXObjectName.getValidObjectName(desc);
			
			try
		    {
		    	objname = new ObjectName("ZallaDor:Product=AdabasReplicator,Version=V37,Resource=Metrics,Entry=" + desc);
		    	// An existing registration under the same name is removed first, so registering
		    	// the same description again replaces the old bean and does not fail with
		    	// InstanceAlreadyExistsException.
		    	if (mbs.isRegistered(objname)) {
		    		mbs.unregisterMBean(objname);	
		    	}
		    	mbs.registerMBean(bean, objname);
		    }
		    catch (Exception ex)
			{
		    	logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex)}));
			}
		}
	}
	
	//
	// Print all metrics to dump file
	//
	public static void printAllMetrics ()
	{
		// The file name is built once, so every bean in the table appends its block to the same
		// file: the path from LoaderCore.getDummyDataFilePath, then "ArtMetrics_", the current
		// date-time text and ".log". The keys are enumerated from the shared Hashtable.
		Enumeration<?> mEnum = htMetrics.keys();
		String key = null;
		Object obj = null;
		StringBuffer logFileName = LoaderCore.getDummyDataFilePath();
		logFileName.append("ArtMetrics_").append(Define.nowDateTime());
		logFileName.append(".log");
		
		if (logger.isDebugEnabled() )
		{
			logger.debug("DEBUG: resource log file name: " + logFileName.toString());
		}
		
		try
		{
			while (mEnum.hasMoreElements() )
			{
				key = (String)mEnum.nextElement();
				obj = htMetrics.get(key);
				if (obj instanceof DynamicMBean)
				{
					DynamicMBean dBean = (DynamicMBean) obj;
					MBeanInfo info = dBean.getMBeanInfo();
					MBeanAttributeInfo[] attr = info.getAttributes();
					printMetrics ((DynamicMBean)obj, attr, key, logFileName.toString());
				}
			}
		}
		catch(Exception ex)
		{
			logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex)}));
		}
	}
	/**
	 * Writes one block per bean: the header and key, then one line per MBean attribute. Each line
	 * has the name, padded or cut to 20 characters, and the description, padded or cut to 24,
	 * followed by the getter's value. Example: name "State" (5 characters) gets 15 trailing
	 * spaces. A null name or description throws, is caught by the outer handler, and the bean's
	 * whole block is lost.
	 */
	private static void printMetrics (final DynamicMBean metrics, MBeanAttributeInfo[] attributes, String key, String logFileName)
	{
		// Define length of the fields which are recorded
		final int NAMELEN = 20;
		final int DESCLEN = 24;
		
		final StringBuilder sb = new StringBuilder(1012);
		
		try
		{
			sb.append(MessageManager.getMessage("Metric.KeyMet"));
			sb.append(" ").append(key);
			
			for(int i=0; i<attributes.length;i++)
			{
				MBeanAttributeInfo mba = attributes[i];
					
				String name = mba.getName();
				String desc = mba.getDescription();
					
				// Print name and description
				sb.append(Define.newLine);
				int slen = name.length();
				if (slen > NAMELEN)
					slen = NAMELEN;
				sb.append("Name: " + name.substring(0,slen));
				for(;slen<NAMELEN;slen++)
				{
					sb.append(" ");
				}
				slen = desc.length();
				if (slen > DESCLEN)
					slen = DESCLEN;
				sb.append(" (" + desc.substring(0,slen));
				for(;slen<DESCLEN;slen++)
				{
					sb.append(" ");
				}
				sb.append(")");
					
				// Look up the getter matching the attribute name, ignoring case
				final Class<?> cl = metrics.getClass();
				final Method[] methods = cl.getMethods();
				final int nMet= methods.length;
				String vs = null;
				for (int iMethod = 0; iMethod < nMet; iMethod++)
				{
					final String methodName = methods[iMethod].getName();
					// Matching ignores case, so attribute "state" finds getState. Attributes
					// without any matching getter get no Value part.
					if (!methodName.equalsIgnoreCase("get"+name))
						continue;
					final Object[] args = new Object[0];
					try
					{ 
						final Object value = methods[iMethod].invoke(metrics, args); 
						// A getter returning something other than a String throws
						// ClassCastException, which is logged, and the line shows "Value: null".
						vs = (String)value;
					}
					catch(Exception ex)
					{
						logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex)}));
					}
					sb.append(" Value: " + vs);
					// Ends the method search after the first matching getter.
					iMethod = nMet;
						
				}
			}
			sb.append(Define.newLine).append(Define.newLine);
			if (sb.length() > 3)
			{
				// Opened in append mode, so blocks from successive beans and calls build up in the
				// file; try-with-resources closes the writer even when the write fails.
				try (FileWriter fw = new FileWriter(new File(logFileName.toString()),true))
				{
					fw.write(sb.toString());
				}
			}
		}
		catch(Exception ex)
		{
			logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex)}));
		}		
	}	
}
