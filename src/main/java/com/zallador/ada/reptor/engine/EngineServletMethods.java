/*
 * Connects the engines to a servlet container. init() reads engine configs from JNDI under
 * java:comp/env/art/engine into a static ConfigDefinitions and creates the shared CacheFile and
 * AdaTimestamp. start() hands that config to a new EngineManager and runs it on its own thread.
 * shutdown() stops the manager, then the two cache objects. The manager, its thread and the config
 * are static, so every instance shares them.
 */
package com.zallador.ada.reptor.engine;

import com.zallador.ada.reptor.config.ConfigDefinitions;
import com.zallador.ada.reptor.config.EngineCommonConfig;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.AdaTimestamp;
import com.zallador.ada.reptor.util.CacheFile;
import com.zallador.ada.reptor.util.CacheFileUtil;
import com.zallador.ada.reptor.util.Define;

import java.io.PrintWriter;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class EngineServletMethods
{
	//
	// Internal Data
	//
  private static final Logger logger = LogManager.getLogger(EngineServletMethods.class);
	private static EngineManager eManager = null;
	private static Thread eThread = null;
	private static ConfigDefinitions config = new ConfigDefinitions();
	/**
	 * Port stamped onto every engine config found by init().
	 */
	private String sHttpPort = null;

	//
	// Constructor
	//
	public EngineServletMethods(String port)
	{
		sHttpPort = port;
	}

	//
	// Public Methods
	//

	//
	//init ( )
  //
	public void init()
	{
		Vector vReturn = null;
    // Defaults to true; each matching resource overwrites it, so the last EngineCommonConfig found
    // decides the CacheFile setting.
    String transactionCache = "true";
		vReturn = getResources(null, "java:comp/env/art/engine");

		String resx;
		// Names are consumed from the front; one that does not resolve to an EngineCommonConfig is
		// skipped, and a lookup failure is logged without ending the loop.
		while (vReturn.size() > 0)
		{
			resx = (String) vReturn.remove(0);
			try
			{
				Context ctx = new InitialContext();
				Object resource = ctx.lookup(resx);
				if ((resource instanceof EngineCommonConfig))
				{
					((EngineCommonConfig) resource).setHttpPort(sHttpPort);
					config.addEngineConfig((EngineCommonConfig) resource);
          transactionCache = ((EngineCommonConfig)resource).getTransactionCache();
				}
			}
			catch (Exception ex)
			{
        logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
			}
		}

    // Now create the 'CacheFile' 
    if (logger.isDebugEnabled())
    {
      logger.debug("DEBUG: calling CacheFile constructor...");
    }
		try
		{
			CacheFileUtil.setCacheFile(new CacheFile(transactionCache));
			// And the same for the 'AdaTimestamp'
			CacheFileUtil.setAdaTimestamp(new AdaTimestamp("true"));
		}
		catch (Exception ex)
		{
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
		}
		catch (Throwable ex)
		{
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
		}
		if (logger.isDebugEnabled())
    {
			logger.debug("DEBUG: end CacheFile/AdaTimestamp constructor...");
		}
	}
  //
	// start ( )
  //
	public void start()
	{
		eManager = EngineManagerFactory.getNewManager("EngineManager", config);
		eThread = new Thread(eManager);
    eThread.setName("ART37x-EngineManager");
		eThread.start();
	}
  //
	// public Vector<String> getResources(PrintWriter out, String resourceName)
  //
	public Vector<String> getResources(PrintWriter out, String resourceName)
	{
		Context ctx = null;
		String name = resourceName;
		String line = null;
		Vector<String> result = new Vector<String>();
		NamingEnumeration enumz = null;

		line = "<p>getResources: Entered " + name + "</p>";
		if (out != null)
		{
			out.println(line);
		}
		try
		{
			NameClassPair ncp = null;
			ctx = new InitialContext();
			enumz = null;
			enumz = ctx.list(name);

			while (enumz.hasMoreElements())
			{
				ncp = (NameClassPair) enumz.nextElement();
				line = "<p>Next Element2 : " + ncp.getName() + "</p>";
				result.add(resourceName + "/" + ncp.getName());
				if (out != null)
				{
					out.println(line);
				}

				line = "<p>Element Class2: " + ncp.getClassName() + "</p>";
				if (out != null)
				{
					out.println(line);
				}

				// Entries of this class are nested contexts, handled by a recursive call that
				// prints to out.
				if (ncp.getClassName().equalsIgnoreCase("org.apache.naming.NamingContext"))
				{
					line = "<p>Another Level</p>";
					if (out != null)
					{
						out.println(line);
					}
					getResources(out, name + "/" + ncp.getName());
				}
			}
		}
		catch (Exception ex)
		{
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
			line = "<p>JNDI Exception thrown: <pre>";
			if (out != null)
			{
				out.println(line);
			}
			line = "</pre></p>";
			if (out != null)
			{
				out.println(line);
			}
		}
		line = "<p>getResources: Returning " + name + "</p>";
		if (out != null)
		{
			out.println(line);
		}
		return result;
	}

  public void shutdown()
	{
		try
		{
		  // Blocks until the manager thread and all engine threads end; if start() never ran,
		  // eManager is null and the resulting exception is logged here.
		  eManager.shutdown(eThread);
		}
		catch (Exception ex)
		{
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
		}
		// Runs even when the manager shutdown threw, since that exception is caught above.
		CacheFile cacheFile = CacheFileUtil.getCacheFile();
		if (cacheFile != null)
		{
			cacheFile.shutDown();
		}
		AdaTimestamp timestamp = CacheFileUtil.getAdaTimestamp();
		if (timestamp != null)
		{
			timestamp.shutDown();
		}
	}
}
