/*
 * Feeds XML text through an in-process pipe pair to a worker thread held by LoaderCore. The
 * reading side calls getInputStream, which creates both pipe ends. writeIt blocks in
 * getOutputStream until they exist, then writes a header on first use, followed by each record
 * string and a newline. closeIt writes the footer and drops both ends, so the next getInputStream
 * builds a fresh pair. In test mode each write is closed at once and the worker thread is joined.
 * Its exit value then decides whether to leave test mode, retry with streaming off, or fail.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SqlLoader {

	private static final Logger logger = LogManager.getLogger(SqlLoader.class);

	/**
	 * Header and footer wrap everything sent between one pipe creation and its close into one XML
	 * document.
	 */
	private static String		header				  = "<?xml version=\"1.0\" encoding=\"utf-8\"?> <SAG_Internal_Format>";
	private static String		footer				  = "</SAG_Internal_Format>";

	private PipedOutputStream	internal_outputPipe	  = null;							// pipe for internal_inputPipe
	private PipedInputStream	internal_inputPipe	  = null;
	private LoaderCore				  loader				  = null;
	/**
	 * True until the first header is written, and set back to true when test mode ends, so the
	 * next document gets its own header.
	 */
	private boolean 			bNeedHeader 		  = true;

	private boolean				localDebug			= true;

	public SqlLoader(LoaderCore loader) 
	{
		if (localDebug) { logger.debug("DEBUG: creating SqlLoader ..."); }
		this.loader = loader;
	}

	public synchronized OutputStream getOutputStream() throws Exception 
	{
		int count = 0;
		boolean tryAgain = true;

		// wait releases this object's monitor, which lets the reading thread enter the
		// synchronized getInputStream and create the pipes; count tallies wakeups rather than
		// exact seconds.
		while (internal_outputPipe == null) 
		{
			try 
			{
				if (localDebug) { logger.debug("DEBUG: current thread wait for setup internal_outputPipe"); }
				this.wait(1000);
			} 
			catch (Exception ex) 
			{
				logger.error("Exception Waiting for Output Stream");
				throw ex;
			}
			// if it's larger than 10
			// then check if XSLTThread still alive.
			if (count > 10) {
				Thread th = loader.getXsltThread();
				if (th != null && th.isAlive()) {
					if (tryAgain) {
						tryAgain = false;
						count = 0;
						if (localDebug) {logger.debug("DEBUG: Xslt thread still alive so give another try.");}
					}
				} else {
					throw new Exception("The internal output pipe can not be created by the other thread.");
				}
			}
			count++;
		}

		return this.internal_outputPipe;
	}

	public synchronized InputStream getInputStream() {
		// create the pipes when none exist, e.g. after closeIt reset them

		if (this.internal_inputPipe == null) {

			if (localDebug) { logger.debug("DEBUG: setup internal_inputPipe and internal_outputPipe"); }
			createPipedStream();
		}

		return this.internal_inputPipe;
	}

	private boolean createPipedStream() {
		boolean bReturn = false;

		try {
			if (localDebug) { logger.debug("DEBUG: Create new piped stream for data file");  }
			// The input end is connected to the new output end, so bytes written by writeIt become
			// readable by the caller of getInputStream.
			this.internal_outputPipe = new PipedOutputStream();
			this.internal_inputPipe = new PipedInputStream(this.internal_outputPipe);
			bReturn = true;
		} catch (Exception ex) {
			this.internal_outputPipe = null;
			this.internal_inputPipe = null;
			logger.error(MessageManager.getMessage("Sqlldr.Nopipe"));
			logger.error(MessageManager
					.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex) }));
		}
		return bReturn;
	}



	public boolean writeIt( String s ) 
	{
		boolean bReturn = false;
		boolean bRetry = false;

		OutputStream oOutput = null;

		do 
		{
			try 
			{
				oOutput =  getOutputStream();

				try 
				{
					// In test mode every call writes a header, because each test write is followed
					// by closeIt, making every test record a complete document.
					if (this.loader.getTestMode() || this.bNeedHeader) 
					{
						if (this.bNeedHeader){ this.bNeedHeader = false; }

						oOutput.write(SqlLoader.header.getBytes("utf8"));
						oOutput.write(Define.newLine.getBytes("utf8"));

						if (this.localDebug) { logger.debug("DEBUG: Writing XML Header: "+SqlLoader.header); }
					}
					oOutput.write(s.getBytes("utf-8"));
					oOutput.write(Define.newLine.getBytes("utf-8"));

				} 
				catch (Exception ex1) 
				{
					// A failed write drops the pipes, so the next call waits for the reader to
					// recreate them; in test mode the result still comes from the exit value below.
					this.internal_inputPipe = null;
					this.internal_outputPipe = null;
					if (!this.loader.getTestMode()) { throw ex1; }
				}

				if (this.loader.getTestMode())
				{
					// Closing writes the footer and closes the pipe, so the reader reaches end of
					// stream; join then waits for the worker thread to end before its exit value
					// is read.
					bReturn = closeIt();

					this.internal_inputPipe = null;
					this.internal_outputPipe = null;

					Thread xsltThread  = loader.getXsltThread();

					if (this.localDebug) { logger.debug("DEBUG: Waiting to join the Loader Worker Thread"); }
					xsltThread.join();

					int exitValue = loader.getExitValue();

					if (exitValue == 0) 
					{
						this.loader.setTestMode(false);

						if (this.localDebug) { logger.debug("DEBUG: End of Test Mode;"); }

						this.bNeedHeader = true;
						bRetry = false;

					} 
					else if (loader.getUseStream()) 
					{
						if (logger.isInfoEnabled()) { logger.info(MessageManager.getMessage("Sqlldr.Tostream")); }

						loader.setUseStream(false);

						// The loop runs again with the same string against the new worker thread;
						// since streaming is now off, a second nonzero exit falls through to
						// failure.
						bRetry = true;

						loader.createXSLTThread();

						if (this.localDebug) { logger.debug("DEBUG: Restart the Worker Thread"); }

					} else {
						bRetry = false;
						bReturn = false;
					}
				}
				// -12345 is accepted as a successful exit value besides 0
				else if (loader.getExitValue() == 0 || 
						loader.getExitValue() == -12345) 
				{
					bReturn = true;
					bRetry = false;
				} else {
					bRetry = false;
					bReturn = false;
					logger.error(MessageManager.getMessage("Sqlldr.OutErr"));
					logger.error(MessageManager.getMessage("Sqlldr.ThreadDie"));
				}

			} catch (Exception ex) {
				logger.error(MessageManager.getMessage("Sqlldr.OutErr"));
				logger.error(MessageManager.getMessage("System.Stack",
						new Object[] { Define.stackTraceToString(ex) }));
				bRetry = false;

			}
		} while (bRetry == true);

		return bReturn;
	}

	public boolean closeIt() 
	{
		boolean bReturn = false;

		try 
		{
			// With no open pipe there is nothing to finish and the method still reports success;
			// the ends are cleared only after a complete close.
			if (this.internal_outputPipe != null) 
			{
				this.internal_outputPipe.write(SqlLoader.footer.getBytes("utf-8"));
				this.internal_outputPipe.write(Define.newLine.getBytes("utf-8"));

				if (this.localDebug) { logger.debug("DEBUG: SEND XML: "+SqlLoader.footer); }

				this.internal_outputPipe.flush();
				this.internal_outputPipe.close();

				this.internal_outputPipe = null;
				this.internal_inputPipe = null;
			}
			bReturn = true;
		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("Sqlldr.OutErr"));
		}

		return bReturn;

	}

}
