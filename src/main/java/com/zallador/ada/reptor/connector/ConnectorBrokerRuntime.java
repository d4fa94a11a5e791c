/*
 * Connects a replication source to a message broker. setConfig reads the connection settings and
 * registers metrics, and init logs on and registers the input service. receive hands out messages,
 * and each one is then settled by commit or rollback. send pushes a byte array to the output
 * service in chunks, using its own short-lived session, and close deregisters and logs off. Each
 * public call checks the single-conversation-mode flag in config and branches: normal mode, or a
 * mode where the session is first switched through a command-service request. With a prefetch
 * count, receive starts run() on a background thread that fills vSource and vUow, and the two
 * sides hand off through wait/notify on this object.
 */
package com.zallador.ada.reptor.connector;

import com.zallador.ada.reptor.config.BaseMetricsConfig;
import com.zallador.ada.reptor.config.BaseResourceConfig;
import com.zallador.ada.reptor.config.ConnectorBrokerConfig;
import com.zallador.ada.reptor.config.ConnectorBrokerGlobalConfig;
import com.zallador.ada.reptor.config.ConnectorBrokerMetrics;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.source.Source;
import com.zallador.ada.reptor.source.SourceMessage;
import com.zallador.ada.reptor.util.Define;
import com.zallador.entirex.aci.Broker;
import com.zallador.entirex.aci.BrokerException;
import com.zallador.entirex.aci.BrokerMessage;
import com.zallador.entirex.aci.BrokerService;
import com.zallador.entirex.aci.UnitofWork;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;


/**
 * Source subclass that is also the prefetch Runnable; run() is only started from the receive paths
 * when numPrefetch is above zero. setConfig must run before any other method, since almost all of
 * them read config and bMetrics.
 */
public class ConnectorBrokerRuntime extends Source implements Runnable, ConnectorRuntimeInterface{

	private static final Logger logger = LogManager.getLogger(ConnectorBrokerRuntime.class); 

    private static final String UNKNOWN = "Unknown";

	/**
	 * Receive-side session, created on the first init and reused by later inits; close disconnects
	 * it but never sets it back to null.
	 */
	private Broker broker = null;

	private BrokerService service = null;

	/**
	 * Set to true only after service.register() succeeds, so close deregisters only a service that
	 * was registered. The fatal-error branches clear it, and close then skips the deregister.
	 */
	private boolean doDeregister = false;

	/**
	 * Unit of work whose message the caller is holding. Receive sets it; commit, rollback and
	 * close clear it.
	 */
	private UnitofWork uow = null;

	/**
	 * Writer handed to Broker.setTrace; setBrokerTrace replaces it, and turning tracing off closes
	 * it.
	 */
	private PrintWriter pw = null;

	/**
	 * Cleared after a logon failure, so that errors raised by close's own cleanup are not logged
	 * on top of the logon error.
	 */
	private boolean bPrintErrorMessage = true;

	/**
	 * Starts at 1, rises on each successful init and falls in close; while it is 0, setBrokerTrace
	 * does nothing.
	 */
	private int count = 1;

	private String traceFileName = null;

	private String traceLevel = null; 


	private String captureFileName = null;

	private Thread thread = null;

	/**
	 * Largest number of messages the prefetch thread queues ahead of the consumer; 0 means no
	 * prefetch thread. The single-conversation init forces it to 0.
	 */
	private int numPrefetch = 0;

	/**
	 * Parallel queues: vUow.get(i) is the unit of work of vSource.get(i), so entries are always
	 * added and removed in pairs.
	 */
	private Vector<SourceMessage> vSource = new Vector<SourceMessage>(40);

	private Vector<UnitofWork> vUow = new Vector<UnitofWork>(40);

	/**
	 * Units of work the consumer committed while prefetch was running. commitQueuedUows commits
	 * them later, on the receiving thread or from close.
	 */
	private Vector<UnitofWork> vUow2Commit = new Vector<UnitofWork>(40);

	/**
	 * Number of messages the prefetch thread has queued; once it is above 0, commit defers to
	 * vUow2Commit instead of committing directly.
	 */
	private int nRecv = 0;

	/**
	 * Set when a receive error is not ignored. The consumer then gets null once the queue is
	 * empty; init resets it.
	 */
	private boolean fatalError = false;

	private ConnectorBrokerConfig config = null;

	private String sServiceOut = null;

	private String sServiceIn = null;

	private boolean bDebug = false;

	private String sHostPort = null;

	private String sWaitTime = null;

	/**
	 * Largest receive length set on the service, and also the chunk size send uses; setConfig
	 * overwrites the default.
	 */
	private int iReceiveLen = 32767;

	private ConnectorBrokerMetrics bMetrics = null;

	private boolean bSecure = false;

	/**
	 * Set by rollback; every receive loop stops on it until the next init clears it.
	 */
	private boolean bRollBack = false;



	/**
	 * Cleared when a queued commit fails; getRestart reports the value and resets it.
	 */
	private boolean bSourceRestart = true;

	/**
	 * Class, server and service parts of sServiceIn, split in setConfig; getSCMByteArray writes
	 * them into the command request.
	 */
	private String sInClass = null;
	private String sInServer = null;
	private String sInService = null;

	/**
	 * Gates most timing and count metrics on the receive paths; send always updates its metrics.
	 */
	public boolean bCollectMetrics = true;

	/**
	 * True only while rollback is backing out, so a receive loop running at the same time stops
	 * instead of reading on.
	 */
	private boolean bBackout = false;

	/**
	 * False when the last unit of work status was RECV_ONLY or RECV_LAST, and true otherwise; it
	 * is copied into each SourceMessage.
	 */
	private boolean nextMessage = false;

	/**
	 * Header values for the single-conversation command request built in getSCMByteArray, and the
	 * fixed reply length set for that request.
	 */
	private static final short CIS_VERSION_V8 = 8;

	private static final short RECEIVE_LENGTH_CIS_V6 = 94;

	private static final short OBJECT_TYPE_SERVICE = 6;

	private static final short CMD_SINGLE_CONVERSATION_MODE = 40; 

	private static final short OPT_MSG = 1; 

	private static final String BLANK_STRING_LEN16 = "                ";
	private static final String UNIQUE_ID = "0000000000000000000000000000";
	private static final String COMMAND_SERVICE_NAME = "SAG/ETBCIS/CMD";


	/**
	 * Registers the source under the name "Broker". bDebug caches the debug level once here, so
	 * later changes to the log level do not turn the debug output on or off.
	 */
	public ConnectorBrokerRuntime() {
		super("Broker");

		if (logger.isDebugEnabled()) { bDebug = true; };
	}



	/**
	 * Returns the metrics object it registers. Integer.parseInt throws on a non-numeric receive
	 * length or prefetch count. new Boolean(text) is true only for "true" in any case.
	 */
	public BaseMetricsConfig setConfig(BaseResourceConfig resourceConfig) {
		config = (ConnectorBrokerConfig)resourceConfig;

		sServiceIn  = config.getEtbServiceIn();
		sServiceOut = config.getEtbServiceOut();

		sHostPort = config.getEtbId();
		sWaitTime = config.getEtbWaittime();
		iReceiveLen = Integer.parseInt(config.getEtbReceiveLength());
		numPrefetch = Integer.parseInt(config.getEtbPreFetchCount());
		bSecure = new Boolean(config.getEtbSecurity()).booleanValue();

		// Trace file and trace level come from the global broker config, not from this resource's
		// config.
		traceFileName = new ConnectorBrokerGlobalConfig().getEtbTraceFile();
		traceLevel    = new ConnectorBrokerGlobalConfig().getEtbTraceLevel();

		captureFileName = config.getEtbCaptureFile();

		if (sServiceIn==null  || sServiceIn.length()==0)  { sServiceIn  = "CLASS/SERVER/SERVICE1"; }
		if (sServiceOut==null || sServiceOut.length()==0) { sServiceOut = "CLASS/SERVER/SERVICE2"; }
		// A leading $USERNAME is replaced before the split, so class, server and service carry the user name.
		if (sServiceIn.startsWith("$USERNAME")) { sServiceIn = System.getProperty("user.name").toUpperCase() + sServiceIn.substring(9); }
		// Splits the input service name at the first two slashes. For example, "CLS/SRV/SVC1"
		// gives iEnd 3 and sInClass "CLS", then iStrt 4 and iEnd 7, giving sInServer "SRV" and
		// sInService "SVC1". Without slashes, these fields stay null.
		int iStrt = 0;
		int iEnd = 0;
		iEnd = sServiceIn.indexOf("/");
		if (iEnd>0) { sInClass = sServiceIn.substring(iStrt, iEnd); }
		iStrt = iEnd+1;
		iEnd = sServiceIn.indexOf("/", iStrt);
		if (iEnd>0) { 
			sInServer = sServiceIn.substring(iStrt, iEnd);
			sInService = sServiceIn.substring(iEnd+1);
		}
		if (sHostPort==null  || sHostPort.length()==0)  { sHostPort = "Localhost:1971"; }

		// A new metrics object is created and registered on every setConfig call; the broker id
		// and start time are recorded in it.
		bMetrics = new ConnectorBrokerMetrics();
		bMetrics.registerMetrics(bMetrics, config.CtxDescription);
		bMetrics.setBrkId(sHostPort);
		bMetrics.setBrkTimeStart(new Date());

		return bMetrics;
	}

