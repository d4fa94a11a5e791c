// Stand-in for the EntireX Broker ACI connection (com.zallador.entirex.aci, served by no registry).
// The broker is a spool folder: ${entirex.spool} (default ${java.io.tmpdir}/entirex-spool) / broker id / CLASS/SERVER/SERVICE.
package com.zallador.entirex.aci;

import java.io.File;
import java.io.PrintWriter;
import java.util.Date;

/**
 * Keeps the broker as a local spool folder. setCompressionLevel only checks the range 0 to 9 and
 * stores nothing, so no traffic is compressed, whereas EntireX compresses broker traffic at the
 * level set.
 */
public class Broker {

	private static int traceLevel = 0;

	private static PrintWriter tracePw = null;

	final File dir;

	private final String user;

	private boolean loggedOn = false;

	private boolean security = false;

	volatile UnitofWork lastUow = null;

	public Broker(String id, String user, String token, int unused) {
		dir = new File(System.getProperty("entirex.spool", new File(System.getProperty("java.io.tmpdir"), "entirex-spool").getPath()), id);
		this.user = user + "/" + token;
	}

	public static void setTrace(int level) { traceLevel = level; }

	public static void setTrace(int level, PrintWriter pw) {
		traceLevel = level;
		tracePw = pw;
	}

	static void trace(String text) {
		PrintWriter pw = tracePw;
		if (traceLevel > 0 && pw != null) { pw.println(new Date() + " ACI " + text); }
	}

	public void logon() throws BrokerException { logon(null); }

	public void logon(String password) throws BrokerException {
		if (loggedOn) { return; }
		if (security && (password == null || password.length() == 0)) {
			throw new BrokerException(99, 5, "EntireX security needs a password for " + user);
		}
		if (!dir.isDirectory() && !dir.mkdirs()) { throw new BrokerException(99, 1, "Cannot create spool folder " + dir); }
		loggedOn = true;
		trace("logon " + user + " to " + dir);
	}

	public void logoff() throws BrokerException {
		if (!loggedOn) { throw new BrokerException(2, 2, "User " + user + " is not logged on"); }
		loggedOn = false;
		trace("logoff " + user);
	}

	public void disconnect() throws BrokerException {
		loggedOn = false;
		trace("disconnect " + user);
	}

	public void useEntireXSecurity() { security = true; }

	public void useEntireXSecurity(boolean on) { security = on; }

	public void setCompressionLevel(int level) throws BrokerException {
		if (level < 0 || level > 9) { throw new BrokerException(99, 2, "Invalid compression level " + level); }
	}

	public String kernelversion() throws BrokerException {
		return "Spool stand-in for EntireX Broker at " + dir.getAbsolutePath();
	}
}
