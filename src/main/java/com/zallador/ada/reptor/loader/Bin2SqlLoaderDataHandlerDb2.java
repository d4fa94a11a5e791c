package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.binmessage.Metadata;
import com.zallador.ada.reptor.binmessage.MetadataField;
import com.zallador.ada.reptor.binmessage.MetadataTable;
import com.zallador.ada.reptor.service.AdabasObjectWrapper;
import com.zallador.adabas.targetadapter.sdk.AdabasObject;

import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes the comma separated DB2 loader data files, one per table.
 */
public class Bin2SqlLoaderDataHandlerDb2 extends Bin2SqlLoaderDataHandler implements IBinDataHandler
{
	private static final Logger logger =
  		LogManager.getLogger(Bin2SqlLoaderDataHandlerDb2.class);
	
	private HashMap<String, OutputStreamWriter> streams;
	/**
	 * These formatters are shared state. They are only reached through createData, which is
	 * synchronized on this instance.
	 */
	private SimpleDateFormat _format_time = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss.SSS");
	private SimpleDateFormat _format_date = new SimpleDateFormat("yyyy/MM/dd"); 
	private Metadata metadata;

	/**
	 * Constructor
	 * 
	 * @param controlHandler
	 *        the control handler responsible for writting to control file
	 * @param metadata
	 *        metadata object
	 * @param streams
	 *        output stream writers (data files) by table name
	 */
	public Bin2SqlLoaderDataHandlerDb2(IBinControlHandler controlHandler, Metadata metadata, HashMap<String, OutputStreamWriter> streams)
	{
		this.controlHandler = controlHandler;
		this.metadata = metadata;
		this.streams = streams;
		
		if (logger.isDebugEnabled())
		{
			logger.debug("DEBUG: calling Bin2SqlLoaderDataHandlerDb2 constructor.");
		}
	}

