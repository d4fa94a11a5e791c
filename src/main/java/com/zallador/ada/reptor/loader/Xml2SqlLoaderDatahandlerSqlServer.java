/*
 * Turns populate events from a SAX stream into SQL Server table rows and writes each row twice: as
 * comma-separated text through the inherited stream writers, and as native bcp binary data in one
 * .BCPDAT file per table. startDocument must run first, because it builds a FanTableInfo with
 * bcp-ordered columns for every file name the control handler lists. startElement then records the
 * Field values of an Event whose Op is Populate, and endElement turns them into rows for base, mu,
 * pe and mupe tables. Each binary row is built by fanAddRow, then fanAdd* calls naming the same
 * table, then fanEndRow, with currentFanTableInfo holding the open row in between. fanEndRow
 * encodes every column by its bcp column type into the shared byteBuffer, and endDocument flushes
 * and closes the files.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.util.Define;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * The constructor casts its control handler to Xml2SqlLoaderControlHandlerSqlServer, so building
 * this handler with any other control handler fails with ClassCastException.
 */
public class Xml2SqlLoaderDatahandlerSqlServer extends Xml2SqlLoaderDataHandler 
{
	private static final Logger logger = LogManager.getLogger(Xml2SqlLoaderDatahandlerSqlServer.class);
	/**
	 * Keys of the placeholder parent PE rows that MUPEExist has already written for the current
	 * event. startElement clears it at each Populate Event, so a given parent occurrence gets at
	 * most one placeholder row per event.
	 */
	private Hashtable<String,String> oAddedNullPe = new Hashtable<String,String>();
	/**
	 * Set by each TransactionPart element and prepended to the File attribute of later Populate
	 * events. It is empty when a Prefix attribute is present and non-empty, and is Sub plus "_"
	 * otherwise.
	 */
	private String sFilePrefix = null;
	private String fileName = "Unknown File Name";

	// This is an mask to get first 8 bits of an integer, a short or a long value.
	private static final int MASK = 0xFF;
	/**
	 * Taken from the logger level once, in the constructor. It decides whether fanEndRow writes
	 * .DBGDAT files and whether closeAllStreams closes them.
	 */
	private boolean debugOutputFlag = false;
	/**
	 * Scratch buffer shared by all column writers; each write copies its bytes out before the next
	 * column reuses it. Numeric and decimal use at most 20 bytes, while writeVarChar replaces the
	 * buffer with a larger one when a string plus its 2-byte prefix does not fit.
	 */
	private int byteBufferLen = 4096;
	private byte[] byteBuffer = new byte[byteBufferLen];
	private Xml2SqlLoaderControlHandlerSqlServer myControlHandler;
	/**
	 * One entry per bcp table, keyed by the same name that callers pass to fanAddRow; filled in
	 * startDocument.
	 */
	private Hashtable<String,FanTableInfo>fanTableHashtable;
	/**
	 * The row under construction. fanAddRow sets it and fanEndRow clears it, and each fanAdd* call
	 * throws unless its table name matches, so rows for two tables cannot be interleaved.
	 */
	private FanTableInfo currentFanTableInfo;

	/**
	 * One bcp column. columnValue is the text that gets encoded, and fanEndRow resets it to null
	 * after every row, so a column that no fanAdd* call fills is written as that type's null or
	 * default.
	 */
	private class FanColumnInfo {
		String columnName;
		String columnValue;
		FieldInfo fieldInfo;
		FieldValue fieldValue;
		BcpFieldInfo bcpFieldInfo;
		int bcpIndex;
	}
	/**
	 * One bcp output table. os is opened on the first fanEndRow for the table, and line counts
	 * rows for debug output, starting at 1.
	 */
	private class FanTableInfo {
		String tableName;
		String primaryKeyName;
		String fPath;
		OutputStream os;
		OutputStreamWriter dbg;
		String dbgPath;
		int line;
		FanColumnInfo[] fanColumnArray;
	}
	
	/**
	 * Input and output of decimalToInteger2: value comes in as the decimal text and goes out as
	 * the unscaled digits, with positive set from the sign.
	 */
	private class VaDecimal {
		public String value;
		public int scale;
		public int precision;
		public boolean positive;
		
		public VaDecimal (String v, int s, int p) {
			value = v;
			scale = s;
			precision = p;
		}
	}
	
	/**
	 * Cache for getBaseTable; it stays null until a table with an empty type is found.
	 */
	private String myBaseTableName = null;
	
	public Xml2SqlLoaderDatahandlerSqlServer (OutputStreamWriter os, Hashtable<String,TableInfo>tableInfo, Hashtable<String,String>fieldTableinfo, Xml2SqlLoaderControlHandler controlHandler) 
	{
		setOut (os);
		setTableInfo (tableInfo);
		setFieldTableInfo (fieldTableinfo);
		myControlHandler = (Xml2SqlLoaderControlHandlerSqlServer)controlHandler;
		if(logger.isDebugEnabled()) logger.debug("DEBUG: calling Xml2SqlLoaderDataHandlerSqlServer constructor.");
		fanTableHashtable = new Hashtable<String,FanTableInfo>();

		// Debug output is decided here once, so raising the log level later does not enable
		// .DBGDAT files for this handler.
		checkDebugOutputFlag();
	}

	private void checkDebugOutputFlag () {
		if (logger.isDebugEnabled()) {
			debugOutputFlag = true;
		}
	}

	/**
	 * Holds the File attribute, with sFilePrefix in front, of the current Populate event;
	 * controlWriteName of it names the base table in the fan calls.
	 */
	private String getFile()
	{
		return fileName;
	}

	public void setFile(String value)
	{
		fileName = value;
	}

