/*
 * Turns each Adabas record into tab-separated lines for PostgreSQL COPY text input, writing each
 * table to its own writer looked up by table name. createData writes the base-table line to the
 * file name's writer, then for every other table in the field map switches the current writer with
 * setOut. It writes one line per MU value and one per PE occurrence. For MU fields nested in a PE
 * occurrence, it writes one line per value to the writer named after the PE table and the field.
 * Child rows lead with the formatted primary key, nested rows with the key and PE occurrence
 * number. formatFieldValue maps null to \N and dates to fixed layouts, and closeAllStreams flushes
 * and closes every writer.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.binmessage.Metadata;
import com.zallador.ada.reptor.binmessage.MetadataField;
import com.zallador.ada.reptor.binmessage.MetadataTable;
import com.zallador.ada.reptor.service.AdabasObjectWrapper;
import com.zallador.adabas.targetadapter.sdk.AdabasObject;

import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Writes the loadable data to the data files in PostgreSQL format.
 * 
 */
public class Bin2SqlLoaderDataHandlerPostgresql extends Bin2SqlLoaderDataHandler implements IBinDataHandler {
    
    private static final Logger logger = LogManager.getLogger(Bin2SqlLoaderDataHandlerPostgresql.class);
    
    /**
     * SimpleDateFormat keeps mutable state between calls; both formatters are used only from
     * formatFieldValue, reached here through the synchronized createData.
     */
    private SimpleDateFormat _format_time = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
    private SimpleDateFormat _format_date = new SimpleDateFormat("yyyy/MM/dd");
    
    private Metadata                         metadata;
    /**
     * Writers keyed by table name: the base file name, each child table name, and each PE table
     * name joined by "_" to a nested field name.
     */
    private HashMap<String, OutputStreamWriter>    streams;
    
