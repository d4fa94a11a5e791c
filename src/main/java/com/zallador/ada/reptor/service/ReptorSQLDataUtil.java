package com.zallador.ada.reptor.service;

import java.sql.Types;

import com.zallador.ada.reptor.jaxb.Event;
import com.zallador.ada.reptor.jaxb.TransactionPart;
import com.zallador.ada.reptor.rdbms.DbInfo;
import com.zallador.ada.reptor.rdbms.DbInfoColumn;
import com.zallador.ada.reptor.util.Define;

/**
 * Helpers that write identifiers and values into the SQL text built for the target database.
 */
public class ReptorSQLDataUtil {

	private final ReptorSQLData sqlData;

	public ReptorSQLDataUtil(ReptorSQLData sqlData) {
		this.sqlData = sqlData;
	}

	/**
	 * Appends name as a quoted identifier: `name` for MySQL, "name" for every other target.
	 */
	public StringBuilder appendName(StringBuilder sb, String name) {
		char quote = sqlData.DB_TYPE == Define.DB_TYPE_MYSQL ? '`' : '"';
		return sb.append(quote).append(name).append(quote);
	}

	/**
	 * Appends value as an SQL literal of the column's type. Numbers stay unquoted unless DbUseQuote
	 * is set; an empty number is 0 when user-defined empty values are kept and the type's
	 * null setting is off, NULL otherwise. Character, date and time values are quoted.
	 */
	public StringBuilder appendValue(StringBuilder sb, String value, String table, String column) {
		if (value == null) {
			return sb.append("NULL");
		}
		DbInfo dbInfo = sqlData.getDbinfo();
		DbInfoColumn info = dbInfo == null ? null : dbInfo.getColumnInfo(table, column);
		int type = info == null ? Types.VARCHAR : info.getDataType();
		String literal = value;
		boolean quote = sqlData.bQuoteString;
		switch (type) {
		case Types.INTEGER:
		case Types.DECIMAL:
		case Types.FLOAT:
			if (value.length() == 0) {
				boolean nullForType = type == Types.FLOAT ? sqlData.bNullForTypeFloat : sqlData.bNullForTypeDecimal;
				if (!sqlData.bUserDefineEmptyValue || nullForType) {
					return sb.append("NULL");
				}
				literal = "0";
			}
			break;
		case Types.DATE:
		case Types.TIME:
			if (value.length() == 0) {
				return sb.append("NULL");
			}
			quote = true;
			break;
		default:
			quote = true;
			literal = value.replace("'", "''");
			if (sqlData.DB_TYPE == Define.DB_TYPE_MYSQL) {
				literal = literal.replace("\\", "\\\\");
			}
		}
		return quote ? sb.append('\'').append(literal).append('\'') : sb.append(literal);
	}

	/**
	 * Trims every entry of names in place and returns the array.
	 */
	public static String[] trimArray(String[] names) {
		for (int i = 0; i < names.length; i++) {
			names[i] = names[i].trim();
		}
		return names;
	}

	/**
	 * Debug text of the transaction part header and the event.
	 */
	public static String dumpTransEvent(TransactionPart trans, Event event) {
		StringBuilder sb = new StringBuilder();
		ReptorXmlTree.dumpTransactionPartHeader(sb, trans);
		ReptorXmlTree.dumpEvent(sb, event);
		ReptorXmlTree.dumpTransactionPartEnd(sb);
		return sb.toString();
	}
}
