/*
 * Keeps column layouts for PE table rows, keyed by table name and index, and turns them into an
 * ordered list of Table rows for one event. insertTableLayout fills the Hashtable.
 * constructTableList then builds one Table per stored layout, named baseTableName_name and passed
 * through TargetNameTranslator. It drops updates whose data did not change, orders the rows by
 * name and then by first index value, and trims trailing empty rows. The trimmed list is kept as
 * the current list, which isPERowExist searches and addRow extends, so both rely on
 * constructTableList having run first.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.jaxb.Event;
import com.zallador.ada.reptor.jaxb.TransactionPart;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class PeTableLayouts {

	private static final Logger logger = LogManager
			.getLogger(PeTableLayouts.class);
	/**
	 * Layouts keyed by getKey, so each table name and index pair holds at most one layout; a later
	 * insert with the same pair replaces the earlier one.
	 */
	private Hashtable<String, PeTableLayout> ht = new Hashtable<String, PeTableLayout>();
	/**
	 * Holds the result of the last constructTableList call and stays null until that runs.
	 */
	private ArrayList<Table> currentPtArrayList = null;
	
	
	//
	public ArrayList<Table> getCurrentArrayList() {
		return currentPtArrayList;
	}

	//
	private String getKey(String tableName, int index) {
		// Builds the lookup key; for example "ADDR" and 3 give "ADDR/3".
		return (tableName + "/" + index);
	}

	//
	public boolean insertTableLayout(String tableName, int index,
			ArrayList<Column> columnList) {

		PeTableLayout value = new PeTableLayout(tableName, index, columnList);
		String key = getKey(tableName, index);
		// put replaces any layout already stored under this key, and the method returns true in
		// every case.
		this.ht.put(key, value);
		return true;
	}

	//
	public ArrayList<Column> getIxTableColumn(String tname, int index,
			String cname) {
		// Returns the stored column list for the name and index, or null when no layout was
		// inserted for that pair; a column already named cname only triggers a Dupcolumn error
		// log, and the list is still returned unchanged.
		String key = getKey(tname, index);
		PeTableLayout value = this.ht.get(key);
		if (value != null) {
			ArrayList<Column> al = value.getColumnList();
			for (int i = 0; i < al.size(); i++) {
				Column cl = al.get(i);
				if (cl != null) {
					if (cname != null
							&& cname.compareTo(cl.getName()) == 0) {
						logger.error(MessageManager.getMessage(
								"Sqldbs.Dupcolumn", new Object[] { tname,
										cname }));
					}
				}
			}
			return al;
		}
		return null;
	}

	// sort tables by the first index column
	private class ColumnComparator implements Comparator<Table> {
		/**
		 * Orders two rows by the ix of the first column whose ix is not -1. A row with no such
		 * column counts as -1 and sorts first. For example, first index values 2 and 5 give -3, so
		 * the row with 2 comes first.
		 */
		public int compare(Table d1, Table d2) {
			Column[] c1 = d1.getColumns();
			Column[] c2 = d2.getColumns();
			int i1 = -1;
			int i2 = -1;
			int i;
			for (i = 0; i < c1.length; i++) {
				i1 = c1[i].getIx();
				if (i1 != -1) {
					break;
				}
			}
			for (i = 0; i < c2.length; i++) {
				i2 = c2[i].getIx();
				if (i2 != -1) {
					break;
				}
			}
			return (i1 - i2);
		}
	}

	// sort tables by name
	private class TableComparator implements Comparator<Table> {
		/**
		 * Case-sensitive lexicographic comparison of row names, used to bring rows of the same
		 * table together before the index sort.
		 */
		public int compare(Table d1, Table d2) {
			String s1 = d1.getName();
			String s2 = d2.getName();
			return (s1.compareTo(s2));
		}
	}

	//
	private ArrayList<Table> truncatePeRows(ArrayList<Table> alist) {
		// Keeps non-PE and non-DML rows as they are. For PE DML rows, each run of empty rows is
		// held aside until a later non-empty row of the same table arrives, and the held rows are
		// released ahead of it. Rows still held when the table name changes or the list ends are
		// discarded. For A1 empty, A2 data, A3 empty, B1 empty the result is A1, A2.
		ArrayList<Table> returnArrayList = new ArrayList<Table>();
		ArrayList<Table> tempArrayList = null;
		String tableName = null;
		// Tracks the table of the last PE DML row; non-PE rows do not reset it, so held rows
		// survive across them if the same table resumes.
		String preTableName = null;
		Table table = null;
		Column col = null;
		Column[] cols = null;
		//
		// drop trailing PE rows whose non-index, non-foreign-key fields
		// are all empty.
		//
		for (int index = 0; index < alist.size(); index++) {
			table = alist.get(index);
			tableName = table.getName();
			String op = table.getOp();
			if(!table.isPeTable() || !Define.isDMLCommand(op)){
				returnArrayList.add(table);
				continue;
			}
			
			// beginning a new table
			if (preTableName == null
					|| tableName.compareTo(preTableName) != 0) {
				preTableName = tableName;
				// A new table starts with an empty hold list, so empty rows held for the previous
				// table are dropped here.
				tempArrayList = new ArrayList<Table>();
			}
			//
			boolean empty = true;
			cols = table.getColumns();
			for (int l = 0; l < cols.length; l++) {
				col = cols[l];
				int ix = col.getIx();
				String ai = col.getAi();
				String bi = col.getBi();
				boolean foreignKey = col.hasForeignKey();
				// A row counts as holding data only through columns that are neither index columns
				// (ix -1) nor foreign keys; a non-empty after image in any such column is enough.
				if ( ix == -1 && foreignKey == false) {	
					if (ai != null && ai.length() > 0) {
						empty = false;
						break;
					}
					
					//
					// if this is a update operation, we also check the BI.
					//
					if (op.compareToIgnoreCase("Update") == 0){
						if(bi!=null && bi.length()>0){
							empty = false;
							break;
						}
					}			
				}
			}
			//
			if (empty) {
				tempArrayList.add(table);
			} else {
				// Held empty rows go out ahead of this row, so their original order is kept.
				if(tempArrayList.size()>0){
					returnArrayList.addAll(tempArrayList);
					tempArrayList = new ArrayList<Table>();
				}
				returnArrayList.add(table);
			}
		}
		return returnArrayList;
	}

	//
	// construct TableList from PeTableLayouts object.
	//
	public ArrayList<Table> constructTableList(String baseTableName,
			TransactionPart trans, Event event, String sOp,
			boolean bUpdateToInsert, boolean bToLower, boolean bUnderScore,
			boolean bContainsCompositeKeys) {
		//
		// construct all PE table
		//
		ArrayList<Table> alist = constructTableListInternal(baseTableName,
				trans, event, sOp, bUpdateToInsert, bToLower, bUnderScore,
				bContainsCompositeKeys);
		//
		// Now we should clear the PE rows whose data fields are all empty.
		// 
		currentPtArrayList = truncatePeRows(alist);
		// This same list object is what isPERowExist searches and addRow appends to.
		return currentPtArrayList;
	}

	//
	private ArrayList<Table> constructTableListInternal(String baseTableName,
			TransactionPart trans, Event event, String sOp,
			boolean bUpdateToInsert, boolean bToLower, boolean bUnderScore,
			boolean bContainsCompositeKeys) {
		// Hashtable enumeration order is unspecified, so the rows are sorted afterwards rather
		// than relying on insertion order.
		Enumeration<PeTableLayout> values = this.ht.elements();
		PeTableLayout pe;
		ArrayList<Table> al = new ArrayList<Table>();
		ArrayList<Table> returnArray;
		Table table = null;
		String name = null;
		String stable = null;
		Column[] cols = null;
		int count = 0;
		while (values.hasMoreElements()) {
			StringBuilder tname = new StringBuilder(baseTableName);
			pe = values.nextElement();
			name = pe.getTname();
			tname.append("_").append(name);
			// Base "EMP" with layout "ADDR" gives "EMP_ADDR" before translation to the target
			// table name.
			stable = TargetNameTranslator.getTranslator().getTableName(
					new String(tname.toString()));
			ArrayList<Column> cls = pe.getColumnList();
			//
			// Check for Updates
			// skip updates whose before and after images are identical.
			//
			if (!bUpdateToInsert && skipDummyUpdate(cls, sOp)) {
				continue;
			}

			cols = new Column[cls.size()];
			cls.toArray(cols);
			table = new Table(stable, baseTableName, cols, false, true, false, false, bToLower,
					bUnderScore, bContainsCompositeKeys);
			// Every row gets the same transaction, event and operation.
			table.setEvent(trans, event, sOp);
			al.add(table);
			count++;
		}
		if (logger.isDebugEnabled()) {
			logger.debug("DEBUG: constructTableListInternal has " + count
					+ " rows");
		}
		//
		// Sort the tables
		//
		count = 0;
		Table[] tempTable = new Table[al.size()];
		al.toArray(tempTable);
		// Sorting by name first lets the loop below cut the array into runs of equal names.
		Arrays.sort(tempTable, new TableComparator());
		int i = 0;
		returnArray = new ArrayList<Table>();
		// An empty layout set, or one where every update was skipped, returns an empty list.
		if (al.size() == 0) {
			return returnArray;
		}

		al = new ArrayList<Table>();
		name = tempTable[0].getName();
		// On each name change, the finished run is sorted by first index value and appended, and
		// the current row starts a new run.
		for (i = 0; i < tempTable.length; i++) {
			stable = tempTable[i].getName();
			if (stable.compareTo(name) == 0) {
				al.add(tempTable[i]);
			} else if (al.size() != 0) {
				Table[] ts = new Table[al.size()];
				al.toArray(ts);
				Arrays.sort(ts, new ColumnComparator());
				for (int j = 0; j < ts.length; j++) {
					returnArray.add(ts[j]);
					if (logger.isDebugEnabled()) {
						logger.debug("DEBUG: constructTableListInternal insert "
								+ (ts[j]).getName());
					}
				}
				al = new ArrayList<Table>();
				al.add(tempTable[i]);
				name = tempTable[i].getName();
			}
		}
		// The last run has no following name change, so it is flushed here.
		if (al.size() != 0) {
			Table[] ts = new Table[al.size()];
			al.toArray(ts);
			Arrays.sort(ts, new ColumnComparator());
			for (int j = 0; j < ts.length; j++) {
				returnArray.add(ts[j]);
				if (logger.isDebugEnabled()) {
					logger.debug("DEBUG: constructTableListInternal insert "
							+ (ts[j]).getName());
				}
			}
		}
		return returnArray;
	}

	//
	private boolean skipDummyUpdate(ArrayList<Column> arraylist,
			String sOp) {
		// Returns true only for an Update (case-insensitive) where at least one non-index,
		// non-foreign-key column has both images non-empty and all such columns have equal images.
		// Columns with either image empty are ignored. Images "A"/"A" and "B"/"C" give false, and
		// a row with no column having both images also gives false.
		boolean bReturn = false;
		if(sOp.compareToIgnoreCase("Update") != 0){
			return bReturn;
		}
		boolean bSameData = false;
		for (Column c : arraylist) {
			boolean bSelect = true;
			//
			// leave foreign key columns out
			//
			if (c.hasForeignKey()) {
				bSelect = false;
			}
			// leave index columns out
			if (c.getIx() != -1) {
				bSelect= false;
			}
			if(bSelect == false){
				continue;
			}
			//
			String ai = c.getAi();
			String bi = c.getBi();
			if(ai==null || ai.length()==0 || bi==null || bi.length()==0){
				continue;
			}
			if(ai.compareTo(bi)!=0){
				bSameData = false;
				break;
			}else{
				bSameData = true;
			}
		}
		bReturn = bSameData;
		return bReturn;
	}
	
	
	//
	public boolean isPERowExist(String peTableName, String cPrimaryKeyName, boolean bUnderScore,
			String cPrimaryKeyValue){
		// Scans the current list for rows whose name equals peTableName ignoring case, and returns
		// true when such a row has a column named like cPrimaryKeyName (ignoring case) whose after
		// image equals cPrimaryKeyValue exactly. With bUnderScore, both names go through
		// Define.hyphenToUnderscore first. A null current list makes the loop throw
		// NullPointerException.
		boolean bFound = false;
		String keyName = cPrimaryKeyName;
		if(bUnderScore){
			keyName = Define.hyphenToUnderscore(keyName);
		}
		for(Table row : this.currentPtArrayList){
			String tName = row.getName();
			if(bUnderScore){
				tName = Define.hyphenToUnderscore(tName);
				peTableName = Define.hyphenToUnderscore(peTableName);
			}
			if(tName.compareToIgnoreCase(peTableName)!=0){
				continue;
			}
			Column[] columns = row.getColumns();
			for(Column c : columns){
				String cName = c.getName();
				if(cName.compareToIgnoreCase(keyName)==0){
					String ai = c.getAi();
					if(ai!=null && ai.compareTo(cPrimaryKeyValue)==0){
						bFound = true;
						// The break leaves only the column loop; later rows are still scanned but
						// cannot reset bFound.
						break;
					}
				}
			}
		}
		return bFound;
	}
	
	//
	public boolean addRow(Table row){
		boolean bReturn = false;
		// Appends to the list returned by constructTableList and getCurrentArrayList, so holders
		// of that list see the row and isPERowExist can find it; always returns true.
		this.currentPtArrayList.add(row);
		bReturn = true;
		return bReturn;
	}
}
