/*
 * Generates the DDL for a base table and its subtables when the base table has composite-key
 * ("ck") columns. getCreateTableStatements takes the base table's ck columns, sorted by field
 * order number. For each table it either hands an existing table to the sync-DDL helper or builds
 * a CREATE TABLE whose column list, primary key, foreign key and references are driven by those ck
 * columns, followed by that table's index statements. copyCompositeKeysToSubtables pushes the ck
 * columns into every subtable's column array. isPEIndex picks the one PE-table column that joins
 * the ck columns in that table's primary key.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReptorSQLDataCreateCompositeKey extends ReptorSQLDataCreate {
    private static final Logger logger = LogManager.getLogger(ReptorSQLDataCreateCompositeKey.class);

	public ReptorSQLDataCreateCompositeKey(ReptorSQLData $sqlData) {
		super ($sqlData);
	}
	
	public boolean isCompositeKeyUsed(Table[] $tbls) {
		// Only the first table, the base table, is consulted; subtables are not checked.
		Table oBaseTable = $tbls[0];
		return oBaseTable.hasCompositeKeys();
	}
	
	public String[] getCreateTableStatements(Table [] $tbls) throws Exception {
		
		ArrayList<String> oList = new ArrayList<String>();
		ArrayList<String> oIndexs = null;
		Column[] oCompositeKeys = null;
		boolean bTableExist = false;
		StringBuilder sb = null;
		
		// Null when the base table has no ck columns; the value is passed unchanged to the column,
		// primary key and foreign key helpers below.
		oCompositeKeys = getCompositeKeyColumns($tbls);
		
		for ( int i=0 ; i < $tbls.length; i++ ) {
			String tableName = $tbls[i].getName();
			Column [] cols = $tbls[i].getColumns();

			try {
				// If this check throws, the table is treated as not existing.
				bTableExist = sqlData.sqlC5Urbs.runDBIfExist(selectSystemTable(tableName).toString());
			} catch (Exception ex) {
				bTableExist = false;
				ex.printStackTrace();
			}
			
			sb = new StringBuilder();
			
			// An existing table is not recreated: the sync-DDL helper, built on first need and
			// kept in the inherited field, appends whatever it derives for that table into oList,
			// and no index statements are added here for it.
			if ( bTableExist ) {
		  		if (syncDDL == null)
		  			syncDDL = new ReptorSQLDataCreateSyncDDL(this, sqlData, null);
				
		  		syncDDL.getSQLCreateSyncDDL($tbls[i], sb, oList);
				
			} else {
				sb.append("Create"). append( " TABLE " );
				sb = sqlData.sqlDataUtil.appendName(sb, tableName).append( " (" );
				oIndexs=null;
				
				// For MU and PE tables the ck columns from the base table open the column list,
				// ahead of the table's own columns.
				if ( $tbls[i].isMuTable() || $tbls[i].isPeTable() ) {
					addColumns( $tbls[i],  oCompositeKeys, sb , true);
					sb.append(", ");
				}
				
				// MuPe tables also take the ck columns ahead of their own columns.
				if ( $tbls[i].isMuPeTable() ) {
					addColumns( $tbls[i],  oCompositeKeys, sb , true);
					sb.append(", ");
				}
				
				// Own columns are ordered by field order number before they are written; only the
				// index statements returned for these own columns are kept, while any returned by
				// the ck calls above are dropped.
				cols = sortByFieldOrderNumber(cols);
				oIndexs = addColumns ($tbls[i], cols, sb);
	
				sb.append(", ");
				// Base table (index 0): the primary key is just the ck columns, e.g. ck A and B
				// give "PRIMARY KEY ( A, B )". Subtables: PE tables also get a primary key of the
				// ck columns plus their PE index column, and every subtable gets a FOREIGN KEY on
				// the ck columns with its REFERENCES clause.
				if ( i == 0 ) {
					sb.append( addPrimaryKeys( $tbls[i], oCompositeKeys ) );
				} else {
					
					if ( $tbls[i].isPeTable() ) {
						sb.append( addPrimaryKeys( $tbls[i], oCompositeKeys ) );
						sb.append(", ");
					}

					sb.append( addForeignKeys( $tbls[i], oCompositeKeys ) );
					sb.append( addReferences($tbls[i], oCompositeKeys, cols ) );
				}
				sb.append( " )" ).append(dbEnd);
				oList.add(sb.toString());
				logger.debug("DEBUG: Create Table Statement: " + sb.toString());
				
				// Index statements follow their CREATE TABLE in oList, so each runs after the
				// table it indexes exists.
				if ( oIndexs !=null ) {
					oList.addAll(oIndexs);
				}
			}
		}
		
		String sql[] = new String[oList.size()];
		oList.toArray(sql);
		
		for (int i=0; i<sql.length; i++) {
                    logger.debug("DEBUG: SQL DDL: "+ sql[i] );
		}
		return sql;
	}
	
	private ArrayList<String> addColumns(Table $table, Column[] $columns, StringBuilder $sb) {
		return addColumns($table, $columns, $sb,false);
	}
	
	/**
	 * Appends one comma-separated definition per kept column to $sb and returns the CREATE INDEX
	 * statements for "ky" columns, which the caller runs after the CREATE TABLE.
	 */
	private ArrayList<String> addColumns(Table $table, Column[] $columns, StringBuilder $sb, boolean primaryKey) {
		
		boolean first = true;
		boolean isSyncDDLCommand = false;
		StringBuilder sbIndex = null;
		ArrayList<String>  oIndexs = new ArrayList<String>();
		
		for( Column column : $columns ) {
			
			String name = TargetNameTranslator.getTranslator().getColumnName($table.getName(), column.getName());
			String type = column.getType();
			String key = column.getKey();
			int len = column.getLength();
			int pre = column.getPre();
			boolean isPrimaryKey = column.hasPrimaryKey();
			boolean hasForeignKey = column.hasForeignKey();
			boolean rs[] = new boolean[1]; 
			
			// In MU and PE tables, a column whose translated name equals its own foreign-key name
			// is not written here.
			if( ($table.isMuTable() || $table.isPeTable() ) && name.equals(column.getForeignKey()) ) {
				continue;
			}
			
			// A column with no type, length or precision has nothing to declare and is left out;
			// the first kept column gets no leading comma.
			if( type == null && len == 0 && pre == 0 ) {
				continue;
			}
			
			if( first == true ) {
				first = false;
			}
			else {
				$sb.append( "," );
			}
			
			$sb.append( " " );
			$sb = sqlData.sqlDataUtil.appendName($sb, name);

			insertType($sb, type, len, pre, isPrimaryKey, hasForeignKey, rs,isSyncDDLCommand );

			// ck columns are declared NOT NULL only on DB2 and Teradata; other databases get no
			// explicit constraint for them here.
			if( column.getKey() != null && column.getKey().equalsIgnoreCase("ck") ) {
				// Add NOT NULL constraint to column
				if ( sqlData.DB_TYPE == Define.DB_TYPE_DB2 || sqlData.DB_TYPE == Define.DB_TYPE_TERADATA)
					$sb.append( " NOT NULL " );
			}
			
			// The PE index column is part of the PE table's primary key (see addPrimaryKeys), so
			// it is also NOT NULL on DB2 and Teradata.
			if (isPEIndex($table, column)) {
				if ( sqlData.DB_TYPE == Define.DB_TYPE_DB2 || sqlData.DB_TYPE == Define.DB_TYPE_TERADATA)
					$sb.append( " NOT NULL " );
			}
			else {
				// Columns that are neither ck, pk nor the PE index are marked NULL explicitly only
				// on Sybase and Sybase ASE; a "pk" column gets neither NULL nor NOT NULL from this
				// method.
				if( (column.getKey() == null || ( column.getKey().equalsIgnoreCase("ck") == false &&  column.getKey().equalsIgnoreCase("pk") == false )) && isPEIndex($table, column) == false ) {
					// Add NULL to column if necessary
					if ( sqlData.DB_TYPE == Define.DB_TYPE_SYBASE || sqlData.DB_TYPE == Define.DB_TYPE_SYBASE_ASE ) {
						$sb.append( " NULL " );
					}
				}
			}
			
			/* 
			 * Add the appropriate INDEX for the current Column
			 * Creation of index should take place after table creation 
			 * it must be taken in separate list and pumped out to DB call
			 * as separate statements 
			 */
			sbIndex = new StringBuilder();
			try{
				// Only "ky" columns get an index. An empty statement adds nothing, and a failure
				// is only logged, so the column definition above stays and the table is still
				// created.
				if ( key != null && key.equalsIgnoreCase("ky") ) {
					getSQLCreateIndex($table.getName(), name, key, sbIndex);
					if( sbIndex.toString().length() == 0 ) {
						// No index statement to add
					}
					else
						oIndexs.add(sbIndex.toString());
				}
			}catch(Exception ex) {
                            logger.error(Define.stackTraceToString(ex));
			}
		}
		
		String sql[] = new String[oIndexs.size()];
		oIndexs.toArray(sql);
				
		for (int i=0; i<sql.length; i++) {
                    logger.debug("DEBUG: Index-> "+ sql[i] );
		}
		
		return oIndexs;
	}
	
	/**
	 * Names are translated against this table. Example: ck A and B in a PE table whose first
	 * column not keyed ck, pk or ky is X give "PRIMARY KEY ( A, B, X )"; a non-PE table gives
	 * "PRIMARY KEY ( A, B )".
	 */
	public StringBuilder addPrimaryKeys(Table $table, Column[] $cols){
		
		StringBuilder sb = new StringBuilder();
		sb.append( "PRIMARY KEY ( " );
		for( int i = 0; i < $cols.length; i++ ) {
			if( i > 0 ) {
				sb.append( ", " );
			}
			
			sb = sqlData.sqlDataUtil.appendName(sb, TargetNameTranslator.getTranslator().getColumnName($table.getName(), $cols[i].getName()));
		}
		
		
		// Check if a unique field can create a PRIMARY
		if( $table.isPeTable() ) {
			sb.append( ", " );
			
			// Same choice as isPEIndex: the first column whose key is absent or is not ck, pk or
			// ky becomes the extra key column.
			Column [] cols = $table.getColumns();
			for( int i=0; i<cols.length; i++ ) {
				Column indx = cols[i];
				String sKey = indx.getKey();
				if( sKey != null && (sKey.equalsIgnoreCase("ck") || sKey.equalsIgnoreCase("pk") || sKey.equalsIgnoreCase("ky")) )
					continue;
				
				sb = sqlData.sqlDataUtil.appendName(sb, TargetNameTranslator.getTranslator().getColumnName($table.getName(), indx.getName()));
				break;
			}
		}
		
		
		sb.append( " )" );
		return sb;
	}
	
	/**
	 * Lists the ck columns translated against this table. For a MuPe table, each column with a
	 * gname adds gname + "_INDEX" (e.g. "G" becomes "G_INDEX"), translated first against this
	 * table and then against the parent table.
	 */
	public StringBuilder addForeignKeys(Table $table, Column[] $cols){
		
		StringBuilder sb = new StringBuilder();
		sb.append( "FOREIGN KEY (" );

		for( int i = 0; i < $cols.length; i++ ) {
			if( i > 0 ) {
				sb.append( ", " );
			}
			
			// Quote the names for PET Table
			sb = sqlData.sqlDataUtil.appendName(sb, TargetNameTranslator.getTranslator().getColumnName($table.getName(), $cols[i].getName()));
		}
		
		if ( $table.isMuPeTable() ) {
			sb.append( ", " );
			Column [] oCols = $table.getColumns();
			boolean bFirstGName = true;
			for( int i=0; i<oCols.length; i++ ) {
				String sGName = oCols[i].getGname();
				if( sGName != null ) {
					if( bFirstGName == false )
						sb.append( ", " );
					bFirstGName = false;
					sGName = TargetNameTranslator.getTranslator().getColumnName($table.getName(), sGName + "_INDEX");
					
					sb = sqlData.sqlDataUtil.appendName(sb, TargetNameTranslator.getTranslator().getColumnName($table.getParentTableName(), sGName));
				}
			}
		}
		
		sb.append( ")" );
		return sb;
	}
	
	/**
	 * The referenced table is the foreign table of the first entry of $foreign, which the caller
	 * passes as the table's columns sorted by field order number. ck names are translated against
	 * that foreign table, and MuPe gname + "_INDEX" columns against the parent table.
	 */
	public StringBuilder addReferences(Table $table, Column[] $cols, Column[] $foreign){
		
		StringBuilder sb = new StringBuilder();
		String foreignTable = null;
		boolean bOnDelete = true;
		
		sb.append( " REFERENCES " );
		//Get the name of the foreignTable
		foreignTable = $foreign[0].getForeignTable();

		sb = sqlData.sqlDataUtil.appendName(sb, foreignTable);

		sb.append( " ( " );

		for( int i = 0; i < $cols.length; i++ ) {
			if( i > 0 ) {
				sb.append( ", " );
			}
			
			sb = sqlData.sqlDataUtil.appendName(sb, TargetNameTranslator.getTranslator().getColumnName(foreignTable, $cols[i].getName()));
		}
		
		if ( $table.isMuPeTable() ) {
			sb.append( ", " );
			Column [] oCols = $table.getColumns();
			boolean bFirstGName = true;
			for( int i=0; i<oCols.length; i++ ) {
				String sGName = oCols[i].getGname();
				if( sGName != null ) {
					if( bFirstGName == false )
						sb.append( ", " );
					bFirstGName = false;
					sGName = sGName + "_INDEX";
					sb = sqlData.sqlDataUtil.appendName(sb, TargetNameTranslator.getTranslator().getColumnName($table.getParentTableName(), sGName));
				}
			}
		}
		
		sb.append( ")" );
		
		// Sybase ASE and Teradata get no ON DELETE CASCADE; for those two types,
		// ReptorSQLDataDelete.getSQLDelete writes the child-row deletes itself.
		if ( sqlData.DB_TYPE == Define.DB_TYPE_SYBASE_ASE || sqlData.DB_TYPE == Define.DB_TYPE_TERADATA)
			bOnDelete = false;
		
		if( bOnDelete )
			sb.append( " ON DELETE CASCADE " );
		
		return sb;
	}
	
	/**
	 * Check if a table has CK columns and return the columns of it 
	 * @param $tbls
	 * @return the CK columns sorted by field order number, or null if there are none
	 */
	public Column [] getCompositeKeyColumns(Table[] $tbls) {
		boolean bResult = false;
		Table oBaseTable = $tbls[0];
		
		ArrayList<Column> oList = new ArrayList<Column>();
		Column[] oColumns = oBaseTable.getColumns();

		// Key matching ignores case, so "CK" and "ck" both count; only the base table's columns
		// are examined.
		for( Column oColumn : oColumns ) {
			if( oColumn.getKey() != null && oColumn.getKey().equalsIgnoreCase("ck") ) {
				bResult = true;
				oList.add(oColumn);
			}
		}
		
		if( bResult == false )
			return null;
		
		Column[] cks = new Column[oList.size()];
		oList.toArray(cks);
		cks = sortByFieldOrderNumber(cks);
		
		return cks;
	}
	
	/**
	 * Repeats a pairwise exchange pass until a pass makes no swap, sorting in place by the integer
	 * fon and returning the same array. A missing or empty fon counts as 999; a non-numeric fon
	 * makes parseInt throw. Example: fons "3", null, "1": the first pass swaps 3 with 1, then null
	 * with 3, giving "1", "3", null; the second pass changes nothing.
	 */
	public Column []  sortByFieldOrderNumber ( Column[] $cols ) {
		boolean bChanged = true;
		
		
		while( bChanged ) {
			bChanged = false;
			
			for( int ic1=0; ic1 < $cols.length; ic1++ ) {
				for( int ic2=ic1+1; ic2 < $cols.length; ic2++ ) {
					String sFon1 = $cols[ic1].getFon();
					String sFon2 = $cols[ic2].getFon();
					
					if( sFon1 == null || sFon1.length() == 0 )
						sFon1 = "999";
					if( sFon2 == null || sFon2.length() == 0 )
						sFon2 = "999";
					
					int iFon1 = Integer.parseInt(sFon1);
					int iFon2 = Integer.parseInt(sFon2);
					
					if( iFon1 > iFon2 ) {
						Column oCol1 = $cols[ic1];
						Column oCol2 = $cols[ic2];
						$cols[ic1] = oCol2;
						$cols[ic2] = oCol1;
						bChanged = true;
					}
				}
			}
		}
		
		return $cols;
	}
	
	public void copyCompositeKeysToSubtables(Table[] $tbls) {
		
		Column[] oCompositeKeys = null;
		
		// Precondition: the base table has at least one ck column, because oCompositeKeys is null
		// otherwise.
		oCompositeKeys = getCompositeKeyColumns($tbls);

		//Add CK columns to all Subtables
		for( int i=0; i < oCompositeKeys.length; i++ ) {
			 Column ckColumn = oCompositeKeys[i];
			 String sColumnName = ckColumn.getName();
			 
			 boolean bLocateInSubtable = false;
			 
			 // Subtables start at index 1. A subtable column with exactly the same untranslated
			 // name is re-keyed "ck"; otherwise the subtable's array is replaced by one a slot
			 // longer with the ck column at the end.
			 for( int t=1; t < $tbls.length; t++ ) {
				 bLocateInSubtable = false;
				 
				Column[] subTableColumns = $tbls[t].getColumns();

				for( int c=0; c < subTableColumns.length; c++ ) {
					Column subTableColumn = subTableColumns[c];
					String subTableColumnName = subTableColumn.getName();
					
					if( subTableColumnName.equals(sColumnName) ) {
						bLocateInSubtable = true;
						subTableColumn.setKey("ck");
						break;
					}
				}
				
				if( bLocateInSubtable == false ) {
					//Add the CK column to all subtables
					Column[] newColumns = new Column[subTableColumns.length + 1];
					// Copy the data from old to new columns object
					for( int x=0; x < subTableColumns.length; x++ ) {
						newColumns[x] = subTableColumns[x];
					}

					String name = TargetNameTranslator.getTranslator().getColumnName($tbls[t].getName(), ckColumn.getName());
					// If translation leaves the name unchanged, the subtable holds the base
					// table's own Column object; otherwise a new Column carries the translated
					// name plus the ai and bi values.
					if( name.equals(ckColumn.getName()) ) {
						newColumns[subTableColumns.length] = ckColumn;
					}
					else {
						// Copy the CK column under its translated name
						newColumns[subTableColumns.length] = new Column ( name, ckColumn.getType(), ckColumn.getLength(), 
														ckColumn.getPre(), ckColumn.hasPrimaryKey(), ckColumn.hasForeignKey(),
														ckColumn.getForeignTable(), ckColumn.getForeignKey(),
														ckColumn.getForeignType(), ckColumn.getForeignLen(),
														ckColumn.getSqlData() );
						newColumns[subTableColumns.length].setAi(ckColumn.getAi());
						newColumns[subTableColumns.length].setBi(ckColumn.getBi());
					}
					$tbls[t].setColumns(newColumns);
				}
			}
		}
	}
	
	/**
	 * Only PE tables have a PE index column: the first column whose key is absent or is not ck, pk
	 * or ky. Names are compared untranslated and case-sensitively, and a non-PE table always gives
	 * false.
	 */
	public boolean  isPEIndex(Table $table, Column $column) {
		boolean bResult = false;
		String sColumnName = null;
		
		// Find the first field of the Index table
		if( $table.isPeTable() ) {
			Column [] cols = $table.getColumns();
			for( int i=0; i < cols.length; i++ ) {
				Column indx = cols[i];
				String sKey = indx.getKey();
				if( sKey != null && (sKey.equalsIgnoreCase("ck") || sKey.equalsIgnoreCase("pk") || sKey.equalsIgnoreCase("ky")) )
					continue;
				sColumnName = indx.getName();
				break;
			}
		}
		
		if( sColumnName != null && sColumnName.equals($column.getName()) )
			bResult = true;
		
		return bResult;
	}
}
