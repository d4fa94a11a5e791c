/*
 * Tests how ReptorSQLDataUtil, taken from a ReptorSQLData, writes column names and values into SQL
 * text, and how TableArray handles an mu field without a name. target records column info for a
 * table T with two columns, plus a database type, into a temporary folder. It then installs a
 * check-mode TestHandler in the static ARTServletSource.testHandler, so that a new ReptorSQLData
 * reads that recorded information. clear removes the handler after each test.
 */
package com.zallador.ada.reptor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.sql.Types;
import java.util.Hashtable;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.zallador.ada.reptor.config.DatabaseResourceConfig;
import com.zallador.ada.reptor.jaxb.Event;
import com.zallador.ada.reptor.jaxb.FieldAttribute;
import com.zallador.ada.reptor.jaxb.TransactionPart;
import com.zallador.ada.reptor.rdbms.DbInfoColumn;
import com.zallador.ada.reptor.servlets.ARTServletSource;
import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.TestHandler;

public class ReptorSQLDataUtilTest {

	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	/** A target in the project's check mode: its column info and type come from recorded files. */
	private ReptorSQLDataUtil target(int dbType, boolean userDefineEmptyValue) throws Exception {
		String path = dir.newFolder().getPath();
		Hashtable<String, DbInfoColumn> columns = new Hashtable<String, DbInfoColumn>();
		columns.put("NAME", column(Types.VARCHAR));
		columns.put("AMOUNT", column(Types.DECIMAL));
		Hashtable<String, Hashtable<String, DbInfoColumn>> info = new Hashtable<String, Hashtable<String, DbInfoColumn>>();
		info.put("T", columns);
		// The record-mode handler writes the column info and the database type into the folder,
		// and the check-mode handler installed next reads from the same folder.
		TestHandler recorder = new TestHandler(path, TestHandler.MODE_RECORD);
		recorder.writeDbInfo(info);
		recorder.setDbType(dbType);
		ARTServletSource.testHandler = new TestHandler(path, TestHandler.MODE_CHECK);
		DatabaseResourceConfig config = new DatabaseResourceConfig();
		// The flag is stored as the string "true" or "false".
		config.DbUserDefineEmptyValue = String.valueOf(userDefineEmptyValue);
		return new ReptorSQLData("T", config, null).sqlDataUtil;
	}

	private static DbInfoColumn column(int type) {
		DbInfoColumn c = new DbInfoColumn();
		c.setDataType(type);
		return c;
	}

	@After
	public void clear() {
		ARTServletSource.testHandler = null;
	}

	private static String insert(ReptorSQLDataUtil util, String name, String amount) {
		StringBuilder sb = new StringBuilder();
		util.appendName(sb, "NAME").append(", ");
		util.appendName(sb, "AMOUNT").append(" VALUES ");
		// appendValue gets the table and the column so it can look up the column type: NAME is
		// VARCHAR and AMOUNT is DECIMAL.
		util.appendValue(sb, name, "T", "NAME").append(", ");
		return util.appendValue(sb, amount, "T", "AMOUNT").toString();
	}

	@Test
	public void postgresqlQuotesNamesWithDoubleQuotes() throws Exception {
		ReptorSQLDataUtil util = target(Define.DB_TYPE_POSTGRESQL, false);
		// A quote inside text is doubled and the DECIMAL value is written bare. With the
		// empty-value flag false, both a null name and an empty amount become NULL.
		assertEquals("\"NAME\", \"AMOUNT\" VALUES 'O''Neil', 12.50", insert(util, "O'Neil", "12.50"));
		assertEquals("\"NAME\", \"AMOUNT\" VALUES NULL, NULL", insert(util, null, ""));
	}

	@Test
	public void mysqlQuotesNamesWithBackticksAndKeepsEmptyNumberAsZero() throws Exception {
		ReptorSQLDataUtil util = target(Define.DB_TYPE_MYSQL, true);
		// With the flag true, an empty DECIMAL becomes 0, while a null name is still NULL.
		assertEquals("`NAME`, `AMOUNT` VALUES 'O''Neil', 0", insert(util, "O'Neil", ""));
		assertEquals("`NAME`, `AMOUNT` VALUES NULL, 7", insert(util, null, "7"));
	}

	private static FieldAttribute field(String name, String att, String ai, String ix) {
		FieldAttribute f = new FieldAttribute();
		f.setName(name);
		f.setAtt(att);
		f.setAi(ai);
		f.setIx(ix);
		// A field without att is marked as the primary key.
		f.setKey(att == null ? "pk" : null);
		return f;
	}

	@Test
	public void muFieldWithoutANameFailsTheEventInsteadOfDroppingTheLaterMuTables() throws Exception {
		// Called only to install the check-mode handler for T; the returned util is not needed.
		target(Define.DB_TYPE_POSTGRESQL, false);
		TransactionPart trans = new TransactionPart();
		trans.setSub("");
		Event event = new Event();
		event.setOp("Insert");
		event.setFile("T");
		event.setISN("1");
		event.getField().add(field("ID", null, "1", null));
		// An mu occurrence with a null name, placed before a named mu field.
		event.getField().add(field(null, "mu", "ENG", "1"));
		event.getField().add(field("LANG", "mu", "FRE", "1"));
		TableArray tables = new TableArray(new ReptorSQLData("T", new DatabaseResourceConfig(), null));
		tables.insertEvent(trans, event, true, false, true, false, true, false, false, false);
		// The whole event fails, because constructTableArray throws with exactly this message.
		assertEquals("MU field name is null", assertThrows(Exception.class, tables::constructTableArray).getMessage());
	}
}
