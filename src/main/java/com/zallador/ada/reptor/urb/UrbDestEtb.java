/*
 * Command-line sender that builds a destination directive from the -o command and -d destination
 * and delivers it to a broker service as one committed unit of work. main parses the flags into
 * static fields and then either logs on with a generated user and token, or, with -mscm, resolves
 * placeholder identities through getUseridToken and negotiates single conversation mode through
 * BrokerServiceSCM. BrokerServiceSCM asks the command service first and registers on the target
 * service only if that request succeeds. getUseridToken has to run before BrokerServiceSCM because
 * it may rewrite serverAddr. BrokerServiceSCM then splits serverAddr into class, server and
 * service, and getSCMByteArray packs those parts into the request.
 */
package com.zallador.ada.reptor.urb;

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
import java.io.StringWriter;
import java.net.InetAddress;

/** UrbDestEtb 3.7
 *  Command line tool to send IM Destination Directives to the ETB Listener 
 *    
  *  ****************** EXAMPLE *********************** 
  *  java com.zallador.ada.reptor.urb.UrbDestEtb -bbroker.example:6971 -sREPTOR/RCSERV/IN300 -oOPND -dBROUT3
  *  java com.zallador.ada.reptor.urb.UrbDestEtb -bbroker.example:6971 -sREPTOR/RCSERV/IN300 -oCLSD -dBROUT3
  *  
 */
public class UrbDestEtb {

   /**
    * CLASS and Version only feed the usage text and the parameter printout.
    */
   private static final String CLASS = "UrbDestEtb";
   private static final String Version = "3.7.x"; 
   
   /**
    * These statics are filled by the flag loop in main and read by the helper methods, so the
    * class holds the state of a single run and the helpers only make sense after parsing.
    */
   private static String brokerID     = ""   ;
   private static String serverAddr  = ""   ;
   private static String dsCommand   = ""   ;
   private static String dsDest      = ""   ;
   private static int    traceLevel  =  0   ;
   private static PrintWriter pw      = null;
   private static Broker broker       = null ;
   private static BrokerService bService = null ;
   
   /**
    * bScm is set only by -m. "<empty>" stays in place when -u, -k or -p is missing, and the
    * password logon needs hasPassword, which only -p sets, together with a non-empty value.
    */
   private static boolean bScm = false ;
   private static String userId = "<empty>";
   private static String token = "<empty>";
   private static String password = "<empty>";
   private static boolean hasPassword = false;
   /**
    * Default wait time given to the service that BrokerServiceSCM registers.
    */
   private static String waittime = "10S";
   
   private static final String BLANK_STRING_LEN16 = "                ";
   /**
    * Its length decides how many bytes go into the ClientID field of the request, so it must fit
    * the 32-byte scratch buffer in getSCMByteArray.
    */
   private static final String UNIQUE_ID = "0000000000000000000000000000";
   private static final String COMMAND_SERVICE_NAME = "SAG/ETBCIS/CMD";
   private static final short CIS_VERSION_V8 = 8;
   private static final short RECEIVE_LENGTH_CIS_V6 = 94;
   private static final short OBJECT_TYPE_SERVICE = 6;
   private static final short CMD_SINGLE_CONVERSATION_MODE = 40;
   private static final short OPT_MSG = 1;

