// Stand-in for the CFDU field definition converter (com.zallador.adabas.cfdu, served by no registry).
// It decodes the FDT payload of a URBSU record as text (cp037 or ISO-8859-1), lines separated by '%'.
package com.zallador.adabas.cfdu;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public class CFDU {

	public static String convertFDU(byte[] payload, boolean ebcdic) {
		return new String(payload, ebcdic ? Charset.forName("Cp037") : StandardCharsets.ISO_8859_1);
	}
}
