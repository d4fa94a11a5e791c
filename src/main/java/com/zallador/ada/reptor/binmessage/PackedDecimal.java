package com.zallador.ada.reptor.binmessage;

import java.math.BigInteger;

/**
 * Packed decimal holds two digits per byte. The last byte holds the final digit in its high nibble
 * and the sign in its low nibble: C is plus, D is minus, F is unsigned.
 */
public class PackedDecimal {
	private static final int PlusSign = 0x0000000C;
	private static final int MinusSign = 0x0000000D;
	private static final int NoSign = 0x0000000F;

	private static final int DropHO = 0x000000FF;
	private static final int GetLO = 0x0000000F;

	/**
	 * Parse bytes in packed decimal format and return long value.
	 */
	public static long parse(byte[] pdIn) throws Exception {
		// n bytes hold 2n-1 digits. Up to 9 bytes (17 digits) always fit a long. From 10 bytes on,
		// val*10 can wrap without error; use parseBig for wider values. An empty array returns 0.
		long val = 0;
		int aByte = 0;
		int digit = 0;

		int sign;
		for (int i = 0; i < pdIn.length; i++) {
			// The mask stops a negative byte from sign-extending into the high nibble.
			aByte = pdIn[i] & DropHO;
			if (i == pdIn.length - 1) {
				// High nibble
				digit = aByte >> 4;
				val = (val * 10) + digit;
				log("digit=" + digit + ", val=" + val);

				// the last byte contain last DIGIT | SIGN, the second part =
				// SIGN
				sign = aByte & GetLO;
				// Any sign nibble other than C, D or F dumps the bytes to stdout and throws "OC7".
				// The dump is unpadded hex, so 0x05 prints as 5.
				if (sign == MinusSign)
					val = -val;
				else if (sign != PlusSign && sign != NoSign) {
					System.out.println();
					for (int x = 0; x < pdIn.length; x++) {
						System.out.print(Integer.toString(pdIn[x] & DropHO, 16));
					}
					System.out.println();
					throw new Exception("OC7");
				}
			} else {
				// High nibble
				digit = aByte >> 4;
				val = (val * 10) + digit;
				log("digit=" + digit + ", val=" + val);

				// Low nibble
				digit = aByte & GetLO;
				val = (val * 10) + digit;
				log("digit=" + digit + ", val=" + val);
			}
		}

		return val;
	}

	/**
	 * Parse bytes in packed decimal format and return BigInteger.
	 */
	public static BigInteger parseBig(byte[] pdIn) throws Exception {
		// Digits are collected as text, so any length fits. An empty array falls through to return
		// null.
		StringBuffer sb = new StringBuffer();
		int aByte = 0;
		int digit = 0;

		int sign;
		for (int i = 0; i < pdIn.length; i++) {
			aByte = pdIn[i] & DropHO;
			if (i == pdIn.length - 1) {
				// High nibble
				digit = aByte >> 4;
				sb.append(digit);
				log("digit=" + digit + ", val=" + sb.toString());

				// the last byte contain last DIGIT | SIGN, the second part =
				// SIGN
				sign = aByte & GetLO;
				if (sign == MinusSign)
					return new BigInteger("-" + sb.toString());
				else if (sign != PlusSign && sign != NoSign) {
					System.out.println();
					for (int x = 0; x < pdIn.length; x++) {
						System.out.print(Integer.toString(pdIn[x] & DropHO, 16));
					}
					System.out.println();
					throw new Exception("OC7");
				}

				return new BigInteger(sb.toString());
			} else {
				// High nibble
				digit = aByte >> 4;
				sb.append(digit);
				log("digit=" + digit + ", val=" + sb.toString());

				// Low nibble
				digit = aByte & GetLO;
				sb.append(digit);
				log("digit=" + digit + ", val=" + sb.toString());
			}
		}

		return null;
	}

