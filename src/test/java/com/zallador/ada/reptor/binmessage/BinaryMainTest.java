/*
 * Builds big-endian URB records with cp037 text for binary-message tests, and checks how
 * BinaryMain hands a message out one unit at a time. The record helpers are public statics that
 * the file-connector tests reuse, joining them into whole messages with concat. A class rule
 * supplies a temporary catalina.base, set before any test and put back afterwards, because the
 * code under test writes files beneath it.
 */
package com.zallador.ada.reptor.binmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallador.ada.reptor.source.SourceMessageBinary;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BinaryMainTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static String savedBase;

	@BeforeClass
	public static void setBase() {
		// Keeps the earlier value so restoreBase can put it back once every test in the class has
		// run.
		savedBase = useCatalinaBase(tmp.getRoot());
	}

	@AfterClass
	public static void restoreBase() {
		restoreCatalinaBase(savedBase);
	}

	// BinaryURBF writes its format and FDT files under catalina.base, as under Tomcat.
	public static String useCatalinaBase(File base) {
		String saved = System.getProperty("catalina.base");
		System.setProperty("catalina.base", base.getPath());
		new File(base, "logs").mkdir();
		return saved;
	}

	public static void restoreCatalinaBase(String saved) {
		// System.setProperty rejects a null value, so a property that was absent before is cleared
		// instead.
		if (saved == null) System.clearProperty("catalina.base");
		else System.setProperty("catalina.base", saved);
	}

	// A message source: pending records go out before the next URBF, and a used-up array gives null.
	@Test
	public void messageSourceHandsOutOneUnitPerCallThenNull() throws Exception {
		byte[] message = concat(urbh(), urbf(), urbr(100), urbd("SMITH", 5000), urbf(), urbt());
		BinaryMessageInfo info = new BinaryMessageInfo(BinaryMessageInfo.SOURCE_TYPE.MESG, BinaryMessageInfo.TARGET_TYPE.ADABAS);
		// BinaryMain and info carry the read position between calls, so the same arguments give a
		// different unit each time.
		BinaryMain main = new BinaryMain(null, message);

		assertTrue(main.returnURBS_URBFOnly(message, info) instanceof StringBuilder);
		assertEquals('F', info.getcMessageType());
		SourceMessageBinary data = (SourceMessageBinary) main.returnURBS_URBFOnly(message, info);
		assertEquals(1, data.getList().size());
		assertEquals('D', info.getcMessageType());
		assertTrue(main.returnURBS_URBFOnly(message, info) instanceof StringBuilder);
		assertEquals('F', info.getcMessageType());
		// Once the message is used up, further calls keep returning null rather than failing.
		assertNull(main.returnURBS_URBFOnly(message, info));
		assertNull(main.returnURBS_URBFOnly(message, info));
	}

	@Test
	public void wrongEyeCatcherRaises() throws Exception {
		// Only the eye catcher is wrong: the record is 16 bytes with its length set, so the error
		// comes from the eye catcher check.
		byte[] message = concat(urbh(), record("URBX", 16).array());
		try {
			new BinaryMain(null, message).returnURBS_URBFOnly(message, new BinaryMessageInfo(BinaryMessageInfo.SOURCE_TYPE.MESG, BinaryMessageInfo.TARGET_TYPE.ADABAS));
			fail("wrong eye catcher accepted");
		} catch (Exception expected) {
			assertTrue(expected.getMessage(), expected.getMessage().contains("Invalid eyecatcher = 'URBX'"));
		}
	}

	// Records laid out as in BinaryURBH/URBF/URBG/URBR/URBD/URBT: big-endian, strings in cp037.
	// URBF: dbid 12, file 7 EMPLOYEES, fields NAME (alpha 8) and SALARY (binary 4).
	public static byte[] urbh() throws Exception {
		ByteBuffer b = record("URBH", 64);
		b.put(ebcdic("01", 2)).putShort((short) 1);
		return b.array();
	}

	public static byte[] urbf() throws Exception {
		// 220 bytes: a 92-byte header, whose length the third int repeats, then two 64-byte field
		// entries.
		ByteBuffer b = ByteBuffer.allocate(92 + 2 * 64);
		b.put(ebcdic("URBF", 4)).putInt(92 + 2 * 64).putInt(92).putInt(0);
		b.put(ebcdic("01", 2)).put(ebcdic("", 5)).put((byte) 0).put(ebcdic("", 8));
		b.putInt(12).putShort((short) 7).putShort((short) 9).put(ebcdic("EMPLOYEES", 32));
		b.putLong(0).putShort((short) 2).putShort((short) 64).putLong(0);
		urbg(b, 1, "AA", 0x01, 8, "NAME");
		urbg(b, 2, "AB", 0x02, 4, "SALARY");
		return b.array();
	}

	private static void urbg(ByteBuffer b, int ei, String sn, int format, int length, String name) throws Exception {
		int start = b.position();
		b.putShort((short) ei).put(ebcdic(sn, 2)).put((byte) format).put((byte) 0).putShort((short) length).putShort((short) 0);
		b.put(new byte[10]).putShort((short) name.length()).put(ebcdic(name, 32)).put(ebcdic("", 8));
		// Each entry fills 62 bytes (10 fixed, 10 reserved, 2 of length, 32 of name, 8 blank), so
		// the position jumps 2 zero bytes to the next 64-byte slot.
		b.position(start + 64);
	}

	public static byte[] urbr(int isn) throws Exception {
		ByteBuffer b = record("URBR", 48);
		b.putInt(1).putShort((short) 0).putShort((short) 7).putInt(isn).putLong(0).put(ebcdic("I", 1));
		return b.array();
	}

	public static byte[] urbd(String name, int salary) throws Exception {
		ByteBuffer b = ByteBuffer.allocate(44);
		// 44 bytes: 32 of header, then 12 of data in field order, 8 for the alpha NAME and 4 for
		// the binary SALARY.
		b.put(ebcdic("URBD", 4)).putInt(44).putInt(32).putInt(12).putInt(1).put(ebcdic("A", 1));
		// Leaves the rest of the header as zeros up to the data offset 32.
		b.position(32);
		b.put(ebcdic(name, 8)).putInt(salary);
		return b.array();
	}

	public static byte[] urbt() throws Exception {
		return record("URBT", 112).array();
	}

	private static ByteBuffer record(String eyeCatcher, int length) throws Exception {
		// Allocates zeroed space, writes the eye catcher and the length, and leaves the buffer at
		// byte 8 for the caller's fields.
		return ByteBuffer.allocate(length).put(ebcdic(eyeCatcher, 4)).putInt(length);
	}

	private static byte[] ebcdic(String s, int length) throws Exception {
		// Pads with blanks to the given width; cp037 takes one byte per character, so the result
		// is exactly length bytes unless s is already longer.
		StringBuilder sb = new StringBuilder(s);
		while (sb.length() < length) sb.append(' ');
		return sb.toString().getBytes("cp037");
	}

	public static byte[] concat(byte[]... parts) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] p : parts) out.write(p);
		return out.toByteArray();
	}
}
