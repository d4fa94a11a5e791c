/*
 * Enumerates the JDBC resources bound under the JNDI name java:comp/env/jdbc and probes each one.
 * getResources walks a JNDI context and returns the full names of its entries, echoing each step
 * as HTML paragraphs to a writer or, with no writer, to debug logging. processDatabases opens
 * every listed resource through ReptorSQLData, registers a product license per data source with
 * the LicenseManager singleton, validates it and logs one report block per resource.
 * processDatabase performs the same lookup for a single name and reports only whether its
 * connection test flag was set.
 */
package com.zallador.ada.reptor.servlets;

import com.zallador.ada.reptor.config.DatabaseMetricsConfig;
import com.zallador.ada.reptor.config.DatabaseResourceConfig;
import com.zallador.ada.reptor.engine.EngineServletMethods;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.LicenseManager;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.sqlclt.ArtLicense;
import com.zallador.ada.reptor.util.Define;

import java.io.PrintWriter;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * class used to process the configured databases. List databases that are accessible.
 */

public class ARTServletTestDatabases
{
    private static final Logger logger = LogManager.getLogger(ARTServletTestDatabases.class);

    /**
     * Prefix for log messages, combined with a per-method label such as "getResources: ".
     */
    private static final String CLASS = "ARTServletTestDatabases.";
    
    EngineServletMethods engineServlet = null;
    
	/**
	 * Gates the debug output in getResources; when it is false and no writer is passed, the
	 * progress messages are dropped.
	 */
	private static boolean displayDebug							= false;
	
    /**
     * Lists the JNDI context named resourceName and returns each entry as resourceName + "/" +
     * entry name; listing java:comp/env/jdbc with one entry ordersDS yields
     * java:comp/env/jdbc/ordersDS. Entries whose class is org.apache.naming.NamingContext are
     * walked recursively, echoing their contents too. A naming failure ends the walk and the
     * entries gathered so far are returned.
     */
    private static Vector<String> getResources(PrintWriter out, String resourceName)
    {
		final String METHOD  = "getResources: ";
		Context ctx = null;
		NamingEnumeration<NameClassPair> contextEntries = null;
		String   name = resourceName;
		String   s = null;
		Vector<String>   result = new Vector<String>();

		if (displayDebug)
        {
        	logger.debug(CLASS + METHOD + "Entered Name: " + resourceName);
        }
        
        // Every message is HTML paragraph markup so it can be written straight into a servlet
        // response when out is given.
        s = "<p>getResources: Entered " + name + "</p>";
        if (out != null) out.println(s);
        else if (displayDebug) logger.debug(CLASS + METHOD + "Entered" + s);

        try
        {
        	// A fresh InitialContext is created per call and closed with its enumeration in the
        	// finally block, so each recursive level opens and releases its own.
        	ctx = new InitialContext();
            contextEntries = ctx.list(name);

            while (contextEntries.hasMoreElements())
            {
				NameClassPair ncp = contextEntries.nextElement();

                s = "<p>Next Element2 : " + ncp.getName() + "</p>";
                result.add(resourceName + "/" + ncp.getName());
                if (out != null) out.println(s);
                else if (displayDebug) logger.debug(CLASS + METHOD + "Entered" + s);
                s = "<p>Element Class2: " + ncp.getClassName() + "</p>";
                if (out != null) out.println(s);
                else if (displayDebug) logger.debug(CLASS + METHOD + "Entered" + s);
                
                // The class name is compared as a string, ignoring case, so only contexts reported
                // with exactly this class name are descended into.
                if (ncp.getClassName().equalsIgnoreCase("org.apache.naming.NamingContext"))
                {
                    s = "<p>Another Level</p>";
                    if (out != null) out.println(s);
                    else if (displayDebug) logger.debug(CLASS + METHOD + "Entered" + s);
                	getResources(out, name + "/" + ncp.getName());
                }
            }
        }
        catch (Exception ex)
        {
	    	// A failure to list java:comp/env/art/subscription is silent; any other failure writes
	    	// its stack trace inside a pre block.
	    	if (!resourceName.equals("java:comp/env/art/subscription"))
	    	{
                s = "<p>JNDI Exception thrown: <pre>";
                if (out != null) out.println(s);
                else if (displayDebug) logger.debug(CLASS + METHOD + "Entered" + s);
                s = Define.stackTraceToString(ex);
                if (out != null) out.println(s);
                else if (displayDebug) logger.debug(CLASS + METHOD + "Entered" + s);
                s = "</pre></p>";
                if (out != null) out.println(s);
                else if (displayDebug) logger.debug(CLASS + METHOD + "Entered" + s);
	    	}
        }
        finally
        {
            if (contextEntries != null)
            {
                try { contextEntries.close(); } catch (NamingException ignored) { }
            }
            if (ctx != null)
            {
                try { ctx.close(); } catch (NamingException ignored) { }
            }
        }

        s = "<p>getResources: Returning " + name + "</p>";
        if (out != null) out.println(s);
        else if (displayDebug) logger.debug(CLASS + METHOD + "Entered" + s);
        
        if (displayDebug)
        {
        	logger.debug(CLASS + METHOD + "Returning");
        }
        return result;
    } //getResources(PrintWriter out, String name)

