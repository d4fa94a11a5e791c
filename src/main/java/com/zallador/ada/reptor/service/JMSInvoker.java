/*
 * Sends text messages to a JMS destination found through JNDI. The constructor looks up the
 * connection factory and the destination at once, using an InitialContext built from
 * getProperties; a failed lookup does not throw but leaves the field null and sets errorMessage,
 * read through getErrorMessage. jmsSend lazily creates one connection, one session and one
 * producer and reuses them on later sends. closeConnection drops all three, so the next send
 * creates fresh ones.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.messages.MessageManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JMSInvoker {
    private final static Logger logger = LogManager.getLogger(JMSInvoker.class);
    private static String sTrue = "true";
    private ConnectionFactory factory;
    private Destination destination;
    private Properties properties = null;
    private String providerUrl, factoryInitial;
    /**
     * Holds the text of the last failed lookup; a successful lookup does not clear it, and a
     * destination failure overwrites a factory failure message.
     */
    private String errorMessage = null;
    
    /**
     * Created on first use and then cached; closeConnection resets connection, session and
     * producer together.
     */
    private Connection connection = null;
    private Session session = null;
    private MessageProducer producer = null;
    
    /**
     * Prefix of the file read by getProperties: a name "X" reads "X.properties" relative to the
     * working directory.
     */
    private String resourceName = null; // for the properties

    public JMSInvoker(String destination, String factory, String providerUrl, String factoryInitial, String
                      name) {

        resourceName = name;
        // The provider URL and initial factory must be set before the lookups, because the first
        // getProperties call copies them into the cached JNDI environment.
        setProviderUrl(providerUrl);
        setFactoryInitial(factoryInitial);
        setFactory(lookupFactory(factory));
        setDestination(lookupDestination(destination));
    }

    /**
     * Returns the looked-up object only when it is a ConnectionFactory; otherwise returns null,
     * with errorMessage chosen by case: wrong type, name not found, other naming error, or any
     * other throwable.
     */
    private ConnectionFactory lookupFactory(String factory) {
        try {
            Context namingContext = new InitialContext(getProperties());
            Object factoryObject;
            try {
                factoryObject = namingContext.lookup(factory);
            } finally {
                // Closed in finally so the context is released even when lookup throws.
                namingContext.close();
            }

            if (factoryObject instanceof ConnectionFactory) {
                return (ConnectionFactory) factoryObject;
            } else {
                // If lookup returned null, getClass() throws NullPointerException, which the
                // Exception handler below reports as Jms.FactoryError.
                errorMessage = MessageManager.getMessage("Jms.FactoryWrongType", new Object[] { factory,
                                                                                       factoryObject.getClass().
                                                                                       getName() });
            }

            return null;
        } catch (NameNotFoundException e) {
            errorMessage =
                    MessageManager.getMessage("Jms.FactoryNotFound", new Object[] { factory });
            return null;
        } catch (NamingException e) {
            errorMessage =
                    MessageManager.getMessage("Jms.FactoryError", new Object[] { factory, e.getMessage() });
            return null;
        } catch (Exception e) {
        	errorMessage = MessageManager.getMessage("Jms.FactoryError", new Object[] {factory, e.getMessage()});
        	return null;
        }
        catch (Throwable xx)
        {
        	errorMessage = MessageManager.getMessage("Jms.FactoryError", new Object[] {factory, xx.getMessage()});
            xx.printStackTrace();
        	return null;
        }
    }

    /**
     * Same steps as lookupFactory for the destination; failures that are not naming errors fall
     * through to the Throwable handler.
     */
    private Destination lookupDestination(String destination) {
        try {
            Context namingContext = new InitialContext(getProperties());
            Object destinationObject;
            try {
                destinationObject = namingContext.lookup(destination);
            } finally {
                namingContext.close();
            }

            if (destinationObject instanceof Destination) {
                return (Destination) destinationObject;
            } else {
                errorMessage =
                        MessageManager.getMessage("Jms.DestWrongType", new Object[] { destination,
                                                                  destinationObject.getClass().getName() });
            }

            return null;
        } catch (NameNotFoundException e) {
            errorMessage =
                    MessageManager.getMessage("Jms.DestNotFound", new Object[] { destination });
            return null;
        } catch (NamingException e) {
            errorMessage =
                    MessageManager.getMessage("Jms.DestError", new Object[] { destination, e.getMessage() });
            return null;
        }
    	catch (Throwable xx)
    	{
    		errorMessage = MessageManager.getMessage("Jms.DestError", new Object[] {destination, xx.getMessage()});
    		return null;
    	}
    }

    private ConnectionFactory getFactory() {
        return factory;
    }

    private void setFactory(ConnectionFactory factory) {
        this.factory = factory;
    }

    private Destination getDestination() {
        return destination;
    }

    private void setDestination(Destination destination) {
        this.destination = destination;
    }

    /**
     * Built once and cached, so later changes to providerUrl or factoryInitial have no effect. A
     * missing or unreadable file is only logged at debug level, and loading continues with just
     * the two JNDI keys set below.
     */
    private Properties getProperties()
    {
        if (properties == null) {
        	properties = new Properties();
        	
        	InputStream input = null;
        	File file = new File(this.resourceName + ".properties");
            
        	try
            {
                input = new FileInputStream(file);
                properties.load(input);
            }
        	catch (IOException ex)
            {
        		logger.debug("Properties file '" + file.getAbsolutePath()+"' not found.");
            }
            finally
            {
              if (input != null)
              {
                try
                {
                	input.close();
                }
                catch (IOException e) {}
              }
            }
            
        	// can not be overwritten by the resource properties file
            properties.put("java.naming.factory.initial", getFactoryInitial());
            properties.put("java.naming.provider.url", getProviderUrl());

            Enumeration<?> e = properties.propertyNames();
            while (e.hasMoreElements()) {
                String key = (String) e.nextElement();
                // credentials are not written to the log
                String value = Context.SECURITY_CREDENTIALS.equals(key) ? "********" : properties.getProperty(key);
                logger.debug(key + ": " + value);
            }
        }
        
        return properties;
    }

    private String getProviderUrl() {
        return providerUrl;
    }

    private void setProviderUrl(String providerUrl) {
        this.providerUrl = providerUrl;
    }

    private String getFactoryInitial() {
        return factoryInitial;
    }

    private void setFactoryInitial(String factoryInitial) {
        this.factoryInitial = factoryInitial;
    }

    /**
     * Sends only when both lookups succeeded, but returns "true" either way, so a failed setup
     * shows only through getErrorMessage. JMS errors from creating the connection, session or
     * producer, or from sending, propagate to the caller.
     */
    public String jmsSend(String inArg) throws NamingException, JMSException{
        if (getFactory() != null && getDestination() != null) {
            TextMessage message = getSession().createTextMessage(inArg);

            getProducer().send(message);
            }

        return sTrue;
    }

    private Connection getConnection() throws JMSException {
        
    	if (connection == null) {
    		// Only reached from jmsSend after it has checked that the factory is non-null.
    		connection = getFactory().createConnection();
        }        
	    
    	logger.debug("JMSConnection used ... "+connection);
        return connection;
    }
    
    /**
     * If close throws, the exception propagates before the fields are reset, so the cached objects
     * are kept.
     */
    public void closeConnection() throws JMSException {
    	logger.debug("Close JMSConnection");
    	if (connection != null) connection.close();
    	connection = null;
    	session = null;
    	producer = null;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    private Session getSession() throws JMSException {
        
    	if (session == null) {
            // Not transacted, so each send is delivered without a commit call.
            session = getConnection().createSession(false, Session.AUTO_ACKNOWLEDGE);
        }
        
        return session;
    }

    private MessageProducer getProducer() throws JMSException {
        
    	if (producer == null) {
            // Bound to the looked-up destination, so every message from this invoker goes there.
            producer = getSession().createProducer(getDestination());
        }
        
        return producer;
    }
}
