/*
 * Collects the field metadata of one file for a subscription and sorts those fields into target
 * tables. Each putField call appends the field to the ordered list and to a by-name map, and,
 * unless it is an alias, to the list for the table derived from its group and type, creating table
 * entries on first use. The primary key, composite keys and nested field lookup are computed
 * lazily on first request and then cached, so all fields should be put before those getters are
 * called. toString renders the fields as an XML Create event.
 */
package com.zallador.ada.reptor.binmessage;

import com.zallador.ada.reptor.service.TargetNameTranslator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Class to maintain meta data for a file change event which may 
 * occur before the first file data occurs
 */
public class Metadata {
	private String subscription;
	private String fileName;
	private int databaseNumber;
	private int fileNumber;
	private ArrayList<MetadataField> fieldList;
	private String primaryKey;
	private ArrayList<String> compositeKeys;
	private boolean subscriptionPrefix = false;
	/**
	 * Maps a table name, after prefixing and translation, to the non-alias fields of that table,
	 * in insertion order.
	 */
	private HashMap<String, ArrayList<MetadataField>> fieldMap = new HashMap<String, ArrayList<MetadataField>>();
	/**
	 * A lazily built copy of fieldMap keyed by field name within each table; it is null until
	 * getFieldHashMap is first called.
	 */
	private HashMap<String, HashMap<String, MetadataField>> fieldHashMap;
	private HashMap<String, MetadataTable> tableMap = new HashMap<String, MetadataTable>();
	/**
	 * Holds every field by name, aliases included; a later field with the same name replaces the
	 * earlier one.
	 */
	private HashMap<String, MetadataField> allFields = new HashMap<String, MetadataField>();
	
	public String getSubscription() {
		return subscription;
	}
	
	public void setSubscription( String subscription ) {
		this.subscription = subscription;
	}
	
	public String getFileName() {
		// With the prefix flag set, subscription S1 and file EMP give S1_EMP.
		if( isSubscriptionPrefix() ) {
			return subscription + "_" + fileName;
		}
		return fileName;
	}
	
	public void setFileName( String fileName ) {
		this.fileName = fileName;
	}
	
	public int getFileNumber() {
		return fileNumber;
	}
	
	public void setFileNumber( int fileNumber ) {
		this.fileNumber = fileNumber;
	}
	
	public ArrayList<MetadataField> getFieldList() {
		if( fieldList == null ) {
			fieldList = new ArrayList<MetadataField>();
		}
		
		return fieldList;
	}
	
	public void setFieldList( ArrayList<MetadataField> fieldList ) {
		this.fieldList = fieldList;
	}
	
	public String getPrimaryKey() {
		// Computed once: the first field marked PK wins, and ISN is used otherwise. The result is
		// cached, so fields added afterwards do not change it, while setPrimaryKey overrides it.
		if( primaryKey == null ) {
			primaryKey = "ISN";
			for( MetadataField field : getFieldList() ) {
				if( field.getKey() == MetadataField.Key.PK ) {
					primaryKey = field.getName();
					break;
				}
			}
		}
			
		return primaryKey;
	}
	
	public ArrayList<String> getCompositeKeys() {
		// Built once from the fields marked CK, in list order; later putField calls do not update
		// the cached list.
		if( compositeKeys == null ) {
			compositeKeys = new ArrayList<String>();
			for( MetadataField field : getFieldList() ) {
				if( field.getKey() == MetadataField.Key.CK ) {
					compositeKeys.add( field.getName() );
				}
			}
		}
			
		return compositeKeys;
	}
	
	public void setPrimaryKey( String primaryKey ) {
		this.primaryKey = primaryKey;
	}
	
	public void putField( MetadataField field ){
		getFieldList().add( field );
		
		ArrayList<MetadataField> map = getFieldMapList( field );
		// The table lookup runs before the alias check, so an alias can still create an empty
		// table entry; only non-alias fields are added to the list.
		if( !field.isAlias() )
			map.add( field );
		allFields.put( field.getName(), field );
	}
	