	/**
	 * A trace level of 0 turns tracing off and closes the writer. Any other level opens fname for
	 * appending with auto-flush. The new writer is installed before the old one is closed, so the
	 * library never holds a closed writer. If the file cannot be opened, the previous writer stays
	 * in place.
	 */
	public void setBrokerTrace(int tra, String fname) {
		if (count == 0) { return; }
		if (tra == 0)   {
			Broker.setTrace(tra);
			if (pw != null)
			{
				try { pw.flush(); pw.close(); } catch (Exception e) {};
				pw = null;
			}
			return;
		}

		PrintWriter oldPw = pw;
		try {
			pw = new PrintWriter(
					new FileWriter(fname, true),
					true);
		} catch (Exception exx) {
			logger.error(MessageManager.getMessage("Broker.Trcopenerr", new Object [] {fname}));
			return;
		}
		logger.info(MessageManager.getMessage("Broker.Trclevel", new Object [] {Integer.valueOf(tra), fname}));

		Broker.setTrace(tra, pw);
		if (oldPw != null) { oldPw.close(); }
	}


	/**
	 * Resets the receive state and resolves the identity placeholders. It then logs on, registers
	 * sServiceIn and sets the wait time and receive length. Returns true only when all of this
	 * succeeds. Only BrokerException is caught: it is logged, recorded in the metrics, and close()
	 * is called. A non-numeric compression setting throws out of init.
	 */
	public boolean init(String serviceNamex, String transmit, boolean testMode) {
		if(new Boolean(config.getEtbSingleConversationMode())) {
			return initWithSingleConversationMode(serviceNamex, transmit, testMode);
		}

		boolean bResult = false;

		String userName = null;
		String tokenName = null;
		String password = null;

		fatalError = false;
		bRollBack = false;
		uow = null;
		vSource.clear();
		vUow.clear();
		vUow2Commit.clear();

		userName  = config.getEtbUserid();
		tokenName = config.getEtbToken();
		password = config.getEtbPassword();

		try {
			// getUseridToken catches its own exceptions, so this catch only guards against
			// anything it lets through; any failure leaves the configured values in place.
			String [] sIdent = getUseridToken(userName, tokenName);
			userName = sIdent [0];
			tokenName = sIdent [1];
		}
		catch (Exception ex) {
			logger.error(MessageManager.getMessage("Broker.Stack", new Object [] {Define.stackTraceToString(ex)}));
		}

		if (traceFileName!=null && traceFileName.length()>0 && traceLevel!=null && traceLevel.length()>0) {
			setBrokerTrace(Integer.parseInt(traceLevel), traceFileName);
		}

		try
		{
			doDeregister = false;

			if (userName==null || userName.length() == 0) {
				logger.error(MessageManager.getMessage("Broker.Nouserid")); return false;
			}
			if (tokenName==null || tokenName.length() == 0) {
				logger.error(MessageManager.getMessage("Broker.Notoken")); return false;
			}

			// The Broker object is kept across inits, so a re-init after close logs on again with
			// the identity from the first init.
			if(broker==null) {
				broker = new Broker(sHostPort, userName,tokenName,Integer.MAX_VALUE);	
			}
			service = new BrokerService(broker, sServiceIn);

			// In RECEIVE mode outside test mode, any session this Broker object already has is
			// logged off before logging on again; failures of that logoff are ignored.
			if(transmit.compareTo("RECEIVE")==0 && !testMode) {
				try { broker.logoff(); } catch (BrokerException bx) {};
			}

			if (bSecure) { 
				broker.useEntireXSecurity();
				broker.logon(password);
			} else {
				broker.logon();
			}
			broker.setCompressionLevel(Integer.parseInt(config.getEtbCompression()));	

			service.register();

			doDeregister = true;

			service.setDefaultWaittime(sWaitTime);
			service.setMaxReceiveLen(iReceiveLen);
			service.setAdjustReceiveLen(true);
			bResult = true;
			// Counted only on success; close decrements it again.
			count++;



			String kVersion = broker.kernelversion();
			bMetrics.setBrkInfo(kVersion);



			String sBinfo = Define.newLine + "Logon to Broker (" + sHostPort + ") Successful" + 
			Define.newLine + "UserId: " + userName + " Token: " + tokenName;
			sBinfo += Define.newLine + "Broker Information: " + kVersion;
			sBinfo += Define.newLine + "Source Ready to Receive Data from: " + 
			sServiceIn + " Replication Target: " + config.getEtbTarget();
			logger.info(MessageManager.getMessage("Broker.Up", new Object [] {sBinfo}));

			// Capture mode needs both the flag and a capture file name; close turns the capture
			// off under the same condition.
			if (new Boolean(config.getEtbCaptureMode()).booleanValue() && captureFileName!=null) {
				setSourceCaptureFile(true, true);
			}

		}
		catch(BrokerException bkex)
		{
			logger.error(MessageManager.getMessage("Broker.Logonerr", new Object [] {sHostPort, sServiceIn, bkex.getMessage()}));
			bPrintErrorMessage = false;
			bMetrics.setBrkExceptionTime(new Date());
			bMetrics.incBrkExceptionNum();
			bMetrics.setBrkExceptionType( bkex.getErrorClassString() + " - " + bkex.getErrorCodeString() + " : " + bkex.getMessage());
			close();
		}


		return(bResult);
	}