	@Override
	public void endElement (String namespaceURI, String localName,String qualifiedName) throws SAXException 
	{
		// Only the end of a type-2 Event writes rows; every other element, and any Event whose Op
		// was not Populate, falls through untouched.
		String elementName = "".equals (localName) ? qualifiedName : localName; // Event or XML document qualified name 

		if (elementName.equals("Event"))
		{
			// No Field arrived for this event, so only a base-table row carrying the ISN is
			// written, and only when the primary key is ISN. fanAddIsnField throws unless
			// controlWriteName(getFile()) equals the getBaseTable() name opened by fanAddRow. For
			// ISN 123 and a base table of three fields, the text after the name is "123," followed
			// by ",,,".
			if( getType() == 2  &&  getProcessTable().size() == 0 )
			{
				String myPrimaryKeyName = getControlHandler().getPrimaryKeyName();
				if (myPrimaryKeyName.compareTo("ISN") == 0) {
					streamWriteName(getBaseTable() + ",");
					fanAddRow(getBaseTable());
					streamWrite(getIsnValue() + ","); 
					fanAddIsnField(controlWriteName(getFile()), getIsnValue());
					TableInfo ti = getTableInfo().get(getBaseTable());
					if( ti != null )
					{
						FieldInfo[] info = ti.getFieldInfo();
						if( info != null )
						{
							for( int fi=0; fi < info.length; fi++)
							{
								streamWrite (","); 
							}
						}
					}
					streamWriteLn(""); 
					fanEndRow(getBaseTable());
				}   
			}
			else if(getType() == 2  &&  getProcessTable().size() != 0 ) 
			{
				// Each entry is a table that received at least one Field in this event.
				// bEmptyColumnOnBaseTable becomes false only when the final else branch writes the
				// base row; otherwise an ISN-only base row is added after the loop.
				String[] table = new String[ getProcessTable().size()];
				getProcessTable().toArray(table);
				boolean bEmptyColumnOnBaseTable = true;
				for( int i=0; i< table.length; i++)
				{
					// startElement adds the table of an unknown ei as null, and such an entry is
					// skipped here.
					if(table[i] != null)
					{
						// Child rows go to the bcp table named after the file and the child table,
						// for example file EMP and table ADDR give controlWriteName("EMP") + "_" +
						// controlWriteName("ADDR").
						String tableName = controlWriteName(getFile()) + "_" + controlWriteName(table[i]);
						TableInfo ti = getTableInfo().get(table[i]);
						if( ti != null )
						{
							FieldInfo[] info = ti.getFieldInfo();
							if( info != null )
							{
								if( info.length > 0 )
								{
									// Real names are filled in once per TableInfo, judged by the
									// first field alone; fanAddField matches bcp columns by real
									// name, so the names must be set before any fanAddField call.
									if( info[0].getRealName() == null )	{
										for(FieldInfo f : info) {
											f.setRealName(controlWriteName(f.getName()));
										}
									}
									// Multiple values: one row per non-empty node in the value
									// chain of the first field. Each row holds the primary key,
									// the value and, when isMuoccurence() is true, the occurrence
									// index in the column table + "_IX".
									if( ti.getType().equals("mu"))
									{
										FieldValue field = getFieldValue().get (info [0].getEi());
										while( field != null )
										{
											if( ( field.getValue() != null ) &&
												!(field.getValue().isEmpty()))
											{
												streamWriteName(table[i] + ",");
												fanAddRow(tableName);
												streamWrite(getPrimaryKeyValue()+","); 
												fanAddPrimaryField(tableName, getPrimaryKeyValue());
												writeField(info[0],field);
												fanAddField(tableName, info[0], field);
												if(getControlHandler().isMuoccurence())
												{
													streamWrite("," + field.getIndex());
													fanAddIndex(tableName, table[i]+"_IX", String.valueOf(field.getIndex()));
												}
												streamWriteLn(""); 
												fanEndRow(tableName);
											}
											field = field.getNext();
										}
									}
									else if( ti.getType().equals("pe") ) 
									{ 
										// calculate maximum occurence of pe fields
										int maxIndex = 0;
										// A table with no recorded maximum keeps maxIndex 0, so no
										// pe rows are written for it.
										if( getTableMaxIndex().containsKey(table[i]))
											maxIndex = getTableMaxIndex().get(table[i]);
										for( int index=0; index < maxIndex; index++)
										{
											// Each occurrence, 1-based as index + 1, becomes one
											// row. The first pass only decides whether any field
											// has a non-empty value at that occurrence.
											int j=0; 
											boolean hasData = false;
											StringBuffer sb = new StringBuffer();
											boolean empty = true;
											for( j=0; j < info.length; j++)
											{
												FieldValue value = getFieldValue().get (info[j].getEi());
												// Each chain is walked at most maxIndex steps,
												// looking for the node whose index equals the
												// current occurrence.
												for(int k=0; k < maxIndex; k++)
												{
													if( value != null)
													{
														if( value.getIndex() == (index + 1) && !value.getValue().isEmpty())
														{
															empty = false;
															break;
														}
														value = value.getNext();
													}
												}
											}
											if( !empty ) // Write data only if we find any data under the row for PE
											{
												// Second pass: find each field's node for this
												// occurrence again. value is null when the field has
												// none, and the null goes to BufferWriteField and
												// fanAddField, where fanAddField ignores it.
												for( j=0; j < info.length; j++)
												{
													FieldValue value = getFieldValue().get (info[j].getEi());
													for(int k=0; k < maxIndex; k++)
													{
														if( value != null)
														{
															if( value.getIndex() == (index + 1))
																break;
															value = value.getNext();
														}
													}
													// The row starts with the table name, the primary
													// key, the occurrence and key_occurrence. Key "A7"
													// at occurrence 2 gives "A7,2,A7_2," in the text.
													// The binary row gets the same index values in the
													// columns table + "_INDEX" and primary key name +
													// "_" + table + "_INDEX".
													if( j == 0 ) // First column of PE
													{
														bufferStreamWrite(sb, controlWriteName(table[i]) + ",");
														fanAddRow(tableName);
														bufferStreamWrite(sb, getPrimaryKeyValue()+",");
														fanAddPrimaryField(tableName, getPrimaryKeyValue());
														bufferStreamWrite(sb, (index + 1)+",");
														fanAddIndex(tableName, table[i]+"_INDEX", String.valueOf(index + 1));
														bufferStreamWrite(sb, getPrimaryKeyValue()+"_"+(index + 1)+",");
														fanAddIndex(tableName, myControlHandler.getPrimaryKeyName()+"_"+table[i]+"_INDEX", getPrimaryKeyValue()+"_"+(index + 1));
													}
													if(( value != null ))
													{
														// If there is data then set flag to write the row
														hasData = true;
													}
													BufferWriteField(sb,info[j],value);
													fanAddField(tableName, info[j], value);
													// Fields are separated by commas in the
													// StringBuffer. After the last field, one more comma
													// is added only when the buffer already ends in a
													// comma.
													if( j < (info.length -1))
													{
														bufferStreamWrite(sb,",");
													}
													else if( sb.lastIndexOf(",") == (sb.length() - 1) )
													{
														bufferStreamWrite(sb, ",");
													}
												}
												// The text row and the binary row are both emitted
												// only here, so a row that finds no node at all
												// leaves nothing in either output.
												if( j == info.length && hasData == true)
												{
													streamWriteLn(sb.toString()); 
													fanEndRow(tableName);
												}
											} // if( !empty )
										} // for(int index ...)
									}
									else if( ti.getType().equals("mupe")  &&  !getControlHandler().isCompatiable23() )
									{
										endElementEventMUPE(table[i], info);
									}
									else
									{
										// Base table row. The binary row goes to
										// controlWriteName(getFile()), whatever the name of
										// table[i].
										bEmptyColumnOnBaseTable = false;
										streamWriteName(table[i] + ",");
										fanAddRow(controlWriteName(getFile()));
										String myPrimaryKeyName = getControlHandler().getPrimaryKeyName();
										int skipIndex = -1;
										// With a primary key other than ISN, the row starts with
										// the key field and then the ISN, and skipIndex keeps the
										// key field from being written a second time in the loop
										// below. With key "ID" at position 2 of fields A,ID,B, the
										// order is ID,ISN,A,B.
										if (myPrimaryKeyName.compareTo("ISN") != 0) 
										{
											for( int j=0; j < info.length; j++ ) {
												boolean done = false;
												if( info[j].getName().equals(myPrimaryKeyName)) {
													FieldValue value = getFieldValue().get (info [j].getEi());
													writeField(info[j],value);
													fanAddField(controlWriteName(getFile()), info[j], value);
													streamWrite(",");
													skipIndex = j;
													done = true;
												} // if()
												// Only the first field whose name equals the key is
												// moved to the front.
												if( done ) {
													break;
												}
											}
											streamWrite(getIsnValue() + ","); 
											fanAddIsnField(controlWriteName(getFile()), getIsnValue());
										} // if()
										else
										{
											streamWrite(getIsnValue() + ","); 
											fanAddIsnField(controlWriteName(getFile()), getIsnValue());
										} // else
										
										for( int j=0; j < info.length; j++ )
										{
											if(j != skipIndex)
											{
												FieldValue value = getFieldValue().get (info [j].getEi());
												boolean bWritten = false;
												if( value != null )
												{
													// Null or empty values are written as empty
													// columns. A comma follows every column but the
													// last, and follows the last only when writeField
													// returned false.
													if( !value.getValue().isEmpty() )
													{
														bWritten = writeField(info[j],value);
														// Empty values are not given to fanAddField, so
														// their bcp columns stay null and are encoded as
														// that type's null.
														fanAddField(controlWriteName(getFile()), info[j], value);
													}
												}
												if( j < (info.length -1) )
													streamWrite(",");
												else if( bWritten == false )
													streamWrite(",");
											}
										}
										streamWriteLn("");
										fanEndRow(controlWriteName(getFile()));
									}
								}
							}
						}
					}
				}
				// No base-type table was written for this event, so an ISN-only base row is added,
				// again only when the key is ISN. In this branch the text row ends right after the
				// ISN, with no empty columns.
				if( bEmptyColumnOnBaseTable )
				{
					String myPrimaryKeyName = getControlHandler().getPrimaryKeyName();
					if (myPrimaryKeyName.compareTo("ISN") == 0) {
						streamWriteName(getBaseTable() + ",");
						streamWriteLn(getIsnValue());
						fanAddRow(controlWriteName(getBaseTable()));
						fanAddIsnField(controlWriteName(getBaseTable()), getIsnValue());
						fanEndRow(controlWriteName(getBaseTable()));
					}  
				}
				// Clears the per-event state collected by startElement, so values from this event
				// cannot leak into the rows of the next one.
				setProcessTable(null);
				setFieldValue(null);
				setTableMaxIndex(null);
			}
		} // if (elementName.equals("Event"))
	}

	/**
	 * Multiple values inside a periodic group: one row per non-empty node of the first field. Each
	 * row holds key_occurrence, the value and index2. Key "A7", occurrence 3 and index2 2 give
	 * "A7_3,<value>,2".
	 */
	private void endElementEventMUPE(String table, FieldInfo[] info ) throws SAXException
	{
		FieldValue field = getFieldValue().get (info [0].getEi());
		String tableName = controlWriteName(getFile()) + "_" + controlWriteName(table);
		TableInfo ti = getTableInfo().get (table);
		String sParentTable = ti.getParentTable();
		while( field != null )
		{
			if( ( field.getValue() != null ) &&
				!(field.getValue().isEmpty()))
			{
				// MUPEExist must run before fanAddRow for the child. It may build and end a whole
				// placeholder row for the parent, and currentFanTableInfo can hold only one open
				// row at a time.
				MUPEExist( tableName, table, info, field );
				streamWriteName(table + ",");
				fanAddRow(tableName);
				streamWrite(getPrimaryKeyValue()+"_"+field.getIndex()+","); 
				fanAddIndex(tableName, myControlHandler.getPrimaryKeyName()+"_"+sParentTable+"_INDEX", getPrimaryKeyValue()+"_"+field.getIndex());
				writeField(info[0],field);
				fanAddField(tableName, info[0], field);
				streamWriteLn("," + field.getIndex2());
				fanAddIndex(tableName, info[0].getName()+"_IX2", String.valueOf(field.getIndex2()));
				fanEndRow(tableName);
			}
			field = field.getNext();
		}
	}
	
