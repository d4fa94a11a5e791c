/*
 * Turns a per-table XML metadata document, fetched through a WebDAV utility and unmarshalled with
 * JAXB, into four lookup structures: SQL field types, short names, field descriptors and subtable
 * names. One shared instance is reached through getHandler, and the four static maps are keyed by
 * table name. Each getter parses a table on its first request. parseFile fills all four maps for
 * that table together, so later calls to any getter return the stored result without fetching
 * again.
 */
package com.zallador.ada.reptor.util;

import com.zallador.ada.reptor.binmessage.MetadataField;
import com.zallador.ada.reptor.config.WebdavResourceConfig;
import com.zallador.ada.reptor.config.WebdavResourceFactory;
import com.zallador.ada.reptor.service.ArtMetadata;
import com.zallador.ada.reptor.service.ReptorSQLData;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.Unmarshaller;

public class MetadataHandler {
	private XMLWebDavUtility _webDavUtility = null;
    private static HashMap<String, HashMap<String, ReptorSQLData.FieldType>> _fieldTypeMap; 
	private static HashMap<String, ArrayList<String>> _subtableMap; 
	/**
	 * Holds null for a table whose short names are empty or not unique; the key is still present,
	 * so that table is not parsed again.
	 */
	private static HashMap<String, HashMap<String, String>> _shortnameMap;
	private static HashMap<String, HashMap<String, MetadataField>> _metadataMap;
	private static MetadataHandler _handler = null;
	
	/**
	 * Creates the instance and the four static maps together on the first call; the maps exist
	 * only after this runs, so the getters must be reached through it.
	 */
	public static MetadataHandler getHandler() {
		if (_handler == null) {
			_handler = new MetadataHandler();
			_fieldTypeMap = new HashMap<String, HashMap<String, ReptorSQLData.FieldType>>();
			_subtableMap = new HashMap<String, ArrayList<String>>();
			_shortnameMap = new HashMap<String, HashMap<String, String>>();
			_metadataMap = new HashMap<String, HashMap<String, MetadataField>>();
		}
		return _handler;
	}

	private MetadataHandler() {
	}
	
	public HashMap<String, ReptorSQLData.FieldType> getFieldTypeMap(String table) throws Exception {
		if (!_fieldTypeMap.containsKey(table)) {
			parseFile(table);
		}
		return _fieldTypeMap.get(table);
	}
	
	public HashMap<String, String> getShortnameMap(String table) throws Exception {
		// Can return null even after parsing, because parseFile stores null when short names are
		// missing or clash.
		if (!_shortnameMap.containsKey(table)) {
			parseFile(table);
		}
		return _shortnameMap.get(table);
	}
	
	public HashMap<String, MetadataField> getMetadataMap(String table) throws Exception {
		if (!_metadataMap.containsKey(table)) {
			parseFile(table);
		}
		
		return _metadataMap.get(table);
	}
	
	public ArrayList<String> getSubtables(String table) throws Exception {
		if (!_subtableMap.containsKey(table)) {
			parseFile(table);
		}

		return _subtableMap.get(table);
	}
	

