package com.zallador.ada.reptor.binmessage;

/**
 * class representing a field within a periodic group in the binary message.
 *
 */
public class BinaryFieldPE extends BinaryField{

	/**
	 * Fixes the type to PE; it is attached under a PE holder.
	 */
	public BinaryFieldPE(String name) {
		this.setFieldType(FIELDTYPE.PE);
		this.setName(name);
	}
}