	@Override
	public synchronized void createData(ArrayList<AdabasObjectWrapper> objectList) throws Exception
	{
		// The base table's fields are stored in the field map under the file name.
		ArrayList<MetadataField> list = metadata.getFieldMap().get(metadata.getFileName());
		HashMap<String, MetadataField> allFields = metadata.getAllFields();

		for (AdabasObjectWrapper wrapper : objectList)
		{
			AdabasObject adabasObject = wrapper.getAdabasObject();
			// Reset for every object, since the child loops below leave out pointing at a child
			// table's writer.
			setOut (streams.get(metadata.getFileName()));

			StringBuffer sb = new StringBuffer();

			// Base row: primary key first, then each field, comma separated.
			Object key = adabasObject.evaluateValue(metadata.getPrimaryKey());
			sb.append(formatFieldValue(key, allFields.get(metadata.getPrimaryKey())));

			for (MetadataField objectField : list)
			{
				sb.append(",").append(formatFieldValue(adabasObject.evaluateValue(objectField.getName()), objectField));
			}

			streamWriteLn (sb.toString());

			//create the key for the child records
			StringBuffer keyValue = new StringBuffer();
			// Prefix for child rows: each composite key value followed by a comma, or else the
			// primary key and a comma; key 42 gives "42,".
			boolean composite = !metadata.getCompositeKeys().isEmpty();
			if (composite)
			{
				for (String cValue : metadata.getCompositeKeys())
				{
					keyValue.append(formatFieldValue(adabasObject.evaluateValue(cValue),allFields.get(cValue))).append(',');
				}
			}
			else
			{	
				keyValue.append(formatFieldValue(key, allFields.get(metadata.getPrimaryKey()))).append(',');
			}

			//cycle through the children
			for (Map.Entry<String,ArrayList<MetadataField>> entry : metadata.getFieldMap().entrySet())
			{
				String tableName = entry.getKey();

				if (tableName.equals(metadata.getFileName()))
					continue;

				setOut (streams.get(tableName));

				MetadataTable metadataTable = metadata.getTableMetadata(tableName);
				// Strips the file name and one separator character; file EMP with table EMP_AA
				// gives AA.
				String adabasName = tableName.substring(metadata.getFileName().length()+1);

				switch (metadataTable.getType())
				{
				case MU:
					Object obj = adabasObject.evaluateValue(adabasName);
					int cnt = 1;
					// MU row: parent key, value, then a 1-based occurrence number; key 42, value
					// x, second entry gives 42,"x",2. A non-list value writes no rows.
					if (obj instanceof List)
						for (Object object : (List)obj)
						{
							sb = new StringBuffer();
							//Add the key - should be primary key + composite 
							//This is the parent
							sb.append(keyValue);

							//Then the value
							sb.append(formatFieldValue(object,allFields.get(adabasName))).append(',');
							sb.append(cnt++);

							streamWriteLn(sb.toString());
						}
					break;

				case PE:
					obj = adabasObject.evaluateValue(adabasName);
					cnt = 1;
					if (obj instanceof List)
						for (Object object : (List)obj)
						{
							// Skipped entries do not advance cnt, so occurrence numbers count only
							// rows that were written.
							if (object == null || !(object instanceof AdabasObject))
								continue;

							AdabasObject ao = (AdabasObject) object;
							
							sb = new StringBuffer();
							//Add the key - should be primary key + composite 
							//This is the parent
							sb.append(keyValue);
							
							//Then the occurrence number
							sb.append(cnt);
							
							//if no composite keys we must write down this child id
							if (!composite)
							{
								// This id is a String, so it is written quoted; key 42, occurrence
								// 1 gives "42_1".
								sb.append(',').append(formatFieldValue(key + "_" + cnt, null));
							}
							
							for (MetadataField objectField : entry.getValue())
							{
								sb.append(",").append(formatFieldValue(ao.evaluateValue(objectField.getName()), objectField));
							}
							streamWriteLn(sb.toString());
							
							// MUPE occurrence numbers restart at 1 for each MU field of each PE
							// occurrence, since each field is written to its own table.
							int cnt2 = 1;
							//now write the MUPE children
							for (String f: ao.getKeys())
							{
								if (ao.evaluateValue(f) instanceof List)
								{
									cnt2 = 1;
									// MUPE rows go to the writer keyed by PE table name, "_" and
									// field name; the PE writer is restored afterwards for the
									// next PE row.
									setOut (streams.get(tableName + "_" + f));
									for (Object mupe: (List)ao.evaluateValue(f))
									{
										sb = new StringBuffer();

										//write parent id
										if (composite)
											sb.append(keyValue);
										else
											sb.append(formatFieldValue(key + "_" + cnt, null)).append(',');
										
										sb.append(formatFieldValue(mupe, allFields.get(f))).append(',');
										//occurrence number
										sb.append(cnt2);
										streamWriteLn(sb.toString());
										cnt2++;
									} //end for
									
									//back to the PE table's stream
									setOut (streams.get(tableName));
								}
							} //end for
							// Incremented only after the MUPE children, so they carry the same PE
							// occurrence as their parent row.
							cnt++;
						}
					break;
				// Other table types get no rows here; MUPE rows are written from the PE branch.
				default:
					break;
				}
			}

		}
	}

	/**
	 * Closes every writer in the map, logging flush errors, but leaves them in the map and leaves out
	 * set.
	 */
	@Override
	public void closeAllStreams()
	{
		// close output stream writer

		if (streams != null)
		{
			for(OutputStreamWriter osw : streams.values())
			{
				try
				{
					osw.flush();
				}
				catch (Exception e)
				{
					logger.error("Error flushing data file writer.", e);
				}
				try
				{
					osw.close();
				}
				catch (Exception e)
				{
					// do nothing
				}
			}
		}
	}
  
	
	//NOTE: formatFieldValue exists in the super class also; it is a protected value. Needed to override
	@Override
	protected String formatFieldValue(Object value, MetadataField metadata)
	{
		// Numbers are written unquoted. Other non-null values are quoted with inner quotes
		// doubled, so ab"c becomes "ab""c". Null becomes an empty field.
		if (value instanceof Integer || value instanceof Long || value instanceof Float ||
				value instanceof Double || value instanceof Short)
		{
			return "" + value.toString();
		}
		else if (value instanceof Date)
		{
			// For a Date value, metadata must be non-null; TIME fields also get the time of day
			// and milliseconds.
			if (metadata.getFormat() == MetadataField.Format.TIME)
			{
				return "" + _format_time.format((Date) value);
			}
			return "" + _format_date.format((Date) value);
		}
		else
		{
			if (value == null)
			{
				return "";
			}
			else
			{
				return "\"" + value.toString().replaceAll("\"", "\"\"") + "\"";
			}
		}
	}
	
	
}
