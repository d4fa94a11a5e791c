/*
 * Command-line tool that puts one initial-state record on an IBM MQ queue over a client TCP/IP
 * connection. main reads the flag arguments into static fields and echoes each raw argument and
 * the parsed settings. It then configures a JMS queue connection factory from them. The bytes from
 * UrbiInst.getInitialState go out as a single BytesMessage in a transacted session, so delivery
 * happens only at commit. The connection is closed whether or not the send succeeds.
 */
package com.zallador.ada.reptor.urb;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.jms.JMSC;
import com.ibm.mq.jms.MQQueue;
import com.ibm.mq.jms.MQQueueConnectionFactory;

import javax.jms.BytesMessage;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;

public class UrbInstMqs {

	private static final String CLASS       = "UrbInstMqs";
	private static final String Version     = "3.7.x";

	/**
	 * These settings are filled only by main, and mqsPort must hold digits because it is parsed
	 * when the factory is configured.
	 */
	private static String mqsHost           = "";
	private static String mqsPort           = "";
	private static String mqsQman           = "";
	private static String mqsChan           = "";
	private static String mqsQueu           = "";
	private static String isName            = "";
	private static String isValue           = "";
	private static String isDbid            = "";
	private static String isFnr             = "";
	private static int    traceLevel        = 0;

	public static void main(String[] argv) throws Exception {

		// Fewer than eight arguments prints usage and exits with status 0. Above that count, flags
		// are matched by prefix and may come in any order.
		if (argv.length < 8) {
			System.out.println("");
			System.out.println(CLASS+" Version "+Version);
			System.out.println("\nUsage java "+CLASS+" -h&1 -p&2 -m&3 -c&4 -q&5 -i&6 -d&7 -f&8 -v&9 -t&10");
			System.out.println("      Where &1 : Host");
			System.out.println("      Where &2 : Port");
			System.out.println("      Where &3 : Queue Manager");
			System.out.println("      Where &4 : Channel");
			System.out.println("      Where &5 : Queue");
			System.out.println("      Where &6 : Initial State Name");
			System.out.println("      Where &7 : Initial State Dbid");
			System.out.println("      Where &8 : Initial State Fnr");
			System.out.println("      Where &9 : Initial State Value");
			System.out.println("      Where &10: Trace Level");
			System.out.println("");
			System.exit(0);
		}

		for( int i=0; i<argv.length; i++ ) {
			System.out.println("Parm #: "+i+" Value: "+argv[i]);
			// Each flag needs a value after its two letters, so a bare or unknown flag is reported
			// and its field stays empty.
			if (argv[i].length() > 2 && argv[i].startsWith("-h")) {
				mqsHost    = argv[i].substring(2);
			} else
			if (argv[i].length() > 2 && argv[i].startsWith("-p")) {
				mqsPort    = argv[i].substring(2);
			} else
			if (argv[i].length() > 2 && argv[i].startsWith("-m")) {
				mqsQman    = argv[i].substring(2);
			} else
			if (argv[i].length() > 2 && argv[i].startsWith("-c")) {
				mqsChan    = argv[i].substring(2);
			} else
			if (argv[i].length() > 2 && argv[i].startsWith("-q")) {
				mqsQueu    = argv[i].substring(2);
			} else
			if (argv[i].length() > 2 && argv[i].startsWith("-i")) {
				isName = argv[i].substring(2);
			} else if (argv[i].length() > 2 && argv[i].startsWith("-d")) {
				isDbid = argv[i].substring(2);
			} else if (argv[i].length() > 2 && argv[i].startsWith("-f")) {
				isFnr  = argv[i].substring(2);
			} else if (argv[i].length() > 2 && argv[i].startsWith("-v")) {
				isValue = argv[i].substring(2);
			} else if (argv[i].length() > 2 && argv[i].startsWith("-t")) {
				traceLevel = Integer.parseInt(argv[i].substring(2));
			} else {
				System.out.println("Invalid Paramter: "+argv[i]);
			}
		}

		System.out.println("");
		System.out.println(CLASS+" Version ...: "+Version);
		System.out.println("MQS Host .............: "+mqsHost);
		System.out.println("MQS Port .............: "+mqsPort);
		System.out.println("MQS Queue Manager ....: "+mqsQman);
		System.out.println("MQS Channel ..........: "+mqsChan);
		System.out.println("MQS Queue ............: "+mqsQueu);
		System.out.println("Initial State Name  ..: "+isName);
		System.out.println("Initial State Dbid ...: "+isDbid);
		System.out.println("Initial State Fnr ....: "+isFnr);
		System.out.println("Initial State Value ..: "+isValue);
		System.out.println("Trace Level        ...: "+traceLevel);
		System.out.println("");
		

		try {
            if (traceLevel>0) {
				// Client-side MQ tracing is switched on before the factory is built, at the level
				// given by -t.
				MQEnvironment.enableTracing(traceLevel);
            }
			MQQueueConnectionFactory myMQ_QCF = new MQQueueConnectionFactory();

			myMQ_QCF.setHostName(mqsHost);
			myMQ_QCF.setTransportType(JMSC.MQJMS_TP_CLIENT_MQ_TCPIP);
			myMQ_QCF.setChannel(mqsChan);
			// An empty or non-numeric port throws NumberFormatException here, which the outer
			// catch prints and rethrows.
			myMQ_QCF.setPort(Integer.parseInt(mqsPort));
			myMQ_QCF.setQueueManager(mqsQman);

			QueueConnection  qConnect = myMQ_QCF.createQueueConnection();
			try {
			qConnect.start();

			//--------------------------------------------------------------
			// Create Queue Session
			//--------------------------------------------------------------
			QueueSession qSession = qConnect.createQueueSession(true, Session.CLIENT_ACKNOWLEDGE);

			//--------------------------------------------------------------
			// Create Queue and Sender
			//--------------------------------------------------------------
			Queue   myQ = qSession.createQueue(mqsQueu);
			MQQueue   q = (MQQueue) myQ;
			// Targeting a non-JMS client makes MQ send the body without the JMS RFH2 header, so
			// the receiver sees only the record bytes.
			q.setTargetClient(JMSC.MQJMS_CLIENT_NONJMS_MQ);
			QueueSender qSender = qSession.createSender(myQ);

				System.out.println(CLASS+"Sending Initial State Message");

				byte[] bInitialState  = UrbiInst.getInitialState(isDbid, isFnr, isName, isValue).bMsg;
				BytesMessage SendMessage= qSession.createBytesMessage();
	    		SendMessage.writeBytes(bInitialState, 0, bInitialState.length);
				qSender.send(SendMessage);
				// Because the session is transacted, the acknowledge mode passed above is ignored
				// and the send is held until this commit. Uncommitted work is rolled back when the
				// connection closes.
				qSession.commit();

				System.out.println(CLASS+" Send Successful");
			} finally {
				// Closing the connection also closes the session and sender created from it.
				qConnect.close();
			}
		} catch (Exception ex) {
			System.out.println(CLASS+" Exception: "+ex);
			ex.printStackTrace();
			throw ex;
		}
	}	
}
