package com.zallador.ada.reptor.binmessage;

/**
 * class representing a normal field in the binary message.
 *
 */
public class BinaryFieldNormal extends BinaryField{

	/**
	 * Fixes the type to NORMAL; it is linked into the trunk chain.
	 */
	public BinaryFieldNormal(String name) {
		this.setFieldType(FIELDTYPE.NORMAL);
		this.setName(name);
	}
}
