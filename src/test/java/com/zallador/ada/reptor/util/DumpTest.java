package com.zallador.ada.reptor.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DumpTest {

	@Test
	public void dumpShowsOffsetHexAndEbcdicText() {
		// "HELLO" in cp037 followed by a non-printable byte; the length asked for exceeds the data.
		byte[] data = { (byte) 0xC8, (byte) 0xC5, (byte) 0xD3, (byte) 0xD3, (byte) 0xD6, 0x00 };
		String[] lines = Dump.dump("Title", data, 100).split(Define.newLine);
		assertEquals(2, lines.length);
		assertEquals("Title", lines[0]);
		assertEquals("00000000: c8 c5 d3 d3 d6 00                                |HELLO.|", lines[1]);
	}
}
