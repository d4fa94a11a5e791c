package com.zallador.ada.reptor.binmessage;

/**
 * class representing an unused field in the binary message.
 *
 */
public class BinaryFieldUnused extends BinaryField {

  /**
   * Fixes the type to UNUSED; it is still linked into the trunk chain.
   */
  public BinaryFieldUnused(String name) {
    this.setFieldType(FIELDTYPE.UNUSED);
    this.setName(name);
  }

}
