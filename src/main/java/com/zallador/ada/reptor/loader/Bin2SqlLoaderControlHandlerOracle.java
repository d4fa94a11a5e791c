/*
 * Builds a single SQL*Loader control file for one file and its sub-tables, written to the stream
 * mapped to that file name. After a header, it writes a main "into table" clause and then one
 * clause for each other table in the field map. Every clause selects its rows with a "when tab ="
 * test on a filler first column. Field lines are written without a newline, and the next entry
 * first writes "," plus a newline, which is what places commas between entries; the writer is
 * closed at the end.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.binmessage.Metadata;
import com.zallador.ada.reptor.binmessage.MetadataField;
import com.zallador.ada.reptor.binmessage.MetadataTable;
import com.zallador.ada.reptor.service.ReptorSQLData;

import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Bin2SqlLoaderControlHandlerOracle extends Bin2SqlLoaderControlHandler implements IBinControlHandler 
{
    /**
     * Output writers keyed by metadata file name.
     */
    private HashMap<String, OutputStreamWriter> streams;

	public Bin2SqlLoaderControlHandlerOracle(ReptorSQLData sqlData,
			HashMap<String, OutputStreamWriter> streams) {
		this.streams = streams;
        setLowercase(sqlData.bLowerCase);
        setCompatiable23(sqlData.bCompatible23);
        setMuoccurence(sqlData.bMUoccurrence);
        setUnderscore(sqlData.bHyphenConvert);
        setUseStream(sqlData.bISLoaderStream);
	}

	/**
	 * <p><code>createControl</code></p>
	 *
	 * This function creates single control file that has all the required metadata info
	 *
	 * @param metadata - metadata of the file and its sub tables.
	 * @exception Exception on write errors
	 */
	@Override
	public void createControl(Metadata metadata) throws Exception
    {
		// If the map has no writer for this file name, out becomes null and every write below is
		// silently dropped.
		setOut(streams.get(metadata.getFileName()));
		
		writeHeader();
		streamWriteLn("  into table \"" + writeName(metadata.getFileName()) + "\"");
		streamWriteLn("  when tab = '" + writeName(metadata.getFileName()) + "'");
		streamWriteLn("  fields terminated by ';'");
		streamWriteLn("  optionally enclosed by '\"'");
		streamWriteLn("  trailing nullcols");
		streamWriteLn("(");
		streamWriteLn("  tab FILLER POSITION(1),");

		 // Group Field
		streamWrite(writeName("  \"" + metadata.getPrimaryKey() + "\""));
		if (metadata.getPrimaryKey().equals("ISN") != true)
		{
			streamWriteLn(",");			
			streamWrite("  \"" + writeName("ISN") + "\"");
		}

		// loop on the fields
		for (MetadataField field : metadata.getFieldMap().get(metadata.getFileName()))
		{
			// Group Field
			if (!field.getName().equals(metadata.getPrimaryKey()))
			{
				streamWriteLn(",");
				writeField(field);
			}
		}

		// Ends the last field line, which was written without a newline.
		streamWriteLn("");
 		streamWriteLn(")");
		
		for (Map.Entry<String, ArrayList<MetadataField>> entry : metadata.getFieldMap().entrySet())
		{
			String tableName = entry.getKey();
			
			// The main table was emitted above, so only sub-tables are handled here.
			if (!tableName.equals(metadata.getFileName()))
			{
				MetadataTable metadataTable = metadata.getTableMetadata(tableName);
				
				// Strips the file name and one separator character; for example, file EMP and
				// table EMP_ADDR give ADDR. This assumes every sub-table name starts with the file
				// name followed by one character.
				String adabasName = tableName.substring(metadata.getFileName().length()+1);
				streamWriteLn("  into table \"" + writeName(tableName) + "\" reenable");
				streamWriteLn("  when tab = '" + writeName(adabasName) + "'");
				streamWriteLn("  fields terminated by ';'");
				streamWriteLn("  optionally enclosed by '\"'");
				streamWriteLn("  trailing nullcols");
				streamWriteLn("(");
				streamWriteLn("  tab FILLER POSITION(1),");
				
				// When composite keys exist, they replace the single primary key in every
				// sub-table clause.
				boolean composite = (metadata.getCompositeKeys().isEmpty() == false);
				
				// MUPE tables skip this step and emit their key columns inside the field loop,
				// just before their first field.
				if (metadataTable.getType() != MetadataTable.TableType.MUPE)
				{
					if (composite)
					{
				        for (String compositeKey : metadata.getCompositeKeys())
				        {
							streamWriteLn(writeName("  \"" + compositeKey + "\","));
				        }
					}
					else
					{
						streamWriteLn(writeName("  \"" + metadata.getPrimaryKey() + "\","));
					}
				}
				if (metadataTable.getType() == MetadataTable.TableType.PE)
				{
					streamWrite(writeName("  \"" + adabasName + "_INDEX\""));
					
					if (!composite)
					{
						streamWriteLn(",");
						streamWrite(writeName("  \"" + metadata.getPrimaryKey() + "_" + adabasName + "_INDEX\""));
					}
					
					// The PE index line is closed with a newline when no fields follow, or with a
					// comma when they do.
					if (entry.getValue().isEmpty())
					{
						streamWriteLn("");
					}
					else
					{
						streamWriteLn(",");
					}
				}
					
				// Key columns and the occurrence index column are written only around the first
				// field, which lets each appear once per clause.
				boolean first = true;
				for (MetadataField field : entry.getValue())
				{
					if (first)
					{
						// In 2.3-compatible mode, MUPE tables get neither key columns nor the _IX2
						// column.
						if (metadataTable.getType() == MetadataTable.TableType.MUPE && !isCompatiable23())
						{
							if (composite)
							{
						        for (String compositeKey : metadata.getCompositeKeys())
						        {
									streamWriteLn(writeName("  \"" + compositeKey + "\","));
						        }
							}
							else
							{
								streamWriteLn(writeName("  \"" + metadata.getPrimaryKey() + "_" + field.getGroupName() + "_INDEX\","));
							}
						}
					}
					else
					{
						streamWriteLn(",");
					}

					writeField(field);
				
					if (first)
					{
						switch (metadataTable.getType())
						{
							case MU:
								// The MU _IX column is emitted only when the muoccurence flag is
								// set.
								if (isMuoccurence())
								{
									streamWriteLn(",");
									streamWriteLn(writeName("  \"" + metadataTable.getName() + "_IX\""));
								}
								break;
								
							case MUPE:
								if (!isCompatiable23())
								{
									streamWriteLn(",");
									streamWriteLn(writeName("  \"" + metadataTable.getName() + "_IX2\""));
								}
								break;
								
							default: break;
						}
						first = false;
					}
				}

				streamWriteLn("");
				streamWriteLn(")");
			}
		}

		endOfProcessing();
    }

	private void writeHeader() throws Exception
	{
		streamWriteLn("load data");
		streamWriteLn("  characterset utf8");
		// Stream mode reads data from standard input ("-"), while otherwise the data follows
		// inline in the control file (*).
		if (this.getUseStream())
			streamWriteLn("  infile \"-\"");
		else
			streamWriteLn("  infile *");
		streamWriteLn("  append");
	}

	private void writeField(MetadataField field) throws Exception
	{
		switch (field.getFormat())
		{
			case DATE:
				streamWrite("  \"" + writeName(field.getName()) + "\" date(10) \"yyyy/mm/dd\"");
				break;
			case TIME:
				streamWrite("  \"" + writeName(field.getName()) + "\" timestamp \"yyyy/mm/dd-HH24:MI:SS.FF3\"");
				break;
			case STRING:
				streamWrite("  \"" + writeName(field.getName()) + "\"");
				// Strings longer than 64 get an explicit byte width of four times their length,
				// the UTF-8 maximum per character, to match the utf8 character set in the header;
				// for example, a length of 100 gives CHAR(400).
				if (field.getLength() > 64){
					streamWrite(" CHAR(" + field.getLength() * 4 + ")");
				}
				break;
			default:
				streamWrite("  \"" + writeName(field.getName()) + "\"");
				break;
		}
	}
}
