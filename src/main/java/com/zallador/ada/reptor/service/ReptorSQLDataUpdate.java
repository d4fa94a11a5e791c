package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.config.TableMetricsConfig;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This is the class to generate SQL Update.
 */
public class ReptorSQLDataUpdate {

  private static final Logger logger =  LogManager.getLogger(ReptorSQLDataUpdate.class);

  /**
   * Prefix for counter-based temp table names; random names use 'ART-' instead.
   */
  private static String teradataTempTableName = "ART-TEMP";
  private ReptorSQLData sqlData = null;
  // flag if random temp table names are used
  private boolean bUseRandom = true;

  public ReptorSQLDataUpdate(ReptorSQLData $sqlData) {
    sqlData = $sqlData;
  }

  /**
   * Sql Where of Update
   */
  private StringBuilder getSQLUpdateWhere(StringBuilder sb, Table row)
      throws Exception {
    // The WHERE is built from BI values. On a base table it uses the primary-key columns;
    // elsewhere it uses foreign-key and 'ck' columns plus any column with an ix. In both cases
    // only isAccessKey columns count, and an empty BI becomes IS NULL. If no column qualifies
    // nothing is appended, so the statement has no WHERE. Callers append ' AND ...' text after
    // this clause.
    boolean first = true;

    Column[] cols = row.getColumns();

    for (int i = 0; i < cols.length; i++) {
      String bi = cols[i].getBi();
      boolean selected = false;

      if (row.isBaseTable()) {
        if (cols[i].hasPrimaryKey() && bi != null)
          selected = true;
      } else {
        if ((cols[i].hasForeignKey() ||
            (cols[i].getKey() != null && cols[i].getKey().equalsIgnoreCase("ck")))
            && bi != null)
          selected = true;
        else if (cols[i].getIx() != -1)
          selected = true;
      }

      if (selected && cols[i].isAccessKey()) {
        if (first) {
          sb.append(" WHERE ");
          first = false;
        } else {
          sb.append(" AND ");
        }
        String tableName = row.getName(); // Get Table Name
        String name = cols[i].getName(); // Get Column Name

        sb = sqlData.sqlDataUtil.appendName(sb, name);

        if (bi.length() > 0) {
          sb.append(" = ");
          sb = sqlData.sqlDataUtil.appendValue(sb, bi, tableName, name);
        } else {
          sb.append(" IS NULL");
        }
      }
    }
    logger.debug("DEBUG: Sql Update: " + sb.toString());

    return sb;
  }

  /**
   * Checks whether the target row exists, without modifying Metric.
   */
  private boolean getSQLUpdateIfExist(Table row) throws Exception {

    if (logger.isDebugEnabled()) {
        StringBuilder dbgMsg = new StringBuilder();
        dbgMsg.append("DEBUG: getSQLUpdateIfExist() called (check if target row exists)");
        logger.debug(dbgMsg.toString());
    }

    // Uses the same BI-based WHERE as the update, so 'exists' means the update would find a row.
    StringBuilder sb = new StringBuilder();
    sb.append("Select").append(" * FROM ");
    sb = sqlData.sqlDataUtil.appendName(sb, row.getName());
    sb = getSQLUpdateWhere(sb, row);
    sb.append(sqlData.end);

    boolean bResult = sqlData.sqlC5Urbs.runDBIfExist(sb.toString());

    if (logger.isDebugEnabled()) {
      StringBuffer dbgMsg = new StringBuffer();
      dbgMsg.append("DEBUG: getSQLUpdateIfExist(only MU/PE called): '");
      dbgMsg.append(sb).append("' return ").append(bResult);
      logger.debug(dbgMsg.toString());
    }
    return bResult;
  }

  /**
   * If all currently existing column are NULL then this record can be
   * converted to delete the row.
   */
  private boolean allDataColumnsAreNULL(Table row, ArrayList<String> emptyColumnNameList) throws Exception {
    // Returns true without running a query when the data dictionary reports no further columns.
    // Otherwise the result is whether the target row exists under the extra condition text.
    boolean bReturn = true;

    ArrayList<String> skipColumnList = new ArrayList<String>();
    Column[] cols = row.getColumns();

    // Remember all known columns which must have a value for empty check query.
    skipColumnList.addAll(emptyColumnNameList);

    // Primary-key, foreign-key and ix columns join the columns this update empties in the skip
    // list.
    for (int i = 0; i < cols.length; i++) {
      Column col = cols[i];

      if (col.hasPrimaryKey()) {
        // add to skip since it must have value
        skipColumnList.add(col.getName());
      } else if (col.hasForeignKey()) {
        // add to skip since it must have value
        skipColumnList.add(col.getName());
      } else if (col.getIx() != -1) {
        // add to skip since it must have value
        skipColumnList.add(col.getName());
      }
    }

    // query data dictionary table for a list of columns which are not null and are not
    // part of the skip list.
    String columnNames = sqlData.dbInfo.getColumnsExceptNull(row.getName(), skipColumnList);

    // since there is no more columns to check, the list should be zero length, so return true.
    if (columnNames == null || columnNames.length() == 0) {
      if (logger.isDebugEnabled()) {
          StringBuilder dbgMsg = new StringBuilder();
          dbgMsg.append("DEBUG: allDataColumnsAreNULL return ");
          dbgMsg.append(bReturn);
          dbgMsg.append(" Because all columns are NULL, skip query table");
          logger.debug(dbgMsg.toString());
      }
      return bReturn;
    }

    StringBuilder sb = new StringBuilder();
    sb.append("Select").append(" * FROM ");

    sb = sqlData.sqlDataUtil.appendName(sb, row.getName());
    sb = getSQLUpdateWhere(sb, row);

    // columnNames is appended straight after the WHERE clause, so its text must continue that
    // clause.
    sb.append(columnNames);
    sb.append(sqlData.end);

    // query table to see if there is related data at all.
    bReturn = sqlData.sqlC5Urbs.runDBIfExist(sb.toString());

    if (logger.isDebugEnabled()) {
       StringBuilder dbgMsg = new StringBuilder();
       dbgMsg.append("DEBUG: allDataColumnsAreNULL: return ").append(bReturn);
       logger.debug(dbgMsg.toString());
    }

    return bReturn;

  }

  /**
   * Returns true if every column of the row is a primary key column.
   */
  private boolean emptyColumnExceptPrimarykeyInBaseTable(Table row) {
    // Also true for a row with no columns.
    boolean isEmpty = true;
    Column[] cols = row.getColumns();

    for (int i = 0; i < cols.length; i++) {
      if (!cols[i].hasPrimaryKey()) {
        isEmpty = false;
        break;
      }
    }

    return isEmpty;

  }

  /**
   * SQL Set of Update
   */
  private StringBuilder getSQLUpdateSet(StringBuilder sb, Table row)
      throws Exception {
    // SET uses AI values. On a base table it takes every non-primary-key column; elsewhere it
    // takes every column with no foreign key and no ix. If none qualify nothing is appended, and
    // callers detect this by comparing the builder length.
    Column[] cols = row.getColumns();
    boolean first = true;

    for (int i = 0; i < cols.length; i++) {
      boolean selected = false;

      if (row.isBaseTable()) {
        if (!cols[i].hasPrimaryKey())
          selected = true;
      } else {
        if (!cols[i].hasForeignKey() && cols[i].getIx() == -1) {
          selected = true;
        }
      }

      if (selected) {
        String tableName = row.getName(); // Get Table Name
        String name = cols[i].getName(); // Get Column Name
        String ai = cols[i].getAi(); // Get New Value
        if (first) {
          first = false;
        } else {
          sb.append(", ");
        }
        sb.append(" ");
        sb = sqlData.sqlDataUtil.appendName(sb, name).append(" = ");

        sb = sqlData.sqlDataUtil.appendValue(sb, ai, tableName, name);
      }
    }

    return sb;
  }

