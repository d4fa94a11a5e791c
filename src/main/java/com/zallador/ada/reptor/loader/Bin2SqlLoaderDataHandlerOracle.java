/*
 * Turns each replicated Adabas record into semicolon-separated lines. All lines go to the one
 * writer registered under the metadata's file name, and each line starts with the SQL table name
 * it belongs to. createData writes one base-table line per record, then walks the metadata's field
 * map. For each non-base table it writes one line per MU value, one per PE occurrence, and one per
 * MU value nested in a PE occurrence. Child lines carry the parent key columns, either the
 * composite key fields or the primary key, so rows can be joined back. formatFieldValue decides
 * quoting, decimal symbol and date layout, and closeAllStreams flushes and closes every writer
 * once loading is done.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.binmessage.Metadata;
import com.zallador.ada.reptor.binmessage.MetadataField;
import com.zallador.ada.reptor.binmessage.MetadataTable;
import com.zallador.ada.reptor.service.AdabasObjectWrapper;
import com.zallador.ada.reptor.util.Define;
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
 * Handles the data files that contain the loadable data. 
 */
public class Bin2SqlLoaderDataHandlerOracle extends Bin2SqlLoaderDataHandler implements IBinDataHandler {
    
    /**
     * Log output from this handler goes under the base handler's category, not this class.
     */
    private static final Logger logger = LogManager.getLogger(Bin2SqlLoaderDataHandler.class);
    
    /**
     * Separates the fields on every line; keyValue keeps a trailing one so child rows can append
     * straight after it.
     */
    private static final char DELIMITER = ';';

    /**
     * Supplies the base file name, the primary and composite keys, the field map and the per-table
     * types that drive every line written.
     */
    private Metadata                         metadata;
    /**
     * Writers keyed by table name; this handler only looks up the entry for the base file name.
     */
    private HashMap<String, OutputStreamWriter>    streams;
    
