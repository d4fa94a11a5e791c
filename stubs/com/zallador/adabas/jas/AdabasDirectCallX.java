// Stand-in for the Adabas direct call of the direct-call API (com.zallador.adabas.jas, served by no registry).
// XTSDSURL (system property) names a "file:" directory. Database <dbid> is active when <dir>/<dbid> exists,
// else every call answers 148. File <fnr> is the folder <dir>/<dbid>/<fnr> (made by U2 B, removed by U0),
// holding each record's format and record buffer as <isn>.fb and <isn>.rb; no field-level database.
// The field definitions that U2 A hands in (lines "[level,]name,length,format") are kept as <fnr>/fdt,
// and LF answers them as 16-byte 'F' entries (level 1, no options).
// The record files changed since the last ET or CL are restored by BT.
// Every call is appended to <dir>/journal.
package com.zallador.adabas.jas;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

public class AdabasDirectCallX {

	private static final Object LOCK = new Object();

	private final AdabasControlBlockX acb;

	private AdabasBufferX fb;

	private AdabasBufferX rb;

	private byte[] fdt;

	/* each record file changed since the last ET or CL, with its contents before (null: it did not exist) */
	private final Map<File, byte[]> before = new LinkedHashMap<File, byte[]>();

	public AdabasDirectCallX(AdabasControlBlockX acb) {
		this.acb = acb;
	}

	public void setFB(AdabasBufferX fb) {
		this.fb = fb;
	}

	public void setRB(AdabasBufferX rb) {
		this.rb = rb;
	}

	public AdabasBufferX getRB() {
		return rb;
	}

	public void callAdabas() throws Exception {
		String url = System.getProperty("XTSDSURL", "");
		File dir = new File(url.startsWith("file:") ? url.substring(5) : "");
		synchronized (LOCK) {
			File db = new File(dir, String.valueOf(acb.dbid));
			acb.rsp = (short) (url.startsWith("file:") && db.isDirectory() ? execute(new File(db, String.valueOf(acb.fnr))) : 148);
			if (dir.isDirectory())
				try (Writer w = new FileWriter(new File(dir, "journal"), true)) {
					w.write(acb.cmd + " dbid=" + acb.dbid + " fnr=" + acb.fnr + " isn=" + acb.isn + " cop1=" + (char) acb.cop1
							+ " cop2=" + (char) acb.cop2 + " fb=" + hex(fb) + " rb=" + hex(rb) + " rsp=" + acb.rsp + "\n");
				}
		}
	}

	private int execute(File file) throws IOException {
		switch (acb.cmd) {
		case "OP":
			return 0;
		case "ET":
		case "CL":
			before.clear();
			return 0;
		case "BT":
			for (Map.Entry<File, byte[]> e : before.entrySet())
				if (e.getValue() == null)
					e.getKey().delete();
				else
					Files.write(e.getKey().toPath(), e.getValue());
			before.clear();
			return 0;
		case "U2":
			if (acb.cop2 == 'A')
				fdt = rb.data.clone();
			else if (acb.cop2 == 'B' && file.mkdir() && fdt != null)
				Files.write(new File(file, "fdt").toPath(), fdt);
			return 0;
		}
		if (!file.isDirectory())
			return 17;
		TreeSet<Long> isns = new TreeSet<Long>();
		for (String name : file.list())
			if (name.endsWith(".rb"))
				isns.add(Long.valueOf(name.substring(0, name.length() - 3)));
		switch (acb.cmd) {
		case "LF":
			File fdtFile = new File(file, "fdt");
			if (fdtFile.exists())
				fieldDefinitions(new String(Files.readAllBytes(fdtFile.toPath()), StandardCharsets.UTF_8));
			return 0;
		case "U0":
			for (File f : file.listFiles())
				f.delete();
			file.delete();
			return 0;
		case "N2":
			if (acb.isn == 0)
				acb.isn = isns.isEmpty() ? 1 : isns.last() + 1;
			else if (isns.contains(acb.isn))
				return 113;
			store(file);
			return 0;
		case "HI":
		case "A1":
		case "E1":
			if (!isns.contains(acb.isn))
				return 113;
			if (acb.cmd.equals("A1"))
				store(file);
			else if (acb.cmd.equals("E1")) {
				keep(new File(file, acb.isn + ".rb")).delete();
				keep(new File(file, acb.isn + ".fb")).delete();
			}
			return 0;
		case "L1":
			Long isn = acb.cop2 == 'I' ? isns.ceiling(acb.isn) : (isns.contains(acb.isn) ? acb.isn : null);
			if (isn == null)
				return acb.cop2 == 'I' ? 3 : 113;
			acb.isn = isn;
			byte[] record = Files.readAllBytes(new File(file, isn + ".rb").toPath());
			System.arraycopy(record, 0, rb.data, 0, Math.min(record.length, rb.data.length));
			return 0;
		default:
			return 22;
		}
	}

	/* entry count at 6-7, entries from 16: 'F' at 0, name at 2-3, format at 4, level at 7, length at 12-15 */
	private void fieldDefinitions(String text) {
		ByteBuffer out = ByteBuffer.wrap(rb.data);
		int count = 0;
		for (String line : text.split("[\\r\\n]+")) {
			String[] t = line.trim().split("\\s*,\\s*");
			int i = t[0].matches("\\d+") ? 1 : 0;
			if (t[0].isEmpty() || t[0].startsWith(";") || t.length <= i)
				continue;
			boolean hasLength = t.length > i + 1 && t[i + 1].matches("\\d+");
			int f = hasLength ? i + 2 : i + 1;
			char format = t.length > f ? t[f].charAt(0) : ' ';
			out.position(16 * ++count);
			out.put((byte) 'F').put((byte) 0).put((t[i] + "  ").substring(0, 2).getBytes(StandardCharsets.UTF_8))
					.put((byte) format).put((byte) 0).put((byte) 0).put((byte) 1);
			out.putInt(16 * count + 12, hasLength ? Integer.parseInt(t[i + 1]) : 0);
		}
		out.putShort(6, (short) count);
	}

	private void store(File file) throws IOException {
		Files.write(keep(new File(file, acb.isn + ".fb")).toPath(), fb.data);
		Files.write(keep(new File(file, acb.isn + ".rb")).toPath(), rb.data);
	}

	private File keep(File record) throws IOException {
		if (!before.containsKey(record))
			before.put(record, record.exists() ? Files.readAllBytes(record.toPath()) : null);
		return record;
	}

	/* hex of the buffer, trailing zero bytes left out after the length */
	private static String hex(AdabasBufferX b) {
		if (b == null)
			return "-";
		int n = b.data.length;
		while (n > 0 && b.data[n - 1] == 0)
			n--;
		StringBuilder sb = new StringBuilder("(").append(b.data.length).append(")");
		for (int i = 0; i < n; i++)
			sb.append(String.format("%02X", b.data[i]));
		return sb.toString();
	}
}