	/**
	 * Same result contract as init. It first logs on and sends a command request that switches the
	 * session to single conversation mode. Only a zero reply goes on to register sServiceIn; a
	 * non-zero reply, a BrokerException or an IOException is logged, recorded, and closes the
	 * session.
	 */
	private boolean initWithSingleConversationMode (String serviceNamex, String transmit, boolean testMode) {

		boolean bResult = false;
		String userName = null;
		String tokenName = null;
		String password = null;

		short cisVersion = CIS_VERSION_V8;  


		fatalError = false;
		bRollBack = false;
		uow = null;
		vSource.clear();
		vUow.clear();
		vUow2Commit.clear();
		// Forcing prefetch off means receives in this mode take the direct path in
		// receiveWithSingleConversationMode.
		numPrefetch = 0;  

		userName  = config.getEtbUserid();
		tokenName = config.getEtbToken();
		password = config.getEtbPassword();

		try {
			String [] sIdent = getUseridToken(userName, tokenName);
			userName = sIdent [0];
			tokenName = sIdent [1];
		}
		catch (Exception ex) { logger.error(MessageManager.getMessage("Broker.Stack", new Object [] {Define.stackTraceToString(ex)}));	}

		if (traceFileName!=null && traceFileName.length()>0 && traceLevel!=null && traceLevel.length()>0) {
			setBrokerTrace(Integer.parseInt(traceLevel), traceFileName);
		}


		try {
			doDeregister = false;

			if (userName==null || userName.length() == 0) {
				logger.error(MessageManager.getMessage("Broker.Nouserid")); return false;
			}
			if (tokenName==null || tokenName.length() == 0) {
				logger.error(MessageManager.getMessage("Broker.Notoken")); return false;
			}

			if(broker==null) {
				broker = new Broker(sHostPort, userName,tokenName,Integer.MAX_VALUE);	
			}
			// The security switch is set before logon here; the normal init sets it just before
			// logon(password).
			if (bSecure) { broker.useEntireXSecurity(true); }

			// Switch the broker connection to single conversation mode via the command service
			service = new BrokerService(broker, COMMAND_SERVICE_NAME);  
			// The command reply is capped at the fixed length from getReceiveLength, not at
			// iReceiveLen.
			service.setMaxReceiveLen(getReceiveLength(cisVersion));  

			BrokerMessage msg = new BrokerMessage(); 
			if (bSecure) { 
				broker.logon(password);
			} else {
				broker.logon();
			}
			broker.setCompressionLevel(Integer.parseInt(config.getEtbCompression()));  

			msg.setMessage(getSCMByteArray());
			msg = service.sendReceive(msg);
			ByteArrayInputStream bi = new ByteArrayInputStream(msg.getMessage());
			DataInputStream in= new DataInputStream(bi);

			// The reply starts with a big-endian int, and 0 means the switch succeeded. A reply
			// shorter than 4 bytes throws EOFException, which is handled in the IOException
			// branch.
			int iResult = in.readInt();
			if (iResult==0) {
				bResult=true;
				count++;

				if (new Boolean(config.getEtbCaptureMode()).booleanValue() && captureFileName!=null) {
					setSourceCaptureFile(true, true);
				}

				// The service is switched from the command service to the input service only after
				// the command succeeded.
				service = new BrokerService(broker, sServiceIn);

				broker.setCompressionLevel(Integer.parseInt(config.getEtbCompression()));	

				service.register();

				doDeregister = true;

				service.setDefaultWaittime(sWaitTime);
				service.setMaxReceiveLen(iReceiveLen);
				service.setAdjustReceiveLen(true);

				String kVersion = broker.kernelversion();
				bMetrics.setBrkInfo(kVersion);
				String sBinfo = Define.newLine + "Logon to Single Conversation Mode Broker (" + sHostPort + ") Successful" + 
				Define.newLine + "UserId: " + userName + " Token: " + tokenName;
				sBinfo += Define.newLine + "Broker Information: " + kVersion;
				sBinfo += Define.newLine + "Source Ready to Receive Data from: " + 
				sServiceIn + " Replication Target: " + config.getEtbTarget();
				logger.info(MessageManager.getMessage("Broker.Up", new Object [] {sBinfo}));
			} else {
				logger.error(MessageManager.getMessage("Broker.Logonerr", new Object [] {sHostPort, sServiceIn, "Broker SCM Logon Error"}));
				bPrintErrorMessage = false;
				bMetrics.setBrkExceptionTime(new Date());
				bMetrics.incBrkExceptionNum();
				bMetrics.setBrkExceptionType("Broker Single Conversation Mode - Return Error : Broker SCM Logon Error");
				close();
			}
		}
		catch(BrokerException bkex) {
			logger.error(MessageManager.getMessage("Broker.Logonerr", new Object [] {sHostPort, sServiceIn, bkex.getMessage()}));
			bPrintErrorMessage = false;
			bMetrics.setBrkExceptionTime(new Date());
			bMetrics.incBrkExceptionNum();
			bMetrics.setBrkExceptionType( bkex.getErrorClassString() + " - " + bkex.getErrorCodeString() + " : " + bkex.getMessage());
			close();
		}
		catch(IOException ioex) {
			logger.error(MessageManager.getMessage("Broker.Logonerr", new Object [] {sHostPort, sServiceIn, ioex.getMessage()}));
			bPrintErrorMessage = false;
			bMetrics.setBrkExceptionTime(new Date());
			bMetrics.incBrkExceptionNum();
			bMetrics.setBrkExceptionType( "Broker Single Conversation Mode - Return Error : " + ioex.getMessage());
			close();
		}

		return(bResult);
	}

	/**
	 * Returns RECEIVE_LENGTH_CIS_V6 for any argument.
	 */
	private short getReceiveLength(short cisVersion) {   
		return RECEIVE_LENGTH_CIS_V6;
	}

	// Builds the command request that enables single conversation mode for the input service
	private byte[] getSCMByteArray() throws IOException {
		// Scratch buffer reused for the fixed-width fields. The request is four big-endian shorts
		// (8 bytes), then 28 + 16 + 160 + 128 + 28 bytes, 368 bytes in all. Strings are encoded
		// with the platform default charset.
		byte[] B32 = new byte[32];

		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bo);

		out.writeShort(CIS_VERSION_V8);
		out.writeShort(OBJECT_TYPE_SERVICE);
		out.writeShort(CMD_SINGLE_CONVERSATION_MODE);
		out.writeShort(OPT_MSG);

		byte[] bUniqueID = UNIQUE_ID.getBytes(); 
		System.arraycopy(bUniqueID,0,B32,0,28);
		out.write(B32, 0, 28);

		byte[] bUowID = BLANK_STRING_LEN16.getBytes();
		System.arraycopy(bUowID,0,B32,0,16);
		out.write(B32, 0, 16);

		// Zero-filled block of 160 bytes.
		byte[] cisVersion4Buffer = new byte[160];
		out.write(cisVersion4Buffer,0,160);

		// Class, server and service start at offsets 0, 32 and 64 and are zero-padded. It needs
		// all three names set by setConfig; a name longer than its 32-byte slot runs into the next
		// one.
		byte[] cisVersion5Buffer = new byte[128];
		System.arraycopy(sInClass.getBytes(),0,cisVersion5Buffer,0,sInClass.getBytes().length);
		System.arraycopy(sInServer.getBytes(),0,cisVersion5Buffer,32,sInServer.getBytes().length);
		System.arraycopy(sInService.getBytes(),0,cisVersion5Buffer,64,sInService.getBytes().length);

		out.write(cisVersion5Buffer, 0, 128);


		byte[] cisVersion7Buffer = new byte[28];
		out.write(cisVersion7Buffer,0,28);

