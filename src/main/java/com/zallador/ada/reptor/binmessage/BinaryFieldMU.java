package com.zallador.ada.reptor.binmessage;

/**
 * class representing a multi value field (MU) in the binary message.
 *
 */
public class BinaryFieldMU extends BinaryField {

  /**
   * Fixes the type to MU; shortName stays null unless set later.
   */
  public BinaryFieldMU(String name) {
    this.setFieldType(FIELDTYPE.MU);
    this.setName(name);
  }
}