  /**
   * get column names for using Create table operation
   */
  private StringBuilder getColumnNames(StringBuilder sb, Table row) {
    // Lists all columns in getColumns order. The Teradata paths use this list in CREATE, INSERT
    // and SELECT, so the columns line up.
    boolean first = true;
    Column[] cols = row.getColumns();

    for (int i = 0; i < cols.length; i++) {
      String name = cols[i].getName(); // Get Column Name
      if (first) {
        sb = sqlData.sqlDataUtil.appendName(sb, name);
        first = false;
      } else {
        sb.append(", ");
        sb = sqlData.sqlDataUtil.appendName(sb, name);
      }
    }

    return sb;
  }

  /**
   * return temp table name.
   */
  private String getTempTableName() throws Exception {

    String sTable = null;

    // if random table feature used then don't check the unique table.
    sTable = getRandomTableName();
    // While bUseRandom is true, a random name is returned and the counter below is neither reset
    // nor advanced.
    if (sTable != null) {
      return sTable;
    }

    // getSQLUpdate starts a new transaction id on every call, so the counter restarts at 0 for
    // each call.
    if ((sqlData.activeTransactionIdForTempTable == -1)
        || (sqlData.activeTransactionIdForTempTable != Define
            .getCurrentTransactionId())) {

      // change counter for temp table for each new transaction
      sqlData.activeTransactionIdForTempTable = Define.getCurrentTransactionId();

      sqlData.currentTempTableNameIndex = 0;
    }

    StringBuilder sb = new StringBuilder();
    // The digit count is artTempTableNumLen + 1, because the loop runs up to and including
    // artTempTableNumLen. Example: with a length of 3, index 7 gives ART-TEMP0007 and index 12
    // gives ART-TEMP0012. An index with more digits is appended without padding.
    String sNum = Integer.toString(sqlData.currentTempTableNameIndex);

    sb.append(teradataTempTableName);

    // add leading zeros
    for (int i = sNum.length(); i <= sqlData.artTempTableNumLen; i++) {
      sb.append('0');
    }
    sb.append(sNum);

    // increment for next time
    sqlData.currentTempTableNameIndex++;

    return sb.toString();
  }

  /**
   * return random table name, or null if random names are not used
   */
  public String getRandomTableName() throws Exception {

    String[] sBase36 = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9",
        "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N",
        "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

    // The result is 'ART-' plus 12 characters from 0-9 and A-Z, 16 in all, matching the builder's
    // capacity. nextInt(36) yields 0 to 35, exactly the indices of sBase36.
    final int BASE36_RANDOM_NUMBER_LENGTH = 12;

    StringBuilder sBindex = new StringBuilder(BASE36_RANDOM_NUMBER_LENGTH + 4);
    sBindex.append("ART-");

    if (bUseRandom) {
      for (int i = 0; i < BASE36_RANDOM_NUMBER_LENGTH; i++) {

        Random oRandom = new Random();
        int iRan = oRandom.nextInt(36);

        sBindex.append(sBase36[iRan]);
      }

      return sBindex.toString();

    } else
      return null;
  }

  /**
   * Teradata path. Only one matching row is changed, even when several rows match the BI values.
   * The matching rows are copied into a MULTISET temp table and numbered by ART_NUM, and row 1 is
   * updated there. All matching rows are then deleted from the target, the copies are inserted
   * back, and the temp table is dropped. Example: three identical matching rows get ART_NUM 1, 2
   * and 3; afterwards the target holds one updated row and two unchanged ones.
   */
  private ArrayList<String> getSQLUpdateCoreTeradata(ArrayList<String> sublist, Table row) throws Exception {
    StringBuilder sb = new StringBuilder();

    String artTempTable = null;
    int iSb = -1;
    boolean bResult = true;

    if (row.isMuTable()) {
      // With a counter name, a table left over from an earlier run is dropped first. A fresh
      // random name normally finds nothing.
      artTempTable = getTempTableName();

      // first check if defined Table exists.

      bResult = sqlData.sqlC5Urbs.runDBIfExist(sqlData.sqlDataCreate.selectSystemTable(artTempTable).toString());
      if (bResult) {
        sb.append("Drop").append(" TABLE ");
        sb = sqlData.sqlDataUtil.appendName(sb, artTempTable).append(";").append(sqlData.end);

        sublist.add(sb.toString());

        // Clear buffer
        sb = new StringBuilder();
      }

      // create temp table with the matching rows, numbered by ART_NUM
      sb.append("Create").append(" MULTISET TABLE ");
      sb = sqlData.sqlDataUtil.appendName(sb, artTempTable);
      sb.append(" AS ( ").append(Define.newLine);
      // ROW_NUMBER over all columns gives each matching row, duplicates included, its own ART_NUM.
      // MULTISET keeps identical rows, which a SET table would discard.
      sb.append("SELECT ROW_NUMBER() OVER (ORDER BY ");
      getColumnNames(sb, row);
      sb.append(") ART_NUM, ");
      // append columns from row
      getColumnNames(sb, row);
      sb.append(" FROM ");
      sb = sqlData.sqlDataUtil.appendName(sb, row.getName());
      getSQLUpdateWhere(sb, row);
      sb.append(" ) WITH DATA;").append(sqlData.end);

      sublist.add(sb.toString());

      sb = new StringBuilder();

      // update the first record in the temp table
      sb.append("Update").append(" ");
      sb = sqlData.sqlDataUtil.appendName(sb, artTempTable);
      sb.append(" SET ");
      sb = getSQLUpdateSet(sb, row);
      sb.append(" WHERE ART_NUM = 1;").append(sqlData.end);

      sublist.add(sb.toString());

      sb = new StringBuilder();

      // delete all records from the table:

      sb.append("Delete");
      sb.append(" FROM ");
      sb = sqlData.sqlDataUtil.appendName(sb, row.getName());
      getSQLUpdateWhere(sb, row);
      sb.append(sqlData.end);

      sublist.add(sb.toString());

      // move data back to this table
      sb = new StringBuilder();
      // The insert must come after the delete above. In the other order the copies would land next
      // to the originals and every matching row would be doubled.
      sb.append("Insert").append(" INTO ");
      sb = sqlData.sqlDataUtil.appendName(sb, row.getName());
      sb.append(" ( ");
      // Every column is named explicitly on both sides, so ART_NUM is not copied back and the
      // column order matches on both sides.
      getColumnNames(sb, row);
      sb.append(" ) ");
      sb.append("SELECT ");
      getColumnNames(sb, row);
      sb.append(" FROM ");
      sb = sqlData.sqlDataUtil.appendName(sb, artTempTable);
      sb.append(";").append(sqlData.end);

      sublist.add(sb.toString());

      sb = new StringBuilder();

      // This final drop is added by the shared sublist.add after the if/else.
      sb.append("Drop").append(" TABLE ");
      sb = sqlData.sqlDataUtil.appendName(sb, artTempTable);
      sb.append(";").append(sqlData.end);

    } else {
      sb.append("Update").append(" ");
      sb = sqlData.sqlDataUtil.appendName(sb, row.getName()).append(" SET ");

      iSb = sb.length();
      sb = getSQLUpdateSet(sb, row);

      if (iSb == sb.length()) {
        // there are no records to set, so return null
        return null;
      }

      sb = getSQLUpdateWhere(sb, row);
    }

    sublist.add(sb.toString());
    return sublist;
  }

