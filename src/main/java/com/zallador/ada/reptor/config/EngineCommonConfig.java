/*
 * Holds engine-wide settings as public string fields with defaults and describes a fixed set of
 * them to JMX as a DynamicMBean. Setters for counts and true/false flags hand the new value,
 * together with the current one, to an inherited check and store it only when that check returns
 * null; otherwise the field keeps its old value and the error text goes back to the caller.
 * Free-form settings are stored without any check. The MBean description is built once, in the
 * constructor, and returned unchanged afterwards.
 */
package com.zallador.ada.reptor.config;

import java.lang.reflect.Constructor;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

public class EngineCommonConfig extends BaseResourceConfig implements
		DynamicMBean {

	// ----- Class Constants -----
	public static final String CLASS = "EngineCommonConfig.";

	// EngineCommonConfig objects ---------
	public String WebServiceUrl = null;
	public String EngThreads = "1";
	public String XmlCaptureDir = null;
	public String XmlCapture = "false";
	public String XmlSplitterThread = "false";
	public String TransactionCache = "false";
	public String DbRetryCount = "1";
	public String DbRetryInterval = "60S";
	public String CommitUnprocessedMessage = "false";
	public String HttpPort = null;
	public String StatInterval = "60";

	/**
	 * Ten attribute entries, each with its type and read/write flags; HttpPort has a field but no
	 * entry here, so it is not described to JMX.
	 */
	private static MBeanAttributeInfo[] xAttributes = {
			new MBeanAttributeInfo("WebServiceUrl", "java.lang.String",
					"WebService Url.", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("EngThreads", "java.lang.String",
					"# of Threads.", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("XmlCapture", "java.lang.String",
					"XML Capture Mode.", true, // readable
					true, // writable
					false), // is
			new MBeanAttributeInfo("XmlCaptureDir", "java.lang.String",
					"XML Capture Directory.", true, // readable
					true, // writable
					false), // is
			new MBeanAttributeInfo("XmlSplitterThread", "java.lang.String",
					"XML Splitter Mode.", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("TransactionCache", "java.lang.String",
					"Transaction Cache.", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbRetryCount", "java.lang.String",
					"Database Retry Count.", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("DbRetryInterval", "java.lang.String",
					"Database Retry Interval.", true, // readable
					false, // writable
					false), // is
			new MBeanAttributeInfo("CommitUnprocessedMessage",
					"java.lang.String", "Unprocessed Message Option.", true, // readable
					true, // writable
					false), // is
			new MBeanAttributeInfo("StatInterval", "java.lang.String",
					"Statistics Interval.", true, // readable
					true, // writable
					false) }; // is

	public EngineCommonConfig() {

		// Instance field initializers run before this body, so dConstructors, dClassName and
		// dDescription already hold their values when the MBean info is built.
		buildDynamicMBeanInfo();
	}

	/**
	 * 
	 * @return the WebServiceUrl
	 */
	public String getWebServiceUrl() {
		return WebServiceUrl;
	}

	/*
	 * Return the .Stat_Interval Engine config value
	 */
	public String getStatInterval() {
		return StatInterval;
	}

	/*
	 * set the .Stat_Interval Engine config value
	 */
	public void setStatInterval(String statInterval) {

		// Unlike the numeric setters, this stores any string, including null, without validation.
		StatInterval = statInterval;
	}

	/**
	 * @param webServiceUrl
	 *            the WebServiceUrl to set
	 */
	public void setWebServiceUrl(String webServiceUrl) {
		WebServiceUrl = webServiceUrl;
	}

	public String getEngThreads() {
		return EngThreads;
	}

	/**
	 * On a failed check EngThreads keeps its previous value, "1" by default, and the error text is
	 * returned.
	 */
	public String setEngThreads(String value) {

		String sErr = null;

		sErr = isValueNumeric("EngThreads", value, EngThreads);
		if (sErr == null)
			EngThreads = value;
		return sErr;
	}

	public String getXmlCapture() {
		return XmlCapture;
	}

	public String setXmlCapture(String value) {

		String sErr = null;

		sErr = isValueTF("XmlCapture", value, XmlCapture);
		if (sErr == null)
			XmlCapture = value;
		return sErr;
	}

	public String getXmlCaptureDir() {
		return XmlCaptureDir;
	}

	public void setXmlCaptureDir(String captureDir) {
		XmlCaptureDir = captureDir;
	}

	public String getXmlSplitterThread() {
		return XmlSplitterThread;
	}

	public String setXmlSplitterThread(String value) {

		String sErr = null;

		sErr = isValueTF("XmlSplitterThread", value, XmlSplitterThread);
		if (sErr == null)
			XmlSplitterThread = value;
		return sErr;
	}

	public String getTransactionCache() {
		return TransactionCache;
	}

	public String setTransactionCache(String value) {

		String sErr = null;

		sErr = isValueTF("TransactionCache", value, TransactionCache);
		if (sErr == null)
			TransactionCache = value;
		return sErr;
	}

	public String getDbRetryCount() {
		return DbRetryCount;
	}

	public String setDbRetryCount(String value) {

		String sErr = null;

		sErr = isValueNumeric("DbRetryCount", value, DbRetryCount);
		if (sErr == null)
			DbRetryCount = value;
		return sErr;
	}

	public String getDbRetryInterval() {
		return DbRetryInterval;
	}

	/**
	 * @param value
	 *            the retry interval, a number followed by "S"
	 * @return null if the value is valid, otherwise the error text
	 */
	public String setDbRetryInterval(String value) {

		String sErr = null;

		// The value must pass the trailing-S check first; the early return keeps the substring
		// below from running on a rejected value.
		sErr = isValueEndS("DbRetryInterval", value, DbRetryInterval);
		if (sErr != null)
			return sErr;
		// Drops the final character so only the number is checked, e.g. "120S" becomes "120"; the
		// full "120S" is what gets stored.
		String stime = value.substring(0, value.length() - 1);

		sErr = isValueNumeric("DbRetryInterval", stime,
				DbRetryInterval);
		if (sErr == null)
			DbRetryInterval = value;
		return sErr;
	}

	public String getCommitUnprocessedMessage() {
		return CommitUnprocessedMessage;
	}

	public String setCommitUnprocessedMessage(String value) {

		String sErr = null;

		sErr = isValueTF("CommitUnprocessedMessage", value,
				CommitUnprocessedMessage);
		if (sErr == null)
			CommitUnprocessedMessage = value;
		return sErr;
	}

	public String getHttpPort() {
		return HttpPort;
	}

	/**
	 * Stores the value as given and always returns null, so callers never see an error from this
	 * setter.
	 */
	public String setHttpPort(String value) {

		String sErr = null;

		HttpPort = value;
		return sErr;
	}

	/*
	 * MBean methods
	 */

	private MBeanInfo dMBeanInfo = null;
	private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];
	private MBeanOperationInfo[] dOperations = null;
	/**
	 * Uses the runtime class, so a subclass would report its own name in the MBean info.
	 */
	private String dClassName = this.getClass().getName();
	private String dDescription = "Engine Config Mbean.";

	private void buildDynamicMBeanInfo() {

		// The class declares only one public constructor, the no-argument one, so index 0 refers
		// to it.
		Constructor<?>[] constructors = this.getClass().getConstructors();

		dConstructors[0] = new MBeanConstructorInfo(
				"Config(): Constructs a Config Mbean object", constructors[0]);

		// Operations stay null and notifications are an empty array, so the description lists
		// attributes and the constructor only.
		dMBeanInfo = new MBeanInfo(dClassName, dDescription, xAttributes,
				dConstructors, dOperations, new MBeanNotificationInfo[0]);
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		return dMBeanInfo;
	}

}
