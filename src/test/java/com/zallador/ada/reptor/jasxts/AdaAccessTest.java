/*
 * Turns hand-built binary URB streams into Adabas commands through AdaAccess and checks them in
 * the journal that the xtsurl directory keeps, one line per command with its response code. target
 * registers an art/adabas target by JNDI reference, whose table mapping sends source (database,
 * file) pairs to target pairs, such as (1,10) to (7,20). Stream writes the records in order into
 * one buffer. Each test builds a message, calls processBinaryData and compares the return code,
 * the journal and the files under xts. A database is present when its directory exists, and a file
 * when its subdirectory does.
 */
package com.zallador.ada.reptor.jasxts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallador.ada.reptor.binmessage.BinaryMain;
import com.zallador.ada.reptor.binmessage.BinaryMessageInfo;
import com.zallador.ada.reptor.config.XtsAdabasResourceFactory;
import com.zallador.ada.reptor.source.SourceMessage;
import com.zallador.ada.reptor.source.SourceMessageBinary;
import com.zallador.ada.reptor.sqlclt.OpMsg;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.naming.CompositeName;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Binary URB streams for an art/adabas target become calls to the Adabas stand-in (stubs/), read back from its journal. */
public class AdaAccessTest {

	private static final Charset EBCDIC = Charset.forName("Cp037");

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Root passed as xtsurl; it holds the journal and per-database directories such as 7/20.
	 */
	private File xts;

	@Before
	public void setUp() throws Exception {
		System.setProperty("catalina.base", tmp.getRoot().getPath());
		new File(tmp.getRoot(), "logs").mkdirs();
		xts = tmp.newFolder("xts");
	}

	@After
	public void tearDown() {
		System.clearProperty("catalina.base");
		System.clearProperty("XTSDSURL");
	}

	private String target(String name, String table) throws Exception {
		Reference ref = new Reference(Object.class.getName());
		ref.add(new StringRefAddr("description", name));
		ref.add(new StringRefAddr("table", table));
		ref.add(new StringRefAddr("xtsurl", "file:" + xts.getPath()));
		new XtsAdabasResourceFactory().getObjectInstance(ref, new CompositeName(name), null, null);
		return name;
	}

	/**
	 * Keeps each line's two-letter command and the text after its last rsp=, so the comparisons
	 * ignore the rest of the line.
	 */
	private List<String> journal() throws Exception {
		List<String> cmds = new ArrayList<String>();
		for (String line : Files.readAllLines(new File(xts, "journal").toPath()))
			cmds.add(line.substring(0, 2) + " rsp=" + line.substring(line.lastIndexOf("rsp=") + 4));
		return cmds;
	}

