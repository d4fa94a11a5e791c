package com.zallador.ada.reptor.binmessage;

/**
 * class representing a multi value field in a periodic group (MUPE)
 * in the binary message.
 *
 */
public class BinaryFieldMUPE extends BinaryField {

  /**
   * Fixes the type to MUPE; it is attached under a PE holder.
   */
  public BinaryFieldMUPE(String name) {
    this.setFieldType(FIELDTYPE.MUPE);
    this.setName(name);
  }
}
