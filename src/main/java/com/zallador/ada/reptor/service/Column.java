package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.util.Define;

/**
 * The Class Column.
 * This class implements the column data structure.
 */
class Column {

	/**
	 * Column attributes
	 */
	private String name;
	/**
	 * Per-column metadata for a table; name, foreignTable and foreignKey are normalised once at
	 * construction.
	 */
	private String type;
	private int length;
	private int pre;
	private boolean hasPrimaryKey;
	private boolean hasForeignKey;
	private String foreignTable;
	private String foreignKey;
	private String foreignType;
	private int foreignLen;
	/**
	 * ix and ix2 start at -1, meaning not set; dump always prints ix but prints ix2 only once it
	 * has been changed.
	 */
	private int ix = -1;
	private int ix2 = -1;
	private String ai = null;
	private String bi = null;
	private String key = null;
	private String gname = null;
	private ReptorSQLData sqlData;

	private String fon = null;

	/*
	 * Indicate that PE-Index has to be used.
	 */
	private boolean bUsePEIndex = false;
	/*
	 * Indicates whether the column has an access key
	 */
	private boolean accessKey = true;

	/**
	 * Creates new instance.
	 *
	 * @param name_ 					Column name
	 * @param type_ 					Column type
	 * @param length_ 				Column length
	 * @param pre_ 						Column pre
	 * @param hasPrimaryKey_ 	If has PrimaryKey to assign
	 * @param hasForeignKey_	If has Foreign to assign
	 * @param foreignTable_ 	Define Foreign table
	 * @param foreignKey_ 		Define Foreign key
	 * @param foreignType_ 		Define Foreign type
	 * @param foreignLen_ 		Defined Foreign length
	 * @param $sqlData 				 	SQLData Object
	 */
	public Column(String name_, String type_, int length_, int pre_,
			boolean hasPrimaryKey_, boolean hasForeignKey_, String foreignTable_,
			String foreignKey_, String foreignType_, int foreignLen_, ReptorSQLData $sqlData) {

		name = name_;
		type = type_;
		length = length_;
		pre = pre_;
		hasPrimaryKey = hasPrimaryKey_;
		hasForeignKey = hasForeignKey_;
		foreignTable = foreignTable_;
		foreignKey = foreignKey_;
		foreignType = foreignType_;
		foreignLen = foreignLen_;
		sqlData = $sqlData;

		/*
		 * Name might be converted if necessary.
		 */
		name = Table.lowercaseHyphenIfNeedAndSlash(sqlData.bHyphenConvert, sqlData.bLowerCase, name);
		foreignTable = Table.lowercaseHyphenIfNeedAndSlash(sqlData.bHyphenConvert, sqlData.bLowerCase,
				foreignTable);
		foreignKey = Table.lowercaseHyphenIfNeedAndSlash(sqlData.bHyphenConvert, sqlData.bLowerCase,
				foreignKey);
	}

	/**
	 * Dump.
	 *
	 * @param n   Table name
	 * @param cs 	all Columns
	 * @return the string
	 */
	public static String dump(String n, Column[] cs) {

		// One line per column, then a blank line; for example "Dump Column: a, len: 8, pre: 0,
		// PrimaryKey: false, HasForeignKey: false, ForeignLen: 0, ix: -1".
		StringBuilder sb = new StringBuilder("Dump Table: ");
		
		sb.append(n).append(Define.newLine);

		for (int i = 0; i < cs.length; i++) {
			sb.append(dump(cs[i])).append(Define.newLine);
		}

		sb.append(Define.newLine);

		return sb.toString();
	}

	/**
	 * Dump.
	 *
	 * @param c the c
	 * @return the string
	 */
	private static String dump(Column c) {

		StringBuilder sb = new StringBuilder("Dump Column: ");
		sb.append(c.getName());
		// Optional strings are omitted when null, while len, pre, ForeignLen and ix are always
		// printed.
		if (c.type != null) {
			sb.append(", type: ").append(c.type);
		}
		sb.append(", len: ").append(c.length).append(", pre: ").append(c.pre);

		if (c.hasPrimaryKey) {
			sb.append(", PrimaryKey: true");		
		} else {
			sb.append(", PrimaryKey: false");		
		}

		if (c.hasForeignKey) {
			sb.append(", HasForeignKey: true");		
		} else {
			sb.append(", HasForeignKey: false");		
		}

		if (c.foreignTable != null) {
			sb.append(", ForeignTable: ").append(c.foreignTable);
		}
		if (c.foreignKey != null) {
			sb.append(", ForeignKey: ").append(c.foreignKey);
		}
		if (c.foreignType != null) {
			sb.append(", ForeignType: ").append(c.foreignType);
		}

		sb.append(", ForeignLen: ").append(c.foreignLen);

		sb.append(", ix: ").append(c.ix);
		if (c.ix2 != -1)
			sb.append(", ix2: ").append(c.ix2);
		if (c.ai != null)
			sb.append(", ai: ").append(c.ai);
		if (c.bi != null)
			sb.append(", bi: ").append(c.bi);
		if (c.key != null)
			sb.append(", key: ").append(c.key);
		if (c.gname != null)
			sb.append(", gname: ").append(c.gname);

		return sb.toString();
	}