	/**
	 * Ensures the parent PE occurrence of a mupe value has a row. It returns as soon as any field
	 * of the parent table has a node with the same occurrence index; otherwise it writes a
	 * placeholder parent row holding only the key columns.
	 */
	private void MUPEExist(String tableName, String table, FieldInfo[] info, FieldValue value ) throws SAXException 
	{
		String sParentTable = null;
		TableInfo ti = getTableInfo().get (table);
		sParentTable = ti.getParentTable();
		if(logger.isDebugEnabled()) {
			logger.debug("DEBUG: Sqlldr MUPE Table: "+table);
			logger.debug("DEBUG: Sqlldr MUPE Parent Table: "+sParentTable);
		}

		// When the parent table has no TableInfo, fInfo stays null: the search is skipped and the
		// placeholder text row gets no empty field columns.
		ti = getTableInfo().get (ti.getParentTable());
		FieldInfo[] fInfo = null;
		if (ti != null) {
			fInfo = ti.getFieldInfo();
			for(int i=0; i < fInfo.length; i++) {
				if(logger.isDebugEnabled())
				{
					logger.debug("DEBUG: Sqlldr MUPE Parent Field Name: "+fInfo[i].getName());
					logger.debug("DEBUG: Sqlldr MUPE Parent Field Ei  : "+fInfo[i].getEi());
				}
				FieldValue pefield = getFieldValue().get(fInfo[i].getEi());
				while(pefield != null )
				{
					if(logger.isDebugEnabled()) {
						logger.debug("DEBUG: Field Value     : "+pefield.getValue());
						logger.debug("DEBUG: Field Value I1  : "+pefield.getIndex());
						logger.debug("DEBUG: Field Value I2  : "+pefield.getIndex2());
					}
					if( value.getIndex() == pefield.getIndex() )
					{
						if(logger.isDebugEnabled())
							logger.debug("DEBUG: ** YES ** PeParent Index: "+value.getIndex());
						return;
					}
					pefield = pefield.getNext();
				}
			}
		}

		if(logger.isDebugEnabled()) 
		{
			logger.debug("DEBUG: ** NO  ** PeParent Index: "+value.getIndex());
		}
		// Parent "P", key "A7" and occurrence 2 give the key "PA7_2", so later mupe values of the
		// same parent occurrence in this event add no second placeholder.
		String sHashKey = sParentTable+getPrimaryKeyValue()+"_"+value.getIndex();
		String sParentTableTransformName = controlWriteName(getFile() + "_" + sParentTable);
		
		if( !oAddedNullPe.containsKey(sHashKey) )
		{
			oAddedNullPe.put(sHashKey,sHashKey);
			// This is a parent PE which does not exist in the flat file so will 
			// add null record with primary key field and primary key + index for 
			// PE occurrence.
			streamWriteName(sParentTable + ",");
			fanAddRow(sParentTableTransformName);
			streamWrite(getPrimaryKeyValue()+","); 
			fanAddPrimaryField(sParentTableTransformName, getPrimaryKeyValue());

			streamWrite(Integer.toString(value.getIndex())+","); 
			// Placeholder layout matches a pe row: key, occurrence, key_occurrence. For key "A7"
			// at occurrence 2 the text is "A7,2,A7_2,".
			fanAddIndex(sParentTableTransformName, controlWriteName(sParentTable+"_INDEX"), String.valueOf(value.getIndex()));

			streamWrite(getPrimaryKeyValue()+"_"+
								   Integer.toString(value.getIndex())+","); 
			fanAddIndex(sParentTableTransformName, controlWriteName(myControlHandler.getPrimaryKeyName()+"_"+
										   sParentTable+"_"+
										   "INDEX"), getPrimaryKeyValue()+"_"+
																	  Integer.toString(value.getIndex()));
			// The binary row is finished here. The loop below only adds the empty field columns to
			// the text row, one comma per parent field, with the last one ending the line.
			fanEndRow(sParentTableTransformName);
			if (fInfo != null) {
				for(int i=0; i < fInfo.length; i++) {
					if((i+1) == fInfo.length)
						streamWriteLn(",");
					else
						streamWrite(",");
				}
			}
		}
	}


	/**
	 * Logs the table and every recorded value node of each of its fields. It reads
	 * getFieldValue(), so it is only meaningful between the start and end of a Populate event.
	 */
	public void displayInfo(TableInfo tableInfo)
	{
		if(logger.isDebugEnabled()) 
		{
			logger.debug("DEBUG: Table Name: "+tableInfo.getName());
			logger.debug("DEBUG: Table Type: "+tableInfo.getType());
			FieldInfo[] fInfo = tableInfo.getFieldInfo();
			for(int i=0; i < fInfo.length; i++) 
			{
				logger.debug("DEBUG: Table Field Name: "+fInfo[i].getName());
				logger.debug("DEBUG: Table Field Ei  : "+fInfo[i].getEi());

				FieldValue field = getFieldValue().get (fInfo[i].getEi());
				while(field != null )
				{
					logger.debug("DEBUG: Field Value     : "+field.getValue());
					logger.debug("DEBUG: Field Value I1  : "+field.getIndex());
					logger.debug("DEBUG: Field Value I2  : "+field.getIndex2());
					field = field.getNext();
				}
			}
		}
	}														
	
	@Override
	public void startElement (String namespaceURI, String localName, String qualifiedName, Attributes attrs) throws SAXException 
	{
		String elementName = "".equals (localName) ? qualifiedName : localName; // Event or XML document qualified name 

		if(attrs != null)
		{
			if (elementName.equals("TransactionPart"))
			{
				String sPre = getAttributeValue(attrs, "Prefix");
				String sSub = getAttributeValue(attrs, "Sub");
				// A non-empty Prefix attribute means no prefix. Otherwise Sub "S1" and a later
				// File "EMP" give the file name "S1_EMP".
				if( ( sPre != null) && (sPre.length() != 0) )
				{
					sFilePrefix = "";
				}
				else
				{
					sFilePrefix = sSub+"_";
				}
			}

			if (elementName.equals("Event"))
			{
				// Any other Op resets the type, so its Fields are skipped.
				setType(typeUndefined);
				// Only Op "Populate" sets type 2; the Field handling below and endElement both
				// depend on it.
				String opValue = getAttributeValue(attrs, "Op");
				if (opValue!= null && opValue.length() > 0 && opValue.equals("Populate"))
				{
					// type 2 marks a populate event
					setType(2);
					setFile(sFilePrefix+getAttributeValue(attrs, "File"));
					// A new event starts, so placeholder parent rows written for the previous
					// event must not suppress this event's rows.
					oAddedNullPe.clear();
					
					// The ISN is also the first primary key value. A Field with key "pk" later
					// replaces the primary key value but not the ISN.
					String isnStringValue = getAttributeValue(attrs, "ISN");
					setIsnValue(isnStringValue);	
					setPrimaryKeyValue(isnStringValue);
					if (logger.isDebugEnabled()) logger.debug("DEBUG: ISN value: " + isnStringValue);
				}
			}

			if ((getType() == 2) && elementName.equals("Field"))
			{
				String ei = getAttributeValue(attrs, "ei");
				String ai = getAttributeValue(attrs, "ai");
				String ix = getAttributeValue(attrs, "ix");
				String key = getAttributeValue(attrs, "key");
				// An empty ix or ix2 counts as 0, and a non-numeric one throws
				// NumberFormatException from Integer.parseInt.
				int index = (ix.length() > 0) ? Integer.parseInt(getAttributeValue(attrs, "ix")) : 0;
				String ix2 = getAttributeValue(attrs, "ix2");
				int index2 = (ix2.length() > 0) ? Integer.parseInt(getAttributeValue(attrs, "ix2")) : 0;
				String att = getAttributeValue(attrs, "att");
				String gname = getAttributeValue(attrs, "gname");
				if(key.equals("pk")) {
					setPrimaryKeyValue(ai);
				}
				// putFieldValue receives every Field of the event. endElement reads the values
				// back as chains through getNext, ordered by index and index2.
				putFieldValue(ei, new FieldValue(ei,ai,index,index2,att,gname));
				// Each table is added once per event, however many Fields it receives; the order
				// of entries decides the order of rows in endElement.
				if( !getProcessTable().contains(getFieldTableInfo().get(ei)))
					getProcessTable().add (getFieldTableInfo().get(ei));
			}
		}
		return;
	}

	/**
	 * Begins a binary row. Column values are already null, from startDocument or from the previous
	 * fanEndRow, so nothing is cleared here. An unknown table name throws.
	 */
	private void fanAddRow(String name) throws SAXException 
	{
		currentFanTableInfo = fanTableHashtable.get(name);
		if( currentFanTableInfo == null ) {
			String msg = "ERROR: Can not find information of table '" + name + "'";
			logger.error(msg);
			throw new SAXException(msg);
		}
	}

