package com.zallador.ada.reptor.util;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Hex dump of byte arrays for the logs: offset, 16 bytes in hex and the bytes as EBCDIC (cp037) text.
 */
public final class Dump {
	private static final Charset EBCDIC = Charset.forName("Cp037");

	private Dump() {
	}

	/**
	 * Dumps the first min(length, data.length) bytes of data under a title line.
	 */
	public static String dump(String title, byte[] data, int length) {
		StringBuilder sb = new StringBuilder(title).append(Define.newLine);
		if (data == null) {
			return sb.append("(null)").append(Define.newLine).toString();
		}
		int len = Math.min(length, data.length);
		for (int off = 0; off < len; off += 16) {
			byte[] line = Arrays.copyOfRange(data, off, Math.min(off + 16, len));
			sb.append(String.format("%08x: ", off));
			String hex = Define.printByteArrayAsHexString(line);
			sb.append(hex);
			for (int i = hex.length(); i < 48; i++) {
				sb.append(' ');
			}
			sb.append(" |");
			for (char c : new String(line, EBCDIC).toCharArray()) {
				sb.append(c >= 0x20 && c < 0x7f ? c : '.');
			}
			sb.append('|').append(Define.newLine);
		}
		return sb.toString();
	}
}
