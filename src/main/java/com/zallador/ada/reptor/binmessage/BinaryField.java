/*
 * Describes one field of a binary message as a node in a field tree: a type, names, index ranges,
 * key flags, length, format and precision, plus links to other nodes. Subclass constructors fix
 * the type and name. Trunk-level fields are chained through nextTrunkField. Fields of a periodic
 * group sit in the child list of a PEHOLDER node and are chained through nextPeField, which
 * BinaryFieldPEHolder.addChild sets as each child is added. toString renders every attribute on
 * one line, with the URBG flags decoded by BinaryURBG.dumpURBGFlags.
 */
package com.zallador.ada.reptor.binmessage;

import java.util.ArrayList;

/**
 * class representing one field in the binary message.
 *
 */
public class BinaryField {

  /*
   * field types
   */
  public enum FIELDTYPE {NORMAL, MU, PE, MUPE, PEHOLDER, UNUSEDPE, UNUSEDCOUNT, UNUSED};

	/**
	 * Stays UNUSED until a subclass constructor calls setFieldType.
	 */
	private FIELDTYPE fieldType = FIELDTYPE.UNUSED;

	/*
	 * Empty for fields of type NORMAL, MU
	 */
	private ArrayList<BinaryField> child = null;

	/**
	 * BinaryGFFT.addNewField sets this to the current URBG it is given when it creates the field.
	 */
	private BinaryURBG urbg = null;

  private String name = null;
  /**
   * For a PEHOLDER this holds the group name that BinaryGFFT.getPeHolder compares against.
   */
  private String shortName = null;
  /**
   * BinaryGFFT.dump logs this pair as the "from..to" range of MU and PE fields.
   */
  private int startIndex = 0;
  private int endIndex = 0;
  /**
   * Second range, logged by dump only for MUPE fields as "ix2".
   */
  private int secondStartIndex = 0;
  private int secondEndIndex = 0;

  private boolean keyKy = false;
  private boolean keyUk = false;
  private boolean keyPk = false;
  private String keyCk = null;

  private int gei = 0;
  /**
   * Logged as "i" in every line BinaryGFFT.dump writes.
   */
  private int elementIndex = 0;
  private int fieldLength = 0;
  private int fieldFormat = 0;

  /**
   * Next field on the trunk chain; null ends the walk in BinaryGFFT.dump.
   */
  private BinaryField nextTrunkField;
  /**
   * Next sibling inside the same PE holder; null marks the last child.
   */
  private BinaryField nextPeField;

  private String peGroupName;

  private int precision = 0;
  /**
   * Raw flag bits, decoded only for display by BinaryURBG.dumpURBGFlags.
   */
  private byte urbgFlags = 0;

  /**
   * Null names and strings print as "null" through StringBuilder, so an incompletely configured
   * field can still be rendered.
   */
  @Override
  public String toString() {

    StringBuilder sb = new StringBuilder();
    sb.append("BinaryField: Name '").append(this.name).append("', shortName '").append(this.shortName);
    sb.append("', field type '").append(this.printFieldType(this.fieldType));
    sb.append("', startIndex '").append(this.startIndex).append(", endIndex '");
    sb.append(this.endIndex).append("', secondStartIndex '").append(this.secondStartIndex);
    sb.append("', secondEndIndex '").append(this.secondEndIndex).append("', keyKy '");
    sb.append(this.printBoolean(this.keyKy)).append("', keyUk '").append(this.printBoolean(this.keyUk));
    sb.append("', keyPk '").append(this.keyPk).append("', keyCk '");
    sb.append(this.keyCk).append("', elementIndex '").append(this.elementIndex);
    sb.append("', fieldLength '").append(this.fieldLength).append("', fieldFormat '");
    sb.append(this.fieldFormat).append("', peGroupName '").append(this.peGroupName);
    sb.append("', precision '").append(this.precision).append("', urbgFlags '");
    sb.append(BinaryURBG.dumpURBGFlags(urbgFlags));

    return sb.toString();
  }