    public Bin2SqlLoaderDataHandlerPostgresql(IBinControlHandler controlHandler
            , Metadata metadata, HashMap<String, OutputStreamWriter> streams) {
        
        this.controlHandler = controlHandler;
        this.metadata = metadata;
        this.streams = streams;
        if (logger.isDebugEnabled()) {
            logger.debug("DEBUG: calling Bin2SqlLoaderDataHandlerPostgresql constructor.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void createData(ArrayList<AdabasObjectWrapper> objectList) throws Exception {
        ArrayList<MetadataField> list = metadata.getFieldMap().get(metadata.getFileName());
        HashMap<String, MetadataField> allFields = metadata.getAllFields();
        for (AdabasObjectWrapper wrapper: objectList) {
            AdabasObject adabasObject = wrapper.getAdabasObject();
            // setOut is repeated for each record because the child tables below leave a different
            // writer current.
            setOut(streams.get(metadata.getFileName()));
            
            Object key = adabasObject.evaluateValue(metadata.getPrimaryKey());
  
            StringBuffer keyValue = new StringBuffer();
            // keyValue holds only the formatted primary key, with no delimiter; child rows add
            // their own tabs.
            keyValue.append(formatFieldValue(key, allFields.get(metadata.getPrimaryKey())));
            
            StringBuffer sb = new StringBuffer();
            
            sb.append(keyValue);
            for (MetadataField objectField: list){
            	// The primary key is already the first column, so it is skipped when the base
            	// field list also contains it.
            	if (!objectField.getName().equals(metadata.getPrimaryKey())) {
            		sb.append("\t").append(formatFieldValue(adabasObject.evaluateValue(objectField.getName()), allFields.get(objectField.getName())));
            	}
            }
            streamWriteLn(sb.toString());
          
            for (Map.Entry<String, ArrayList<MetadataField>> entry : metadata.getFieldMap().entrySet()) {
        	    String tableName = entry.getKey();
        	    if (!tableName.equals(metadata.getFileName())){
        	    	String adabasName = tableName.substring(metadata.getFileName().length()+1);
        	    	// Each child table has its own writer, chosen before any of its lines are
        	    	// written.
        	    	setOut(streams.get(tableName));
        	    	sb = new StringBuffer();
                    MetadataTable metadataTable = metadata.getTableMetadata(tableName);
                    switch (metadataTable.getType()) {
	                case MU:
	            		Object obj = adabasObject.evaluateValue(adabasName);
	            		int cnt = 1;
	            		if (obj instanceof List){
	            			for (Object object : (List<?>) obj) {
	            				sb = new StringBuffer();
                                // An MU line is the key, the value and the occurrence from 1,
                                // separated by tabs.
                                sb.append(keyValue);
                                sb.append('\t');
                                sb.append(formatFieldValue(object, allFields.get(adabasName))).append('\t');
                                sb.append(cnt++);
                                streamWriteLn(sb.toString());
	            			}
	            		}
	            		break;
	            	case PE:
	            		obj = adabasObject.evaluateValue(adabasName);
	            		cnt = 1;
	            		if (obj instanceof List) {
	            			for (Object object : (List<?>) obj) {
	            				if (object != null && object instanceof AdabasObject){
	            					AdabasObject ao = (AdabasObject) object;
	            					sb = new StringBuffer();
                                    // A PE line is the key, the occurrence, the key and occurrence
                                    // joined by "_", and then the PE fields; if the formatted key
                                    // is 42, the first occurrence starts 42, 1, 42_1.
                                    sb.append(keyValue).append('\t');
                                    sb.append(cnt).append('\t');
                                    sb.append(keyValue).append('_');
                                    sb.append(cnt);
	
	            					ArrayList<MetadataField> al = entry.getValue();
	            					for (MetadataField objectField : al){
	            						// PE fields are formatted with the definitions from
	            						// allFields, looked up by field name.
	            						sb.append('\t').append(formatFieldValue(ao.evaluateValue(objectField.getName()), allFields.get(objectField.getName())));
	            					}
	            					streamWriteLn(sb.toString());	
	            					
	            					// MU fields inside the PE go to their own data files.
	                                int cnt2 = 1;
	                                // cnt2 restarts at 1 for each MU field of that occurrence.
	                                for (String f : ao.getKeys()){
	                                	if (ao.evaluateValue(f) instanceof List){
	                                	    cnt2 = 1;
	                                	    // The stream key is the PE table name, "_" and the raw field name.
	                                	    setOut(streams.get(tableName + "_" + f));
	                                	    for (Object mupe: (List<?>) ao.evaluateValue(f)){
	                                            sb = new StringBuffer();
                                                // Nested rows use key_occurrence as their parent
                                                // key, then the value and cnt2, so the second value
                                                // in the first occurrence of key 42 gives 42_1,
                                                // value, 2.
                                                sb.append(keyValue).append('_').append(cnt).append('\t');
                                                sb.append(formatFieldValue(mupe, allFields.get(f))).append('\t');
                                                sb.append(cnt2);
                                                streamWriteLn(sb.toString());
	                                		    cnt2++;
	                                		}
	                                	    // Restoring the PE table's writer sends the next
	                                	    // occurrence's PE line back to the PE table.
	                                	    setOut(streams.get(tableName));
	                                	}
	                                }
                                    // cnt advances only for AdabasObject elements, so a null
                                    // element takes no occurrence number.
                                    cnt++;
	            				}
	            			}

	            		}
	            		break;
	            	default:
	            		break;
                    }
        	    }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected String formatFieldValue(Object value, MetadataField metadata) {
        // Dates are tested before null; TIME fields get date and time, all other formats the date
        // only.
        if (value instanceof java.util.Date) {
            if (metadata.getFormat() == MetadataField.Format.TIME){
                return _format_time.format(value);
            }
            else{
                return _format_date.format(value);
            }
        }
        else if (value==null){
            // \N is COPY's text-format marker for NULL.
            return "\\N";
        }
        else{
            // Numbers and strings are written as toString gives them, escaped for the COPY text format
            // as the XML loader escapes them.
            return Xml2SqlLoaderDataHandler.postgresqlString(value.toString());
        }
    }

    /**
     * Closes all the data streams.
     * 
     */
    @Override
    public void closeAllStreams(){
        // Flush before close, and log failures so one failing writer does not stop the others
        // from closing.
        if (streams!=null) {
            // A writer closed here fails with an IOException on later writes, so createData cannot
            // be used with this map afterwards.
            for (OutputStreamWriter osw : streams.values()){
                try {
                    osw.flush();
                }
                catch (Exception e){
                    logger.error("Failed to flush data stream.", e);
                }
                try {
                    osw.close();
                }
                catch (Exception e){
                    logger.error("Failed to close data stream.", e);
                }
            }
        }
    } 
}