   /**
    * Parts of serverAddr that BrokerServiceSCM splits out and getSCMByteArray reads. They stay
    * null until that split finds the slashes.
    */
   private static String sInClass= null, sInServer= null, sInService= null;

/**
* 
* @param  argv              Calling arguments
* @exception Exception      The exception description.
*/
public static void main(String[] argv) throws Exception {  	
	
   // With fewer than two arguments the program only prints the usage text and exits with status 0.
   if (argv.length < 2) {
	  System.out.println("");
      System.out.println(CLASS + " Version " + Version);
      System.out.println("\nUsage java " + CLASS + " -b&1 -s&2 -o&3 -d&4 -t&5 (-m&6 -u&7 -k&8 -p&9)");
      System.out.println("      Where &1: BrokerID");
      System.out.println("      Where &2: CLASS/SERVER/SERVICE");
      System.out.println("      Where &3: Command (OPND or CLSD)");
      System.out.println("      Where &4: Destination");
      System.out.println("      Where &5: Broker Trace Level");
      System.out.println("      Where &6: scm, support Single Conversation Mode");
      System.out.println("      Where &7: UID, if it is running in Single Conversation Mode");
      System.out.println("      Where &8: token, if it is running in Single Conversation Mode");
      System.out.println("      Where &9: password, if password is required in Single Conversation Mode");
      System.out.println("");
      System.out.println("****************** EXAMPLE ***********************");
      System.out.println("");
      System.out.println("etbdest -bbroker.example:3999 -sREPTOR/RCSERV/IN3 -oOPND -dBROUT3"); 
      System.out.println("");  
      System.out.println("etbdest -bbroker.example:3999 -sREPTOR/RCSERV/IN3 -oCLSD -dBROUT");
      System.out.println("");   
      System.exit(0);
   } 
   
   
   for (int i=0; i < argv.length; i++) {
	   // Each value is glued to its flag, as in -bbroker.example:6971. An argument of two
	   // characters or fewer, or one with an unknown prefix, is reported and ignored. A repeated
	   // flag overwrites the earlier value, and a non-numeric -t value throws out of main.
	   if (argv[i].length() > 2 && argv[i].startsWith("-b"))
		   brokerID = argv[i].substring(2);
	   else if (argv[i].length() > 2 && argv[i].startsWith("-s"))
		   serverAddr = argv[i].substring(2);     
	   else if (argv[i].length() > 2 && argv[i].startsWith("-o"))
		   dsCommand = argv[i].substring(2);
	   else if (argv[i].length() > 2 && argv[i].startsWith("-d"))
		   dsDest = argv[i].substring(2);     
	   else if (argv[i].length() > 2 && argv[i].startsWith("-t"))
		   traceLevel = Integer.parseInt(argv[i].substring(2));  
       else if (argv[i].length() > 2 && argv[i].startsWith("-m")) {
           String s = argv[i].substring(2);
           // Any -m value other than scm, in any letter case, leaves single conversation mode off.
           if (s.equalsIgnoreCase("scm")) bScm = true;
       } else if (argv[i].length() > 2 && argv[i].startsWith("-u"))
           userId = argv[i].substring(2);     
       else if (argv[i].length() > 2 && argv[i].startsWith("-k"))
           token = argv[i].substring(2);
       else if (argv[i].length() > 2 && argv[i].startsWith("-p")) {
           password = argv[i].substring(2);
           hasPassword = true;
       }
	   else
		   System.out.println("Invalid Paramter: " + argv[i]);
   }
   
   
   // display Parms
   System.out.println("");
   System.out.println("UrbDestEtb Version ......: " + Version);
   System.out.println("BrokerID ..............: " + brokerID);
   System.out.println("CLASS/SERVER/SERVICE ..: " + serverAddr);
   System.out.println("Command ...............: " + dsCommand);
   System.out.println("Destination ...........: " + dsDest);
   System.out.println("Broker Trace Level ....: " + traceLevel);
   System.out.println("Single Conversatio Mode: " + (bScm?"true":"false") );
   System.out.println("User Id ...............: " + userId);
   System.out.println("Token .................: " + token);
   // the password itself is not displayed
   System.out.println("Password ..............: " + (hasPassword ? "********" : password));
   System.out.println("");
      
   // send the message via ETBSND
   try {      	 
       // In single conversation mode the identity comes from -u and -k after placeholder
       // replacement, with -Send appended. For example, -u$USERNAME run by system user batch logs
       // on as BATCH-Send.
       if(bScm) {
           String[] sIdent = getUseridToken(userId, token);

           String sendUserName = sIdent[0] + "-Send";
           String sendToken = sIdent[1] + "-Send";
      
           broker = new Broker(brokerID, sendUserName, sendToken, Integer.MAX_VALUE);
           // The password logon with EntireX security is used only when -p gave a non-empty value;
           // otherwise a plain logon is used.
           if(hasPassword && password != null&& password.length() > 0) {
              broker.useEntireXSecurity();
              broker.logon(password);
           }
           else {
              broker.logon();
           }
           bService = BrokerServiceSCM(broker, serverAddr);   
           // A null service means the command service answered with a non-zero result, so the run
           // disconnects and exits with status 1.
           if (bService == null) {
              System.out.println("UrbDestEtb Single Conversation Mode not accepted by " + COMMAND_SERVICE_NAME);
              broker.disconnect();
              System.exit(1);
           }
        
       }  else {
           // Without single conversation mode, getNextToken builds the user and the token from
           // fixed prefixes plus a host name suffix.
           broker = new Broker(brokerID, getNextToken("ETBSNDIST-U"), getNextToken("ETBSNDIST-T"), Integer.MAX_VALUE);
           try {
              // A logoff comes before the logon, and a BrokerException here never stops the run.
              // The one with error class 0002 and code 0002 is not printed at all, and any other
              // one has its stack trace printed.
              broker.logoff();
           } catch (BrokerException bE) {
          	boolean bPrintStack = true;
                  if ( bE.getErrorClassString().equals("0002") && 
          	    bE.getErrorCodeString().equals("0002")  ) {
          		bPrintStack = false;
          	    }
          	    
                  if (bPrintStack)
                      bE.printStackTrace();
              }
              
              bService = new BrokerService(broker, serverAddr);
              broker.logon();
      }
	    	       

	   // enable trace for the broker
       if (traceLevel > 0) {
      	  
          try {
             // Trace output goes to a fixed file in the working directory. If that file can't be
             // opened, the run exits with status 0 before anything is sent.
             pw = new PrintWriter(new FileWriter("URBINSTETB-TRACE.LOG"));
          } catch (Exception exx) {
             System.out.println("ERROR: Can't Open Trace: URBINSTETB-TRACE.LOG");
             System.exit(0);              
          } 
	         
          Broker.setTrace(traceLevel, pw);
       } 
	          
       System.out.println("UrbDestEtbSending Destination Message");
       
	   // inially fill the message buffer from program initial state 
	   byte[] bInitialState = UrbiDest.getCommand(dsCommand, dsDest).bMsg;
	   // The message body is the bMsg bytes that UrbiDest.getCommand returns for the -o command
	   // and the -d destination.
	   BrokerMessage bMessage = new  BrokerMessage(bInitialState);
	   // create a unit of work

	   UnitofWork uow = new UnitofWork(bService);
	   // Send and commit go through one UnitofWork on the service chosen above, so the directive
	   // is committed as a single unit.
	   uow.send(bMessage); 
 	   uow.commit(); 
 	     
	   System.out.println("UrbDestEtb Send Successful");

              // Only the non-SCM path logs off explicitly. Both paths disconnect, and the trace
              // writer is flushed and closed last.
              if(!bScm) broker.logoff();
              broker.disconnect();
             
	      if (traceLevel > 0) {
	         pw.flush();
	         pw.close();
	  
	      }
	      
   } catch (BrokerException bE) {
	   // On a BrokerException the broker is disconnected, and a failing disconnect is only
	   // printed. The trace is then closed and the original exception is rethrown.
	   System.out.println("UrbDestEtb Broker Exception" + bE);
	   if (broker != null) {
	      try {
	         broker.disconnect();
	      } catch (BrokerException dE) {
	         System.out.println("UrbDestEtb Broker Exception" + dE);
	      }
	   }
	   if (pw != null) {
	      pw.flush();
	      pw.close();
	   }
	   throw bE;
   }
   
}
  