	/** An FDT and a file definition from URBS utility records create the mapped file; the record then is stored by N2 in Adabas formats. */
	@Test
	public void streamCreatesFileAndStoresRecord() throws Exception {
		new File(xts, "7").mkdir();
		SourceMessage smsg = new SourceMessage();
		smsg.setTargetName(target("art/adabas/h12a", "(1,10):(7,20)"));
		// 0x50-byte block with the blank-padded file name at offset 0x40; the rest stays zero.
		byte[] fcb = new byte[0x50];
		System.arraycopy(text("EMPLOYEES       "), 0, fcb, 0x40, 16);
		Stream s = new Stream();
		s.urbh();
		s.urbs(10, urbsu(0x58, new byte[8], text("AA,8,A%BB,2,B")));
		s.urbs(10, urbsu(0x57, fcb));
		// Formats 1, 2, 3 and 4 come out as A, B, P and U in the stored field list; the precision
		// 2 of CC does not appear there.
		s.urbf(10, new Field("AA", 1, 8, 0), new Field("BB", 2, 2, 0), new Field("CC", 3, 4, 2), new Field("DD", 4, 3, 0), new Field("EE", 2, 9, 0));
		s.urbr(10, 5, 'I');
		// Values in field order: EBCDIC text, binary, packed with sign C, EBCDIC digits and 9
		// binary bytes.
		s.urbd(text("SMITH   "), new byte[] { 1, 2 }, new byte[] { 0, 0x12, 0x34, 0x5C }, text("123"), new byte[] { 1, 2, 3, 4, 5, 6, 7, 8, 9 });
		s.urbt();
		smsg.setByteMessage(s.bytes());

		assertEquals(0, new AdaAccess().processBinaryData(smsg, new OpMsg()));

		// The first LF answers 17 because 7/20 does not exist yet; the utility records then create
		// it, and N2 stores the record.
		assertEquals("[LF rsp=17, CL rsp=0, OP rsp=0, U2 rsp=0, U2 rsp=0, ET rsp=0, CL rsp=0, LF rsp=0, ET rsp=0, CL rsp=0, "
				+ "OP rsp=0, N2 rsp=0, ET rsp=0, CL rsp=0]", journal().toString());
		File file = new File(xts, "7/20");
		assertEquals("AA,8,A,BB,2,B,CC,4,P,DD,3,U,EE,9,B.", new String(Files.readAllBytes(new File(file, "5.fb").toPath()), StandardCharsets.UTF_8));
		// Text is stored in ASCII with its trailing blanks as zero bytes, and the packed sign C
		// becomes F, so 0x5C turns into 0x5F.
		byte[] rb = { 'S', 'M', 'I', 'T', 'H', 0, 0, 0, 1, 2, 0, 0x12, 0x34, 0x5F, '1', '2', '3', 1, 2, 3, 4, 5, 6, 7, 8, 9 };
		assertArrayEquals(rb, Files.readAllBytes(new File(file, "5.rb").toPath()));
	}

