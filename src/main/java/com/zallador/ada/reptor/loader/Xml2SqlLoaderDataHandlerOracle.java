/*
 * Turns a SAX stream of Event and Field elements into semicolon-delimited text rows, each one
 * starting with the name of its target table. startElement collects the Field values of a Populate
 * event into the inherited value map and the process-table collection. endElement on the closing
 * Event walks those tables and writes rows according to each table's type (mu, pe, mupe or plain),
 * using writeField to format every value. MUPEExist writes a placeholder parent row when a mupe
 * value has no matching parent occurrence. The per-event collections are reset when the Event
 * ends, and oAddedNullPe is cleared when each Populate event starts.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.util.Define;

import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Relies on inherited per-event state (type, field values, process tables, key values) that
 * startElement fills and endElement consumes, so the two must run in SAX order for each Event.
 */
public class Xml2SqlLoaderDataHandlerOracle extends Xml2SqlLoaderDataHandler
{
    private static final Logger logger = LogManager.getLogger(Xml2SqlLoaderDataHandlerOracle.class);

    /**
     * Separates every column, and also ends the table-name prefix, in each written row.
     */
    private static final String DELIMITER = ";";

    /**
     * Keys are parent table + primary key value + "_" + index, for parent rows already written as
     * placeholders in the current event; it is used as a set so each placeholder is written once.
     */
    private Hashtable<String,String> oAddedNullPe = new Hashtable<String,String>();
    /**
     * Lazily cached by getBaseTable; null means the search has not yet found a table.
     */
    private String myBaseTableName = null;

    /**
     * The writer and both lookup tables must be set here before parsing, because every write and
     * table lookup in this handler goes through them.
     */
    public Xml2SqlLoaderDataHandlerOracle(OutputStreamWriter os, Hashtable<String,TableInfo> tableInfo, Hashtable<String, String> fieldTableinfo)
    {
        setOut(os);
        setTableInfo(tableInfo);
        setFieldTableInfo(fieldTableinfo);
        if (logger.isDebugEnabled())
        {
            logger.debug("DEBUG: calling Xml2SqlLoaderDataHandlerOracle constructor.");
        }
    }