  private ArrayList<String> getSQLUpdateCore(ArrayList<String> sublist, Table row) throws Exception {

    int currentSize1 = 0;
    int currentSize2 = 0;
    int iSb = -1;

    // DB_TYPE 10 takes the temp-table path. Other types limit an MU update to one row with their
    // own syntax: Set RowCount 1 and then 0 (2, 4, 7, 9), ROWNUM = 1 (3), LIMIT 1 (6), ROWNO <= 1
    // (13, 14), or a cursor (5). Type 15 adds no limit, and an unlisted type throws.
    if (sqlData.DB_TYPE == Define.DB_TYPE_TERADATA) {

      // The Teradata result is not checked and sublist is returned as filled. A null for an empty
      // SET there just leaves sublist without the update.
      getSQLUpdateCoreTeradata(sublist, row);

      return sublist;
    } else {
      StringBuilder sb = new StringBuilder();

      if (row.isMuTable()) {
        switch (sqlData.DB_TYPE) {
          case Define.DB_TYPE_SQLSERVER:
          case Define.DB_TYPE_CONNX:
          case Define.DB_TYPE_SYBASE:
          case Define.DB_TYPE_SYBASE_ASE:
              sb.append("Set RowCount 1").append(sqlData.end);
              break;
          case Define.DB_TYPE_ORACLE:
          case Define.DB_TYPE_MYSQL:
          case Define.DB_TYPE_MAXDB:
          case Define.DB_TYPE_HANA:
          case Define.DB_TYPE_POSTGRESQL:
              break;
          case Define.DB_TYPE_DB2:
              sb.append("CURSOR").append(sqlData.end);
              sublist.add(sb.toString()); // Save the result
              sb = new StringBuilder(); // Clear buffer
              break;
          default:
              throw new Exception("Internal Error 2");
        }
      }

      switch (sqlData.DB_TYPE) {
          case Define.DB_TYPE_SQLSERVER:
          case Define.DB_TYPE_ORACLE:
          case Define.DB_TYPE_CONNX:
          case Define.DB_TYPE_MYSQL:
          case Define.DB_TYPE_SYBASE:
          case Define.DB_TYPE_SYBASE_ASE:
          case Define.DB_TYPE_MAXDB:
          case Define.DB_TYPE_HANA:
          case Define.DB_TYPE_POSTGRESQL:
              sb.append("Update").append(" ");
              sb = sqlData.sqlDataUtil.appendName(sb, row.getName()).append(" SET ");

              // Save the position for later to see if the update is needed
              currentSize1 = sb.length();
              sb = getSQLUpdateSet(sb, row);

              // Get the reached position (if nothing is updated, then the position did not change)
              currentSize2 = sb.length();
              // No SET column means nothing to update. Returning null drops this row entirely,
              // including any Set RowCount 1 already in sb.
              if (currentSize1 == currentSize2) {
                  // there are no records to set, so return null
                  return null;
              }
              sb = getSQLUpdateWhere(sb, row);
              break;
          case Define.DB_TYPE_DB2:
              if (row.isMuTable()) {
                  sb.append("Select").append(" * FROM ");
                  sb = sqlData.sqlDataUtil.appendName(sb, row.getName());
                  sb = getSQLUpdateWhere(sb, row);
                  sb.append(" FOR UPDATE").append(Define.newLine);
                  sublist.add(sb.toString());
                  sb = new StringBuilder();
              }
              sb.append("Update").append(" ");
              sb = sqlData.sqlDataUtil.appendName(sb, row.getName()).append(" SET ");
              // number of characters until SET operator:
              iSb = sb.length();
              sb = getSQLUpdateSet(sb, row);
              // For DB_TYPE 5 the cursor commands already in sublist are returned even though no
              // update follows.
              if (iSb == sb.length()) {
                 // there are no records to set, so return the collected commands
                 return sublist;
              }
              if (row.isMuTable()) {
                  sb.append(" WHERE CURRENT OF ");
              } else {
                  sb = getSQLUpdateWhere(sb, row);
                  sb.append(Define.newLine);
              }
              break;
          default:
               throw new Exception("Internal Error during Data Update");
      }

      if (row.isMuTable()) {
          switch (sqlData.DB_TYPE) {
              case Define.DB_TYPE_SQLSERVER:
              case Define.DB_TYPE_CONNX:
              case Define.DB_TYPE_SYBASE:
              case Define.DB_TYPE_SYBASE_ASE:
                  // The row limit is reset to 0 inside the same command, right after the update.
                  sb.append(sqlData.end).append(Define.newLine).append("Set RowCount 0");
                  break;
              case Define.DB_TYPE_ORACLE:
                  // These clauses start with AND and rely on getSQLUpdateWhere having written a
                  // WHERE.
                  sb.append(" AND ROWNUM = 1");
                  break;
              case Define.DB_TYPE_DB2:
              case Define.DB_TYPE_POSTGRESQL:
                  break;
              case Define.DB_TYPE_MYSQL:
                  sb.append(" LIMIT 1").append(Define.newLine);
                  break;
              case Define.DB_TYPE_MAXDB:
              case Define.DB_TYPE_HANA:
                  sb.append(" AND ROWNO <= 1");
                  break;
              default:
                  throw new Exception("Internal Error 4");
          }
      } else {
          switch (sqlData.DB_TYPE) {
              case Define.DB_TYPE_MYSQL:
                  sb.append(Define.newLine);
                  break;
              default:
                  break;
          }
      }
      sublist.add(sb.toString());
    }
    return sublist;
  }

  private StringBuilder getSQLUpdateRest(StringBuilder sb, Table row)
      throws Exception {
    sb = sqlData.sqlDataInsert.getSQLInsertCore(sb, row);
    return sb;
  }

  /**
   * Look in table for all rows with the specified primary key value and return
   * all values from the column specified by valueColumnName as a string array.
   *
   * @param tableName
   *          table name
   * @param valueColumnName
   *          column name from tableName we want to retrieve value, if null,
   *          select *
   * @param primaryKeyName
   *          primary key column name of tableName we want to retrieve value
   * @param primaryKeyValue
   *          primary key value of tableName we want to retrieve value
   * @param $table
   *          Table object containing list of column for tableName
   * @param deleteMUSqlCommand
   *          string builder to contain the Delete command of all found rows, or
   *          null if this is not needed.
   *
   * @return zero length string array if not found, else populated String array
   */
  private String[] getSelectResult(String tableName, String valueColumnName,
      String primaryKeyName, String primaryKeyValue, Table $table, StringBuilder deleteMUSqlCommand) throws Exception {
    String[] names = null;

    StringBuilder sb = new StringBuilder();
    sb.append("Select").append(" ");
    if (valueColumnName != null) {
      sqlData.sqlDataUtil.appendName(sb, valueColumnName);
    } else {
      sb.append("*");
    }

    sb.append(" FROM ");
    sqlData.sqlDataUtil.appendName(sb, tableName);
    sb.append(" WHERE ");

    sqlData.sqlDataUtil.appendName(sb, primaryKeyName);
    sb.append(" = ");
    sqlData.sqlDataUtil.appendValue(sb, primaryKeyValue, tableName,
        primaryKeyName);
    // getWhereClassWithCompositeKeys starts each condition with AND, which is why the primary-key
    // WHERE is written first.
    getWhereClassWithCompositeKeys($table, sb);
    if (valueColumnName != null) {
      sb.append(" AND ");
      sqlData.sqlDataUtil.appendName(sb, valueColumnName);
      sb.append(" IS NOT NULL");
    }

    ReptorDBResult dbs = sqlData.sqlC5Urbs.runDB(sb.toString());
    Collection<String> list = dbs.getList();
    int size = list.size();
    names = new String[size];
    list.toArray(names);

    // The delete repeats the select's WHERE but without IS NOT NULL, so it covers every row for
    // the key.
    if (deleteMUSqlCommand != null) {
      switch (sqlData.DB_TYPE) {
        case Define.DB_TYPE_SYBASE:
        case Define.DB_TYPE_SYBASE_ASE:
        case Define.DB_TYPE_TERADATA:
          {
              StringBuilder delSql = new StringBuilder();
              delSql.append("Delete");

              delSql.append(" FROM ");
              sqlData.sqlDataUtil.appendName(delSql, tableName);
              delSql.append(" WHERE ");

              sqlData.sqlDataUtil.appendName(delSql, primaryKeyName);
              delSql.append(" = ");
              sqlData.sqlDataUtil.appendValue(delSql, primaryKeyValue, tableName,
              primaryKeyName);
              getWhereClassWithCompositeKeys($table, delSql);

              deleteMUSqlCommand.append(delSql);
              break;
          }
        default:
            break;
      }
    }

    return names;
  }

