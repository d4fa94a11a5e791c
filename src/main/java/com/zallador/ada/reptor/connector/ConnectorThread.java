/*
 * Runs one connector source on its own thread. It picks a broker, file or MQSeries runtime from
 * the resource configuration, connects with a bounded number of retries, and then loops receiving
 * buffers and assembling them into complete transactions. Assembled messages are queued on the
 * shared ConnectorMessages and the manager is notified. The thread then blocks until a listener
 * answers through EventNotification, and commits or rolls back the source accordingly. For
 * non-file sources, block headers in the byte stream choose the code page and payload length, and
 * partial headers or surplus bytes are carried across receives in fields. When stopped, rolled
 * back or out of retries, it polls JMX start/stop flags before trying again.
 */
package com.zallador.ada.reptor.connector;

import com.zallador.ada.reptor.binmessage.BinaryMessageInfo;
import com.zallador.ada.reptor.config.BaseMetricsConfig;
import com.zallador.ada.reptor.config.BaseResourceConfig;
import com.zallador.ada.reptor.config.ConnectorBrokerConfig;
import com.zallador.ada.reptor.config.ConnectorCommonConfigInterface;
import com.zallador.ada.reptor.config.ConnectorFileConfig;
import com.zallador.ada.reptor.config.ConnectorMqseriesConfig;
import com.zallador.ada.reptor.jmx.JMXStartStopInterface;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.source.Source;
import com.zallador.ada.reptor.source.SourceMessage;
import com.zallador.ada.reptor.source.SourceMessageBinary;
import com.zallador.ada.reptor.sqlclt.ArtEngineHelp;
import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.Dump;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Implements ConnectorEventListenerInterface so that the consumer of queued messages can hand back
 * a reply via EventNotification; the instance itself is the monitor for that handshake.
 */
public class ConnectorThread implements Runnable, ConnectorEventListenerInterface {
	private final static Logger logger = LogManager.getLogger(ConnectorThread.class);
	// Final variables
	private final String TRANSPART   = "</TransactionPart>";
	private final String TRANSEND    = "<TransactionEnd ";
	// ThreadVariables
	private BaseResourceConfig config=null;
	/**
	 * Lifecycle label (Created, Retry, Receive, Processing, Closing, Stopped) pushed to the
	 * metrics object and shown by toString.
	 */
	private String                   state="Created";
	private ConnectorManager         cManager=null;
	private ConnectorMessages        cMessages=null;
	/**
	 * Set by shutdown and by reply handling to end processSource's loop; run clears it again
	 * before waiting for a JMX restart.
	 */
	private boolean bShutdown = false;
	/**
	 * Text accumulated across the parts of one transaction; cleared once the complete message has
	 * been queued.
	 */
	private String sCompleteMessage=null;
	private Source source                  = null;
	private boolean  bInit                 = false;
	/**
	 * Remaining connection attempts, shared by initSource and run; iRetryCountParm holds the
	 * starting value so that a JMX start can restore it, and iRetryInterval is in milliseconds.
	 */
	private int    iRetryCount             = 0;
	private int    iRetryCountParm         = 0;
	private int    iRetryInterval          = 0;
	/**
	 * Last value of the runtime's getRestart; when false, run stops retrying and waits for a start
	 * request.
	 */
	private boolean bSourceRestart          = true;

	private ConnectorBrokerConfig brokerConfig = null;
	private ConnectorFileConfig fileConfig = null;
	private ConnectorMqseriesConfig mqsConfig = null;
	private SourceMessage sourceMessage = null;
	private boolean bDebug = true;
	private BaseMetricsConfig cMetrics = null;
	/**
	 * Set by EventNotification under this object's lock, so processSource does not wait when the
	 * listener answered before it began waiting.
	 */
	private boolean bNotified = false;
	private boolean bAutoStart = true;
	private boolean bRollBack = false;
	private String sCodePage = null;
	/**
	 * Parsing state for the block-header stream, kept between receives: the offset of the payload
	 * in the current buffer and the payload bytes still expected for the current block.
	 */
	private int  byteArrayOffset = 0;
	private int  bytePayLoadLength = 0;  //pay load in 211 header
	/**
	 * True when the next buffer must begin with a block header; false while the payload of a block
	 * is still spread across receives.
	 */
	private boolean startOfBlock = true;
	/**
	 * Filled when a buffer holds more than the current block's payload; the next loop iteration
	 * treats these bytes as a new buffer that starts with a header.
	 */
	private byte[] leftOverFromPreviousRead = null; //Store the data which wasn't read in previous call.
	/**
	 * Buffers shorter than a complete header (7 or 15 bytes) are parked here and prepended to the
	 * next receive.
	 */
	private byte[] savedPartialBlockHeader = null; //to handle the cross block situation.
	/**
	 * Concatenation of binary Adabas parts, kept until the part without a next message arrives.
	 */
	private byte[] savedPartialBinaryData = null;
	/**
	 * Message last returned by source.receive, reused as the carrier when leftover bytes are
	 * processed without a new receive.
	 */
	private SourceMessage previousMsg = null;
	private static final String uow_commit_string = "COMMIT";
	/**
	 * Marker written to the capture file after the last part of a non-Adabas message; encoded with
	 * the platform default charset.
	 */
	private static final byte uow_commit[] = uow_commit_string.getBytes();
	/**
	 * Seven-character block headers: ART241X is followed by a 4-byte code page and a 4-byte
	 * length, while the other two treat the rest of the buffer as payload. sIVPMSG is the
	 * seven-character start of an IVP message.
	 */
	private static final String s241HeaderX = "ART241X";
	private static final String s241HeaderE = "ART241E";
	private static final String s241HeaderM = "ART241M";
	private static final String sIVPMSG     = "ART=\"2.";
	private static final String sIVPMSG1LONG = "ART=\"2.1.1.1\" <ETBIVP Message/>";
	private static final String sIVPMSG2LONG = "ART=\"2.1.1.1\" <MQSIVP Message/>";
	/**
	 * Lazily built map from numeric code page to Java charset name, guarded by the static
	 * synchronized getCodepageName.
	 */
	private static Hashtable<Integer, String> codepageList = null;


