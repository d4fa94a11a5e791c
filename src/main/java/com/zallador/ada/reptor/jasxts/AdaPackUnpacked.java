package com.zallador.ada.reptor.jasxts;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;

/** helper class packing/unpacking ADABAS fields
 * 
 *
 */

public class AdaPackUnpacked {
	
	/**
	 * Same value as the Julian day number subtracted in date2NatDate.
	 */
	public static final int RATADIE = 1721426;
	
	/**
	 * High/Low nibble in big endian layout contain digit, sign is in last byte.
	 * That is,
	 * for positive value:  0x1 0x2 0x3 0xF 
	 * for negative value   0x1 0x2 0x3 0xD
	 * @param value
	 * @return long
	 */
	public static long packedToLong(byte[] value) {
		// A null field reads as 0.
		if (value == null) return 0;
		long element = 1;
		long ret = 0;
		long sign = 1;
		int b = 0;
		// Walks from the last byte to the first, so every digit found multiplies by the next
		// higher power of ten.
		for (int i = value.length; i > 0 ; i--) {
			b = (value[i-1] & 0x0F); // lower nibble
			// A nibble of 0xA to 0xF is taken as the sign, and the scale restarts at 1. The upper
			// nibble of the sign byte then becomes the units digit. Example: {0x12, 0x3D} gives 3
			// + 20 + 100, negated to -123.
			if (b < 0x0A) {
				ret += b * element;
				element *= (long)10;
			} else { 
				// Only 0xB and 0xD mean negative; 0xA, 0xC, 0xE and 0xF leave the value positive.
				if (b == 0x0B || b == 0x0D) sign = -1; //sign
				element = (long)1;
			}
			b = ((value[i-1] & 0xF0) >> 4); // upper nibble
			ret += b * element;
			element *= 10;
	    }
		// Exact only while the digits fit in a long; wider fields belong in packedToBigInteger.
		ret *= sign;
	    return ret;
    }    
	
	/**
	 * High/Low nibble in big endian layout contain digit, sign is in last byte.
	 * That is,
	 * for positive value:  0x1 0x2 0x3 0xF 
	 * for negative value   0x1 0x2 0x3 0xD
	 * @param value
	 * @return BigInteger
	 */
	public static BigInteger packedToBigInteger(byte[] value) {
		// Same nibble rules as packedToLong, but a null array is not accepted here.
		BigInteger element = BigInteger.ONE;
		BigInteger ret = BigInteger.ZERO;
		boolean negative = false;
		int b = 0;
		for (int i = value.length; i > 0 ; i--) {
			b = (value[i-1] & 0x0F); // lower nibble
			if (b < 0x0A) {
				ret = ret.add(BigInteger.valueOf(b).multiply(element));
				element = element.multiply(BigInteger.TEN);
			} else {
				if (b == 0x0B || b == 0x0D) negative = true; //sign
				element = BigInteger.ONE;
			}
			b = ((value[i-1] & 0xF0) >> 4); // upper nibble
			ret = ret.add(BigInteger.valueOf(b).multiply(element));
			element = element.multiply(BigInteger.TEN);
	    }
		if (negative) ret = ret.negate(); 
	    return ret;
    }
	
	/**
	 * Tells whether the default character encoding is treated as EBCDIC.
	 * Always returns true.
	 * @see AdaPackUnpacked.negativePackedIndicator() 
	 * @see AdaPackUnpacked.positivePackedIndicator()
	 * @return boolean
	 */
	public static boolean isDefaultEbcdic() {
		return true;
	}
	
	/**
	 * Returns negative sign indicator depending on default operating system enconding. 
	 * For ASCII type encoding it is 0xB (decimal 11) and 
	 * for EBCDIC type encoding is 0xD (decimal 13).  
	 * @see AdaPackUnpacked.isDefaultEbcdic()
	 * @return byte
	 */
	public static byte negativePackedIndicator() {
		// isDefaultEbcdic always returns true, so this always yields 0x0D.
		if (isDefaultEbcdic()) {
			return 0x0D; // EBCDIC  13 = 0xD
		} else { 
			return 0x0B; // ASCII 11 = 0xB 
		}
	}
	
	/**
	 * Returns positive sign indicator depending on default operating system enconding. 
	 * For ASCII type encoding it is 0xC (decimal 12) and 
	 * for EBCDIC type encodingis 0xF (decimal 15).  
	 * @see AdaPackUnpacked.isDefaultEbcdic()
	 * @return byte
	 */
	public static byte positivePackedIndicator() {
		// isDefaultEbcdic always returns true, so this always yields 0x0F.
		if (isDefaultEbcdic()) {
			return 0x0F; // EBCDIC  15 = 0xF
		} else { 
			return 0x0C; // ASCII 12 = 0xC 
		}
	}
	