	/**
	 * Stores the key in the column named controlWriteName of the control handler's primary key
	 * name. Unlike the ISN, a null key value throws instead of leaving the column null.
	 */
	private void fanAddPrimaryField(String name, String value)  throws SAXException {
		if( currentFanTableInfo == null )
		{
			String msg = "ERROR: fanAddPrimaryField: table name '"+name+"' fanAddRow is not setup yet.";
			logger.error(msg);
			throw new SAXException(msg);
		}
		if (!currentFanTableInfo.tableName.equals(name)) {
			String msg = "ERROR: fanAddPrimaryField: Previous table '" + currentFanTableInfo.tableName + 
				"' is not finished and the new table '" + name + "' already started.";
			logger.error(msg);
			throw new SAXException(msg);
		}
		currentFanTableInfo.primaryKeyName = controlWriteName(myControlHandler.getPrimaryKeyName());
		if( value == null )
		{
			String msg = "ERROR: Primary key '"+currentFanTableInfo.primaryKeyName+"' value for table '" + name + "' should not be null";
			logger.error(msg);
			throw new SAXException(msg);
		}						
		boolean bFound = false;
		for(FanColumnInfo c: currentFanTableInfo.fanColumnArray)
		{
			if( c.columnName.equals(currentFanTableInfo.primaryKeyName) ) {
				c.columnValue = value;
				bFound = true;
				break;
			}
		}
		if( !bFound )
		{
			String msg = "ERROR: Cannot find Primary Key column name '"+currentFanTableInfo.primaryKeyName+"' in table '" + name + "'";
			logger.error(msg);
			throw new SAXException(msg);
		}
	}

	private void fanAddIsnField(String name, String value) throws SAXException 
	{
		if( currentFanTableInfo == null )
		{
			String msg = "ERROR: fanAddIsnField: table name '"+name+"' fanAddRow is not setup yet.";
			logger.error(msg);
			throw new SAXException(msg);
		}
		if (!currentFanTableInfo.tableName.equals(name)) 
		{
			String msg = "ERROR: fanAddIsnField: Previous table '" + 
				currentFanTableInfo.tableName + "' is not finished and the new table '" + 
				name + "' already started.";
			logger.error(msg);
			throw new SAXException(msg);
		}
		// A null ISN leaves the ISN column null, so it is encoded as that column type's null.
		if( value == null )
			return;
		boolean bFound = false;
		String isnName = controlWriteName("ISN");
		for(FanColumnInfo c: currentFanTableInfo.fanColumnArray)
		{
			if( c.columnName.equals(isnName) ) {
				c.columnValue = value;
				bFound = true;
				break;
			}
		}
		if( !bFound ) {
			String msg = "ERROR: Cannot find column name 'ISN' in table '" + name + "'";
			logger.error(msg);
			throw new SAXException(msg);
		}
	}
	
	private void fanAddField(String name, FieldInfo field, FieldValue value) throws SAXException 
	{
		if( currentFanTableInfo == null )
		{
			String msg = "ERROR: fanAddField: table name '"+name+"' fanAddRow is not setup yet.";
			logger.error(msg);
			throw new SAXException(msg);
		}
		if (!currentFanTableInfo.tableName.equals(name)) 
		{
			String msg = "ERROR: fanAddField: Previous table '" + 
				currentFanTableInfo.tableName + "' is not finished and the new table '" + 
				name + "' already started.";
			logger.error(msg);
			throw new SAXException(msg);
		} 
		if( field == null )
		{
			String msg = "ERROR: fanAddField: for name '"+name+"' field is null"; 
			logger.error(msg);
			throw new SAXException(msg);
		}
		// A null value is ignored, so the column stays null. Both the text and the FieldValue are
		// kept, but only the text is encoded.
		if( value == null )
			return;
		boolean bFound = false;
		for(FanColumnInfo c: currentFanTableInfo.fanColumnArray)
		{
			if( c.columnName.equals(field.getRealName())) {
				c.columnValue = value.getValue();
				c.fieldValue = value;
				bFound = true;
				break;
			}
		}
		if( !bFound ) 
		{
			String msg = "ERROR: Cannot find column name '" + field.getRealName() + "' in table '" + name + "'";
			logger.error(msg);
			throw new SAXException(msg);
		}
	}
	
	private void fanAddIndex(String name, String columnName, String index) throws SAXException {
		if( currentFanTableInfo == null )
		{
			String msg = "ERROR: fanAddIndex: table name '"+name+"' fanAddRow is not setup yet."; 
			logger.error(msg);
			throw new SAXException(msg);
		}
		if (!currentFanTableInfo.tableName.equals(name)) 
		{
			String msg = "ERROR: fanAddIndex: Previous table '" + 
				currentFanTableInfo.tableName + "' is not finished and the new table '" + 
				name + "' already started.";
			logger.error(msg);
			throw new SAXException(msg);
		} 
		// The given name goes through controlWriteName before matching, so callers pass the raw
		// column name.
		String indexColumnName = controlWriteName(columnName);
		boolean found = false;
		for(FanColumnInfo c: currentFanTableInfo.fanColumnArray)
		{
			if( c.columnName.equals(indexColumnName) ) {
				c.columnValue = index;
				found = true;
				break;
			}
		}
		if( !found ) 
		{
			String msg = "ERROR: Cannot find index column name '" + indexColumnName + "' in table '" + name + "'";
			logger.error(msg);
			throw new SAXException(msg);
		}
	}
	
	/**
	 * Ends the open row. It opens the output files on first use, encodes every column in bcp
	 * order, writes debug text if enabled, and then resets the columns and currentFanTableInfo so
	 * the next fanAddRow starts from nulls.
	 */
	private void fanEndRow(String name) throws SAXException 
	{
		if( currentFanTableInfo == null )
		{
			String msg = "ERROR: fanEndRow: table name '"+name+"' fanAddRow is not setup yet."; 
			logger.error(msg);
			throw new SAXException(msg);
		}
		if (!currentFanTableInfo.tableName.equals(name)) {
			String msg = "ERROR: fanEndRow: Previous table '" + 
				currentFanTableInfo.tableName + "' is not finished and the new table '" + 
				name + "' already started."; 
			logger.error(msg);
			throw new SAXException(msg);
		} 

		if (currentFanTableInfo.os == null  )
		{
			try {
				// With debug logging the bcp file is not buffered, so each column's bytes reach
				// the file as they are written; otherwise a BufferedOutputStream batches them.
				if( logger.isDebugEnabled())
					currentFanTableInfo.os = new FileOutputStream (new File (currentFanTableInfo.fPath));
				else
					currentFanTableInfo.os = new BufferedOutputStream(new FileOutputStream (new File (currentFanTableInfo.fPath)));
				if(logger.isDebugEnabled())
					logger.debug("DEBUG: open bcp data file '"+currentFanTableInfo.fPath+"'");
			} catch (Exception e) {
				String msg = "ERROR: fanEndRow: Cannot create output file name '"+currentFanTableInfo.fPath+"'";
				logger.error(msg);
				throw new SAXException(msg);
			}
		}
		
		if (debugOutputFlag)
		{
			if( currentFanTableInfo.dbg == null) {
				try {
					// The debug file is named once, on the first row of the table, with the time
					// of that moment.
					currentFanTableInfo.dbgPath = myControlHandler.getFullLogPath() + name + "_" + 
						myControlHandler.getNowDateTime() + ".DBGDAT";
					currentFanTableInfo.dbg = new OutputStreamWriter( new BufferedOutputStream (new FileOutputStream (new File(currentFanTableInfo.dbgPath))), "utf8");
					logger.debug("DEBUG: open bcp debug data file '"+currentFanTableInfo.dbgPath+"'");
				} catch (Exception e) {
					String msg = "ERROR: fanEndRow: Cannot create bcp debug output file name ''"; 
					logger.error(msg);
					throw new SAXException(msg);
				}
			}
		}
		
		// code for write bcp dat file 
		// loop thru the array
		for(FanColumnInfo c: currentFanTableInfo.fanColumnArray) {
			writeOutBinaryData(currentFanTableInfo, c);
		}

		if (debugOutputFlag)
		{
			boolean hasError = false;
			try
			{
				currentFanTableInfo.dbg.write (Define.newLine + "***Line: " + currentFanTableInfo.line + Define.newLine);
				for(int i=0; i < currentFanTableInfo.fanColumnArray.length; i++)
				{
					// A failed column stops the debug output for this row and leaves out its
					// closing newline. The bcp data is already written and is not affected.
					if(writeOutDebugData(currentFanTableInfo.line, i, currentFanTableInfo.fanColumnArray[i]) == false) {
						hasError = true;
						break;
					}
				}
				if (!hasError) currentFanTableInfo.dbg.write(Define.newLine);
			}
			catch (Exception e)
			{
				logger.debug("ERROR: " + e.getMessage());
				String msg = "DEBUG: Can not write debug data file '"+currentFanTableInfo.dbgPath+"'";
				logger.debug(msg);
				hasError = true;
			}
			// line counts only rows written to the debug file, so only the first row prints full
			// column metadata.
			currentFanTableInfo.line++;
		}
		// now reset all values to null
		for(FanColumnInfo c: currentFanTableInfo.fanColumnArray)
		{
			c.columnValue = null;
			c.fieldValue = null;
		}
		currentFanTableInfo = null;
	}
	