    /**
     * Only writes a row when the configured primary key is ISN: the base table name, the ISN, then
     * one extra delimiter per base-table field, so the row keeps the base table's column count
     * with every data column empty.
     */
    private void writeISNBaseTable() throws SAXException
    {
        String myPrimaryKeyName = getControlHandler().getPrimaryKeyName();
        if (myPrimaryKeyName.compareTo("ISN") == 0)
        {
            streamWriteName(getBaseTable() + DELIMITER);
            streamWrite(getIsnValue() + DELIMITER);
            TableInfo ti = getTableInfo().get(getBaseTable());
            if (ti != null)
            {
                FieldInfo[] info = ti.getFieldInfo();
                if (info != null)
                {
                    for (int fi = 0; fi < info.length; fi++)
                    {
                        streamWrite(DELIMITER);
                    }
                }
            }
            streamWriteLn("");
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException
    {
        // A parser that is not namespace-aware leaves localName empty, so the qualified name is
        // used instead.
        String elementName = ("".equals(localName)) ? qualifiedName : localName;

        if (elementName.equals("Event"))
        {
            // A Populate event with no Field mapped to any table still gets its base row, holding
            // just the ISN.
            if ((getType() == 2) && (getProcessTable().size() == 0))
            {
                writeISNBaseTable();
            }
            else if ((getType() == 2) && (getProcessTable().size() != 0))
            {
                // The array is a snapshot of the tables in the collection's own order; null
                // entries are skipped below.
                String table[] = new String[getProcessTable().size()];
                getProcessTable().toArray(table);
                boolean bEmptyColumnOnBaseTable = true;
                StringBuffer keyValue = null;

                for (int i = 0; i < table.length; i++)
                {
                    if (table[i] == null)
                    {
                        continue;
                    }
                    else
                    {
                        TableInfo ti = getTableInfo().get(table[i]);
                        FieldInfo info[] = ti.getFieldInfo();
                        if (info.length > 0)
                        {
                            // The key prefix is built only from the first table in process order
                            // that has fields, and is reused for every later table of this event.
                            if (keyValue == null)
                            {
                                keyValue = new StringBuffer();
                                if (hasCompositeKey())
                                {
                                    Iterator<String> it = getCompositeList().iterator();
                                    while (it.hasNext())
                                    {
                                        FieldValue value = getFieldValue().get(it.next());
                                        // Quoting of every key part is chosen by the format of
                                        // this table's first field, not by the key field's own
                                        // format. Example: keys [A, B], A = x, B missing, string
                                        // format gives "x";"";. A non-string format gives x;; with
                                        // nothing written for the missing B.
                                        if (info[0].getFmt().equals("string"))
                                        {
                                            if (value == null)
                                            {
                                                keyValue.append("\"\"");
                                            }
                                            else
                                            {
                                                keyValue.append("\"" + writeValue(value.getValue()) + "\"");
                                            }
                                        }
                                        else if (value != null)
                                        {
                                            keyValue.append(value.getValue());
                                        }
                                        keyValue.append(DELIMITER);
                                    }
                                }
                                else
                                {
                                    // Without composite keys the prefix is the primary key value,
                                    // which is the Event's ISN unless a Field with key="pk"
                                    // replaced it.
                                    keyValue.append(getPrimaryKeyValue()).append(DELIMITER);
                                }

                            }

                            // A mu table writes one row per non-empty occurrence of its first
                            // field, walking the occurrence chain through getNext.
                            if (ti.getType().equals("mu"))
                            {
                                FieldValue field = getFieldValue().get(info[0].getEi());
                                while (field != null)
                                {
                                    if ((field.getValue()) != null)
                                    {
                                        if (field.getValue().isEmpty())
                                        {
                                        	//Do nothing, just skip it
                                        }
                                        else
                                        {
                                            streamWriteName(table[i] + DELIMITER);
                                            streamWrite(keyValue.toString());
                                        	writeField(info[0], field);
                                        	// With the occurrence option on, the row gains the
                                        	// occurrence index as a last column.
                                        	if (getControlHandler().isMuoccurence())
                                        	{
                                        		streamWrite(DELIMITER + field.getIndex());
                                        	}
                                            streamWriteLn("");
                                        }
                                    }
                                    field = field.getNext();
                                }// while
                            }// mu
                            else if (ti.getType().equals("pe"))
                            {
                                // A table missing from the max-index map gets zero, so no pe rows
                                // are written for it.
                                int maxIndex = 0;
                                if (getTableMaxIndex().containsKey(table[i]))
                                {
                                    maxIndex = getTableMaxIndex().get(table[i]);
                                }

                                for (int index = 0; index < maxIndex; index++)
                                {
                                    int j = 0;
                                    FieldValue value = null;
                                    boolean hasData = false;
                                    StringBuffer sb = new StringBuffer();
                                    boolean empty = true;
                                    // First pass: find whether any field of this table has a
                                    // non-empty value at position index + 1. Each chain walk is
                                    // capped at maxIndex steps, and setting k to maxIndex ends the
                                    // walk when the chain runs out.
                                    for (j = 0; j < info.length; j++)
                                    {
                                        value = getFieldValue().get(info[j].getEi());
                                        for (int k = 0; k < maxIndex; k++)
                                        {
                                            if (value != null)
                                            {

                                                if (value.getIndex() == index + 1 && !value.getValue().isEmpty())
                                                {
                                                    empty = false;
                                                    break;
                                                }
                                                else
                                                {
                                                    value = value.getNext();
                                                }
                                            }
                                            else
                                            {
                                                k = maxIndex;
                                            }
                                        }
                                    }

                                    // Positions where every field is missing or empty produce no
                                    // row, so pe rows are sparse by index.
                                    if (!empty)
                                    {
                                        // Second pass: for each field, find the occurrence whose
                                        // index is index + 1 and write it, or write an empty value
                                        // through writeField when none is found.
                                        for (j = 0; j < info.length; j++)
                                        {
                                            value = getFieldValue().get(info[j].getEi());
                                            for (int k = 0; k < maxIndex; k++)
                                            {
                                                if (value != null)
                                                {

                                                    if (value.getIndex() == index + 1)
                                                    {
                                                        break;
                                                    }
                                                    else
                                                    {
                                                        value = value.getNext();
                                                    }
                                                }
                                                else
                                                {
                                                    k = maxIndex;
                                                }
                                            }

                                            // The first column group is table name, key prefix,
                                            // the 1-based position and, without composite keys, a
                                            // surrogate key. Example: primary key 1001 at index 0
                                            // gives T;1001;1;1001_1; before the first value.
                                            if (j == 0)
                                            {
                                                bufferStreamWrite(sb, controlWriteName(table[i]) + DELIMITER);
                                                bufferStreamWrite(sb, keyValue.toString());
                                                bufferStreamWrite(sb, index + 1 + DELIMITER);
                                                if (!hasCompositeKey())
                                                {
                                                    bufferStreamWrite(sb, getPrimaryKeyValue() + "_" + (index + 1) + DELIMITER);
                                                }
                                            }

                                            if (value != null)
                                            {
                                                hasData = true;
                                            }

                                            // sb holds the delimiter left from the previous field
                                            // (or the prefix for field 0), so it is flushed just
                                            // before this field's value.
                                            streamWrite(sb.toString());

                                            writeField(info[j], value);
                                            sb = new StringBuffer();

                                            // Fields after the first are preceded by the delimiter
                                            // buffered here; the last field ends the line instead.
                                            if (j < info.length - 1)
                                            {
                                                bufferStreamWrite(sb, DELIMITER);
                                            }
                                            else
                                            {
                                                streamWriteLn("");
                                            }

                                        }// for j
                                        if (j == info.length)
                                        {
                                            if (hasData && sb.length() > 0)
                                            {
                                                streamWriteLn(sb.toString());
                                            }
                                        }
                                    }
                                }// for
                            }// pe
                            else if (ti.getType().equals("mupe") && !getControlHandler().isCompatiable23())
                            {
                                endElementEventMUPE(table[i], info);
                            }
                            else
                            {
                                // Any table reaching this branch counts as a written base row,
                                // which suppresses the ISN-only fallback after the loop.
                                bEmptyColumnOnBaseTable = false;
                                // The key column written by writePrimaryKeyInBaseTable is skipped
                                // here so it is not written twice.
                                int skipIndex = writePrimaryKeyInBaseTable(table[i], info);

                                streamWrite(DELIMITER);

                                for (int j = 0; j < info.length; j++)
                                {
                                    if (j != skipIndex)
                                    {
                                        FieldValue value = getFieldValue().get(info[j].getEi());
                                        boolean bWritten = writeField(info[j], value);
                                        if (j < (info.length - 1))
                                        {
                                            streamWrite(DELIMITER);
                                        }
                                        else
                                        {
                                            // When the last field writes nothing (a null numeric
                                            // or default-format value), an extra delimiter is
                                            // written in its place.
                                            if (!bWritten)
                                            {
                                                streamWrite(DELIMITER);
                                            }
                                        }
                                    }
                                }// for j
                                streamWriteLn("");
                            }// else
                        }// if (info.length > 0)
                    }// else

                }// for i

                // If no table took the plain branch and the key is ISN, a short base row of table
                // name and ISN is still written, without the per-field padding that
                // writeISNBaseTable adds.
                if (bEmptyColumnOnBaseTable)
                {
                    String myPrimaryKeyName = getControlHandler().getPrimaryKeyName();
                    if (myPrimaryKeyName.compareTo("ISN") == 0)
                    {
                        streamWriteName(getBaseTable() + DELIMITER);
                        streamWriteLn(getIsnValue());
                    }
                }

                // Clears the per-event collections so this Event's values and tables are not
                // carried into the next one.
                setProcessTable(null);
                setFieldValue(null);
                setTableMaxIndex(null);

            }// if
        }

    } // endElement()

    /**
     * Always writes the base table name from getBaseTable, whatever tableName is. For a key other
     * than ISN, the first field whose name matches is written first, followed by the ISN, and its
     * position is returned; -1 means no column is to be skipped. Example: key ID at position 0
     * writes BASE;42;<isn> and returns 0.
     */
    private int writePrimaryKeyInBaseTable(String tableName, FieldInfo[] info) throws SAXException
    {
        int skipIndex = -1;

        streamWriteName(getBaseTable() + DELIMITER);
        String myPrimaryKeyName = getControlHandler().getPrimaryKeyName();
        if (myPrimaryKeyName.compareTo("ISN") != 0)
        {
            for (int j = 0; j < info.length; j++)
            {
                if (info[j].getName().equals(myPrimaryKeyName))
                {
                    FieldValue value = getFieldValue().get(info[j].getEi());
                    writeField(info[j], value);
                    streamWrite(DELIMITER);
                    skipIndex = j;
                    break;
                }
            }
            streamWrite(getIsnValue());
        }
        else
        {
            streamWrite(getIsnValue());
        }

        return skipIndex;
    }

    /**
     * Writes one row per non-empty occurrence of the table's first field: table name, a surrogate
     * primary key "_" ix column when keys are not composite, the value, then ix2. Unlike mu rows,
     * no key prefix is written. Example: key 1001, ix 2, ix2 4, string "abc" gives
     * T;1001_2;"abc";4.
     */
    public void endElementEventMUPE(String table, FieldInfo[] info) throws SAXException
    {
        FieldValue field = getFieldValue().get(info[0].getEi());
        while (field != null)
        {
            if ((field.getValue()) != null)
            {
                if (field.getValue().isEmpty())
                {
                	//Do nothing, just skip it
                }
                else
                {
                    // Must run before this row so that a missing parent row is written first.
                    MUPEExist(table, info, field);

                    streamWriteName(table + DELIMITER);
                    if (!hasCompositeKey())
                    {
                        streamWrite(getPrimaryKeyValue() + "_" + field.getIndex() + DELIMITER);
                    }
                    writeField(info[0], field);
                    streamWriteLn(DELIMITER + field.getIndex2());
                }
            }
            field = field.getNext();
        }
    }

    /**
     * Returns at the first parent-table field occurrence whose index equals value's index, meaning
     * the parent row exists. Otherwise it writes a placeholder parent row: parent name, primary
     * key, index, and key "_" index, then one delimiter per parent field with the line ended after
     * the last. Example: key 1001, index 3, two parent fields gives P;, 1001;, 3;, 1001_3;, then ;
     * and ; with a line end.
     */
    public void MUPEExist(String table, FieldInfo[] info, FieldValue value) throws SAXException
    {
        String sParentTable = null;
        TableInfo ti = getTableInfo().get(table);
        sParentTable = ti.getParentTable();
        if (logger.isDebugEnabled())
        {
            logger.debug("DEBUG: Sqlldr MUPE Table: " + table);
            logger.debug("DEBUG: Sqlldr MUPE Parent Table: " + sParentTable);
        }
        ti = getTableInfo().get(ti.getParentTable());
        FieldInfo[] fInfo = null;
        if (ti != null)
        {
            fInfo = ti.getFieldInfo();
            for (int i = 0; i < fInfo.length; i++)
            {
                if (logger.isDebugEnabled())
                {
                    logger.debug("DEBUG: Sqlldr MUPE Parent Field Name: " + fInfo[i].getName());
                    logger.debug("DEBUG: Sqlldr MUPE Parent Field Ei  : " + fInfo[i].getEi());
                }

                FieldValue pefield = getFieldValue().get(fInfo[i].getEi());
                while (pefield != null)
                {
                    if (logger.isDebugEnabled())
                    {
                        logger.debug("DEBUG: Field Value     : " + pefield.getValue());
                        logger.debug("DEBUG: Field Value I1  : " + pefield.getIndex());
                        logger.debug("DEBUG: Field Value I2  : " + pefield.getIndex2());
                    }
                    if (value.getIndex() == pefield.getIndex())
                    {
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("DEBUG: ** YES ** PeParent Index: " + value.getIndex());
                        }
                        return;
                    }
                    pefield = pefield.getNext();
                }
            }
        }

        if (logger.isDebugEnabled())
        {
            logger.debug("DEBUG: ** NO  ** PeParent Index: " + value.getIndex());
        }

        String sHashKey = sParentTable + getPrimaryKeyValue() + "_" + value.getIndex();
        // The same missing parent index can be reached from several mupe values, so this key
        // prevents duplicate placeholder rows within the event.
        if (oAddedNullPe.containsKey(sHashKey))
        {
            return;
        }
        oAddedNullPe.put(sHashKey, sHashKey);
        streamWriteName(sParentTable + DELIMITER);
        streamWrite(getPrimaryKeyValue() + DELIMITER);
        streamWrite(Integer.toString(value.getIndex()) + DELIMITER);

        // With no parent table info there are no field columns to pad, so the line ends right
        // after the surrogate key.
        if (fInfo == null)
        {
            streamWriteLn(getPrimaryKeyValue() + "_" + Integer.toString(value.getIndex()));
        }
        else
        {
            streamWrite(getPrimaryKeyValue() + "_" + Integer.toString(value.getIndex()) + DELIMITER);
        }

        if (fInfo != null)
        {
            for (int i = 0; i < fInfo.length; i++)
            {
                if ((i + 1) == fInfo.length)
                {
                    streamWriteLn(DELIMITER);
                }
                else
                {
                    streamWrite(DELIMITER);
                }
            }
        }

    }

    /**
     * Debug-only dump of a table and each field's occurrence chain. It returns at once when debug
     * is off, so the chains are not walked for nothing.
     */
    public void displayInfo(TableInfo tableInfo)
    {
        if (!logger.isDebugEnabled())
        {
            return;
        }
        logger.debug("DEBUG: Table Name: " + tableInfo.getName());
        logger.debug("DEBUG: Table Type: " + tableInfo.getType());
        FieldInfo[] fInfo = tableInfo.getFieldInfo();
        for (int i = 0; i < fInfo.length; i++)
        {
            logger.debug("DEBUG: Table Field Name: " + fInfo[i].getName());
            logger.debug("DEBUG: Table Field Ei  : " + fInfo[i].getEi());

            FieldValue field = getFieldValue().get(fInfo[i].getEi());
            while (field != null)
            {

                logger.debug("DEBUG: Field Value     : " + field.getValue());
                logger.debug("DEBUG: Field Value I1  : " + field.getIndex());
                logger.debug("DEBUG: Field Value I2  : " + field.getIndex2());
                field = field.getNext();
            }
        }
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qualifiedName, Attributes attrs) throws SAXException
    {
        String elementName = ("".equals(localName)) ? qualifiedName : localName;

        // Elements without attributes are ignored entirely, including Event and Field.
        if (attrs != null)
        {
            if (elementName.equals("Event"))
            {
                // Only Op="Populate" sets type 2; any other Op resets it, so its Fields are skipped.
                setType(typeUndefined);
                String opValue = getAttributeValue(attrs, "Op");
                if (opValue != null && opValue.length() > 0)
                {
                    if (opValue.equals("Populate"))
                    {
                        setType(2);

                        // Placeholder-row tracking is per event, so it is reset at the start of
                        // each Populate event.
                        oAddedNullPe.clear();

                        String isnStringValue = getAttributeValue(attrs, "ISN");

                        setIsnValue(isnStringValue);
                        // The ISN becomes the default primary key value; a later Field with
                        // key="pk" overrides it.
                        setPrimaryKeyValue(isnStringValue);
                        if (logger.isDebugEnabled())
                        {
                            logger.debug("DEBUG: ISN value: " + isnStringValue);
                        }
                    }
                }
            }

            // Field elements are only collected while the current Event is a Populate event.
            if (getType() == 2)
            {
                if (elementName.equals("Field"))
                {
                    String ei = getAttributeValue(attrs, "ei");
                    String ai = getAttributeValue(attrs, "ai");
                    String ix = getAttributeValue(attrs, "ix");
                    String key = getAttributeValue(attrs, "key");
                    // An empty ix or ix2 attribute means index 0; a non-numeric value throws
                    // NumberFormatException out of the parser.
                    int index = (ix.length() > 0) ? Integer.parseInt(getAttributeValue(attrs, "ix")) : 0;
                    String ix2 = getAttributeValue(attrs, "ix2");
                    int index2 = (ix2.length() > 0) ? Integer.parseInt(getAttributeValue(attrs, "ix2")) : 0;
                    String att = getAttributeValue(attrs, "att");
                    String gname = getAttributeValue(attrs, "gname");
                    // The "pk" match is case-sensitive, while "ck" below is matched
                    // case-insensitively. A pk field sets the primary key to the field's value
                    // (ai); a ck field adds its ei to the composite-key list.
                    if (key.equals("pk"))
                    {
                    	setPrimaryKeyValue(ai);
                    }
                    if (key.equalsIgnoreCase("ck"))
                    {
                    	addCompositeKey(ei);
                    }

                    putFieldValue(ei, new FieldValue(ei, ai, index, index2, att, gname));
                    // Each table is added once, when the first Field mapped to it arrives, so
                    // later fields of the same table do not repeat it in the processing order.
                    if (!getProcessTable().contains(getFieldTableInfo().get(ei)))
                    {
                        getProcessTable().add(getFieldTableInfo().get(ei));
                    }
                }
            }
        }
    }

    /**
     * The base table is the first table found whose type is the empty string. Hashtable
     * enumeration order is unspecified, so with several such tables the choice is not defined. A
     * null result is not cached, so the search repeats on each call.
     */
    private String getBaseTable()
    {
        if (myBaseTableName != null)
        {
            return myBaseTableName;
        }

        Hashtable<String, TableInfo> tableinfo = getTableInfo();
        Enumeration<TableInfo> enumTables = tableinfo.elements();
        while (enumTables.hasMoreElements())
        {
            TableInfo table = enumTables.nextElement();
            if (table.getType().equals(""))
            {
                myBaseTableName = table.getName();
                return myBaseTableName;
            }
        }// while

        return null;
    }

    /**
     * Returns false only when a non-string field has no value and nothing is written; callers use
     * this to decide on padding. A string field always writes something, with a missing value
     * written as "".
     */
    @Override
    public boolean writeField(FieldInfo field, FieldValue value) throws SAXException
    {
        boolean bReturn = true;

        switch (field.getFmt())
        {
        case "string":
            if (value == null)
            {
                streamWrite("\"\"");
            }
            else
            {
                streamWrite("\"" + writeValue(value.getValue()) + "\"");
            }

            break;
        case "decimal":
        case "float":
		case "double":
            if (value != null)
            {
                String v=value.getValue();
                
                // Adapts numbers to the configured decimal symbol. Example: with ',' the value
                // 3.14 is written as 3,14.
                if (Define.DECIMAL_SYMBOL != '.') {
        			v=v.replace('.', Define.DECIMAL_SYMBOL);
        		}
                
                streamWrite(v);
            }
            else
            {
                bReturn = false;
            }
            break;
        default:
            // Other formats are written unquoted and unchanged.
            if (value != null)
            {
                streamWrite(value.getValue());
            }
            else
            {
                bReturn = false;
            }
        }// switch

        return bReturn;
    }
}
