/*
 * Command-line tool that sends one initial-state record to a broker service. main reads the flag
 * arguments into static fields and echoes them. It then logs on with user and token strings built
 * by getNextToken. It sends the bytes from UrbiInst.getInitialState inside a unit of work and
 * commits them. When the -t level is above zero, tracing goes to a file that is opened before
 * logon and closed at the end.
 */
package com.zallador.ada.reptor.urb;

import com.zallador.entirex.aci.Broker;
import com.zallador.entirex.aci.BrokerException;
import com.zallador.entirex.aci.BrokerMessage;
import com.zallador.entirex.aci.BrokerService;
import com.zallador.entirex.aci.UnitofWork;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.net.InetAddress;

public class UrbInstEtb {

	private static final String CLASS       = "UrbInstEtb";
	private static final String Version     = "3.7.x";

	/**
	 * These settings are filled only by main from the -b, -s, -i, -d, -f and -v flags, and any
	 * flag not given stays empty and is passed on as empty.
	 */
	private static String brokerID          = "";
	private static String serverAddr        = "";
	private static String isName            = "";
	private static String isValue           = "";
	private static String isDbid            = "";
	private static String isFnr             = "";
	private static int    traceLevel        = 0;
		
	/**
	 * Stays null unless traceLevel is above zero, and the finally block relies on that to skip
	 * closing it.
	 */
	private static PrintWriter pw           = null;
	private static Broker      broker       = null;
	private static BrokerService bService   = null;
	

	public static void main(String[] argv) throws Exception {
		
		// Fewer than two arguments prints usage and exits with status 0 without connecting.
		if (argv.length < 2) {
			System.out.println("");
			System.out.println(CLASS+" Version "+Version);
			System.out.println("\nUsage java "+CLASS+" -b&1 -s&2 -i&3 -d&4 -f&5 -v&6 -t&7");
			System.out.println("      Where &1: BrokerID");
			System.out.println("      Where &2: CLASS/SERVER/SERVICE");
			System.out.println("      Where &3: Initial State Name");
			System.out.println("      Where &4: Initial State Dbid");
			System.out.println("      Where &5: Initial State Fnr");
			System.out.println("      Where &6: Initial State Value");
			System.out.println("      Where &7: Broker Trace Level");
			System.out.println("");
			System.exit(0);
		}

		for( int i=0; i<argv.length; i++ ) {
			// A flag needs a value after its two letters, so a bare "-b" is reported as invalid
			// and its field keeps its empty default.
			if (argv[i].length() > 2 && argv[i].startsWith("-b")) {
				brokerID = argv[i].substring(2);
			} else if (argv[i].length() > 2 && argv[i].startsWith("-s")) {
				serverAddr = argv[i].substring(2);
			} else if (argv[i].length() > 2 && argv[i].startsWith("-i")) {
				isName = argv[i].substring(2);
			} else if (argv[i].length() > 2 && argv[i].startsWith("-d")) {
				isDbid = argv[i].substring(2);
			} else if (argv[i].length() > 2 && argv[i].startsWith("-f")) {
				isFnr  = argv[i].substring(2);
			} else if (argv[i].length() > 2 && argv[i].startsWith("-v")) {
				isValue = argv[i].substring(2);
			} else if (argv[i].length() > 2 && argv[i].startsWith("-t")) {
				// A non-numeric trace level throws NumberFormatException out of main before any
				// connection is made.
				traceLevel = Integer.parseInt(argv[i].substring(2));
			} else {
				System.out.println("Invalid Paramter: "+argv[i]);
			}
		}

		System.out.println("");
		System.out.println(CLASS+" Version ...: "+Version);
		System.out.println("BrokerID .............: "+brokerID);
		System.out.println("CLASS/SERVER/SERVICE .: "+serverAddr);
		System.out.println("Initial State Name  ..: "+isName);
		System.out.println("Initial State Dbid ...: "+isDbid);
		System.out.println("Initial State Fnr ....: "+isFnr);
		System.out.println("Initial State Value ..: "+isValue);
		System.out.println("Broker Trace Level ...: "+traceLevel);
		System.out.println("");

		try {
			broker = new Broker(brokerID, getNextToken("ETBSNDIST-U"), getNextToken("ETBSNDIST-T"), Integer.MAX_VALUE);
			try {
				// Logs off before the first logon. A failure whose error class and code are both
				// "0002" is swallowed silently, any other is printed, and in both cases execution
				// continues.
				broker.logoff();
			} catch (BrokerException bE) {
				boolean bPrintStack = true;
				if (bE.getErrorClassString().equals("0002") &&
					bE.getErrorCodeString().equals("0002")) {
					bPrintStack = false;
				}
				if (bPrintStack) {
					bE.printStackTrace();
				}
			}
			bService = new BrokerService(broker, serverAddr);

			// The trace writer is attached before logon. If the file cannot be opened, the program
			// exits with status 0.
			if (traceLevel>0) {
				try {
					pw = new PrintWriter(new FileWriter("URBINSTETB-TRACE.LOG"));
				} catch (Exception exx) {
					System.out.println("ERROR: Can't Open Trace: URBINSTETB-TRACE.LOG");
					System.exit(0);
				}
				Broker.setTrace(traceLevel, pw);
			}
			broker.logon();


				System.out.println(CLASS+"Sending Initial State Message");

				byte[] bInitialState  = UrbiInst.getInitialState(isDbid, isFnr, isName, isValue).bMsg;
				BrokerMessage bMessage = new BrokerMessage(bInitialState);
				UnitofWork uow = new UnitofWork(bService);
				// The send only becomes final on the service when the unit of work is committed on
				// the next line.
				uow.send(bMessage);
				uow.commit();

				System.out.println(CLASS+" Send Successful");

			// On the normal path the writer is closed here and again in finally, and closing a
			// PrintWriter a second time has no effect.
			broker.logoff();
			broker.disconnect();
			if (traceLevel>0) {
				pw.flush();
				pw.close();
			}
		} catch (BrokerException bE) {
			System.out.println(CLASS+" Broker Exception"+bE);
			if (broker != null) {
				try { broker.logoff(); } catch (Exception ignored) { }
				try { broker.disconnect(); } catch (Exception ignored) { }
			}
			throw bE;
		} finally {
			if (pw != null) {
				pw.flush();
				pw.close();
			}
		}
	}
 

        /**
         * Appends a hyphen and at most the last eight characters of the local host name. For
         * example, "ETBSNDIST-T" on host buildserver01 gives "ETBSNDIST-T-server01". A name of
         * eight characters or fewer is used whole, and a failed lookup uses "Unknown".
         */
        public static String getNextToken(String s) {
                StringBuffer sb = new StringBuffer(s);
                String hostname = "";
                try {
                        InetAddress addr = InetAddress.getLocalHost();
                        hostname = addr.getHostName();
                } catch (Exception ex) {
                        hostname = new String("Unknown");
                }
                String host = "";
                if ( hostname.length() < 9) {
                        host = hostname;
                } else {
                        host = hostname.substring(hostname.length() - 8, hostname.length());
                }
                sb.append("-").append(host);
                return sb.toString();
        }
                                                                                
}