  /*
   * Get all of the key columns (that have a key value) and add them to the
   * sbWhere string Builder This method only writes columns with a KEY type
   * equal to "ck" or column with a use PE index equal to true
   */
  public StringBuilder getWhereClassWithCompositeKeys(Table $table,
      StringBuilder sbWhere) throws Exception {

    // Appends ' AND col = BI' for each column whose key is 'ck' or which uses the PE index. A
    // column with a null key is skipped even when getUsePEIndex is true. sbWhere must already
    // contain a WHERE.
    Column[] cols = $table.getColumns();
    for (int i = 0; i < cols.length; i++) {
      Column col2 = cols[i];
      String sKey = col2.getKey();
      if (sKey != null) {
        if (sKey.equalsIgnoreCase("ck")
            || col2.getUsePEIndex()) {
          sbWhere.append(" AND ");
          sqlData.sqlDataUtil.appendName(sbWhere, col2.getName());
          sbWhere.append(" = ");
          try {
            sqlData.sqlDataUtil.appendValue(sbWhere, col2.getBi(), $table
                .getName(), col2.getName());
          } catch (Exception ex) {
            throw ex;
          }
        }
      }
    }

    return sbWhere;
  }

  /**
   * return Column Name of first table column that has no foreign key and no
   * ix attribute for use in SQL SELECT pattern.
   *
   * @param row
   *          Table information
   * @return Column name of the selected column.
   */
  private String findMuAiColumnName(Table row) {
    // May return a primary-key column, since only foreign key and ix are excluded. Returns null if
    // no column qualifies, which biToAiToNull treats as success.
    String name = null;
    Column[] cols = row.getColumns();

    for (int i = 0; i < cols.length; i++) {
      Column col = cols[i];

      if (!col.hasForeignKey() && col.getIx() == -1) {
        name = col.getName();
        break;
      }
    }

    return name;
  }

  /**
   * take a table name and return all table objects which contain this name.
   *
   * @param muTableName
   *          name of table searched
   * @param mupeList
   *          ArrayList of Table Objects in which muTableName will be searched
   *
   * @return ArrayList of Table Objects with muTableName, can be zero length
   */
  private ArrayList<Table> getTableInfoFromName(String muTableName,
      ArrayList<Table> mupeList) {
    // Names compare ignoring case. The result is a new list, so callers can prune it without
    // touching mupeList.
    ArrayList<Table> tableList = new ArrayList<Table>();

    if (logger.isDebugEnabled()) {
        logger.debug("DEBUG: Dump mupeList:");
        if(muTableName != null)
         logger.debug("DEBUG: muTableName: "+muTableName);
        else
            logger.debug("DEBUG: muTableName is null");
    }
    for (int i = 0; i < mupeList.size(); i++) {
      Table tbl = mupeList.get(i);

      if (logger.isDebugEnabled()) {
        logger.debug("DEBUG: mupeList table name (" + (i) + ") :" + tbl.getName());
      }

      if (tbl.getName().compareToIgnoreCase(muTableName) == 0) {
        tableList.add(tbl);
      }
    }
    if (logger.isDebugEnabled()) {
        logger.debug("DEBUG: End of Dump mupeList");
    }
    return tableList;
  }

  /**
   * return Column object from specified table with matching column name
   *
   * @param table
   *          table object to check for column
   * @param columnName
   *          ignore case column name string
   *
   * @return Column object with reference to $table, can be null if not found
   */
  private Column getColumnByName(Table table, String columnName) {
    if (table == null)
      return null;

    Column[] columns = table.getColumns();
    for (int i = 0; i < columns.length; i++) {
      if (columns[i].getName().compareToIgnoreCase(columnName) == 0) {
        return columns[i];
      }
    }

    return null;
  }

  /**
   * Check if AI values are null for the given BI value list and valueColumnName
   *
   * @param muBiValues
   *          string array list of matching MU BI values
   * @param valueColumnName
   *          Name of mu column selected
   * @param muRows
   *          list of ArrayList of matching MU Table objects. This input table
   *          objects may be pruned by this method.
   *
   * @return true if success else false if there are matches with AI not null
   */
  private boolean biToAiToNull(String[] muBiValues, String valueColumnName,
      ArrayList<Table> muRows) {
    // Empty or null inputs count as success. Every stored BI value must match a row: a non-empty
    // AI gives false, otherwise that row is removed from muRows. A value without a match gives
    // false. BI values are compared case-sensitively. muRows is
    // the new list from getTableInfoFromName, so removing from it leaves mupeList unchanged.
    if (muBiValues == null || muBiValues.length == 0)
      return true;
    if (muRows == null || muRows.size() == 0)
      return true;
    if (valueColumnName == null)
      return true;

    for (int i = 0; i < muBiValues.length; i++) {
      String ti = muBiValues[i];
      boolean found = false;

      for (int j = 0; j < muRows.size(); j++) {
        Table tbl = muRows.get(j);
        Column coln = getColumnByName(tbl, valueColumnName);
        String ai = coln.getAi();
        String bi = coln.getBi();

        if (bi != null && ti.compareTo(bi) == 0) {
          if (ai != null && ai.length() > 0) {
            // Fail if we find a match
            return false;
          }

          // Remove this item from list so it doesn't get handled later
          muRows.remove(j);
          found = true;
          break;
        }
      }
      if (!found)
        return false;
    }

    return true;
  }

  /**
   * retrieve records from table matching primaryKeyName, with primaryKeyValue
   *
   *
   * @param muTableName
   *          foreign table
   * @param primaryKeyName
   *          column name of specified table
   * @param primaryKeyValue
   *          search value for column
   * @param $table
   *          used for the whole PE table primary keys
   *
   * @return true with related rows found
   */
  private boolean anyAssociatedMuRows(String muTableName, String primaryKeyName,
      String primaryKeyValue, Table $table) {
    boolean bReturn = false;

    String valueColumnName = null;
    // A null valueColumnName selects * with no IS NOT NULL filter, so any stored row counts. A
    // failing query is treated as no related rows.
    try {
      String[] muBiValues = getSelectResult(muTableName, valueColumnName,
          primaryKeyName, primaryKeyValue, $table, null);
      if (muBiValues == null || muBiValues.length == 0)
        ;
      else
        bReturn = true;
    } catch (Exception e) {
    }

    return bReturn;
  }

