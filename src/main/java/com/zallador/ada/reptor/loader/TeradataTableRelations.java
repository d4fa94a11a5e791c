/*
 * Holds one primary-key/foreign-key column pair inside one database and turns vectors of such
 * pairs into SQL text or debug log lines. Both create methods walk the vector in index order and
 * return one StringBuilder per relation in that same order, logging each at debug level. The
 * database name prefixes every table name they write. An empty vector gives an empty list, and a
 * null vector throws a NullPointerException at the size call.
 */
package com.zallador.ada.reptor.loader;

import java.util.ArrayList;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TeradataTableRelations {
	private static final Logger     logger  = LogManager.getLogger(TeradataTableRelations.class);
	/**
	 * The public fields are set only by the constructor here, but callers can change them before
	 * the SQL is built.
	 */
	public String                   sPKTable;
	public String                   sPKColumn;
	public String                   sFKTable;
	public String                   sFKColumn;
	public String                   sDb;

	public TeradataTableRelations(String $sDb,
			                      String $sPKTable,   String $sPKColumn,
			                      String $sFKTable,   String $sFKColumn) {
		
		sPKTable  = $sPKTable;
		sPKColumn = $sPKColumn;
		sFKTable  = $sFKTable;
		sFKColumn = $sFKColumn;
		sDb       = $sDb;
	}
	
	/**
	 * Logs only the four table and column names; the database name is not written.
	 */
	public static void dumpTableRelations(TeradataTableRelations $relations) {
		
		logger.debug("TeradataTableRelations.dump: PK Table  Name: " + $relations.sPKTable);
		logger.debug("TeradataTableRelations.dump: PK Column Name: " + $relations.sPKColumn);
		logger.debug("TeradataTableRelations.dump: FK Table  Name: " + $relations.sFKTable);
		logger.debug("TeradataTableRelations.dump: FK Column Name: " + $relations.sFKColumn);
	}
	
	public static void dumpTableRelationsVector(Vector<TeradataTableRelations> $vRelations){
		
		for (int i = 0; i < $vRelations.size(); i++){
			TeradataTableRelations tr = $vRelations.elementAt(i);
			dumpTableRelations(tr);
		}		
	}
	
	/**
	 * Each entry is one statement, so relation (db D, PK P.id, FK F.pid) gives "alter table D.F
	 * drop foreign key (pid) references D.P(id);".
	 */
	public static ArrayList<StringBuilder> createDropForeignKeys(Vector<TeradataTableRelations> $vRelations) {
		StringBuilder             sbDropForeign = null;
		ArrayList<StringBuilder>  oDrops        = new ArrayList<StringBuilder>();
		
		for (int i = 0; i < $vRelations.size(); i++){
			
			sbDropForeign = new StringBuilder();
			
			TeradataTableRelations tr = $vRelations.elementAt(i);
			
			sbDropForeign.append("alter table " + tr.sDb + ".");
			sbDropForeign.append(tr.sFKTable);
			sbDropForeign.append(" drop foreign key ");
			sbDropForeign.append("(").append(tr.sFKColumn).append(")");
			sbDropForeign.append(" references " + tr.sDb + ".");
			sbDropForeign.append(tr.sPKTable);
			sbDropForeign.append("(").append(tr.sPKColumn).append(");");
			
			oDrops.add(sbDropForeign);
	
			logger.debug("TeradataTableRelations.drop: " + sbDropForeign.toString());

		}
		
		return oDrops;

	}
	/**
	 * Each entry holds three CRLF-separated statements: drop the helper table D.X_0, add the
	 * foreign key, then drop D.X_0 again, where X is the possibly shortened FK table name.
	 */
	public static ArrayList<StringBuilder> createAddForeignKeys(Vector<TeradataTableRelations> $vRelations) {
		StringBuilder             sbDropForeign = null;
		ArrayList<StringBuilder>  oDrops        = new ArrayList<StringBuilder>();
		
		for (int i = 0; i < $vRelations.size(); i++){
			sbDropForeign = new StringBuilder();
			TeradataTableRelations tr = $vRelations.elementAt(i);
			//
			// Drop any of the unused tables
			//
			String  sDropTable = null;
			
			// Names longer than 28 characters keep only their first 28 before "_0" is added, so a
			// 30-character name yields a 31-character helper name; a name of exactly 28 is kept
			// whole.
			if (tr.sFKTable.length() > 28) {
				sDropTable = tr.sFKTable.substring(0,28);
			} else {
				sDropTable = tr.sFKTable;
			}
			sbDropForeign.append("drop table " + tr.sDb + ".");
			sbDropForeign.append(sDropTable + "_0;").append("\r\n");
			sbDropForeign.append("alter table " + tr.sDb + ".");
			sbDropForeign.append(tr.sFKTable);
			sbDropForeign.append(" add foreign key ");
			sbDropForeign.append("(").append(tr.sFKColumn).append(")");
			sbDropForeign.append(" references " + tr.sDb + ".");
			sbDropForeign.append(tr.sPKTable);
			sbDropForeign.append("(").append(tr.sPKColumn).append(");").append("\r\n");
			sbDropForeign.append("drop table " + tr.sDb + ".");
			sbDropForeign.append(sDropTable + "_0;");
		
			oDrops.add(sbDropForeign);
		
			logger.debug("TeradataTableRelations.add: " + sbDropForeign.toString());

		}
		return oDrops;
		
	}

}
