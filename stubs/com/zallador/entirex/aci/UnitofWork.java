// Stand-in for the EntireX Broker ACI unit of work (com.zallador.entirex.aci, served by no registry).
// A committed unit of work is an entry <service folder>/<id>: a folder of message files taken in
// numeric name order (1, 2, ... 10), or a plain file holding one message. Entries starting with "."
// are skipped; receivers take the entry first in name order by renaming it to .<id>.recv.
package com.zallador.entirex.aci;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class UnitofWork {

	private static long lastId = 0;

	private final BrokerService service;

	private final List<byte[]> sent = new ArrayList<byte[]>();

	private File claimed = null;

	private File[] parts = null;

	private int next = 0;

	private String id = null;

	private String status = "NONE";

	public UnitofWork(BrokerService service) {
		this.service = service;
	}

	/** 16 digits, rising within a process: milliseconds times 1000 plus a counter. */
	private static synchronized String nextId() {
		lastId = Math.max(System.currentTimeMillis() * 1000, lastId + 1);
		return String.valueOf(lastId);
	}

	public void send(BrokerMessage message) throws BrokerException {
		sent.add(message.getMessage().clone());
	}

	/** After a receive, deletes the unit of work; after sends, writes it under a hidden name and renames it into place. */
	public void commit() throws BrokerException {
		try {
			if (claimed != null) {
				for (File f : parts) { Files.deleteIfExists(f.toPath()); }
				Files.deleteIfExists(claimed.toPath());
				claimed = null;
				status = "PROCESSED";
			} else if (!sent.isEmpty()) {
				if (!service.dir.isDirectory() && !service.dir.mkdirs()) { throw new IOException("Cannot create " + service.dir); }
				id = nextId();
				File tmp = new File(service.dir, "." + id + ".send");
				Files.createDirectory(tmp.toPath());
				for (int i = 0; i < sent.size(); i++) { Files.write(new File(tmp, String.valueOf(i + 1)).toPath(), sent.get(i)); }
				File target;
				while (!tmp.renameTo(target = new File(service.dir, id))) {
					if (!target.exists()) { throw new IOException("Cannot rename " + tmp + " to " + target); }
					id = nextId();
				}
				sent.clear();
				status = "ACCEPTED";
			}
		} catch (IOException e) {
			throw new BrokerException(99, 1, e.toString());
		}
		Broker.trace("commit " + service.name + " " + id + " " + status);
	}

	public void commitEndConversation() throws BrokerException { commit(); }

	/** Puts a received unit of work back under its name for the next receiver, or drops unsent messages. */
	public void backout() throws BrokerException {
		if (claimed != null && !claimed.renameTo(new File(service.dir, id))) {
			throw new BrokerException(99, 1, "Cannot put back " + claimed);
		}
		claimed = null;
		sent.clear();
		status = "BACKEDOUT";
		Broker.trace("backout " + service.name + " " + id);
	}

	/** The next message of this unit of work; the first call claims the oldest unit of work of the service. */
	public BrokerMessage receive(String wait) throws BrokerException {
		if (!service.registered) { throw new BrokerException(99, 3, "Service " + service.name + " is not registered"); }
		long end = System.currentTimeMillis() + waitMillis(wait == null ? service.defaultWaittime : wait);
		while (claimed == null ? !claim() : next >= parts.length) {
			if (System.currentTimeMillis() >= end) { throw new BrokerException(74, 74, "No message within wait time " + wait); }
			try { Thread.sleep(100); } catch (InterruptedException e) { throw new BrokerException(74, 74, "Receive interrupted"); }
		}
		byte[] data;
		try {
			data = Files.readAllBytes(parts[next].toPath());
		} catch (IOException e) {
			throw new BrokerException(99, 1, e.toString());
		}
		next++;
		status = parts.length == 1 ? "RECV_ONLY" : next == 1 ? "RECV_FIRST" : next == parts.length ? "RECV_LAST" : "RECV_MIDDLE";
		BrokerMessage message = new BrokerMessage(!service.adjustReceiveLen && data.length > service.maxReceiveLen ? Arrays.copyOf(data, service.maxReceiveLen) : data);
		message.uow = this;
		Broker.trace("receive " + service.name + " " + id + " " + data.length + " bytes " + status);
		return message;
	}

	private boolean claim() {
		String[] names = service.dir.list();
		if (names == null) { return false; }
		Arrays.sort(names);
		for (String name : names) {
			File c = new File(service.dir, "." + name + ".recv");
			if (!name.startsWith(".") && new File(service.dir, name).renameTo(c)) {
				File[] files = c.isDirectory() ? c.listFiles() : new File[] { c };
				Arrays.sort(files, Comparator.comparingInt((File f) -> f.getName().length()).thenComparing(File::getName));
				claimed = c;
				parts = files;
				next = 0;
				id = name;
				service.getBroker().lastUow = this;
				return true;
			}
		}
		return false;
	}

	/** "NO" is no wait, "YES" waits for ever, otherwise a number with S, M or H (seconds without a unit). */
	private static long waitMillis(String wait) {
		String w = wait.trim().toUpperCase();
		if (w.equals("NO")) { return 0; }
		if (w.equals("YES")) { return Long.MAX_VALUE / 2; }
		char unit = w.charAt(w.length() - 1);
		long n = Long.parseLong(Character.isDigit(unit) ? w : w.substring(0, w.length() - 1));
		return n * (unit == 'H' ? 3600000 : unit == 'M' ? 60000 : 1000);
	}

	public static BrokerMessage receiveAny(BrokerService service, String wait) throws BrokerException {
		return new UnitofWork(service).receive(wait);
	}

	public static UnitofWork lastUOWForThisBrokerInstance(Broker broker) {
		return broker.lastUow;
	}

	public String getStatus() { return status; }

	public String getUnitofWorkID() { return id; }
}
