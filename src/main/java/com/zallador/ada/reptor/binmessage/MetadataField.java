package com.zallador.ada.reptor.binmessage;

/**
 * Metadata for one field. Every value stays as set until changed; only getType substitutes a
 * default.
 */
public class MetadataField {
	private String name;
	private String sn;
	private short elementIndex;
	private Format format;
	private short precision;
	private int length;
	private Key key;
	private Type type;
	private String fieldOrderNumber;
	private String groupName;
	private boolean alias;
	private BinaryURBG urbg;
	/**
	 * Starts at 0 until setUrbgFlags is called.
	 */
	private byte urbgFlags = 0;

	/**
	 * Representation for ADABAS field format.
	 *
	 */
	public enum Format {
		STRING, DECIMAL, DATE, TIME, BINARY, FLOAT, INTEGER
	};

	/**
	 * Representation for ADABAS field key.
	 *
	 */
	public enum Key {
		PK, UK, CK, KY
	};

	public enum Type {
		BASE, MU, PE, MUPE
	};

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name
	 *            the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * @return the sn
	 */
	public String getSn() {
		return sn;
	}

	/**
	 * @param name
	 *            the sn to set
	 */
	public void setSn(String name) {
		this.sn = name;
	}

	/**
	 * @return the elementIndex
	 */
	public short getElementIndex() {
		return elementIndex;
	}

	/**
	 * @param elementIndex
	 *            the elementIndex to set
	 */
	public void setElementIndex(short elementIndex) {
		this.elementIndex = elementIndex;
	}

	/**
	 * @return the format
	 */
	public Format getFormat() {
		return format;
	}

	/**
	 * @param format
	 *            the format to set
	 */
	public void setFormat(Format format) {
		this.format = format;
	}

	/**
	 * @return the precision
	 */
	public short getPrecision() {
		return precision;
	}

	/**
	 * @param precision
	 *            the precision to set
	 */
	public void setPrecision(short precision) {
		this.precision = precision;
	}

	/**
	 * @return the length
	 */
	public int getLength() {
		return length;
	}

	/**
	 * @param length
	 *            the length to set
	 */
	public void setLength(int length) {
		this.length = length;
	}

	/**
	 * @return the key
	 */
	public Key getKey() {
		return key;
	}

	/**
	 * @param key
	 *            the key to set
	 */
	public void setKey(Key key) {
		this.key = key;
	}

	/**
	 * @return the type
	 */
	public Type getType() {
		// An unset type reads as BASE here. toStringWebDav and toString use the raw field, so they
		// omit att or print null instead.
		return this.type == null ? Type.BASE : this.type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(Type type) {
		this.type = type;
	}

	/**
	 * @return the fieldOrderNumber
	 */
	public String getFieldOrderNumber() {
		return fieldOrderNumber;
	}

	/**
	 * @param fieldOrderNumber
	 *            the fieldOrderNumber to set
	 */
	public void setFieldOrderNumber(String fieldOrderNumber) {
		this.fieldOrderNumber = fieldOrderNumber;
	}

	/**
	 * @return the groupName
	 */
	public String getGroupName() {
		return groupName;
	}

	/**
	 * @param groupName
	 *            the groupName to set
	 */
	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	/**
	 * @return the alias
	 */
	public boolean isAlias() {
		return alias;
	}

	/**
	 * @param alias
	 *            the alias to set
	 */
	public void setAlias(boolean alias) {
		this.alias = alias;
	}

	public void setURBG(BinaryURBG urbg) {
		this.urbg = urbg;
	}

	public BinaryURBG getURBG() {
		return this.urbg;
	}

	public byte getUrbgFlags() {
		return urbgFlags;
	}

	public void setUrbgFlags(byte urbgFlags) {
		this.urbgFlags = urbgFlags;
	}

	/**
	 * An alias gives only name and ei. Unset name, sn and fmt print as the text null. key, att,
	 * fon and gname appear only when non-null.
	 */
	public String toStringWebDav() {
		StringBuffer sb = new StringBuffer();
		if (isAlias()) {
			sb.append("<Alias name='").append(name).append("' ");
			sb.append("ei='").append(elementIndex).append("' ");
		} else {
			sb.append("<Field name='").append(name).append("' ");
			sb.append("sn='").append(sn).append("' ");
			sb.append("ei='").append(elementIndex).append("' ");
			sb.append("fmt='").append(format).append("' ");
			sb.append("prc='").append(precision).append("' ");
			sb.append("len='").append(length).append("' ");
			if (key != null) {
				sb.append("key='").append(key).append("' ");
			}
			if (type != null) {
				sb.append("att='").append(type).append("' ");
			}
			if (fieldOrderNumber != null) {
				sb.append("fon='").append(fieldOrderNumber).append("' ");
			}
			if (groupName != null) {
				sb.append("gname='").append(groupName).append("' ");
			}
		}
		// Both branches end here, so the result is always one self-closing element.
		sb.append("/>");
		return sb.toString();
	}

	@Override
	public String toString() {
		// sn, the URBG and its flags are left out of this text.
		return "MetadataField [name=" + name + ", elementIndex="
				+ elementIndex + ", format=" + format + ", precision="
				+ precision + ", length=" + length + ", key=" + key + ", type="
				+ type + ", fieldOrderNumber=" + fieldOrderNumber
				+ ", groupName=" + groupName + ", alias=" + alias + "]";
	}

}