	/**
	 * <code>bigIntegerToPacked</code> - returns packed byte array from BigInteger of the given length
	 * rightmost byte with sign indicator
	 * @param value BigInteger
	 * @param len length byte array length
	 * @return byte[]
	 */
	public byte[] bigIntegerToPacked(BigInteger value, int len) {
	    byte[] b = new byte[len];
	    BigInteger v = (value.compareTo(BigInteger.ZERO) < 0) ? value.negate() : value;
	    int start = b.length -2;
	    // Zero is not greater than zero, so it gets the negative indicator.
	    if (value.compareTo(BigInteger.ZERO) > 0) {
	    	b[b.length - 1] = positivePackedIndicator();
	    } else {
	    	b[b.length - 1] = negativePackedIndicator();
	    }
	    // The units digit shares the last byte with the sign, in its upper nibble. Example: 123
	    // with len 2 gives {0x12, 0x3F}.
	    long x = v.mod(BigInteger.TEN).byteValue();
	    // v is never negative, so mod gives 0 to 9 and the division is exact.
	    v = v.subtract(BigInteger.valueOf(x)).divide(BigInteger.TEN);
	    b[b.length - 1] |= (byte)(x << 4);
	    // Each earlier byte takes the next digit in its lower nibble and the one after it in its
	    // upper nibble. Digits beyond len*2-1 are dropped without notice.
	    for (int i = start; i >= 0; i--) {
	    	x = v.mod(BigInteger.TEN).byteValue();
			v = v.subtract(BigInteger.valueOf(x)).divide(BigInteger.TEN);
			b[i] = (byte) x;
			x = v.mod(BigInteger.TEN).byteValue();
	      	v = v.subtract(BigInteger.valueOf(x)).divide(BigInteger.TEN);
	      	b[i] |= (byte)(x << 4);
	    }
	    return b;
	}

	/**
	 * longToPacked - returns the packed long value as a byte array
	 * rightmost byte has sign indicator
	 * @param value
	 * @return byte[]
	 * @throws Exception
	 */
	public static byte[] longToPacked(long value, int len) throws Exception {
		byte[] b = new byte[len];
		long v = (value < 0) ? -value : value;
		long cvalue = v;
		long i= 0;
		// A field of len bytes holds len*2-1 digits; this divides away that many digits. With len
		// 2, 999 passes and 1000 leaves 1, which throws. The magnitude is tested, so a negative
		// value is checked the same way.
		for (i = 0; i < len*2-1; i++) {
			if (cvalue < 10) {
				cvalue = 0;
				break;
			}
			cvalue /= 10;
		}
		if (cvalue > 0) {
			throw new Exception("AdaAccess:longToPacked:ACJ00066");
		}
		int start = b.length -2;
		// Zero gets the negative indicator, as in bigIntegerToPacked.
		if (value > 0) {
			b[b.length - 1] = positivePackedIndicator();
		} else {
			b[b.length - 1] = negativePackedIndicator();
		}
		byte x = (byte)(v % 10);
		v = (v - x) / 10;
		b[b.length - 1] |= (byte) (x << 4);
		for (i= start; i >= 0; i--) {
			x = (byte) (v % 10);
			v = (v - x) / 10;
			b[(int) i] = x;
			x = (byte) (v % 10);
			v = (v - x) / 10;
			b[(int) i] |= (byte) (x << 4);
		}
		return b;
	}

	/* converts day/month/year to a day number based on the Julian day number */
	static long date2NatDate(int day, int month, int year )
	{
	  int m = month;
	  int y = year;
	  int c, ya, j, ret;
	  // Shifts the year to start in March, so February comes last (m = 11) and the leap day needs
	  // no special case.
	  if (month > 2)
	  {
	    m -= 3;
	  }
	  else
	  {
	    m += 9;
	    y--;
	  }
	  c = y / 100;
	  ya = y - 100*c;

	  // Julian day number. For 1 January of year 1 it gives m = 10, y = 0, j = 306 + 1 + 1721119 =
	  // 1721426.
	  j = (146097*c)/4 + (1461*ya)/4 + (153*m + 2)/5 + day + 1721119;
	  // That date therefore maps to 365, and each later day adds one.
	  ret = (j - RATADIE) + 365;
	  return (long)ret;
	}
	
	/** packDateValue() - pack java.util.Date into byte array of the given length
	 * @param date java.util.Date
	 * @param fieldLength
	 * @return byte[]
	 * @throws Exception
	 */
	 public static byte[] packDateValue(Date date, int fieldLength) throws Exception {
		
		 Calendar calendar = Calendar.getInstance();
		 calendar.setTime(date);
		 // Fields are read in the JVM default time zone, so the day can differ from the UTC date
		 // of the same instant.
		 int dd = calendar.get(Calendar.DAY_OF_MONTH);	// day of month
		 int mm = calendar.get(Calendar.MONTH);	// 0 - Jan
		 int yy = calendar.get(Calendar.YEAR);
		 // Calendar.MONTH counts from 0, while date2NatDate expects 1 to 12.
		 long l = date2NatDate(dd, mm + 1, yy);
		 return longToPacked(l, fieldLength);
	  }
	