	/**
	 * Stores the collaborators only; the source runtime is chosen later in run. Registering for
	 * "RC" events routes the listener's reply for each queued message to EventNotification.
	 */
	protected ConnectorThread(ConnectorManager manager,
			BaseResourceConfig   resourceConfig,
			ConnectorMessages    messages) {

		// Initialize connector thread
		config    = resourceConfig;
		cManager  = manager;
		cMessages = messages;

		messages.registerEventListener("RC", this);
	} // constructor

	/**
	 * Drives the lifecycle: configure, optionally wait for a JMX start, then alternate connecting
	 * and processing until retries run out or shutdown. Each pass of the outer loop consumes one
	 * retry after processSource returns, on top of those consumed by initSource. With a retry
	 * count setting of 2, iRetryCount starts at 3, so at most three connection attempts are made
	 * before the thread parks in waitForStartStop.
	 */
	public void run() {
		// Get configuration

		if (config instanceof ConnectorBrokerConfig) {
			configBroker();
		} else if (config instanceof ConnectorFileConfig) {
			configFile();
		} else if (config instanceof ConnectorMqseriesConfig) {
			configMQS();
		} else {
			// An unknown configuration type ends the thread at once, before any source is created.
			logger.error(MessageManager.getMessage("Source.Typeerr", new Object[] { config }));
			return;
		}

		// bDebug is decided once here, so later log level changes do not affect the debug dumps of
		// this thread.
		if (!logger.isDebugEnabled()) bDebug = false;
		
		// When auto start is off, nothing connects until a JMX start request arrives or the
		// manager shuts down.
		if (!bAutoStart) waitForStartStop();
		if (cManager.bShutdown) return;
		try {
			while (!bInit && iRetryCount>0 && !bShutdown) {
				// ETB connection
				initSource();
				processSource();
				iRetryCount--;
				// Asked after each processing pass; a false value sends the loop to the waiting
				// branch instead of retrying.
				bSourceRestart = ((ConnectorRuntimeInterface)source).getRestart();
				// Retries only if no JMX stop is pending, attempts remain, the source is down, no
				// shutdown was requested and the runtime allows restarts.
				if ((!userRequestedStop()) && iRetryCount>0 && !bInit && !bShutdown && bSourceRestart) {
					try {
						state="Retry";
						if (cMetrics!=null) cMetrics.setState(state);
						logger.info(MessageManager.getMessage("Source.Retry", new Object[] { iRetryCount }));
						Thread.sleep(iRetryInterval);
					} catch (Exception ex) {
						logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex)}));
					}
				} else {
					// After a rollback, a user stop or a refused restart, the flags are reset and
					// the thread parks until a JMX start restores iRetryCount, which lets the
					// while loop run again; a manager shutdown ends the thread instead.
					if (bRollBack || userRequestedStop() || (!bSourceRestart)) {
						logger.info(MessageManager.getMessage("Source.Wait"));
						bRollBack  = false;
						bShutdown  = false;
						bInit      = false;
						waitForStartStop();
						if (cManager.bShutdown) {
							logger.info(MessageManager.getMessage("Source.Down"));
							return;
						}
					} else {
						// Retries exhausted: the thread parks the same way, so the connector can
						// be restarted through JMX without restarting the process.
						if (iRetryCount<1 && !bShutdown) {
							logger.info(MessageManager.getMessage("Source.Retry0"));
							bRollBack  = false;
							bShutdown  = false;
							bInit      = false;
							waitForStartStop();
							if (cManager.bShutdown) {
								logger.info(MessageManager.getMessage("Source.Down"));
								return;
							}
						}
					}
				}
			}
			// while
		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex)}));
		}
		logger.info(MessageManager.getMessage("Source.Down"));
		// Finished - thread will go down.
	}

	/**
	 * Consumes complete transactions while connected. The getCompleteMessage variants queue each
	 * one; this thread then waits on itself until EventNotification supplies the listener's reply.
	 * That reply decides between a commit with an optional reply send, a rollback, or a stop.
	 * However the loop ends, the source is closed and the per-connection message references are
	 * dropped.
	 */
	private void processSource() throws Exception {
		while (bInit && !bShutdown) {
			SourceMessage received = null;
			// File sources deliver framed SourceMessages; other sources deliver raw byte streams
			// that need header and code page parsing.
			if (config instanceof ConnectorFileConfig) {
				received = getCompleteMessage();	
			} else {
				// We have one Receive - other exit through Shutdown
				received = getCompleteMessageDynamicCodepage();
			}
			// A null receive means the source failed or stopped; clearing bInit ends this loop and
			// lets run decide whether to retry.
			if (received == null) {
				// call from Source interface, to handle errors
				bInit = false;
				continue;
			}
			// Try to sync with Listener
			 synchronized (this) {
				 // If the listener already answered, sourceMessage already holds its reply and
				 // waiting would miss that notify. Otherwise the received message is parked here
				 // until EventNotification replaces it and calls notify.
				 if (!bNotified) {
					 sourceMessage = received;
					 try {
						 this.wait();
					 } catch (Exception ex) {}
				 }
				 bNotified = false;
			 }
			//End of Synchronization
			if (!bShutdown && sourceMessage.isTypeCommit()) {
				// Send commit to the Source
				source.commit();

				// only send back reply in the commit phase.
				byte [] baReply = sourceMessage.getReplyMsg();
				// The reply bytes, if any, are logged as a dump of at most 160 bytes and sent only
				// after a commit, never on rollback.
				if (baReply!=null) {
					String dumpMsg = Dump.dump("INITIALSTATE", baReply, 160);
					if (bDebug) logger.debug  (dumpMsg);
					source.send(baReply);
				}
			} else if (!bShutdown && sourceMessage.isTypeRollBack()) {
				// Send rollback to the Source
				source.rollback();
				// Rollback stops processing and sets bRollBack, so run parks for a JMX start
				// instead of reconnecting.
				bShutdown = true;
				bRollBack = true;
			} else {
				// Any other reply type, or a shutdown during the wait, ends processing.
				if (!bShutdown) bShutdown = true;
			}
		}
		// end of the Source
		state="Closing";
		// Metrics
		if (cMetrics!=null) cMetrics.setState(state);
		// Source
		source.close();
		// Cleared so that a new connection starts without the last reply or the carrier message of
		// the previous one.
		sourceMessage = null;
		previousMsg = null;
		state="Stopped";
		// Metrics
		if (cMetrics!=null) cMetrics.setState(state);
	}

	/**
	 * Reads the broker settings and creates the broker runtime; setConfig returns the metrics
	 * object that later receives state changes and start/stop requests.
	 */
	public void configBroker() {
		// Initialze the configuration
		brokerConfig = (ConnectorBrokerConfig) config;

		// Parameter setup
		bAutoStart    = new Boolean(brokerConfig.EtbAutoStart).booleanValue();
		// One is added to the configured count, so the setting counts retries beyond the first
		// attempt: "3" gives four attempts.
		iRetryCount    = Integer.parseInt(brokerConfig.getEtbRetryCount());
		iRetryCount++;
		iRetryCountParm = iRetryCount;

		// The last character of the interval setting is dropped and the rest is parsed as seconds;
		// "30s" becomes 30 and then 30000 ms.
		String sInterval = brokerConfig.getEtbRetryInterval().substring(0 ,
				brokerConfig.getEtbRetryInterval().length() -1);
		iRetryInterval = Integer.parseInt(sInterval);
		iRetryInterval = iRetryInterval * 1000;

		// Initialize the source
		source = new ConnectorBrokerRuntime();
		cMetrics = ((ConnectorRuntimeInterface) source).setConfig(brokerConfig);

	}

	/**
	 * The file source has no retry settings: iRetryCount goes from 0 to 1, which allows one
	 * connection attempt per start, and iRetryInterval stays 0.
	 */
	public void configFile() {
		iRetryCount++;
		iRetryCountParm = iRetryCount;

		fileConfig = (ConnectorFileConfig) config;

		// Parameter setup
		bAutoStart  = new Boolean(fileConfig.FileAutoStart).booleanValue();
		source = new ConnectorFileRuntime();
		//Set the source context in order for the target to selectively start the appropriate data.
		((ConnectorFileRuntime) source).setTargetName(cMessages.getTargetName()); 
		// Metrics
		cMetrics = ((ConnectorRuntimeInterface) source).setConfig(fileConfig);
	}

	/**
	 * Same setup as configBroker, using the MQSeries settings: attempts are the configured retries
	 * plus one, and the interval drops its last character before conversion to milliseconds.
	 */
	public void configMQS() {
		mqsConfig  = (ConnectorMqseriesConfig) config;
		// Parameter setup
		bAutoStart    = new Boolean(mqsConfig.MqsAutoStart).booleanValue();
		iRetryCount    = Integer.parseInt(mqsConfig.getMqsRetryCount());
		iRetryCount++;
		iRetryCountParm = iRetryCount;

		String sInterval = mqsConfig.getMqsRetryInterval().substring(0 ,
				mqsConfig.getMqsRetryInterval().length() -1);
		iRetryInterval = Integer.parseInt(sInterval);
		iRetryInterval = iRetryInterval * 1000;

		// Initialize the source
		source = new ConnectorMQSeriesRuntime();
		cMetrics = ((ConnectorRuntimeInterface) source).setConfig(mqsConfig);
	}

	/**
	 * Tries to connect until init succeeds, attempts run out or shutdown is set, sleeping
	 * iRetryInterval between failures but not after the last one. Each attempt consumes one retry,
	 * so success on the second of four attempts leaves iRetryCount at 2.
	 */
	private void initSource() {

		// Source initialization started
		source.startProcessing();

		while (!bInit && iRetryCount>0 && !bShutdown) {
			// ETB connection
			bInit = source.init(null, "RECEIVE", false);

			// correct the retry count
			iRetryCount--;

			// connection to server failed
			if (iRetryCount>0 && !bInit) {
				try {
					state="Retry";
					if (cMetrics!=null) cMetrics.setState(state);
					Thread.sleep(iRetryInterval);
				} catch (Exception ex) {}
			}
		}
		// end of the init
	}

	/**
	 * Builds one deliverable message from raw stream buffers. Each buffer comes either from the
	 * leftover bytes of the previous block or from a fresh receive. It is parsed by
	 * handleCodePageAndPrefixLength and copied to the capture file. Binary Adabas data is then
	 * returned at once, while text is appended to sCompleteMessage until it forms a whole
	 * transaction. Returns null only when source.receive does.
	 */
	private SourceMessage getCompleteMessageDynamicCodepage() throws Exception {

		SourceMessage msg       = null;
		boolean bNotComplete = true;
		boolean bIsMsgADA = false;
		byte[] oStreamData = null;
		int prefixBufferSize = 0;//init to 0

		while (bNotComplete) {
			state="Receive";
			if (cMetrics!=null) cMetrics.setState(state);

			// Surplus bytes past the previous block are processed before receiving again; they
			// must start with a new header, hence startOfBlock is reset.
			if (leftOverFromPreviousRead!=null) {
				oStreamData = leftOverFromPreviousRead;
				leftOverFromPreviousRead = null;
				startOfBlock = true;
				msg = previousMsg;
				msg.setMessageLength(oStreamData.length);
				msg.setByteMessage(oStreamData);
			} else {
				if (bDebug) logger.debug("Before calling source.receive()");
				msg = source.receive();

				if (msg == null) {
					if (bDebug) logger.debug("After calling source.receive() and receiving null msg");
					return null;
				} else{
					if (bDebug) logger.debug("After calling source.receive() and receiving some msg");
				}
			
				oStreamData = msg.getByteMessage();	
				// A zero-length message resets header parsing, so the next buffer is expected to
				// start with a block header.
				if (msg.getMessageLength() == 0) {
					startOfBlock = true;
				}
				previousMsg = msg;
			}
			state="Processing";
			if (cMetrics!=null) cMetrics.setState(state);

			if (oStreamData != null && oStreamData.length > 0) {
				// Header parsing runs until the stream is known to be binary. False means the
				// buffer was too short for a header and has been saved, so more data is received.
				if ((!bIsMsgADA) && (!handleCodePageAndPrefixLength(msg, oStreamData)))
				{
					continue;
				}
				if (msg.isMsgADA())
				{
					bIsMsgADA = true;
				}
				// Binary parts are dumped at debug level and concatenated. Only the part without a
				// next message is delivered, carrying the whole buffer, and the concatenation
				// buffer is then cleared.
				if (bIsMsgADA) {
					dumpBinaryAdabasMessage(oStreamData);//binary adabas
					if (msg.hasNextMessage()) {
						oStreamData = concatBinaryData(msg);
						continue;	
					}else 
					{
						oStreamData = concatBinaryData(msg);
						savedPartialBinaryData = null;
					}
					
					msg.setByteMessage(oStreamData);
					msg.setMsgADA(true);
				}
			} else {
				if (bDebug) logger.debug("DEBUG: no data in oStreamData");
			}
			
			// binary Adabas data is captured with a one byte prefix
			if (bIsMsgADA)
			{
				// Text buffers keep prefixBufferSize 0 when captured.
				prefixBufferSize = 1;
			}
			// For text, the capture receives the buffer as received, header included; for binary,
			// it receives the concatenation built so far.
			source.sendSourceCaptureFile(oStreamData,prefixBufferSize);			
			
			// The COMMIT marker follows the last part of each text message in the capture file.
			if (!msg.hasNextMessage() && (!msg.isMsgADA()))
			{
				source.sendSourceCaptureFile(uow_commit, prefixBufferSize);
			}
			
			//
			// Adabas messages - do a shortcut
			//
			if (msg.isMsgADA()) {
				// Queueing and notifying happen under the manager's lock, as at every other
				// delivery point in this class.
				synchronized (cManager) {
					cMessages.addMessagein  (msg);
					cManager.notifyImListener(cMessages);
				}
				return msg;
			}
			
			//
			// In case of non ADABAS Messages
			// Normal Processing continues here!
			//
			if (msg.hasNextMessage()) 
			{
				bNotComplete = true;
			}else 
				bNotComplete = false;
			
			// A zero-length part commits the source and marks the transaction ended, yet keeps the
			// loop receiving.
			if (msg.getMessageLength() == 0) {
				source.commit();
				msg.setEndTransaction(true);
				bNotComplete = true;
			} 
			// Without an explicit end, the text counts as complete only if it closes with a
			// TransactionEnd element (see isReallyComplete); messages flagged EAB count as
			// complete regardless.
			if (!msg.getEndTransaction()) {
				boolean bReally = isReallyComplete();
				if (msg.IsMsgEAB())
					bReally = true;
				if (!bReally) {
					bNotComplete = true;
				}
				else msg.setEndTransaction(true);
			}
			// Only a finished transaction with accumulated text is queued here; its text replaces
			// the message body, and the accumulator is reset for the next transaction.
			if (!bNotComplete && sCompleteMessage != null) {
				msg.setMessage     ( sCompleteMessage);
				msg.setMessageLength (sCompleteMessage.length());

				// Set the complete transaction
				synchronized (cManager) {
					cMessages.addMessagein  (msg);
					cManager.notifyImListener(cMessages);
				}
				sCompleteMessage = null;
			}
			if (!bNotComplete && msg.IsMsgEAB()) {
				synchronized (cManager) {
					cMessages.addMessagein  (msg);
					cManager.notifyImListener(cMessages);
				}
			}
			
		}

		return msg;

	}

	/**
	 * Appends the message's bytes to savedPartialBinaryData and returns it; the first part is
	 * copied rather than referenced. Parts of 100 and 50 bytes yield a 150-byte buffer. The caller
	 * clears the field after the last part.
	 */
	private byte[] concatBinaryData(SourceMessage msg) 
	{
		byte[] b = msg.getByteMessage();
		int leng = b.length;
		
		if (savedPartialBinaryData==null)
		{
			savedPartialBinaryData = new byte [leng];
			System.arraycopy(b, 0, savedPartialBinaryData, 0, leng);
			if (bDebug) logger.debug("DEBUG: saved binary message length "+leng+" into a temp buffer for concatenated later");
		}else {
			int leng2 = savedPartialBinaryData.length;
			int totalLeng = leng2+leng;
			byte [] temp = new byte [totalLeng];
			System.arraycopy(savedPartialBinaryData, 0, temp, 0, leng2);
			System.arraycopy(b, 0, temp, leng2, leng);
			savedPartialBinaryData = temp;
			if (bDebug) logger.debug("DEBUG: append binary message, length "+leng+" to previous binary data length "+leng2+", total length "+totalLeng);
		}
		return savedPartialBinaryData;
	}
	
	/**
	 * Prepends bytes saved from an earlier buffer that was too short, so a header split across
	 * receives is parsed whole; 5 saved bytes plus a 200-byte buffer give 205 bytes. The saved
	 * bytes are used only once.
	 */
	private byte[] getPreviousSavedPartialBlockHeader(byte[] buf) {
		
		if (savedPartialBlockHeader!=null){
			byte[] tempBuffer = new byte[savedPartialBlockHeader.length + buf.length];
			System.arraycopy(savedPartialBlockHeader, 0, tempBuffer, 0, savedPartialBlockHeader.length);
			System.arraycopy(buf, 0, tempBuffer, savedPartialBlockHeader.length, buf.length);
			if (bDebug) logger.debug("DEBUG: File Source: savedPartialBlockHeader.length '"+savedPartialBlockHeader.length+"', buf.length '"+buf.length+"' and total length '"+tempBuffer.length+"'");	    
			savedPartialBlockHeader = null;
			return tempBuffer;
		}else {
			return buf;
		}
	}
	
	/**
	 * Logs the buffer as a dump when dumping succeeds and then always throws, so callers never
	 * continue past an unrecognised buffer.
	 */
	private void dumpUnknownMessage(byte[] unknownMessage) throws Exception
	{
		String dumpMsg = null;
		try {
			dumpMsg =  Dump.dump("Unknown Message", unknownMessage, unknownMessage.length);
		}catch (Exception ex) {}
		if (dumpMsg != null)
		{
			logger.error(MessageManager.getMessage("Engine.Unknown", new Object[] { dumpMsg}));
		}
		throw new Exception("ERROR: The codepage of this source is not supported.");		
	}
	
	/**
	 * Debug-level dump of binary Adabas data; failures while dumping are ignored and nothing is
	 * thrown.
	 */
	private void dumpBinaryAdabasMessage(byte[] message) throws Exception
	{
		String dumpMsg = null;
		try {
			dumpMsg = Dump.dump("Binary Adabas Message", message, message.length);
		}catch (Exception ex) {}
		if (dumpMsg != null) logger.debug(MessageManager.getMessage("Engine.ReceiveMsg", new Object[] {dumpMsg}));		
	}
	
	/**
	 * Verifies that the buffer starts with one of the two IVP strings, decoded in the current code
	 * page, and returns the bytes after that string. If more than 15 bytes follow the string, the
	 * last 16 bytes of the buffer are dropped as well. With L as the string length, a buffer of
	 * L+20 bytes yields 4 bytes and one of L+10 yields 10. Buffers that fail the check go to
	 * dumpUnknownMessage, which throws.
	 */
	private byte[] checkIVPMessage(byte[] buf) throws Exception
	{
		byte [] ivpHeader = new byte [sIVPMSG1LONG.length()];
		if (buf.length>=sIVPMSG1LONG.length())
		{
			System.arraycopy(buf, 0, ivpHeader, 0, sIVPMSG1LONG.length());
			String sHeader = new String(ivpHeader, sCodePage);
			if (!sIVPMSG1LONG.equals(sHeader) 
					&& !sIVPMSG2LONG.equals(sHeader)
					) 
			{
				logger.error("ERROR: This is not correct IVP message."
						+ "The message should be either '"+sIVPMSG1LONG+"' or '"+sIVPMSG2LONG+"'.");
				dumpUnknownMessage(buf);
				return null;
			}else {
				int len = sIVPMSG1LONG.length();
				if (buf.length>sIVPMSG1LONG.length()+15) len += 16;
				byte[] temp = new byte [buf.length - len];
				System.arraycopy(buf, sIVPMSG1LONG.length(), temp, 0, buf.length-len);
				return temp;
			}
		}else {
			logger.error("ERROR: This is not correct IVP message because length is too short.");
			dumpUnknownMessage(buf);
			return null;
		}
	}
	
	/**
	 * Removes a leading NOSPRE prefix, compared case-insensitively after decoding the first six
	 * bytes as cp037 or UTF-8 depending on the first byte. The buffer is returned unchanged if it
	 * is shorter than six bytes, starts with any other byte, or does not begin with the prefix.
	 */
	private byte[] eatNOSPRE (byte[] inputBufferData) throws Exception
	  {
	    String s_nospre = "NOSPRE";
	    String t_CodePage = "cp037";
	    
	    if (inputBufferData.length < s_nospre.length())
	    {
	      return inputBufferData;
	    }
	    byte firstByte = inputBufferData[0];
	    switch(firstByte) {
	      case (byte) 0xD5: // N 
	        t_CodePage = "cp037";
	        break;
	      case (byte) 0x4E: //Utf8 N
	        t_CodePage = "utf8";
	        break;
	      default:
	        return inputBufferData;
	    }
	    byte[] t_str = new byte[s_nospre.length()];
	    System.arraycopy(inputBufferData, 0, t_str, 0, s_nospre.length());
	    String tNospre = new String(t_str,t_CodePage);
	    
	    if (tNospre.equalsIgnoreCase(s_nospre))
	    {
	      byte[] ret_str = new byte[inputBufferData.length - s_nospre.length()];
	      System.arraycopy(inputBufferData, s_nospre.length(), ret_str, 0, inputBufferData.length - s_nospre.length());
	      return ret_str;
	    }else {
	      return inputBufferData;
	    }
	    
	  }

	/**
	 * Strips the block header from a buffer, records the block's code page and payload length,
	 * decodes the payload and appends it to sCompleteMessage. When startOfBlock is false, the
	 * buffer is treated as pure continuation payload. Returns false only when the buffer is too
	 * short to hold a header, in which case it is kept for the next receive. Binary Adabas data
	 * returns true without decoding.
	 */
	private boolean handleCodePageAndPrefixLength(SourceMessage msg, byte[] inputBufferData) throws Exception
	{
		boolean foundData = false;
        while (!foundData && startOfBlock) {

            if (startOfBlock) {

                // Rebuilds a header split across receives before the length test.
                inputBufferData = getPreviousSavedPartialBlockHeader (inputBufferData);
                // Seven bytes are needed for the comparison with the header strings.
                if (inputBufferData.length < 7 )
                {
                	// the data must be incomplete. 
                	savedPartialBlockHeader = inputBufferData;
                	return false;
                }
                
                // The prefix is removed before the first byte selects the code page used to read
                // the header itself.
                inputBufferData = eatNOSPRE(inputBufferData);
                byte firstByte = inputBufferData[0];
                // The first byte picks the code page for the header: the two A values are for
                // text, and the two U values also mark the message as EAB. Any other byte ends in
                // dumpUnknownMessage, which throws.
                switch(firstByte) {
                    case (byte) 0x41: // A
                        sCodePage = "utf8";        
                        byteArrayOffset = 0;
                        break;
                    case (byte) 0xC1: // A    -> cp037
                        sCodePage = "cp037";        
                        byteArrayOffset = 0;
                        break;

                    case (byte) 0x55: // U
                      sCodePage = "utf8";        
                      byteArrayOffset = 0;
                      msg.setbMsgEAB(true);
                      break;

                    case (byte) 0xE4: // U    -> cp037
                      sCodePage = "cp037";        
                      byteArrayOffset = 0;
                      msg.setbMsgEAB(true);
                      break;

                    default:
                      dumpUnknownMessage(inputBufferData);                    
                        break;
                    };
                
                byte[] header = new byte[7];
                System.arraycopy(inputBufferData, 0, header, 0, 7);
                String sHeader = new String(header, sCodePage);
                // An IVP buffer is checked and stripped, and the loop re-parses what remains as a
                // new block.
                if (sIVPMSG.equals(sHeader)) {
                	inputBufferData = checkIVPMessage(inputBufferData);
                	//try to get next message
                	continue;
                }else if (s241HeaderM.equals(sHeader) || s241HeaderE.equals(sHeader)) {
                    // ART241M and ART241E carry no length field, so all bytes after the 7-byte
                    // header are the payload of this block.
                    byteArrayOffset = 7;
                    bytePayLoadLength = inputBufferData.length - byteArrayOffset;
                    foundData = true; 
                    // for the ETB mirror image when there is only one message for the MQS source
                } else if (s241HeaderX.equals(sHeader)) {
                    // ART241X needs its full 15-byte header; a shorter buffer is saved for the
                    // next receive.
                    if (inputBufferData.length < 15 )
                    {
                    	// the data must be incomplete. 
                    	savedPartialBlockHeader = inputBufferData;
                    	return false;
                    }
                    
                    //header length 15
                    byte[] codePageBytes = new byte[4];
                    byte[] lengthBytes = new byte[4];

                    try {
                    	System.arraycopy(inputBufferData, 7, codePageBytes, 0, 4);
                    	System.arraycopy(inputBufferData, 11, lengthBytes, 0, 4);
                	} catch (Exception ex) {
                    	logger.error("ERROR: inputBufferData.length '"+inputBufferData.length+"'");
                    	logger.error("ERROR: lengthBytes.length '"+lengthBytes.length+"'");
                    	ex.printStackTrace();
                    }
                    
                    // Both fields are big-endian 32-bit integers: the code page at bytes 7 to 10
                    // and the payload length at bytes 11 to 14. Length bytes 00 00 01 00 give a
                    // 256-byte payload.
                    int codePageValue = ((codePageBytes[0] & 0xFF) << 24) |
                                ((codePageBytes[1] & 0xFF) << 16) |
                                ((codePageBytes[2] & 0xFF) << 8) |
                                (codePageBytes[3] & 0xFF);
                    bytePayLoadLength = ((lengthBytes[0] & 0xFF) << 24) |
                            ((lengthBytes[1] & 0xFF) << 16) |
                            ((lengthBytes[2] & 0xFF) << 8) |
                            (lengthBytes[3] & 0xFF);                       
                    byteArrayOffset = 15;
                    // getCodepageName maps 0 to 37 and unknown values to cp037.
                    sCodePage = getCodepageName(codePageValue);
                    if (sCodePage==null)
                    {
                    	throw new Exception ("ERROR: Can not understand code page '"+codePageValue+"'");
                    }
                    foundData = true; 
                } else {
                	// A buffer with no known header whose first byte is 0xE4 is taken as binary
                	// Adabas data of unknown length and passed on undecoded; anything else is
                	// dumped and rejected.
                	if (isBinaryData(inputBufferData))
                	{
                		//if it is the binary data, we don't know the length
                		msg.setMsgADA(true);
                		msg.setbMsgEAB(false);
                        return true;	
                	}else {
                        logger.error("ERROR: Can not find expected token 'ART241X, ART241M, ART241E or ART=\"2.1.1.1\"");
                        dumpUnknownMessage(inputBufferData);
                	}
                } 
                // The header is consumed; until the payload is used up, the following buffers are
                // treated as continuation payload.
                startOfBlock = false;
            }
        }

        try {
        // This will not support the case that a header misses part of bytes.
        // For example, set header length as 10 bytes, but an UWE target only send 9 bytes for one block which is not allowed in ETB

                byte[] newByteArray = null;
                // With a 256-byte payload and a 15-byte header, three cases follow. A 311-byte
                // buffer leaves 296 bytes, so 40 surplus bytes go to leftOverFromPreviousRead and
                // 256 are decoded. A 271-byte buffer decodes exactly 256 and expects a new header
                // next. A 115-byte buffer decodes 100 and leaves 156 to come from the following
                // buffers.
                int realBufferLength = inputBufferData.length - byteArrayOffset;
                if (bDebug) logger.debug("DEBUG: File Source, realBufferLength '"+realBufferLength+"'");

                if (realBufferLength < 0) {
                    // This shouldn't happen but in case it does
                    throw new ConnectorFileException ("Internal Error: oStreamData.length '"+inputBufferData.length+"' less than byteArrayOffset '"+byteArrayOffset+"'");
                } else if (realBufferLength > bytePayLoadLength) {
                	int extraByteLength = realBufferLength - bytePayLoadLength;
                    leftOverFromPreviousRead = new byte[extraByteLength];
                    int skipByteLength = byteArrayOffset+bytePayLoadLength;
                    if (bDebug) logger.debug("DEBUG: File Source, skip first '"+skipByteLength+"' and copy '"+extraByteLength+"' to leftOverFromPreviousRead");
                    System.arraycopy(inputBufferData, skipByteLength, leftOverFromPreviousRead, 0, extraByteLength);
                 //for this, if customers did not put the block header at the start of the block which will cause a problem for us. 
                    realBufferLength = bytePayLoadLength;
                    // Zeroing the remaining length means the surplus must be parsed as a new
                    // block.
                    bytePayLoadLength = 0;//this header is depleted.
                } else if (realBufferLength == bytePayLoadLength){
                    //nothing more to be done. Mark this buffer as a start of new block.
                    startOfBlock = true;
                    if (bDebug) logger.debug("DEBUG: realBufferLength equals to bytePayLoadLength.");
                } else {
                	bytePayLoadLength = bytePayLoadLength - realBufferLength;
                	if (bDebug) logger.debug("DEBUG: File Source, still have pay load to be read '"+bytePayLoadLength+"' at the next block");
                }
                
                if (realBufferLength > 0) {
                    newByteArray = new byte[realBufferLength];
                    System.arraycopy(inputBufferData, byteArrayOffset, newByteArray, 0, realBufferLength);
                    if (bDebug) logger.debug("DEBUG: File Source, skip first '"+byteArrayOffset+"' bytes and copy '"+realBufferLength+"' to new Byte Buffer");
                    // The offset is reset so that continuation buffers are copied from their first
                    // byte.
                    byteArrayOffset = 0;//depleted byteArrayOffset after copy the data.
                } else {
                    newByteArray = null;            	
                }
                
                if (newByteArray != null && newByteArray.length > 0) {
                	// Decoded with the code page from this block's header, so each block may use a
                	// different encoding.
                	String sTemp = new String (newByteArray, sCodePage);
             	    appendStringMessage(sTemp);
                }
        } catch (Exception ex) {
            // Any failure while splitting or decoding is printed, and the buffer still counts as
            // handled.
            ex.printStackTrace();
        }
		
		return true;
	}
	
	/**
	 * Only the first byte is tested; the array must be non-empty, which the 7-byte minimum in the
	 * caller ensures.
	 */
	private boolean isBinaryData(byte[] barray) 
	{
		byte firstByte = barray[0];
		if (((byte) 0xE4 == firstByte))
		{
			return true;
		}
		return false;
	}
	
    /**
     * Class-wide and synchronized, so the lazy table build happens once even with several
     * connector threads. Never returns null: 0 is read as 37, and unmapped values fall back to
     * cp037 after a debug log; for example, 4091 returns utf8 and 500 returns cp037.
     */
    public static synchronized String getCodepageName(int codepageValue) {

        if (codepageList == null) {
            codepageList = new Hashtable<Integer, String>();
            codepageList.put(37, "cp037");
            codepageList.put(4091, "utf8");
            codepageList.put(4095, "UnicodeBigUnmarked");
            codepageList.put(813, "ISO8859_7");
            codepageList.put(912, "ISO8859_2");
            codepageList.put(915, "ISO8859_5");
            codepageList.put(920, "ISO8859_9");
            codepageList.put(922, "cp922");
            codepageList.put(923, "ISO8859_15");
            codepageList.put(1006, "cp1006");
            codepageList.put(1256, "cp1256");
            codepageList.put(424, "cp424");
            codepageList.put(1112, "cp1112");
            codepageList.put(1140, "cp1140");
        }
        if (codepageValue == 0) codepageValue = 37; // 0 means the default code page 37
        
        String name = codepageList.get (codepageValue);
        if (name == null) {
            // default back to 37
            logger.debug(MessageManager.getMessage("Engine.UnknownCP", new Object[] { codepageValue}));
            name = "cp037";
        }
        
        return name;
    }	

	/**
	 * Framed reception used for file sources. Text parts are appended to sCompleteMessage until
	 * the transaction is complete, while binary parts are queued as soon as their last part
	 * arrives. A binary message that carries text and is not aimed at an Adabas target is split in
	 * two. The binary part goes on with its text cleared, and a synthetic message holding that
	 * text as UTF-8 bytes is processed in the next iteration.
	 */
	private SourceMessage getCompleteMessage() throws UnsupportedEncodingException {

		SourceMessage msg       = null;
		boolean bNotComplete = true;
		boolean bNoSaveMessage = false;
		SourceMessage savedMessage = null;
		while (bNotComplete) {
			state="Receive";
			if (cMetrics!=null) cMetrics.setState(state);
			// A pending converted message is handled before receiving again, so it directly
			// follows its binary original.
			if (savedMessage != null) {
				msg = savedMessage;
				savedMessage = null;
			} else {
				msg = source.receive();
				if (bDebug) {
					StringBuilder sb1 = new StringBuilder();
					sb1.append("DEBUG: ConnectorThread.java:getCompleteMessage() receive msg, type = ");
					if (msg instanceof SourceMessageBinary) {
						sb1.append("SourceMessageBinary");
					} else {
						sb1.append("SourceMessage");
					}
					sb1.append(", msg:").append(msg);
					logger.debug  (sb1.toString());
				}
				// if the msg is for Adabas target, we won't convert the binary stream to Utf8 so it will be binary stream
				bNoSaveMessage = false;
				if (msg instanceof SourceMessageBinary) {
					SourceMessageBinary bmsg = (SourceMessageBinary) msg;
					BinaryMessageInfo msgInfo = bmsg.getBinaryMsgInfo();
					if (msgInfo != null) {
						if (msgInfo.IsAdabasTarget()) bNoSaveMessage = true;
					}
				}
				if (msg instanceof SourceMessageBinary && msg.getMessage()!=null && !bNoSaveMessage) {
					savedMessage = new SourceMessage();
					// Convert the message into anohter message
					byte [] byteMessage = null;
					byteMessage = msg.getMessage().getBytes("UTF-8");
					savedMessage.setByteMessage (byteMessage);
					savedMessage.setMessageLength(byteMessage.length);
					// The synthetic message gets the next sequence number and is marked as having
					// no further part.
					savedMessage.setSeq         (msg.getSeq()+1);
					savedMessage.setNextMessage (false);
					savedMessage.setTime        (1);
					savedMessage.setWaitTime    (2);
					savedMessage.setMsgStripped ();
					// the message is converted, but set the message to null for the
					// Binary Save
					msg.setMessage (null);
				}
			}
			state="Processing";
			if (cMetrics!=null) cMetrics.setState(state);
			// End of Processing handling
			if (msg == null) {
				return null;
			}
			bNotComplete = msg.hasNextMessage();
			// Every received message, binary or text, passes through ArtEngineHelp.processMessage
			// before assembly.
			ArtEngineHelp.processMessage(source, msg);
			// Take care about binary messages
			if (msg instanceof SourceMessageBinary) {
				// binary messages must be passed on here
			} else {
				// String messages are handled as usual
				if (msg.getMessage()!=null) {
					appendCompleteMessage(msg);
				} else {
					// A text message without text commits the source and marks the transaction
					// ended while reception continues.
					source.commit();
					msg.setEndTransaction(true);
					bNotComplete = true;
				}
				if (!msg.getEndTransaction()) {
					boolean bReally = isReallyComplete();
					if (!bReally) {
						bNotComplete = true;
					}
					else msg.setEndTransaction(true);
				}
			}
			// For text, the message body is replaced by the assembled transaction; binary messages
			// are queued as received.
			if (!bNotComplete) {
				if (msg instanceof SourceMessageBinary) {
					// do nothing
				} else {
					msg.setMessage     ( sCompleteMessage);
					msg.setMessageLength (sCompleteMessage.length());
				}
				// Set the complete transaction
				synchronized (cManager) {
					cMessages.addMessagein  (msg);
					cManager.notifyImListener(cMessages);
				}
				sCompleteMessage = null;
			}
			// if Binary Message, this will let the system know that data must be stored
			// in the file as well.
			if (savedMessage != null) {
				// this is the case in which we have to write a binary message
				bNotComplete = true;
			}

		}
		// end of return msg 
		return msg;    
	}
	
	/**
	 * Called from another thread. It sets the flag checked by every loop, stops the source
	 * runtime, and wakes processSource if it is waiting for a reply. It passes null, so
	 * sourceMessage is left unchanged.
	 */
	public void shutdown() {
		bShutdown=true;
		try {
			source.stopProcessing();
			if (logger.isDebugEnabled()) logger.debug("DEBUG: thread "+config.getDescription()+", "+super.toString()+" is going down ...");
			EventNotification ("RC", null);

		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex)}));
		}
	}

	public String toString() {
		String sSuper = super.toString();
		return sSuper+"\n State: "+state;
	}

	/**
	 * Listener side of the handshake in processSource, all under this object's lock. It stores the
	 * reply taken from getMessageCR when messages is given, sets bNotified and wakes the waiting
	 * thread.
	 */
	public void EventNotification(String type, ConnectorMessages messages) {
		synchronized (this) {
			try {
				if (messages!=null) sourceMessage = messages.getMessageCR();
				bNotified = true;
				this.notify();
			} catch (Exception ex) {
				logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex)}));
			}
		}
	}

	/**
	 * Accumulates the decoded block payloads of the stream path; appendCompleteMessage does the
	 * same for whole text parts in the file path.
	 */
	private void appendStringMessage (String str) {
		if (sCompleteMessage == null) {
			sCompleteMessage = new String (str);
		} else {
			sCompleteMessage = sCompleteMessage.concat(str);
		}
	}
	
	private void appendCompleteMessage(SourceMessage smsg) {
		if (sCompleteMessage == null) {
			sCompleteMessage = new String (smsg.getMessage());
		} else {
			sCompleteMessage = sCompleteMessage.concat  (smsg.getMessage());
		}
	}

	/**
	 * Polls every 4 seconds until a JMX start request arrives or this connector or the manager is
	 * shut down. A start restores iRetryCount to its configured value and refreshes the target
	 * name. It also clears both the start and stop flags, so a stale stop does not end the next
	 * run at once. Without a JMXStartStopInterface metrics object, only a shutdown ends the wait.
	 */
	private void waitForStartStop() {
		boolean bLoop = true;
		if (bShutdown || cManager.bShutdown) return;
		while (bLoop) {
			try {
				if (bDebug) logger.debug("DEBUG: Waiting for Start Operation: "+bShutdown);
				// Start or Stop Operatin?
				if (cMetrics instanceof JMXStartStopInterface) {
					JMXStartStopInterface bMetrics = (JMXStartStopInterface) cMetrics;
					boolean bStart = bMetrics.obtainOperationStart();
					boolean bStop  = bMetrics.obtainOperationStop ();
					if (bDebug) logger.debug("DEBUG: Metrics Start Option : "+bStart);
					if (bDebug) logger.debug("DEBUG: Metrics Stop  Option : "+bStop );
					if (bStart) {
						// Reset the amount of retries
						iRetryCount       = iRetryCountParm;
						// make sure to reset the start/stop option
						bMetrics.resetOperationStart();
						bMetrics.resetOperationStop();
						// Run init again
						if (config instanceof ConnectorCommonConfigInterface) {
							String target = ((ConnectorCommonConfigInterface)config).getTarget();
							cMessages.setTargetName(target);
						}
						return;
					}
				}
				// Check but should shutdown
				if (bShutdown || cManager.bShutdown) return;
				Thread.sleep(4000);
			} catch (Exception ex) {
				logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex)}));
			}
		}

	}

	/**
	 * Reports the JMX stop flag without clearing it. It returns false when a shutdown is already
	 * under way, when metrics has no start/stop interface, or when reading the flags throws.
	 */
	private boolean userRequestedStop() {
		if (bShutdown)
			return false;
		try {
			if (cMetrics instanceof JMXStartStopInterface) {
				JMXStartStopInterface bMetrics =
					(JMXStartStopInterface) cMetrics;
				boolean bStart = bMetrics.obtainOperationStart();
				boolean bStop  = bMetrics.obtainOperationStop ();
				if (bDebug)
					logger.debug(
							"DEBUG: UserRequest Metrics Start Option : "
							+bStart);
				if (bDebug)
					logger.debug(
							"DEBUG: UserRequest Metrics Stop  Option : "
							+bStop );
				return bStop;
			}
		} catch (Exception ex) {
			return false;
		}
		return false;
	}

	/**
	 * Expects sCompleteMessage to be set. Returns true only if the text ends with
	 * </TransactionPart> and the nearest '<' before that tag, outside single-quoted text, begins
	 * "<TransactionEnd ". The scan walks back at most 164 characters and stops before index 0,
	 * giving false if no '<' is met. For ...<TransactionEnd a='<'/></TransactionPart>, the quoted
	 * '<' is skipped and the result is true.
	 */
	private boolean isReallyComplete() {
		int idx1 = sCompleteMessage.length() - TRANSPART.length() -1;
		int idx2 = 164; // limit of characters to scan back
		boolean bLoop = true;
		boolean bQuote= false;
		boolean bReal = false;
		// check if the complete message ends with the TransactionPart element
		if (sCompleteMessage.endsWith(TRANSPART)) {
			// loop through the request from the end, 164 characters max
			while (idx1 != 0 && idx2 != 0 && bLoop) {
				char sChar = sCompleteMessage.charAt(idx1);
				// we are currently not in a quoted string
				if (!bQuote && sChar=='<') {
					// check the next X bytes is TransactionEnd?
					String sElement = sCompleteMessage.substring(idx1,idx1+TRANSEND.length());
					if (sElement.equals(TRANSEND)) {
						bReal = true;
					}
					bLoop = false;
				} else {
					// check if we are in a quoted string
					if (sChar == '\'') {
						if (!bQuote) bQuote=true;
						else bQuote=false;
					}
				}
				idx1--;
				idx2--;
			}
		}
		return bReal;
	}
	



} // ConnectorThread
