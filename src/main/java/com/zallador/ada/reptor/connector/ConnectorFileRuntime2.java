/*
 * Reads transactions from a directory through a ConnectorFileTransaction and hands them out as
 * source messages, one per receive call. setConfig must run first: it sets the directory and
 * creates the metrics. init then builds the transaction from those values and the target name. XML
 * text has its TransactionPart Source/Target attributes stripped and is wrapped as a UTF-8
 * SourceMessage, while binary messages are returned as produced. End of file and missing files
 * arrive as ConnectorFileException subclasses inside the receive loop, and messages the
 * transaction still buffers at end of file are drained over the following calls.
 */
package com.zallador.ada.reptor.connector;

import com.zallador.ada.reptor.config.BaseMetricsConfig;
import com.zallador.ada.reptor.config.BaseResourceConfig;
import com.zallador.ada.reptor.config.ConnectorFileConfig;
import com.zallador.ada.reptor.config.ConnectorFileMetrics;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.source.Source;
import com.zallador.ada.reptor.source.SourceMessage;
import com.zallador.ada.reptor.source.SourceMessageBinary;
import com.zallador.ada.reptor.util.Define;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectorFileRuntime2 extends Source implements ConnectorRuntimeInterface {

	final public String CLASS = "ConnectorFileRuntime.";
	private int msgseq =0;
	private String repository = "";
	/**
	 * Copied into the transaction by init, so a value set after init does not reach an existing
	 * transaction.
	 */
	private String targetName = null;
	private ConnectorFileConfig config = null;
	/**
	 * Created by setConfig and passed into the transaction by init; receive reads its stop flag on
	 * every pass, so setConfig must run before receive.
	 */
	private ConnectorFileMetrics fMetrics = null;
	public ConnectorFileTransaction oTransaction = null;
	public ConnectorLogger oLogger = new ConnectorLogger();

	private static final Logger logger = LogManager.getLogger(ConnectorFileRuntime2.class);

	protected ConnectorFileRuntime2()
	{
		super("File");
	}

	public static String getTraceFileName()
	{
		return "";
	}

	public void setTargetName(String t) {
		targetName = t;
	}
	public String getCaptureFileName()
	{

		return null;

	}

	/**
	 * Needs setConfig and setTargetName to have run first, because the directory, metrics and
	 * target name are handed to the new transaction here. Any exception while building the
	 * transaction gives false.
	 */
	public boolean init(String serviceName, String transmit, boolean testMode)
	{
		boolean bResult = true;

		try {
			File dir = new File(repository);
			dir.getAbsolutePath();
			oLogger.info(MessageManager.getMessage("Filesy.Path",dir.getAbsolutePath()));
			oTransaction = new ConnectorFileTransaction(repository,fMetrics);
			oTransaction.setTargetName(targetName);
		} catch(Exception err) {
			bResult = false;
		}

		return bResult;
	}

	/**
	 * Returns true without using the message; nothing is written.
	 */
	public boolean send(byte[] message)
	{
		boolean bResult = true;

		return bResult;
	}

	/**
	 * Returns null when the operation is stopped, processing ends, a read error occurs or the
	 * transaction yields no text. The loop only repeats after an end of file with nothing
	 * buffered, or after a one-second wait for files.
	 */
	public SourceMessage receive()
	{
		StringBuilder sTransaction = null;
		String xmlinput = "";
		SourceMessage oSm;
		boolean binary = false;
		boolean bContinue;
		long nStartTime = 0;
		long nEndTime = 0;
		SourceMessageBinary binarySourceMessage = null;
		
		if (oLogger.isDebugEnabled())
			oLogger.debug("File Receive Called from: " + repository);
		while (isProcessing())
		{
			binary = false;
			// Checked on every pass, so a stop request also ends the wait for files.
			if (fMetrics.OperationStop)
			{
				oLogger.info(MessageManager.getMessage("Filesy.Down"));
				return null;
			}
			bContinue = false;
			sTransaction = null;
			try
			{
				if (oLogger.isDebugEnabled())
					oLogger.debug("File Source Get a Completed Transaction");
				nStartTime = System.currentTimeMillis();

				// An XML leftover of the last end of file goes out before anything is read.
				Object obj = oTransaction.leftOutput;
				oTransaction.leftOutput = null;
				if (obj == null) {
					obj = oTransaction.getCompletedTransaction();
				}

				if (obj instanceof StringBuilder) {
					sTransaction = (StringBuilder)obj;
				}
				else {
					binary = true;
					binarySourceMessage = (SourceMessageBinary) obj;
				}
			}
			catch (ConnectorFileException ex) {
				// At end of file, any message the transaction still buffered is returned here, each
				// once: the binary one first, an XML one on the next call. If there is neither, the
				// loop goes round again and waits for more input.
				if (ex instanceof ConnectorFileExceptionEndOfFile) {
					binarySourceMessage = oTransaction.leftMessageBinary;
					oTransaction.leftMessageBinary = null;
					if (binarySourceMessage == null) {
						sTransaction = oTransaction.leftOutput;
						oTransaction.leftOutput = null;
					}
					if (binarySourceMessage == null && sTransaction == null) {
						bContinue = true; // no more message
					}
					else if (binarySourceMessage != null) {
						binary = true;
					}
					if (binarySourceMessage != null) {
						// force commit for last read
						binarySourceMessage.setForceCommit(true);
					}
					if (logger.isDebugEnabled()) {
						StringBuilder sb = new StringBuilder();
						sb.append("DEBUG: ConnectorFileRuntime2:receive():binary:");
						if (binary) {
							sb.append("true");
						}
						else {
							sb.append("false");
						}
						sb.append(", bContinue: ");
						if (bContinue) {
							sb.append("true");
						}
						else {
							sb.append("false");
						}
						sb.append(", sTransaction: ");
						sb.append(sTransaction).append(", binarySourceMessage: ");
						logger.debug(sb.toString());
						if (binarySourceMessage != null) {
							binarySourceMessage.dumpDebugInfo();
						}
					}
				}
				else if (ex instanceof ConnectorFileExceptionFilesUnavailable) {
					try { Thread.sleep(1000); } catch(Exception err) {};
					bContinue = true;  // loop again waiting for files to be available
				}
				else {
					// Any other read error is counted as an exception, not a message, and null tells
					// the connector thread to close this source.
					oLogger.error(MessageManager.getMessage("System.Stack", Define.stackTraceToString(ex)));
					fMetrics.incFileNumExceptions();
					return null;
				}
			}  catch (Exception ex) {
				oLogger.error(MessageManager.getMessage("System.Stack", Define.stackTraceToString(ex)));
				fMetrics.incFileNumExceptions();
				return null;
			}
			
			if (bContinue)
				continue;


			// Updated only once a message is available, with the channel's current file id.
			fMetrics.setFileId(oTransaction.getFileId());

			fMetrics.incFileNumMsgs();

			// Binary messages skip attribute stripping and the byte and processing-time counters.
			if (binary) {
				if (logger.isDebugEnabled()) {
					Define.currentThreadDebugStack("ConnectorFileRuntime2:receive() returns");
				}
				return binarySourceMessage;
			}
			
			if (sTransaction == null) {
				break;
			}

			// Counts characters of the decoded text, not file bytes.
			fMetrics.incFileNumBytesReceived(sTransaction.length());


			// Copied at once because the transaction reuses the same StringBuilder for its next
			// completed transaction.
			xmlinput = new String(sTransaction);
			xmlinput = extractAttributes(xmlinput);

			oSm = createMessage(xmlinput);

			nEndTime = System.currentTimeMillis();
			fMetrics.incFileProcessingTime(nEndTime-nStartTime);
			return oSm;

		}

		oLogger.info(MessageManager.getMessage("Filesy.Down"));

		return null;
	}
	/**
	 * Removes the Source= and Target= attributes from every TransactionPart tag where both sit
	 * inside the tag. Text after the closing quote of the Target value is kept. For example,
	 * "<TransactionPart Source='a' Target='b' Id='1'>" becomes "<TransactionPart  Id='1'>", with
	 * two spaces. If nothing was stripped, the input string itself is returned.
	 */
	public String extractAttributes(String xmlinput)
	{
		StringBuilder newxml = new StringBuilder(xmlinput.length());

		String sTp = "<TransactionPart ";
		boolean bStripped = false;

		int iFrom; int iTp; int iEnd; int iEndTarget;
		int iSource; 	int iTarget;
		iFrom = 0;
		iTp = 0;

		while (iTp!= -1)
		{
			iTp = xmlinput.indexOf(sTp, iFrom);
			if (iTp >= 0)
			{
				newxml.append(xmlinput.substring(iFrom,iTp+sTp.length()));
				iEnd = xmlinput.indexOf(">", iTp);
				iSource = xmlinput.indexOf("Source=", iTp);
				iTarget = xmlinput.indexOf("Target=", iTp);
				// Both attributes must sit before the tag's first ">"; otherwise the tag body is
				// copied unchanged.
				if (iSource > 0 && iSource < iEnd && iTarget > 0 && iTarget < iEnd)
				{
					// Only a single-quoted Target value is recognised, and all text from the tag
					// name to that quote is dropped, including any attribute written before
					// Source.
					iEndTarget = xmlinput.indexOf("'",iTarget + "Target='".length());
					newxml.append(xmlinput.substring(iEndTarget+1, iEnd));
					bStripped = true;
				}
				else
				{
					newxml.append(xmlinput.substring(iTp+sTp.length(), iEnd));
				}
				// The ">" is not appended here; iFrom points at it, so the next loop's leading
				// copy or the final tail copy supplies it.
				iFrom = iEnd;
			}
			else
			{
				newxml.append(xmlinput.substring(iFrom));
			}
		}

		if (bStripped)
			xmlinput = newxml.toString();

		return xmlinput;
	}


	/**
	 * "<E " does not match inside "<Event " because their third characters differ, so each pass
	 * handles its own tags.
	 */
	public String alterFileName(String xmlinput)
	{
		xmlinput = alterFileAttribute(xmlinput, "<Event ");
		xmlinput = alterFileAttribute(xmlinput, "<E ");

		return xmlinput;
	}
	/**
	 * Replaces everything from the tag name up to the closing quote of the File value with the
	 * fixed File attribute, keeping only what follows. For example, "<Event Id='1' File='a.dat'
	 * Seq='2'>" keeps " Seq='2'" and the ">", so Id='1' is lost. If no tag matched, the input
	 * string itself is returned.
	 */
	public String alterFileAttribute(String xmlinput, String sTp)
	{
		StringBuilder newxml = new StringBuilder(xmlinput.length());
		boolean bStripped = false;

		int iFrom; int iTp; int iEnd; int iFile; int iEndTarget;
		iFrom = 0;
		iTp = 0;

		while (iTp!= -1)
		{
			iTp = xmlinput.indexOf(sTp, iFrom);
			if (iTp >= 0)
			{
				newxml.append(xmlinput.substring(iFrom,iTp+sTp.length()));
				iEnd = xmlinput.indexOf(">", iTp);
				iFile = xmlinput.indexOf("File=", iTp);
				if (iFile > 0 && iFile < iEnd)
				{
					iEndTarget = xmlinput.indexOf("'",iFile + "File='".length());
					newxml.append(" File='JKEMPL' ");
					newxml.append(xmlinput.substring(iEndTarget+1, iEnd));
					bStripped = true;
				}
				else
				{
					newxml.append(xmlinput.substring(iTp+sTp.length(), iEnd));
				}
				iFrom = iEnd;
			}
			else
			{
				newxml.append(xmlinput.substring(iFrom));
			}
		}

		if (bStripped)
			xmlinput = newxml.toString();

		return xmlinput;
	}

	/**
	 * msgseq numbers the messages from 0, one per call. If encoding failed, the message is still
	 * returned, without a byte body.
	 */
	public SourceMessage createMessage(String xmlInput)
	{
		SourceMessage msg = new SourceMessage();
		try {
			byte[] b = xmlInput.getBytes("UTF-8");
			msg.setByteMessage(b);
		} catch (UnsupportedEncodingException e) {
			oLogger.error(MessageManager.getMessage("System.Stack", Define.stackTraceToString(e)));
		}
		msg.setSeq(msgseq++);
		msg.setNextMessage(false);
		msg.setTime(1);
		msg.setWaitTime(2);
		msg.setMsgStripped();
		return msg;
	}

	/**
	 * Commits through the transaction's channel and counts the commit; needs a successful init and
	 * no close since then.
	 */
	public void commit()
	{
		oTransaction.commitTransaction();
		fMetrics.incFileNumCommits();
	}

	/**
	 * Only logs and reports success; neither the transaction nor the channel is touched.
	 */
	public boolean rollback()
	{
		oLogger.info(MessageManager.getMessage("Filesy.Rollback"));
		return true;
	}
	/**
	 * After this, init must run again before receive or commit.
	 */
	public boolean close()
	{
		boolean bResult = true;

		oLogger.info(MessageManager.getMessage("Filesy.Closing"));
		oTransaction = null;
		return bResult;
	}

	/**
	 * The config must be a ConnectorFileConfig, or the cast throws. Fresh metrics are registered
	 * under the config's description and linked to the logger; the same object is returned and
	 * later passed into the transaction by init.
	 */
	public BaseMetricsConfig setConfig(BaseResourceConfig baseModel)
	{
		config = (ConnectorFileConfig) baseModel;
		this.repository = config.getFileDirectory();
		fMetrics = new ConnectorFileMetrics();
		fMetrics.registerMetrics(this.fMetrics, config.CtxDescription);
		fMetrics.setFileTimeStart(new Date());

		oLogger.setMetrics(fMetrics);

		return fMetrics;
	}

	public boolean getRestart()
	{
		return true;
	}
}