    public Bin2SqlLoaderDataHandlerOracle(IBinControlHandler controlHandler
            , Metadata metadata, HashMap<String, OutputStreamWriter> streams) {
        
        // controlHandler is the inherited field whose writeName produces the table name at the
        // start of each line.
        this.controlHandler = controlHandler;
        this.metadata = metadata;
        this.streams = streams;
        if (logger.isDebugEnabled()) {
            logger.debug("DEBUG: calling Bin2SqlLoaderDataHandlerOracle constructor.");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public synchronized void createData(ArrayList<AdabasObjectWrapper> objectList) throws Exception {
        // Every table shares this one writer, so it is set once per batch; the table-name prefix
        // on each line tells the loader which table a line belongs to.
        setOut(streams.get(metadata.getFileName()));
        
        // Fields of the base table, in the order they become columns after the primary key.
        ArrayList<MetadataField> list = metadata.getFieldMap().get(metadata.getFileName());
        
        HashMap<String, MetadataField> allFields = metadata.getAllFields();
        
        for (AdabasObjectWrapper wrapper : objectList) {
            AdabasObject adabasObject = wrapper.getAdabasObject();
            StringBuffer sb = new StringBuffer();
          
            sb.append(controlHandler.writeName(metadata.getFileName())).append(DELIMITER);
            // The key is fetched once and reused for the base line, for the parent key of child
            // rows and for the key_occurrence values of PE rows.
            Object key = adabasObject.evaluateValue(metadata.getPrimaryKey());
            if (logger.isDebugEnabled()) {
                String primaryKey = formatFieldValue(key, allFields.get(metadata.getPrimaryKey()));
                StringBuilder strB = new StringBuilder();
                strB.append("Primary Key: ")
                	.append(primaryKey).append(Define.newLine)
                	.append(adabasObject.toString());
                logger.debug(strB.toString());
            }
            // The base line is the table name, the primary key and then every field of the base
            // list, each separated by a semicolon.
            sb.append(formatFieldValue(key, allFields.get(metadata.getPrimaryKey())));
          
            for (MetadataField objectField: list) {
                sb.append(DELIMITER).append(formatFieldValue(adabasObject.evaluateValue(objectField.getName()), allFields.get(objectField.getName())));
            }
            if (logger.isDebugEnabled()) {
    			logger.debug("DEBUG: base table dat file: " + sb.toString());
    		}
    		streamWriteLn(sb.toString());
    		StringBuffer keyValue = new StringBuffer();
    		// keyValue is the parent-key prefix of all child rows: each composite key field
    		// followed by a delimiter, or else the primary key and a delimiter, e.g. 42; for an
    		// integer key 42.
    		boolean composite = ! metadata.getCompositeKeys().isEmpty();
    		if (composite) {
           		for (String field_name : metadata.getCompositeKeys()) {
           			keyValue.append(formatFieldValue(adabasObject.evaluateValue(field_name), allFields.get(field_name))).append(DELIMITER);
           		}
           	} else {
           		keyValue.append(formatFieldValue(key, allFields.get(metadata.getPrimaryKey()))).append(DELIMITER);
           	}
           	for (Map.Entry<String, ArrayList<MetadataField>> entry : metadata.getFieldMap().entrySet()) {
        	    String tableName = entry.getKey();
        	    if (!tableName.equals(metadata.getFileName())){
	        	    MetadataTable metadataTable = metadata.getTableMetadata(tableName);
					// Child table names are the file name, one separator character and the Adabas
					// field name, so the substring drops the file name and that character.
					String adabasName = tableName.substring(metadata.getFileName().length()+1);
					// tableName = the table name. adabasName = the adabas field name sans base table name portion.
					String sqlTableName = controlHandler.writeName(adabasName);
					switch (metadataTable.getType()) {
					case MU:
						Object obj = adabasObject.evaluateValue(adabasName);
						// Occurrence numbers start at 1 and rise by one per value; a value that is
						// not a List writes no MU lines.
						int cnt = 1;
						if (obj instanceof List){
							for (Object object : (List<?>) obj) {
								sb = new StringBuffer();
								sb.append(sqlTableName).append(DELIMITER);
								sb.append(keyValue);
								sb.append(formatFieldValue(object, allFields.get(adabasName))).append(DELIMITER);
								sb.append(cnt++);
								streamWriteLn(sb.toString());
							}
						}
						break;
					case PE:
						obj = adabasObject.evaluateValue(adabasName);
						cnt = 1;
						if (obj instanceof List) {
							boolean peRecordWritten = false;
							for (Object object : (List<?>) obj) {
								// Only AdabasObject elements become rows, but cnt still advances
								// for other elements at the end of the loop, so occurrence numbers
								// follow list positions.
								if (object != null && object instanceof AdabasObject){
									AdabasObject ao = (AdabasObject) object;
									sb = new StringBuffer();
									sb.append(sqlTableName).append(DELIMITER);
	                                sb.append(keyValue);
									sb.append(cnt);
									// If there is no composite key then attach
									// the occurrence number to the end of the primary key value.
									if (! composite) sb.append(DELIMITER).append(formatFieldValue(key + "_" + cnt, null));
									// PE columns come from this table's own field list and are
									// formatted with those field definitions.
									ArrayList<MetadataField> al = entry.getValue();
									for (MetadataField objectField : al) {
										Object objValue = ao.evaluateValue(objectField.getName());
                                        sb.append(DELIMITER).append(formatFieldValue(objValue, objectField));
										
									}
									peRecordWritten = true;
				            		streamWriteLn(sb.toString());
				            		// dump the MU fields out with the applicable key
                                    for (String f : ao.getKeys()) {
                                        // cnt2 restarts for each nested field, so each MU inside a
                                        // PE occurrence is numbered from 1.
                                        int cnt2 = 1;
                                        if (logger.isDebugEnabled()) {
              					          logger.debug("DEBUG: keyValue: " + keyValue + " dump the MU under PE " + ao.toString());
              				            }
                                        if (ao.evaluateValue(f) instanceof List){
                                        	if (!peRecordWritten) {
                                        		peRecordWritten = true;
                                        		streamWriteLn(sb.toString());
                                        	}
                                            for (Object mupe: (List<?>) ao.evaluateValue(f)) {
                                            	sb = new StringBuffer();
                                            	// Nested MU rows go to a table named after the PE
                                            	// table plus the field. Without a composite key they
                                            	// carry the occurrence key, e.g. "42_2"; for the
                                            	// second occurrence of key 42.
                                            	sb.append(sqlTableName).append('_').append(controlHandler.writeName(f)).append(DELIMITER);
                                            	// Include all the composite fields all joined together.
                                            	if (composite) {
                                            		sb.append(keyValue);
                                            	}
                                            	else {
                                            		sb.append(formatFieldValue(key + "_" + cnt, null)).append(DELIMITER);
                                            	}
                                            	sb.append(formatFieldValue(mupe, allFields.get(f))).append(DELIMITER);
                                            	sb.append(cnt2);
                                            	streamWriteLn(sb.toString());
	                							cnt2++;
                                            }
                                        }
                                    }									
								}
								// Advancing here, outside the AdabasObject check, counts every
								// list element, including nulls.
								cnt++;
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
                };
            }
        }
    } 
    
    /**
     * {@inheritDoc}
     */
    @Override
    protected String formatFieldValue(Object value, MetadataField metadata) {
		// A null value becomes empty for DECIMAL fields and an empty quoted string for all other
		// formats.
		if (value == null) {
			if (metadata.getFormat() == MetadataField.Format.DECIMAL) {
				return "";
			}
			return "\"\"";
		}
		if (value instanceof Integer || value instanceof Long) {
	    	return value.toString();
	    }
	    if (value instanceof Float || value instanceof Double) {
	    	// Floating values use toString with the point swapped for the configured decimal
	    	// symbol, e.g. 1.5 becomes 1,5 when the symbol is a comma.
	    	String v = value.toString();
	    	if (Define.DECIMAL_SYMBOL != '.') {
	    		v = v.replace('.', Define.DECIMAL_SYMBOL);
	    	}
	    	return v;
	    }
	    if (value instanceof Date) {
	    	// Non-DATE fields get date and time to milliseconds; DATE fields, or a call with no
	    	// field definition, get the date only.
	    	if ((metadata != null) && (metadata.getFormat() != MetadataField.Format.DATE)) {
	    	    return new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss.SSS").format(value);
	    	}
	    	else {
	    		return new SimpleDateFormat("yyyy/MM/dd").format(value);
	    	}
	    }
	    // Anything else is quoted with embedded quotes doubled, e.g. ab"c becomes "ab""c".
	    return '"' + value.toString().replaceAll("\"", "\"\"") + '"';
	}

}
