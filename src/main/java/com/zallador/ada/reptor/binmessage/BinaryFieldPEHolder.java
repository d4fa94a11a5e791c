package com.zallador.ada.reptor.binmessage;

/**
 * class holding the fields of a periodic group in the binary message.
 *
 */
public class BinaryFieldPEHolder extends BinaryField {

	/**
	 * shortName holds the PE group name, and BinaryGFFT looks holders up by it.
	 */
	public BinaryFieldPEHolder(String name, String shortName) {
		this.setFieldType(FIELDTYPE.PEHOLDER);
    this.setShortName(shortName);
		this.setName(name);
	}

  @Override
  public int addChild(BinaryField field) {

    int count = super.addChild(field);

    // link the previous child to the new one
    if (count > 1) {
      // count is the 1-based size, so count-2 is the previous child; for example, the third add
      // links index 1 to the new field.
      BinaryField previous = super.getChild(count-2);
      previous.setNextPeField(field);
    }

    return count;
  }

}