		return bo.toByteArray();
	}

	/**
	 * Cleanup for the send sessions. Exceptions from logoff and disconnect are swallowed, so the
	 * caller's result stands.
	 */
	private void releaseSendBroker(Broker b, boolean doLogoff) {
		if (doLogoff) {
			try { b.logoff(); } catch (Exception e) {};
		}
		try { b.disconnect(); } catch (Exception e) {};
	}



	/**
	 * Each call opens its own session with "-Send" appended to user and token. For example, user
	 * "ETB" and token "T1" become "ETB-Send" and "T1-Send". The message goes out in chunks of up
	 * to iReceiveLen inside one unit of work, which is committed only when every byte was sent.
	 * Returns true only after that commit.
	 */
	public boolean send(byte[] message) {

		boolean bResult = false;
		boolean retry = false;

		int lenBuf = 0;
		int lenLeft = 0;
		int lenTransmit = 0;
		int curPos = 0;    

		String sendUserName = null;
		String sendToken = null;
		BrokerService sendService = null;
		UnitofWork sendUow = null;
		Broker sendBroker = null;

		if(new Boolean(config.getEtbSingleConversationMode())) {
			return sendWithSingleConversationMode(message);
		}


		lenBuf = iReceiveLen;

		sendUserName = config.getEtbUserid();
		sendToken = config.getEtbToken();

		String[] sIdent = getUseridToken(sendUserName, sendToken);    
		sendUserName = sIdent[0]+"-Send";
		sendToken = sIdent[1]+"-Send";

		// The session is built outside the try; only logon and service setup failures are caught,
		// and they release the session with a logoff.
		sendBroker = new Broker(sHostPort,sendUserName, sendToken, Integer.MAX_VALUE);  

		try {
			if(bSecure){
				sendBroker.useEntireXSecurity();
				sendBroker.logon(config.getEtbPassword());
			} else { 
				sendBroker.logon();
			}

			sendService = new BrokerService(sendBroker, sServiceOut); 
			sendUow = new UnitofWork(sendService);

			String kVersion = sendBroker.kernelversion();
			String sBinfo = Define.newLine + "Logon to Send Broker (" + sHostPort + ") Successful" + 
			Define.newLine + "UserId: " + sendUserName + " Token: " + sendToken;
			sBinfo += Define.newLine + "Broker Information: " + kVersion;
			sBinfo += Define.newLine + "Source Ready to send Data to: " + sServiceOut;
			logger.info(MessageManager.getMessage("Broker.Up", new Object [] {sBinfo}));
		}
		catch (Exception ex) {
			logger.error(MessageManager.getMessage("Broker.Stack", new Object [] {Define.stackTraceToString(ex)}));
			releaseSendBroker(sendBroker, true);
			return bResult;
		}

		// A null or empty message sends no chunk and goes straight to the commit branch.
		if (message!=null) lenLeft = message.length;
		// If processing stops part way, the loop ends and the chunks already sent are backed
		// out below.
		while (lenLeft>0 && isProcessing() ) {
			do {
				try { 
					retry=false;

					// Splits the message into chunks. With 80000 bytes and lenBuf 32767, the
					// chunks are 32767, 32767 and 14466 bytes, and curPos moves through 0, 32767
					// and 65534.
					if (lenLeft>lenBuf)
					{
						lenTransmit = lenBuf;
						lenLeft -= lenTransmit; 
					} 
					else 
					{
						lenTransmit = lenLeft;
						lenLeft = 0;
					}
					byte[] byteBuf = new byte[lenTransmit];
					System.arraycopy(message, curPos, byteBuf, 0, lenTransmit); 
					curPos += lenTransmit;

					BrokerMessage bMessage = new BrokerMessage(byteBuf);

					// retry is never set to true, so each chunk is tried once; a BrokerException
					// releases the session and returns false.
					sendUow.send(bMessage);

					bMetrics.setBrkTimeSend(new Date());
					bMetrics.incBrkNumSends();
					bMetrics.incBrkNumBytesSent(byteBuf.length);

					if (bDebug) { 
						StringBuilder sb = new StringBuilder(); 
						sb.append("DEBUG: Broker.send() sends ")
						.append(lenTransmit)
						.append(" bytes to Broker");
						logger.debug(sb.toString()); 
					}

				}
				catch (BrokerException ex)
				{
					logger.error(MessageManager.getMessage("Broker.Senderr", 
							new Object [] { ex.getErrorClassString(), ex.getErrorCodeString(), ex.getMessage() } ));
					releaseSendBroker(sendBroker, true);
					return bResult;
				}
			}
			while (retry);
		}
		// lenLeft is still above 0 only when isProcessing() ended the loop early; in that case the
		// partial unit of work is backed out, not committed.
		try { 
			if (lenLeft>0) {
				sendUow.backout();
			} else {
				sendUow.commitEndConversation();
				bResult = true;
			}
			sendBroker.logoff();
			if(bDebug) { logger.debug("DEBUG: Broker.send(); Borker logoff"); }
		} catch(Exception ex) { 
			logger.error(MessageManager.getMessage("Broker.Stack", new Object [] {Define.stackTraceToString(ex)}));
		}    

		return bResult;
	}


	/**
	 * Same as send, but the send session first switches to single conversation mode. A non-zero
	 * reply returns before anything is sent. The session is then disconnected, not logged off.
	 */
	public boolean  sendWithSingleConversationMode(byte[] message) {

		boolean bResult = false;
		boolean retry = false;

		int lenBuf = 0;
		int lenLeft = 0;
		int lenTransmit = 0;
		int curPos = 0;    

		String sendUserName = null;
		String sendToken = null;
		BrokerService sendService = null;
		UnitofWork sendUow = null;
		Broker sendBroker = null;

		short cisVersion = CIS_VERSION_V8;  

		BrokerMessage msg = null; 
		lenBuf = iReceiveLen;

		sendUserName = config.getEtbUserid();
		sendToken = config.getEtbToken();

		String[] sIdent = getUseridToken(sendUserName, sendToken);    
		sendUserName = sIdent[0]+"-Send";
		sendToken = sIdent[1]+"-Send";

		sendBroker = new Broker(sHostPort,sendUserName, sendToken, Integer.MAX_VALUE);  

		try {
			if(bSecure){
				sendBroker.useEntireXSecurity();
				sendBroker.logon(config.getEtbPassword());
			} else { 
				sendBroker.logon();
			}

			// The command service is used first to switch this send session, just as in
			// initWithSingleConversationMode.
			sendService = new BrokerService(sendBroker, COMMAND_SERVICE_NAME);  


			sendService.setMaxReceiveLen(getReceiveLength(cisVersion));  
			msg = new BrokerMessage(); 
			msg.setMessage(getSCMByteArray());
			msg = sendService.sendReceive(msg);
			ByteArrayInputStream bi = new ByteArrayInputStream(msg.getMessage());
			DataInputStream in= new DataInputStream(bi);

			// Any non-zero reply releases the session without a logoff and returns false before
			// any data is sent.
			int iResult = in.readInt();
			if (iResult==0){  
				sendService = new BrokerService(sendBroker, sServiceOut);

				sendUow = new UnitofWork(sendService);

				String kVersion = sendBroker.kernelversion();
				String sBinfo = Define.newLine + "Logon to Send Broker (" + sHostPort + ") with SCM Successful" + 
				Define.newLine + "UserId: " + sendUserName + " Token: " + sendToken;
				sBinfo += Define.newLine + "Broker Information: " + kVersion;
				sBinfo += Define.newLine + "Source Ready to send Data to: " + sServiceOut;
				logger.info(MessageManager.getMessage("Broker.Up", new Object [] {sBinfo}));
			} else { 
				releaseSendBroker(sendBroker, false);
				return bResult; 
			}
		}
		catch (Exception ex) {
			logger.error(MessageManager.getMessage("Broker.Stack", new Object [] {Define.stackTraceToString(ex)}));
			releaseSendBroker(sendBroker, false);
			return bResult;
		}

		if (message!=null) lenLeft = message.length;
		while (lenLeft>0 && isProcessing() ) {
			do {
				try { 
					retry=false;

					if (lenLeft>lenBuf)
					{
						lenTransmit = lenBuf;
						lenLeft -= lenTransmit; 
					} 
					else 
					{
						lenTransmit = lenLeft;
						lenLeft = 0;
					}
					byte[] byteBuf = new byte[lenTransmit];
					System.arraycopy(message, curPos, byteBuf, 0, lenTransmit); 
					curPos += lenTransmit;

					msg = new BrokerMessage(byteBuf);
					sendUow.send(msg);

					bMetrics.setBrkTimeSend(new Date());
					bMetrics.incBrkNumSends();
					bMetrics.incBrkNumBytesSent(byteBuf.length);

					if (bDebug) { 
						StringBuilder sb = new StringBuilder(); 
						sb.append("DEBUG: Broker.send() sends ")
						.append(lenTransmit)
						.append(" bytes to Broker");
						logger.debug(sb.toString()); 
					}

				}
				catch (BrokerException ex)
				{
					logger.error(MessageManager.getMessage("Broker.Senderr", 
							new Object [] { ex.getErrorClassString(), ex.getErrorCodeString(), ex.getMessage() } ));
					releaseSendBroker(sendBroker, false);
					return bResult;
				}
			}
			while (retry);
		}
		try { 
			if (lenLeft>0) {
				sendUow.backout();
			} else {
				sendUow.commitEndConversation();
				bResult = true;
				if(bDebug) { logger.debug("DEBUG: Broker.send(); uow.commitEndConversation()"); }
			}
		} catch(Exception ex) { 
			logger.error(MessageManager.getMessage("Broker.Stack", new Object [] {Define.stackTraceToString(ex)}));
		}    
		// Reached after both commit and backout; the session is disconnected without a logoff.
		releaseSendBroker(sendBroker, false);

		return bResult;
	}


	/**
	 * Returns the next message, or null on stop, rollback, fatal error, or when the prefetch
	 * thread has ended with nothing queued. Without prefetch, it reads on the current unit of
	 * work, which it creates if none is open. With prefetch, it takes the oldest queued message
	 * and makes that message's unit of work current, so the next commit or rollback acts on it.
	 */
	public SourceMessage receive() {
		SourceMessage msg = null;

		if(bMetrics.OperationStop) {
			return null;
		}

		if(new Boolean(config.getEtbSingleConversationMode())) {
			return receiveWithSingleConversationMode();
		}

		if(numPrefetch==0) {
			// uow stays set until commit, rollback or close clears it, so consecutive receives
			// before a commit read further messages of the same unit of work.
			if (uow==null) {  
				uow = new UnitofWork(service);
				bMetrics.incBrkNumUows();
			}
			msg = receiveThread(uow);
			return msg;
		}

		// The prefetch thread is started lazily on the first prefetch receive and named after the
		// caller with "-Prefetch" appended.
		if (thread==null) {
			thread = new Thread(this);
			Thread current = Thread.currentThread();
			String cname = current.getName();
			thread.setName(cname+"-Prefetch");
			thread.start();
		}

		// Fast path. Queued messages are handed out even after fatalError is set; null comes only
		// once the queue is empty.
		synchronized(this) {
			if (vSource.size()>0) {
				msg = vSource.remove(0);
				msg.lRemoveFromPrefetch = System.currentTimeMillis();
				uow  = vUow.remove(0);
				return msg;
			}
		}    	

		synchronized(this){
			if (fatalError)
				return null;

			if (vSource.size()>0) {
				msg = vSource.remove(0);
				msg.lRemoveFromPrefetch = System.currentTimeMillis();
				uow  = vUow.remove(0);
				return msg;
			} 

			// thread is null once realRun has ended, so waiting would never be woken.
			if (thread==null)
				return null;

			try {
				// A single wait with no loop: after one notify, an empty queue or a fatal error
				// returns null to the caller.
				wait();
				if (fatalError)
					return null;

				if(vSource.size() <= 0) 
					return null;
				msg = vSource.remove(0);
				msg.lRemoveFromPrefetch = System.currentTimeMillis();
				uow = vUow.remove(0);
			}
			catch (Exception Ex) {
				logger.error(MessageManager.getMessage("Broker.Cause", new Object [] {"Receive", Ex.getMessage() }));
				return null;
			}
		}

		return msg;
	}


	/**
	 * Without prefetch, it reads on the open unit of work, or, when none is open, uses receiveAny
	 * to take any new unit of work and make it current. Ignored errors retry, and other errors set
	 * fatalError and return null. Exceptions other than BrokerException are logged, and whatever
	 * msg holds at that point is returned.
	 */
	private SourceMessage receiveWithSingleConversationMode () {

		SourceMessage msg = null; 
		BrokerMessage bMessage = null;


		long br = 0, ar=0;

		try 
		{

			if (numPrefetch>0) {
				return receivePrefetchWithSCM();
			} else {
				boolean retry;
				do
				{	
					retry=false;
					try
					{
						if (bCollectMetrics) bMetrics.incBrkNumRcvs();
						if (bCollectMetrics) bMetrics.setBrkTimeReceive(new Date());

						if(bRollBack || bBackout || !isProcessing() ) {
							logger.info(MessageManager.getMessage("Broker.Shutdown")); 
							return null;
						}

						// The wait time is re-read on every attempt, so a config change applies to
						// the next receive.
						sWaitTime = config.getEtbWaittime();
						if (bDebug) 
							logger.debug("DEBUG: Before calling SCM UnitofWork.receiveAny() with wait time "+sWaitTime);   

						if (bCollectMetrics) br  = System.currentTimeMillis();
						
						if (uow!=null) {  
							bMessage = uow.receive(sWaitTime);
						} else {
							bMessage = UnitofWork.receiveAny(service, sWaitTime);
							uow = bMessage.getUnitofWork();
							bMetrics.incBrkNumUows();
						} 

						if (bCollectMetrics) ar  = System.currentTimeMillis();


						if (config.EtbDisplayRcvs.equalsIgnoreCase("true")){
							logger.info ( MessageManager.getMessage("Broker.Recvdata", 
									new Object [] { Long.valueOf(ar - br), Integer.valueOf(bMessage.getMessage().length), "" + uow.getStatus() + " UowId: " + uow.getUnitofWorkID() }));
						}

						if (bCollectMetrics) bMetrics.incBrkNumRcvsTime(ar-br);
						if (bCollectMetrics) bMetrics.incBrkNumMsgs();

					}
					catch (BrokerException ex)
					{
						boolean ignore = false;

						if (bDebug) 
							logger.debug( 
									"DEBUG: Try to ignore exception from SCM Broker UnitofWork.receiveAny() return "  
									+ ex.getErrorClass() + ", " + ex.getErrorCode() );
						bMetrics.incBrkExceptionNum();
						bMetrics.setBrkExceptionTime(new Date());

						ignore = ignoreSCMExcption(ex);

						if (ignore==false)
						{
							logger.error( MessageManager.getMessage("Broker.Recverr", 
									new Object [] { ex.getErrorClassString(), ex.getErrorCodeString(), ex.getMessage() } ));
							fatalError = true;
							return null;
						}
						else
						{
							retry=true;
							if (bDebug) logger.debug("DEBUG: retry SCM Broker UnitofWork.receiveAny()");

							if(!isProcessing() || bMetrics.OperationStop) {
								logger.info(MessageManager.getMessage("Broker.Down" , new Object [] { Boolean.valueOf(isProcessing()), Boolean.valueOf(bMetrics.OperationStop) } ));
								return null; 
							}
						}
					}
				} while (retry);

				int len = bMessage.getMessage().length;
				String uowStatus = uow.getStatus(); 
				// A status of RECV_ONLY or RECV_LAST marks the last message of the unit of work.
				// Unlike receiveThread, endTransaction is not set on this message.
				nextMessage = (uowStatus.equals("RECV_ONLY") || uowStatus.equals("RECV_LAST")) ? false : true;
				msg = new SourceMessage();
				msg.setByteMessage(bMessage.getMessage());
				msg.setMessageLength(len);
				msg.setNextMessage(nextMessage);
				msg.setbMsgSCM(true);


				sourceUOWCount++;
				msg.setSeq(sourceUOWCount);
				msg.lReceiveFromQueueBefore = br;
				msg.lReceiveFromQueueAfter  = ar;
				msg.sThreadName = Thread.currentThread().getName();

				if (bDebug) {
					logger.debug("DEBUG: STATS: Broker receives bytes: "+len+", uowStatus: "+uowStatus+", nextMessage: "+ ((nextMessage)? "true" : "false") );
				}
				    	if (bCollectMetrics) bMetrics.incBrkNumBytesReceived(len);

			}


		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("Broker.Stack", new Object [] {Define.stackTraceToString(ex)}));
		}
		return msg;
	}

	/**
	 * Consumer side of the single-conversation prefetch. The queue is checked under the vSource
	 * lock, and the method waits on this object, which runWithSingleConversationMode notifies
	 * after each add. retry stays true, so the loop ends only by returning a message or null on
	 * fatalError.
	 */
	private SourceMessage receivePrefetchWithSCM () throws Exception {
		SourceMessage msg = null;
		boolean retry=true;

		if (thread==null) {
			thread = new Thread(this);
			thread.setName(Thread.currentThread().getName()+"-Prefetch");
			thread.start();
		}
		do {
			synchronized(this) {
				if (fatalError)
					return null;
			}

			synchronized(vSource) {
				if (vSource.size()>0) {
					msg = vSource.remove(0);
					msg.lRemoveFromPrefetch = System.currentTimeMillis();

					uow = vUow.remove(0);

					return(msg);
				}
			}

			synchronized(this) {
				wait();
			}   
		}
		while (retry);

		return(msg);
	}

	/**
	 * Records the exception in the metrics, then returns true for the class/code pairs 74/74, 3/5,
	 * 13/316 and 74/301, which the caller retries. For any other pair it stops processing, clears
	 * doDeregister so close skips the deregister, and returns false.
	 */
	private boolean ignoreSCMExcption(BrokerException cause)
	{
		boolean bResult = false;

		bMetrics.setBrkExceptionType( 
				cause.getErrorClassString() + " - " + 
				cause.getErrorCodeString() + " : " + 
				cause.getMessage());

		int errorClass = cause.getErrorClass();
		int errorCode = cause.getErrorCode();

		try
		{
			if (errorClass==74 && errorCode==74) {
				if (bDebug) { logger.debug("DEBUG: Broker SCM return 74/74 and continue"); }
				bResult = true;
			} 
			else if (errorClass==3 && errorCode==5)
			{
				if (bDebug) { logger.debug("DEBUG: Broker SCM return 3/5 and continue"); }
				bResult = true;
			}
			else if (errorClass==13 && errorCode==316)
			{
				if (bDebug) { logger.debug("DEBUG: Broker SCM return 13/316 and continue"); }
				bResult = true;
			}
			else if (errorClass==74 && errorCode==301)
			{
				if (bDebug) { logger.debug("DEBUG: Broker SCM return 74/301, wait time out commit the current uow and continue"); }
				// For 74/301, the open unit of work is backed out. When none is held, the broker's
				// last unit of work is looked up first. uow is then cleared, so the next attempt
				// starts with receiveAny.
				if (uow==null)
					uow = UnitofWork.lastUOWForThisBrokerInstance(service.getBroker());
				if (uow!=null)
				{
					uow.backout();
					uow = null;
				}
				bResult = true;
			}
			else
			{
				logger.error(MessageManager.getMessage("Broker.Error",
						new Object[] {Integer.valueOf(cause.getErrorClass()) , 
								Integer.valueOf(cause.getErrorCode()), 
								cause.getMessage()} ) );
				logger.error(MessageManager.getMessage("Broker.Stack", 
						new Object [] {Define.stackTraceToString(cause)}));

				stopProcessing();
				doDeregister = false;
			}
		}
		catch (Exception ex) 
		{
			logger.error(MessageManager.getMessage("Broker.Stack", new Object [] {Define.stackTraceToString(ex)}));
		}    	


		return(bResult);
	}


	/**
	 * Shared by the direct receive path and the prefetch thread. On each attempt, it first commits
	 * deferred units of work, then waits while the queue is full, then receives on tuow. Returns
	 * null on shutdown, rollback, backout, a failed queued commit, or an error that is not
	 * ignored.
	 */
	private SourceMessage receiveThread(UnitofWork tuow) {

		BrokerMessage bMessage = null;
		SourceMessage msg = null;

		long br = 0, ar=0;

		boolean retry;
		do
		{
			retry=false;

			// Deferred commits run here, before the next receive, so they execute on the thread
			// that is reading. If one fails, the receive ends with null.
			if (!commitQueuedUows()) { return null; }

			// Backpressure: with numPrefetch 5 and 5 messages queued, the thread checks once a
			// second until the consumer takes one, returning early on shutdown or rollback.
			while (numPrefetch!=0 && vSource.size()>=numPrefetch) 
			{
				if (bDebug) { logger.debug("DEBUG: Waiting for prefetched Message's to be consumed"); }
				try
				{
					Thread.sleep(1000);

					if(!isProcessing()) { 
						logger.info(MessageManager.getMessage("Broker.Shutdown"));
						return null;
					}
					if(bRollBack) { 
						logger.info(MessageManager.getMessage("Broker.Shutdown"));
						return null;
					}
				}
				catch (Exception ex) { logger.error(MessageManager.getMessage("System.Stack", new Object [] {Define.stackTraceToString(ex)}));	}
			}


			try
			{
				sWaitTime = config.getEtbWaittime(); 
				if (bCollectMetrics) bMetrics.incBrkNumRcvs();
				if (bCollectMetrics) bMetrics.setBrkTimeReceive(new Date());

				if(bRollBack) { 
					logger.info(MessageManager.getMessage("Broker.Shutdown"));
					return null;
				}
				if(bBackout) return(null);

				if (bCollectMetrics) br  = System.currentTimeMillis();
				bMessage = tuow.receive(sWaitTime);
				if (bCollectMetrics) ar  = System.currentTimeMillis();

				if (config.EtbDisplayRcvs.equalsIgnoreCase("true")){
					logger.info ( MessageManager.getMessage("Broker.Recvdata", 
							new Object [] { Long.valueOf(ar - br), Integer.valueOf(bMessage.getMessage().length), "" + tuow.getStatus() + " UowId: " + tuow.getUnitofWorkID()} ));
				}

				if (bCollectMetrics) bMetrics.incBrkNumRcvsTime(ar-br);
				if (bCollectMetrics) bMetrics.incBrkNumMsgs();
			}
			catch (BrokerException ex)
			{
				boolean ignore = false;

				// 74/74 is retried directly without counting an exception in the metrics; every
				// other error is counted and classified by ignoreExcption.
				if (ex.getErrorClass()==74 && ex.getErrorCode()==74)
				{
					ignore= true;
				}
				else
				{
					bMetrics.incBrkExceptionNum();
					bMetrics.setBrkExceptionTime(new Date());
					ignore = ignoreExcption(ex);
				}

				if (ignore==false)
				{
					logger.error( MessageManager.getMessage("Broker.Recverr", 
							new Object [] { ex.getErrorClassString(), ex.getErrorCodeString(), ex.getMessage() } ));
					fatalError = true;
					return null;
				}
				else
				{
					retry=true;

					if(!isProcessing() || bMetrics.OperationStop) {
						logger.info(MessageManager.getMessage("Broker.Down" , new Object [] { Boolean.valueOf(isProcessing()), Boolean.valueOf(bMetrics.OperationStop) } ));
						return null; 
					}
				}
			}
		} while (retry);

		nextMessage = (tuow.getStatus().equals("RECV_ONLY") || tuow.getStatus().equals("RECV_LAST")) ? false : true;

		msg = new SourceMessage();
		// Every message from this path is marked as ending a transaction, whatever the unit of
		// work status is.
		msg.setEndTransaction(true);
		msg.setByteMessage(bMessage.getMessage());
		int len = bMessage.getMessage().length;

		if (bCollectMetrics) bMetrics.incBrkNumBytesReceived(len);
		msg.setMessageLength(len);
		if (bDebug) { 
			logger.debug("DEBUG: Broker receives bytes: "+len);
			logger.debug("DEBUG: Broker UOW Status: "+tuow.getStatus());
		}    					


		sourceUOWCount++;
		msg.setSeq(sourceUOWCount);
		msg.setNextMessage(nextMessage);
		msg.lReceiveFromQueueBefore = br;
		msg.lReceiveFromQueueAfter = ar;
		msg.sThreadName =  Thread.currentThread().getName();

		if (bDebug) {
			StringBuilder sb = new StringBuilder();
			sb.append(Define.newLine);
			sb.append("STATS: Receive ").append(len).append(" bytes ");
			sb.append(Define.newLine);
			logger.debug(sb.toString());
		}

		return(msg);
	}

	/**
	 * Records the exception in the metrics. Returns true only for 74/74 and 13/316. 3/3 stops
	 * processing but keeps doDeregister. 10/50 and every unlisted pair stop processing and clear
	 * doDeregister, so close skips the deregister.
	 */
	private boolean ignoreExcption(BrokerException cause)
	{
		boolean bResult = false;

		bMetrics.setBrkExceptionType( 
				cause.getErrorClassString() + " - " + 
				cause.getErrorCodeString() + " : " + 
				cause.getMessage());

		try
		{
			if (cause.getErrorClass()==74 && cause.getErrorCode()==74)
			{
				bResult = true;
			} 
			else if (cause.getErrorClass()==3 && cause.getErrorCode()==3)
			{
				logger.error( MessageManager.getMessage("Broker.Recverr", 
						new Object [] { cause.getErrorClassString(), cause.getErrorCodeString(), cause.getMessage() } ));

				stopProcessing();
				bResult = false;
			}
			else if (cause.getErrorClass()==10 && cause.getErrorCode()==50)
			{
				logger.error( MessageManager.getMessage("Broker.Recverr", 
						new Object [] { cause.getErrorClassString(), cause.getErrorCodeString(), cause.getMessage() } ));

				stopProcessing();
				doDeregister = false;
				bResult = false;
			} 
			else if (cause.getErrorClass()==13 && cause.getErrorCode()==316)
			{
				bResult = true;
			}
			else
			{
				logger.error(MessageManager.getMessage("Broker.Error",
						new Object[] {Integer.valueOf(cause.getErrorClass()) , 
								Integer.valueOf(cause.getErrorCode()), 
								cause.getMessage()} ) );
				logger.error(MessageManager.getMessage("Broker.Stack", 
						new Object [] {Define.stackTraceToString(cause)}));

				stopProcessing();
				doDeregister = false;

				bResult = false;
			}
		}
		catch (Exception ex) 
		{
			logger.error(MessageManager.getMessage("Broker.Stack", new Object [] {Define.stackTraceToString(ex)}));
		}    	


		return(bResult);
	}


	/**
	 * Does nothing when no unit of work is open. While the prefetch thread has queued messages, it
	 * hands uow to vUow2Commit, where the receiving thread commits it later. Otherwise it ends the
	 * conversation directly. On a BrokerException, the failure is logged and uow stays set.
	 */
	public void commit() {
		if(new Boolean(config.getEtbSingleConversationMode())) {
			commitWithSingleConversationMode();
			return;
		}

		String sUowid = UNKNOWN;
		if (uow==null) { return; }
		if (numPrefetch>0 && nRecv>0) {
			vUow2Commit.add(uow);
			uow = null;
			return;
		}

		try {
			sUowid = uow.getUnitofWorkID();
			uow.commitEndConversation();
			uow = null;
			if (bCollectMetrics) bMetrics.setBrkTimeCommit(new Date());
			if (bCollectMetrics) bMetrics.incBrkNumCommits();
		}
		catch (BrokerException ex) {
			logger.error(MessageManager.getMessage("Broker.Commitexp", 
					new Object [] { ex.getErrorClassString(), ex.getErrorCodeString(), sUowid, ex.getMessage() } ));
		}
	}

	/**
	 * Uses commit() rather than commitEndConversation(); with no open unit of work it only logs an
	 * error.
	 */
	private void commitWithSingleConversationMode() {
		String sUowid = UNKNOWN;

		if (uow==null) { logger.error("ERROR: There is no uow can be commited in the SCM Broker"); return; }

		sUowid = uow.getUnitofWorkID();
		if (logger.isDebugEnabled()) { logger.debug("DEBUG: called Broker SCM commit with sUowid: "+sUowid); } 

		try {
			uow.commit();
			uow = null;
			if (bCollectMetrics) bMetrics.setBrkTimeCommit(new Date());
			if (bCollectMetrics) bMetrics.incBrkNumCommits();
		}
		catch (BrokerException ex) {
			logger.error(MessageManager.getMessage("Broker.Commitexp", 
					new Object [] { ex.getErrorClassString(), ex.getErrorCodeString(), sUowid, ex.getMessage() } ));
		}
	}


	/**
	 * Backs out the open unit of work, if there is one, and sets bRollBack. Every receive loop
	 * stops until init runs again. uow is cleared even when the backout fails, and the method
	 * returns false only on a BrokerException.
	 */
	public boolean rollback() {
		if(new Boolean(config.getEtbSingleConversationMode())) {
			return rollbackWithSingleConversationMode();
		}

		boolean bSuccess = true;
		String sUowid = UNKNOWN;

		bBackout = true;

		try {
			// uow is set by a prior receive and is null when no unit of work is open. Only
			// BrokerException is caught here.
			if (uow != null) {
				sUowid = uow.getUnitofWorkID();
				uow.backout();
				bMetrics.setBrkTimeRollback(new Date());
				bMetrics.incBrkNumRollbacks();
			}
		}
		catch (BrokerException ex){
			logger.error(MessageManager.getMessage("Broker.Rollbckexp", 
					new Object [] { ex.getErrorClassString(), ex.getErrorCodeString(), ex.getMessage() } ));
			bSuccess = false;
		}
		uow = null;

		bRollBack = true;
		bBackout = false;
		logger.info(MessageManager.getMessage("Broker.Rollback", new Object [] { sUowid } ));
		return (bSuccess);
	}


	/**
	 * Unlike rollback, a missing unit of work returns false at once and leaves bRollBack unset.
	 */
	private boolean rollbackWithSingleConversationMode() {

		boolean bSuccess = true;
		String sUowid = UNKNOWN;

		if (uow==null) { 
			bSuccess = false;
			logger.error("ERROR: There is no associated uow so rollback cannot be done.");
			return bSuccess;
		} 

		bBackout = true;

		try {
			sUowid = uow.getUnitofWorkID();
			uow.backout();
			bMetrics.setBrkTimeRollback(new Date());
			bMetrics.incBrkNumRollbacks();
		}
		catch (BrokerException ex){
			logger.error(MessageManager.getMessage("Broker.Rollbckexp", 
					new Object [] { ex.getErrorClassString(), ex.getErrorCodeString(), ex.getMessage() } ));
			bSuccess = false;
		}
		uow = null;

		bRollBack = true;
		bBackout = false;
		logger.info(MessageManager.getMessage("Broker.Rollback", new Object [] { sUowid } ));
		return (bSuccess);
	}


	/**
	 * Commits queued units of work in normal mode, deregisters only a registered service, then
	 * logs off and disconnects. In single conversation mode it only disconnects, without a logoff.
	 * broker is not set to null, so a later init reuses it. Always returns true.
	 */
	public boolean close(){

		if (bDebug)  logger.debug("Source closing ...");
		if(!new Boolean(config.getEtbSingleConversationMode())) {
			commitQueuedUows();
		}
		bMetrics.setBrkTimeShutdown(new Date());

		if (doDeregister && service!=null) {
			try { service.deregister();
			} catch (Exception cause) {
				if (bPrintErrorMessage) 
					logger.error(MessageManager.getMessage("Broker.Deregerr", new Object [] { sHostPort, sServiceIn, cause.getMessage() } ));
			}
			service = null;
		}

		if (broker != null) {
			try { 
				if(!new Boolean(config.getEtbSingleConversationMode())) {
					broker.logoff(); 
				}
				broker.disconnect(); 
			} catch (Exception cause) {
				if (bPrintErrorMessage)
					logger.error(MessageManager.getMessage("Broker.Cause", new Object [] {"Close", cause.getMessage() } ));
			}
		}



		count--;
		uow = null;    	 

		if (new Boolean(config.getEtbCaptureMode()).booleanValue() && captureFileName!=null) {
			setSourceCaptureFile(false, true);
		}

		logger.info ( MessageManager.getMessage("Broker.Closed"));
		return true;
	}

	/**
	 * Entry point of the prefetch thread; the mode is read from config when the thread starts.
	 */
	public void run() {
		if(new Boolean(config.getEtbSingleConversationMode())) {
			runWithSingleConversationMode();
		} else {
			realRun();
		}
	}

	/**
	 * Producer loop. It keeps receiving on one unit of work until its status is RECV_ONLY or
	 * RECV_LAST, then opens a new one. Each message is queued together with its unit of work under
	 * this object's lock, and the consumer is notified.
	 */
	private void realRun () {

		SourceMessage msg = null;
		UnitofWork tuow = null;

		int vSize = 0;


		while (true)
		{
			if (tuow==null ) { 
				tuow = new UnitofWork(service);
				if (bCollectMetrics) bMetrics.incBrkNumUows();
			} else {
				if (tuow.getStatus().equals("RECV_ONLY") || tuow.getStatus().equals("RECV_LAST")) {
					tuow = new UnitofWork(service);
					if(bCollectMetrics) bMetrics.incBrkNumUows();
				}
			}

			msg = receiveThread(tuow);

			// On null, thread is cleared and the consumer notified, so a waiting receive wakes and
			// sees that no producer is left.
			if (msg==null) {
				synchronized(this) {
					thread = null;
					notify();
				}
				return;
			} 
			nRecv++;

			synchronized(this){
				vSource.add(msg);
				vUow.add(tuow);
				notify();
			}

			// Tracks the largest queue size seen. With numPrefetch 3, sizes 1, 2 and 3 each update
			// the metric, and reaching 3 is also logged.
			int iNewSize = vSource.size();
			if (iNewSize>vSize) {
				vSize = iNewSize;
				bMetrics.setBrkNumPrefetchMax(vSize);
				if (vSize == numPrefetch) {
					logger.info(MessageManager.getMessage("Broker.Newsize", new Object [] { Integer.valueOf(vSize) } ));
				}
			}
		}
	}

	/**
	 * Single-conversation producer. It reads through the shared uow field, which the consumer also
	 * sets when taking a message; a new unit of work is taken with receiveAny whenever uow is
	 * null. On stop, rollback or a fatal error, it notifies the consumer, clears thread and ends.
	 */
	private void runWithSingleConversationMode () {

		SourceMessage msg = null;
		BrokerMessage bMessage = null;

		int fetchCount;
		long br = 0, ar=0;

		while (true) {
			synchronized(vSource){
				fetchCount = vSource.size();
			}
			// The strict comparison lets the queue reach numPrefetch + 1 entries. With numPrefetch
			// 2, it fetches at sizes 0, 1 and 2 and pauses at 3, checking every second for
			// shutdown.
			if (fetchCount>numPrefetch) {
				try
				{
					boolean retry = true;
					Thread.sleep(1000);
				}
				catch (Exception ex) { 
					logger.error(MessageManager.getMessage("System.Stack", new Object [] {Define.stackTraceToString(ex)}));
				}

				if(bRollBack || bBackout || !isProcessing() ) { 
					logger.info(MessageManager.getMessage("Broker.Shutdown"));
					synchronized(this) {
						notify();
					}
					thread = null;
					return;
				};
			} else {
				boolean retry = false;
				do {
					retry = false;
					if (bCollectMetrics) bMetrics.incBrkNumRcvs();
					if (bCollectMetrics) bMetrics.setBrkTimeReceive(new Date());

					if(bRollBack || bBackout || !isProcessing() ) { 
						logger.info(MessageManager.getMessage("Broker.Shutdown"));
						synchronized(this) {
							notify();
						}
						thread = null;
						return;
					}
					if (bDebug) { logger.debug("DEBUG: Before calling SCM UnitofWork.receiveAny() with wait time "+sWaitTime); }   


					if (bCollectMetrics) br  = System.currentTimeMillis();

					try
					{  
						if (uow!=null) {  
							bMessage = uow.receive(sWaitTime);
						} else {
							bMessage = UnitofWork.receiveAny(service, sWaitTime);
							uow = bMessage.getUnitofWork();
							bMetrics.incBrkNumUows();
						}  

						if (bCollectMetrics) ar  = System.currentTimeMillis();

						if (config.EtbDisplayRcvs.equalsIgnoreCase("true")){
							logger.info ( MessageManager.getMessage("Broker.Recvdata", 
									new Object [] { Long.valueOf(ar - br), Integer.valueOf(bMessage.getMessage().length), "" + uow.getStatus() + " UowId: " + uow.getUnitofWorkID() }));
						}

						if (bCollectMetrics) bMetrics.incBrkNumRcvsTime(ar-br);
						if (bCollectMetrics) bMetrics.incBrkNumMsgs();

					}
					catch (BrokerException ex)
					{
						boolean ignore = false;

						if (bDebug) 
							logger.debug( 
									"DEBUG: Try to ignore exception from SCM Broker UnitofWork.receiveAny() return "  
									+ ex.getErrorClass() + ", " + ex.getErrorCode() );
						bMetrics.incBrkExceptionNum();
						bMetrics.setBrkExceptionTime(new Date());

						ignore = ignoreSCMExcption(ex);

						if (ignore==false)
						{
							logger.error( MessageManager.getMessage("Broker.Recverr", 
									new Object [] { ex.getErrorClassString(), ex.getErrorCodeString(), ex.getMessage() } ));
							synchronized(this) {
								fatalError = true;
								notify();
							}
							thread = null;
							return;
						}
						else
						{
							retry=true;
							if (bDebug) logger.debug("DEBUG: retry SCM Broker UnitofWork.receiveAny()");

							if(!isProcessing() || bMetrics.OperationStop) {
								logger.info(MessageManager.getMessage("Broker.Down" , new Object [] { Boolean.valueOf(isProcessing()), Boolean.valueOf(bMetrics.OperationStop) } ));
								synchronized(this) {
									notify();
								}
								thread = null;
								return; 
							}
						}
					}
				}
				while (retry);


				int len = bMessage.getMessage().length;
				String uowStatus = uow.getStatus(); 
				nextMessage = (uowStatus.equals("RECV_ONLY") || uowStatus.equals("RECV_LAST")) ? false : true;
				msg = new SourceMessage();
				msg.setByteMessage(bMessage.getMessage());
				msg.setMessageLength(len);
				msg.setNextMessage(nextMessage);
				msg.setbMsgSCM(true);

				sourceUOWCount++;
				msg.setSeq(sourceUOWCount);
				msg.lReceiveFromQueueBefore = br;
				msg.lReceiveFromQueueAfter  = ar;
				msg.sThreadName = Thread.currentThread().getName();

				if (bDebug) {
					logger.debug("DEBUG: STATS: Broker receives bytes: "+len+", uowStatus: "+uowStatus+", nextMessage: "+ ((nextMessage)? "true" : "false") );
				}
				if (bCollectMetrics) bMetrics.incBrkNumBytesReceived(len);

				// The queues are filled under the vSource lock, while the notify goes through this
				// object's monitor, where receivePrefetchWithSCM waits.
				synchronized(vSource){
					vSource.add(msg);
					vUow.add(uow);
				}

				synchronized(this) {
					notify();
				}	

			}
		}
	}

	/**
	 * Commits deferred units of work in the order they were queued. The first failure stops the
	 * loop, leaves the rest queued, clears bSourceRestart and returns false. An empty queue
	 * returns true.
	 */
	private boolean commitQueuedUows() {
		String sUowid = UNKNOWN;

		while(vUow2Commit.size()>0) {
			UnitofWork cuow = vUow2Commit.remove(0);
			try {
				sUowid = cuow.getUnitofWorkID();
				cuow.commitEndConversation();
				if (bCollectMetrics) bMetrics.setBrkTimeCommit(new Date());
				if (bCollectMetrics) bMetrics.incBrkNumCommits();
			}
			catch (BrokerException ex) {
				logger.error(MessageManager.getMessage("Broker.Commitexp", 
						new Object [] { ex.getErrorClassString(), ex.getErrorCodeString(), sUowid, ex.getMessage() } ));
				bSourceRestart = false;
				return(false);
			}
		}
		return(true);
	}


	public String getTraceFileName() {
		return traceFileName;
	}


	public String getCaptureFileName() {
		return captureFileName;
	}

	/**
	 * Read-and-reset: after a failed queued commit it returns false once, and true on later calls.
	 */
	public boolean getRestart() {
		boolean bResult = bSourceRestart;
		bSourceRestart = true;
		return bResult;
	}


	/**
	 * Replaces $USERNAME (case-insensitive) in user and token with the upper-cased OS user name,
	 * and $USERSERVICE with that name plus sInService. An output service name that starts with
	 * $USERNAME gets the prefix replaced; the input service is replaced in setConfig before it is
	 * split. For example, user "etbuser" turns "$USERNAME/SRV/S1" into "ETBUSER/SRV/S1".
	 */
	public String[] getUseridToken(String user, String token)
	{
		String sUsername = "$USERNAME";
		String sUserServer = "$USERSERVICE";

		String [] sIdent = { user, token };

		try
		{
			// An exception here, for example a null user or token, is caught and logged, and the
			// array is returned with whatever was already replaced.
			String sSystemUser = System.getProperty("user.name");
			sSystemUser = sSystemUser.toUpperCase();

			if (sIdent[0].equalsIgnoreCase(sUsername))
				sIdent[0] = sSystemUser;

			if (sIdent[1].equalsIgnoreCase(sUsername))
				sIdent[1] = sSystemUser;    

			// Side effect on the shared field: every call checks the output service again, and the
			// prefix is replaced only while it is still present.
			if (sServiceOut.startsWith(sUsername))
				sServiceOut = sSystemUser + sServiceOut.substring(sUsername.length());

			// For example, OS user "etb" and sInService "SVC1" give "ETBSVC1".
			if (sIdent[0].equalsIgnoreCase(sUserServer))
				sIdent[0] = sSystemUser + sInService;

			if (sIdent[1].equalsIgnoreCase(sUserServer))
				sIdent[1] = sSystemUser + sInService;

		}
		catch (Exception ex) {
			logger.error(MessageManager.getMessage("Broker.Stack", new Object [] {Define.stackTraceToString(ex)}));
		}

		return(sIdent);
	}

}
