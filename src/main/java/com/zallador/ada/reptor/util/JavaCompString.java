package com.zallador.ada.reptor.util;

/**
 * Orders committed-transaction markers such as timestamps, reading digit runs as numbers.
 */
public final class JavaCompString {

	private JavaCompString() {
	}

	/**
	 * Compares a with b: digit runs right-aligned (the longer run is the larger number), other
	 * characters as characters. Returns &gt;0 when a is later, 0 when equal, &lt;0 when b is later.
	 */
	public static int compareRight(String a, String b) {
		int i = 0;
		int j = 0;
		while (i < a.length() && j < b.length()) {
			if (Character.isDigit(a.charAt(i)) && Character.isDigit(b.charAt(j))) {
				int ie = i;
				int je = j;
				while (ie < a.length() && Character.isDigit(a.charAt(ie))) {
					ie++;
				}
				while (je < b.length() && Character.isDigit(b.charAt(je))) {
					je++;
				}
				if (ie - i != je - j) {
					return (ie - i) - (je - j);
				}
				int c = a.substring(i, ie).compareTo(b.substring(j, je));
				if (c != 0) {
					return c;
				}
				i = ie;
				j = je;
			} else {
				if (a.charAt(i) != b.charAt(j)) {
					return a.charAt(i) - b.charAt(j);
				}
				i++;
				j++;
			}
		}
		return (a.length() - i) - (b.length() - j);
	}
}