	/**
	 * The sign nibble is always C or D, never F. Example: "1337" in 3 bytes is padded to "01337"
	 * and gives 0x01 0x33 0x7C.
	 */
	public static byte[] format(String data, int byteCount) {
		byte[] bytes = new byte[byteCount];
		int length = data.length();
		boolean isNegative = false;

		// Leave the negative sign for later if necessary
		if (data.charAt(0) == '-') {
			isNegative = true;
			data = data.substring(1);
			length -= 1;
		}

		// The digits plus the sign nibble must fill whole bytes, so the
		// digit count must be odd
		if (length % 2 == 0) {
			data = "0" + data;
			length++;
		}

		// Determine number of bytes required to store length of string
		int neededBytes = (int) (((length + 1) / 2f) + .5);
		// Because length is odd here, neededBytes equals (length+1)/2.
		int extraBytes = neededBytes - byteCount;
		if (extraBytes < 0) {
			// If the result is negative then we have more bytes than needed,
			// the leading bytes are zero filled.
			for (int i = 0; i < -extraBytes; i++) {
				bytes[i] = 0;
			}
		} else if (extraBytes > 0) {
			// If the result is positive then we have too few bytes to store
			// value, we must truncate.
			data = data.substring(extraBytes * 2);
			length = length - extraBytes * 2;
			extraBytes = 0;
		}

		for (int pos = 0; pos <= length - 1; pos++) {
			String digit = data.substring(pos, pos + 1);
			// A negative extraBytes shifts the digits right. Example: "44981" in 5 bytes gives
			// 0x00 0x00 0x44 0x98 0x1C.
			int now = (pos / 2) - extraBytes;
			if (pos % 2 == 0) {
				bytes[now] = (byte) (Byte.valueOf(digit) << 4);
				log("HIGH " + digit);
			} else {
				bytes[now] |= (Byte.valueOf(digit) & GetLO);
				log("LOW  " + digit);
			}
		}

		// Load the sign
		if (isNegative) {
			// Load the minus sign (D)
			bytes[byteCount - 1] |= 0x0D;
		} else {
			// Load the plus sign (C)
			bytes[byteCount - 1] |= 0x0C;
		}
		return bytes;
	}

	/**
	 * Does nothing, so the strings built at each call are discarded.
	 */
	private static void log(String string) {
	}

	/**
	 * Main for quick and dirty tests.
	 */
	public static void main(String[] args) throws Exception {
		String price = "44981";
		byte[] format = format(price, 5);
		System.out.println("Input: " + price);
		System.out.println("Bytes: " + byteToString(format));
		System.out.println("Result: " + parse(format));
		System.out.println("Result BigInteger: " + parseBig(format));
		System.out.println("---------");

		price = "4498";
		format = format(price, 4);
		System.out.println("Input: " + price);
		System.out.println("Bytes: " + byteToString(format));
		System.out.println("Result: " + parse(format));
		System.out.println("Result BigInteger: " + parseBig(format));
		System.out.println("---------");

		price = "1337";
		format = format(price, 3);
		System.out.println("Input: " + price);
		System.out.println("Bytes: " + byteToString(format));
		System.out.println("Result: " + parse(format));
		System.out.println("Result BigInteger: " + parseBig(format));
		System.out.println("---------");

		price = "-1337";
		format = format(price, 3);
		System.out.println("Input: " + price);
		System.out.println("Bytes: " + byteToString(format));
		System.out.println("Result: " + parse(format));
		System.out.println("Result BigInteger: " + parseBig(format));
		System.out.println("---------");

		price = "92233720368547758090";
		format = format(price, 11);
		System.out.println("Input: " + price);
		System.out.println("Bytes: " + byteToString(format));
		System.out.println("Result: " + parse(format));
		System.out.println("Result BigInteger: " + parseBig(format));
		System.out.println("---------");

		
	}

	/**
	 * Formats as two-digit lowercase hex, for example "0x01 0x33 0x7c".
	 */
	public static String byteToString(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			int curByte = (b[i] & 0xff);
			sb.append("0x");
			if (curByte <= 0x0F)
				sb.append("0");
			sb.append(Integer.toString(curByte, 16));
			sb.append(" ");
		}
		return sb.toString().trim();
	}

}