	/**
	 * Returns the next ETBSND Tricky Sender  
	 * 
	 * @return String Next Sender Tricky
	 */
    public static String getNextToken(String s) {
		// Appends a dash and at most the last eight characters of the local host name. For
		// example, ETBSNDIST-U on host buildserver01 gives ETBSNDIST-U-server01, and a failed
		// lookup gives ETBSNDIST-U-Unknown.
		StringBuffer sb = new StringBuffer(s);
		String hostname = null;
        
		try {
			InetAddress addr = InetAddress.getLocalHost();
			hostname = addr.getHostName();
		} catch (Exception ex) {
			hostname = new String("Unknown");
		}

		String host = null;
		if (hostname.length()<9) {
			host = hostname;
		} else {
			host = hostname.substring((hostname.length() - 8), hostname.length());
		}

		sb.append("-").append(host);
		return sb.toString();
	}
    
    
    
    /*Start for Single Conversation Mode*/
    
    private static BrokerService BrokerServiceSCM( Broker broker, String serverAddr ) throws Exception {
        // The first request goes to the command service, not the target. getSCMByteArray builds
        // it, sendReceive sends it, and the target service is registered only if the leading int
        // of the reply is 0.
        BrokerService service = new BrokerService(broker, COMMAND_SERVICE_NAME);
        BrokerMessage msg = null;
        
        int iStrt = 0;
        int iEnd = 0;
        // Splits serverAddr at its first two slashes: REPTOR/RCSERV/IN300 gives class REPTOR,
        // server RCSERV and service IN300. Where a slash is missing, the fields keep their earlier
        // values.
        iEnd = serverAddr.indexOf("/");
        if (iEnd > 0)
            sInClass = serverAddr.substring(iStrt, iEnd);
        
        iStrt = iEnd + 1;
        iEnd = serverAddr.indexOf("/", iStrt);
        if (iEnd > 0) {
             sInServer = serverAddr.substring(iStrt, iEnd);
             sInService = serverAddr.substring(iEnd + 1);    	
        }
                
        
        service.setMaxReceiveLen(getReceiveLength(CIS_VERSION_V8));
    
        msg = new BrokerMessage();
        broker.logon();
        
        
        msg.setMessage(getSCMByteArray());
        msg = service.sendReceive(msg);
    
        ByteArrayInputStream  bi = new ByteArrayInputStream(msg.getMessage());
        DataInputStream in = new DataInputStream(bi); 
    
        // DataInputStream reads the result big-endian, and only the first four bytes of the reply
        // are checked.
        int iResult = in.readInt();
        
        if (iResult == 0) {
           // On success a new service on serverAddr is returned, registered with the default wait
           // time, the default maximum receive length and adjustable receive length. main uses it
           // for the unit of work.
           service = new BrokerService(broker, serverAddr);
           service.register();
           service.setDefaultWaittime( waittime );
           service.setMaxReceiveLen(Define.DEFAULT_MAX_RECEIVE_LEN);
           service.setAdjustReceiveLen(true);
        }
        else
           service = null; 
        return  service;
    }
    
  

    
    private static short getReceiveLength(short cisVersion) {
    	// always the V6 receive length, whatever version is given
        return RECEIVE_LENGTH_CIS_V6;
    }
    
    
    