  /**
   * Look to see if there is any MU table related to the specified PE table where data is
   * not null.
   */
  private boolean withoutRelatedMURows(Table row, ArrayList<Table> mupeList,
      String primaryKeyName, String primaryKeyValue, ArrayList<String> sublist) throws Exception {
    boolean bReturn = true;

    boolean withSelf = false;
    ArrayList<String> muTableNameList = sqlData.sqlDataCreate.findForeignTables(row
        .getName(), withSelf);
    if (muTableNameList == null || muTableNameList.size() == 0) {
      // no related MU tables so no related rows
      return bReturn;
    }

    // The first MU table that also has rows in mupeList decides the result and ends the loop;
    // later MU tables are not examined. Tables without input rows can only veto: any stored row
    // for them makes the result false.
    for (int i = 0; i < muTableNameList.size(); i++) {
      String muTableName = muTableNameList.get(i);
      ArrayList<Table> muTables = getTableInfoFromName(muTableName, mupeList);
      if (muTables == null || muTables.size() == 0) {
        // no rows of this MU table in the input list
        if (anyAssociatedMuRows(muTableName, primaryKeyName, primaryKeyValue,
            row)) {
          // returning false since there is still a related Mu row which exists
          return false;
        }
      } else {
        // search name from first MUPE joined table (since all MUPE have same
        // name)
        String valueColumnName = findMuAiColumnName(muTables.get(0));
        StringBuilder deleteMUSqlCommand = new StringBuilder();
        // muTables Select by biValues and get all matching AI values
        String[] muBiValues = getSelectResult(muTableName, valueColumnName,
            primaryKeyName, primaryKeyValue, row, deleteMUSqlCommand);

        bReturn = biToAiToNull(muBiValues, valueColumnName, muTables);
        if (logger.isDebugEnabled()) {
          logger.debug("DEBUG: biToAiToNull return " + bReturn);
        }
        // deleteMUSqlCommand is filled only for DB_TYPE 7, 9 and 10. For other types nothing is
        // added here.
        if (bReturn) {
          // Add this to the sub list
          if (deleteMUSqlCommand.length() > 1)
            sublist.add(deleteMUSqlCommand.toString());
          return bReturn;
        } else {
          // return false (not converted invalid change)
          return false;
        }
      }
    }

    return bReturn;
  }

  /**
   * determines if an update of a MU or PE row can be converted to a delete.
   *
   * @param row
   * @param mupeList
   *
   * @return true if specified table is not a base table, the data columns have
   *         an old value but no new value and all other values for row are NULL.
   */
  private boolean changeMUUpdateToDelete(Table row,
      ArrayList<Table> mupeList, ArrayList<String> sublist) throws Exception {
    // If base table then fail
    if (row.isBaseTable())
      return false;

    // A row is a delete candidate only when every plain data column (no primary key, no foreign
    // key, ix of -1) has a non-empty BI and an empty AI. The first column that breaks this rule
    // ends the scan. Example: BI 'A' with AI '' qualifies, but BI 'A' with AI 'B' does not, and
    // neither does BI ''. A row with no plain data columns stays a candidate with an empty list.
    boolean bReturn = true;
    ArrayList<String> emptyColumnNameList = new ArrayList<String>();

    Column[] cols = row.getColumns();
    String primaryKeyName = null;
    String primaryKeyValue = null;

    if (logger.isDebugEnabled()) {
        StringBuilder dbgMsg = new StringBuilder();
        dbgMsg.append("DEBUG: changeMUUpdateToDelete() called.");
        dbgMsg.append(" If ai is null and bi is not null then ");
        dbgMsg.append(" this row may need to be deleted.");
        logger.debug(dbgMsg.toString());
    }

    if (!row.isBaseTable()) { // it is a child table

        for (int i = 0; i < cols.length; i++) {
            Column col = cols[i];
            String ai = col.getAi();
            String bi = col.getBi();
            if (!col.hasForeignKey()) {
                // got primary key for MU and PE entries
                if (col.hasPrimaryKey()) {
                    primaryKeyName = col.getName();
                    // The primary-key value is taken from AI and is later used to look up related
                    // MU rows.
                    primaryKeyValue = col.getAi();
                } else {
                    if (col.getIx() == -1) {
                        // A column with an old value and no new value is a delete
                        // candidate, anything else means no delete.
                        if (bi != null && bi.length() > 0 && (ai == null || ai.length() == 0)) {
                            emptyColumnNameList.add(col.getName());
                        } else {
                            bReturn = false;
                            break;
                        }
                    }
                }
            }
        }
    }

    if (logger.isDebugEnabled()) {
        StringBuilder dbgMsg = new StringBuilder();
        dbgMsg.append("DEBUG: changeMUUpdateToDelete() check the xml data of this row, return ");
        dbgMsg.append(bReturn);
        logger.debug(dbgMsg.toString());
    }
    // If no columns with non-null values were found
    if (bReturn) {
        bReturn = allDataColumnsAreNULL(row, emptyColumnNameList);
    }
    // if this table is a PE table, then make sure no MU tables, under this
    // table, have any values.
    if (bReturn && row.isPeTable()) {
        // withoutRelatedMURows may add MU delete commands to sublist. When it returns true they
        // stay there, ahead of this row's own delete.
        bReturn = withoutRelatedMURows(row, mupeList, primaryKeyName,
            primaryKeyValue, sublist);
    }

    if (logger.isDebugEnabled()) {
        StringBuffer dbgMsg = new StringBuffer();
        dbgMsg.append("DEBUG: changeMUUpdateToDelete return ").append(bReturn);
        logger.debug(dbgMsg.toString());
    }

    return bReturn;
  }

  private StringBuilder getSQLUpdateWhereDelete(StringBuilder sb, Table row)
      throws Exception {

    sb.append("Delete");

    sb.append(" FROM ");
    sb = sqlData.sqlDataUtil.appendName(sb, row.getName());

    sb = getSQLUpdateWhere(sb, row);

    return sb;
  }

  /**
   * Removes one of the matching rows. The matches are copied into a temp table numbered by
   * ART_NUM, ART_NUM 1 is dropped there, all matches are deleted from the target and the rest are
   * inserted back. Example: three matching rows end up as two.
   */
  private ArrayList<String> getSQLUpdateCoreDeleteTeradata(ArrayList<String> sublist, Table row) throws Exception {
    StringBuilder sb = new StringBuilder();
    String artTempTable = null;
    boolean bResult = true;

    artTempTable = getTempTableName();

    // first check if defined Table exists.

    bResult = sqlData.sqlC5Urbs
        .runDBIfExist(sqlData.sqlDataCreate.selectSystemTable(artTempTable).toString());
    if (bResult) {
      sb.append("Drop").append(" TABLE ");
      sb = sqlData.sqlDataUtil.appendName(sb, artTempTable).append(";").append(sqlData.end);

      sublist.add(sb.toString());

      // Clear buffer
      sb = new StringBuilder();
    }

    // create temp table with the matching rows, numbered by ART_NUM
    sb.append("Create").append(" MULTISET TABLE ");
    sb = sqlData.sqlDataUtil.appendName(sb, artTempTable);
    sb.append(" AS ( ").append(Define.newLine);
    sb.append("SELECT ROW_NUMBER() OVER (ORDER BY ");
    getColumnNames(sb, row);
    sb.append(") ART_NUM, ");
    // append columns from row
    getColumnNames(sb, row);
    sb.append(" FROM ");
    sb = sqlData.sqlDataUtil.appendName(sb, row.getName());
    getSQLUpdateWhere(sb, row);
    sb.append(" ) WITH DATA;").append(sqlData.end);

    sublist.add(sb.toString());

    sb = new StringBuilder();

    // delete the first record from the temp table
    sb.append("Delete").append(" FROM ");
    sb = sqlData.sqlDataUtil.appendName(sb, artTempTable);
    sb.append(" WHERE ART_NUM = 1;").append(sqlData.end);

    sublist.add(sb.toString());

    sb = new StringBuilder();

    // delete all records from the table:

    sb.append("Delete");
    sb.append(" FROM ");
    sb = sqlData.sqlDataUtil.appendName(sb, row.getName());

    getSQLUpdateWhere(sb, row);
    sb.append(sqlData.end);
    sublist.add(sb.toString());

    // move data back to this table
    sb = new StringBuilder();
    sb.append("Insert").append(" INTO ");
    sb = sqlData.sqlDataUtil.appendName(sb, row.getName()).append(" ( ");
    getColumnNames(sb, row);
    sb.append(" ) ");
    sb.append("SELECT ");
    getColumnNames(sb, row);
    sb.append(" FROM ");
    sb = sqlData.sqlDataUtil.appendName(sb, artTempTable);
    sb.append(";").append(sqlData.end);

    sublist.add(sb.toString());

    sb = new StringBuilder();

    sb.append("Drop").append(" TABLE ");
    sb = sqlData.sqlDataUtil.appendName(sb, artTempTable);
    sb.append(";").append(sqlData.end);

    sublist.add(sb.toString());

    return sublist;
  }

