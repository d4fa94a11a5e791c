/*
 * Holds JMXEventProcessor's command-line settings as strings with defaults, filled by processParms
 * from arguments of the form -xVALUE. Numeric options are checked with Integer.parseInt before
 * being stored, so a bad value keeps the default and only prints a message; the processor parses
 * them again when it connects, retries and waits.
 */
package com.zallador.ada.reptor.jmx;

public class JMXEventOptions {
	

	public boolean bList = false;
	public String sHost = "LocalHost";
	public String sPort = "3000";
	public String sRetryCount = "1";
	public String sRetryInterval = "60";
	public String sDebug = "false";
	public String sFileSource = "FileSource";
	public String sMsgSource = "MsgSource";
	public String sWait = "10";


	public void processParms(final String[] $args) {

		// Fewer than two arguments prints usage and ends the JVM with status 0, so a single option
		// on its own can never be given.
		if ($args.length < 2) {
			System.out.println("");
			System.out
					.println("\nUsage java com.zallador.ada.reptor.jmx.JMXEventProcessor -l&1 -h&2 -p&3 -r&4 -i&5 -d&6 -f&7 -m&8 -w&9");
			System.out.println("      Where &1: True or False to List JMX Resources");
			System.out.println("      Where &2: Host");
			System.out.println("      Where &3: Port");
			System.out.println("      Where &4: Retry Count");
			System.out.println("      Where &5: Retry Interval");
			System.out.println("      Where &6: True or False Run in Debug");
			System.out.println("      Where &7: File Source");
			System.out
					.println("      Where &8: Messaging System Source");
			System.out
					.println("      Where &9: Wait Interval");
			System.out.println("");
			System.exit(0);
		}

		// Each argument needs a two-character flag plus at least one value character; a bare "-h"
		// or an unknown flag is reported and skipped, and a repeated flag overwrites the earlier
		// value. Example: "-p9000" stores "9000", while "-pabc" keeps "3000".
		for (int i = 0; i < $args.length; i++) {
			if ($args[i].length() > 2 && $args[i].startsWith("-l")) {
				setList($args[i].substring(2));
			} else if ($args[i].length() > 2 && $args[i].startsWith("-h")) {
				setHost($args[i].substring(2));
			} else if ($args[i].length() > 2 && $args[i].startsWith("-p")) {
				setPort($args[i].substring(2));
			} else if ($args[i].length() > 2 && $args[i].startsWith("-r")) {
				setRetryCount($args[i].substring(2));
			} else if ($args[i].length() > 2 && $args[i].startsWith("-i")) {
				setRetryInterval($args[i].substring(2));
			} else if ($args[i].length() > 2 && $args[i].startsWith("-d")) {
				setDebug($args[i].substring(2));
			} else if ($args[i].length() > 2 && $args[i].startsWith("-f")) {
				setFileSource($args[i].substring(2));
			} else if ($args[i].length() > 2 && $args[i].startsWith("-m")) {
				setMsgSource($args[i].substring(2));
			} else if ($args[i].length() > 2 && $args[i].startsWith("-w")) {
				setWait($args[i].substring(2));
			} else {
				System.out.println("Invalid Paramter: " + $args[i]);
			}
		}
	}

	public boolean getList() {
		return bList;
	}

	public void setList(final String sList) {
		// Only "true" in any letter case gives true; any other text, such as "yes" or "1", gives
		// false.
		bList = (new Boolean(sList)).booleanValue();
	}
	
	public String getHost() {
		return sHost;
	}

	public void setHost(final String sHost) {
		this.sHost = sHost;
	}

	public String getPort() {
		return sPort;
	}

	public void setPort(final String sPort) {
		try {
			// The parsed number is thrown away; the call only rejects non-numeric text, and the
			// original string is kept as given, so "-5" or "+5" are accepted.
			Integer.parseInt(sPort);
			this.sPort = sPort;
		} catch (Exception ex) {
			System.out.println("Invalid Numeric value (" + sPort + ") for -p");
		}
	}

	public String getRetryCount() {
		return sRetryCount;
	}

	public void setRetryCount(final String sRetryCount) {
		try {
			Integer.parseInt(sRetryCount);
			this.sRetryCount = sRetryCount;
		} catch (Exception ex) {
			System.out
					.println("Invalid Numeric value (" + sRetryCount + ") for -r");
		}
	}

	public String getRetryInterval() {
		return sRetryInterval;
	}

	public void setRetryInterval(final String sRetryInterval) {
		try {
			Integer.parseInt(sRetryInterval);
			this.sRetryInterval = sRetryInterval;
		} catch (Exception ex) {
			System.out.println("Invalid Numeric value (" + sRetryInterval
					+ ") for -i");
		}
	}

	public String getDebug() {
		return sDebug;
	}

	public void setDebug(final String sDebug) {
		// Stored unchecked; the processor compares it with "true" ignoring case, so any other
		// value turns debug output off.
		this.sDebug = sDebug;
	}

	public String getFileSource() {
		return sFileSource;
	}

	public void setFileSource(final String sSource) {
		sFileSource = sSource;
	}
	
	public String getMsgSource() {
		return sMsgSource;
	}

	public void setMsgSource(final String sSource) {
		sMsgSource = sSource;
	}

	public String getWait() {
		return sWait;
	}

	public void setWait(final String sWait) {
		try {
			Integer.parseInt(sWait);
			this.sWait = sWait;
		} catch (Exception ex) {
			System.out
					.println("Invalid Numeric value (" + sWait + ") for -w");
		}
	}

}
