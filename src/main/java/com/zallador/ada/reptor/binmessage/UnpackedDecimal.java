/*
 * Turns unpacked decimal bytes into a signed BigInteger. Each byte gives one digit from its low
 * nibble, and the high nibble of the last byte carries the sign. For example, bytes F1 F2 D3 give
 * the digits "123" and, because the sign nibble is D, the result -123.
 */
package com.zallador.ada.reptor.binmessage;

import java.math.BigInteger;

/**
 * Represents printable characters of the unpacked decimal data type.
 *
 */
public class UnpackedDecimal {
	/**
	 * Sign nibbles A, C, E and F are read as positive and B and D as negative; any other value is
	 * rejected.
	 */
	private static final int PlusSign = 0x0000000A;
	private static final int PlusSign2 = 0x0000000C;
	private static final int PlusSign3 = 0x0000000E;
	private static final int PlusSign4 = 0x0000000F;
	private static final int MinusSign = 0x0000000D;
	private static final int MinusSign2 = 0x0000000B;

	private static final int DropHO = 0x000000FF;
	private static final int GetLO = 0x0000000F;

	public static BigInteger parse(byte[] pdIn) throws Exception {
		StringBuffer sb = new StringBuffer();
		int aByte = 0;
		int digit = 0;

		int sign;
		for (int i = 0; i < pdIn.length; i++) {
			// Masking with DropHO turns a negative Java byte into 0 to 255, so the shift yields
			// the high nibble with no sign extension: byte -43 becomes 213, and 213 >> 4 is 13
			// (D).
			aByte = pdIn[i] & DropHO;
			if (i == pdIn.length - 1) {
				// Low nibble
				digit = aByte & GetLO;
				sb.append(digit);

				// High nibble holds the sign
				sign = aByte >> 4;
				if (sign == MinusSign || sign == MinusSign2)
					return new BigInteger("-" + sb.toString());
				else if (sign == PlusSign || sign == PlusSign2
						|| sign == PlusSign3 || sign == PlusSign4) {
					return new BigInteger(sb.toString());
				} else {
					// Bytes are listed in hex with no padding or separators, so 0x05 prints as
					// "5".
					sb = new StringBuffer();
					for (int x = 0; x < pdIn.length; x++) {
						sb.append(Integer.toString(pdIn[x] & DropHO, 16));
					}
					throw new Exception("UnPack Decimal: " + sb.toString());
				}
			} else {
				// Low nibble
				digit = aByte & GetLO;
				sb.append(digit);
			}
		}

		// Reached only for an empty array, because the last iteration always returns or throws.
		return null;
	}

}
