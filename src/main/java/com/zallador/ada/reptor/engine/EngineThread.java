/*
 * Runs one ArtEngine25 for an engine config on its thread and records a state string, Created,
 * Processing or Stopped, that toString reports; shutdown forwards to the engine's stopProcessing.
 */
package com.zallador.ada.reptor.engine;

import com.zallador.ada.reptor.config.EngineCommonConfig;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.sqlclt.ArtEngine25;
import com.zallador.ada.reptor.util.Define;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//
// Class Implementation
//


public class EngineThread implements Runnable
{
	//
	// Internal Data
	//
  private static final Logger logger = LogManager.getLogger(EngineThread.class);
	private EngineCommonConfig config = null;
	private String state = "Created";
	private ArtEngine25 engine = null;

	//
	// Constructors
	//

	protected EngineThread(EngineCommonConfig engineConfig)
	{
		config = engineConfig;
	}

	//
	// Public Methods
	//
	//
	// public void run()
  //
	public void run()
	{
		try
		{
			state = "Processing";
			// The engine is built on this thread, so until this line runs shutdown() finds engine
			// null and does nothing.
			engine = new ArtEngine25(config);
			engine.run();
		}
		catch (Exception ex)
		{
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
		}
		// Reached after engine.run returns or an Exception is logged.
		state = "Stopped";
	}
  //
	// public void shutdown()
  //
	public void shutdown()
	{
		if (engine != null)
		{
			engine.stopProcessing();
		}
	}
  //
	// public String toString()
  //
	public String toString()
	{
		String sSuper = super.toString();
		return sSuper + "\n State: " + state;
	}
}