    private static byte[] getSCMByteArray() throws IOException{
        // Builds the request field by field: four big-endian shorts (version, object type,
        // command, options), the ClientID, a 16-byte blank UOWID, 160 zero bytes, a 128-byte block
        // with class at offset 0, server at 32 and service at 64, and finally 28 zero bytes. B32
        // is reused as scratch space for the two fixed strings.
        final byte[] B32 = new byte[32];
        // create a byte stream
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        // create a data output stream on it
        DataOutputStream out = new DataOutputStream(bo);
        
        // CIS Version
        out.writeShort(CIS_VERSION_V8); 
        
        // objecttype
        out.writeShort(OBJECT_TYPE_SERVICE); 
        
        // CMD
        out.writeShort(CMD_SINGLE_CONVERSATION_MODE); 
        
        // Options
        out.writeShort(OPT_MSG); 

        //"ClientID" 
        byte[] bUniqueID = UNIQUE_ID.getBytes();
        System.arraycopy(bUniqueID, 0, B32, 0, UNIQUE_ID.length());
        out.write(B32, 0, UNIQUE_ID.length()); 
        
        //"UOWID" 
        byte[] bUowID = BLANK_STRING_LEN16.getBytes();
        System.arraycopy(bUowID, 0, B32, 0, BLANK_STRING_LEN16.length());
        out.write(B32, 0, BLANK_STRING_LEN16.length()); 
        
        //cisVersion4Buffer 160
        byte[] cisVersion4Buffer = new byte[160];
        out.write(cisVersion4Buffer, 0, 160);
            
        //cisVersion5Buffer 128
        byte[] cisVersion5Buffer = new byte[128]; 
        // Each name is copied at its full byte length into zero-filled space, so class and server
        // must each fit in 32 bytes and service in 64. All three must already be set, which means
        // the split in BrokerServiceSCM has to have found both slashes.
        System.arraycopy(sInClass.getBytes(), 0, cisVersion5Buffer, 0, sInClass.getBytes().length);
        // server  
        System.arraycopy(sInServer.getBytes(), 0, cisVersion5Buffer, 32, sInServer.getBytes().length);  // Server offset +32
        // service
        System.arraycopy(sInService.getBytes(), 0, cisVersion5Buffer, 64, sInService.getBytes().length);
        out.write(cisVersion5Buffer, 0, 128);
        
        //cisVersion7Buffer 28
        byte[] cisVersion7Buffer = new byte[28]; 
        out.write(cisVersion7Buffer, 0, 28);
        
        // Return Byte Array
        return bo.toByteArray();
    }


