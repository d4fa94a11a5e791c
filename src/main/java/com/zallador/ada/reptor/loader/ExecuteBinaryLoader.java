/*
 * Runs one external bulk-load command on a pool thread for a loader core that BinaryLoader
 * submits. run starts the process through createLoaderProcess and copies everything it prints into
 * the loader's out file, behind a header naming the command. It then waits for the exit code and
 * stores it on the loader. A zero code together with a successful start logs completion with the
 * elapsed time and marks the loader successful; any other outcome logs a failure naming the file
 * to inspect for the target's database type.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.ReptorC5Urbs;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.util.Define;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ExecuteBinaryLoader implements Runnable
{
	
	private static final Logger logger = LogManager.getLogger(ExecuteBinaryLoader.class);
	
	private LoaderCore loader;
	private ReptorC5Urbs.IState iState;
	private String information;
	
	public ExecuteBinaryLoader(LoaderCore loader, ReptorC5Urbs.IState is, String information)
	{
		this.loader = loader;
		this.iState= is;
		this.information = information;
	}

	@Override
	public void run()
	{
		if (loader == null)
			return;

		ReptorSQLData sqldata = loader.getSQLData();

		// The start result is kept, so a failed start counts as failure even when no exit code is
		// read.
		boolean exec_result = loader.createLoaderProcess();

		if (logger.isDebugEnabled())
			logger.debug("DEBUG: Loader Worker wait for loader finish");
		
		// Stays 0 when no process exists, so success then rests on exec_result alone.
		int e = 0;
		
		// wait for loader finish
		Process process = loader.getLoaderProcess();
		
		String filePath = loader.getOutFilePath();
		OutputStream out = null;
		BufferedInputStream is = null;
		if (process != null)
		{
			try
			{								
				// Open outfile to appended data
				is = new BufferedInputStream(process.getInputStream());
				byte[] buf = new byte[512];

				// Read sdtoutput, if written, to file
				if (logger.isDebugEnabled())
					logger.debug("DEBUG: write process output to file: " + filePath);
				
				// SQL Server and PostgreSQL append to the out file, keeping the output of earlier
				// runs; other types overwrite it.
				boolean appendMode=false;				
				switch (sqldata.DB_TYPE)
				{
				case Define.DB_TYPE_SQLSERVER:
				case Define.DB_TYPE_POSTGRESQL:
					appendMode=true;
				}
				
				out = new FileOutputStream(new File(filePath), appendMode);
				String cmdHeader = Define.newLine + "*** Output Message " +
							       Define.getCurrentTime() + 
                                   " from Command :" + Define.newLine +
                                   "\t" + loader.cmdstr + Define.newLine +
                                   Define.newLine;               					
				if (logger.isDebugEnabled())
					logger.debug("DEBUG: Write following string to file: " + filePath + Define.newLine + cmdHeader);
				out.write(cmdHeader.getBytes());

				int len;
				// Drains the output to end of stream before waitFor, so the process cannot stall
				// on a full output pipe.
				while ((len = is.read(buf)) > 0)
				{
					out.write(buf, 0, len);
					out.flush();
				}
				out.flush();
				out.close();
				is.close();

				e = process.waitFor();
			}
			catch (Exception ex)
			{
				// Any I/O failure or interrupt marks the run failed, whatever value e still holds.
				exec_result = false;
				logger.error(MessageManager.getMessage("Sqlldr.Exception"));
				logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex) }));
			}
			finally
			{
				try { if (out != null) out.close(); } catch (Exception ignore) { }
				try { if (is != null) is.close(); } catch (Exception ignore) { }
			}
		}

		// The exit value is stored even when no process was started, in which case it is 0.
		loader.setExitValue(e);

		if (sqldata.DB_TYPE == Define.DB_TYPE_TERADATA && process != null)
		{
			// Log the exit value of the loader process and the waitFor result
			try
			{
				int iExit = process.exitValue();
				logger.debug("Teradata Loader Process Exited;  Return code: " + iExit);
			}
			catch (IllegalThreadStateException itsex)
			{
				// the process is still running when its output could not be copied
			}
			logger.debug("Teradata Loader Process Waitfor; Return code: " + e);
		}

		// get exit value from SQL Loader Process (0= success)			
		if (e == 0 && exec_result)
		{
			// Reached only when both the exit code is zero and the start succeeded.
			logger.info(MessageManager.getMessage("Sqlldr.Complete" , new Object[] {iState.isKey + " Istate: " + iState.isName}));
			String iKey = information;
			
			// isStart is a millisecond start time; e.g. a start 1,234,567 ms ago gives 1234.567,
			// printed as 1,234.567 Seconds. A value of 0 or less is reported as unknown.
			long istateStart = iState.isStart;
			if (istateStart > 0)
			{
				NumberFormat formatter = new DecimalFormat("###,###,###,###.000");
				double fIs = System.currentTimeMillis() - istateStart;
				fIs = fIs / 1000;
				String sIstime = formatter.format(fIs);
				iKey = iKey + " Time: " + sIstime + " Seconds";
			}
			else
			{
				iKey = iKey + " (Unable to determine time)";
			}

			logger.info(MessageManager.getMessage("Urbsmg.IScomplete", new Object[] {iKey}));
			// Records success on the loader core and switches its test mode off.
			loader.setLoaderStatus(true);
			loader.setTestMode(false);
		}
		else
		{
			// Teradata, SQL Server, DB2 and PostgreSQL point the failure message at the out file
			// holding the captured output; every other type points at the loader's log file.
			if (sqldata.DB_TYPE == Define.DB_TYPE_TERADATA ||
				sqldata.DB_TYPE == Define.DB_TYPE_SQLSERVER)
			{
				logger.error(MessageManager.getMessage("Sqlldr.Failed" , new Object[] {filePath}));
			}
			else if (sqldata.DB_TYPE == Define.DB_TYPE_DB2 ||
					 sqldata.DB_TYPE == Define.DB_TYPE_POSTGRESQL)
			{
				logger.error(MessageManager.getMessage("Sqlldr.Failed" , new Object[] {loader.getOutFilePath()}));
			}
			else
			{
				logger.error(MessageManager.getMessage("Sqlldr.Failed" , new Object[] {loader.getLogFilePath()}));
			}
		}

		return;
	}
	
}