	private void parseFile(String table) throws Exception {
		// getWebDavUtility() is evaluated before the argument, so the _webDavUtility field read in
		// the argument is already set on the first call.
		String metadata = getWebDavUtility().getResource(_webDavUtility.getWebDavFileName(table));
		
		HashMap<String, ReptorSQLData.FieldType> map = new HashMap<String, ReptorSQLData.FieldType>();
		HashMap<String, String> shortname = new HashMap<String, String>();
		HashMap<String, MetadataField> metadataMap = new HashMap<String, MetadataField>();
		ArrayList<String> subtable = new ArrayList<String>();
		String sn;
		boolean unique = true;
		ReptorSQLData.FieldType type;
		
		// When the resource is null, empty maps (without even the ISN entry) are stored below and
		// the short name map becomes null, so the table is still marked as parsed.
		if (metadata != null) {
			JAXBContext jaxbContext = JAXBContext.newInstance( ArtMetadata.class );
	        
			Unmarshaller unmarshaller = jaxbContext.createUnmarshaller();			
			ArtMetadata document = (ArtMetadata) unmarshaller.unmarshal(new StringReader(metadata));
			
			// Implicit fields are not contained in the metadata, so we have to set them explicitly
			map.put("ISN", ReptorSQLData.FieldType.Long);

			// Aliases and fields arrive interleaved in document order, and each short name is
			// checked against every short name stored before it.
			for (Object item : document.getEvent().getFieldOrAlias())
	        {
				if (item instanceof ArtMetadata.Event.Alias)
	            {
					ArtMetadata.Event.Alias alias = (ArtMetadata.Event.Alias) item;
					// Each alias becomes a subtable named table_alias, e.g. ORDERS_ITEMS for alias
					// ITEMS of table ORDERS.
					subtable.add(table + "_" + alias.getName());
					if (alias.getSn() != null) {
						shortname.put(alias.getName(), alias.getSn());
					} else {
						// Without an explicit short name the first two characters are used, and a
						// name shorter than two characters makes substring throw. A clash with any
						// stored short name only clears the unique flag, which later discards the
						// whole short name map.
						sn = alias.getName().substring(0, 2);
						if (shortname.containsValue(sn)) {
							unique = false;
						} else {
							shortname.put(alias.getName(), sn);
						}
					}
	            }
	            if (item instanceof ArtMetadata.Event.Field)
	            {
	            	ArtMetadata.Event.Field field = (ArtMetadata.Event.Field) item;
	            	MetadataField metadataField = new MetadataField();
	            	switch (field.getFmt())
	            	{
	            		case "decimal":
	            		case "integer":
	            			if (field.getFmt().equals("decimal")) {
	            				metadataField.setFormat(MetadataField.Format.DECIMAL);
	            			} else {
	            				metadataField.setFormat(MetadataField.Format.INTEGER);
	            			}
	            			// Precision 0 picks an integral type by length: below 5 gives Short,
	            			// below 10 Integer, below 19 Long, else BigInteger. Any other
	            			// precision gives Float below length 13, else Double. Example: integer
	            			// len 8 prc 0 gives Integer; decimal len 15 prc 2 gives Double.
	            			if (field.getPrc().byteValue() == 0) {
	            				if (field.getLen().byteValue() < 5) {
	            					type = ReptorSQLData.FieldType.Short;
	            				}
	                			else if (field.getLen().byteValue() < 10) {
	                				type = ReptorSQLData.FieldType.Integer;
	                			}
	                			else if (field.getLen().byteValue() < 19) {
	                				type = ReptorSQLData.FieldType.Long;
	                			}
	                			else {
	                				type = ReptorSQLData.FieldType.BigInteger;
	                			} 
	                		} else {
	                			if (field.getLen().byteValue() < 13) {
	                				type = ReptorSQLData.FieldType.Float;
	                			} else {
	                				type = ReptorSQLData.FieldType.Double;
	                			}
	                		} 
		                   	break;
	            		case "date":
	            			metadataField.setFormat(MetadataField.Format.DATE);
                			type = ReptorSQLData.FieldType.Date;
	            			break;
	            		case "time":
	            			metadataField.setFormat(MetadataField.Format.TIME);
                			type = ReptorSQLData.FieldType.Time;
	            			break;
	            		case "float":
	            			metadataField.setFormat(MetadataField.Format.FLOAT);
                			type = ReptorSQLData.FieldType.Float;
	            			break;
	            		case "binary":
	            			metadataField.setFormat(MetadataField.Format.BINARY);
	            			// A binary field of length 1 maps to a single Byte, and any other
	            			// length maps to a byte array.
	            			if (field.getLen().byteValue() == 1) {
	            				type = ReptorSQLData.FieldType.Byte;
	            			} else {
	            				type = ReptorSQLData.FieldType.ByteArray;
	            			}
	            			break;
	            		// Any format not listed above is stored as a string.
	            		default:
                			metadataField.setFormat(MetadataField.Format.STRING);
	            			type = ReptorSQLData.FieldType.String;
	            			break;
	                }
	            	
	            	metadataField.setName(field.getName());
	            	metadataField.setLength(field.getLen().byteValue());
	            	metadataField.setPrecision((short) field.getPrc().byteValue());
	            	metadataField.setElementIndex(field.getEi().shortValue());
            		// A key value other than the four listed leaves the key unset.
            		if (field.getKey() != null) {
	            		switch(field.getKey()) {
	            			case "ky":
	            				metadataField.setKey(MetadataField.Key.KY);
	            				break;
	            			case "uk":
	            				metadataField.setKey(MetadataField.Key.UK);
	            				break;
	            			case "pk":
	            				metadataField.setKey(MetadataField.Key.PK);
	            				break;
	            			case "ck":
	            				metadataField.setKey(MetadataField.Key.CK);
	            				break;
	            		}
	            	}
            		if (field.getAtt() != null) {
	            		switch(field.getAtt()) {
	            			case "pe":
	            				metadataField.setType(MetadataField.Type.PE);
	            				break;
	            			// A multiple-value field gets its own subtable. Ungrouped (MU) it is
	            			// named table_field, and inside a group (MUPE) it is named
	            			// table_group_field. Periodic fields (pe) add no subtable here.
	            			case "mu":
	            				if (field.getGname() == null) {
	            					metadataField.setType(MetadataField.Type.MU);
	            					subtable.add(table + "_" + field.getName());
	            				} else {
	            					metadataField.setType(MetadataField.Type.MUPE);
	            					subtable.add(table + "_" + field.getGname() + "_" + field.getName());
	            				}
	            				break;
	            		}
	            	}
	            	metadataField.setGroupName(field.getGname());
	            	
	            	map.put(field.getName(), type);
		      		if (field.getSn() != null) {
						shortname.put(field.getName(), field.getSn());
					} else {
						// Same two-character rule as for aliases, e.g. PRICE and PRODUCT both give
						// PR, so the second sets unique to false and getShortnameMap returns null
						// for the table.
						sn = field.getName().substring(0, 2);
						if (shortname.containsValue(sn)) {
							unique = false;
						} else {
							shortname.put(field.getName(), sn);
						}
					}
	            	
	            	metadataMap.put(field.getName(), metadataField);
	            }
	        }
		}
		
		_fieldTypeMap.put(table, map);
		_subtableMap.put(table, subtable);
		
		// An empty map or any clash stores null, so callers of getShortnameMap must handle a null
		// result.
		if (shortname.isEmpty() || !unique) {
			_shortnameMap.put(table, null);
		} else {
			_shortnameMap.put(table, shortname);
		}
		_metadataMap.put(table, metadataMap);
	}

	/**
	 * Built on first use from the config resource and reused by every later parse.
	 */
	private XMLWebDavUtility getWebDavUtility() throws Exception {
		if (_webDavUtility == null) {
			_webDavUtility = new XMLWebDavUtility((WebdavResourceConfig) WebdavResourceFactory.getResource("config"));
		}
		
		return _webDavUtility;
	}
}
