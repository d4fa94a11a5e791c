// Stand-in for the EntireX Broker ACI service (com.zallador.entirex.aci, served by no registry).
// A service is the spool folder <broker folder>/CLASS/SERVER/SERVICE; the command service answers single conversation mode requests.
package com.zallador.entirex.aci;

import java.io.File;
import java.nio.ByteBuffer;

public class BrokerService {

	private static final String COMMAND_SERVICE = "SAG/ETBCIS/CMD";

	private final Broker broker;

	final String name;

	final File dir;

	boolean registered = false;

	String defaultWaittime = "NO";

	int maxReceiveLen = Integer.MAX_VALUE;

	boolean adjustReceiveLen = false;

	public BrokerService(Broker broker, String name) {
		this.broker = broker;
		this.name = name;
		dir = new File(broker.dir, name);
	}

	public void register() throws BrokerException {
		if (!dir.isDirectory() && !dir.mkdirs()) { throw new BrokerException(99, 1, "Cannot create spool folder " + dir); }
		registered = true;
		Broker.trace("register " + name);
	}

	public void deregister() throws BrokerException {
		registered = false;
		Broker.trace("deregister " + name);
	}

	public void setDefaultWaittime(String wait) { defaultWaittime = wait; }

	public void setMaxReceiveLen(int len) { maxReceiveLen = len; }

	public void setAdjustReceiveLen(boolean adjust) { adjustReceiveLen = adjust; }

	public Broker getBroker() { return broker; }

	/**
	 * Only the command service is served: a request with object type 6 (service) and command 40
	 * (single conversation mode) naming class, server and service (at 212, 244, 276) gets 0, any
	 * other request 1. The reply is a big-endian int.
	 */
	public BrokerMessage sendReceive(BrokerMessage request) throws BrokerException {
		if (!COMMAND_SERVICE.equals(name)) { throw new BrokerException(99, 4, "sendReceive is served only by " + COMMAND_SERVICE); }
		byte[] req = request.getMessage();
		int result = 1;
		if (req != null && req.length >= 340) {
			ByteBuffer bb = ByteBuffer.wrap(req);
			String cls = text(req, 212, 32), srv = text(req, 244, 32), svc = text(req, 276, 64);
			if (bb.getShort(2) == 6 && bb.getShort(4) == 40 && !cls.isEmpty() && !srv.isEmpty() && !svc.isEmpty()) { result = 0; }
			Broker.trace("command " + bb.getShort(4) + " for " + cls + "/" + srv + "/" + svc + " -> " + result);
		}
		return new BrokerMessage(ByteBuffer.allocate(4).putInt(result).array());
	}

	private static String text(byte[] b, int off, int len) {
		int end = off;
		while (end < off + len && b[end] != 0) { end++; }
		return new String(b, off, end - off).trim();
	}
}