	/**
	 * The first row prints each column's name, value and full bcp metadata; later rows print only
	 * the index, name and value. It returns false on any failure instead of throwing.
	 */
	private boolean writeOutDebugData(int line, int index, FanColumnInfo c) throws SAXException {
		try {
			StringBuilder msg = new StringBuilder();
			if( line == 1 ) {
				msg.append("column index: ").append(index);
				msg.append(", name: '").append(c.columnName).append("'");
				msg.append(", value: '").append(c.columnValue).append("'").append(Define.newLine);
				String s = c.bcpFieldInfo.getCollation();
				if( s != null && s.length() > 0 ) {
					msg.append("\tCollation: '").append(c.bcpFieldInfo.getCollation()).append("'").append(Define.newLine);
				}
				
				msg.append("\tColumn Type: '").append(c.bcpFieldInfo.getColumnType()).append("'").append(Define.newLine);
				msg.append("\tField Type: '").append(c.bcpFieldInfo.getFieldType()).append("'").append(Define.newLine);
				if( c.bcpFieldInfo.getMaxLength() > 0 ) {
					msg.append("\tMax. Length: '").append(c.bcpFieldInfo.getMaxLength()).append("'").append(Define.newLine);
				}
				if( c.bcpFieldInfo.getPrecision() > 0 ) {
					msg.append("\tPrecision: '").append(c.bcpFieldInfo.getPrecision()).append("'").append(Define.newLine);
				}
				if( c.bcpFieldInfo.getScale() > 0 ) {
					msg.append("\tScale: '").append(c.bcpFieldInfo.getScale()).append("'").append(Define.newLine);
				}
				msg.append("\tPrefix Length: '").append(c.bcpFieldInfo.getPrefixLength()).append("'").append(Define.newLine);
			} else {
				msg.append("column index: ").append(index).append(", name: '").append(c.columnName);
				msg.append("', value: '").append(c.columnValue).append("', ");
			}
			currentFanTableInfo.dbg.write(msg.toString());
			return true;
		} catch( Exception e ) {
			return false;
		}
	}
	
	private void writeOutBinaryData(FanTableInfo t, FanColumnInfo c) throws SAXException {
		String cType = c.bcpFieldInfo.getColumnType();
		// SQLVARYCHAR and SQLNCHAR share the UTF-16LE writer, and SQLDATETIM4 always gets a null
		// whatever the value. Any other column type stops the load with SAXException.
		switch(cType) {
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
		case "SQLDATETIM4":
			writeSQLDateTim4Null(t, c);			
			break;
		default:
			String msg = "ERROR: writeOutBinaryData: Cannot handle column type '" + cType +  "'";
			logger.error(msg);
			throw new SAXException(msg);
		}
	}

	/**
	 * Writes a 2-byte little-endian byte count followed by UTF-16LE bytes, cut to the column's
	 * maximum length in bytes. "AB" gives 04 00 41 00 42 00. Both null and empty become FF FF, the
	 * signed -1 prefix, so an empty string is loaded the same as a null.
	 */
	private void writeVarChar(FanTableInfo t, FanColumnInfo c) throws SAXException {
		String value = c.columnValue;
		int prefix_len = c.bcpFieldInfo.getPrefixLength(); // max length for prefix should be 2
		if( prefix_len != 2 ) {
			String msg = "ERROR: writeVarChar: Varchar is suppose to have 2 bytes prefix length but this table '" +
				t.tableName + "' column '" + c.columnName + "' has prefix length " + prefix_len;
			logger.error(msg);
			throw new SAXException(msg);		
		}
		
		int max_length = c.bcpFieldInfo.getMaxLength();
		try {
			if( value != null && !value.isEmpty() ) {
				byte[] bString = value.getBytes("UTF-16LE");
				int string_len = bString.length > max_length ? max_length : bString.length;
				// Grows the shared buffer so the prefix and the string fit. The larger buffer is
				// kept for later columns.
				if( (prefix_len + string_len) > byteBufferLen ) {
					byteBufferLen = prefix_len + string_len;
					byteBuffer = new byte[byteBufferLen];
				}
				byteBuffer[0] = (byte) (string_len & MASK);
				byteBuffer[1] = (byte) ((string_len >> 8) & MASK);
				System.arraycopy(bString, 0, byteBuffer, 2, string_len);
				t.os.write(byteBuffer, 0, string_len+2);
			} else {
				byte[] bString = new byte[2];
				bString[0] = (byte) 0xFF;
				bString[1] = (byte) 0xFF;
				t.os.write(bString, 0, bString.length);
			}
		} catch( Exception e ) {
			String msg = "ERROR: writeVarChar: Cannot write string value '" + value + "' to output file '" + t.fPath + "'";
			logger.error(msg);
			throw new SAXException(msg);
		}
	}
	
	// least significant byte first
	private static byte[] longToByteArray(long param) {
		byte[] result = new byte[8];
		for (int i = 0; i < 8; i++) {
			int offset = i * 8;
			result[i] = (byte) ((param >>> offset) & 0xFF);
		}
		return result;
	}
		
	private void writeFloat(FanTableInfo t, FanColumnInfo c) throws SAXException {
		String value = c.columnValue;
		int prefix_len = c.bcpFieldInfo.getPrefixLength(); // max length for prefix should be 1 or 0
		if( prefix_len != 1 && prefix_len != 0 ) {
			String msg = "ERROR: writeFloat: writeFloat is suppose to have 0 or 1 bytes prefix length but this table '" +
				t.tableName + "' column '" + c.columnName + "' has prefix length " + prefix_len;
			logger.error(msg);
			throw new SAXException(msg);		
		}
		// A missing float becomes "0" when a user-defined empty value is configured and nulls are
		// not requested for floats; otherwise it stays null.
		if (value == null)
		{
			ReptorSQLData sqlData = myControlHandler.getSqlData();
			if ( sqlData.bUserDefineEmptyValue && (!sqlData.bNullForTypeFloat))
				value = "0";
		}
		try {
			// Writes the 8 IEEE-754 bits of the double, low byte first, after the length byte 8
			// when the prefix is 1. A value that Double.parseDouble rejects, the empty string
			// included, ends in SAXException.
			if( value != null ) {
				int index = 0;
				double d = Double.parseDouble(value);
				long l = Double.doubleToLongBits(d);
				// convert long to byte array
				byte[] bArray = longToByteArray(l);
				if( prefix_len == 1 ) {
					byteBuffer[index++] = 0x08;
				}
				System.arraycopy(bArray, 0, byteBuffer, index, 8);
				t.os.write(byteBuffer, 0, prefix_len + 8);
			} else {
				// With a 1-byte prefix a null is the single byte 0xFF. With no prefix there is no
				// null form, so 0.0 is written as eight zero bytes.
				if( prefix_len == 1 ) {
					byte[] b = new byte[2];
					b[0] = (byte) 0xFF;
					b[1] = (byte) 0xFF;					
					t.os.write(b, 0, 1); //  prefix_len got 1
				} else {
					double d = Double.parseDouble("0");
					long l = Double.doubleToLongBits(d);
					// convert long to byte array
					byte[] bArray = longToByteArray(l);
					t.os.write(bArray, 0, 8);
				}	
			}
		} catch( Exception e ) {
			String msg = "ERROR: writeFloat: Cannot write float value '" + value + "' for table '" +
				t.tableName + "' and column '" + c.columnName + "'";
			logger.error(msg);
			throw new SAXException(msg);	
		}
	}

	/**
	 * Whatever the value, the column is written as the single byte 0xFF. The prefix length must be
	 * 1.
	 */
	private void writeSQLDateTim4Null(FanTableInfo t, FanColumnInfo c) throws SAXException {
		int prefix_len = c.bcpFieldInfo.getPrefixLength(); // max length for prefix should be 1
		if( prefix_len != 1 ) {
			String msg = "ERROR: writeSQLDateTim4: writeSQLDateTim4 is suppose to have 1 bytes prefix length but this table '" +
				t.tableName + "' column '" + c.columnName + "' has prefix length " + prefix_len;
			logger.error(msg);
			throw new SAXException(msg);		
		}

		try {
			int index = 0;
			byteBuffer[index++] = (byte) 0xFF;
			t.os.write(byteBuffer, 0, index);	
		} catch( Exception e ) {
			String msg = "ERROR: writeSQLDateTim4: Cannot write SQLDateTim4 value 'NULL' for table '" +
				t.tableName + "' and column '" + c.columnName + "'";
			logger.error(msg);
			throw new SAXException(msg);	
		}
	}
	
