/*
 * Builds SQL INSERT text for a set of table rows and can guard each insert with an existence check
 * on the target row. getSQLInsert walks the tables and calls getSQLInsertCore for each one. That
 * method either emits a plain insert through getSQLInsertCore2 or goes through notExistThenInsert.
 * On SQL Server the check is written into the statement as IF NOT EXISTS. On other databases it is
 * run at build time, and the insert is dropped when the row is already there. One StringBuilder
 * field is reused for every table within a call.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.config.TableMetricsConfig;
import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReptorSQLDataInsert {

	private static final Logger logger = LogManager.getLogger(ReptorSQLDataInsert.class);
	private ReptorSQLData sqlData = null;
	/**
	 * Scratch buffer shared by the getSQLInsert calls on this instance; it is cleared for each
	 * table, and a String copy is stored, so earlier entries are not affected.
	 */
	private StringBuilder sCmds = null;
	
	public ReptorSQLDataInsert (ReptorSQLData data) {
		this.sqlData = data;
	}
	
	/**
	 * Wraps the insert in a server-side guard. For example, "IF ( NOT EXISTS ( Select * FROM t
	 * WHERE id = 5<end> ) ) Insert INTO t ...", where cmd already carries sqlData.end inside the
	 * parentheses.
	 */
	private StringBuilder insertWithIfElse (StringBuilder sb, StringBuilder cmd, Table row) throws Exception {
		
		sb.append("IF ( NOT EXISTS ( "). append(cmd);
		sb.append(" ) ) ");
		getSQLInsertCore2(sb, row);
		return sb;
	}
	
	/**
	 * Client-side variant: it may query the target database now, and it appends nothing when the
	 * row is found.
	 */
	private StringBuilder insertWithoutIfElse (StringBuilder sb, StringBuilder cmd, Table row) throws Exception {
		
		// When dbMetrics.bfakeIUD is set, the existence query is skipped and the insert is always
		// emitted.
		if ((sqlData.dbMetrics != null) && sqlData.dbMetrics.bfakeIUD)
			return getSQLInsertCore2(sb, row);
		
		// With bDeleteBeforeInsert set, the row is assumed gone (ReptorSQLDataPopulate queues
		// deletes ahead of the inserts), so no query is run; otherwise a found row leaves sb
		// unchanged.
		if ((!sqlData.bDeleteBeforeInsert) && existInsertRow(cmd)) {
			return sb;
		}
		
		return getSQLInsertCore2(sb, row);		
	}

	private boolean existInsertRow (StringBuilder cmd) throws Exception {
		
		return sqlData.sqlC5Urbs.runDBIfExist(cmd.toString());		
	}
	
	/**
	 * Produces "Select * FROM <table>", the WHERE clause from getSQLInsertWhere, then sqlData.end.
	 */
	private StringBuilder getCmdSQLInsertExist (Table row) throws Exception {
		
		StringBuilder cmd = new StringBuilder();
		cmd.append("Select").append(" * FROM ");
		cmd = sqlData.sqlDataUtil.appendName(cmd, row.getName());
		cmd = getSQLInsertWhere (cmd, row);
		cmd.append(sqlData.end);
		return cmd;
	}
	
	/**
	 * Chooses the columns that identify the row. For a base table these are primary-key columns
	 * only. Otherwise a column that is neither foreign key nor "ck" key counts when getIx() is not
	 * -1, or when it has a value and the table is not a PE table; foreign-key and "ck" columns
	 * with a value always count. If no column qualifies, no WHERE is added.
	 */
	private StringBuilder getSQLInsertWhere (StringBuilder cmd, Table row) throws Exception {
		
		boolean first = true;
		Column[] cols = row.getColumns();
		
		for (int i = 0; i < cols.length; i++) {
			
			boolean selected = false;
			String ai = cols[i].getAi();
			if (row.isBaseTable()) {
				if (cols[i].hasPrimaryKey()) {
					if ((ai != null))
						selected = true;
				}
			} else if ((!cols[i].hasForeignKey() && (cols[i].getKey() == null || !cols[i].getKey().equalsIgnoreCase("ck"))) || ai == null) {
				if (cols[i].getIx() != -1)			
					selected = true;
				else if (ai != null) {
					if (!row.isPeTable())
						selected = true;
				}
			} else
				// foreign or composite key column with a value
				selected = true;

			// Only columns with a non-empty after-image value are written. Example: pk id with ai
			// "5" gives " WHERE id = 5", with quoting left to appendName/appendValue.
			if ((selected) && (ai != null) && (ai.length()>0)) {
				
				if (first) {
					cmd.append(" WHERE ");
					first = false;
				} else {
					cmd.append(" AND ");
				}
				String tableName = row.getName();
				String name = cols[i].getName();
				cmd = sqlData.sqlDataUtil.appendName(cmd, name);
				cmd.append(" = ");
				cmd = sqlData.sqlDataUtil.appendValue(cmd, ai, tableName, name);
			}
		}
		logger.debug("DEBUG:getSQLInsertWhere: "+cmd.toString());
		return cmd;
		
	}
	
	/**
	 * cmd is built even on SQL Server, where it is embedded in the statement rather than executed.
	 */
	public StringBuilder notExistThenInsert (StringBuilder sb, Table row) throws Exception {
		
		StringBuilder cmd = getCmdSQLInsertExist(row);
		
		switch (sqlData.DB_TYPE) {
			
			// database type that supports IF NOT EXISTS in the statement
			case Define.DB_TYPE_SQLSERVER:
				insertWithIfElse (sb, cmd, row);
				break;
				
			default:
				insertWithoutIfElse (sb, cmd, row);
		}
		
		return sb;			
	}
	
	/**
	 * On SQL Server every row goes through the existence guard, whatever its attribute; elsewhere
	 * only IF_NOT_EXIST_ADD rows do.
	 */
	public StringBuilder getSQLInsertCore (StringBuilder sb, Table row) throws Exception {
		
		Table.RowAttribute attribute = row.getAttribute();
		
		if (attribute == Table.RowAttribute.IF_NOT_EXIST_ADD
				|| sqlData.DB_TYPE == Define.DB_TYPE_SQLSERVER) {
			return notExistThenInsert(sb, row);
		}
		else return getSQLInsertCore2 (sb, row);		
	}
	
	/**
	 * Writes "Insert INTO t (a, b) VALUES (va ,vb)" plus sqlData.end, with names and values in the
	 * same column order.
	 */
	private StringBuilder getSQLInsertCore2 (StringBuilder sb, Table row) throws Exception {
		
		sb.append("Insert").append(" INTO ");
		boolean first = true;
		String table = row.getName();
		Column[] cols = row.getColumns();
		
		sb = sqlData.sqlDataUtil.appendName(sb, table);
		
		for (int i = 0; i < cols.length; i++) {
			String name = cols[i].getName();
			if (first) {
				first = false;
				sb.append(" ("); 
			} else
				sb.append(", ");
			sb = sqlData.sqlDataUtil.appendName(sb, name);
		}
		sb.append(") VALUES").append(" (");
		
		first = true;
		for (int i = 0; i < cols.length; i++) {
			String v = cols[i].getAi();
			String colName = cols[i].getName();
			if (first) {
				first = false;
			}
			else {
				sb.append(" ,");
			}
			sb = sqlData.sqlDataUtil.appendValue(sb, v, table, colName);		
		}		
		sb.append(")").append(sqlData.end);

		return sb;
	}
	
	/**
	 * A null list starts a new transaction id; a list passed in (from ReptorSQLDataPopulate) keeps
	 * its id and its earlier delete commands ahead of the inserts.
	 */
	public String[] getSQLInsert (ArrayList<String> list, Table[] tbls, String targetName) throws Exception {
		
		if (list == null) {
			list = new ArrayList<String>();
			Define.setCurrentTransactionId(Define.IncArtTransactionId());
		}
		
		ReptorSQLDataCreateCompositeKey ckTable = new ReptorSQLDataCreateCompositeKey(this.sqlData);
		// Composite keys are copied into subtables before any WHERE is built, because "ck" columns
		// take part in the row match.
		if (ckTable.isCompositeKeyUsed(tbls))
			ckTable.copyCompositeKeysToSubtables(tbls);		
				
		for (int index = 0; index < tbls.length; index++) {
			
			Table table = tbls[index];
			if (sCmds != null)	this.sCmds.setLength(0);
			else				sCmds = new StringBuilder(512);
			
			// When insertWithoutIfElse skips a row, sCmds stays empty and an empty string is
			// added, though the insert is still counted in the metric.
			sCmds = getSQLInsertCore (sCmds, table);
			TableMetricsConfig metric = ReptorSQLData.getTableMetric(targetName, table.getName());
			metric.incInserts();
			list.add(sCmds.toString());
		}		
		
		// In batch mode a trailing "#" entry follows all commands.
		if (sqlData.isBatch() )
			list.add("#");
		
		String[] cmds = new String[list.size()];
		list.toArray(cmds);
		return cmds;
	}
}
