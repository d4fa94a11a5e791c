/*
 * Turns Adabas objects into binary BCP data files for SQL Server, one file per table that the
 * control handler lists, laid out as that table's BCP columns. createData walks each object and
 * each metadata table, and builds each row in three steps: fanAddRow makes a table current,
 * fanAddField or fanAddIsnField store column values as strings, and fanEndRow writes them.
 * fanEndRow opens the file on first use and writes every column in format order through a writer
 * chosen by column type, all sharing byteBuffer. Only one row can be open at a time, so a row must
 * end before another table's row starts.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.binmessage.Metadata;
import com.zallador.ada.reptor.binmessage.MetadataField;
import com.zallador.ada.reptor.binmessage.MetadataTable;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.AdabasObjectWrapper;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.util.Define;
import com.zallador.adabas.targetadapter.sdk.AdabasObject;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * This class generates binary BCP data files for SQL Server from Adabas
 * objects, using the column layout of the BCP format file control statement.
 *
 */
public class Bin2SqlLoaderDataHandlerSqlServer extends Bin2SqlLoaderDataHandler implements
IBinDataHandler 
{
    private static final Logger logger = LogManager.getLogger(Bin2SqlLoaderDataHandlerSqlServer.class);
    /**
     * Source of the table list, table types, key names and field definitions that createData reads
     * for every object.
     */
    private Metadata metadata;
    /**
     * Supplies column name conversion through writeName, the table names and their BCP column
     * layouts, the output directory and timestamp for file names, and the null handling settings
     * read by the float, numeric and decimal writers.
     */
    private Bin2SqlLoaderControlHandlerSqlServer controlHandler;
    
    /**
     * Per-table output state keyed by table name; built once on first use by getFanTableHashtable
     * and reused for all later rows and by closeAllStreams.
     */
    private Hashtable<String, Bin2SqlLoaderDataHandlerSqlServer.FanTableInfo> fanTableHashtable;
    /**
     * Row in progress: set by fanAddRow, required by every fanAddField and by fanEndRow, and reset
     * to null when fanEndRow finishes, so only one row of one table can be open at a time.
     */
    private Bin2SqlLoaderDataHandlerSqlServer.FanTableInfo currentFanTableInfo;
    /**
     * When true, fanEndRow also writes a readable text copy of each row to a .DBGDAT file beside
     * the data file.
     */
    private boolean debugOutputFlag = false;

    
    /**
     * Scratch buffer shared by all column writers; the fixed-size writers need at most 20 bytes,
     * and writeVarChar enlarges it when a prefixed string does not fit.
     */
    private int byteBufferLen = 4096;
    private byte[] byteBuffer = new byte[byteBufferLen];
    /**
     * Keeps the low 8 bits when an int is split into single bytes, lowest byte first.
     */
    private final int MASK = 0xff;
    /**
     * Layout object2String uses for Date values; it is the same layout valueToDateTime parses back
     * when a datetime column is written.
     */
    private final DateFormat df = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss.SSS");

    /**
     * Only keeps the collaborators; the table map is built on the first row, and each data file is
     * opened on the first completed row of its table.
     */
    public Bin2SqlLoaderDataHandlerSqlServer(Bin2SqlLoaderControlHandlerSqlServer controlHandler, Metadata metadata) 
    {
        setOut(null);
        this.controlHandler = controlHandler;
        this.metadata = metadata;
   
    }


    /*
     * @see com.zallador.ada.reptor.loader.IBinDataHandler#createData(java.util.ArrayList)
     */
    @Override
    public synchronized void createData(ArrayList<AdabasObjectWrapper> objectList) throws Exception 
    {
        // Each object yields rows for every table in the metadata field map: one row for a BASE
        // table, one per list element for an MU table, and for a PE table one per group occurrence
        // plus sub-table rows for each list inside an occurrence. Each row follows fanAddRow, then
        // fanAddField calls, then fanEndRow; an unknown table or column name throws and ends the
        // whole call.
        for (AdabasObjectWrapper wrapper : objectList) 
        {                
            AdabasObject adabasObject = wrapper.getAdabasObject();
            // The field map's keys are table names; its values are the fields of that table, which
            // serve as the column list for PE rows.
            for (Map.Entry<String, ArrayList<MetadataField>> entry : metadata.getFieldMap().entrySet()) 
            {
                
                String tableName = entry.getKey();
                MetadataTable metadataTable = metadata.getTableMetadata(tableName);
                // Converted with writeName so the name matches the keys of the table map and the
                // BCP column names.
                String fileName = controlHandler.writeName(tableName);
                String isnName = controlHandler.writeName("ISN");
                // Converted suffixes for the occurrence number columns: _INDEX for PE rows, _IX
                // for MU rows and _IX2 for lists inside a PE occurrence.
                String underIndexName = controlHandler.writeName("_INDEX");
                String underIxName = controlHandler.writeName("_IX");
                String underIx2Name = controlHandler.writeName("_IX2");
                // When composite keys exist, every row copies those key fields instead of the
                // single primary key.
                boolean composite = !metadata.getCompositeKeys().isEmpty();
                switch (metadataTable.getType()) 
                {
                    // One row per object: key fields first, then ISN, then every other BCP column
                    // matched to an Adabas field by converted name.
                    case BASE:
                        fanAddRow(fileName);        
                        String primaryKeyName = metadata.getPrimaryKey();
                        // Holds the key names already set; the loop over the remaining columns
                        // skips any column whose name equals one of them.
                        ArrayList<String> handled = new ArrayList<String>();                      
                        if (composite) 
                        {
                            for (String compositeKey : metadata.getCompositeKeys()) 
                            {
                                // Composite key values go into the columns of those fields as
                                // defined for this table.
                                fanAddField(fileName, metadata.getFieldHashMap().get(tableName).get(compositeKey), adabasObject.evaluateValue(compositeKey));
                                handled.add(compositeKey);
                            }
                        }
                        else if (!primaryKeyName.equals("ISN")) 
                        {
                            // A single primary key other than ISN is set here; an ISN key needs
                            // nothing extra, because ISN is always set just below.
                            fanAddField(fileName, metadata.getFieldHashMap().get(tableName).get(primaryKeyName), adabasObject.evaluateValue(primaryKeyName));
                            handled.add(primaryKeyName);
                        }
                        // ISN goes into the column named writeName("ISN"); fanAddIsnField throws
                        // if the table has no such column.
                        fanAddIsnField(fileName, adabasObject.evaluateValue("ISN").toString());
                        handled.add("ISN");
                        // Walks the columns in format order and, for each, scans the table's
                        // fields for one whose converted name equals the column name; a column
                        // with no matching field keeps no value and is written by its type's null
                        // rule.
                        for (FanColumnInfo fields : getFanTableHashtable().get(fileName).fanColumnList) {
                            if (!handled.contains(fields.columnName)) {
                                HashMap<String, MetadataField> fHashMap = metadata.getFieldHashMap().get(tableName);
                                for (Map.Entry<String, MetadataField> entry1 : fHashMap.entrySet()) {
                                    String key = controlHandler.writeName(entry1.getKey());
                                    if (key.contentEquals(fields.columnName)) {
                                        MetadataField value = entry1.getValue();
                                        fanAddField(fileName, value, adabasObject.evaluateValue(entry1.getKey()));
                                    }
                                }
                            }
                        } 
                        // Writes the row and clears the values, so the next object starts from
                        // empty columns.
                        fanEndRow(fileName);
                        break;
                        
                    case MU:
                    {
                        // The Adabas field name is the table name minus the metadata file name and
                        // one separator character; for file name EMP and table EMP_PHONES it is
                        // PHONES.
                        String adabasName = tableName.substring(metadata.getFileName().length() + 1);
                        String aName = controlHandler.writeName(adabasName);
                        Object obj = adabasObject.evaluateValue(adabasName);
                        // A value that is not a List produces no rows for this table.
                        if (obj instanceof List) 
                        {
                            // 1-based occurrence number, written into the column named by the
                            // field name plus the _IX suffix.
                            int cnt = 1;
                            try {
                                for (Object object : (List<?>) obj) {       
                                    // Each element gets its own row holding the parent's key, the
                                    // element value and its occurrence number.
                                    fanAddRow(fileName);
                                    if (composite) {
                                        for (String compositeKey : metadata.getCompositeKeys()) {
                                            // MU rows look key fields up in the metadata's full
                                            // field list rather than in this table's fields.
                                            fanAddField(fileName, metadata.getAllFields().get(compositeKey), adabasObject.evaluateValue(compositeKey));
                                        }
                                    }
                                    else {
                                        String primaryKeyName1 = metadata.getPrimaryKey();
                                        if (!primaryKeyName1.equals("ISN")) {
                                            fanAddField(fileName, metadata.getAllFields().get(primaryKeyName1), adabasObject.evaluateValue(primaryKeyName1));
                                        } else {
                                            // An ISN primary key has no MetadataField here, so its
                                            // string goes through the String overload into the
                                            // converted ISN column.
                                            fanAddField(fileName, isnName, adabasObject.evaluateValue(primaryKeyName1).toString());
                                        }
                                    }
                                    // The element itself goes into the column of the MU field,
                                    // converted by object2String.
                                    fanAddField(fileName, metadata.getFieldHashMap().get(tableName).get(adabasName), object);
                                    fanAddField(fileName, aName + underIxName, String.valueOf(cnt++));
                                    fanEndRow(fileName);
                                }
                            }
                            catch (Exception e) {
                                throw e;
                                
                            }
                        }
                    }
                    break;
                    // One row per group occurrence, then sub-table rows for each list field inside
                    // that occurrence.
                    case PE: 
                    {                            
                        String adabasName = tableName.substring(metadata.getFileName().length() + 1);
                        String aName = controlHandler.writeName(adabasName);
                        Object obj = adabasObject.evaluateValue(adabasName);
                        // 1-based occurrence number; it advances for every list element, including
                        // the ones skipped below, so indexes keep the element's position: for
                        // [occurrence, null, occurrence] the rows get 1 and 3.
                        int cnt = 1;
                        if (obj instanceof List) 
                        {                            
                            cnt = 1;
                            for (Object object : (List<?>) obj) 
                            {                                
                                // Only AdabasObject elements become rows; null and other elements
                                // are skipped.
                                if (object != null && object instanceof AdabasObject) 
                                {                                                                    
                                    AdabasObject ao = (AdabasObject) object;
                                    fanAddRow(fileName);
                                    if (composite) 
                                    {
                                        for (String compositeKey : metadata.getCompositeKeys()) 
                                        {
                                            fanAddField(fileName, metadata.getAllFields().get(compositeKey), adabasObject.evaluateValue(compositeKey));
                                        }
                                    }
                                    else 
                                    {
                                        String primaryKeyName1 = metadata.getPrimaryKey();
                                        String key = controlHandler.writeName(primaryKeyName1);
                                        // Without composite keys, the key value is written under
                                        // its converted name. A combined key also gets the key
                                        // value joined to the occurrence number. Its column is
                                        // named by the key, an underscore, the field name and the
                                        // _INDEX suffix. Key 42 in the third occurrence gives
                                        // 42_3.
                                        fanAddField(fileName, key, adabasObject.evaluateValue(primaryKeyName1).toString());
                                        fanAddField(fileName, key + "_" + aName + underIndexName, adabasObject.evaluateValue(primaryKeyName1).toString() + "_" + cnt);
                                    }
                                    // Occurrence number column, named by the field name plus the
                                    // _INDEX suffix.
                                    fanAddField(fileName, aName + underIndexName, String.valueOf(cnt));
                                    // Each field listed for this table is read from the occurrence
                                    // object, while its definition comes from the metadata's full
                                    // field list.
                                    for (MetadataField objectField : entry.getValue()) 
                                    {                                        
                                        MetadataField peField = metadata.getAllFields().get(objectField.getName());                                        
                                        Object peObject = ao.evaluateValue(objectField.getName());
                                        fanAddField(fileName, peField, peObject);
                                    }
                                   
                                    // The PE row is ended here, before any sub-table row starts,
                                    // because only one row can be open at a time.
                                    fanEndRow(fileName);
                                    // Every value in the occurrence that is a List is written to
                                    // the sub-table named by this table, an underscore and the
                                    // converted field name; fanAddRow throws if that table is not
                                    // in the table map.
                                    for (String f : ao.getKeys()) {
                                        // Numbers the list elements 1, 2, 3 within one field,
                                        // starting again for each field.
                                        int cnt2 = 1;
                                        if (ao.evaluateValue(f) instanceof List) {
                                            String mupeTable = fileName + "_" + controlHandler.writeName(f);
                                            for (Object mupe : (List<?>) ao.evaluateValue(f)) {
                                                fanAddRow(mupeTable);
                                                if (composite) {
                                                    for (String compositeKey : metadata.getCompositeKeys()) {
                                                        fanAddField(mupeTable, metadata.getAllFields().get(compositeKey), adabasObject.evaluateValue(compositeKey));
                                                    }
                                                }
                                                else {
                                                    String primaryKeyName1 = metadata.getPrimaryKey();

                                                    String key = controlHandler.writeName(primaryKeyName1);
                                                    // Links each sub-table row to its PE row through the
                                                    // same combined key value, such as 42_3; with
                                                    // composite keys the composite fields are copied
                                                    // instead.
                                                    fanAddField(mupeTable, key + "_" + aName + underIndexName, adabasObject.evaluateValue(primaryKeyName1).toString() + "_" + cnt);
                                                }
                                                fanAddField(mupeTable, metadata.getAllFields().get(f), mupe);
                                                // Element number within this list, in the column
                                                // named by the converted field name plus the _IX2
                                                // suffix.
                                                fanAddField(mupeTable, controlHandler.writeName(f) + underIx2Name, String.valueOf(cnt2));
                                                fanEndRow(mupeTable);
                                                cnt2++;
                                            }
                                        }
                                    }
                                }
                                cnt++;
                            }
                        }
                        break;
                    }
                    // Other table types produce no rows.
                    default:
                        break;
                }
            }
        }
    }

    /**
     * @return the fanTableHashtable
     * @throws Exception 
     */
    private Hashtable<String, Bin2SqlLoaderDataHandlerSqlServer.FanTableInfo> getFanTableHashtable() throws Exception 
    {
       // Built once; later calls return the same map, so tables the control handler lists after
       // the first row are not picked up.
       if (fanTableHashtable == null) {
           fanTableHashtable = new Hashtable<String, Bin2SqlLoaderDataHandlerSqlServer.FanTableInfo>();
           Bin2SqlLoaderDataHandlerSqlServer.FanTableInfo table;
           for (String name : controlHandler.getFileNames()) 
           {               
               
               table = new FanTableInfo();
               table.tableName = name;
               // Data file path: output directory from the control handler, the table name, an
               // underscore, the control handler's timestamp and the .BCPDAT extension.
               table.fPath = controlHandler.getFullLogPath() + name + "_" + controlHandler.getNowDateTime() + ".BCPDAT";
               // os stays null until fanEndRow writes this table's first row, and closeAllStreams
               // sets it back to null.
               table.os = null;
              
               Hashtable<String, BcpFieldInfo> bcpColumns = controlHandler.getBcpTableHashtable().get(name);
               
               // Every listed table must have a BCP column layout; a missing one fails the whole
               // map build.
               if (bcpColumns == null)
               {
                   String msg = "ERROR: startDocument: table name '" + name + "' cannot be found in myControlHandler.bcpTableHashtable.";
                   logger.error(msg);
                   throw new Exception(msg);
               }
               
               // Both structures hold the same FanColumnInfo objects: the map finds a column by
               // name when values are set, and the array gives the format order when they are
               // written.
               HashMap<String, FanColumnInfo> fanColumnArray = new HashMap<String, FanColumnInfo>();
               FanColumnInfo[] fanColumnList = new FanColumnInfo[bcpColumns.size()];
               //create a columnName list, use bcpColumns to make sure all the names we are going to search are in right case.
               for (BcpFieldInfo f : bcpColumns.values())
               {
                   FanColumnInfo fc = new FanColumnInfo();                   
                   fc.columnName = f.getName();
                   // Values start unset and go back to null after each written row.
                   fc.columnValue = null;
                   fc.bcpFieldInfo = f;
                   fanColumnArray.put(fc.columnName, fc);
                   // getIndex is taken as the 1-based position in the format, so indexes must be
                   // distinct and run from 1 to the column count; an index above the count throws,
                   // and a repeated index leaves another slot null.
                   fanColumnList[f.getIndex()-1] = fc;
               }
               
               table.fanColumnArray = fanColumnArray;
               table.fanColumnList = fanColumnList;
               
               fanTableHashtable.put(name, table);
               
           }
       }
       return fanTableHashtable;
    }


    /**
     * Flushes and closes every open data file. Flush errors are logged, close errors are ignored,
     * and os is set to null in any case, so a later completed row would open the file again.
     */
    @Override
    public void closeAllStreams() 
    {
        try
        {
            // May build the table map if no row was written yet; an exception from that is
            // swallowed by the outer catch.
            for (FanTableInfo t : getFanTableHashtable().values())
            {
                // Tables that never had a row written have no stream and are skipped.
                if (t.os != null)
                {
                    try
                    {
                        t.os.flush();
                    }
                    catch (Exception e) 
                    {
                        logger.error("Failed to flush data stream.", e);
                    }
                    try
                    {
                        t.os.close();
                    }
                    catch (Exception e) 
                    {
                        //continue
                    }
                    finally 
                    {
                        t.os = null;
                    }
                }
            }
        }
        catch (Exception e) 
        {
            //continue
        }

        
    }



    /**
     * Gives the string stored as a column value, which the column writers later parse by column
     * type; null stays null, so fanAddField leaves the column unset.
     */
    private String object2String(Object object, MetadataField metadata) {        
        if (object == null) {
            return null;
        }
        else if (object instanceof Integer) {
            return Integer.toString((int)object);
        }
        else if (object instanceof Long) {
            return Long.toString((long)object);
        }
        else if (object instanceof Float) {
            return Float.toString((float)object);
        }
        else if (object instanceof Double) {
            return Double.toString((double)object);
        }
        else if (object instanceof Short) {
            return Short.toString((short)object);
        }
        else if (object instanceof Date) {
            return df.format((Date)object);
        }
        // Every other type uses toString, whose text must then suit the column's writer, for
        // example a whole number for SQLINT.
        return object.toString();
    }


    /**
     * Finishes the current row: checks that it belongs to name, opens the data file and the
     * optional debug file if needed, writes every column in format order, then clears all values
     * and the current row.
     */
    private void fanEndRow(String name)  throws Exception
    {
        if (currentFanTableInfo == null)
        {
            String msg = "ERROR: fanEndRow: table name '" + name + "' fanAddRow is not setup yet.";
            logger.error(msg);
            throw new Exception(msg);
        }

        // A row of another table is still open; mixing the two would put values into the wrong
        // file.
        if (!currentFanTableInfo.tableName.equals(name))
        {
            String msg = "ERROR: fanEndRow: Previous table '" 
                + currentFanTableInfo.tableName + "' is not finished " +
                        "and the new table '" + name + "' already started.";
            logger.error(msg);
            throw new Exception(msg);
        }

        // Opening here rather than when the map is built means only tables that get a row get a
        // file; FileOutputStream truncates any file already at the path.
        if (currentFanTableInfo.os == null)
        {
            try
            {
                // With debug logging enabled the stream is unbuffered, so every column write
                // reaches the file at once; otherwise writes are held until flush or close.
                if (logger.isDebugEnabled()) {
                    currentFanTableInfo.os = new FileOutputStream(new File(currentFanTableInfo.fPath));
                }
                else {
                    currentFanTableInfo.os = new BufferedOutputStream(new FileOutputStream(new File(currentFanTableInfo.fPath)));
                }
                if (logger.isDebugEnabled()) logger.debug("DEBUG: open bcp data file '" + currentFanTableInfo.fPath + "'");
            }
            catch (Exception e)
            {
                String msg = "ERROR: fanEndRow: Cannot create output file name '" + currentFanTableInfo.fPath + "'";
                logger.error(msg);
                throw new Exception(msg);
            }
        }

        if (debugOutputFlag && currentFanTableInfo.dbg == null)
        { 
            try
            {
                // The debug path mirrors the data path with the .DBGDAT extension, and its text is
                // written as UTF-8.
                currentFanTableInfo.dbgPath = controlHandler.getFullLogPath() 
                    + name + "_" +  controlHandler.getNowDateTime() + ".DBGDAT";
                currentFanTableInfo.dbg = new OutputStreamWriter(
                        new BufferedOutputStream(new FileOutputStream(new File(currentFanTableInfo.dbgPath))),
                        "utf8" );
                logger.debug("DEBUG: open bcp debug data file '" + currentFanTableInfo.dbgPath + "'");
            }
            catch (Exception e)
            {
                String msg = "ERROR: fanEndRow: Cannot create bcp debug output file name '" + "'";         
                logger.error(msg);
                throw new Exception(msg);
            }            
        }

        // Every column is written, set or not; a column with no value in this row is written by
        // its type's null rule. If a writer throws, the earlier columns of the row are already in
        // the stream.
        for (FanColumnInfo c : currentFanTableInfo.fanColumnList)
        {
            writeOutBinaryData(currentFanTableInfo, c);
        }

        // A failure in the debug copy is only logged at debug level; by then the binary row is
        // already written.
        if (debugOutputFlag)
        {
            boolean hasError = false;
            try
            {
                //write debug data
                currentFanTableInfo.dbg.write(Define.newLine 
                    + "***Line: " + currentFanTableInfo.line + Define.newLine);
                int i = 1;
                // The debug copy walks the name map, whose iteration order is not the format
                // order, so i is a running count rather than the BCP column index.
                for (FanColumnInfo c : currentFanTableInfo.fanColumnArray.values())
                {
                    // Stops at the first failed column and then leaves out the row's closing
                    // newline.
                    if (!writeOutDebugData(currentFanTableInfo.line, i++, c))
                    {
                        hasError = true;
                        break;
                    }
                }

                if (!hasError)
                {
                    currentFanTableInfo.dbg.write(Define.newLine);
                }
            }
            catch (Exception e)
            {
                //log the error only, don't let the row fail
                logger.debug("ERROR: " + e.getMessage());
                String msg = "DEBUG: Can not write debug data file '" 
                    + currentFanTableInfo.dbgPath + "'";
                logger.debug(msg);
                hasError = true;
            }

            // Counts debug rows; writeOutDebugData prints the full column layout only when this
            // count is 1.
            currentFanTableInfo.line++;            
        }

        // Clearing here lets fields with no value in the next row come out by the null rule
        // instead of repeating this row's values.
        for (FanColumnInfo c : currentFanTableInfo.fanColumnArray.values()) {
            c.columnValue = null;
        }
        // With no current row, any fanAddField before the next fanAddRow throws.
        currentFanTableInfo = null;
    }

    /**
     * Writes one column of the debug copy: the full layout with type, lengths and prefix length
     * when line is 1, a short name and value form otherwise. Returns false instead of throwing on
     * any write error.
     */
    private boolean writeOutDebugData(int line, int index, FanColumnInfo c) throws SAXException
    {
        try
        {
            StringBuilder msg = new StringBuilder();
            if (line == 1)
            {
                msg.append("column index: ").append(index);
                msg.append(", name: '").append(c.columnName).append("'");
                msg.append(", value: '").append(c.columnValue).append("'").append(Define.newLine);

                String s = c.bcpFieldInfo.getCollation();
                // Collation, max length, precision and scale are printed only when set; column
                // type, field type and prefix length always.
                if (s != null && s.length() > 0)
                {
                    msg.append("\tCollation: '").append(c.bcpFieldInfo.getCollation()).append("'").append(Define.newLine);
                }
                msg.append("\tColumn Type: '").append(c.bcpFieldInfo.getColumnType()).append("'").append(Define.newLine);
                msg.append("\tField Type: '").append(c.bcpFieldInfo.getFieldType()).append("'").append(Define.newLine);
                if (c.bcpFieldInfo.getMaxLength() > 0)
                {
                    msg.append("\tMax. Length: '").append(c.bcpFieldInfo.getMaxLength()).append("'").append(Define.newLine);
                }
                if (c.bcpFieldInfo.getPrecision() > 0)
                {
                    msg.append("\tPrecision: '").append(c.bcpFieldInfo.getPrecision()).append("'").append(Define.newLine);
                }
                if (c.bcpFieldInfo.getScale() > 0)
                {
                    msg.append("\tScale: '").append(c.bcpFieldInfo.getScale()).append("'").append(Define.newLine);
                }
                msg.append("\tPrefix Length: '").append(c.bcpFieldInfo.getPrefixLength()).append("'").append(Define.newLine);
            }
            else
            {
                msg.append("column index: ").append(index).append(", name: '").append(c.columnName);
                msg.append("', value: '").append(c.columnValue).append("', ");
            }

            currentFanTableInfo.dbg.write(msg.toString());

            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * Picks the encoder by the column type string from the BCP layout; SQLVARYCHAR and SQLNCHAR
     * share the UTF-16LE string writer, and any other type throws.
     */
    private void writeOutBinaryData(Bin2SqlLoaderDataHandlerSqlServer.FanTableInfo t, Bin2SqlLoaderDataHandlerSqlServer.FanColumnInfo c) throws Exception
    {
        String cType = c.bcpFieldInfo.getColumnType();

        switch (cType)
        {
            case "SQLVARYCHAR":
            case "SQLNCHAR":
                writeVarChar(t, c);
            break;
            case "SQLINT":
                writeInt(t, c);
                break;
            case "SQLNUMERIC":
                writeNumeric(t, c);
                break;
            case "SQLDECIMAL":
                writeDecimal(t, c);
                break;
            case "SQLDATETIME":
                writeDateTime(t, c);
                break;
            case "SQLFLT8":
                writeFloat(t, c);
                break;          
            // SQLDATETIM4 columns always get NULL, whatever value was set.
            case "SQLDATETIM4":
                writeSQLDateTim4Null(t, c);
                break;
            default:
                String msg = "ERROR: writeOutBinaryData: Cannot handle column type '" + cType + "'";
                logger.error(msg);
                throw new Exception(msg);
        }
    }

    /*
     * Writes a SQLDATETIM4 column always as NULL (single 0xFF prefix byte).
     */
    private void writeSQLDateTim4Null(FanTableInfo t, FanColumnInfo c) throws Exception 
    {
        int prefix_len = c.bcpFieldInfo.getPrefixLength();

        // Only a 1-byte prefix can carry the NULL marker, so other prefix lengths are rejected
        // before anything is written.
        if (prefix_len != 1)
        {
            String msg = "ERROR: writeSQLDateTim4: writeSQLDateTim4 is suppose to have 1 bytes prefix length but this table '" 
                + t.tableName + "' column '" + c.columnName + "' has prefix length " + prefix_len;
            logger.error(msg);
            throw new Exception(msg);
        }

        try
        {
            int index = 0;
            
            byteBuffer[index++] = (byte) -1; //-1 means 0xFF NULL value
            
            t.os.write(byteBuffer,0,index);            
          
        }
        catch (Exception e)
        {
            String msg = "ERROR: writeSQLDateTim4: Cannot write SQLDateTim4 value 'NULL' for table '" + t.tableName + "' and column '" + c.columnName + "'";
            logger.error(msg);
            throw new Exception(msg);
        }

    }

    

    /**
     * Writes an 8-byte IEEE double, lowest byte first, after a length byte of 8 when the prefix
     * length is 1; with a 0-byte prefix an empty value is written as 0.0 instead of the NULL
     * marker.
     */
    private void writeFloat(FanTableInfo t, FanColumnInfo c) throws Exception 
    {
        String value = c.columnValue;
        int prefix_len = c.bcpFieldInfo.getPrefixLength();
        if (prefix_len != 1 && prefix_len != 0)
        {
            String msg = "ERROR: writeFloat: writeFloat is suppose to have 0 or 1 bytes prefix length but this table '" 
                + t.tableName + "' column '" + c.columnName + "' has prefix length " + prefix_len;
            logger.error(msg);
            throw new Exception(msg);
        }
        // replace null value with zero
        if (value == null) 
        {
            // Null becomes 0 only when the settings ask for user-defined empty values and do not
            // ask for NULL floats; otherwise it stays null.
            ReptorSQLData sqlData = controlHandler.getSqlData();

            if (sqlData.bUserDefineEmptyValue && !sqlData.bNullForTypeFloat)
            {                    
                value = "0";
            }
        }

        try
        {
            // An empty string is handled like null here.
            if (value == null || value.length() <= 0)
            {
                if (prefix_len == 1)
                {
                    byte[] b = new byte[1];
                    b[0]=(byte) 0xFF; //NULL value
                    t.os.write(b,0,1);
                }
                else
                {
                    // Eight zero bytes, since 0.0 has all bits clear.
                    double d = Double.parseDouble("0");
                    long l = Double.doubleToLongBits(d);
                    byte[] bArray = longToByteArray(l);
                    t.os.write(bArray,0,8);   
                }
            }
            else
            {
                int index = 0;
                // Example: 1.0 has bits 0x3FF0000000000000 and is written as 08, 00 00 00 00 00 00
                // F0 3F with a 1-byte prefix. Text that Double.parseDouble rejects ends in the
                // exception below.
                double d = Double.parseDouble(value);
                long l = Double.doubleToLongBits(d); //See the java.lang.Double.doubleToLongBits(double) method
                byte[] bArray = longToByteArray(l);               
                
                if (prefix_len == 1) byteBuffer[index++] = (byte) 8;
                
                System.arraycopy(bArray, 0, byteBuffer, index, 8);                      
                
                // Writes the length byte, if any, plus the 8 data bytes from the start of the
                // buffer.
                t.os.write(byteBuffer,0,prefix_len + 8);                
            }
        }
        catch (Exception e)
        {
            String msg = "ERROR: writeFloat: Cannot write float value '" 
                + value + "' for table '" + t.tableName 
                + "' and column '" + c.columnName 
                + "' (" + e.getMessage() + ")";
            logger.error(msg);
            throw new Exception(msg);
        }

    }

   

    /**
     * Splits a long into 8 bytes, lowest first; 0x0102 gives 02 01 00 00 00 00 00 00.
     */
    private byte[] longToByteArray(long param)
    {
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++)
        {
            int offset = i * 8;
            result[i] = (byte) ((param >>> offset) & 0xFF);
        }
        return result;
    }

    /**
     * Day count since 1900/01/01 and time of day in 1/300-second ticks, as filled by
     * valueToDateTime.
     */
    class BcpDateTime
    {        
        int bcpDate;
        int bcpTime;
    }

    /**
     * Uses the BCP datetime layout: a length byte of 8 (only with prefix length 1), then the day count and the tick count as
     * two 4-byte little-endian ints. Example: 1900/03/01-12:00:00.000 is written as 08, 3B 00 00
     * 00, 00 C1 C5 00.
     */
    private void writeDateTime(FanTableInfo t, FanColumnInfo c) throws Exception 
    {
        String value = c.columnValue;
        int prefix_len = c.bcpFieldInfo.getPrefixLength();
        if (prefix_len != 1 && prefix_len != 0)
        {
            String msg = "ERROR: writeDateTime: writeDateTime is suppose to have 1 bytes prefix length but this table '" 
                + t.tableName + "' column '" + c.columnName + "' has prefix length " + prefix_len;
            logger.error(msg);
            throw new Exception(msg);
        }
        try
        {
            if (value != null && value.length() != 0)
            {               
                BcpDateTime dt = this.valueToDateTime(value);

                byteBuffer[0] = 8; //length

                byteBuffer[1] = (byte)(dt.bcpDate & MASK);
                byteBuffer[2] = (byte)((dt.bcpDate >> 8) & MASK);
                byteBuffer[3] = (byte)((dt.bcpDate >> 16) & MASK);
                byteBuffer[4] = (byte)((dt.bcpDate >> 24) & MASK);

                byteBuffer[5] = (byte)(dt.bcpTime & MASK);
                byteBuffer[6] = (byte)((dt.bcpTime >> 8) & MASK);
                byteBuffer[7] = (byte)((dt.bcpTime >> 16) & MASK);
                byteBuffer[8] = (byte)((dt.bcpTime >> 24) & MASK);

                // With prefix 1 this writes 9 bytes from offset 0; with prefix 0 it writes only
                // the 8 data bytes from offset 1, skipping the length byte.
                t.os.write(byteBuffer, 1 - prefix_len, 8 + prefix_len);
            }
            else
            {
                // Null and empty values become the single 0xFF NULL byte, whatever the prefix
                // length.
                byteBuffer[0] = (byte) 0xFF; //NULL value
                t.os.write(byteBuffer,0,1);
            }
        }
        catch (Exception e)
        {
            // Parse errors from valueToDateTime, such as a too short string, land here and are
            // rethrown with the value in the message.
            String msg = "ERROR: writeDateTime: Cannot write dateTime for table '" + t.tableName + "' column '" + c.columnName + "' value '" + value + "'";
            logger.error(msg);
            throw new Exception(msg);
        }        
    }


    /**
     * Needs at least 10 characters for the date. A longer value must hold the full 23-character
     * date and time form, since characters 11 to 22 are read as HH:mm:ss.SSS. A date-only value
     * gets time 0.
     */
    private BcpDateTime valueToDateTime(String value)
    {
        //expected input: yyyy/MM/dd-HH:mm:ss.SSS, or date only: yyyy/MM/dd
        //date is days since 1900/01/01, time is in 1/300 seconds

        BcpDateTime dt = null;

        if (value != null)
        {
            int value_length = value.length();
            dt = new BcpDateTime();          
            dt.bcpDate = 0;
            dt.bcpTime = 0;

            String sDate = null;
            String sTime = null;

            sDate = value.substring(0, 10);

            if (value_length > 11)
            {
                sTime = value.substring(11, 23);
            }

            String dateString[] = sDate.split("/");
            int year = Integer.parseInt(dateString[0]);
            int month = Integer.parseInt(dateString[1]);
            int day = Integer.parseInt(dateString[2]);

            // Days from 1900/01/01, negative for earlier dates; 1900/03/01 gives 59.
            dt.bcpDate = Bin2SqlLoaderDataHandlerSqlServer.this.date_diff(1900, 1, 1, year, month, day);


            if (logger.isDebugEnabled())
            {
                StringBuilder sb = new StringBuilder();
                sb.append("DEBUG: Date: Year: ").append(year);
                sb.append(", Month: ").append(month);
                sb.append(", Day: ").append(day);
                sb.append(", BcpDate: ").append(dt.bcpDate);
                logger.debug(sb.toString());
            }
            if (sTime != null)
            {
                String sTimeToSecond = sTime.substring(0, 8);

                String timeString[] = sTimeToSecond.split(":");
                int hour = Integer.parseInt(timeString[0]);
                int min = Integer.parseInt(timeString[1]);
                int second = Integer.parseInt(timeString[2]);
                int mill = Integer.parseInt(sTime.substring(9));

                // Fits in an int: the largest time of day, 23:59:59.999, is 86,399,999 ms.
                long millsecond = hour * 1000 * 60 * 60 + min * 1000 * 60 + second * 1000 + mill;

                // Dividing by 3.3333333333 turns milliseconds into 1/300-second ticks, truncated:
                // 00:00:01.000 gives 300 and 12:00:00.000 gives 12,960,000.
                double millsecond_double = ((double)millsecond / 3.3333333333);
                dt.bcpTime = (int) millsecond_double;

                if (logger.isDebugEnabled()) 
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("DEBUG: Time: Hour: ").append(hour).append(", Min: ");
                    sb.append(min).append(", Second: ").append(second);
                    sb.append(", Mill: ").append(mill);
                    sb.append(", BcpTime: ").append(dt.bcpTime);
                    logger.debug(sb.toString());
                }
            }    
        }
        return dt;
    }


    /**
     * Writes a 20-byte numeric: length 19, precision, scale, sign byte (1 positive, 0 negative)
     * and 16 magnitude bytes, lowest first. The value is taken as the unscaled integer, so any
     * decimal point makes BigInteger throw.
     */
    private void writeNumeric(FanTableInfo t, FanColumnInfo c) throws Exception 
    {
        String value = c.columnValue;
        int prefix_length = c.bcpFieldInfo.getPrefixLength();
        int precision = c.bcpFieldInfo.getPrecision();
        int scale = c.bcpFieldInfo.getScale();

        // Only a 1-byte prefix is supported; NULL is the single 0xFF byte.
        if (prefix_length != 1)
        {
            String msg = "ERROR: writeNumeric: writeNumeric is suppose to have 1 bytes prefix length but this table '" 
                + t.tableName + "' column '" + c.columnName + "' has prefix length " + prefix_length;
            logger.error(msg);
            throw new Exception(msg);
        }

        int total_data_length = 19;
        int total_length = total_data_length + prefix_length;

        // Null becomes 0 under the same settings as in writeDecimal, including
        // bNullForTypeDecimal.
        if (value == null) 
        { 
            //check to see if the user handle null value conversion by himself
            ReptorSQLData sqlData = controlHandler.getSqlData();

            if (sqlData.bUserDefineEmptyValue && !sqlData.bNullForTypeDecimal) 
            {                    
                value = "0";
            }
        }

        try
        {        
            if (value == null)
            {
                byte[] b = new byte[1];
                b[0] = (byte) 0xFF; //NULL value
                t.os.write(b,0,1);
            }
            else
            {

                StringBuilder sb = new StringBuilder();
                // The sign comes from a leading '-', which is then removed so BigInteger gets only
                // the magnitude.
                if(value.charAt(0) == '-') {
                    byteBuffer[3] = (byte) 0;
                    for (int index = 1;index<value.length();index++)
                        sb.append(value.charAt(index));
                    value = sb.toString();
                }
                else {
                    byteBuffer[3] = (byte) 1;

                }             
                // Leading blanks are removed after the sign check, since BigInteger does not
                // accept them.
                if(value.charAt(0) == ' ') {
                    StringBuffer newValue = new StringBuffer();
                    int startInx = 0;
                    while (value.charAt(startInx) == ' ')
                        startInx++;
                    newValue.append(value.substring(startInx));
                    value = newValue.toString();
                }
                // Example: "-300" sets sign 0, and 300 gives bytes 01 2C, so the row gets 13,
                // precision, scale, 00, 2C 01 and fourteen zero bytes.
                BigInteger a = new BigInteger(value);
                byte[] data = a.toByteArray();

                byteBuffer[0] = 19; //length = total_data_length

                byteBuffer[1] = (Integer.valueOf(precision)).byteValue();
                byteBuffer[2] = (Integer.valueOf(scale)).byteValue();

                // toByteArray is big-endian and may start with a 0x00 sign byte, as 128 gives 00
                // 80; the loop reverses the bytes into lowest-first order.
                int length = data.length > 16 ? 16 : data.length;

                int current_buffer_index = 4; //already have index (0,1,2,3) set before
                int current_data_index = 0;             

                for (current_data_index=0;current_data_index<length; current_data_index++)
                {
                    byteBuffer[current_buffer_index++] = data[length - 1 - current_data_index];    
                }

                // Zero-fills the rest of the 16 magnitude bytes, since byteBuffer still holds
                // bytes from earlier writes.
                for (int index = 4 + length; index<total_length ; index++)
                {
                    byteBuffer[index] = 0;
                }

                t.os.write(byteBuffer, 0, total_length);   
            }
        }
        catch (Exception e)
        {
            String msg = "ERROR: writeNumeric: writeNumeric can not write value '" + value + "' for table '" + t.tableName + "' column '" + c.columnName + "': Reason: " + e.getMessage();
            logger.error(msg);
            throw new Exception(msg);
        }
    }


    /**
     * Same 20-byte layout as writeNumeric, but decimalToInteger2 first turns the value into its
     * unscaled digit string and supplies the sign. Example with scale 2: "-12.5" becomes 1250 with
     * sign 0, written as 13, precision, 02, 00, E2 04 and fourteen zero bytes.
     */
    private void writeDecimal(FanTableInfo t, FanColumnInfo c) throws Exception 
    {
        String value = c.columnValue;
        int prefix_length = c.bcpFieldInfo.getPrefixLength();
        int precision = c.bcpFieldInfo.getPrecision();
        int scale = c.bcpFieldInfo.getScale();
        boolean positiveValue = true;

        if (prefix_length != 1)
        {
            String msg = "ERROR: writeDecimal: writeDecimal is suppose to have 1 bytes prefix length but this table '" 
                + t.tableName + "' column '" + c.columnName + "' has prefix length " + prefix_length;
            logger.error(msg);
            throw new Exception(msg);
        }

        // replace null value with zero
        if (value == null) 
        {
            ReptorSQLData sqlData = controlHandler.getSqlData();

            if (sqlData.bUserDefineEmptyValue && !sqlData.bNullForTypeDecimal)
            {                    
                value = "0";
            }
        }

        // This conversion runs outside the try below, so its exceptions reach the caller directly,
        // without the stack trace log.
        if (value != null)
        {
            VaDecimal val = new VaDecimal(value, scale, precision);
            decimalToInteger2(val);
            value = val.value;
            if (val.positive) {
                positiveValue = true;
            }
            else {
                positiveValue = false;
            }
        }

        int total_data_length = 19;
        int total_length = total_data_length + prefix_length;
        try
        {
            if (value == null)
            {
                byte[] b = new byte[1];
                b[0] = (byte) 0xFF; //NULL value
                t.os.write(b,0,1);
            }
            else
            {
                if (logger.isDebugEnabled())
                {
                    StringBuilder sb = new StringBuilder();
                    sb.append("writeDecimal: value: '").append(value);
                    sb.append("', scale: '").append(scale).append("', precision: '");
                    sb.append(precision).append("'");
                    logger.debug(sb.toString());
                }
                BigInteger a = new BigInteger(value);
                byte[] data = a.toByteArray();
                byteBuffer[0] = (byte) 19; //length = total_data_length
                byteBuffer[1] = ((Integer.valueOf(precision)).byteValue());
                byteBuffer[2] = ((Integer.valueOf(scale)).byteValue());
                if (positiveValue) {
                    byteBuffer[3] = (byte) 1;
                }
                else {
                    byteBuffer[3] = (byte) 0;
                }
                int length = data.length > 16 ? 16 : data.length;
                int current_buffer_index = 4; //already have index (0,1,2,3) set before
                int current_data_index = 0;             
                for (current_data_index=0;current_data_index<length; current_data_index++)
                {
                    byteBuffer[current_buffer_index++] = data[length - 1 - current_data_index];
                }
                for (int index = 4 + length; index<total_length ; index++)
                {
                    byteBuffer[index] = 0;
                }
                t.os.write(byteBuffer, 0, total_length);                
              
            }
        }
        catch (Exception e)
        {
            // Logs the stack trace through the message catalog before the short error line.
            logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(e) }));
            String msg = "ERROR: writeDecimal: writeDecimal can not write value '" + value + "' for table '" + t.tableName + "' column '" + c.columnName + "': Reason: " + e.getMessage();
            logger.error(msg);
            throw new Exception(msg);
        }
    }


    /**
     * Turns a decimal string into the unscaled digit string for the given scale. The separator and
     * sign are dropped, leading zeros are skipped, fraction digits beyond the scale are cut off
     * (not rounded) and missing ones are padded with '0'. Examples with scale 2: "123.4" gives
     * "12340", "123.456" gives "12345", "0.05" gives "5", and "-7" gives "700" with positive
     * false. Any other character, blanks included, makes it throw. With scale 0, only a leading
     * '-' is removed from value, and positive is set from it.
     */
    private void decimalToInteger2(VaDecimal val) throws Exception
    {
        try
        {
            // With scale 0 no digit check is made; the remaining text goes straight to BigInteger
            // in writeDecimal, so "12.5" fails there.
            if (val.scale == 0)
            {
                val.positive = !val.value.startsWith("-");
                if (!val.positive) val.value = val.value.substring(1);
                return;
            }

            int myScale = val.scale;
            String inValue = val.value;
            // format of exponential notation is #.###Ennn 
            if (inValue.contains("E"))
            {
                // Exponent notation is first expanded through a double, so "1.5E3" becomes 1500.
                // DecimalFormat rounds to at most scale fraction digits and uses the default
                // locale's separator, which is why ',' is accepted below.
                double d = Double.parseDouble(inValue);
                DecimalFormat df = new DecimalFormat("#");
                df.setMaximumFractionDigits(myScale);
                inValue = df.format(d);
            }

            StringBuffer myValue = new StringBuffer();
            boolean afterDecimal = false;
            boolean keepIt = false;
            boolean negative = false;

            for (int i = 0; i < inValue.length(); i++)
            {
                char ch = inValue.charAt(i);
                switch (ch)
                {
                    case '+':
                        break;
                    case '-':
                        negative = true;
                        break;
                    case ',':
                    case '.':
                        afterDecimal = true;
                        break;
                    case '0':
                        keepIt = true;
                        // A zero after the separator uses up one scale digit; once the scale is
                        // used up, further zeros are dropped.
                        if (afterDecimal)
                        {
                            if (myScale > 0)
                            {
                                myScale -= 1;
                            }
                            else
                            {
                                keepIt = false;
                            }
                        }

                        // Zeros are kept only after a digit has been kept, which skips leading
                        // zeros: "007" with scale 2 gives "700".
                        if (keepIt && myValue.length() > 0)
                        {
                            myValue.append(ch);
                        }
                        break;
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                    case '5':
                    case '6':
                    case '7':
                    case '8':
                    case '9':
                        keepIt = true;
                        if (afterDecimal)
                        {
                            if (myScale > 0)
                            {
                                myScale -= 1;
                            }
                            else
                            {
                                // Digits beyond the scale are dropped, not rounded: "1.239" with
                                // scale 2 gives "123".
                                keepIt = false;
                            }
                        }

                        if (keepIt)
                        {
                            myValue.append(ch);
                        }
                        break;                        

                    default:
                        StringBuffer sb = new StringBuffer();
                        sb.append("ERROR:writeDecimal2: there is invalid character in the value '").append(val.value).append("'");
                        String msg = sb.toString();
                        logger.error(msg);
                        throw new Exception(msg);
                }
            }

            // Pads the unused scale digits with zeros, multiplying the value by 10 for each one.
            while (myScale-- > 0)
            {
                myValue.append('0');
            }        

            // An all-zero value such as "0.00" leaves nothing, so "0" is used.
            if (myValue.length() == 0)
            {
                myValue.append('0');
            }

            if (logger.isDebugEnabled()) 
            {
                StringBuilder sb = new StringBuilder();
                sb.append("DEBUG: decimalToInteger2: old value: '").append(val.value).append(", scale: '");
                sb.append(val.scale).append("', precision: '").append(val.precision).append("'").append(Define.newLine);
                sb.append("                          new value: '").append(myValue.toString()).append("'");
                sb.append(", new scale: '").append(myScale);
                logger.debug(sb.toString());
            }

            val.positive = !negative;
            val.value = myValue.toString();           
        }
        catch (Exception e)
        {
            StringBuilder sb = new StringBuilder();
            sb.append("ERROR: decimalToInteger2 can not convert value '").append(val.value);
            sb.append("' to integer with scale");
            String msg = sb.toString();
            logger.error(msg);
            throw new Exception(msg);
        }


    }


    /**
     * Writes a 2-byte byte count, lowest byte first, then the UTF-16LE bytes, cut to the column's
     * max length in bytes; "AB" becomes 04 00 41 00 42 00, and null becomes FF FF.
     */
    private void writeVarChar(FanTableInfo t, FanColumnInfo c) throws Exception 
    {
        String value = c.columnValue;
        int prefix_len = c.bcpFieldInfo.getPrefixLength();
        if (prefix_len != 2)
        {
            String msg = "ERROR: writeVarChar: Varchar is suppose to have 2 bytes prefix length but this table '" 
                + t.tableName + "' column '" + c.columnName + "' has prefix length " + prefix_len;
            logger.error(msg);
            throw new Exception(msg);
        }
        int max_length = c.bcpFieldInfo.getMaxLength();
        try
        {
            if (value != null)
            {                
                //length 2 byte
                //data {length} byte

                byte[] bString = value.getBytes("UTF-16LE"); //the length is twice the number of characters.
                // max_length counts bytes, so a limit of 10 keeps at most 5 UTF-16 code units.
                int string_len = (bString.length > max_length ? max_length : bString.length);

                // Grows the shared buffer, and byteBufferLen with it, so later calls reuse the
                // larger buffer.
                if (prefix_len + string_len > byteBufferLen)
                {
                    byteBufferLen = prefix_len + string_len;
                    byteBuffer = new byte[byteBufferLen];
                }

                byteBuffer[0] = (byte)(string_len & MASK);
                byteBuffer[1] = (byte)((string_len >> 8) & MASK); 

                // Copies only string_len bytes, so a long value is cut at the byte limit.
                System.arraycopy(bString, 0, byteBuffer, 2, string_len);                    

                t.os.write(byteBuffer,0,string_len+2);

            }
            else
            {
                byte[] bString = new byte[2];                    
                bString[0] = (byte) 0xFF; //NULL value
                bString[1] = (byte) 0xFF; //NULL value
                t.os.write(bString,0, bString.length );
            }
        }
        catch (Exception e)
        {
            String msg = "ERROR: writeVarChar: Cannot write string value '" + value + "' to output file '" + t.fPath + "'";
            logger.error(msg);
            throw new Exception(msg);
        }


    }


    /**
     * Writes a 4-byte int, lowest byte first, after a length byte of 4 when the prefix length is
     * 1; 258 becomes 04, 02 01 00 00. Null is the single 0xFF byte whatever the prefix.
     */
    private void writeInt(FanTableInfo t, FanColumnInfo c) throws Exception 
    {
        String value = c.columnValue;
        int prefix_len = c.bcpFieldInfo.getPrefixLength();
        if (prefix_len != 1 && prefix_len != 0)
        {
            String msg = "ERROR: writeInt: writeInt is suppose to have 0 or 1 bytes prefix length but this table '" 
                + t.tableName + "' column '" + c.columnName + "' has prefix length " + prefix_len;
            logger.error(msg);
            throw new Exception(msg);
        }
        try
        {
            int iValue = 0;
            if (value != null) 
            {                
               
                // Text that is not a whole number in int range, such as "1.0", makes parseInt
                // throw and the write fail.
                iValue = Integer.parseInt(value);

                int index = 0;
                
                if (prefix_len == 1) byteBuffer[index++] = (byte) 4; //length of int

                byteBuffer[index++] = (byte)(iValue & MASK);
                byteBuffer[index++] = (byte)((iValue >> 8) & MASK);
                byteBuffer[index++] = (byte)((iValue >> 16) & MASK);
                byteBuffer[index++] = (byte)((iValue >> 24) & MASK);

                t.os.write(byteBuffer,0,index);
            }
            else
            {
                byte[] b = new byte[1];
                b[0] = (byte) 0xFF; //NULL value
                t.os.write(b,0,1);
            }               
        }
        catch (Exception e)
        {
            String msg = "ERROR: writeInt: Cannot write int value '" + value + "' for table '" + t.tableName + "' and column '" + c.columnName + "'";
            logger.error(msg);
            throw new Exception(msg);
        }

    }


    /**
     * Stores one value for the current row under the column named writeName(field.getName()); a
     * later call for the same column in the row replaces the earlier value. A null field throws
     * even when the value is null.
     */
    private void fanAddField(String name, MetadataField field, Object object) throws Exception
    {        
        String value = object2String(object, field);
        if (currentFanTableInfo == null)
        {
            String msg = "ERROR: fanAddField: table name '" + name + "' fanAddRow is not setup yet.";
            logger.error(msg);
            throw new Exception(msg);
        }

        if (!currentFanTableInfo.tableName.equals(name))
        {
            String msg = "ERROR: fanAddField: Previous table '" 
                + currentFanTableInfo.tableName + "' is not finished " +
                        "and the new table '" + name + "' already started.";
            logger.error(msg);
            throw new Exception(msg);
        }

        if (field == null)
        {
            String msg = "ERROR: fanAddField: table name '" + name + "' field is null";
            logger.error(msg);
            throw new Exception(msg);
        }

        // A null value skips the column lookup too, so an unknown column only fails when it has a
        // value.
        if (value != null)
        {

            String fName = controlHandler.writeName(field.getName());

            if (!currentFanTableInfo.fanColumnArray.containsKey(fName))
            {
                String msg = "ERROR: Cannot find column name '" 
                    + fName + "' in table '" + name + "'";
                logger.error(msg);
                throw new Exception(msg);
            }

            currentFanTableInfo.fanColumnArray.get(fName).columnValue = value;
        }
    }

    /**
     * Same as the other overload, but fieldName is used as given, so callers pass a name already
     * converted by writeName.
     */
    private void fanAddField(String name, String fieldName, String value) throws Exception
    {  
        if (currentFanTableInfo == null)
        {
            String msg = "ERROR: fanAddField: table name '" + name + "' fanAddRow is not setup yet.";
            logger.error(msg);
            throw new Exception(msg);
        }

        if (!currentFanTableInfo.tableName.equals(name))
        {
            String msg = "ERROR: fanAddField: Previous table '" 
                + currentFanTableInfo.tableName + "' is not finished " +
                        "and the new table '" + name + "' already started.";
            logger.error(msg);
            throw new Exception(msg);
        }
        if (value != null)
        {
            String fName = fieldName;
            if (!currentFanTableInfo.fanColumnArray.containsKey(fName))
            {
                String msg = "ERROR: Cannot find column name '" 
                    + fieldName + "' in table '" + name + "'";
                logger.error(msg);
                throw new Exception(msg);
            }

            currentFanTableInfo.fanColumnArray.get(fName).columnValue = value;
        }
    }

    /**
     * Makes name the current table for the following fanAddField and fanEndRow calls. It does not
     * check for or end a row still open, and the column values are whatever the last fanEndRow
     * left.
     */
    private void fanAddRow(String name) throws Exception 
    {
        currentFanTableInfo = getFanTableHashtable().get(name);

        if (currentFanTableInfo == null)
        {
            String msg = "ERROR: Can not find information of table '" + name + "'";
            // An unknown table is logged only at debug level, through Define.logger, before the
            // exception.
            if (Define.logger.isDebugEnabled()) Define.logger.debug(msg);
            throw new Exception(msg);
        }


    }


    /**
     * Sets the ISN column of the current row, its name fixed to writeName("ISN"); a null value
     * leaves the column unset.
     */
    private void fanAddIsnField(String name, String value) throws Exception
    {              
        if (currentFanTableInfo == null)
        {
            String msg = "ERROR: fanAddIsnField: table name '" + name + "' fanAddRow is not setup yet.";
            logger.error(msg);
            throw new Exception(msg);
        }

        if (!currentFanTableInfo.tableName.equals(name))
        {
            String msg = "ERROR: fanAddIsnField: Previous table '" 
                + currentFanTableInfo.tableName + "' is not finished " +
                        "and the new table '" + name + "' already started.";
            logger.error(msg);
            throw new Exception(msg);
        }

        if (value != null)
        {
            String isnName = controlHandler.writeName("ISN");
            if (!currentFanTableInfo.fanColumnArray.containsKey(isnName))
            {
                String msg = "ERROR: Cannot find column name 'ISN' in table '" + name + "'";
                logger.error(msg);
                throw new Exception(msg);
            }
            currentFanTableInfo.fanColumnArray.get(isnName).columnValue = value;
        }
    }

    /**
     * return 1 if its a leap year; 0 otherwise.
     */
    private int LeapYear(int yy) {
        int day = 0;
        // Gregorian rule: 2000 gives 1, 1900 gives 0.
        if((yy % 4 == 0) && 
                ((yy % 100 != 0) || (yy % 400 == 0)))
        {
            day = 1;
        }
        return day;
    }

    /**
     * return days in given year.
     */
    private int DaysPerYear(int yy) {
        return 365 + this.LeapYear(yy);
    }

    /**
     * return 1 for August and later months, 0 otherwise;
     * used to alternate between 30 and 31 days per month.
     */
    private int mmm(int mm) {
        // Shifts the odd/even test from August on, so both July and August get 31 days in
        // DaysPerMonth.
        if (mm >= 8) return 1;
        return 0;
    }

    /**
     * return days in a given month.
     */
    private int DaysPerMonth(int yy,int mm) {
        // February is 28 plus the leap day; another month is 30 plus 1 when the month plus mmm is
        // odd: April gives 30 + (4 % 2) = 30, September 30 + (10 % 2) = 30, October 31.
        int days = (mm == 2)
                ? 28 + this.LeapYear(yy)
                        : 30 + ((mm + this.mmm(mm)) % 2);
        return days;
    }

    /**
     * compute the number of days between two dates.
     */
    private int date_diff(int year0, int month0, int day0,
            int year1, int month1, int day1) {
        // Counts every day of the years year0 to year1, subtracts the days before month0 in year0
        // and the days from month1 to December in year1, then adds day1 minus day0. From
        // 1900/01/01 to 1900/03/01: 365, minus 0, minus 306, plus 0 gives 59.
        int yy,mm,t;
        boolean reverse;
        int num_days = 0;
        reverse = false;
        // swap 0 and 1 if 0 > 1
        if ((year0 > year1) ||
                ((year0 == year1) && (month0 > month1)) ||
                ((month0 == month1) && (day0 > day1)))
        {
            t = year0; year0 = year1; year1 = t;
            t = month0; month0 = month1; month1 = t;
            t = day0; day0 = day1; day1 = t;
            reverse = true;
        }
        // compute days
        for (yy = year0; yy <= year1; yy++)
            num_days += DaysPerYear(yy);
        for (mm = 1; mm < month0; mm++)
            num_days -= DaysPerMonth(year0, mm);
        for (mm = month1; mm <= 12; mm++)
            num_days -= DaysPerMonth(year1, mm);
        num_days += day1 - day0;
        // When the dates were swapped the count is negated, so a date before the base gives a
        // negative number.
        return reverse ? -num_days : num_days;

    }


    /**
     * Holder passed in and out of decimalToInteger2: value, scale and precision go in, value comes
     * back as unscaled digits and positive as the sign; precision only shows in debug output.
     */
    private class VaDecimal
    {
        public String value;
        public int scale;
        public int precision;    
        public boolean positive;

        public VaDecimal(String v, int s, int p) {
            this.value = v;
            this.scale = s;
            this.precision = p;
        }
    } 


    /**
     * One column of a table; columnValue is the pending string for the current row, null meaning
     * not set, and bcpFieldInfo gives the type and lengths the writers check.
     */
    private class FanColumnInfo
    {
        String columnName;
        String columnValue;
        BcpFieldInfo bcpFieldInfo;
    }

    /**
     * Output state of one table: data file path and stream, opened on its first completed row, the
     * optional debug writer and path, the debug row count, and its columns by name and in format
     * order.
     */
    private class FanTableInfo
    {
        String tableName;
        String fPath;
        OutputStream os;

        OutputStreamWriter dbg;
        String dbgPath;

        int line;

        HashMap<String, FanColumnInfo> fanColumnArray;
        FanColumnInfo[] fanColumnList;
    }



}
