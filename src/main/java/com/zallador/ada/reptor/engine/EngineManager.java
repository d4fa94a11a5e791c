/*
 * Starts and stops the pool of engine threads described by a ConfigDefinitions. run() waits 8
 * seconds, then startAllEngines() creates one EngineThread and one named Java thread per
 * configured thread. The loop then waits on this object, calls gc every COLLECT passes and checks
 * bShutdown. shutdown() sets that flag and notifies the monitor, so the loop stops every engine
 * and joins its thread before exiting.
 */
package com.zallador.ada.reptor.engine;

import com.zallador.ada.reptor.config.ConfigDefinitions;
import com.zallador.ada.reptor.config.EngineCommonConfig;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.servlets.ARTServletSource;
import com.zallador.ada.reptor.util.Define;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//
// Class Implementation
//
public class EngineManager implements Runnable
{
	//
	// Internal Data
	//
	static final long WAIT_TIME = 10000;
	/**
	 * Number of loop passes between explicit gc calls; iLoop counts 1 to 5, then resets to 0.
	 */
	static final long COLLECT = 5;

  private static final Logger logger = LogManager.getLogger(EngineManager.class);
	/**
	 * Static, so shared by all managers; each engine config in startAllEngines overwrites it,
	 * leaving the last config's thread count.
	 */
	private static int numberOfEngines = 1;
	private ConfigDefinitions config = null;
	private boolean bShutdown = false;
	/**
	 * vCThreads and vJThreads are filled in the same order, so index i in each refers to the same
	 * engine.
	 */
	private Vector vCThreads = new Vector();
	private Vector vJThreads = new Vector();
	private String cName = null;
	private int iLoop = 0;


	//
	// Constructors
	//
	protected EngineManager(String name, ConfigDefinitions definitions)
	{
		config = definitions;
		cName = name;
	}

	//
	// Public Methods
	//

	//
	//startAllEngines()
  //
	public void startAllEngines()
	{
		Vector vEngines = config.getEngineConfig();
		EngineThread cthread = null;
		if (null != vEngines)
		{
			// This local shadows the config field inside the loop.
			EngineCommonConfig config;
			for (int i = 0; i < vEngines.size(); i++)
			{
				config = (EngineCommonConfig) vEngines.elementAt(i);
				// getEngThreads is a string; a non-numeric value throws NumberFormatException out
				// of this method, so later configs are not started.
				int nThreads = Integer.parseInt(config.getEngThreads());
				numberOfEngines = nThreads;
				for (int nT=0;nT<nThreads;nT++)
				{
					cthread = new EngineThread(config );
					vCThreads.addElement(cthread);
					Thread jThread = new Thread(cthread);
					vJThreads.addElement(jThread);
				  // The name is ART37x-, the description, a dash and the zero-based index, e.g.
				  // ART37x-Main-0 for description Main.
				  jThread.setName("ART37x-" + config.getDescription() + "-" + nT);
					jThread.start();
				}
			}
		}
	}
  //
	// public void run()
  //
	public void run()
	{
		boolean bLoop = true;
		try
		{
			// Delay before starting the engines
			Thread.sleep(8000);
		}
		catch (Exception e)
		{
		}
		startAllEngines();

		while (bLoop)
		{
			synchronized (this)
			{
				// shutdown() calls notify() on this same monitor to wake the loop early.
				Define.artWait(this, WAIT_TIME);
			}
			iLoop++;
			try
			{
				if (iLoop == COLLECT)
				{
					iLoop = 0;
					Runtime rt = Runtime.getRuntime();
					rt.gc();
				}
			}
			catch (Exception ex)
			{
        logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
			}

			threadStatus();

			if (bShutdown)
			{
				// threadShutdown only asks each engine to stop; threadJoin then blocks until every
				// engine thread has returned from run.
				threadShutdown();
				threadJoin();
				bLoop = false;
			}
		}
	}
  //
	// private void threadStatus()
  //
	private void threadStatus()
	{
	}
  //
	// public void threadShutdown()
  //
	public void threadShutdown()
	{
		EngineThread clThread;
		for (int i = 0; i < vCThreads.size(); i++)
		{
			clThread = (EngineThread) vCThreads.elementAt(i);
			clThread.shutdown();
		}
	}
  //
	// public void threadJoin()
  //
	public void threadJoin()
	{
		Thread jThread;
		for (int i = 0; i < vJThreads.size(); i++)
		{
			jThread = (Thread) vJThreads.elementAt(i);
			try
			{
				jThread.join();
			}
			catch (Exception ex)
			{
        logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
			}
		}
	}
  //
	// public void shutdown(Thread thread)
  //
	public void shutdown(Thread thread)
	{
		bShutdown = true;

		logger.info(MessageManager.getMessage("Engman.Shutdown"));
		ARTServletSource.genericTargetManager.shutdown();

		synchronized (this)
		{
			try
			{
				notify();
			}
			catch (Exception ex)
			{
        logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
			}
		}

		try
		{
			if (thread.isAlive())
				thread.join();
		}
		catch (Exception ex)
		{
      logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
		}

	}
  //
	// public String getName()
  //
	public String getName()
	{
		return cName;
	}
  //
	// public static int getNumberOfEngines ( )
  //
	public static int getNumberOfEngines ( )
	{
		return numberOfEngines;
	}
}