	/**
	 * bigIntegerToUnpacked - returns unpacked byte array from BigInteger 
	 * rightmost byte with sign indicator
	 * @param value
	 * @param len
	 * @param ebcdic
	 * @return
	 */
	public static byte[] bigIntegerToUnpacked(BigInteger value, int len, boolean ebcdic) {
		byte[] b = new byte[len];
		// Zone nibble for each digit is 0x3 for ASCII and 0xF for EBCDIC. A negative value uses
		// 0x7 or 0xD on the last byte. Example: -12, len 3, EBCDIC gives F0 F1 D2.
		byte upperByte = 0x30;
		byte negativByte = 0x70;
		if (ebcdic) {
			upperByte = (byte) 0xF0; 
			negativByte = (byte) 0xD0;
		}
	    BigInteger v = (value.compareTo(BigInteger.ZERO) < 0) ? value.negate() : value;
	    // Fills from the right; digits beyond len are dropped.
	    for (int i = (b.length-1); i >=0; i--) {
	    	byte x = v.mod(BigInteger.TEN).byteValue();
			v = v.subtract(BigInteger.valueOf(x)).divide(BigInteger.TEN);
			b[i] = (byte) (upperByte | x); 
	    }
	    if (value.compareTo(BigInteger.ZERO) < 0) {
	    	b[(b.length - 1)] = (byte) (negativByte | (0x0F & b[b.length - 1]));
	    }
	    return b;
	}

	/**
	 * unpackedToBigInteger - returns BigInteger value from unpacked byte array 
	 * rightmost byte has sign indicator
	 * @param value byte array
	 * @param ebcdic boolean
	 * @return BigInteger
	 */
	public static BigInteger unpackedToBigInteger(byte[] value, boolean ebcdic) {
		BigInteger longValue = BigInteger.ZERO;
	    BigInteger element = BigInteger.ONE;
		int b = 0;
		int i = value.length - 1;
		while ((i > 0) && (value[i] == 0x00)) i--;	
		byte[] v = new byte[i + 1];
		System.arraycopy(value, 0, v, 0, i + 1);
		// Only lower nibbles carry digits; zones are ignored except on the last byte.
		for (i = (v.length-1); i >=0;) {
		   b = (v[i--] & 0x0F); // lower nibble
	       longValue = longValue.add(BigInteger.valueOf(b).multiply(element));
	       element = element.multiply(BigInteger.TEN);
		}
		if (ebcdic) {
			// Any zone below 0xF on the last byte counts as negative in EBCDIC.
			if ((v[v.length - 1] & 0xF0) < 0xF0) {    // EBCDIC 13 = 0xD, 15 = 0xF 
				longValue = longValue.negate();
			}
		} else {
			// Any zone above 0x3 on the last byte counts as negative in ASCII. Example: 0x31 0x72
			// reads -12.
			if ((v[v.length - 1] & 0xF0) > 0x30) {    // 11 = 0xB  12 = 0xC 
		    	longValue = longValue.negate(); 
			}
		}
	    return longValue;
	}
	
	/**
	 * unpackedToLong - returns value from unpacked byte array 
	 * rightmost byte has sign indicator
	 * @param value byte array
	 * @param ebcdic boolean
	 * @return long
	 */
	public static long unpackedToLong(byte[] value, boolean ebcdic) {
		long longValue = 0;
	    long element = 1;
		int b = 0;
		int i = value.length - 1;
		while ((i > 0) && (value[i] == 0x00)) i--;	
		byte[] v = new byte[i + 1];
		System.arraycopy(value, 0, v, 0, i + 1);
		// Same layout as unpackedToBigInteger; more than 18 digits may not fit a long.
		for (i = (v.length-1); i >=0;) {
		   b = (v[i--] & 0x0F); // lower nibble
	       longValue += b * element;
	       element *= 10;
		}
		if (ebcdic) {
			if ((v[v.length - 1] & 0xF0) < 0xF0) {    // EBCDIC 13 = 0xD, 15 = 0xF 
				longValue = -longValue;
			}
		} else {
			if ((v[v.length - 1] & 0xF0) > 0x30) {    // 11 = 0xB  12 = 0xC 
		    	longValue = -longValue; 
			}
		}
	    return longValue;
	}

	/**
	 * longToUnpacked - returns unpacked byte array from long value 
	 * rightmost byte with sign indicator
	 * @param value
	 * @param len
	 * @param ebcdic
	 * @return byte[]
	 */
	public static byte[] longToUnpacked(long value, int len, boolean ebcdic) {
		byte[] b = new byte[len];
		byte upperByte = 0x30;
		byte negativByte = 0x70;
		if (ebcdic) {
			upperByte = (byte) 0xF0; 
			negativByte = (byte) 0xD0;
		}
	    long v = (value < 0) ? -value : value;
	    // Fills from the right, padding with zero digits; digits beyond len are dropped.
	    for (int i = (b.length-1); i >=0; i--) {
	    	byte x = (byte)(v % 10);
			v = (v - x) / 10;
			b[i] = (byte) (upperByte | x); 
	    }
	    if (value < 0) {
	    	b[(b.length - 1)] = (byte) (negativByte | (0x0F & b[b.length - 1]));
	    }
	    return b;
	}
}