	private ArrayList<MetadataField> getFieldMapList( MetadataField field ) {
		MetadataTable.TableType tableType = MetadataTable.TableType.BASE;
		String tableName;
		String parent = null;
		
		// With fileName EMP, a MU field CITY in group ADDR maps to EMP_ADDR_CITY (MUPE), and a
		// plain field in ADDR maps to EMP_ADDR (PE). A MU field PHONE outside any group maps to
		// EMP_PHONE (MU), and anything else maps to EMP (BASE). fileName must be set before
		// putField, because it is part of every key.
		if( field.getGroupName() != null ) {
			// field is in PE
			parent = field.getGroupName();
			
			if( field.getType() == MetadataField.Type.MU ) {
				tableName = fileName + "_" + field.getGroupName() + "_" + field.getName();
				tableType = MetadataTable.TableType.MUPE;
			} else {
				tableName = fileName + "_" + field.getGroupName();
				tableType = MetadataTable.TableType.PE;
			}
		} else if( field.getType() == MetadataField.Type.MU ) {
			tableName = fileName + "_" + field.getName();
			tableType = MetadataTable.TableType.MU;
		} else {
			tableName = fileName;
		}
		
		// The prefix is added before translation, so with subscription S1 the translator receives
		// S1_EMP_ADDR_CITY.
		if( isSubscriptionPrefix() ) { 
			tableName = subscription + "_" + tableName;
		}
		tableName = TargetNameTranslator.getTranslator().getTableName( tableName );
		
		// Does the field map already contain the name
		if( fieldMap.containsKey( tableName ) ) {
			return fieldMap.get( tableName );
		}
		
		// Create new field map for this table and add the field
		ArrayList<MetadataField> map = new ArrayList<MetadataField>();
		fieldMap.put( tableName, map );
		
		// Create new table metadata entry
		MetadataTable metadataTable = new MetadataTable( field.getName(), tableType );
		// For a field inside a group, a PE entry is also registered under the unprefixed,
		// untranslated key fileName_group when that key is missing, so that key can differ from
		// the translated tableName used above.
		if( parent != null ) {
			metadataTable.setParent( parent );	
			if( !fieldMap.containsKey( fileName + "_" + field.getGroupName() ) ) {
				fieldMap.put( fileName + "_" + field.getGroupName(), new ArrayList<MetadataField>() );
				tableMap.put( fileName + "_" + field.getGroupName(), 
						new MetadataTable( fileName + "_" + field.getGroupName(), MetadataTable.TableType.PE ) );
			}
			
		}
		tableMap.put( tableName, metadataTable );
		
		return map;
	}
	
	public HashMap<String, ArrayList<MetadataField>> getFieldMap(){
		return fieldMap;
	}

	public HashMap<String, HashMap<String, MetadataField>> getFieldHashMap(){
		// Built on the first call from the fieldMap contents at that moment; fields put afterwards
		// are not reflected.
		if( fieldHashMap == null ) {
			fieldHashMap = new HashMap<>();
			
			// Convert field map to a nested HashMap for fast retrieval
			for( Map.Entry<String, ArrayList<MetadataField>> entry : getFieldMap().entrySet() ) {
				HashMap<String, MetadataField> tableFields = new HashMap<>();
				for( MetadataField field : entry.getValue() ) {
					tableFields.put( field.getName(), field );
				}
				
				fieldHashMap.put( entry.getKey(), tableFields );
			}
		}
		
		return fieldHashMap;
	}
	/**
	 * Get the table metadata defining parent and type
	 * @param tableName The name of the table we want the metadata for
	 * @return The table metadata for this table, null if not found
	 */
	public MetadataTable getTableMetadata( String tableName ) {
		return tableMap.get( tableName );
	}
	
	/**
	 * Writes the raw fileName, without the subscription prefix that getFileName would add, and
	 * lists fields in insertion order, aliases included.
	 */
	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append( "<TransactionPart " ); 
		sb.append( "Sub='" );
		sb.append( subscription ).append( "' " );
		sb.append( "Origin='I' Prefix='N' Part='1' Id=''>" ).append( System.lineSeparator() );
		sb.append( "  <Event File='" ).append( fileName ).append( "' Op='Create' Time='' FNR='" ).append( fileNumber ).append( "'>" ).append( System.lineSeparator() );
		for( MetadataField field : getFieldList() ) {
			sb.append( "    " ).append( field.toString() ).append( System.lineSeparator() );
		}
		sb.append( "  </Event>" ).append( System.lineSeparator() );
		sb.append( "</TransactionPart>" ).append( System.lineSeparator() );

		return sb.toString();
	}

	public HashMap<String, MetadataField> getAllFields() {
		return allFields;
	}

	public boolean isSubscriptionPrefix() {
		return subscriptionPrefix;
	}

	public void setSubscriptionPrefix(boolean subscriptionPrefix) {
		this.subscriptionPrefix = subscriptionPrefix;
	}

	public int getDatabaseNumber() {
		return databaseNumber;
	}

	public void setDatabaseNumber(int databaseNumber) {
		this.databaseNumber = databaseNumber;
	}
	
}
