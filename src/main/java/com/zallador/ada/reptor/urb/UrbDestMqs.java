/*
 * Command-line sender that puts one destination directive, built from the -o command and -d
 * destination, on an MQ queue as a JMS bytes message. main parses the flags into static fields and
 * configures a client TCP/IP connection factory from host, port, queue manager and channel. It
 * then opens a transacted session and commits after the single send. The connection is closed in
 * finally whether or not the send succeeded.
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

/** UrbDestMqs 3.7
 *  Command line tool to send IM Destination Directives to the Websphere MQ Queue 
 * <p>
 *               
 *  ****************** EXAMPLE *********************** 
 *    java com.zallador.ada.reptor.urb.UrbDestMqs -h"mqhost.example" -p"1414" -m"QMGR" -c"SYSTEM.DEF.SVRCONN" -q"IMQ"  -oOPND -dBROUT
 *    
 *    java com.zallador.ada.reptor.urb.UrbDestMqs -h"mqhost.example" -p"1414" -m"QMGR" -c"SYSTEM.DEF.SVRCONN" -q"IMQ"  -oCLSD -dBROUT
 *  
 */
public class UrbDestMqs {

   private static final String CLASS = "UrbDestMqs";
   private static final String Version = "3.7.x"; 
   
   /**
    * The flag loop in main fills these, and mqsPort stays text until it is parsed inside the try.
    */
   private static String mqsHost     = ""   ;
   private static String mqsPort     = ""   ;
   private static String mqsQman     = ""   ;
   private static String mqsChan     = ""   ;
   private static String mqsQueu     = ""   ; 
   private static String dsCommand   = ""   ;
   private static String dsDest      = ""   ;
   private static int    traceLevel  =  0   ;   

/**
* 
* @param  argv              Calling arguments
* @exception Exception      The exception description.
*/
public static void main(String[] argv) throws Exception {  	

   // At least seven arguments are needed, the count of the -h to -d flags. Only the count is
   // checked, not which flags were given, so -t is optional.
   if ( argv.length <  7) {
	  System.out.println("");
      System.out.println(CLASS + " Version " + Version);
      System.out.println("\nUsage java " + CLASS + " -h&1 -p&2 -m&3 -c&4 -q&5 -o&6 -d&7 -t&8");
      System.out.println("      Where &1 : Host");
      System.out.println("      Where &2 : Port");
      System.out.println("      Where &3 : Queue Manager");
      System.out.println("      Where &4 : Channel");
      System.out.println("      Where &5 : Queue");
      System.out.println("      Where &6 : Operation");
      System.out.println("      Where &7 : Destination");
      System.out.println("      Where &8 : Trace Level");    
      System.out.println("");
      System.exit(0);
   } 
   
   
   for (int i=0; i < argv.length; i++) {
      // Each raw argument is echoed with its index before matching. Values are glued to the flag,
      // as in -qIMQ. Short or unknown arguments are only reported, a repeated flag wins last, and
      // a non-numeric -t throws before any connection is made.
      System.out.println("Parm #: " + i + " Value: " + argv[i]);
      if (argv[i].length() > 2 && argv[i].startsWith("-h"))
		   mqsHost = argv[i].substring(2);
      else if (argv[i].length() > 2 && argv[i].startsWith("-p"))
	       mqsPort = argv[i].substring(2);      
      else if (argv[i].length() > 2 && argv[i].startsWith("-m"))
	       mqsQman = argv[i].substring(2);      
	   else if (argv[i].length() > 2 && argv[i].startsWith("-c"))
		   mqsChan = argv[i].substring(2);         
	   else if (argv[i].length() > 2 && argv[i].startsWith("-q"))
		   mqsQueu = argv[i].substring(2);      
	   else if (argv[i].length() > 2 && argv[i].startsWith("-o"))
		   dsCommand = argv[i].substring(2);
	   else if (argv[i].length() > 2 && argv[i].startsWith("-d"))
		   dsDest = argv[i].substring(2);     
	   else if (argv[i].length() > 2 && argv[i].startsWith("-t"))
		   traceLevel = Integer.parseInt(argv[i].substring(2));  
	   else
		   System.out.println("Invalid Paramter: " + argv[i]);
   }
   
   
   // display Parms
   System.out.println("");
   System.out.println("UrbDestMqs Version ...: " + Version);
   System.out.println("MQS Host .............: " + mqsHost);
   System.out.println("MQS Port .............: " + mqsPort);
   System.out.println("MQS Queue Manager ....: " + mqsQman);
   System.out.println("MQS Channel ..........: " + mqsChan);
   System.out.println("MQS Queue ............: " + mqsQueu);
   System.out.println("Command ..............: " + dsCommand);
   System.out.println("Destination ..........: " + dsDest);
   System.out.println("Trace Level ..........: " + traceLevel);   
   System.out.println("");
      
   // send the message via MQSeries
   QueueConnection qConnect = null;
   try {
	   
	   // enable trace
	   if (traceLevel > 0 )
	      MQEnvironment.enableTracing(traceLevel);
		   
                        // Create a connection factory
       MQQueueConnectionFactory	   myMQ_QCF = new MQQueueConnectionFactory();
       
       // Set the properties
	   myMQ_QCF.setHostName(mqsHost);
	   // Client transport over TCP/IP, so host, port and channel are what reach the queue manager.
	   myMQ_QCF.setTransportType(JMSC.MQJMS_TP_CLIENT_MQ_TCPIP);
	   myMQ_QCF.setChannel(mqsChan);
	   myMQ_QCF.setPort(Integer.parseInt(mqsPort));
	   myMQ_QCF.setQueueManager(mqsQman);
	   
	   qConnect = myMQ_QCF.createQueueConnection();
	   qConnect.start();
       // The session is transacted because the first argument is true. The acknowledge mode
       // therefore does not govern delivery, and the send below takes effect only at commit.
       QueueSession qSession = qConnect.createQueueSession(true, Session.CLIENT_ACKNOWLEDGE);
	  
       // Create the destination
       Queue  myQ = qSession.createQueue(mqsQueu);
       
       // The cast requires the queue to be an MQQueue, since setTargetClient exists only on that
       // type.
       MQQueue q = (MQQueue) (myQ); 
	   q.setTargetClient(1); 
       QueueSender qSender = qSession.createSender(myQ);
	    
       System.out.println("UrbDestMqsSending Destination Command Message");
       
	   // inially fill the message buffer from program initial state 
	   byte[] bInitialState = UrbiDest.getCommand(dsCommand, dsDest).bMsg;

	   // Create a message
	   BytesMessage SendMessage = qSession.createBytesMessage();

	   // write the bytes and send them
	   SendMessage.writeBytes(bInitialState, 0, bInitialState.length);
       qSender.send(SendMessage);
	 
	  
       // Commits the transacted session; a message sent without this commit is not delivered.
       qSession.commit();
	      
	   System.out.println("UrbDestMqs Send Successful");

	     

   } catch (Exception ex) {
      // Any failure, including a bad port or command, is printed and then rethrown from main.
      System.out.println("UrbDestMqs Exception: " + ex);
      ex.printStackTrace();   
      throw ex;
   } finally {
      // qConnect is null when the failure came before the connection was created, such as a bad
      // port.
      if (qConnect != null)
         qConnect.close();
   }
   	
}

}
