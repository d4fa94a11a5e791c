/*
 * Base for configuration beans that expose context settings through JMX. Unlike the metrics base,
 * reads and writes go through getter and setter methods matched by "get" or "set" plus the
 * attribute name, ignoring case. setAttribute also needs a public field of exactly the attribute's
 * name to read the old value, so an attribute must have both the field and a matching setter. Each
 * successful set sends one AttributeChangeNotification numbered by a per-instance counter. The
 * isValue helpers give subclasses a check that returns a localized message on bad input and null
 * on good input.
 */
package com.zallador.ada.reptor.config;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Iterator;

import javax.management.Attribute;
import javax.management.AttributeChangeNotification;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanException;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;
import javax.management.ReflectionException;
import javax.management.RuntimeOperationsException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
* BaseResourceConfig implements the functions which are common to resource configuration
* objects with <setter>, <getter> and the <reset> functions.
* 
* The class is inherited from NotificationBroadcasterSupport
* which provides all notification broadcast functions.
* 
 */
public class BaseResourceConfig extends NotificationBroadcasterSupport
{
	private static final Logger logger = LogManager.getLogger(BaseResourceConfig.class);
    public final static String CLASS = "BaseResourceConfig.";
    
    // Private members
    private int nNotifications = 0;
	
	// Context settings
	public String CtxDescription = null;
	/**
	 * Public so setAttribute can read the old value through Class.getField, which only sees public
	 * fields.
	 */
	public String CtxScope = null;
	public String CtxAuth = null;
	public String CtxFactory = null;
	public String CtxName = null;
	
	/**
	 * Constructors
	 */
	public BaseResourceConfig()		{}
	/**
	 * CtxName has no setter and can be set only through this constructor.
	 */
	public BaseResourceConfig(String name) { CtxName = name;}
	
	/**
	 * Check if all setter are number
	 * @param field, newValue
	 */
	public String isValueNumeric(String field, String newValue, String oldValue) 
	{ 
		// Returns null when newValue parses as an int, and the Config.Notnum message otherwise.
		// "12" passes, while "12s", null and "3000000000" (beyond the int range) all fail.
		String sErr = null;
		try
		{
			Integer.parseInt(newValue);
		}
		catch (Exception ex)
		{
			sErr = MessageManager.getMessage("Config.Notnum", new Object[] {field,newValue});
		}
		return sErr;
	}

	/**
	 * Check if all setter all seconds
	 * @param field, newValue
	 */
	public String isValueEndS(String field, String newValue, String oldValue) 
	{ 
		String sErr = null;
		// Upper-casing accepts both "30s" and "30S". At least two characters are needed, so a bare
		// "S" fails, and only the last character is checked. A null value gives the message
		// instead of throwing.
		String s = newValue == null ? null : newValue.toUpperCase(); 

		if (s == null || s.length() < 2 ||  s.charAt(s.length() - 1) != 'S')
		{
			sErr = MessageManager.getMessage("Config.NotSeconds", new Object[] {field,newValue});
			logger.warn(sErr);
		}
		return sErr;
	}

	/**
	 * Check if all setter are flags
	 * @param field, newValue
	 */
	public String isValueTF(String field, String newValue, String oldValue) 
	{ 
		String sErr = null;
		// Accepts "true" or "false" in any letter case. newValue is dereferenced directly, so null
		// throws NullPointerException.
		if (newValue.equalsIgnoreCase("false") == false	&& newValue.equalsIgnoreCase("true") == false)
		{
			sErr = MessageManager.getMessage("Config.Nottf", new Object[] {field,newValue});
			logger.warn(sErr);
			return sErr;
		}
		return sErr;
	}
	
	/**
	 * Setters and getters of context data
	 * 
*/
	// Description
	public void setDescription (String value)
	{
		CtxDescription = value;
	}
	public void setScope (String value)
	{
		CtxScope = value;
	}
	public void setAuth (String value)
	{
		CtxAuth = value;
	}
	public void setFactory (String value)
	{
		CtxFactory = value;
	}

	/**
	 * getAttribute reaches these by "get" plus the attribute name, so attribute "Scope" or "scope"
	 * reads CtxScope through getScope.
	 */
	public String getDescription ()
	{
		return CtxDescription;
	}
	public String getScope ()
	{
		return CtxScope;
	}
	public String getAuth ()
	{
		return CtxAuth;
	}
	public String getFactory ()
	{
		return CtxFactory;
	}
	public String getCtxName ()
	{
		return CtxName;
	}

