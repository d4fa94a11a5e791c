/*
 * Converts one replication event from a transaction part into target Table rows: a base table
 * keyed by the primary key fields or by the ISN, plus child tables for MU fields, PE groups and MU
 * fields inside PE groups. Callers pass the event and mode flags to insertEvent, then call
 * constructTableArray, and only then read getTableArray, getPeList, getMuPeList or
 * getBaseTableName. getTableArray dereferences gtableList, which is null until constructTableArray
 * has run. constructPkColumn fills the key name, type, length and before/after images that every
 * child builder copies into its foreign key columns. PE rows build up in a PeTableLayouts instance
 * that the PE and MU-under-PE passes share.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.jaxb.Event;
import com.zallador.ada.reptor.jaxb.FieldAttribute;
import com.zallador.ada.reptor.jaxb.TransactionPart;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class TableArray {
	private static final Logger logger = LogManager
			.getLogger(TableArray.class);
	/**
	 * Supplies the subscription name that may prefix the base table name.
	 */
	private TransactionPart gTrans = null;

	private Event gEvent = null;		
	/**
	 * Set by constructPkColumn as the file name, optionally prefixed by the subscription and "_".
	 * Child table names such as base_field or base_group_field are built on it.
	 */
	private String gbaseTableName = null;
	private String gkeyColumnName = null;
	/**
	 * Untranslated key name ("ISN" or the last key field's translated name). Dependent index
	 * column names such as "<raw>_<group>_INDEX" are built from it, not from the translated
	 * gkeyColumnName.
	 */
	private String gkeyColumnNameRaw = null;
	private String gkeyColumnType = null;
	/**
	 * After and before images of the key. Child tables copy them into their foreign key and
	 * dependent index columns.
	 */
	private String gkeyColumnAi = null;
	private String gkeyColumnBi = null;
	private int gkeyColumnLen = 0;
	private boolean gbHasPrimaryKey = false;
	private boolean gbHasPE = false;
	private boolean gbHasMU = false;
	private boolean gbHasMUPE = false;
	/**
	 * Only ever set to true, in insertEvent.
	 */
	private boolean gresend = false;
	/**
	 * Operation name from the event. insertEvent may rewrite "Update" to "Insert".
	 */
	private String gsOp = null;

	/**
	 * Holds base table columns only while internalConstruct runs. It is set to null once they are
	 * copied into the base Table.
	 */
	private java.util.ArrayList<Column> gcolumnList = null;
	/**
	 * Base table first, then MU tables, then PE tables, then MU-under-PE tables, in the order
	 * constructAllPeMuColumn appends them.
	 */
	private java.util.ArrayList<Table> gtableList = null;

	private boolean gbMUoccurrence = false;
	private boolean gbCompatible23 = false;
	private boolean gbUpdateToInsert = false;
	private boolean gbKeepEmptyValue = false;

	private ReptorSQLData sqlData = null;
	private boolean bToLower = false;
	private boolean bUnderScore = false;

	/**
	 * Collects PE rows by group name and occurrence index. The PE pass and the MU-under-PE pass
	 * both add to it.
	 */
	private PeTableLayouts gPt = null;
	/**
	 * Created once here and never cleared, so tables added by one construction stay when the
	 * instance is used again.
	 */
	private java.util.ArrayList<Table> gMuPeList = null;
	private java.util.ArrayList<Table> gPeList = null;
	/**
	 * Set when any key field is marked "ck". It switches dependent index columns from a
	 * "<key>_<ix>" string to a plain integer index and drops the foreign key column from MU
	 * tables.
	 */
	private boolean bContainsCompositeKeys = false;

	/**
	 * Naming flags are read once from the SQL data and passed to every Table built later.
	 */
	TableArray(ReptorSQLData reptorSqlData) {
		this.sqlData = reptorSqlData;
		this.bToLower = this.sqlData.bLowerCase;
		this.bUnderScore = this.sqlData.bHyphenConvert;

		this.gPt = new PeTableLayouts();
		this.gMuPeList = new java.util.ArrayList<Table>();
		this.gPeList = new java.util.ArrayList<Table>();
	}

	public String getBaseTableName() {
		return this.gbaseTableName;
	}

	/**
	 * Copies into a new array sized from the list. It fails with a NullPointerException if
	 * constructTableArray has not run.
	 */
	public Table[] getTableArray() {
		int size = this.gtableList.size();
		Table[] tables = new Table[size];
		this.gtableList.toArray(tables);
		return tables;
	}

	public java.util.ArrayList<Table> getMuPeList() {
		return this.gMuPeList;
	}

	public java.util.ArrayList<Table> getPeList() {
		return this.gPeList;
	}

	/**
	 * Every flag is stored before the null check, so the fields change even when false is
	 * returned. Returns false when the transaction part or event is null, or the event has no op.
	 */
	public boolean insertEvent(TransactionPart trans, Event event,
			boolean hasPrimaryKey, boolean hasPE, boolean hasMU,
			boolean hasMUPE, boolean hasMUoccurrence, boolean bCompatible23,
			boolean bUpdateToInsert, boolean bKeepEmptyValue) {
		this.gTrans = trans;
		this.gEvent = event;
		this.gbHasPrimaryKey = hasPrimaryKey;
		this.gbHasPE = hasPE;
		this.gbHasMU = hasMU;
		this.gbHasMUPE = hasMUPE;
		this.gbMUoccurrence = hasMUoccurrence;
		this.gbCompatible23 = bCompatible23;
		this.gbUpdateToInsert = bUpdateToInsert;
		this.gbKeepEmptyValue = bKeepEmptyValue;

		if ((this.gTrans == null) || (this.gEvent == null)) {
			return false;
		}

		this.gsOp = this.gEvent.getOp();

		String fi = event.getFi();
		// Any "T" or "t" value of fi makes an Update count as an Insert, but only when
		// update-to-insert mode is on.
		if (fi != null && fi.compareToIgnoreCase("T") == 0) {
			if (this.gbUpdateToInsert && this.gsOp != null && (this.gsOp.compareToIgnoreCase("Update") == 0)) {
				this.gsOp = "Insert";
			}
		}

		String s_resend = this.gEvent.getResend();
		// Only an uppercase 'Y' as the first character marks a resend. An empty or null value
		// leaves the flag unchanged.
		if ((s_resend != null) && (s_resend.length() > 0)
				&& (s_resend.charAt(0) == 'Y')) {
			this.gresend = true;
		}

		if (this.gsOp == null) {
			return false;
		}
		return true;
	}
	/**
	 * Works out the base table name and the key columns, and records key metadata in the gkey*
	 * fields for the child builders. Without a primary key it builds one ISN column. Otherwise it
	 * builds one column per field keyed "pk" or "ck", and the gkey* fields end up describing the
	 * last such field. Returns an empty array when no field carries either key.
	 */
	private Column[] constructPkColumn() throws Exception { 
		Column column = null;
		String sub = this.gTrans.getSub();
		String file = this.gEvent.getFile();
		ArrayList<Column> oKeyColumns = new ArrayList<Column>();

		if ((sub == null) || (file == null)) {
			throw new Exception(
					"ERROR: Subscription or File Name is empty for current event");
		}

		StringBuilder baseTableBuf = new StringBuilder();
		if (this.sqlData.isPrefixSubName()) {
			baseTableBuf.append(sub).append("_");
		}
		baseTableBuf.append(file);

		this.gbaseTableName = baseTableBuf.toString();

		if (!this.gbHasPrimaryKey) {
			this.gkeyColumnNameRaw = "ISN";

			// The column name is translated against the file name, but gkeyColumnName is
			// translated against the prefixed base table name. The two can differ when the
			// subscription prefix is on.
			String n = TargetNameTranslator.getTranslator().getColumnName(file,
					this.gkeyColumnNameRaw);

			column = new Column(n, "integer", Define.lenISN, 0, true, false, null, null,
					null, 0, this.sqlData);
			column.setKey("pk");

			this.gkeyColumnName = TargetNameTranslator.getTranslator()
					.getColumnName(this.gbaseTableName, this.gkeyColumnNameRaw);
			this.gkeyColumnType = new String("integer");
			this.gkeyColumnLen = Define.lenISN;
			// The ISN is used as both the before and the after image, so the key never appears to
			// change.
			this.gkeyColumnBi = (this.gkeyColumnAi = this.gEvent.getISN());

			oKeyColumns.add(column);

			// Values are set only for DML operations. For other ops the column carries only its
			// layout.
			if (Define.isDMLCommand(this.gsOp)) {
				column.setValue(this.gkeyColumnBi, this.gkeyColumnAi, -1);
			}
		} else {
			FieldAttribute[] fs = this.gEvent.getField().toArray(new FieldAttribute[0]);
			if (fs == null) {
				throw new Exception("Field is empty for current event");
			}

			int len = fs.length;
			for (int i = 0; i < len; i++) {
				String key = fs[i].getKey();
				if ((key != null)
						&& ((key.compareToIgnoreCase("pk") == 0) || (key
								.compareToIgnoreCase("ck") == 0))) {
					String n = TargetNameTranslator.getTranslator()
							.getColumnName(file, fs[i].getName());
					String t = fs[i].getFmt();
					String sl = fs[i].getLen();
					String sp = fs[i].getPrc();
					if (n == null) {
						throw new Exception("Field doesn't have a name");
					}
					int l = 0;
					int p = 0;
					if (sl != null) {
						// Length and precision must be numeric when present. Otherwise parseInt
						// throws NumberFormatException out of the whole construction.
						l = Integer.parseInt(sl);
					}

					if (sp != null) {
						p = Integer.parseInt(sp);
					}

					column = new Column(n, t, l, p, true, false, null, null,
							null, 0, this.sqlData);
					column.setKey(key);
					column.setFon(fs[i].getFon());
					
					if (key.equalsIgnoreCase("ck")) {
						bContainsCompositeKeys = true;
					}

					this.gkeyColumnNameRaw = new String(n);

					this.gkeyColumnName = TargetNameTranslator.getTranslator()
							.getColumnName(this.gbaseTableName,
									this.gkeyColumnNameRaw);
					this.gkeyColumnType = t;
					this.gkeyColumnLen = l;

					String ai = fs[i].getAi();
					String bi = fs[i].getBi();
					// A missing image is filled from the other. For example, ai "" and bi "42"
					// both become "42". Only two differing non-empty images reach the exception.
					if ((ai == null) || (ai.length() == 0)) {
						ai = bi;
					}
					if ((bi == null) || (bi.length() == 0)) {
						bi = ai;
					}

					if ((ai != null) && (bi != null) && (!ai.equals(bi))) {
						throw new Exception("Primary key update is not supported");
					}

					this.gkeyColumnAi = ai;
					this.gkeyColumnBi = bi;

					if (Define.isDMLCommand(this.gsOp)) {
						column.setValue(this.gkeyColumnBi,
								this.gkeyColumnAi, -1);
					}
					oKeyColumns.add(column);
				}
			}
		}

		Column[] oColumns = new Column[oKeyColumns.size()];
		oKeyColumns.toArray(oColumns);

		return oColumns;
	}

	/**
	 * Adds the non-key scalar columns to gcolumnList, which internalConstruct must allocate first.
	 * With a primary key, the ISN is also kept as an ordinary non-key column. Fields keyed pk/ck
	 * are skipped because constructPkColumn already handled them, and fields flagged pe/mu are
	 * skipped because the child table builders handle them.
	 */
	private boolean constructPkColumn2() throws Exception {
		Column column = null;

		FieldAttribute[] fs = this.gEvent.getField().toArray(new FieldAttribute[0]);
		if (fs == null) {
			return true;
		}

		int len = fs.length;
		
		if (this.gbHasPrimaryKey) {
			column = new Column(TargetNameTranslator.getTranslator()
					.getColumnName(this.gEvent.getFile(), "ISN"), "integer", Define.lenISN,
					0, false, false, null, null, null, 0, this.sqlData);
			if (Define.isDMLCommand(this.gsOp)) {
				column.setValue(this.gEvent.getISN(), this.gEvent.getISN(), -1);
			}
			this.gcolumnList.add(column);
		}
		
		for (int i = 0; i < len; i++) {
			String key = fs[i].getKey();
			String att = fs[i].getAtt();
			if (((key == null) || ((!key.equalsIgnoreCase("pk")) && (!key
					.equalsIgnoreCase("ck"))))
					&& ((att == null) || ((!att.equalsIgnoreCase("pe")) && (!att
							.equalsIgnoreCase("mu"))))) {
				String n = TargetNameTranslator.getTranslator().getColumnName(
						this.gEvent.getFile(), fs[i].getName());
				if (n == null) {
					throw new Exception("Column Name is Empty");
				}

				String t = fs[i].getFmt();
				String sl = fs[i].getLen();
				String sp = fs[i].getPrc();
				int l = 0;
				int p = 0;
				if (sl != null) {
					l = Integer.parseInt(sl);
				}

				if (sp != null) {
					p = Integer.parseInt(sp);
				}

				column = new Column(n, t, l, p, false, false, null, null, null,
						0, this.sqlData);
				if (Define.isDMLCommand(this.gsOp)) {
					// Values of format "wide" arrive as hex digit groups and are decoded before
					// storage. Other formats are stored as given.
					if (fs[i].getFmt() != null
							&& fs[i].getFmt().equals("wide")) {
						column.setValue(
								wide2Unicode(fs[i].getBi()),
								wide2Unicode(fs[i].getAi()), -1);
					} else {
						column.setValue(fs[i].getBi(), fs[i].getAi(), -1);
					}
				}
				column.setKey(fs[i].getKey());

				this.gcolumnList.add(column);
			}
		}
		return true;
	}

	/**
	 * Decodes groups of four hex digits, high nibble first, into one character each. For example,
	 * "00e9" gives 0x00E9 = 233, which is 'é'. Trailing characters after the last full group of
	 * four are dropped, because the codepoint is only appended on every fourth character. Four
	 * digits give at most 0xFFFF, so each group yields one char.
	 */
	private String wide2Unicode(String wide) {
		if (wide == null) {
			return wide;
		}

		StringBuffer sb = new StringBuffer();
		int codepoint = 0;
		for (int i = 0; i < wide.length(); i++) {
			switch (i % 4) {
			case 0:
				codepoint += char2Byte(wide.charAt(i)) << 12;
				break;
			case 1:
				codepoint += char2Byte(wide.charAt(i)) << 8;
				break;
			case 2:
				codepoint += char2Byte(wide.charAt(i)) << 4;
				break;
			default:
				codepoint += char2Byte(wide.charAt(i));
				for (char c : Character.toChars(codepoint)) {
					sb.append(c);
				}
				// Resets the accumulator so the next group starts from zero.
				codepoint = 0;
				break;
			}
		}

		return sb.toString();
	}

	/**
	 * Maps a hex digit in either case to its value 0 to 15. Any other character counts as 0
	 * instead of raising an error.
	 */
	private byte char2Byte(char c) {
		switch (c) {
		
		case '0':
			return 0;
		case '1':
			return 1;
		case '2':
			return 2;
		case '3':
			return 3;
		case '4':
			return 4;
		case '5':
			return 5;
		case '6':
			return 6;
		case '7':
			return 7;
		case '8':
			return 8;
		case '9':
			return 9;
		case 'a':
		case 'A':
			return 10;
		case 'b':
		case 'B':
			return 11;
		case 'c':
		case 'C':
			return 12;
		case 'd':
		case 'D':
			return 13;
		case 'e':
		case 'E':
			return 14;
		case 'f':
		case 'F':
			return 15;
		default:
			return 0;
		}
	}

	/**
	 * Runs the MU pass, then the PE pass, then the MU-under-PE pass unless 2.3 compatibility is
	 * on. It stops at the first pass that returns false. The PE pass must come before the
	 * MU-under-PE pass because the latter checks gPt for parent PE rows the former registered.
	 */
	private boolean constructAllPeMuColumn() throws Exception {
		boolean bReturn = false;
		bReturn = constructMuColumn();
		if (!bReturn) {
			return bReturn;
		}

		bReturn = constructPeColumn();
		if (!bReturn) {
			return bReturn;
		}
		if(!this.gbCompatible23){
			bReturn = constructMuPeColumn();
		}
		// PE tables are read from gPt only after the MU-under-PE pass, which may have added parent
		// rows through addRow. They are appended ahead of the MU-under-PE tables.
		this.gPeList = this.gPt.getCurrentArrayList();

		if (this.gPeList != null) {
			this.gtableList.addAll(this.gPeList);
		}

		if (this.gMuPeList != null) {
			this.gtableList.addAll(this.gMuPeList);
		}

		return bReturn;
	}

	/**
	 * Builds one table per MU field inside a PE group, named base_group_field, whose parent is the
	 * PE table base_group. Before adding each table, it makes sure a matching parent PE row exists
	 * in gPt for Insert, Populate and Update. Each table carries the parent link, the value column
	 * and an _IX2 column holding the occurrence within the MU.
	 */
	private boolean constructMuPeColumn() throws Exception {
		boolean bReturn = false;

		FieldAttribute[] fs = this.gEvent.getField().toArray(new FieldAttribute[0]);
		try {
			for (FieldAttribute fieldAtt : fs) {
				String att = fieldAtt.getAtt();
				String gname = fieldAtt.getGname();
				// Group names of one character or fewer do not pass this test.
				if ((att != null) && (att.equalsIgnoreCase("mu"))
						&& (gname != null) && (gname.length() > 1)) {
					String key = fieldAtt.getKey();
					Column column = null;
					String name = fieldAtt.getName();
					gname = fieldAtt.getGname();

					String sIx = fieldAtt.getIx();
					String sIx2 = fieldAtt.getIx2();

					if (name == null) {
						throw new Exception("Column name is null");
					}

					if (key != null) {
						throw new Exception("MU under PE not supported as key");
					}

					// For DML, both indexes are mandatory. For other ops, a missing index defaults
					// to "1" so a layout can still be built.
					if (sIx == null) {
						if (Define.isDMLCommand(this.gsOp)) {
							throw new Exception(
									"MU under PE does not have ix value");
						}
						sIx = "1";
					}

					int ix = 0;
					try {
						ix = Integer.parseInt(sIx);
					} catch (Exception exx) {
						throw new Exception(
								"MU under PE does not have ix value invalid");
					}

					if (sIx2 == null) {
						if (Define.isDMLCommand(this.gsOp)) {
							throw new Exception(
									"MU under PE does not have ix value");
						}
						sIx2 = "1";
					}

					int ix2 = 0;
					try {
						ix2 = Integer.parseInt(sIx2);
					} catch (Exception exx) {
						throw new Exception(
								"MU under PE does not have ix2 value invalid");
					}

					String bi = fieldAtt.getBi();
					String ai = fieldAtt.getAi();

					if (Define.isDMLCommand(this.gsOp)) {
						// Update is compared case-sensitively. For an Update, a field is skipped
						// only when both images are empty. For other DML ops it is skipped when
						// the after image is empty.
						if (this.gsOp.compareTo("Update") == 0) {
							if (((ai == null) || (ai.length() == 0))
									&& ((bi == null) || (bi.length() == 0))) {
								continue;
							}
						} else if ((ai == null) || (ai.length() == 0)) {
							continue;
						}

					}

					StringBuilder stname = new StringBuilder(this.gbaseTableName);
					stname.append("_").append(gname).append("_").append(name);

					String muPeBaseTableName = this.gbaseTableName + "_"
							+ gname;

					StringBuilder muPeColumnKey = new StringBuilder();
					Column keycolumn = null;
					Column isnColumn = null;
					String muPeColumnType = null;
					int muPeColumnLeng = 0;
					StringBuilder value = new StringBuilder();
					String muPeTableName = stname.toString();

					// When the translator marks the table as keyless, it gets an ISN string column
					// and a "<group>_INDEX" integer column in place of a foreign key to the
					// parent.
					if (TargetNameTranslator.getTranslator().hasNoKey(
							stname.toString())) {
						String isnName = TargetNameTranslator.getTranslator()
								.getColumnName(muPeTableName, "ISN");
						isnColumn = new Column(isnName, "String", Define.lenISN, 0, false,
								false, null, isnName, "integer", Define.lenISN,
								this.sqlData);
						isnColumn.setGname(gname);
						value.append(this.gkeyColumnAi);
						isnColumn.setValue(value.toString(), value.toString(),
								-1);
						isnColumn.setIx(ix);

						muPeColumnKey.append(gname).append("_INDEX");
						String keyName = TargetNameTranslator.getTranslator()
								.getColumnName(muPeTableName,
										muPeColumnKey.toString());

						keycolumn = new Column(keyName, "integer", Define.lenIndex, 0,
								false, false, null, keyName, "integer", Define.lenIndex,
								this.sqlData);
						keycolumn.setGname(gname);
						value = new StringBuilder();
						value.append(sIx);
						keycolumn.setValue(value.toString(), value.toString(),
								-1);
						keycolumn.setIx(ix);
					} else {
						// the key is dependent, so it is a String
						muPeColumnType = "String";
						// Dependent key length is the key length plus 5. For example, a key of
						// length 10 gives 15, for a value such as "1001_3" built from the key
						// after image and the PE index.
						muPeColumnLeng = this.gkeyColumnLen + 3 + 2;

						if (!this.bContainsCompositeKeys) {
							muPeColumnKey.append(this.gkeyColumnNameRaw)
								 		 .append("_")
								  		 .append(gname)
								  		 .append("_INDEX");
						} else {
							// With composite keys, no single key value exists, so the reference is
							// just the PE index as an integer of length 3.
							muPeColumnKey.append(gname).append("_INDEX");
							muPeColumnType = "integer";
							muPeColumnLeng = 3;
						}
						String keyName = TargetNameTranslator.getTranslator()
								.getColumnName(muPeBaseTableName,
										muPeColumnKey.toString());

						if (!this.bContainsCompositeKeys)
							value.append(this.gkeyColumnAi).append("_");
						value.append(sIx);

						keycolumn = new Column(keyName, muPeColumnType, muPeColumnLeng, 0, false, true,
								TargetNameTranslator.getTranslator().getTableName(muPeBaseTableName), 
								keyName, 
								muPeColumnType, 
								muPeColumnLeng, 
								this.sqlData);
						keycolumn.setGname(gname);
						keycolumn.setValue(value.toString(), value.toString(), -1);
						keycolumn.setIx(ix);
					}

					String sl = fieldAtt.getLen();
					String sp = fieldAtt.getPrc();
					String ty = fieldAtt.getFmt();
					int l = 0;
					int p = 0;
					if (sl != null) {
						l = Integer.parseInt(sl);
					}

					if (sp != null) {
						p = Integer.parseInt(sp);
					}

					column = new Column(TargetNameTranslator.getTranslator()
							.getColumnName(muPeTableName, name), ty, l, p,
							false, false, null, null, null, 0, this.sqlData);
					column.setKey(fieldAtt.getKey());
					if (Define.isDMLCommand(this.gsOp)) {
						column.setValue(bi, ai, -1);
					}

					if ((this.gsOp.compareToIgnoreCase("Insert") == 0)
							|| (this.gsOp.compareToIgnoreCase("Populate") == 0)
							|| (this.gsOp.compareToIgnoreCase("Update") == 0)) {
						// Looks up the parent PE row in gPt by translated table name, dependent
						// key column name and the value built above. A miss adds a parent row
						// marked IF_NOT_EXIST_ADD.
						boolean gotParentPE = this.gPt
								.isPERowExist(
										TargetNameTranslator.getTranslator()
												.getTableName(
														muPeBaseTableName),
										TargetNameTranslator
												.getTranslator()
												.getColumnName(
														muPeBaseTableName,
														muPeColumnKey
																.toString()),
										this.bUnderScore, value.toString());

						if (logger.isDebugEnabled()) {
							StringBuilder dbgMsg = new StringBuilder();
							dbgMsg.append("DEBUG: isPERowExist() checks parent table '");
							dbgMsg.append(TargetNameTranslator.getTranslator()
									.getTableName(muPeBaseTableName))
									.append("', column key '");
							dbgMsg.append(muPeColumnKey.toString()).append(
									"', ");
							dbgMsg.append(" convert to underscore '");
							dbgMsg.append(this.bUnderScore ? "true" : "false");
							dbgMsg.append("' with value '").append(
									value.toString());
							dbgMsg.append("' return ");
							dbgMsg.append(gotParentPE ? "true" : "false");
							logger.debug(dbgMsg.toString());
						}

						if (!gotParentPE) {
							String pe_tableName = muPeBaseTableName;

							Column pe_ISN = new Column(TargetNameTranslator
									.getTranslator().getColumnName(
											muPeBaseTableName,
											this.gkeyColumnName),
									this.gkeyColumnType, this.gkeyColumnLen,
									0, false, true, this.gbaseTableName,
									this.gkeyColumnName, this.gkeyColumnType,
									this.gkeyColumnLen, this.sqlData);
							if (Define.isDMLCommand(this.gsOp)) {
								pe_ISN.setValue(this.gkeyColumnBi,
										this.gkeyColumnAi, -1);
							}
							pe_ISN.setKey("ky");

							Column pe_INCOME_INDEX = new Column(
									TargetNameTranslator.getTranslator()
											.getColumnName(muPeBaseTableName,
													gname + "_INDEX"),
									"integer", Define.lenIndex, 0, false,
									false, null, null, null, 0, this.sqlData);
							pe_INCOME_INDEX.setValue(sIx, sIx, -1);
							pe_INCOME_INDEX.setIx(ix);

							Column[] cols;
							// The third, dependent key column is added only when the parent PE
							// table uses dependent keys. Otherwise the parent row carries just the
							// key and the group index.
							if (!this.bContainsCompositeKeys && !(TargetNameTranslator.getTranslator().hasNoKey(muPeBaseTableName))) {
								muPeColumnKey = new StringBuilder();

								if (!this.bContainsCompositeKeys) {
									muPeColumnKey.append(this.gkeyColumnNameRaw)
										 		 .append("_")
										  		 .append(gname)
										  		 .append("_INDEX");
								} else {
									muPeColumnKey.append(gname).append("_INDEX");
									muPeColumnType = "integer";
									muPeColumnLeng = 3;
								}

								String keyName = TargetNameTranslator
										.getTranslator().getColumnName(
												muPeBaseTableName,
												muPeColumnKey.toString());

								value = new StringBuilder();
								if (!this.bContainsCompositeKeys) 
									value.append(this.gkeyColumnAi).append("_");
								value.append(sIx);

								Column pe_ISN_INCOME_INDEX = new Column(keyName,
										muPeColumnType, muPeColumnLeng, 0, false,
										true, TargetNameTranslator.getTranslator()
												.getTableName(muPeBaseTableName),
										keyName, 
										muPeColumnType, 
										muPeColumnLeng, this.sqlData);
								
								pe_ISN_INCOME_INDEX.setGname(gname);
								pe_ISN_INCOME_INDEX.setValue(value.toString(), value.toString(), -1);
								pe_ISN_INCOME_INDEX.setIx(ix);
								cols = new Column[3];
								cols[0] = pe_ISN;
								cols[1] = pe_INCOME_INDEX;
								cols[2] = pe_ISN_INCOME_INDEX;
							} else {
								cols = new Column[2];
								cols[0] = pe_ISN;
								cols[1] = pe_INCOME_INDEX;
							}

							Table extraRow = new Table(TargetNameTranslator
									.getTranslator()
									.getTableName(pe_tableName),
									this.gbaseTableName, cols, false, false,
									false, true, this.bToLower,
									this.bUnderScore,
									Table.RowAttribute.IF_NOT_EXIST_ADD);

							extraRow.setSqlData(this.sqlData);
							extraRow.setEvent(this.gTrans, this.gEvent,
									this.gsOp);
							this.gPt.addRow(extraRow);
						}
					}

					// The _IX2 column is named from the field, so two MU fields in one group get
					// separate index columns.
					String ixName = TargetNameTranslator.getTranslator()
							.getColumnName(stname.toString(), name + "_IX2");
					Column ixColumn = new Column(ixName, "integer", Define.lenIndex, 0,
							false, false, null, null, null, 0, this.sqlData);

					if (Define.isDMLCommand(this.gsOp)) {
						ixColumn.setValue(sIx2, sIx2, -1);
						ixColumn.setIx(ix2);
					}

					String stable = TargetNameTranslator.getTranslator()
							.getTableName(new String(stname.toString()));
					Column[] cols;
					

					// Column order differs by key mode: [ISN, index, value, ix2] for keyless
					// tables and [dependent key, value, ix2] otherwise.
					if (TargetNameTranslator.getTranslator().hasNoKey(stname.toString())) {
						cols = new Column[4];
						cols[0] = isnColumn;
						cols[1] = keycolumn;
						cols[2] = column;
						cols[3] = ixColumn;
					} else {
						cols = new Column[3];
						cols[0] = keycolumn;
						cols[1] = column;
						cols[2] = ixColumn;
					}

					String parentTableName = TargetNameTranslator.getTranslator().getTableName(muPeBaseTableName);

					Table table = new Table(stable, parentTableName,
							cols, false, false, false, true, this.bToLower,
							this.bUnderScore, this.bContainsCompositeKeys);

					table.setSqlData(this.sqlData);
					table.setEvent(this.gTrans, this.gEvent, this.gsOp);
					this.gMuPeList.add(table);

					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: constructMuPeColumn inserts "
								+ stable);
					}
				}
			}
		} catch (Exception ex) {
			// Errors are logged with cause and stack, then rethrown unchanged to the caller.
			logger.error(MessageManager.getMessage("System.Cause", new Object[]{ex.getMessage()}));
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
			throw ex;
		}
		bReturn = true;

		return bReturn;
	}

	/**
	 * Collects PE field values into per-group, per-occurrence column lists in gPt, then has gPt
	 * build the PE tables. MU fields that carry a group name are counted here too, so their PE row
	 * exists and gets its key columns. Their values are left for constructMuPeColumn.
	 */
	private boolean constructPeColumn() throws Exception {
		FieldAttribute[] fs = this.gEvent.getField().toArray(new FieldAttribute[0]);
		int totalCount = 0;
		boolean bPE = false;
		boolean bMUPE = false;

		ArrayList<Column> columnList = null;
		boolean bReturn = false;
		try {
			for (FieldAttribute fieldAtt : fs) {
				String att = fieldAtt.getAtt();
				String gname = fieldAtt.getGname();
				String key = fieldAtt.getKey();
				String name = fieldAtt.getName();
				String sIx = fieldAtt.getIx();
				String bi = fieldAtt.getBi();
				String ai = fieldAtt.getAi();

				if ((att != null) && (att.equalsIgnoreCase("pe"))) {
					bPE = true;
				} else {
					bPE = false;
				}

				if ((att != null) && (att.equalsIgnoreCase("mu"))
						&& (gname != null)) {
					bMUPE = true;
					// 2.3 compatibility mode has no MU-under-PE tables, so such a field aborts the
					// whole event.
					if (this.gbCompatible23) {
						throw new Exception("2.3 Compatible Mode But There are MU on the PE Table");
					}
				} else {
					bMUPE = false;
				}
				
				if ((bPE) || (bMUPE)) {
					Column column = null;

					if (name == null) {
						throw new Exception("Column name is null");
					}

					if ((key != null) && (key.equalsIgnoreCase("pk"))) {
						throw new Exception("PE Field Can not be a Primary Key");
					}

					if (gname == null) {
						throw new Exception("PE Field does not have Group Name");
					}

					// A DML event must give each PE field its occurrence index. For other ops, "1"
					// is assumed.
					if (sIx == null) {
						if (Define.isDMLCommand(this.gsOp)) {
							throw new Exception("PE field does not have IX value");
						}
						sIx = "1";
					}

					int ix = 0;
					try {
						ix = Integer.parseInt(sIx);
					} catch (Exception exx) {
						throw new Exception("PE field invalid ix value");
					}

					// With keep-empty-value on, empty fields still create or join a PE row.
					if ((!this.gbKeepEmptyValue)) {
						if (Define.isDMLCommand(this.gsOp))
							if (this.gsOp.compareTo("Update") == 0) {
								if (((ai == null) || (ai.length() == 0))
										&& ((bi == null) || (bi.length() == 0))) {
									continue;
								}
							} else if ((ai == null) || (ai.length() == 0)) {
								continue;
							}
					}

					totalCount++;
					// A list returned here means this occurrence already has its key columns. Only
					// a newly created list gets them added below.
					columnList = this.gPt.getIxTableColumn(gname, ix, name);

					boolean firstTime = false;
					if (columnList != null) {
						firstTime = false;
						if (logger.isDebugEnabled()) {
							logger.debug("DEBUG: Insert first PE '" + gname
									+ "', '" + name + "'");
						}
					} else {
						columnList = new ArrayList<Column>();
						this.gPt.insertTableLayout(gname, ix, columnList);
						firstTime = true;
						if (logger.isDebugEnabled()) {
							logger.debug("DEBUG: Insert PE '" + gname + "', '"
									+ name + "'");
						}
					}

					String baseTableName = this.gbaseTableName + "_" + gname;
					if (firstTime) {
						// The foreign key back to the base table is left out when keys are
						// composite.
						if (!this.bContainsCompositeKeys) {
							String keyName = TargetNameTranslator.getTranslator()
									.getColumnName(baseTableName, this.gkeyColumnName);
							Column keycolumn = new Column(
									keyName, 
									this.gkeyColumnType,
									this.gkeyColumnLen, 
									0, 
									false, 
									true,
									this.gbaseTableName, 
									keyName, 
									this.gkeyColumnType,
									this.gkeyColumnLen,
									this.sqlData);
	
							if (Define.isDMLCommand(this.gsOp)) {
								keycolumn.setValue(this.gkeyColumnBi, this.gkeyColumnAi, -1);
							}
							keycolumn.setKey("ky");
							columnList.add(keycolumn);
						}
						String peColumnName = TargetNameTranslator.getTranslator().getColumnName(baseTableName, gname + "_INDEX");
						String peColumnType = "integer";
						int peColumnLeng = Define.lenIndex;

						Column indexcolumn = new Column(peColumnName,
								peColumnType, peColumnLeng, 0, false, false,
								this.gbaseTableName, null, null, 0, this.sqlData);
						indexcolumn.setUsePEIndex(true);

						if (Define.isDMLCommand(this.gsOp)) {
							indexcolumn.setValue(sIx, sIx, -1);
							indexcolumn.setIx(ix);
						}
						columnList.add(indexcolumn);

						// The dependent unique key "<rawKey>_<group>_INDEX", valued "<key>_<ix>",
						// is what constructMuPeColumn later looks up as the parent reference.
						if (!this.gbCompatible23 && !this.bContainsCompositeKeys && !TargetNameTranslator.getTranslator().hasNoKey(baseTableName)) {
							StringBuilder n = new StringBuilder();
							// the key is dependent, so it is a String
							String muPeColumnType = "String";
							int muPeColumnLeng = this.gkeyColumnLen + 3 + 2;

							if (!this.bContainsCompositeKeys) {
								n.append(this.gkeyColumnNameRaw).append("_").append(gname).append("_INDEX");
							} else {
								n.append(gname).append("_INDEX");
								muPeColumnType = "integer";
								muPeColumnLeng = 3;
							}

							Column keyIndexcolumn = new Column(
									TargetNameTranslator.getTranslator().getColumnName(baseTableName, n.toString()), 
									muPeColumnType,
									muPeColumnLeng, 
									0, 
									true, 
									false, 
									null, 
									null, 
									null,
									0, 
									this.sqlData);
							
							if (Define.isDMLCommand(this.gsOp)) {
								StringBuilder value = new StringBuilder();
								
								if (!this.bContainsCompositeKeys) 
									value.append(this.gkeyColumnAi).append("_");
								value.append(sIx);
								
								keyIndexcolumn.setValue(value.toString(),
										value.toString(), -1);
								keyIndexcolumn.setIx(ix);
								// The "uk" marker and the value are set only for DML. Otherwise
								// the column carries only its layout.
								keyIndexcolumn.setKey("uk");
							}
							columnList.add(keyIndexcolumn);
						}
					}

					// MU-under-PE fields stop here. Their values belong to the MU-under-PE table,
					// not the PE row.
					if (!bMUPE) {
						String sl = fieldAtt.getLen();
						String sp = fieldAtt.getPrc();
						String ty = fieldAtt.getFmt();
						int l = 0;
						int p = 0;
						if (sl != null) {
							l = Integer.parseInt(sl);
						}

						if (sp != null) {
							p = Integer.parseInt(sp);
						}

						column = new Column(TargetNameTranslator.getTranslator().getColumnName(baseTableName, name), 
								ty, 
								l, 
								p,
								false, 
								false, 
								null, 
								null, 
								null, 
								0, 
								this.sqlData);
						column.setKey(fieldAtt.getKey());
						if (Define.isDMLCommand(this.gsOp)) {
							column.setValue(bi, ai, -1);
						}
						column.setKey(fieldAtt.getKey());
						columnList.add(column);
					}
				}
			}

			// Tables are built only when at least one PE value was kept. Otherwise gPt is left
			// without a constructTableList call for this event.
			if (totalCount > 0) {
				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: PE has " + totalCount + " data");
				}

				this.gPt.constructTableList(this.gbaseTableName, this.gTrans,
						this.gEvent, this.gsOp, this.gbUpdateToInsert, this.bToLower,
						this.bUnderScore, this.bContainsCompositeKeys);
			} else if (logger.isDebugEnabled()) {
				logger.debug("DEBUG: PE has empty column");
			}
		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("System.Stack", 
					new Object[]{Define.stackTraceToString(ex)}));
			throw ex;
		}

		bReturn = true;
		return bReturn;
	}

	/**
	 * One table per MU field without a group name, named base_field. Errors are logged and
	 * rethrown, as in the PE builders; otherwise true is returned.
	 */
	private boolean constructMuColumn() throws Exception {
		FieldAttribute[] fs = this.gEvent.getField().toArray(new FieldAttribute[0]);
		try {
			for (FieldAttribute fieldAtt : fs) {
				String att = fieldAtt.getAtt();
				String gname = fieldAtt.getGname();
				if ((att != null) && (att.equalsIgnoreCase("mu"))
						&& (gname == null)) {
					String key = fieldAtt.getKey();
					Column column = null;
					String name = fieldAtt.getName();
					if (name == null) {
						throw new Exception("MU field name is null");
					}

					if ((key != null) && (key.equalsIgnoreCase("pk"))) {
						throw new Exception("MU Field can not be Primary Key");
					}

					String bi = fieldAtt.getBi();
					String ai = fieldAtt.getAi();

					// The skip rule on empty images matches the MU-under-PE pass: both images
					// empty for Update, an empty after image for other DML ops.
					if (Define.isDMLCommand(this.gsOp)) {
						if (this.gsOp.compareTo("Update") == 0) {
							if (((ai == null) || (ai.length() == 0))
									&& ((bi == null) || (bi.length() == 0))) {
								continue;
							}
						} else if ((ai == null) || (ai.length() == 0)) {
							continue;
						}
					}

					String sIx = fieldAtt.getIx();
					boolean bIx = false;
					int ix = 0;
					// An empty ix is treated as absent, not parsed. The occurrence column then
					// stays without a value.
					if ((sIx != null) && (sIx.length() > 0)) {
						bIx = true;
						try {
							ix = Integer.parseInt(sIx);
						} catch (Exception exx) {
							throw new Exception("MU field ix value is invalie");
						}
					}

					StringBuilder stname = new StringBuilder(this.gbaseTableName);
					stname.append("_").append(name);

					String subtableName = stname.toString();
					Column keycolumn = null;
					
					if (!this.bContainsCompositeKeys) { 
						keycolumn = new Column( TargetNameTranslator.getTranslator().getColumnName(
														stname.toString(), 
														this.gkeyColumnName), 
												this.gkeyColumnType,
												this.gkeyColumnLen,
												0, 
												false, 
												true, 
												this.gbaseTableName, 
												this.gkeyColumnName, 
												this.gkeyColumnType,  
												this.gkeyColumnLen, 
												this.sqlData);

						if (Define.isDMLCommand(this.gsOp)) {
							keycolumn.setValue(this.gkeyColumnBi, this.gkeyColumnAi, -1);
						}
						keycolumn.setKey("ky");
					}
					String sl = fieldAtt.getLen();
					String sp = fieldAtt.getPrc();
					String ty = fieldAtt.getFmt();
					int l = 0;
					int p = 0;
					if (sl != null) {
						l = Integer.parseInt(sl);
					}

					if (sp != null) {
						p = Integer.parseInt(sp);
					}

					column = new Column(TargetNameTranslator.getTranslator().getColumnName(subtableName, name), 
							ty, 
							l, 
							p, 
							false,
							false, 
							this.gbaseTableName, 
							null, 
							null, 
							0,
							this.sqlData);
					column.setAccessKey(false);
					column.setKey(fieldAtt.getKey());
					if (Define.isDMLCommand(this.gsOp)) {
						column.setValue(bi, ai, -1);
					}

					Column ixColumn = null;
					// The _IX occurrence column exists only in MU-occurrence mode. Its value is
					// set only when an index was supplied and the op is DML.
					if (this.gbMUoccurrence) {
						String indexName = TargetNameTranslator.getTranslator().getColumnName(subtableName, name + "_IX");
						ixColumn = new Column(indexName, 
								"integer", 
								Define.lenIndex, 
								0, 
								false, 
								false, 
								null, 
								null, 
								null, 
								0,
								this.sqlData);
						if ((bIx) && (Define.isDMLCommand(this.gsOp))) {
							ixColumn.setValue(sIx, sIx, -1);
							ixColumn.setIx(ix);
						}
					}
					String stable = TargetNameTranslator.getTranslator().getTableName(subtableName);
					Column[] cols;
					

					// Column order is [key, value, ix] or [key, value] when the foreign key
					// exists, and [value, ix] or [value] with composite keys.
					if (keycolumn != null) {
						if (this.gbMUoccurrence) {
							cols = new Column[3];
							cols[2] = ixColumn;
						} else {
							cols = new Column[2];
						}
						
						cols[0] = keycolumn;
						cols[1] = column;
					} else {
						if (this.gbMUoccurrence) {
							cols = new Column[2];
							cols[1] = ixColumn;
						} else {
							cols = new Column[1];
						}
						cols[0] = column;
					}

					Table table = new Table(stable, 
							this.gbaseTableName, 
							cols, false, false, true, false, 
							this.bToLower, this.bUnderScore, this.bContainsCompositeKeys);

					table.setSqlData(this.sqlData);
					table.setEvent(this.gTrans, this.gEvent, this.gsOp);

					this.gtableList.add(table);
				}
			}
		} catch (Exception ex) {
			logger.error(ex.getMessage());
			logger.error(MessageManager.getMessage("System.Stack", 
					new Object[]{Define.stackTraceToString(ex)}));
			throw ex;
		}

		return true;
	}

	public boolean constructTableArray() throws Exception {
		boolean bReturn = false;
		bReturn = internalConstruct();

		return bReturn;
	}

	/**
	 * Order matters here. constructPkColumn sets the base table name and key fields that every
	 * later step reads. gcolumnList must exist before constructPkColumn2 appends to it. The base
	 * table is placed first in gtableList before any child tables are appended.
	 */
	private boolean internalConstruct() throws Exception {
		if ((this.gTrans == null) || (this.gEvent == null)) {
			return false;
		}

		Column[] column = constructPkColumn();
		// Only a null array is rejected here. An empty key array still lets construction continue.
		if (column == null) {
			throw new Exception("Can not locate Primary Key");
		}

		this.gcolumnList = new ArrayList<Column>();
		for (int i = 0; i < column.length; i++) {
			this.gcolumnList.add(column[i]);
		}

		if (!constructPkColumn2()) {
			return false;
		}

		int size = this.gcolumnList.size();
		Column[] cols = new Column[size];
		this.gcolumnList.toArray(cols);
		this.gcolumnList = null;

		Table table = new Table(this.gbaseTableName, null, cols, true, false, false, false, 
				this.bToLower, this.bUnderScore, this.bContainsCompositeKeys);
		table.setSqlData(this.sqlData);
		table.setEvent(this.gTrans, this.gEvent, this.gsOp);

		this.gtableList = new ArrayList<Table>();
		this.gtableList.add(table);

		// Child table passes run only when the caller flagged PE, MU or MU-under-PE content.
		// Otherwise only the base table is produced.
		if ((this.gbHasPE) || (this.gbHasMU) || (this.gbHasMUPE)) {
			return constructAllPeMuColumn();
		}

		return true;
	}

	public boolean isResend() {
		return this.gresend;
	}
}