	/** AdaDumpAdabas prints each stored record's field values, read with the file's field definitions (LF). */
	@Test
	public void dumpPrintsStoredRecords() throws Exception {
		new File(xts, "7").mkdir();
		SourceMessage smsg = new SourceMessage();
		smsg.setTargetName(target("art/adabas/h12d", "(1,10):(7,20)"));
		Stream s = new Stream();
		s.urbh();
		s.urbs(10, urbsu(0x58, new byte[8], text("AA,8,A%BB,4,P%CC,2,B")));
		s.urbs(10, urbsu(0x57, new byte[0x50]));
		s.urbf(10, new Field("AA", 1, 8, 0), new Field("BB", 3, 4, 0), new Field("CC", 2, 2, 0));
		s.urbr(10, 1, 'I');
		// BB is packed 123 with sign C, and CC is two binary bytes; the dump prints them back as
		// '123' and '10 04 '.
		s.urbd(text("SMITH   "), new byte[] { 0, 0, 0x12, 0x3C }, new byte[] { 0x10, 0x04 });
		s.urbr(10, 2, 'I');
		s.urbd(text("JONES   "), new byte[] { 0, 0, 0x45, 0x6C }, new byte[] { 0x10, (byte) 0x9A });
		s.urbt();
		smsg.setByteMessage(s.bytes());
		assertEquals(0, new AdaAccess().processBinaryData(smsg, new OpMsg()));

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures the dump in UTF-8; the finally block puts System.out back even if main throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			AdaDumpAdabas.main(new String[] { "7", "20", "file:" + xts.getPath() });
		} finally {
			System.setOut(out);
		}
		String dump = printed.toString("UTF-8");
		// (?s) lets . cross lines and \R matches any line break, so only the order of the listed
		// values is fixed.
		assertTrue(dump, dump.matches("(?s).*ISN: 1\\R\tname: 'AA', type: 'A', value: 'SMITH'.*\\R\tname: 'BB', type: 'P', value: '123'.*"
				+ "\\R\tname: 'CC', type: 'B', value: '10 04 '.*"
				+ "ISN: 2\\R\tname: 'AA', type: 'A', value: 'JONES'.*\\R\tname: 'BB', type: 'P', value: '456'.*"
				+ "\\R\tname: 'CC', type: 'B', value: '10 9a '.*EOF reached"));
	}

	/** An inactive database answers 148 to every call, and the change is not applied. */
	@Test
	public void inactiveDatabaseAnswers148() throws Exception {
		// No directory 7 is made here, so database 7 is inactive.
		SourceMessage smsg = new SourceMessage();
		smsg.setTargetName(target("art/adabas/h12b", "(1,10):(7,20)"));
		Stream s = new Stream();
		s.urbh();
		s.urbf(10, new Field("AA", 1, 8, 0));
		s.urbr(10, 5, 'I');
		s.urbd(text("SMITH   "));
		s.urbt();
		smsg.setByteMessage(s.bytes());

		assertEquals(148, new AdaAccess().processBinaryData(smsg, new OpMsg()));
		// After the failing U2 only a CL follows, and no ET is journaled.
		assertEquals("[LF rsp=148, CL rsp=148, OP rsp=148, U2 rsp=148, CL rsp=148]", journal().toString());
	}

	/** A later change that fails (HI answers 113 for a missing ISN) backs out (BT) the earlier insert before CL. */
	@Test
	public void failedChangeBacksOutTransaction() throws Exception {
		new File(xts, "7/20").mkdirs();
		SourceMessage smsg = new SourceMessage();
		smsg.setTargetName(target("art/adabas/h12e", "(1,10):(7,20)"));
		Stream s = new Stream();
		s.urbh();
		s.urbf(10, new Field("AA", 1, 8, 0));
		s.urbr(10, 5, 'I');
		s.urbd(text("SMITH   "));
		// An update of ISN 6, which was never stored, so HI answers 113.
		s.urbr(10, 6, 'U');
		s.urbd(text("JONES   "));
		s.urbt();
		smsg.setByteMessage(s.bytes());

		assertEquals(113, new AdaAccess().processBinaryData(smsg, new OpMsg()));
		// The backout BT comes between the failure and CL, and 113 is returned.
		assertEquals("[LF rsp=0, ET rsp=0, CL rsp=0, OP rsp=0, N2 rsp=0, HI rsp=113, BT rsp=0, CL rsp=0]", journal().toString());
		assertFalse("the insert is backed out", new File(xts, "7/20/5.rb").exists());
	}

	/** A file source brings each file's URBS with its own message info; a discard mapping is skipped. */
	@Test
	public void fileSourceDropsEachFilesTarget() throws Exception {
		new File(xts, "7/20").mkdirs();
		new File(xts, "7/21").mkdirs();
		String name = target("art/adabas/h12c", "(1,10):(7,20) (1,11):(7,21) (1,12):(-1,-1)");
		AdaAccess ada = new AdaAccess();
		for (int fnr = 10; fnr <= 12; fnr++) {
			Stream s = new Stream();
			s.urbh();
			s.urbs(fnr, urbsu(0x44));
			// With a FILE source the bytes come from the constructor and the message argument is
			// null; the first unit here is the URBS.
			Object unit = new BinaryMain(null, s.bytes()).returnURBS_URBFOnly(null,
					new BinaryMessageInfo(BinaryMessageInfo.SOURCE_TYPE.FILE, BinaryMessageInfo.TARGET_TYPE.ADABAS));
			SourceMessageBinary smsg = (SourceMessageBinary) unit;
			smsg.setTargetName(name);
			// Files 10 and 11 map to 7/20 and 7/21, which the 0x44 request removes; file 12 maps
			// to (-1,-1) and is skipped, so directory 7 stays in place.
			assertEquals(0, ada.processBinaryData(smsg, new OpMsg()));
		}
		assertFalse(new File(xts, "7/20").exists());
		assertFalse(new File(xts, "7/21").exists());
		assertTrue(new File(xts, "7").exists());
	}

	private static byte[] text(String s) {
		return s.getBytes(EBCDIC);
	}

	/**
	 * 32-byte prefix made of the six-character URBSU tag, the type byte and 25 zero bytes,
	 * followed by the parts as given.
	 */
	private static byte[] urbsu(int type, byte[]... parts) throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(text("URBSU "));
		b.write(type);
		b.write(new byte[25]);
		for (byte[] p : parts)
			b.write(p);
		return b.toByteArray();
	}

	/**
	 * One URBF field entry; its entry number comes from its position in urbf and is not stored
	 * here.
	 */
	private static class Field {
		final String sn;
		final int format, length, precision;

		Field(String sn, int format, int length, int precision) {
			this.sn = sn;
			this.format = format;
			this.length = length;
			this.precision = precision;
		}
	}

	/** URB records, big-endian with EBCDIC text, as the replicating database sends them. */
	private static class Stream {
		/**
		 * DataOutputStream writes big-endian and passes each write straight to bytes, so bytes()
		 * sees every write.
		 */
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private final DataOutputStream out = new DataOutputStream(bytes);

		byte[] bytes() {
			return bytes.toByteArray();
		}

		/**
		 * Writes the eye catcher and the total length; the caller must write exactly the rest,
		 * because nothing checks the sum.
		 */
		private DataOutputStream record(String eye, int length) throws Exception {
			out.write(text(eye));
			out.writeInt(length);
			return out;
		}

		/**
		 * 64 bytes: 8 of header, the version text, a short 1 and 52 zeros.
		 */
		void urbh() throws Exception {
			record("URBH", 64).write(text("01"));
			out.writeShort(1);
			out.write(new byte[52]);
		}

		/**
		 * 128-byte header (8 + 16 + 68 + 36) that gives data offset 128 and data length
		 * data.length, followed by the data.
		 */
		void urbs(int fnr, byte[] data) throws Exception {
			record("URBS", 128 + data.length).write(text("TOKEN   REQ AUTI"));
			out.write(new byte[8 + 8 + 32 + 16 + 4]);
			out.writeShort(1);
			out.writeShort(fnr);
			out.writeInt(128);
			out.writeInt(data.length);
			out.write(new byte[24]);
			out.write(data);
		}

		/**
		 * 92-byte header: 16 bytes for eye catcher, length, header length and entries length, then
		 * 16 of file text and zeros, database 1, the file number, name length 9 and the 32-byte
		 * name. Each entry is 62 bytes, matching the entry length written near the end of the
		 * header.
		 */
		void urbf(int fnr, Field... fields) throws Exception {
			record("URBF", 92 + 62 * fields.length).writeInt(92);
			out.writeInt(62 * fields.length);
			out.write(text("01FILE "));
			out.write(new byte[9]);
			out.writeInt(1);
			out.writeShort(fnr);
			out.writeShort(9);
			out.write(text(String.format("%-32s", "EMPLOYEES")));
			out.writeLong(0);
			out.writeShort(fields.length);
			out.writeShort(62);
			out.writeLong(0);
			int ei = 1;
			for (Field f : fields) {
				out.writeShort(ei++);
				out.write(text(f.sn));
				out.write(f.format);
				out.write(0);
				out.writeShort(f.length);
				out.writeShort(f.precision);
				out.write(new byte[10]);
				out.writeShort(6);
				out.write(text(String.format("%-32s", "FIELD" + f.sn)));
				out.write(text("        "));
			}
		}

		/**
		 * 46 bytes: 8 of header, 4 + 2 + 2 + 4 + 8, the type letter and a blank, then 16 zeros;
		 * the ISN is the int after the file number.
		 */
		void urbr(int fnr, int isn, char type) throws Exception {
			record("URBR", 46).writeInt(1);
			out.writeShort(1);
			out.writeShort(fnr);
			out.writeInt(isn);
			out.writeLong(0);
			out.write(text(type + " "));
			out.write(new byte[16]);
		}

		/**
		 * Data is the values joined in field order; the 32-byte header holds offset 32, the data
		 * length, a count of 1 and 'A' with 11 zeros.
		 */
		void urbd(byte[]... values) throws Exception {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			for (byte[] v : values)
				data.write(v);
			record("URBD", 32 + data.size()).writeInt(32);
			out.writeInt(data.size());
			out.writeInt(1);
			out.write(text("A"));
			out.write(new byte[11]);
			out.write(data.toByteArray());
		}

		/**
		 * 112 bytes, all zero after the header.
		 */
		void urbt() throws Exception {
			record("URBT", 112).write(new byte[104]);
		}
	}
}
