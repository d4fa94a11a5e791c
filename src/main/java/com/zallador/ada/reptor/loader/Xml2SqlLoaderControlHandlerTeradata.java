/*
 * Generates Teradata MultiLoad control scripts from a SAX pass over the XML message. startElement
 * records the file prefix and the base file name from an Event with Op Create, then sorts each
 * Field into a base, mu, mupe or pe table. At the end of that Event, endElement writes one control
 * file per table, one per missing mupe parent, and a post-processing file that re-adds foreign
 * keys. getBufferedOutputStream picks the current stream and resets the column list; writeFieldMap
 * fills that list, and writeTableColumns and writeTableValues read it back. Layout fields must
 * therefore be written after a stream is chosen and before the insert.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.util.Define;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class Xml2SqlLoaderControlHandlerTeradata extends Xml2SqlLoaderControlHandler {

    private static final Logger logger = LogManager.getLogger(Xml2SqlLoaderControlHandlerTeradata.class);
    /**
     * Layout type template; callers replace the 20 with a computed length, e.g. a length of 40
     * gives " * varchar(40);".
     */
    private static final String sVarchar = " * varchar(20);";
    private static final String sIndex = "_INDEX";
    /**
     * Shared by all instances; getCount raises it under oSync, so each log table name gets a
     * distinct number within the JVM.
     */
    private static int iCount = 0;
    private static final Object oSync = new Object();
    private String sFilePrefix = null;
    /**
     * Open control streams keyed by their final file name, so selecting a table again appends to
     * the same file; closeFiles closes them all.
     */
    private Hashtable<String, BufferedOutputStream> oWriters = new Hashtable<>();
    private ReptorSQLData sqlData = null;
    private TeradataForeignKeys oTfk = null;
    /**
     * Set in endElement when the table named like the base file is reached; it also names the
     * post-processing file.
     */
    private String sBaseTable = null;
    /**
     * Column lists per stream name, read by getFieldArray; a name with no entry gets a fresh empty
     * list.
     */
    private Hashtable<String, ArrayList<String>> oFieldArray = new Hashtable<>();
    /**
     * Column names written to the current layout, in order; the insert column list and the values
     * list are both built from it.
     */
    private ArrayList<String> aFields = new ArrayList<>();
    private String sLoaderServiceName;

    // ctor
    public Xml2SqlLoaderControlHandlerTeradata (OutputStream os, ReptorSQLData reptorSqlData, String loaderServiceName)
    {
        // The parent gets no stream here; control output goes to per-table files opened by
        // getBufferedOutputStream.
        super(null);
        this.sqlData = reptorSqlData;
        this.sLoaderServiceName = loaderServiceName;
    }    // ctor

    @Override
    public void endElement(String namespaceURI,
            String localName, String qualifiedName) throws org.xml.sax.SAXException {
        String elementName = localName;
        if ("".equals(elementName)) {
            elementName = qualifiedName;
        }
        String sTable = null;
        // Only the end of an Event opened with Op Create (type 1) produces output; by then
        // startElement has filled every TableInfo for the event.
        if (elementName.equals("Event") && getType() == 1) {

            // Used for MUPE as a dummy is really needed if the MUPE appears before the PE.
            ArrayList<String> dummyPeTableNameList = new ArrayList<>();
            FieldInfo[] info = null;

            Collection<TableInfo> collection = getTableInfo().values();

            // First we loop through all tables and write the loader controlfile.
            // For each table being the root table, the base table for TD need to be extracted.
            for (Iterator<TableInfo> iterator = collection.iterator(); iterator.hasNext(); )
            {
                TableInfo tableInfo = iterator.next();
                sTable = tableInfo.getName();
                // Selects the table's control file and clears the column list; names other than
                // the base file become FILE_TABLE, e.g. file P_ORD and table ITEM give P_ORD_ITEM.
                getBufferedOutputStream(sTable, true, true);
                addInitControlStatements();

                logger.debug("Debug: Base Table1: " + this.getFile() + " Table: " + sTable);
                // The table named like the base file keeps its own name and drives the foreign
                // keys; every other target is prefixed with the file name, matching its stream
                // name.
                if (!this.getFile().equals(sTable)) {
                    sTable = writeName(getFile() + "_" + sTable);
                }
                else {
                    sTable = writeName(sTable);
                    logger.debug("Control Base Table" + sTable);
                    this.sBaseTable = sTable;
                    this.oTfk = new TeradataForeignKeys(this.sqlData, sTable);
                    // The foreign key drop statements go into the base table's control file ahead
                    // of its import block, so they run before that load.
                    ArrayList<StringBuilder> oDrops = this.oTfk.dropForeignKeysTables();
                    for (int i = 0; i < oDrops.size(); i++)
                    {
                        StringBuilder sbDrop = oDrops.get(i);
                        streamWriteLn(sbDrop.toString());
                    }
                }
                streamWriteLn(".begin import mload tables " +
                        this.sqlData.jdbc_sqlserver_dbname + "." + sTable +
                        ";");
                streamWriteLn(".layout inslayout;");

                // This only collects parent names; the dummy loaders are written after all real
                // tables, once the list is complete.
                addDummyPeTableIfNeed(tableInfo, dummyPeTableNameList);
                // Layout order is key fields, then generated index fields, then data fields; the
                // insert lists keep this order because all of them come from aFields.
                addKeyToLayout(tableInfo);
                addGeneratedFieldsToLayout(tableInfo);
                info = tableInfo.getFieldInfo();
                if (info != null) {
                    // Second we add the fields to the loader controlfile.
                    for (int i = 0; i < info.length; i++) {
                        String sKey = info[i].getKey();
                        if ("pk".compareToIgnoreCase(sKey) != 0) { // Make sure the primary key is not added
                                                                // twice
                            writeFieldMap(writeName(info[i].getName()),
                                    sVarchar.replace("20", String.valueOf(getFieldLayoutLength(info[i]))));
                        }
                        // The extra index column is added only after the first field: _IX2 for
                        // mupe tables and _IX for mu tables.
                        if (i == 0 && (tableInfo.getType().equals("mupe"))) {
                            // See if we need to add a _IX2
                            writeFieldMap(writeName(info[0].getName() + "_IX2"), sVarchar);
                        }
                        else if (i == 0 && (tableInfo.getType().equals("mu"))) {
                            // See if we need to add a _IX
                            writeFieldMap(writeName(info[0].getName() + "_IX"), sVarchar);
                        }
                    }
                }
                StringBuilder sControlPath = getLoaderControlFilePath();
                streamWriteLn(".dml label insdml;");
                streamWriteLn("insert into " + this.sqlData.jdbc_sqlserver_dbname + "." + sTable);
                writeTableColumns();
                writeTableValues();
                // The data file has the target table's name with the extension .mlddat, in the
                // same folder as the control files.
                streamWriteLn(".import infile \"" + sControlPath.toString() + sTable + ".mlddat" +"\"");
                StringBuilder sb = new StringBuilder();
                sb.append("format vartext ");
                // The delimiter comes from the data handler, so the control script reads the data
                // file with the same separator it was written with.
                sb.append(Xml2SqlLoaderDataHandler.teradataDelimiterStr);
                streamWriteLn(sb.toString());
                streamWriteLn( "layout inslayout");
                streamWriteLn("apply insdml;");
                streamWriteLn(".end mload;");
                streamWriteLn( ".logoff;");
            }
            // Now we need to add dummy pe table loaders for each name in the dummyPeTableNameList Array
            for (Iterator<String> it = dummyPeTableNameList.iterator(); it.hasNext(); )
            {
                // Each dummy table gets only the key and the two index columns; its stream and its
                // target are both named FILE_PARENT.
                String tableName = it.next();
                logger.debug("DEBUG: Adding a dummy PE table: " + tableName);
                getBufferedOutputStream(tableName, true, true);
                addInitControlStatements();
                sTable = writeName(getFile() + "_" + tableName);
                streamWriteLn(".begin import mload tables " +
                        this.sqlData.jdbc_sqlserver_dbname + "." + sTable +
                        ";");
                streamWriteLn(".layout inslayout;");

                writeFieldMap(writeName(this.getPrimaryKeyName()), sVarchar);
                writeFieldMap(writeName(tableName + sIndex), sVarchar);
                writeFieldMap(writeName(getPrimaryKeyName() + "_" + tableName + sIndex), sVarchar);

                // Create the loader controlfile
                StringBuilder sControlPath = getLoaderControlFilePath();
                streamWriteLn(".dml label insdml;");
                streamWriteLn("insert into " + this.sqlData.jdbc_sqlserver_dbname + "." + sTable);
                writeTableColumns();
                writeTableValues();
                streamWriteLn(".import infile \"" + sControlPath.toString() + sTable + ".mlddat"  +"\"");
                 streamWriteLn("format vartext '05'xc" );
                streamWriteLn( "layout inslayout");
                streamWriteLn("apply insdml;");
                streamWriteLn(".end mload;");
                streamWriteLn( ".logoff;");
            }
            // Passing pre as false keeps the name as given, so the file is BASE_ArtPostProc1; oTfk
            // exists only if the loop above met the base table.
            this.getBufferedOutputStream( sBaseTable + "_ArtPostProc1", false, false );
            addInitControlStatements();
            ArrayList<StringBuilder> oDrops = this.oTfk.addForeignKeysTables();
            for (int i = 0; i < oDrops.size(); i++)
            {
                StringBuilder sbDrop = oDrops.get(i);
                streamWriteLn(sbDrop.toString());
            }
            streamWriteLn(".logoff;");
        }
    } // endElement

    //
    // Add a Teradata dummy PE table.
    //
    private void addDummyPeTableIfNeed(TableInfo tableInfo, ArrayList<String> dummyPeTableNameList) {
        // A mupe table needs a dummy loader only when its parent table was not collected and is
        // not listed yet, so each parent appears once.
        if (tableInfo.getType().equals("mupe") && !isExistTableInfo(tableInfo.getParentTable())
                && !dummyPeTableNameList.contains(tableInfo.getParentTable())) {
            // Add the table to the dummy table list
            dummyPeTableNameList.add(tableInfo.getParentTable());
        }
    }

    // EndDocument
    @Override
    public void endDocument() throws SAXException {
        try {
            // Flushes the parent's current stream and then every cached control stream; an
            // IOException becomes a SAXException, which aborts the parse.
            getOut().flush();
            getOut().close();
            closeFiles();
        } catch (IOException e) {
            throw new SAXException("endDocument: I/O error.");
        }
    } // endDocument

    public void closeFiles() throws SAXException {
        try {
            // Each cached stream is flushed before it is closed.
            for (Enumeration<BufferedOutputStream> eNum = oWriters.elements(); eNum.hasMoreElements(); )
            {
                BufferedOutputStream oSW = eNum.nextElement();
                oSW.flush();
                oSW.close();
            }
        } catch (IOException e) {
            throw new SAXException("endDocument: I/O error.");
        }
    }

    // startElement
    @Override
    public void startElement(String namespaceURI,
            String localName, String qualifiedName, Attributes attrs)
            throws org.xml.sax.SAXException {
        String elementName = localName;
        if ("".equals(elementName)) {
            elementName = qualifiedName;
        }
        if (attrs != null) {
            // TransactionPart must come before the Event, because setFile on Create reads
            // sFilePrefix.
            if (elementName.equals("TransactionPart")) {
                String sPre = getAttributeValue(attrs, "Prefix");
                String sSub = getAttributeValue(attrs, "Sub");
                // Without a Prefix, the Sub value plus an underscore becomes the prefix, e.g. Sub
                // S1 gives S1_; a non-empty Prefix gives no prefix at all.
                if (sPre == null || sPre.length() == 0)
                {
                    this.sFilePrefix = sSub + "_";
                }
                else
                {
                    this.sFilePrefix = "";
                }
                logger.debug(MessageManager.getMessage("Sqlldr.Prefix",
                        new Object[] { sPre ,
                                sSub,
                                this.sFilePrefix}));
            }

            if (elementName.equals("Event")) {
                String opValue = null;
                opValue = getAttributeValue(attrs, "Op");
                if (opValue != null && opValue.length() > 0) {
                    if (opValue.equals("Create")) {
                        setType(1);
                        // The base file name, e.g. S1_ORDERS, also names the base table entry,
                        // which is registered with an empty type.
                        setFile(this.sFilePrefix  + getAttributeValue(attrs, "File"));
                        getTableInfo().put(getFile(), new TableInfo(getFile(), ""));
                    }
                }
            }

            if (getType() == 1) {
                if (elementName.equals("Field")) {

                    String name = getAttributeValue(attrs, "name");
                    String fmt = getAttributeValue(attrs, "fmt");
                    String key = getAttributeValue(attrs, "key");
                    String att = getAttributeValue(attrs, "att");
                    String ei = getAttributeValue(attrs, "ei");
                    String gname = getAttributeValue(attrs, "gname");
                    String len = getAttributeValue(attrs, "len");

                    // Fields are routed by att. Empty or ct go to the base table, mu goes to a mu
                    // table named after the field, or with a gname to a mupe table gname_name. Any
                    // other value goes to a pe table named gname. Only base table fields carry
                    // len.
                    if (att.length() == 0 || att.equals("ct")) { // Base table
                        getTableInfoByName(getFile(), "")
                        .addFieldInfo(new FieldInfo(name, fmt, att, key, ei, gname, len), ei, getFile(),
                                getFieldTableInfo());
                        if ("pk".compareToIgnoreCase(key) == 0) { // If a field has key = pk, we have a primaryKey field name
                            setPrimaryKeyName(name);
                        }
                    }
                    else if (att.equals("mu")) {
                        if (gname != null && gname.length() > 0) { // Add the MUPE table
                            // When isCompatiable23 is true, mu fields with a gname create no
                            // table.
                            if (!isCompatiable23()) {
                                String tableName = gname + "_" + name;
                                TableInfo ti = getTableInfoByName(tableName, "mupe");
                                ti.addFieldInfo(new FieldInfo(name, fmt, att, key, ei, gname), ei, tableName,
                                        getFieldTableInfo());
                                ti.setParentTable(gname);
                            }
                        }
                        else { // Add the MU table
                            getTableInfoByName(name, "mu")
                            .addFieldInfo(new FieldInfo(name, fmt, att, key, ei, gname), ei, name, getFieldTableInfo());
                        }
                    }
                    else { // Add a PE table
                        getTableInfoByName(gname, "pe")
                        .addFieldInfo(new FieldInfo(name, fmt, att, key, ei, gname), ei, gname, getFieldTableInfo());
                    }

                }
            }
        }
    } // startElement

    private BufferedOutputStream getOut() {
        return out;
    }

    /**
     * Returns the control stream for a table and makes it the current output. Streams are cached
     * by their final name, so asking again for the same table appends to the same file. If opening
     * fails, IllegalStateException is thrown.
     */
    public BufferedOutputStream getBufferedOutputStream(String name, boolean pre, boolean addSub) {
        // A cache hit skips the folder check and file creation; on a miss, FileOutputStream
        // truncates any existing control file of that name.
        FileOutputStream oFileStream = null;
        BufferedOutputStream oBuffered = null;
        String sBaseTable = getFile();
        if (!name.equals(sBaseTable) && pre ) {
            name = sBaseTable + "_" + name;
        }

        name = writeName(name);
        if (oWriters.containsKey(name)) {
            oBuffered = oWriters.get(name);
        }
        else {
            try {
                StringBuilder sControlPath = getLoaderControlFilePath();

                File oFile = new File(sControlPath.toString() + name + ".mldctl");
                // Rejects names that resolve outside the control folder, e.g. ones containing ../,
                // before any file is created.
                if (!isInsideFolder(new File(sControlPath.toString()), oFile)) {
                    throw new IOException("Control file is outside of the loader folder: " + name);
                }
                String sPath = oFile.getAbsolutePath();
                logger.debug("Absolute Data Path: " + sPath);
                oFileStream = new FileOutputStream(oFile);
                oBuffered = new BufferedOutputStream(oFileStream);
                oWriters.put(name, oBuffered);
            }
            catch (Exception ex) {
                throw new IllegalStateException("Cannot create control file: " + name, ex);
            }
        }
        // The current stream and the column list switch together; callers then write through
        // streamWriteLn.
        setOut(oBuffered);
        getFieldArray(name);
        return oBuffered;
    }

    private static boolean isInsideFolder(File oBase, File oFile) throws IOException {
        // Canonical paths resolve .. and symbolic links first, and Path.startsWith compares whole
        // name elements, so a sibling folder such as logs2 does not count as inside logs.
        return oFile.getCanonicalFile().toPath().startsWith(oBase.getCanonicalFile().toPath());
    }

    //
    // Get the field types array from the file name
    //
    public void getFieldArray(String name) {
        // Reuses a list stored for the name; otherwise an empty one is started, which resets the
        // column list for the selected stream.
        if (oFieldArray.containsKey(name)) {
            this.aFields = oFieldArray.get(name);
        }
        else {
            this.aFields = new ArrayList<String>();
        }
    }

    public void addKeyToLayout( TableInfo table ) throws SAXException
    {
        boolean bKeyAdded = false;
        logger.debug( "addKeyToLayout Table: " + table.getName() );
        // mupe tables get no key or ISN column here; their parent key column comes from
        // addGeneratedFieldsToLayout.
        if( table.getType().equals( "mupe" ))
        {
            return;
        }
        // Key columns always come from the base table's fields, whatever table is being laid out,
        // so each child carries the base primary key; this needs the base table entry to exist.
        FieldInfo[] info = getTableInfo().get( getFile()).getFieldInfo();
        if( info != null)
        {
            for (int i = 0; i < info.length; i++)
            {
                String sKey = info[i].getKey();
                if ("pk".compareToIgnoreCase( sKey ) == 0)
                {

                    logger.debug( "addKeyToLayout PK: " + info[i].getName() );
                    writeFieldMap( writeName(info[i].getName()), sVarchar.replace("20", String.valueOf(getFieldLayoutLength( info[i] ))) );
                    // Of the types that reach this point, only the base table (empty type) gets
                    // ISN after its key; mu and pe tables do not.
                    boolean bIsn = true;
                    if( table.getType().equals( "mu" ) )
                    {
                        bIsn = false;
                    }
                    if( table.getType().equals( "pe" ))
                    {
                        bIsn = false;
                    }
                    if( bIsn )
                    {
                        writeFieldMap( writeName("ISN"), sVarchar);
                    }
                    bKeyAdded = true;
                }
            }
        }
        if( !bKeyAdded )
        {
            // With no pk field at all, ISN alone serves as the key column and is written without
            // writeName.
            writeFieldMap("ISN", sVarchar);
        }
    }

    /**
     * Float fields always get 32 and a missing len gets 255; any other len is parsed, e.g. "10"
     * gives 10, and a non-numeric len throws NumberFormatException.
     */
    public int getFieldLayoutLength(FieldInfo field)
    {
        int iLen = 0;
        String sFloat = "32";
        String sLen = field.getLen();
        logger.debug("Field Name   : " + field.getName());
        logger.debug("Field Format : " + field.getFmt());
        logger.debug("Field Length : " + sLen);
        if(field.getFmt().equalsIgnoreCase("float"))
        {
            if(sLen != null)
            {
                sLen = sFloat;
            }
            else
            {
                sLen = sFloat;
            }
        }

        if (sLen == null) {
            iLen = 255;
        }

        else
        {
            iLen = Integer.parseInt(sLen);
        }

        return iLen;
    }

    public void addGeneratedFieldsToLayout( TableInfo table ) throws SAXException
    {
        // pe tables get their own index column plus the base key index, e.g. table ADDR with key
        // ID gives ADDR_INDEX and ID_ADDR_INDEX before writeName; mupe tables get only their
        // parent's key index.
        if( table.getType().equals( "pe" ) )
        {
            writeFieldMap( writeName(table.getName() + sIndex), sVarchar);
            writeFieldMap( writeName(getPrimaryKeyName() + "_" + table.getName() + sIndex), sVarchar);
        }
        else if( table.getType().equals("mupe") )
        {
            writeFieldMap( writeName(getPrimaryKeyName() + "_" + table.getParentTable() + sIndex), sVarchar);
        }
    }

    /**
     * Every control file starts with this header: a log table, the logon, and the four database
     * settings, all pointing at the configured database.
     */
    public void addInitControlStatements() throws SAXException
    {
        String sDb = sqlData.jdbc_sqlserver_dbname;
        String sUi = sqlData.userName;
        String sPw = sqlData.getPassword();
        String tdpip = null;

        logger.debug("The loader service name used with this MLoad for Teradata DB " +
                sDb + " is " + this.sLoaderServiceName);
        // The tdpid is the loader service name, or the database name when none is set, cut to
        // Define.MAX_SIZE_TERADATA_MLOAD_TDPIP characters. Falling back logs a warning, and so
        // does truncating a given service name.
        if (this.sLoaderServiceName == null || this.sLoaderServiceName.length() == 0) {

            if (sDb.length() > Define.MAX_SIZE_TERADATA_MLOAD_TDPIP)
            {
                tdpip = sDb.substring(0, Define.MAX_SIZE_TERADATA_MLOAD_TDPIP);
            }
            else
            {
                tdpip = sDb;
            }

            logger.warn(MessageManager.getMessage("Sqlldr.NoServiceName",
                    new Object[] { tdpip}));
        }
        else {
            if (this.sLoaderServiceName.length() > Define.MAX_SIZE_TERADATA_MLOAD_TDPIP)
            {
                tdpip = this.sLoaderServiceName.substring(0, Define.MAX_SIZE_TERADATA_MLOAD_TDPIP);
                logger.warn(MessageManager.getMessage("Sqlldr.ServiceName",
                        new Object[] { this.sLoaderServiceName, Integer.valueOf(Define.MAX_SIZE_TERADATA_MLOAD_TDPIP), tdpip}));
            }
            else
            {
                tdpip = this.sLoaderServiceName;
            }
        }
        logger.debug("The tdpid extracted from service name " + this.sLoaderServiceName +
                " used with this MLoad for Teradata DB " +
                sDb + " is " + tdpip);

        String slog = null;
        int ix = getCount();
        final String DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSSS";
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
        java.util.Calendar c1 = Calendar.getInstance(); // today
        // The log table name is Art, then the counter, then a millisecond timestamp, e.g. counter
        // 3 gives Art3 followed by the formatted time, with hyphens replaced afterwards. The
        // counter separates files started in the same instant.
        slog = "Art" + Integer.toString(ix) + sdf.format(c1.getTime());
        slog = Define.hyphenToUnderscore(slog);
        streamWriteLn( ".logtable " + sDb + "." + slog + ";");
        streamWriteLn( ".logon " + tdpip + "/" + sUi + "," + sPw +  ";");
        streamWriteLn(".set DBASE_TARGETTABLE to '"+ sDb + "';");
        streamWriteLn(".set DBASE_WORKTABLE  to '" + sDb + "';");
        streamWriteLn(".set DBASE_ETTABLE  to '" + sDb + "';");
        streamWriteLn(".set DBASE_UVTABLE  to '" + sDb + "';");
    }

    /**
     * Determine the creation of the path with Generated data
     *
     * @return a StringBuilder
     */
    private StringBuilder getLoaderControlFilePath()
    {
        StringBuilder sb = null;
        // The base is catalina.base when that property is set, otherwise nothing, which leaves the
        // path relative to the working directory. The logs path and a trailing separator chosen
        // from Define.fileSep follow.
        if (System.getProperty("catalina.base") != null) {
            sb = new StringBuilder(System.getProperty("catalina.base"));
        }
        else {
            sb = new StringBuilder();
        }
        sb.append(Define.get_logs_path());
        if (Define.fileSep.compareTo("/") == 0) {  //  Linux
            sb.append("/");
        }
        else  // Windows
        {
            sb.append("\\");
        }
        return (sb);
    }

    /**
     * The method lock covers only this instance, while the static oSync serializes the increment
     * across all instances.
     */
    private synchronized int getCount() {
        int iCnt = 0;
        synchronized (oSync) {
            iCount += 1;
            iCnt = iCount;
        }
        return iCnt;
    }

    private void writeFieldMap(String field, String format)  throws SAXException{
        // Every field is declared varchar(255) in the layout; the name is also appended to aFields
        // so the insert lists match the layout.
        streamWriteLn(".field \"" + field + "\" * varchar(255);");
        this.aFields.add(field);
    }

    private void writeTableColumns()  throws SAXException{
        boolean bComma = false;
        streamWriteLn("(");
        // Writes one quoted name per line with a comma after all but the last, e.g. A and B give
        // "A", then "B"; an empty list yields only the parentheses.
        for (int i = 0; i < this.aFields.size(); i++)
        {
            if (i != this.aFields.size() - 1 )
            {
                bComma = true;
            }
            else
            {
                bComma = false;
            }

            if (bComma == true)
            {
                streamWriteLn( "\"" + this.aFields.get(i) + "\",");
            }
            else
            {
                streamWriteLn( "\"" + this.aFields.get(i) + "\"");
            }
        }
        streamWriteLn( ")");
    }

    private void writeTableValues()  throws SAXException
    {
        boolean bComma = false;
        streamWriteLn( " values (");
        // The values are the layout fields used as host variables, :"NAME", in the same order as
        // the column list, so each column takes the field of the same name.
        for (int i = 0; i < this.aFields.size(); i++)
        {
            if (i != this.aFields.size() - 1 )
            {
                bComma = true;
            }
            else
            {
                bComma = false;
            }

            if (bComma == true)
            {
                streamWriteLn( ":\"" + this.aFields.get(i) + "\",");
            }
            else
            {
                streamWriteLn( ":\"" + this.aFields.get(i) + "\"");
            }
        }

        streamWriteLn( ");");
    }
}
