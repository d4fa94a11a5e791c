// Stand-in for the format/record buffer of the Adabas direct-call API (com.zallador.adabas.jas, served by no registry).
// A buffer given a byte array works on that array itself, so the caller sees what a call writes into it.
package com.zallador.adabas.jas;

import java.nio.charset.StandardCharsets;

public class AdabasBufferX {

	final byte type;

	final byte[] data;

	public AdabasBufferX(String text, byte type) {
		this(text.getBytes(StandardCharsets.UTF_8), type);
	}

	public AdabasBufferX(int size, byte type) {
		this(new byte[size], type);
	}

	public AdabasBufferX(byte[] data, byte type) {
		this.data = data;
		this.type = type;
	}

	public byte[] getDataBytes() {
		return data;
	}
}
