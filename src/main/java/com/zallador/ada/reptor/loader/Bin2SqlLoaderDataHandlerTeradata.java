/*
 * Writes each Adabas record as delimited lines for a Teradata load, each table to its own writer
 * and each line ended with CR LF. createData writes the base-table line. Then, for every non-BASE
 * table in the field map, it switches writers and writes MU value rows and PE occurrence rows.
 * Rows for MU fields nested in a PE occurrence go to the writer named by the PE table, an
 * underscore and the field name. A line starts with its first value written bare, and each later
 * field goes through streamWriteWithLengthTeradata, which puts the delimiter code before it.
 * formatFieldValue chooses the text of each value, and closeAllStreams flushes and closes every
 * writer.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.binmessage.Metadata;
import com.zallador.ada.reptor.binmessage.MetadataField;
import com.zallador.ada.reptor.binmessage.MetadataTable;
import com.zallador.ada.reptor.service.AdabasObjectWrapper;
import com.zallador.adabas.targetadapter.sdk.AdabasObject;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.xml.sax.SAXException;

/**
 * Creates the loadable data in the data file format required by TERADATA.
 */

public class Bin2SqlLoaderDataHandlerTeradata extends Bin2SqlLoaderDataHandler implements IBinDataHandler {
    
    private static final Logger logger = LogManager.getLogger(Bin2SqlLoaderDataHandlerTeradata.class);
    /**
     * Code that streamInt writes before each field after the first; it is public, static and not
     * final, so a change alters the separator in all later output of every instance.
     */
    public static int teradataDelimiterInt = 127;
    
    private HashMap<String, OutputStreamWriter>    streams;
    /**
     * TIME fields use this date-dash-time layout; every other date field uses the date-only
     * formatter below.
     */
    private SimpleDateFormat _format_time = new SimpleDateFormat("yyyy/MM/dd-HH:mm:ss.SSS");
    private SimpleDateFormat _format_date = new SimpleDateFormat("yyyy/MM/dd");
    
    private Metadata                         metadata;

    public Bin2SqlLoaderDataHandlerTeradata(IBinControlHandler controlHandler
            , Metadata metadata, HashMap<String, OutputStreamWriter> streams) {
        
        this.controlHandler = controlHandler;
        this.metadata = metadata;
        this.streams = streams;
        if (logger.isDebugEnabled()) {
        	logger.debug("DEBUG: calling Bin2SqlLoaderDataHandlerTeradata constructor.");
        }
    }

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
            
            // The key starts the line with no delimiter before it, and each base field follows its
            // own delimiter, so key 42 with fields a and b gives 42 D a D b CR LF, where D is the
            // delimiter.
            streamWrite(formatFieldValue(key, allFields.get(metadata.getPrimaryKey())));
            for (MetadataField objectField: list) {
                streamWriteWithLengthTeradata(formatFieldValue(adabasObject.evaluateValue(objectField.getName()), objectField));
            }
            streamWrite("\r\n");
            