	/**
	 * Writes a 4-byte little-endian int, after the length byte 4 when the prefix is 1; 258 with a
	 * prefix gives 04 02 01 00 00. A null is the single byte 0xFF, and unlike floats and decimals
	 * no default 0 is substituted.
	 */
	private void writeInt(FanTableInfo t, FanColumnInfo c) throws SAXException {
		String value = c.columnValue;
		int prefix_len = c.bcpFieldInfo.getPrefixLength(); // max length for prefix should be 1 or 0
		if( prefix_len != 1 && prefix_len != 0 ) {
			String msg = "ERROR: writeInt: writeInt is suppose to have 0 or 1 bytes prefix length but this table '" +
				t.tableName + "' column '" + c.columnName + "' has prefix length " + prefix_len;
			logger.error(msg);
			throw new SAXException(msg);		
		}
    	
		// convert
		try {
			int iValue = 0;
			if( value != null ) {
				iValue = Integer.parseInt(value);
			
				int index = 0;
				if( prefix_len == 1 ) {
					byteBuffer[index++] = 0x04; // int is always 4 bytes
				}
				byteBuffer[index++] = (byte) (iValue & MASK);
				byteBuffer[index++] = (byte) ((iValue >> 8) & MASK);
				byteBuffer[index++] = (byte) ((iValue >> 16) & MASK);
				byteBuffer[index++] = (byte) ((iValue >> 24) & MASK);
				t.os.write(byteBuffer, 0, index);
			} else {
				// null value
				byte[] b = new byte[1];
				b[0] = (byte) 0xFF;
				t.os.write(b, 0, 1);
			}
		} catch( Exception e ) {
			String msg = "ERROR: writeInt: Cannot write int value '" + value + "' for table '" +
				t.tableName + "' and column '" + c.columnName + "'";
			logger.error(msg);
			throw new SAXException(msg);	
		}
	}		
	
	/**
	 * Encodes the text as a whole number, with no scaling: 0x13 (19, the data length), precision,
	 * scale, a sign byte (1 positive, 0 negative), then the magnitude low byte first, padded with
	 * zeros to 20 bytes. A '.' or any character other than digits after the sign and leading
	 * spaces makes BigInteger throw, which ends in SAXException.
	 */
	private void writeNumeric(FanTableInfo t, FanColumnInfo c) throws SAXException {
		String value = c.columnValue;
		int prefix_length = c.bcpFieldInfo.getPrefixLength();
		int precision = c.bcpFieldInfo.getPrecision();
		int scale = c.bcpFieldInfo.getScale();
		if( prefix_length != 1 ) {
			String msg = "ERROR: writeNumeric: writeNumeric is suppose to have 1 bytes prefix length but this table '" +
				t.tableName + "' column '" + c.columnName + "' has prefix length " + prefix_length;
			logger.error(msg);
			throw new SAXException(msg);		
		}
		    	
		int total_data_length = 19; //maximum array size is 19 bytes
		int total_length = total_data_length + prefix_length;
		
		// Missing values follow the decimal settings: they become "0" when a user-defined empty
		// value is configured and nulls are not requested for decimals.
		if (value == null)
		{
			ReptorSQLData sqlData = myControlHandler.getSqlData();
			if (sqlData.bUserDefineEmptyValue && (!sqlData.bNullForTypeDecimal))
				value = "0";
		}
		
		try {
			if( value == null ) {
				// null value
				byte[] b = new byte[1];
				b[0] = (byte) 0xFF;
				t.os.write(b, 0, 1);
			} else {
				StringBuilder sb = new StringBuilder();

				// strip a leading minus sign and store the sign byte instead
				if (value.charAt(0) == '-')
				{
					byteBuffer[3] = 0;
					for (int index = 1; index < value.length(); index++)
						sb.append(value.charAt(index));
					value = sb.toString();
				}
				else 
					byteBuffer[3] = 1;

				// strip leading spaces from the value
				if (value.charAt(0) == ' ')
				{
					StringBuffer newValue = new StringBuffer();
					int startInx = 0;
					while (value.charAt(startInx) == ' ')
					{
						startInx++;
					}
					newValue.append(value.substring(startInx));
					value = newValue.toString();
				}

				// BigInteger is big-endian and may have a leading zero sign byte; 200 gives {00,
				// C8}. Reversed, that is C8 00, and the zero padding leaves the value unchanged.
				BigInteger a = new BigInteger(value);
				byte[] data = a.toByteArray();
				
				// write out data
				byteBuffer[0] = (byte) 0x13; // always write 0x13
				byteBuffer[1] = Integer.valueOf(precision).byteValue();
				byteBuffer[2] = Integer.valueOf(scale).byteValue();
				//     byteBuffer[3] is already set with 0 or 1

				int length = (data.length > 16) ? 16 : data.length;
				int current_buffer_index = 4;
				for(int current_data_index=0; current_data_index < length; current_data_index ++) {
					// BigInteger stores the most significant byte first; write it reversed
					byteBuffer[current_buffer_index++] = data[length-1-current_data_index];
				}
                // fill the rest of it with 0
				for(int index=4+length; index < total_length; index++) {
					byteBuffer[index] = 0;
				}
				t.os.write(byteBuffer, 0, total_length);
			}
		}
		catch( Exception e )
		{
			String msg = "ERROR: writeNumeric: writeNumeric can not write value '" + value + "' for table '" +
				t.tableName + "' column '" + c.columnName + "': Reason: " + e.getMessage();
			logger.error(msg);
			throw new SAXException(msg);	

		}
	}

