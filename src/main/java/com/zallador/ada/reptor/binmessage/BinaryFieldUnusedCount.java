package com.zallador.ada.reptor.binmessage;

/**
 * class representing an unused field containing the count used by PE or MU fields
 * in the binary message.
 *
 */
public class BinaryFieldUnusedCount extends BinaryField {

  /**
   * Fixes the type to UNUSEDCOUNT; it is linked into the trunk chain.
   */
  public BinaryFieldUnusedCount(String name) {
    this.setFieldType(FIELDTYPE.UNUSEDCOUNT);
    this.setName(name);
  }
}