	/** Print configuration data 
	* @return the values of all getters, one per line
	*/
	public String toString()
    {
    	final StringBuilder sb = new StringBuilder();
        final Class<?> cl = this.getClass();
        final Method[] methods = cl.getMethods();
        final int nMet= methods.length;
        final String newLine = System.getProperty("line.separator");
        String vs = null;
        
        sb.append(super.toString()).append(newLine);
        sb.append("Class Loader: " + this.getClass().getClassLoader()).append(newLine);
        
        for(int i=0; i<nMet; i++)
        {
        	String name = methods[i].getName();
        	// Only public methods whose names start with get are called, minus the listed ones,
        	// which take arguments or are not configuration values. A non-String result fails the
        	// cast and is logged.
        	if (name.startsWith("get") == false ||
        		name == "getClass" || 
        		name == "getMBeanInfo" ||
        		name == "getAttribute"||
        		name == "getAttributes" ||
        		name == "getNotificationInfo")
        	{
        		continue;
        	}
        	
        	final Object[] args = new Object[0];
        	try
        	{ 
        		final Object value = methods[i].invoke(this,args); 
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
    
    /*
    ************************************************* 
    ************************************************* 
    *
    *    getAttribute:
    *
    ************************************************* 
    *************************************************  
     */ 
    public Object getAttribute(String attribute_name) throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        
        // Calls the first public method named "get" plus the name, ignoring case, and returns its
        // result unconverted. If that call throws, the failure is logged and the search goes on to
        // any further matching method. Null is returned when no call succeeds, so unknown names
        // never raise AttributeNotFoundException.
        if (attribute_name == null) {
            throw new RuntimeOperationsException(
              new IllegalArgumentException("Attribute name cannot be null"),
               "Cannot invoke a getter of with null attribute name"); }

        try
		{
			Object value = null;
			Method[] methods = getClass().getMethods();
			final int nMet = methods.length;
			for (int i=0; i<nMet; i++)
			{
				String mName = methods[i].getName();
				if (mName.equalsIgnoreCase("get" + attribute_name) == false)
					continue;
				
				// Call the matching getter, ignoring case
				Object[] args = new Object[0];
				try
				{
					value = methods[i].invoke(this,args);
					return value;
				}
				catch (Exception ex)
				{
					logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex)}));
				}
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
        // One entry per requested name, in order. Unknown names appear with a null value, and a
        // null name is logged and left out.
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
        // Every operation name, reset included, returns null with no effect.
        if (operationName.equals ("reset"))
        {
        	return null;
        }
        return null;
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
		Object vReturn = null;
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
			Method[] methods = getClass().getMethods();
			final int nMet = methods.length;
			boolean bSet = false;
			// The field is looked up before any setter is searched for, so a missing public field
			// fails with AttributeNotFoundException even when a matching setter exists.
			Field fld = getClass().getField(name);
			Object oldvalue = fld.get(this);
			
			// Stops at the first setter whose name matches ignoring case. The value is passed
			// unchanged, so a value the setter's parameter type cannot take raises
			// IllegalArgumentException, which is reported as MBeanException.
			for (int i=0; i<nMet && bSet == false; i++)
			{
				String mName = methods[i].getName();
				if (mName.equalsIgnoreCase("set" + name) == false)
					continue;
				
				// Smart set
				Object[] args = new Object[1];
				args[0] = value;
				try
				{
					// A setter that returns a non-null value has that value used as the
					// notification message. A setter that throws is logged and ends the call
					// with MBeanException.
					vReturn = methods[i].invoke(this,args); 
					bSet = true;
					if ( vReturn != null)
					{
						nNotifications++;
						Notification n = new AttributeChangeNotification(this,
							   nNotifications, 
							   System.currentTimeMillis(),
							   (String) vReturn, name, 
							   "String", 
							   oldvalue, 
							   value);
								 sendNotification(n);
						return;
					}
				}
				catch (Exception ex)
				{
					logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex)}));
					throw new MBeanException(ex, "Setter for "+name+" failed in "+getClass().getName());
				}
			}
		   
			// This AttributeNotFoundException is caught by the general handler below, logged, and
			// replaced with one carrying the same message.
			if (bSet == false)
				throw new AttributeNotFoundException("Attribute "+name+" not found in "+getClass().getName());
			// This general notification is sent when no setter returned a message, including void
			// setters.
			nNotifications++;
			Notification n = new AttributeChangeNotification(this,
				   nNotifications, 
				   System.currentTimeMillis(),
				   "INFO: " + name + " changed from " + oldvalue + " to " + value, name, 
				   "String", 
				   oldvalue, 
				   value);
		    sendNotification(n);
		}
		catch(MBeanException ex)
		{
			// Rethrown unchanged so a setter failure reaches the caller as MBeanException and is
			// not turned into AttributeNotFoundException by the next handler.
			throw ex;
		}
		catch(Exception ex)
		{
			logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex)}));
			throw new AttributeNotFoundException("Attribute "+name+" not found in "+getClass().getName());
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
        
        // Each attribute is set through setAttribute and then read back through its getter, so the
        // result shows what the getter returns after the setter ran. Attributes whose set or read
        // fails are logged and left out.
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
   	   	       
}
