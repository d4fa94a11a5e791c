/*
 * Runs one replication engine loop. It takes messages from a ConnectorSyncRuntime source and hands
 * each to BufferExecute; then, depending on the OpMsg result, it commits, rolls back, retries or
 * reads the next part. The constructor reads the retry count, retry interval, HTTP port, web
 * service URL and commit policy from EngineCommonConfig, opens the WebDAV repository and registers
 * metrics named after the current thread. run calls init, starts the performance timer and then
 * blocks in mainLoop until the source stops; stopProcessing ends the loop through that source. The
 * retry counters are shared between mainLoop and databaseRetry and are reset for each newly
 * received message.
 */
package com.zallador.ada.reptor.sqlclt;

import com.zallador.ada.reptor.config.EngineCommonConfig;
import com.zallador.ada.reptor.config.EngineMetricsConfig;
import com.zallador.ada.reptor.config.WebdavResourceConfig;
import com.zallador.ada.reptor.config.WebdavResourceFactory;
import com.zallador.ada.reptor.connector.ConnectorSyncRuntime;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.servlets.ARTServletTestDatabases;
import com.zallador.ada.reptor.source.Source;
import com.zallador.ada.reptor.source.SourceMessage;
import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.XMLWebDavUtility;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ArtEngine25
{
	private final static Logger logger = LogManager.getLogger(ArtEngine25.class);
	private Source receiveSource = new ConnectorSyncRuntime();
	private PerformanceInfo perf = null;
	/**
	 * Cached from the configuration here, but mainLoop reads the setting again for each
	 * unprocessed message.
	 */
	private boolean commitinvalidmessage = false;
	
	private EngineCommonConfig engineConfig = null;
	private XMLWebDavUtility webdavUtil    = null;
	private WebdavResourceConfig webdavCfg = null;
	private EngineMetricsConfig eMetrics   = null;
	
	private String sDbRetryCount = null;
	private String sDbRetryInterval = null;
	private int iDbRetryCount = 0;
	private int iDbRetryInterval = 0;
	/**
	 * Retries left for the current message; it equals iDbRetryCount until the first retry, which
	 * mainLoop uses to log errors only once per message.
	 */
	private int iDbRetryRemaining = 0;
	
  public ArtEngine25( EngineCommonConfig config ) throws Exception
  {
		perf = new PerformanceInfo();
		engineConfig = config;
		
		sDbRetryCount    = engineConfig.getDbRetryCount();
		String temp = engineConfig.getDbRetryInterval();
		// The interval ends in a one-character unit that is cut off, e.g. "30s" becomes "30" and
		// later a 30000 ms sleep; an empty or null value throws here and fails construction.
		sDbRetryInterval = temp.substring(0, (temp.length() - 1) );   // remove units
		
		// Both values must be plain integers, otherwise NumberFormatException escapes the
		// constructor.
		iDbRetryCount = Integer.parseInt( sDbRetryCount );
		iDbRetryInterval = Integer.parseInt( sDbRetryInterval );
		
		String sHttpPort = engineConfig.getHttpPort();
		
		//
		// Obtain access to the webdav repository
		//
		webdavCfg = (WebdavResourceConfig)WebdavResourceFactory.getResource( "config" );
		webdavCfg.setHttpPort( sHttpPort );
		// A failed connection only logs and leaves webdavUtil null; init then reports the
		// repository as unreachable instead of failing.
		try
		{
		  webdavUtil = new XMLWebDavUtility( webdavCfg );
		}
		catch( Exception ex )
		{
			logger.error( MessageManager.getMessage( "Webdav.Error",
			              new Object[] {"Unable to communicate with the Webdav Repository; Attempting to Continue."} ) );
		}
		
  		String sSoapUrl = engineConfig.getWebServiceUrl();
  		
  		// Without a configured URL the engine falls back to a local address built from the same
  		// HTTP port.
  		if( sSoapUrl == null || sSoapUrl.length() == 0 )
  		{
  			engineConfig.setWebServiceUrl( "http://localhost:" + sHttpPort + 
  					          "/sqlrep/services/AdabasReptorPort" );
  		}
  	
  	commitinvalidmessage = new Boolean( engineConfig.getCommitUnprocessedMessage() ).booleanValue();
		
  	//
  	//  Initialize the metrics being recorded by this engine.
  	//
  	eMetrics = new EngineMetricsConfig();
  	
  	// The metrics name is the thread name after its first seven characters; a name shorter than
  	// seven characters throws here, and one of exactly seven gives an empty name.
  	String sMetricsName = Thread.currentThread().getName().substring( 7 );
		
  	eMetrics.registerMetrics( eMetrics, sMetricsName );
  }

  /**
   * Only reports the WebDAV state and logs the engine start; as written it returns true in both
   * cases, so run goes on to mainLoop.
   */
  public boolean init()
  {
  	boolean bWebDav = webdavUtil != null && webdavUtil.isReady();
  	
  	if( !bWebDav )
  	{
  		logger.error( MessageManager.getMessage( "Webdav.Noaccess",
  				      new Object[] {webdavCfg.getWebdavUrl()} ) );
  	}
  				
		logger.info( MessageManager.getMessage( "Engine.Up",
				 new Object[] { Thread.currentThread().getName() } ) );
		
		return true;
  }

  /**
   * The current sourceMessage is kept across iterations until committed or dropped, so a retry
   * executes the same message again. Returns true only when stopping is seen right after a
   * receive; that path also closes receiveSource.
   */
  public boolean mainLoop()
  {
  	boolean           bResult = false;
  	SourceMessage     sourceMessage = null;
  	BufferExecute     bufExe = new BufferExecute( perf, engineConfig, eMetrics, webdavCfg );
  	OpMsg             opMsg  = null;
  	long              exeStartTime = 0;
  	long              exeEndTime   = 0;
  	
  	eMetrics.setState( "Running" );
  	
  	try
  	{
    	receiveSource.startProcessing();
    	
    	while( receiveSource.isProcessing() )
    	{
    		// A message is received only when none is pending; after a database retry the same
    		// message stays set and is executed again below.
    		if( sourceMessage == null )
    		{
    			opMsg = null;
    			eMetrics.incSrcReceiveCount();
    			
					sourceMessage = receiveSource.receiveMessage();
					
					if( logger.isDebugEnabled() )
					{
						logger.debug( "DEBUG:ArtEngine25:mainLoop():sourceMessage:" + sourceMessage );
					}
					
					// Resetting here gives every newly received message the full retry budget.
					iDbRetryRemaining = iDbRetryCount;
    		}

    		// The splitter is shut down before the source is closed, and the message just
    		// received, if any, is neither executed nor committed.
    		if( !receiveSource.isProcessing() )
    		{
    			eMetrics.setState( "Stopping" );
    			bufExe.shutdownSplitter();
    			receiveSource.close();
    			eMetrics.setState( "Stopped" );
    			return true;
    		}

    		exeStartTime = System.currentTimeMillis();
    		
    		opMsg = bufExe.execute( sourceMessage );
    		
    		if( opMsg.getMessage() != null )
    		{
    			// Remaining equals the full count only on the first attempt, so a message that
    			// fails repeatedly logs its error once, not on every retry.
    			if( iDbRetryCount == iDbRetryRemaining )
    			{
    			  logger.error( opMsg.getMessage() );
    			}
    		}
				if( opMsg.getException() != null )
				{
					logger.error( MessageManager.getMessage( "System.Stack",
					              new Object[] { Define.stackTraceToString( opMsg.getException() ) } ) );
				}

				if( logger.isDebugEnabled() )
				{
					if( sourceMessage != null )
					{
						logger.debug( "DEBUG: Source Msg NextMsg: " + sourceMessage.hasNextMessage() );
						logger.debug( "DEBUG: Source Msg Force Commit : " + sourceMessage.isForceCommit() );
					}
				}
		    
				// Handles the last part of a message for which BufferExecute still holds
				// unprocessed message text; with the commit setting on, it is committed anyway,
				// otherwise the flags from execute decide.
				if( sourceMessage != null && sourceMessage.hasNextMessage() == false && 
						sourceMessage.isForceCommit() == false           &&
						bufExe.getMessage() != null )
				{
					String sMsg = bufExe.getMessage();
					
					if( sMsg == null )
					{
						sMsg = " ";
					}
					
					if( iDbRetryCount == iDbRetryRemaining )
					{
						logger.error( MessageManager.getMessage( "Engine.Invmsg",
						              new Object[] { sMsg } ) );
					}
					
					// The setting is read from the configuration again here instead of using the
					// value cached by the constructor.
					commitinvalidmessage = new Boolean( engineConfig.getCommitUnprocessedMessage() ).booleanValue();
					
					if( commitinvalidmessage )
					{
						logger.error( MessageManager.getMessage( "Engine.Commit" ) );
						opMsg.setCommit( true );
						bufExe.resetMessage();
					}
				}

				// A force-commit message is always committed, whatever execute returned.
				if( sourceMessage != null && sourceMessage.isForceCommit() )
				{
					opMsg.setCommit( true );
				}
				
				if( logger.isDebugEnabled() )
				{
					StringBuilder sb = new StringBuilder();
					sb.append( "DEBUG: Stop: " ).append( opMsg.isStop() );
		      sb.append( ", Retry: " ).append( opMsg.getRetry() );
		      sb.append( ", Commit: " ).append( opMsg.getCommit() );
		      
		      logger.debug( sb.toString() );
				}
    		
    		if( opMsg.getCommit() )
    		{
		    	exeEndTime = System.currentTimeMillis();
		    	// Time is recorded only when JDBC time was measured; e.g. 120 ms in total with 80
		    	// ms of JDBC gives 40 ms of engine time.
		    	if(opMsg.jdbcTime != 0)
		    	{
			    	long totalTime = exeEndTime - exeStartTime;
			    	long artTime = totalTime - opMsg.jdbcTime;    	
			    	eMetrics.incEngNumMsgsTime(artTime, opMsg.jdbcTime, totalTime);
		    	
			    	if(eMetrics.printArtTime)
			    		logger.error(eMetrics.getARTTime());
    		}
    			// Clearing the message after the commit makes the next iteration receive a new
    			// one.
    			receiveSource.commit();
    			sourceMessage = null;
    		}
    		else
    		{
	    		if( opMsg.isStop() )
	    		{
	    			// Database has failed: retry if requested,
	    			// otherwise roll back the unit of work.
	    			long db1 = System.currentTimeMillis();
	    			
	    			// With iDbRetryCount 3, the first three failures wait and execute the same
	    			// message again; the fourth finds no retries left and the unit of work is
	    			// rolled back.
	    			if( opMsg.getRetry() )
	    			{
	    				long db2 = System.currentTimeMillis();
	    				perf.addDatbaseRetryTime( db2 - db1 );
	    				
	    				// Problem with db not up, so wait & try again after the
	    				// preset wait interval.
	    				sourceMessage.setDbRetry( true );
	    				// False means retries are used up, the wait was interrupted or the source
	    				// is stopping; the message is then rolled back and dropped.
	    				if( databaseRetry( opMsg.getTargetName() ) == false )
	    				{
	    					logger.error( MessageManager.getMessage( "Engine.Notarg" ) );
	    					sourceMessage.setDbRetry( false );
	    					receiveSource.rollback();
	    					sourceMessage = null;
	    					long db3 = System.currentTimeMillis();
	    					perf.addCommittedTime( db3 - db2 );
	    					printOutMsg( opMsg );
		    				bufExe.resetMessage();
	    				}
	    				else
	    				{
	    					sourceMessage.setDbRetry( true );
	    				}
	    			}
	    			else
	    			{
	    				long db2 = System.currentTimeMillis();
	    				perf.addDatbaseRetryTime( db2 - db1 );

	    				// No retry requested: roll back the unit of work
	    				// and drop the message.
	    				receiveSource.rollback();
	    				long db3 = System.currentTimeMillis();
	    				perf.addCommittedTime( db3 - db2 );

	    				bufExe.resetMessage();
	    				sourceMessage = null;
	    			}
	    		}
	    		else
	    		{
	    			// read another message first since sourceMessage has next message.
	    			sourceMessage = null;
	    			
	    			if( logger.isDebugEnabled() )
	    			{
	    				logger.debug( "DEBUG: Receiving partial message." );
	    			}
	    		}
    		}
    	}
    }
    catch( Exception cause )
	  {
    	// Any exception leaves the loop and falls through to the same close sequence, so mainLoop
    	// then returns false.
    	logger.error( MessageManager.getMessage( "System.Stack",
	                  new Object[] {Define.stackTraceToString( cause )} ) );
	  }

    eMetrics.setState( "Stopping" );
    
		receiveSource.close();

		eMetrics.setState( "Stopped" );
        	
    return bResult;
  }

  public boolean run()
  {
  	boolean bResult = init();
  	
  	if( !bResult )
  	{
  		return bResult;
  	}
  	
  	// Started after init so the performance timing covers the loop.
  	perf.start();
  	
  	bResult = mainLoop();
  	
  	return bResult;
  }
  
  public void stopProcessing()
  {
  	// Exceptions from the source are ignored, so a stop request never fails the caller; the loop
  	// notices the stop through isProcessing.
  	try
  	{
  		if( receiveSource != null )
  		{
     	  receiveSource.stopProcessing();
  		}
  	}
  	catch( Exception e )
  	{
  	}
  }

  public boolean isProcessing()
  {
  	boolean bResult = false;
  	
  	if( receiveSource != null )
  	{
  		bResult = receiveSource.isProcessing();
  	}
  	return bResult;
  }

	/**
	* Counts down the remaining retries for the target database, waits the
	* retry interval and reports whether processing should retry.
	*/
	private boolean databaseRetry( String targetName )
	{
		boolean bResult = false;
		int iAttempt = 0;
	
		// With no retries left the caller gives up without waiting.
		if( iDbRetryRemaining == 0 )
		{
			logger.info( MessageManager.getMessage( "Engine.Retry0" ) );
			return false;
		}
		
		iDbRetryRemaining--;
		
		eMetrics.incDbRetries();
		
		// The attempt number counts up from 1: with a count of 3, the first call leaves 2
		// remaining and logs attempt 1 of 3.
		iAttempt = iDbRetryCount - iDbRetryRemaining;
		logger.info( MessageManager.getMessage( "Engine.Dbwait",
				     new Object[] {iDbRetryInterval, iAttempt, iDbRetryCount} ) );
		try
		{
			// The interval is in seconds; an interruption ends the retry and lets the caller roll
			// back.
			Thread.sleep( iDbRetryInterval * 1000 );
		}
		catch( Exception ex )
		{
			return false;
		}
		iAttempt = iDbRetryCount - iDbRetryRemaining;

		logger.info( MessageManager.getMessage( "Engine.Retry",
				 new Object[] {iAttempt, iDbRetryCount} ));
		
		// A stop requested during the wait cancels the retry.
		if( isProcessing() == false )
		{
			return false;
		}
		
		// A batch for a subscription names no target; its targets are tried again with the batch.
		if( targetName != null && targetName.length() > 0 && ARTServletTestDatabases.processDatabase( targetName ) )
		{
			logger.info( MessageManager.getMessage( "Engine.RetrySucceed",
					     new Object[] {targetName} ) );
		}

		// The result is true even when the target test fails or is skipped, so the message is
		// executed again and its next failure uses up another retry.
		bResult = true;
		return bResult;
	}

	/**
	 * Logs only when the OpMsg asks for printout, joining its message text and exception message
	 * with no separator; mainLoop ignores the return value.
	 */
	private boolean printOutMsg( OpMsg opMsg )
	{
		boolean bResult = false;
		
		if( opMsg == null )
		{
			return bResult;
		}
		
		if( opMsg.getPrintOut() )
		{
			StringBuilder sb = new StringBuilder();
			String        s  = opMsg.getMessage();
			Exception     ex = opMsg.getException();

			if( s != null )
			{
				sb.append( s );
			}
			
			if( ex != null )
			{
				sb.append( ex.getMessage() );
			}
			
			logger.error( sb.toString() );
		}
		
		return bResult;
	}
}