	/**
	 * Turns a decimal string into the unscaled integer digits that the bcp DECIMAL layout stores,
	 * keeping exactly scale fraction digits. With scale 2, "12.5" becomes "1250" and "0.05"
	 * becomes "5". "1.239" becomes "123" because digits past the scale are dropped, not rounded.
	 * Leading zeros are skipped, '-' anywhere sets the sign and '+' is ignored. Any other
	 * character, a space included, ends in SAXException. A scale of 0 leaves the value as given
	 * apart from a leading '-', which sets the sign.
	 */
	private void decimalToInteger2( VaDecimal val ) throws SAXException {
		try {
			// With scale 0 only a leading '-' is removed. Any other character stays, and
			// writeDecimal's BigInteger rejects the value if it is not a plain integer.
			if( val.scale == 0 ) {
				val.positive = !val.value.startsWith("-");
				if( !val.positive )
					val.value = val.value.substring(1);
				return;
			}

			int myScale = val.scale;
			String inValue = val.value;
			StringBuffer myValue = new StringBuffer();
			boolean afterDecimal = false;
			boolean keepIt = false;
			boolean negative = false;
			for(int i=0; i< inValue.length(); i++) {
				char ch = inValue.charAt(i);
				switch(ch) {
				case '.':
					afterDecimal = true;
					break;
				// A zero before any kept digit adds nothing, which drops leading zeros, but a zero
				// after the point still uses up one digit of scale. With scale 2, "0.05" drops
				// both zeros before the 5.
				case '0':
					keepIt = true;
					if( afterDecimal ) {
						if( myScale > 0 ) {
							myScale --;
						}
						else {
							keepIt = false;
						}
					}
					if( keepIt ) {
						if( myValue.length() > 0 ) {
							myValue.append(ch);
						}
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
					if( afterDecimal ) {
						if( myScale > 0 ) {
							myScale --;
						}
						else {
							keepIt = false;
						}
					}								
					if( keepIt ) {
						myValue.append(ch);
					}
					break;
				case '-':
					negative = true;
					break;
				case '+':
					break;
				default:
					StringBuffer sb = new StringBuffer();
					sb.append("ERROR:writeDecimal2: there is invalid character in the value '").append(val.value).append("'");
					String msg = sb.toString();
					logger.error(msg);
					throw new SAXException(msg);
				}
			}
			// Missing fraction digits are filled with zeros. With scale 3, "2.5" becomes "25" plus
			// "00", which is "2500".
			while( myScale-- > 0 ) {
				myValue.append('0');
			}
			// An input with no significant digits, such as "0.00", becomes "0", so BigInteger
			// always gets a number.
			if( myValue.length() == 0 ) {
				myValue.append('0');
			}
			if( logger.isDebugEnabled() ) {
				StringBuilder sb = new StringBuilder();
				sb.append("DEBUG: decimalToInteger2: old value: '").append(val.value).append(", scale: '");
				sb.append(val.scale).append("', precision: '").append(val.precision).append("'").append(Define.newLine);
				sb.append("                          new value: '").append(myValue.toString()).append("'");
				sb.append(", new scale: '").append(myScale);
				logger.debug(sb.toString());
			}
			val.positive = negative?false:true;
			val.value = myValue.toString();
		} catch( Exception e ) {
			StringBuilder sb = new StringBuilder();
			sb.append("ERROR: decimalToInteger2 can not convert value '").append(val.value);
			sb.append("' to integer with scale");
			String msg = sb.toString();
			logger.error(msg);
			throw new SAXException(msg);	
		}
	}
	
	/**
	 * Same 20-byte layout as writeNumeric, but the digits and the sign come from
	 * decimalToInteger2. "-12.5" with precision 5 and scale 2 becomes 1250 (hex 04E2) and is
	 * written as 13 05 02 00 E2 04, followed by 14 zero bytes.
	 */
	private void writeDecimal(FanTableInfo t, FanColumnInfo c) throws SAXException 
	{
		String value = c.columnValue;
		int prefix_length = c.bcpFieldInfo.getPrefixLength();
		int precision = c.bcpFieldInfo.getPrecision();
		int scale = c.bcpFieldInfo.getScale();
		boolean positiveValue = true;
		if( prefix_length != 1 ) {
			String msg = "ERROR: writeDecimal: writeDecimal is suppose to have 1 bytes prefix length but this table '" +
				t.tableName + "' column '" + c.columnName + "' has prefix length " + prefix_length;
			logger.error(msg);
			throw new SAXException(msg);		
		}

		if (value == null) {
			ReptorSQLData sqlData = myControlHandler.getSqlData();
			if (sqlData.bUserDefineEmptyValue && (!sqlData.bNullForTypeDecimal))
				value = "0";
		}

		if( value != null ) {
			VaDecimal val = new VaDecimal( value, scale, precision );
			decimalToInteger2(val);
			value = val.value;
			if( val.positive )
				positiveValue = true;
			else
				positiveValue = false;				
		}
		
		int total_data_length = 19; //maximum array size is 19 bytes
		int total_length = total_data_length + prefix_length;
		try {
			if( value == null ) {
				// null value
				byte[] b = new byte[1];
				b[0] = (byte) 0xFF;
				t.os.write(b, 0, 1);
			} else {
				if(logger.isDebugEnabled()) {
					StringBuilder sb = new StringBuilder();
					sb.append("writeDecimal: value: '").append(value);
					sb.append("', scale: '").append(scale).append("', precision: '");
					sb.append(precision).append("'");
					logger.debug(sb.toString());
				}
				
				BigInteger a = new BigInteger(value);
				byte[] data = a.toByteArray();
				
				// write out data
				byteBuffer[0] = (byte) 0x13; // always write 0x13
				byteBuffer[1] = Integer.valueOf(precision).byteValue();
				byteBuffer[2] = Integer.valueOf(scale).byteValue();
				if( positiveValue == true ) {
					byteBuffer[3] = (byte)1;
				}
				else {
					byteBuffer[3] = 0;
				}
				int length = (data.length > 16) ? 16 : data.length;
				int current_buffer_index = 4;
				for(int current_data_index=0; current_data_index < length; current_data_index ++) {
					// BigInteger stores the most significant byte first; write it reversed
					byteBuffer[current_buffer_index++] = data[length-1-current_data_index];
				}
                // fill the rest of it with 0
				for(int index=4+length; index < total_length; index++) {
					byteBuffer[index] = 0;
				}
				t.os.write(byteBuffer, 0, total_length);
			}
			
		}catch( Exception e ) {
			logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(e) }));
			String msg = "ERROR: writeDecimal: writeDecimal can not write value '" + value + "' for table '" +
				t.tableName + "' column '" + c.columnName + "': Reason: " + e.getMessage();
			logger.error(msg);
			throw new SAXException(msg);	
		}
	}

	/**
	 * Gregorian rule: 2000 gives 1 and 1900 gives 0.
	 */
	private int LeapYear (int yy) // leap year? return 0 for no, 1 for yes
	{							  // specify year>=1900
		int day = 0;
		if (yy%4==0 && (yy%100!=0 || yy%400==0))
			day = 1;
		return day;
	}
	
	private int DaysPerYear (int yy)
	{
		return (365 + LeapYear (yy));
	}
	
	// mmm() function is for DaysPerMonth()
	private int mmm (int mm) // return 1 or 0 depending if mm>=8 or mm < 8
	{
		if (mm >= 8) return 1;
		else return 0;
	}
	
	/**
	 * The alternation flips at August: July gives 30 + (7 % 2) = 31, August gives 30 + (9 % 2) =
	 * 31, and September gives 30 + (10 % 2) = 30.
	 */
	private int DaysPerMonth (int yy, int mm)	
	{
		int days;
		if (mm==2)	// Feb. can be either 28 or 29 days -- leap year can be computed
			days = 28 + LeapYear (yy);
		else		// Odd months have 30 days before Aug., 31 days after Aug.
			// Even months have 31 days before Aug., 30 days after Aug.
			days = 30 + ((mm + mmm (mm)) % 2);
		
		return days;
	}
	
	/**
	 * Adds the days of every year from year0 to year1 inclusive, then subtracts the days before
	 * month0 in year0 and the days from month1 to December in year1, and then adds day1 - day0.
	 * From 1900/01/01 to 1900/03/01: 365 - 0 - 306 + 0 = 59.
	 */
	private int date_diff (int year0, int month0, int day0, int year1, int month1, int day1) // Find the difference between two dates.
	{																		    // Return a number of days (Not months).
		int 	num_days = 0;
		int	 	yy;
		int		t;
		int		mm;
		boolean reverse = false;
		
		// put both pairs of dates into correct order
		if(year0 > year1 ||
		   (year0 == year1 && month0 > month1) ||
		   (month0 == month1 && day0 > day1))
		{
			t = year0;
			year0 = year1;
			year1 = t;
            
			t = month0;
			month0 = month1;
			month1 = t;
            
			t = day0;
			day0 = day1;
			day1 = t;
            
			reverse = true;
		}
        
		// Calculate number of days between two year boundaries
		for (yy = year0 ; yy <= year1 ; yy++)
			num_days += DaysPerYear (yy);
        
		// Subtract from beginning day differences.
		for (mm = 1 ; mm < month0 ; mm++)
			num_days -= DaysPerMonth (year0, mm);
		for(mm = month1 ; mm <= 12 ; mm++)
			num_days -= DaysPerMonth (year1, mm);
		num_days += (day1-day0);
        
		// When the two dates were swapped, the count comes back negative.
		return((reverse == true) ? -num_days : num_days);
	}
	
	/**
	 * bcpDate holds days since 1900/01/01 and bcpTime holds the time of day in 1/300-second ticks.
	 */
	class BcpDateTime {
		int bcpDate;
		int bcpTime;
	}
	
	private BcpDateTime valueToDateTime(String value){	
		BcpDateTime dt = null;
		// for parsing date/time
		if( value != null )
		{
			int value_length = value.length();
			dt = new BcpDateTime();
			dt.bcpDate = 0;
			dt.bcpTime = 0;
			String sDate = null;
			String sTime = null;

			// The value must start with "yyyy/mm/dd", and a time, if present, must fill characters
			// 11 to 22 as "HH:MM:SS.mmm". A value shorter than 10 characters, or with a partial
			// time, throws, and writeDateTime turns the exception into SAXException.
			sDate = value.substring(0,10);

			if( value_length > 11 ) {
				sTime = value.substring(11,23);
			}

			//for date////////////////////////////////////////////////////////////
			String[] dateString = sDate.split("/");
			int year = Integer.parseInt(dateString[0]);
			int month = Integer.parseInt(dateString[1]);
			int day = Integer.parseInt(dateString[2]);

			dt.bcpDate = date_diff(1900,1,1,year,month,day);
			if(logger.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("DEBUG: Date: Year: ").append(year);
				sb.append(", Month: ").append(month);
				sb.append(", Day: ").append(day);
				sb.append(", BcpDate: ").append(dt.bcpDate);
				logger.debug(sb.toString());
			}
			//for time////////////////////////////////.//////////////////////
			if( sTime != null ) 
			{
				String sTimeToSecond = sTime.substring(0,8);
				String[] timeString = sTimeToSecond.split(":");

				int hour = Integer.parseInt(timeString[0]);
				int min = Integer.parseInt(timeString[1]);
				int second = Integer.parseInt(timeString[2]);
				int mill = Integer.parseInt(sTime.substring(9));
				// Milliseconds since midnight divided by 10/3 give ticks of 1/300 second,
				// truncated. 00:00:01.000 gives 1000 / 3.3333333333, which is 300.
				long millsecond = hour * 1000 * 60 * 60 + min * 1000 * 60 + second * 1000 + mill;
				double millsecond_double = (double)millsecond/3.3333333333;
				dt.bcpTime = (int)millsecond_double;
				if(logger.isDebugEnabled()) {
					StringBuilder sb = new StringBuilder();
					sb.append("DEBUG: Time: Hour: ").append(hour).append(", Min: ");
					sb.append(min).append(", Second: ").append(second);
					sb.append(", Mill: ").append(mill);
					sb.append(", BcpTime: ").append(dt.bcpTime);
					logger.debug(sb.toString());
				}
			}
		}
		return dt;  // for no input value it can be null
	}
	
	/**
	 * A non-empty value gets a length byte 8 when the prefix length is 1, then the date and the
	 * time as 4-byte little-endian ints. A null or empty value is the single byte 0xFF.
	 */
	private void writeDateTime(FanTableInfo t, FanColumnInfo c) throws SAXException 
	{
		String value = c.columnValue;
		int prefix_len = c.bcpFieldInfo.getPrefixLength(); // prefix length should be 0 or 1
		if( prefix_len != 1 && prefix_len != 0 ) {
			String msg = "ERROR: writeDateTime: writeDateTime is suppose to have 1 bytes prefix length but this table '" +
				t.tableName + "' column '" + c.columnName + "' has prefix length " + prefix_len;
			logger.error(msg);
			throw new SAXException(msg);		
		}
		
		try {
			// A non-empty value always yields a non-null BcpDateTime, so dt is not checked.
			if( value != null && !value.isEmpty()) {
				BcpDateTime dt = valueToDateTime(value);
				// write out data
				int index = 0;
				if( prefix_len == 1 ) {
					byteBuffer[index++] = 0x08; // length prefix, then 4 bytes for bcpDate and 4 bytes for bcpTime
				}
				byteBuffer[index++] = (byte) (dt.bcpDate & MASK);
				byteBuffer[index++] = (byte) ((dt.bcpDate >> 8) & MASK);
				byteBuffer[index++] = (byte) ((dt.bcpDate >> 16) & MASK);
				byteBuffer[index++] = (byte) ((dt.bcpDate >> 24) & MASK);
				byteBuffer[index++] = (byte) (dt.bcpTime & MASK);
				byteBuffer[index++] = (byte) ((dt.bcpTime >> 8) & MASK);
				byteBuffer[index++] = (byte) ((dt.bcpTime >> 16) & MASK);
				byteBuffer[index++] = (byte) ((dt.bcpTime >> 24) & MASK);
				t.os.write(byteBuffer, 0, index);
			} else if( prefix_len == 1 ) {
				byteBuffer[0] = (byte) 0xFF;
				t.os.write(byteBuffer, 0, 1);
			} else {
				throw new SAXException("NULL value needs a prefix length of 1");
			}
		}
		catch( Exception e )
		{
			String msg = "ERROR: writeDateTime: Cannot write dateTime for table '" +
				t.tableName + "' column '" + c.columnName + "' value '" + value +
				"' (exception: " + e + ")";
			logger.error(msg);
			throw new SAXException(msg);	
		}
	}
	
	@Override
	public void startDocument () throws SAXException 
	{
		// Files are only named here, as the log path, the table name, an underscore, the current
		// time and ".BCPDAT"; fanEndRow opens each one when the table's first row ends.
		for( String name: myControlHandler.getFileNames()) {
			FanTableInfo table = new FanTableInfo();
			// init all fanTableHashtable table/tree structure
			table.tableName = name;
			table.primaryKeyName = null;
			table.fPath = myControlHandler.getFullLogPath() + name + "_" + myControlHandler.getNowDateTime() + ".BCPDAT";
			table.os = null;
			table.dbg = null;
			table.line = 1;
			Hashtable<String,BcpFieldInfo> bcpColumns = myControlHandler.bcpTableHashtable.get(name);
			// Every table the control handler lists must have bcp column info, or the document is
			// rejected before any row is read.
			if( bcpColumns == null ) {
				String msg = "ERROR: startDocument: table name '" + name + "' cannot be found in myControlHandler.bcpTableHashtable.";
				logger.error(msg);
				throw new SAXException(msg);
			}
			FanColumnInfo[] fanColumnArray = new FanColumnInfo[bcpColumns.size()];
			for(BcpFieldInfo f : bcpColumns.values()) {
				FanColumnInfo fc = new FanColumnInfo();
				fc.columnName = f.getName();
				fc.columnValue = null;
				fc.fieldInfo = null;
				fc.fieldValue = null;
				fc.bcpFieldInfo = f;
				fc.bcpIndex = f.getIndex();
				// bcp indexes are 1-based and set the slot, so fanEndRow writes columns in format
				// order. The indexes must run from 1 to the column count without repeats, or a
				// slot stays null or the store goes out of bounds.
				fanColumnArray[f.getIndex()-1] = fc;
			}
			table.fanColumnArray = fanColumnArray;
			fanTableHashtable.put(name,table);
		}
		
		if( logger.isDebugEnabled() ) {
			Enumeration<String> keys = fanTableHashtable.keys();
			while( keys.hasMoreElements() ) {
				String key = keys.nextElement();
				FanTableInfo table = fanTableHashtable.get(key);
				StringBuffer sb = new StringBuffer();
				sb.append("DEBUG: Dump of fanTableHashtable: " + Define.newLine);
				sb.append("               table name       : " + table.tableName + Define.newLine);
				sb.append("               table full path  : " + table.fPath + Define.newLine);
				for( FanColumnInfo c: table.fanColumnArray ) {
					sb.append("                   Column Name  : " + c.columnName + Define.newLine);
					sb.append("                   Column Value : " + c.columnValue + Define.newLine);
					sb.append("                   Column Index : " + c.bcpIndex + Define.newLine);
					if( c.fieldInfo != null ) {
						sb.append("                   Field Name   : " + c.fieldInfo.getName() + Define.newLine);
						sb.append("                   Field Format : " + c.fieldInfo.getFmt() + Define.newLine);
						sb.append("                   Field Key    : " + c.fieldInfo.getKey() + Define.newLine);
						sb.append("                   Field Att    : " + c.fieldInfo.getAtt() + Define.newLine);
						sb.append("                   Field Ei     : " + c.fieldInfo.getEi() + Define.newLine);
						sb.append("                   Field Gname  : " + c.fieldInfo.getGname() + Define.newLine);
						sb.append("                   Field Length : " + c.fieldInfo.getLen() + Define.newLine);
					}
					if( c.fieldValue != null ) {
						sb.append("                   Value Length : " + c.fieldValue.getEi() + Define.newLine);
						sb.append("                   Value Value  : " + c.fieldValue.getValue() + Define.newLine);
						sb.append("                   Value Index  : " + c.fieldValue.getIndex() + Define.newLine);
						sb.append("                   Value Index2 : " + c.fieldValue.getIndex2() + Define.newLine);
						sb.append("                   Value Att    : " + c.fieldValue.getAtt() + Define.newLine);
						sb.append("                   Value Gname  : " + c.fieldValue.getGname() + Define.newLine);
					}
					if( c.bcpFieldInfo != null ) {
						sb.append("                   Bcp Name     : " + c.bcpFieldInfo.getName() + Define.newLine);
						sb.append("                   Bcp Index    : " + c.bcpFieldInfo.getIndex() + Define.newLine);
						sb.append("                   Bcp Field Typ: " + c.bcpFieldInfo.getFieldType() + Define.newLine);
						sb.append("                   Bcp Coumn Typ: " + c.bcpFieldInfo.getColumnType() + Define.newLine);
						sb.append("                   Bcp Pre Len  : " + c.bcpFieldInfo.getPrefixLength() + Define.newLine);
						sb.append("                   Bcp Max Len  : " + c.bcpFieldInfo.getMaxLength() + Define.newLine);
						sb.append("                   Bcp Collation: " + c.bcpFieldInfo.getCollation() + Define.newLine);
						sb.append("                   Bcp Precision: " + c.bcpFieldInfo.getPrecision() + Define.newLine);
						sb.append("                   Bcp Scale    : " + c.bcpFieldInfo.getScale() + Define.newLine);
					}
					sb.append(Define.newLine);
				}
				logger.debug(sb.toString());
			}
		}
	}
	
	/**
	 * Errors are ignored, and each stream is set to null, so a second call has nothing left to
	 * close. Debug writers are closed when debug output was enabled at construction.
	 */
	@Override
	public void closeAllStreams() {
		for(FanTableInfo t : fanTableHashtable.values()) {
			if( t.os != null ) {
				try {
					t.os.flush();
					t.os.close();
				} catch (Exception e) {
				} finally {
					t.os = null;
				}
			}
		}
		if( debugOutputFlag ) {
			for(FanTableInfo t : fanTableHashtable.values()) {
				if( t.dbg != null ) {
				try {
					t.dbg.flush();
					t.dbg.close();
				} catch (Exception e) {
				} finally {
					t.dbg = null;
				}
				}
			}
		}
	}
	@Override
	public void endDocument() throws SAXException 
	{
		// Every stream is flushed before any is closed, and the last path that failed to flush is
		// remembered. closeAllStreams still runs on failure, and only then is the error raised.
		String failedPath = null;
		for(FanTableInfo t : fanTableHashtable.values()) {
			if( t.os != null ) {
				try {
					t.os.flush();
				} catch (Exception e) {
					failedPath = t.fPath;
				}
			}
		}
		closeAllStreams();
		if( failedPath != null ) {
			String msg = "ERROR: endDocument: Cannot write bcp data file '" + failedPath + "'";
			logger.error(msg);
			throw new SAXException(msg);
		}
	}
	
	/**
	 * The base table is the first TableInfo with an empty type, passed through writeName and
	 * cached. Hashtable enumeration order is unspecified, so a map with several such tables can
	 * give any of them. Without one it returns null and searches again on the next call.
	 */
	public String getBaseTable() {
		if( myBaseTableName != null )
			return myBaseTableName;
		
		Hashtable<String,TableInfo> tableinfo = getTableInfo();
		Enumeration<TableInfo> enumTables = tableinfo.elements(); 
		while (enumTables.hasMoreElements())
		{
			TableInfo table = enumTables.nextElement();
			if ( table.getType().equals(""))  {
				myBaseTableName = myControlHandler.writeName(table.getName());
				return myBaseTableName;
			}
		}
		return null;
	}
}