  private ArrayList<String> getSQLUpdateCoreDelete(ArrayList<String> sublist, Table row)
      throws Exception {

    if (sqlData.DB_TYPE == Define.DB_TYPE_TERADATA) {

      getSQLUpdateCoreDeleteTeradata(sublist, row);

      return sublist;
    }

    StringBuilder sb = new StringBuilder();

    // Same per-type one-row limits as getSQLUpdateCore, but applied to every delete, not only to
    // MU rows. DB_TYPE 15 adds no limit, so all matching rows are deleted.
    switch (sqlData.DB_TYPE) {
      case Define.DB_TYPE_SQLSERVER:
      case Define.DB_TYPE_CONNX:
      case Define.DB_TYPE_SYBASE:
      case Define.DB_TYPE_SYBASE_ASE:
          sb.append("Set RowCount 1").append(sqlData.end).append(Define.newLine);
          break;
      case Define.DB_TYPE_ORACLE:
      case Define.DB_TYPE_MYSQL:
      case Define.DB_TYPE_MAXDB:
      case Define.DB_TYPE_HANA:
      case Define.DB_TYPE_POSTGRESQL:
          break;
      case Define.DB_TYPE_DB2:
          sb.append("CURSOR").append(sqlData.end);
          sublist.add(sb.toString()); // Save the result
          sb = new StringBuilder(); // Clear
          break;
      default:
          throw new Exception("Internal Error 5");
    }

    switch (sqlData.DB_TYPE) {
        case Define.DB_TYPE_SQLSERVER:
        case Define.DB_TYPE_ORACLE:
        case Define.DB_TYPE_CONNX:
        case Define.DB_TYPE_MYSQL:
        case Define.DB_TYPE_SYBASE:
        case Define.DB_TYPE_SYBASE_ASE:
        case Define.DB_TYPE_MAXDB:
        case Define.DB_TYPE_HANA:
        case Define.DB_TYPE_POSTGRESQL:
            sb = getSQLUpdateWhereDelete(sb, row);
            break;
        case Define.DB_TYPE_DB2:
            sb.append("Select").append(" * FROM ");
            sb = sqlData.sqlDataUtil.appendName(sb, row.getName());
            sb = getSQLUpdateWhere(sb, row);
            sb.append(" FOR UPDATE").append(Define.newLine);
            sublist.add(sb.toString());
            sb = new StringBuilder();

            sb.append("Delete").append(" FROM ");
            sb = sqlData.sqlDataUtil.appendName(sb, row.getName());
            sb.append(" WHERE CURRENT OF ");
            sublist.add(sb.toString());
            break;
        default:
        	throw new Exception("Internal Error 6");
    }

    switch (sqlData.DB_TYPE) {
      case Define.DB_TYPE_SQLSERVER:
      case Define.DB_TYPE_CONNX:
      case Define.DB_TYPE_SYBASE:
      case Define.DB_TYPE_SYBASE_ASE:
          sb.append(sqlData.end).append(Define.newLine).append("Set RowCount 0");
          sb.append(Define.newLine);
          sublist.add(sb.toString());
          break;
      case Define.DB_TYPE_ORACLE:
          sb.append(" AND ROWNUM = 1").append(sqlData.end);
          sublist.add(sb.toString());
          break;
      // For DB_TYPE 5 all three commands are already in sublist.
      case Define.DB_TYPE_DB2:
          break;
      case Define.DB_TYPE_MYSQL:
          sb.append(" LIMIT 1").append(Define.newLine);
          sublist.add(sb.toString());
          break;
      case Define.DB_TYPE_MAXDB:
      case Define.DB_TYPE_HANA:
          sb.append(" AND ROWNO <= 1").append(sqlData.end);
          sublist.add(sb.toString());
          break;
      case Define.DB_TYPE_POSTGRESQL:
    	  sublist.add(sb.toString());
    	  break;
      default:
          throw new Exception("Internal Error 7");
    }

    return sublist;
  }

  private Table getTableFromName(ArrayList<Table> tList, String tableName, String columnName, String columnValue) {
    // With columnName and columnValue both null, the first table with the name is returned.
    // Otherwise every table is scanned, and the last one whose named column has that exact AI
    // value wins, because the inner break only leaves the column loop. Names compare ignoring
    // case; values compare case-sensitively.
    Table t = null;
    int i = 0;
    for (i = 0; i < tList.size(); i++) {
      Table tTemp = tList.get(i);
      if (tTemp.getName().compareToIgnoreCase(tableName) == 0) {

        if ((columnName == null) && (columnValue == null)) {
          t = tTemp;
          break;
        }

        Column[] columns = tTemp.getColumns();
        for (int j = 0; j < columns.length; j++) {
          Column c = columns[j];
          if (c.getName().compareToIgnoreCase(columnName) == 0) {
            if (c.getAi().compareTo(columnValue) == 0) {
              t = tTemp;
              break;
            }
          }
        }
      }
    }
    return t;
  }