   /**
    * Returns {user, token} with placeholders resolved against user.name in upper case. For
    * example, $USERSERVICE with system user batch and serverAddr REPTOR/RCSERV/IN300 gives
    * BATCHIN300. A $USERNAME prefix in serverAddr is rewritten in the static field itself, and on
    * any exception the trace is printed and the values replaced so far are returned.
    */
   public static String[] getUseridToken(String user, String token){
      
       String sUsername = "$USERNAME";
       String sUserServer = "$USERSERVICE";
      
       // user, token and server address may contain the placeholders $USERNAME or $USERSERVICE,
       // which are replaced with the system user name (plus the service name)
       String[] sIdent = new String[] {user, token };     
       
       try {
           String sSystemUser = System.getProperty("user.name");
           sSystemUser = sSystemUser.toUpperCase();
                      
           // check user name and token for special user replacement value
           if (sIdent[0].equalsIgnoreCase(sUsername))
              sIdent[0] = sSystemUser;
           
           if (sIdent[1].equalsIgnoreCase(sUsername))
              sIdent[1] = sSystemUser;
           
           // check server address for user name
           if (serverAddr.startsWith(sUsername))
               serverAddr = sSystemUser + serverAddr.substring(sUsername.length());
           
           // check user name and token for special user replacement value user Service
           int iSep = serverAddr.indexOf("/", serverAddr.indexOf("/") + 1);
           // The service is the text after the second slash; without a second slash it falls back
           // to sInService.
           String sService = (iSep > 0) ? serverAddr.substring(iSep + 1) : sInService;
           if (sIdent[0].equalsIgnoreCase(sUserServer))
              sIdent[0] = sSystemUser + sService;
           
           // The service name is taken from the server address, split the same way as in
           // BrokerServiceSCM.
           if (sIdent[1].equalsIgnoreCase(sUserServer))
              sIdent[1] = sSystemUser + sService;
           
       } catch (Exception ex) {
           StringWriter sw = new StringWriter();
           ex.printStackTrace(new PrintWriter(sw));
           System.out.println("ART0509E: EntireX Broker exception: " + sw.toString());
       }   
 
       return sIdent;  
   }
    
}
