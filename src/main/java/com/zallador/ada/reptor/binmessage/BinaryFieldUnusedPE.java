package com.zallador.ada.reptor.binmessage;

/**
 * class representing an unused field within a periodic group (PE)
 * in the binary message.
 *
 */
public class BinaryFieldUnusedPE extends BinaryField {

  /**
   * Fixes the type to UNUSEDPE; it is attached under a PE holder.
   */
  public BinaryFieldUnusedPE(String name) {
    this.setFieldType(FIELDTYPE.UNUSEDPE);
    this.setName(name);
  }
}
