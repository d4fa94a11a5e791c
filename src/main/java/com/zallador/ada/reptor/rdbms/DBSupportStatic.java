package com.zallador.ada.reptor.rdbms;

import com.zallador.ada.reptor.messages.MessageManager;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.dbcp.dbcp.BasicDataSource;

/**
 * Static helpers that read settings from JNDI DataSources configured in the container.
 */
public class DBSupportStatic
{
	private static final Logger logger = LogManager.getLogger(DBSupportStatic.class);
	private static final String CLASS = "DBSupportStatic.";	// class name for messages
	
	
	/**
	 * Look up JNDI context for Datasource given by name, and return the driver class name
	 * configured within the Datasource. 
     *
	 * @param name Name of Datasource (without JNDI name space) 
	 * 
	 * @return JDBC driver class name residing in Datasource
	 */
	public static String getDriverName(String name) 
	{
		final String METHOD = "getDriverName: ";			

	    DataSource ds     	= null;
	    String 	   dsname 	= null;
	    String 	   dcl    	= null;
	    
	    // Get JNDI datasource for database
	    dsname = "/jdbc/" + name; 
        
	    try
	    {		        	
		    Context ctx = new InitialContext();
		    
		    if (ctx == null) 	
		    {
		    	logger.fatal(MessageManager.getMessage("Sqldbs.Contexterr"));
				return dcl;
		    }			      
		    // The DataSource is looked up relative to the component environment context. For
		    // example, name "ART" is looked up there as "/jdbc/ART".
		    Context ctxenv = (Context)ctx.lookup("java:comp/env");			    
		    if (ctxenv == null) 		
		    {
		    	logger.fatal(MessageManager.getMessage("Sqldbs.Nocontext"));
				return dcl;
		    }
		    ds = (javax.sql.DataSource)ctxenv.lookup(dsname);
		    
		    // Only a DBCP BasicDataSource exposes its driver class name here. Any other DataSource
		    // yields null.
		    if (ds instanceof BasicDataSource)
		    {
		    	BasicDataSource bds = (BasicDataSource) ds;
		    	dcl = bds.getDriverClassName();
		    }		    	
	    }
	    catch (Exception ex)
	    {		        	
	        // Any lookup or cast failure is logged only at debug level, and null is returned, so
	        // callers must handle null.
	        logger.debug("DEBUG: " + CLASS + METHOD + "unable to obtain Datasource for: "+ dsname);
	    }		
	
		return dcl;
	}

}