  /**
   * Appends to sb a NOT EXISTS condition over all MU tables under the
   * specified PE table, so the delete only applies when none of them has
   * related data.
   *
   * @return false if the PE table has no child tables, otherwise true
   */
  private boolean checkDataInAnyRelatedMuTables(final String PEtableName,
                                                ArrayList<Table> peList,
                                                final String MUPEtableName,
                                                final String MUPElinkKeyName,
                                                final String MUPElinkKeyValue,
                                                final StringBuilder ck,
                                                StringBuilder sb) throws Exception {
    boolean returnValue = true;
    StringBuilder sTemp = new StringBuilder();

    // Find if PEtableName has any MU under it, then check for real data in
    // each table under the PEtable

    boolean withSelf = false;
    ArrayList<String> allMuUnderPeTableNames = sqlData.sqlDataCreate.findForeignTables(PEtableName, withSelf);
    Table peTable = getTableFromName(peList, PEtableName, null, null);

    if (logger.isDebugEnabled()) {
      StringBuilder s1 = new StringBuilder();        
      s1.append("DEBUG: hasDataInAnyRelatedMuTables(): mupe table ").append(MUPEtableName);
      s1.append("'s parent PE table ").append(PEtableName);
      if (allMuUnderPeTableNames == null) {
        s1.append(" has empty child tables.");
      } else {
        s1.append(" and all children tables: ");
        s1.append(Define.newLine);
        for (String muUnderPeTableName : allMuUnderPeTableNames) {
          s1.append(muUnderPeTableName).append(Define.newLine);
        }
      }
	  logger.debug(s1.toString());
    }

    // A null list returns false and leaves sb unchanged. The caller ignores the result, so the
    // delete is then limited only by its WHERE.
    if (allMuUnderPeTableNames == null) {
      // no related MU tables so no related rows therefore returning false (no need to check for deletion)
      return false;
    }

    // Example with children M1 and M2: ' AND NOT EXISTS ( SELECT 'x' FROM M1 WHERE link = v UNION
    // ALL SELECT 'x' FROM M2 WHERE link = v )'. When the PE table has composite keys, the ck
    // conditions follow each v. Every child is queried on MUPElinkKeyName, so each one needs that
    // column.
    sTemp.append(" AND NOT EXISTS ( ");

    // check for all children MUPE tables of specified PE table
    boolean firstTime = true;
    for (String muUnderPeTableName : allMuUnderPeTableNames) {

      if (!firstTime) {
        sTemp.append(" UNION ALL ");
      }

      sTemp.append("SELECT 'x' FROM ");

      sTemp = sqlData.sqlDataUtil.appendName(sTemp, muUnderPeTableName);

      sTemp.append(" WHERE ");
      sqlData.sqlDataUtil.appendName(sTemp, MUPElinkKeyName);
      sTemp.append(" = ");
      sqlData.sqlDataUtil.appendValue(sTemp, MUPElinkKeyValue, MUPEtableName, MUPElinkKeyName);

      if (peTable.hasCompositeKeys())
        sTemp.append(ck);

      firstTime = false;
    }

    sTemp.append(" )");

    if (logger.isDebugEnabled()) {
      StringBuilder sDbg = new StringBuilder();
      sDbg.append("checkDataInAnyRelatedMuTables: SQL1 [").append(sb);
      sDbg.append("] append SQL2 [").append(sTemp).append("]");
      logger.debug(sDbg.toString());
    }

    sb.append(sTemp);

    return returnValue;
  }

  /*
   * Adds a delete of the parent PE row if it has no data and no related MU rows.
   *
   * returns the SQL to be run
   */
  private ArrayList<String> deleteEmptyPEIfNoMU(ArrayList<String> sublist, Table row,
                                                       ArrayList<Table> peList) throws Exception {
    if (!row.isMuPeTable()) {
      return sublist;
    }

    String MUPEtableName = row.getName();
    String PEtableName = null;
    String MUPElinkKeyName = null;
    String MUPElinkKeyValue = null;

    // The last foreign-key column supplies the link column, its AI value and the parent PE table.
    for (Column c : row.getColumns()) {
      if (c.getForeignKey() != null) {
        MUPElinkKeyName = c.getName();
        MUPElinkKeyValue = c.getAi();
        PEtableName = c.getForeignTable();
      }
    }

    ArrayList<String> names = sqlData.getDbinfo().getPEDataColumns(PEtableName);

    StringBuilder sb = new StringBuilder();
    StringBuilder ck = new StringBuilder();

    // Deletes the parent PE row only if all its data columns are NULL and no child MU table still
    // has a row for the link value. This command follows the row's own delete in sublist, so that
    // delete has already run when NOT EXISTS is evaluated.
    sb.append("Delete").append(" FROM ");
    sqlData.sqlDataUtil.appendName(sb, PEtableName);
    sb.append(" WHERE ");
    sqlData.sqlDataUtil.appendName(sb, MUPElinkKeyName).append(" = ");
    sqlData.sqlDataUtil.appendValue(sb, MUPElinkKeyValue, PEtableName, MUPElinkKeyName);

    // The ck text is built once from the AI values of the row's 'ck' columns. It is reused in
    // every NOT EXISTS subquery.
    if (row.hasCompositeKeys()) {
      for (Column c : row.getColumns()) {
        String key = c.getKey();
        if ((key != null) && (key.compareToIgnoreCase("ck") == 0)) {
          ck.append(" AND ");
          sqlData.sqlDataUtil.appendName(ck, c.getName());
          ck.append(" = ");
          sqlData.sqlDataUtil.appendValue(ck, c.getAi(), PEtableName, c.getName());
        }
      }
      sb.append(ck);
    }

    // only delete the PE row if all its data columns are null
    if (names != null && names.size() > 0) {
      for (String name : names) {
        sb.append(" AND ");
        sqlData.sqlDataUtil.appendName(sb, name).append(" IS NULL");
      }
    }

    checkDataInAnyRelatedMuTables(PEtableName, peList, MUPEtableName, MUPElinkKeyName,
                                  MUPElinkKeyValue, ck, sb);

    if (logger.isDebugEnabled()) {
      StringBuilder s1 = new StringBuilder();
      s1.append("DEBUG: add following SQL command for deleteEmptyPEIfNoMU()");
      s1.append(Define.newLine);
      s1.append(sb.toString());
      logger.debug(s1.toString());
    }

    sublist.add(sb.toString());

    return sublist;
  }

  /*
   * operation : If notExistThenInsert <parent_PE> <row value>
   *
   * returns the SQL to be run
   */
  private ArrayList<String> notExistThenInsert(ArrayList<String> sublist, Table peTable) throws Exception {
    StringBuilder sb = new StringBuilder();

    sb = sqlData.sqlDataInsert.notExistThenInsert(sb, peTable);
    if (sb.length() > 0) {
      String st = sb.toString();
      if (logger.isDebugEnabled()) {
        logger.debug("ReptorSQLDataUpdate:notExistThenInsert() add following cmd: " + st);
      }
      sublist.add(st);
    }

    return sublist;
  }