            for (Map.Entry<String, ArrayList<MetadataField>> entry : metadata.getFieldMap().entrySet()) {
        	    String tableName = entry.getKey();
                MetadataTable metadataTable = metadata.getTableMetadata(tableName);
                // Tables are chosen by type rather than by name, so any table whose type is not
                // BASE is written here.
                if (metadataTable.getType()!=MetadataTable.TableType.BASE) {
        	    	setOut(streams.get(tableName));
                    // Child table names are the file name, one separator character and the Adabas
                    // field name, so the substring drops the file name and that character.
                    String adabasName = tableName.substring(metadata.getFileName().length()+1);
                    // tableName = the table name. adabasName = the adabas field name sans base table name portion.
                    switch (metadataTable.getType()) {
	                case MU:
	            		Object obj = adabasObject.evaluateValue(adabasName);
	            		int cnt = 1;
	            		if (obj instanceof List){
	            			for (Object object : (List<?>) obj) {
	            				// An MU line is the key, the value and the occurrence number
	            				// counting from 1.
	            				streamWrite(formatFieldValue(key, allFields.get(metadata.getPrimaryKey())));
	            				streamWriteWithLengthTeradata(formatFieldValue(object, allFields.get(adabasName)));
	            				streamWriteWithLengthTeradata(Integer.toString(cnt++));
	            				streamWrite("\r\n");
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
	            					// A PE line is the key, the occurrence, then key_occurrence
	            					// built from the raw key rather than the formatted one, e.g.
	            					// 42_1, then the PE fields.
	            					streamWrite(formatFieldValue(key, allFields.get(metadata.getPrimaryKey())));
	            					streamWriteWithLengthTeradata(""+cnt);
	                				streamWriteWithLengthTeradata(""+key+"_"+cnt);
	
	            					ArrayList<MetadataField> al = entry.getValue();
	            					for (MetadataField objectField : al){
	            						// PE fields are formatted with the table's own field
	            						// definitions.
	            						streamWriteWithLengthTeradata(formatFieldValue(ao.evaluateValue(objectField.getName()), objectField));
	            					}
	            					streamWrite("\r\n");
	                                // MU fields inside the PE go to their own data files.
	                                int cnt2 = 1;
	                                // cnt2 restarts at 1 for each MU field of the PE occurrence,
	                                // since each field is written to its own table.
	                                for (String f : ao.getKeys()){
	                                	if (ao.evaluateValue(f) instanceof List){
	                                	    cnt2 = 1;
	                                	    setOut(streams.get(tableName + "_" + f));// primary key, occurrence#
	                                	    for (Object mupe: (List<?>) ao.evaluateValue(f)){
	                                		    // Nested rows start with the formatted key, "_" and
	                                		    // the PE occurrence, e.g. 42_1, followed by the
	                                		    // value and cnt2.
	                                		    streamWrite(formatFieldValue(key, allFields.get(metadata.getPrimaryKey()))+"_"+cnt);
	                                		    streamWriteWithLengthTeradata(formatFieldValue(mupe, allFields.get(f)));
	                                		    streamWriteWithLengthTeradata(""+cnt2);
	                                		    streamWrite("\r\n");
	                                		    cnt2++;
	                                		}
	                                	    // Restoring the PE table's writer sends the next
	                                	    // occurrence's PE line back to the PE table.
	                                	    setOut(streams.get(tableName));
	                                	}
	                                }
	            				}
	            				// cnt advances for every element, including ones that are not
	            				// AdabasObjects, so occurrence numbers follow list positions.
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

    @Override
    protected String formatFieldValue(Object value, MetadataField metadata) {
        if (value instanceof Integer || value instanceof Long || 
            value instanceof Float || value instanceof Double) {
            // Numbers are written as toString gives them, with no decimal symbol replacement.
            return value.toString(); 
        }
        else if (value instanceof java.util.Date) {
            // TIME fields get date and time to milliseconds, all other formats the date only.
            if (metadata.getFormat() == MetadataField.Format.TIME){
                return _format_time.format(value);
            }
            else{
                return _format_date.format(value);
            }
        }
        else if (value==null){
            // An empty result makes streamWriteWithLengthTeradata write the delimiter alone,
            // leaving an empty column.
            return "";
        }
        else{
            return value.toString();
        }
    }

    /**
     * Writes the Teradata field delimiter followed by the value.
     * Line breaks are written by the caller.
     * 
     * @param line the formatted field value
     * @throws SAXException on an I/O error
     */
    private void streamWriteWithLengthTeradata(String line) throws Exception {
        // A null string writes nothing, not even the delimiter, while an empty string still writes
        // the delimiter.
        if (line == null) {
            return;
        }
        try{
            streamInt(teradataDelimiterInt); // delimiter
            if (line.length() > 0) {
                streamWrite(line);
            }

        }
        catch(IOException ex) {
            // The IOException becomes a SAXException that carries only a fixed message, without
            // the cause.
            throw new SAXException("I/O error.");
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
}
