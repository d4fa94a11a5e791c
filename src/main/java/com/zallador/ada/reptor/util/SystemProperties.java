/*
 * Logs each JVM system property name and value at debug level. Any exception is caught and its
 * stack trace is logged through the message catalog.
 */
package com.zallador.ada.reptor.util;

import com.zallador.ada.reptor.messages.MessageManager;

import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemProperties {
	private static final Logger logger = LogManager.getLogger(SystemProperties.class);
	
	public static void print() {
		try {
			Properties oProps = System.getProperties();
            Set<?> oset=oProps.keySet();
            Iterator<?> iter = oset.iterator();
            String sPropertyName = null;
           
            while (iter.hasNext()) {  
            	sPropertyName = (String)iter.next();
                String sPropertyValue = System.getProperty(sPropertyName);
                
                // When this property's value is the string true, the loop pauses ten seconds at
                // this point before it logs and moves on.
                if (sPropertyName.equals("SAGARTDEBUG") && sPropertyValue.equals("true")) {
                	Thread.sleep(10000);
                }
                
                logger.debug("Property Name: "+sPropertyName+" Value: "+sPropertyValue);
            }
		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("System.Stack", Define.stackTraceToString(ex)));
		}
	}
}
