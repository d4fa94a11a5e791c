/*
 * Checks that compareRight compares digit runs as numbers, so "10" ranks above "9".
 */
package com.zallador.ada.reptor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class JavaCompStringTest {

	@Test
	public void longerDigitRunIsLater() {
		// As plain text "9:" sorts after "10"; as numbers 10 o'clock is later.
		String stored = "2024/03/05-10:00:00.000001";
		String incoming = "2024/03/05-9:59:59.999999";
		// The sign flips when the arguments swap, and a string compared with itself gives 0.
		assertTrue(JavaCompString.compareRight(stored, incoming) > 0);
		assertTrue(JavaCompString.compareRight(incoming, stored) < 0);
		assertEquals(0, JavaCompString.compareRight(stored, stored));
	}
}
