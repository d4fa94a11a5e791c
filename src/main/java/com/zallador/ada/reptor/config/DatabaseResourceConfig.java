package com.zallador.ada.reptor.config;

import com.zallador.ada.reptor.messages.MessageManager;

import java.lang.reflect.Constructor;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JMX view of one database resource's settings, all held as Strings. Validated setters return null
 * when the value is accepted, otherwise the error text, and leave the field unchanged on
 * rejection.
 */
public class DatabaseResourceConfig extends BaseResourceConfig implements
		DynamicMBean {

	/**
	 * Used by setDbSyncDDL to report an unknown mode.
	 */
	private static final Logger logger = LogManager
			.getLogger(DatabaseResourceConfig.class);

	//
	// JDBC database objects
	//
	public String ResName = null;
	public String DbType = "auto";
	public String DbSchemaName = null;
	/**
	 * Numeric settings stay as text; only values that isValueNumeric accepts replace them.
	 */
	public String DbBatchCount = "0";
	public String DbHyphenConvert = null;
	/**
	 * The "true"/"false" flags below are checked by isValueTF in their setters, except
	 * DbRawDatatype.
	 */
	public String DbLowerCase = "false";
	public String DbMUOcurrence = "false";
	public String DbUseQuote = "false";
	public String DbErrorContinue = "false";
	public String DbDeleteBeforeInsert = "false";
	public String DbCompatible23 = "false";
	public String DbUpdateToInsert = "false";
	public String DbKeepEmptyValue = "false";
	public String DbConnectionReuse = "false";
	public String DbUserDefineEmptyValue = "false";
	public String DbNullForTypeDecimal = "false";
	public String DbNullForTypeFloat = "false";
	/**
	 * Holds warn, apply, error or ignore in the caller's case; setDbSyncDDL falls back to "ignore"
	 * for anything else.
	 */
	public String DbSyncDDL = "ignore";
	public String DbRawDatatype = "false";
	public String DbLoader = "false";
	public String DbLoaderService = null;
	public String DbLoaderUseStream = "false";
	public String DbLoaderPath = null;
	public String DbLoaderOptions = null;
	public String DbLoaderEnvironmentFile = null;
	public String DbNumberParallelLoader = "1";

	/**
	 * Each name must match a field with a getter in this class. Only DbErrorContinue and
	 * DbDeleteBeforeInsert are marked writable; ResName and DbSchemaName are not listed. The array
	 * is static, so every instance shares it.
	 */
	private static MBeanAttributeInfo[] xAttributes = {
			new MBeanAttributeInfo("DbType", "java.lang.String",
					"Type.                          ", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbBatchCount", "java.lang.String",
					"Batch Count.                   ", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbHyphenConvert", "java.lang.String",
					"Convert Hyphens to Underscores.", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbLowerCase", "java.lang.String",
					"Lower Case Tables and Columns. ", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbMUOcurrence", "java.lang.String",
					"Mu Occurrence.                 ", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbUseQuote", "java.lang.String",
					"Use Quotes.                    ", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbErrorContinue", "java.lang.String",
					"Continue After Errors.         ", true, // readable
					true, // writable
					false), // is
			new MBeanAttributeInfo("DbDeleteBeforeInsert", "java.lang.String",
					"Delete Records before Insert.  ", true, // readable
					true, // writable
					false), // is
			new MBeanAttributeInfo("DbCompatible23", "java.lang.String",
					"2.3 Compatibility Mode.        ", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbUpdateToInsert", "java.lang.String",
					"Convert Updates to Inserts.    ", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbKeepEmptyValue", "java.lang.String",
					"Convert Updates to Inserts.    ", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbConnectionReuse", "java.lang.String",
					"Reuse Connections.             ", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbLoader", "java.lang.String",
					"Loader mode.                   ", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbLoaderService", "java.lang.String",
					"Database Service Name.         ", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbLoaderUseStream", "java.lang.String",
					"Stream mode option.            ", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbLoaderPath", "java.lang.String",
					"Path to Loader Executable.     ", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbLoaderOptions", "java.lang.String",
					"Loader Runtime options.        ", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbLoaderEnvironmentFile",
					"java.lang.String",
					"Loader Environment file.       ", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbUserDefineEmptyValue",
					"java.lang.String",
					"Define Empty Value.            ", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbNullForTypeDecimal", "java.lang.String",
					"Use Null for Type Decimal.     ", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbNullForTypeFloat", "java.lang.String",
					"Use Null for Type Float.       ", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbSyncDDL", "java.lang.String",
					"Sync DDL.                      ", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbRawDatatype", "java.lang.String",
					"Binary Fields as RAW Data Type.", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbNumberParallelLoader",
					"java.lang.String",
					"Number of parallel binary loaders per table.", true, // readable
					false, // writable
					false) }; // is

	/**
	 * Field initializers run before this body, so dConstructors and dClassName are already set
	 * when buildDynamicMBeanInfo reads them.
	 */
	public DatabaseResourceConfig() {

		buildDynamicMBeanInfo();
	}

	/**
	 * @return the resName
	 */
	public String getResName() {
		return ResName;
	}

	/**
	 * @param resName
	 *            the resName to set
	 */
	public void setResName(String resName) {
		ResName = resName;
	}

	/**
	 * @return the dbSchemaName
	 */
	public String getDbSchemaName() {
		return DbSchemaName;
	}

	/**
	 * @param dbType
	 *            the dbType to set
	 */
	public void setDbType(String dbType) {
		// Any value is stored unchecked, including replacing the "auto" default with null.
		DbType = dbType;
	}

	/**
	 * @return the dbType
	 */
	public String getDbType() {
		return DbType;
	}

	/**
	 * @param sSyncDDL
	 *            the sync DDL mode to set (warn, apply, error or ignore)
	 */
	public void setDbSyncDDL(String sSyncDDL) {

		// The field is assigned before the check, so an unknown mode ends as "ignore", not as the
		// previous setting. Known modes match case-insensitively and are stored as given, e.g.
		// "WARN" stays "WARN". sSyncDDL must not be null: compareToIgnoreCase would throw after
		// the field was already overwritten.
		DbSyncDDL = sSyncDDL;
		// The empty branches only mark the four accepted modes; nothing else happens for them.
		if (sSyncDDL.compareToIgnoreCase("warn") == 0)
			;
		else if (sSyncDDL.compareToIgnoreCase("apply") == 0)
			;
		else if (sSyncDDL.compareToIgnoreCase("error") == 0)
			;
		else if (sSyncDDL.compareToIgnoreCase("ignore") == 0)
			;
		else {
			// The warning carries the rejected text, since the field is about to be replaced.
			logger.warn(MessageManager.getMessage("Sqldbs.SyncDDL",
					new Object[] { sSyncDDL }));
			DbSyncDDL = "ignore";
		}
	}

	/**
	 * @return the sync DDL
	 */
	public String getDbSyncDDL() {
		return DbSyncDDL;
	}

	/**
	 * @param dbSchemaName
	 *            the dbSchemaName to set
	 */
	public void setDbSchemaName(String dbSchemaName) {
		DbSchemaName = dbSchemaName;
	}

	/**
	 * @return the dbBatchCount
	 */
	public String getDbBatchCount() {
		return DbBatchCount;
	}

	/**
	 * @param value
	 *            the dbBatchCount to set
	 */
	public String setDbBatchCount(String value) {

		String sErr = null;

		// The field changes only when isValueNumeric returns null; otherwise DbBatchCount keeps
		// its previous value and the error text goes back to the caller.
		sErr = isValueNumeric("DbBatchCount", value, DbBatchCount);
		if (sErr == null)
			DbBatchCount = value;
		return sErr;
	}

	/**
	 * @return DbCompatible23 flag
	 */
	public String getDbCompatible23() {
		return DbCompatible23;
	}

	/**
	 * @param value
	 *            the update value
	 * 
	 * @return nothing if valid value
	 */
	public String setDbCompatible23(String value) {

		String sErr = null;

		// Same pattern as setDbBatchCount, with isValueTF: a rejected flag leaves DbCompatible23
		// as it was.
		sErr = isValueTF("DbCompatible23", value, DbCompatible23);
		if (sErr == null)
			DbCompatible23 = value;
		return sErr;
	}

	/**
	 * @return DbUserDefineEmptyValue flag
	 */
	public String getDbUserDefineEmptyValue() {
		return DbUserDefineEmptyValue;
	}

	/**
	 * @param value
	 *            the update value
	 * 
	 * @return nothing if valid value
	 */
	public String setDbUserDefineEmptyValue(String value) {

		String sErr = null;

		sErr = isValueTF("DbUserDefineEmptyValue", value,
				DbUserDefineEmptyValue);
		if (sErr == null)
			DbUserDefineEmptyValue = value;
		return sErr;
	}

	/**
	 * @return DbNullForTypeDecimal flag
	 */
	public String getDbNullForTypeDecimal() {
		return DbNullForTypeDecimal;
	}

	/**
	 * @param value
	 *            the update value
	 * 
	 * @return nothing if valid value
	 */
	public String setDbNullForTypeDecimal(String value) {

		String sErr = null;
		sErr = isValueTF("DbNullForTypeDecimal", value, DbNullForTypeDecimal);
		if (sErr == null)
			DbNullForTypeDecimal = value;
		return sErr;
	}

	/**
	 * @return DbNullForTypeFloat flag
	 */
	public String getDbNullForTypeFloat() {
		return DbNullForTypeFloat;
	}

	/**
	 * @param value
	 *            the update value
	 * 
	 * @return nothing if valid value
	 */
	public String setDbNullForTypeFloat(String value) {

		String sErr = null;
		sErr = isValueTF("DbNullForTypeFloat", value, DbNullForTypeFloat);
		if (sErr == null)
			DbNullForTypeFloat = value;
		return sErr;
	}

	/**
	 * @return DbDeleteBeforeInsert flag
	 */
	public String getDbDeleteBeforeInsert() {
		return DbDeleteBeforeInsert;
	}

	/**
	 * @param value
	 *            the update value
	 * 
	 * @return nothing if valid value
	 */
	public String setDbDeleteBeforeInsert(String value) {

		String sErr = null;
		sErr = isValueTF("DbDeleteBeforeInsert", value, DbDeleteBeforeInsert);
		if (sErr == null)
			DbDeleteBeforeInsert = value;
		return sErr;
	}

	/**
	 * @return DbUpdateToInsert flag
	 */
	public String getDbUpdateToInsert() {
		if (logger.isDebugEnabled()) {
		}
		return DbUpdateToInsert;
	}

	/**
	 * @param value
	 *            the update value
	 * 
	 * @return nothing if valid value
	 */
	public String setDbUpdateToInsert(String value) {

		String sErr = null;
		if (logger.isDebugEnabled()) {
		}
		sErr = isValueTF("DbUpdateToInsert", value, DbUpdateToInsert);
		if (sErr == null)
			DbUpdateToInsert = value;
		return sErr;
	}

	/**
	 * @return DbKeepEmptyValue flag
	 */
	public String getDbKeepEmptyValue() {
		if (logger.isDebugEnabled()) {
		}
		return DbKeepEmptyValue;
	}

	/**
	 * @param value
	 *            the update value
	 * 
	 * @return nothing if valid value
	 */
	public String setDbKeepEmptyValue(String value) {

		String sErr = null;
		if (logger.isDebugEnabled()) {
		}
		sErr = isValueTF("DbKeepEmptyValue", value, DbKeepEmptyValue);
		if (sErr == null)
			DbKeepEmptyValue = value;
		return sErr;
	}

	/**
	 * @return DbErrorContinue flag
	 */
	public String getDbErrorContinue() {
		return DbErrorContinue;
	}

	/**
	 * @param value
	 *            the update value
	 * 
	 * @return nothing if valid value
	 */
	public String setDbErrorContinue(String value) {

		String sErr = null;
		sErr = isValueTF("DbErrorContinue", value, DbErrorContinue);
		if (sErr == null)
			DbErrorContinue = value;
		return sErr;
	}

	/**
	 * @return the dbHyphenConvert
	 */
	public String getDbHyphenConvert() {
		return DbHyphenConvert;
	}

	/**
	 * @param dbHyphenConvert
	 *            the dbHyphenConvert to set
	 */
	public void setDbHyphenConvert(String dbHyphenConvert) {
		// Stored without any check, although the other flag-like settings are validated.
		DbHyphenConvert = dbHyphenConvert;
	}

	/**
	 * @return the dbMUOcurrence
	 */
	public String getDbMUOcurrence() {
		return DbMUOcurrence;
	}

	/**
	 * @param value
	 *            the dbMUOcurrence to set
	 */
	public String setDbMUOcurrence(String value) {

		String sErr = null;
		sErr = isValueTF("DbMUOcurrence", value, DbMUOcurrence);
		if (sErr == null)
			DbMUOcurrence = value;
		return sErr;
	}

	/**
	 * @return the dbLowerCase
	 */
	public String getDbLowerCase() {
		return DbLowerCase;
	}

	/**
	 * @param value
	 *            the dbLowerCase to set
	 */
	public String setDbLowerCase(String value) {

		String sErr = null;
		sErr = isValueTF("DbLowerCase", value, DbLowerCase);
		if (sErr == null)
			DbLowerCase = value;
		return sErr;
	}

	/**
	 * @return the dbUseQuote
	 */
	public String getDbUseQuote() {
		return DbUseQuote;
	}

	/**
	 * @param value
	 *            the dbUseQuote to set
	 */
	public String setDbUseQuote(String value) {

		String sErr = null;
		sErr = isValueTF("DbUseQuote", value, DbUseQuote);
		if (sErr == null)
			DbUseQuote = value;
		return sErr;
	}

	/**
	 * @return the dbRawDatatype
	 */
	public String getDbRawDatatype() {
		return DbRawDatatype;
	}

	/**
	 * @param dbRawDatatype
	 *            the dbRawDatatype to set
	 */
	public void setDbRawDatatype(String dbRawDatatype) {
		// Stored without isValueTF, unlike the other flag setters, so any text is kept.
		DbRawDatatype = dbRawDatatype;
	}

	/**
	 * @return the DbLoader
	 */
	public String getDbLoader() {
		return DbLoader;
	}

	/**
	 * @param value
	 *            the DbLoader to set
	 */
	public String setDbLoader(String value) {

		String sErr = null;
		sErr = isValueTF("DbLoader", value, DbLoader);
		if (sErr == null)
			DbLoader = value;
		return sErr;
	}

	/**
	 * @return the DbLoaderService
	 */
	public String getDbLoaderService() {
		return DbLoaderService;
	}

	/**
	 * @param value
	 *            the DbLoaderService to set
	 */
	public String setDbLoaderService(String value) {

		// No validation: any value, including null, is stored, and the result is always null.
		String sErr = null;
		DbLoaderService = value;
		return sErr;
	}

	/**
	 * @return the DbLoaderUseStream
	 */
	public String getDbLoaderUseStream() {
		return DbLoaderUseStream;
	}

	/**
	 * @param value
	 *            the DbLoaderUseStream to set
	 */
	public String setDbLoaderUseStream(String value) {

		String sErr = null;
		sErr = isValueTF("DbLoaderUseStream", value, DbLoaderUseStream);
		if (sErr == null)
			DbLoaderUseStream = value;
		return sErr;
	}

	/**
	 * @return the DbLoaderPath
	 */
	public String getDbLoaderPath() {
		return DbLoaderPath;
	}

	/**
	 * @param value
	 *            the DbLoaderPath to set
	 */
	public String setDbLoaderPath(String value) {

		// Unchecked, like setDbLoaderService; always returns null.
		String sErr = null;
		DbLoaderPath = value;
		return sErr;
	}

	/**
	 * @return the DbLoaderOptions
	 */
	public String getDbLoaderOptions() {
		return DbLoaderOptions;
	}

	/**
	 * @param value
	 *            the dbLoaderOptions to set
	 */
	public String setDbLoaderOptions(String value) {

		// Unchecked; always returns null.
		String sErr = null;
		DbLoaderOptions = value;
		return sErr;
	}

	/**
	 * @param value
	 *            the DbLoaderEnvironmentFile to set
	 */
	public String setDbLoaderEnvironmentFile(String value) {

		// Unchecked; always returns null.
		String sErr = null;
		DbLoaderEnvironmentFile = value;
		return sErr;
	}

	/**
	 * @return the DbLoaderEnvironmentFile
	 */
	public String getDbLoaderEnvironmentFile() {
		return DbLoaderEnvironmentFile;
	}

	/**
	 * @return the DbConnectionReuse
	 */
	public String getDbConnectionReuse() {
		return DbConnectionReuse;
	}

	/**
	 * @param value
	 *            the DbConnectionReuse to set
	 */
	public String setDbConnectionReuse(String value) {

		String sErr = null;
		sErr = isValueTF("DbConnectionReuse", value, DbConnectionReuse);
		if (sErr == null)
			DbConnectionReuse = value;
		return sErr;
	}

	/**
	 * @return the DbNumberParallelLoader
	 */
	public String getDbNumberParallelLoader() {
		return DbNumberParallelLoader;
	}

	/**
	 * Same numeric rule as DbBatchCount; the value stays text, so users must parse it themselves.
	 */
	public String setDbNumberParallelLoader(String value) {

		String sErr = null;
		sErr = isValueNumeric("DbNumberParallelLoader", value, DbNumberParallelLoader);
		if (sErr == null)
			DbNumberParallelLoader = value;
		return sErr;
	}
	
	
	/*
	 * MBean methods
	 */

	private MBeanInfo dMBeanInfo = null;
	private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];
	/**
	 * MBeanInfo treats a null operations array as no operations.
	 */
	private MBeanOperationInfo[] dOperations = null;
	/**
	 * Uses the runtime class, so a subclass reports its own name.
	 */
	private String dClassName = this.getClass().getName();
	private String dDescription = "DataBase Config Mbean.";

	private void buildDynamicMBeanInfo() {

		// getConstructors returns only public constructors, in no specified order, so index 0 is
		// reliable only while this class has exactly one public constructor.
		Constructor<?>[] constructors = this.getClass().getConstructors();

		dConstructors[0] = new MBeanConstructorInfo(
				"Stats(): Constructs a Stats Mbean object", constructors[0]);

		// The empty notification array declares that this MBean emits no notifications.
		dMBeanInfo = new MBeanInfo(dClassName, dDescription, xAttributes,
				dConstructors, dOperations, new MBeanNotificationInfo[0]);
	}

	/**
	 * Returns the info built once in the constructor; it is never rebuilt.
	 */
	@Override
	public MBeanInfo getMBeanInfo() {
		return dMBeanInfo;
	}
}