	/**
	 * Gets the name.
	 *
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the type.
	 *
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * Gets the length.
	 *
	 * @return the length
	 */
	public int getLength() {
		return length;
	}

	/**
	 * Gets the pre.
	 *
	 * @return the pre
	 */
	public int getPre() {
		return pre;
	}

	/**
	 * Checks for primary key.
	 *
	 * @return true, if successful
	 */
	public boolean hasPrimaryKey() {
		return hasPrimaryKey;
	}

	/**
	 * Checks for foreign key.
	 *
	 * @return true, if successful
	 */
	public boolean hasForeignKey() {
		return hasForeignKey;
	}

	/**
	 * Gets the foreign table.
	 *
	 * @return the foreign table
	 */
	public String getForeignTable() {
		return foreignTable;
	}

	/**
	 * Gets the foreign key.
	 *
	 * @return the foreign key
	 */
	public String getForeignKey() {
		return foreignKey;
	}

	/**
	 * Gets the foreign type.
	 *
	 * @return the foreign type
	 */
	public String getForeignType() {
		return foreignType;
	}

	/**
	 * Gets the foreign len.
	 *
	 * @return the foreign len
	 */
	public int getForeignLen() {
		return foreignLen;
	}

	/**
	 * Sets the ix.
	 *
	 * @param ix_ the new ix
	 */
	public void setIx(int ix_) {
		ix = ix_;
	}

	/**
	 * Gets the ix.
	 *
	 * @return the ix
	 */
	public int getIx() {
		return ix;
	}

	/**
	 * Sets the ix2.
	 *
	 * @param ix2_ the new ix2
	 */
	public void setIx2(int ix2_) {
		ix2 = ix2_;
	}

	/**
	 * Gets the ix2.
	 *
	 * @return the ix2
	 */
	public int getIx2() {
		return ix2;
	}

	/**
	 * Sets the ai.
	 *
	 * @param ai_ the new ai
	 */
	void setAi(String ai_) {
		ai = ai_;
	}

	/**
	 * Gets the ai.
	 *
	 * @return the ai
	 */
	String getAi() {
		return ai;
	}

	/**
	 * Sets the bi.
	 *
	 * @param bi_ the new bi
	 */
	void setBi(String bi_) {
		bi = bi_;
	}

	/**
	 * Gets the bi.
	 *
	 * @return the bi
	 */
	String getBi() {
		return bi;
	}

	/**
	 * Sets the value.
	 *
	 * @param bi the bi
	 * @param ai the ai
	 * @param ix the ix
	 * @return true, if successful
	 */
	public boolean setValue(String bi, String ai, int ix) {
		// Sets before image, after image and index together; the result is always true.
		this.bi = bi;
		this.ai = ai;
		this.ix = ix;
		return true;
	}

	/**
	 * Sets the key.
	 *
	 *
	 * @param k the new key
	 */
	public void setKey(String k) {
		key = k;
	}

	/**
	 * Gets the key.
	 *
	 * @return the key
	 */
	public String getKey() {
		return key;
	}

	/**
	 * Sets the gname.
	 *
	 * @param n the new gname
	 */
	public void setGname(String n) {
		gname = n;
	}

	/**
	 * Gets the gname.
	 *
	 * @return the gname
	 */
	public String getGname() {
		return gname;
	}

	/**
	 * Sets the fon.
	 *
	 * @param n the new fon
	 */
	public void setFon(String n) {
		fon = n;
	}

	/**
	 * Gets the fon.
	 *
	 * @return the fon
	 */
	public String getFon() {
		return fon;
	}

	/**
	 * Sets the use pe index.
	 *
	 * @param b the new use pe index
	 */
	public void setUsePEIndex(boolean b) {
		bUsePEIndex = b;
	}

	/**
	 * Gets the use pe index.
	 *
	 * @return the use pe index
	 */
	public boolean getUsePEIndex() {
		return bUsePEIndex;
	}

	/**
	 * Checks if is access key.
	 *
	 * @return true, if is access key
	 */
	public boolean isAccessKey() {
		return accessKey;
	}

	/**
	 * Sets the access key.
	 *
	 * @param accessKey the new access key
	 */
	public void setAccessKey(boolean accessKey) {
		this.accessKey = accessKey;
	}

	@Override
	public String toString() {
		// Shows only name, type, length, pre and gname; dump gives the full picture.
		return "Column [name=" + name + ", type=" + type + ", length=" + length
				+ ", pre=" + pre + ", gname=" + gname + "]";
	}

	/**
	 * Sets the name.
	 *
	 * @param name the new name
	 */
	public void setName(String name) {
		// Stores the name as given, without the normalisation the constructor applies.
		this.name = name;
	}

	/**
	 * Gets the sql data.
	 *
	 * @return the sql data
	 */
	public ReptorSQLData getSqlData() {
		// Returns the shared ReptorSQLData passed to the constructor.
		return sqlData;
	}

}