  private String printBoolean(boolean b) {
    if (b) {
      return "true";
    } else {
      return "false";
    }
  }
  /**
   * Covers all eight FIELDTYPE constants; the default branch returns "UNKNOWN" for anything else.
   */
  private String printFieldType(FIELDTYPE f) {

    switch (f) {
    case NORMAL: return "NORMAL";
    case MU: return "MU";
    case PE: return "PE";
    case MUPE: return "MUPE";
    case PEHOLDER: return "PEHOLDER";
    case UNUSEDPE: return "UNUSEDPE";
    case UNUSEDCOUNT: return "UNUSEDCOUNT";
    case UNUSED: return "UNUSED";
    default: return "UNKNOWN";
    }
  }

  public String getPeGroupName() {
    return this.peGroupName;
  }
  public void setPeGroupName(String peGroupName) {
    this.peGroupName = peGroupName;
  }


  public BinaryField getNextPeField() {
    return nextPeField;
  }
  public void setNextPeField(BinaryField nextPeField) {
    this.nextPeField = nextPeField;
  }

  public BinaryField getNextTrunkField() {
    return nextTrunkField;
  }
  public void setNextTrunkField(BinaryField nextTrunkField) {
    this.nextTrunkField = nextTrunkField;
  }

  public int getFieldFormat() {
    return fieldFormat;
  }
  public void setFieldFormat(int fieldFormat) {
    this.fieldFormat = fieldFormat;
  }

  public int getElementIndex() {
    return elementIndex;
  }

  public void setElementIndex(int elementIndex) {
    this.elementIndex = elementIndex;
  }

  public int getFieldLength() {
    return fieldLength;
  }

  public void setFieldLength(int fieldLength) {
    this.fieldLength = fieldLength;
  }

  public boolean isKeyKy() {
    return keyKy;
  }

  public void setKeyKy(boolean keyKy) {
    this.keyKy = keyKy;
  }

  public boolean isKeyUk() {
    return keyUk;
  }

  public void setKeyUk(boolean keyUk) {
    this.keyUk = keyUk;
  }

  public boolean isKeyPk() {
    return keyPk;
  }

  public void setKeyPk(boolean keyPk) {
    this.keyPk = keyPk;
  }

  public String getKeyCk() {
    return keyCk;
  }

  public void setKeyCk(String keyCk) {
    this.keyCk = keyCk;
  }

  public int getSecondStartIndex() {
    return secondStartIndex;
  }

  public void setSecondStartIndex(int secondStartIndex) {
    this.secondStartIndex = secondStartIndex;
  }

  public int getSecondEndIndex() {
    return secondEndIndex;
  }

  public void setSecondEndIndex(int secondEndIndex) {
    this.secondEndIndex = secondEndIndex;
  }

  /**
   * Returns 0 without creating the list when nothing was added.
   */
  public int getChildCount() {

    if (this.child != null) {
      return this.child.size();
    } else {
      return 0;
    }
  }

  /**
   * Returns null when no child was ever added; otherwise ArrayList.get throws
   * IndexOutOfBoundsException for an index outside 0..size-1.
   */
  public BinaryField getChild(int index) {

    if (this.child == null) {
      return null;
    } else {
      return child.get(index);
    }
  }

  /**
   * Returns the new size, which is the 1-based position of the added field; the PEHOLDER override
   * uses count-2 to reach its predecessor, e.g. the third add returns 3 and links the child at
   * index 1.
   */
  public int addChild(BinaryField field) {

    if (this.child == null) {
      this.child = new ArrayList<BinaryField>();
    }

    this.child.add(field);

    return this.child.size();
  }

  public int getStartIndex() {
		return startIndex;
	}

	public void setStartIndex(int startIndex) {
		this.startIndex = startIndex;
	}

	public int getEndIndex() {
		return endIndex;
	}

	public void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

  public int getGei() {
    return gei;
  }

  public void setGei(int gei) {
    this.gei = gei;
  }

	public FIELDTYPE getFieldType() {
		return fieldType;
	}

	public void setFieldType(FIELDTYPE fieldType) {
		this.fieldType = fieldType;
	}

	public BinaryURBG getUrbg() {
		return urbg;
	}

	public void setUrbg(BinaryURBG urbg) {
		this.urbg = urbg;
	}

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getShortName() {
    return shortName;
  }

  public void setShortName(String shortName) {
    this.shortName = shortName;
  }

  public int getPrecision() {
    return precision;
  }
  public void setPrecision(int precision) {
    this.precision = precision;
  }

  public byte getUrbgFlags() {
    return urbgFlags;
  }
  public void setUrbgFlags(byte urbgFlags) {
    this.urbgFlags = urbgFlags;
  }
}