  /**
   * CheckToAddMissingParentPERow() - For a MUPE target row with a new value but
   * no old value, add a command that inserts the parent PE row if it does not exist.
   */
  private ArrayList<String> CheckToAddMissingParentPERow(ArrayList<String> sublist,
                                                                Table row,
                                                                ArrayList<Table> mupeList,
                                                                ArrayList<Table> peList) throws Exception {
    if (logger.isDebugEnabled()) {
      logger.debug(" Calling ReptorSQLDataUpdate.addMissingParentPERow() for table "
          + row.getName() + ", parent table name "
          + row.getParentTableName());
    }

    if (!row.isMuPeTable()) {
      return sublist;
    }

    String MUPEtableName = row.getName();
    String PEtableName = null;
    String PEFOREIGNKeyName = null;
    String PEFOREIGNKeyValue = null;
    String PrimaryKeyName = null;
    String PrimaryKeyValue = null;

    int ix = 0; // index column value of MUPE table
    int ix2 = 0; // index2 column value of MUPE table
    boolean nextStep = false;
    String ai = null;
    String bi = null;
    Table peTable = null;

    if (logger.isDebugEnabled()) {
      logger.debug(Column.dump(row.getName(), row.getColumns()));
    }

    // When several columns are of the same kind, the last one wins. The data value comes from the
    // last column with no foreign key, no primary key and no ix.
    for (Column c : row.getColumns()) {
      if (c.getForeignKey() != null) {
        PEFOREIGNKeyName = c.getName();
        PEFOREIGNKeyValue = c.getAi();
        PEtableName = c.getForeignTable();
      } else if (c.hasPrimaryKey()) {
        PrimaryKeyName = c.getName();
        PrimaryKeyValue = c.getAi();
      } else if (c.getIx() == -1) {
        ai = c.getAi();
        bi = c.getBi();
      }
    }

    // continue only if the row has a new value but no old value
    if ((ai != null) && (ai.length() > 0) && ((bi == null) || (bi.length() == 0))) {
      nextStep = true;
    }

    // These checks run before nextStep is tested, so every MUPE row reaching here needs its parent
    // in peList, even when no insert follows. The parent is matched on the link column name and
    // the row's AI link value.
    if (PEtableName == null) {
      Exception ex = new Exception("Cannot find parent table Name");
      logger.error(MessageManager.getMessage("System.Stack",
          new Object[] { Define.stackTraceToString(ex) }));
      throw ex;
    }

    // PEtable must always be found:
    peTable = getTableFromName(peList, PEtableName, PEFOREIGNKeyName, PEFOREIGNKeyValue);
    if (peTable == null) {
      Exception ex = new Exception("Cannot find parent table Information");
      logger.error(MessageManager.getMessage("System.Stack",
          new Object[] { Define.stackTraceToString(ex) }));
      throw ex;
    }

    if (logger.isDebugEnabled()) {
      logger.debug(Column.dump(peTable.getName(), peTable.getColumns()));
    }

    if (logger.isDebugEnabled()) {
      StringBuilder sDbg = new StringBuilder();
      sDbg.append("ReptorSQLDataUpdate.addMissingParentPERow: ");
      sDbg.append("MUPEtableName: ").append(MUPEtableName);
      sDbg.append(", PEtableName: ").append(PEtableName);
      sDbg.append(", PEFOREIGNKeyName: ").append(PEFOREIGNKeyName);
      sDbg.append(", PEFOREIGNKeyValue: ").append(PEFOREIGNKeyValue);
      sDbg.append(", PrimaryKeyName: ").append(PrimaryKeyName);
      sDbg.append(", PrimaryKeyValue: ").append(PrimaryKeyValue);
      sDbg.append(",");
      sDbg.append(" ai: ").append(ai);
      sDbg.append(", ix: ").append(ix);
      sDbg.append(", ix2: ").append(ix2);
      sDbg.append(", nextStep: ").append(nextStep ? "true" : "false");
      sDbg.append(", Need to find PE table Primary key name and value, INDEX column name.");
      logger.debug(sDbg.toString());
    }

    if (!nextStep) {
      return sublist;
    }

    sublist = notExistThenInsert(sublist, peTable);

    return sublist;
  }

  private ArrayList<String> getSQLUpdateInternal(ArrayList<String> sublist, Table row,
                                                         ArrayList<Table> mupeList,
                                                         ArrayList<Table> peList) throws Exception {
    Column[] cols = row.getColumns();
    if (cols.length == 0) {
      return sublist;
    }

    // The row delete is added before the PE delete, so the PE statement's NOT EXISTS no longer
    // sees this row.
    if (changeMUUpdateToDelete(row, mupeList, sublist)) {
      // the update is converted to a delete of the row:
      sublist = getSQLUpdateCoreDelete(sublist, row);

      // This function will generate a series of SQL statements which will
      // perform a series of checks to determine if a related PE row
      // should be deleted.
      sublist = deleteEmptyPEIfNoMU(sublist, row, peList);

    } else {

      sublist = getSQLUpdateCore(sublist, row);
    }

    return sublist;
  }

  public String[] getSQLUpdate(Table[] tbls, ArrayList<Table> mupeList, ArrayList<Table> peList, String targetName) throws Exception {
    // Setting a new transaction id makes getTempTableName restart its counter for this call.
    String[] cmds = null;

    // Get transaction ID for Teradata Temp Table:
    Define.setCurrentTransactionId(Define.IncArtTransactionId());

    ReptorSQLDataCreateCompositeKey ckTable = new ReptorSQLDataCreateCompositeKey(sqlData);

    // This runs before any SQL is built, because the WHERE clauses below read the rows' 'ck'
    // columns.
    if (ckTable.isCompositeKeyUsed(tbls)) {
      ckTable.copyCompositeKeysToSubtables(tbls);
    }

    try {
      ArrayList<String> list = new ArrayList<String>();

      for (int index = 0; index < tbls.length; index++) {
        Table row = tbls[index];

        ArrayList<String> sublist = new ArrayList<String>();

        TableMetricsConfig metric = ReptorSQLData.getTableMetric(targetName, row.getName());

        if (!row.isBaseTable()) {
          // non base table

          if ((sqlData.dbMetrics != null) && (sqlData.dbMetrics.bfakeIUD == true)) {
            // do the Insert directly, without checks for DB type specific.

            StringBuilder sb = new StringBuilder();
            // With bfakeIUD the non-base row becomes an insert directly, without checking whether
            // the target row exists.
            sb = getSQLUpdateRest(sb, row);

            metric.incUpdates();

            list.add(sb.toString());
          } else {
            // Use DB Type specific checks
            switch (sqlData.DB_TYPE) {
              case Define.DB_TYPE_SQLSERVER: {
                boolean bResult = getSQLUpdateIfExist(row);
                if (bResult) {
                  // An existing row flagged IF_NOT_EXIST_ADD produces no statement and no metric
                  // count.
                  if (row.getAttribute() == Table.RowAttribute.IF_NOT_EXIST_ADD)
                    ; // ignore the row
                  else {
                    sublist = getSQLUpdateInternal(sublist, row, mupeList, peList);
                    if (sublist != null) {
                      // Metrics count generated statements, not rows. One update may add several,
                      // such as CURSOR, SELECT FOR UPDATE or the temp-table steps.
                      metric.incUpdates(sublist.size());
                      list.addAll(sublist);
                    }
                  }
                } else {
                  // Only DB_TYPE 2 adds the missing parent PE row. Its insert is listed before the
                  // row insert, so it runs first.
                  sublist = CheckToAddMissingParentPERow(sublist, row, mupeList, peList);
                  if (sublist != null) {
                    metric.incUpdates(sublist.size());
                    list.addAll(sublist);
                  }

                  // Row does not exist, so do Insert
                  StringBuilder sb = new StringBuilder();
                  sb = getSQLUpdateRest(sb, row);
                  metric.incUpdates();
                  list.add(sb.toString());
                }
                break;
              }
              default: {
                boolean bResult = getSQLUpdateIfExist(row);
                if (bResult) {
                  if (row.getAttribute() == Table.RowAttribute.IF_NOT_EXIST_ADD)
                    ; // ignore the row
                  else {
                    sublist = getSQLUpdateInternal(sublist, row, mupeList, peList);
                    if (sublist != null) {
                      metric.incUpdates(sublist.size());
                      list.addAll(sublist);
                    }
                  }
                } else {
                  // Row does not exist, so do Insert
                  StringBuilder sb = new StringBuilder();
                  sb = getSQLUpdateRest(sb, row);
                  metric.incUpdates();
                  list.add(sb.toString());
                }
                break;
              }
            }
          }
        } else { // base Table
          // Base-table rows are never checked for existence or turned into inserts. A row with
          // only primary-key columns has nothing to SET and is skipped.
          if (!emptyColumnExceptPrimarykeyInBaseTable(row)) {
            sublist = getSQLUpdateInternal(sublist, row, mupeList, peList);
            if (sublist != null) {
              metric.incUpdates(sublist.size());
              list.addAll(sublist);
            }
          }
        }

      }

      // Convert ArrayList to String[]

      if (sqlData.isBatch()) {
        // In batch mode '#' is appended once, after the commands of all rows.
        list.add("#");
      }

      cmds = new String[list.size()];
      list.toArray(cmds);

    } catch (Exception ex) {
      logger.error(MessageManager.getMessage("System.Cause", new Object[] { ex.getMessage() }));
      logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex) }));
      throw ex;
    }
    return cmds;
  }

}