    /*

    Test all connections configured in application server. Not just the ones that are being used currently. 
    Then display the database information for connections that are up. Then if a license manager is configured, display the license found for the product (mssql). 
    
    */
    public static void processDatabases(boolean targetLicenseRequired)
    {
    	Vector<String> vReturn = null;
    	String sDataSource = null;
    	
    	/* first do a raw list of all JDBC connections and list the database information on each one that we are able to get a connection to	*/

    	vReturn = getResources(null, "java:comp/env/jdbc");
    	// The whole jdbc listing is taken before any connection is attempted; entries are then
    	// removed from the front of the vector until it is empty, so an empty listing logs only
    	// the start and done messages.
    	logger.info(MessageManager.getMessage("Srvlet.Testdbs"));
   
		// Report buffer for one resource: a header line from the message catalog, then name, state
		// and license lines; it is logged and rebuilt after each resource.
		StringBuilder sDbState = new StringBuilder();
		sDbState.append(MessageManager.getMessage("Srvlet.Dbinfo")).append(Define.newLine);
		
		while (vReturn.size() > 0)
		{
			String resx = vReturn.remove(0);
			
			logger.info(MessageManager.getMessage("Srvlet.TestDbConn", new Object[] { resx }));

			try
			{
				if (logger.isDebugEnabled()) logger.debug("DEBUG: JDBC Resource: " + resx);

				// The data source name is the last path segment, e.g. java:comp/env/jdbc/ordersDS
				// gives ordersDS; it is the key passed to ReptorSQLData and to the LicenseManager.
				sDataSource = resx.substring(resx.lastIndexOf("/") + 1);
				if (logger.isDebugEnabled()) logger.debug("DEBUG: JDBC Name: " + sDataSource);

				DatabaseResourceConfig dbrc = new DatabaseResourceConfig();

				// The dbMetrics and getDbType() values of this object, read right after
				// construction, drive the rest of this block.
				ReptorSQLData sql = new ReptorSQLData(sDataSource, dbrc, null);
				if (logger.isDebugEnabled()) logger.debug("DEBUG: SQL Data Object: " + sql);

				ArtLicense targetLicense = null;

				// database type codes as returned by getDbType()
				switch(sql.getDbType())
				{
				case 2:
					targetLicense = new ArtLicense(ArtLicense.Type.MSSQL, targetLicenseRequired);
					break;
				case 5:
					targetLicense = new ArtLicense(ArtLicense.Type.DB2, targetLicenseRequired);
					break;
				case 7:
				case 9:
					targetLicense = new ArtLicense(ArtLicense.Type.SYBASE, targetLicenseRequired);
					break;
				case 10:
					targetLicense = new ArtLicense(ArtLicense.Type.TERADATA, targetLicenseRequired);
					break;
				case 3:
					targetLicense = new ArtLicense(ArtLicense.Type.ORACLE, targetLicenseRequired);
					break;
				case 6:
					targetLicense = new ArtLicense(ArtLicense.Type.MYSQL, targetLicenseRequired);
					break;
				case 15:
					targetLicense = new ArtLicense(ArtLicense.Type.POSTGRESQL, targetLicenseRequired);
					break;
				// Any other type code leaves targetLicense null, which skips license validation
				// and the license lines of the report.
				default:
					break;
				}
				// Called even when targetLicense is null, so a data source with an unmapped type
				// is still put, with a null license.
				LicenseManager.getInstance().put(sDataSource, targetLicense);

				sDbState.append ("Data Source Name         : " + sDataSource	).append(Define.newLine);
				DatabaseMetricsConfig dbMetrics = sql.dbMetrics;
				// Missing metrics give state Unknown and also skip license validation, since that
				// code sits in the else branch.
				if (dbMetrics == null)
				{
	                sDbState.append ("Data Base State     : Unknown"	).append(Define.newLine);   				
				}
				else
				{
					// Zero connections mark the source Inactive and omit the URL, product and
					// driver details.
					if (dbMetrics.Connections == 0)
					{
						sDbState.append ("Data Base State          : Inactive"	).append(Define.newLine);
					}
					else
					{
						sDbState.append ("Data Base State          : Active"		).append(Define.newLine); 
						sDbState.append ("Data Base Url            : " + dbMetrics.DbUrl		).append(Define.newLine); 
						sDbState.append ("Data Base Product        : " + dbMetrics.DbName		).append(Define.newLine);
						sDbState.append ("Data Base Version        : " + dbMetrics.DbVersion		).append(Define.newLine);
						sDbState.append ("Data Base Driver Class   : " + dbMetrics.DbDriverClass	).append(Define.newLine);  
						sDbState.append ("Data Base Driver Name    : " + dbMetrics.DbDriverName	).append(Define.newLine);
						sDbState.append ("Data Base Driver Version : " + dbMetrics.DbDriverVersion	).append(Define.newLine);
					}

					// A valid license is logged as successful and, if it reports a positive number
					// of days to expiration, also warned about; an invalid one is logged as an
					// error only when targetLicenseRequired is set. Either way its info text goes
					// into the report.
					if (targetLicense != null)
					{
						// Handle license
						if (targetLicense.validateLicense())
						{
							logger.info(MessageManager.getMessage("Engine.License", new Object[] { "for " + targetLicense.getProductName() + " " + "was successful!" }));
							if (targetLicense.getExpirationInDays() > 0)
							{
								logger.warn(MessageManager.getMessage("License.Expiration", new Object[] { targetLicense.getProductName(), targetLicense.getExpirationInDays() }), Level.WARN);
							}
						}
						else
						{
							if (targetLicenseRequired)
								logger.error(MessageManager.getMessage("License.Error", new Object[] { targetLicense.getProductName(), targetLicense.getErrorMessage() }), Level.ERROR);
						}
						sDbState.append(targetLicense.getInfo(true));
					}
					

				}
			}
			catch (Exception ex)
			{
				// A failure for one resource is logged with its stack trace and the loop moves on;
				// the partly built report is still logged below.
				logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex) }));
			}

			// Logging and then resetting the buffer keeps one report block per resource.
			logger.info(sDbState.toString());
			sDbState = new StringBuilder();
			sDbState.append(MessageManager.getMessage("Srvlet.Dbinfo")).append(Define.newLine);
		} // while vReturn

		logger.info(MessageManager.getMessage("Srvlet.TestDbDone"));
    } //processDatabases
    
    /**
     * Probes only the JDBC resource whose last path segment equals resourceName exactly
     * (case-sensitive). Returns the bTest flag of a ReptorSQLData built for it, or false when no
     * listed resource matches.
     */
    public static boolean processDatabase(String resourceName)
    {
    	if (resourceName == null || resourceName.length() == 0)
    	{
    		throw new IllegalArgumentException("Target name can neither be null or an empty string");
    	}
    	Vector<String> vReturn = null;
    	
    	/* first do a raw list of all JDBC connections	*/

    	vReturn = getResources(null, "java:comp/env/jdbc");
    	
		while (vReturn.size() > 0)
		{
			String resx = vReturn.remove(0);
			String cachedResourceName = resx.substring(resx.lastIndexOf("/") + 1);
			if (!cachedResourceName.equals(resourceName))
				continue;
			try
			{
				DatabaseResourceConfig dbrc = new DatabaseResourceConfig();
				ReptorSQLData reptorSQLData = new ReptorSQLData(cachedResourceName, dbrc, null);
				logger.info(MessageManager.getMessage("Srvlet.TestDbConn", new Object[] { resx }));
				// The done message is logged only on success; a failed test returns false at once
				// without scanning further entries.
				if (reptorSQLData.bTest)
				{
					logger.info(MessageManager.getMessage("Srvlet.TestDbDone"));
					return true;
				}
				return false;
			}
			catch (Exception ex)
			{
				// The exception is logged and scanning continues with the remaining entries,
				// ending with false if none returns.
				logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex) }));
			}
		}
		return false;
    }
}
