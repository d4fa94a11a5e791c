/*
 * Holds the JMS lookup names, provider URL, initial factory and a set of string flags for one
 * named resource, and publishes them to JMX as a read-only dynamic MBean. Plain getters and
 * setters move the values in and out. Most flag setters first pass the new value through isValueTF
 * and keep the old value when it returns an error text. Each constructor builds the MBeanInfo
 * once, after the field initializers have run, and getMBeanInfo hands back that same object on
 * every call.
 */
package com.zallador.ada.reptor.config;

import com.zallador.ada.reptor.util.Define;

import java.lang.reflect.Constructor;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JMSResourceConfig extends BaseResourceConfig implements DynamicMBean {

  private static final Logger logger = LogManager.getLogger(JMSResourceConfig.class);
  public static final String CLASS = "JMSResourceConfig.";

  private String destination = null;
  private String connectionFactory = null;
  private String providerUrl = null;
  private String factoryInitial = null;
  /**
   * Flags are held as strings, not booleans; all default to "false" except DbMUOcurrence, which
   * starts at "true".
   */
  private String DbHyphenConvert = "false";
  private String DbLowerCase = "false";
  private String DbMUOcurrence = "true";
  private String DbUpdateToInsert = "false";
  private String DbKeepEmptyValue = "false";
  private String commitInformation = "false";

  /**
   * Static, so every instance publishes the same ten attribute descriptors. Each is typed
   * java.lang.String to match the String getters. The three booleans mark each one readable, not
   * writable and not an is-getter, so JMX clients see no setters even though the Java setters
   * exist.
   */
  private static MBeanAttributeInfo[] xAttributes = { 
	        new MBeanAttributeInfo("Destination", "java.lang.String",      "JMS Lookup Name Destination",           
	                           true,  false,  false), 
	        new MBeanAttributeInfo("ConnectionFactory", "java.lang.String",      "JMS Lookup Name Connection Factory",           
	                           true,  false,  false), 
	        new MBeanAttributeInfo("ProviderUrl", "java.lang.String",      "JMS Provider Url",           
	                           true,  false,  false), 
	        new MBeanAttributeInfo("FactoryInitial", "java.lang.String",      "JMS Factory Initial",           
	                           true,  false,  false),
	        new MBeanAttributeInfo("DbHyphenConvert", "java.lang.String",      "Convert Hyphens to Underscores.",           
	                           true,  false,  false),
	        new MBeanAttributeInfo("DbLowerCase", "java.lang.String",      "Lower Case Tables and Columns. ",           
				               true,  false,  false),
	        new MBeanAttributeInfo("DbMUOcurrence", "java.lang.String",      "Mu Occurrence.                 ",           
                       		       true,  false,  false),
	        new MBeanAttributeInfo("DbUpdateToInsert", "java.lang.String",      "Convert Updates to Inserts.    ",           
                           		   true,  false,  false),
	        new MBeanAttributeInfo("DbKeepEmptyValue", "java.lang.String",      "Keep Empty Value.              ",           
       		                       true,  false,  false),
	       new MBeanAttributeInfo("CommitInformation", "java.lang.String",      "Send Commit Information.       ",           
      		                       true,  false,  false)
	      }; 

  public JMSResourceConfig() {
    buildDynamicMBeanInfo();
  }

  /**
   * Passes the resource name to the base class; JMSResourceFactory calls this with the first
   * component of the JNDI name.
   */
  public JMSResourceConfig(String name) {
        super(name);
        buildDynamicMBeanInfo();
  }

  public String getDestination() {
    return destination;
  }

  public void setDestination(String value) {
    destination = value;
  }
  
  public String getConnectionFactory () {
	  return connectionFactory;
  }
  
  public void setConnectionFactory (String value) {
	  connectionFactory = value;
  }
  
  public String getFactoryInitial() {
	  return factoryInitial;
  }
  
  public void setFactoryInitial (String value) {
	  factoryInitial = value;
  }

  public String getProviderUrl() {
	  return providerUrl;
  }

  public void setProviderUrl (String value) {
	 providerUrl = value;
  }

  public String getDbHyphenConvert () {
	  return DbHyphenConvert;
  }
  
  /**
   * Unlike the other flag setters, stores any value, including null, without a check and returns
   * nothing.
   */
  public void setDbHyphenConvert (String dbHyphenConvert) {
	  DbHyphenConvert = dbHyphenConvert;
  }
  
  public String getDbMUOcurrence () {
	  return DbMUOcurrence;
  }

  /**
   * Returns null when isValueTF accepts the value and stores it. Otherwise it returns the error
   * text from isValueTF and leaves the flag as it was, so callers must look at the result to know
   * whether the change took place.
   */
  public String setDbMUOcurrence (String value) {
	  String sErr = null;
	  sErr = isValueTF("DbMUOcurrence", value, DbMUOcurrence);
	  if (sErr == null) {
		  DbMUOcurrence = value;
	  }
	  return sErr;
  }
  
  public String getDbLowerCase () {
	  return DbLowerCase;
  }

  /**
   * Same accept-or-keep rule as setDbMUOcurrence: null result means stored, any other result is
   * the error and the old value stays.
   */
  public String setDbLowerCase (String value) {
	  String sErr = null;
	  sErr = isValueTF("DbLowerCase", value, DbLowerCase);
	  if (sErr == null) {
		  DbLowerCase = value;
	  }
	  return sErr;
  }

  public String getDbUpdateToInsert () {
	  // The debug stack is only produced when debug logging is on, so neither the string
	  // concatenation nor the stack call costs anything otherwise.
	  if (logger.isDebugEnabled()) Define.currentThreadDebugStack("JMS getDbUpdateToInsert " + DbUpdateToInsert);
	  return DbUpdateToInsert;
  }

  public String setDbUpdateToInsert (String value) {
	  String sErr = null;
	  if (logger.isDebugEnabled()) Define.currentThreadDebugStack("JMS setDbUpdateToInsert " + value);
	  sErr = isValueTF("DbUpdateToInsert", value, DbUpdateToInsert);
	  if (sErr == null) DbUpdateToInsert = value;
	  return sErr;
  }

  public String getDbKeepEmptyValue () {
	  if (logger.isDebugEnabled()) Define.currentThreadDebugStack("JMS getDbKeepEmptyValue " + DbKeepEmptyValue);
	  return DbKeepEmptyValue;
  }

  public String setDbKeepEmptyValue (String value) {
	  String sErr = null;
	  if (logger.isDebugEnabled()) Define.currentThreadDebugStack("JMS setDbKeepEmptyValue " + value);
	  sErr = isValueTF("DbKeepEmptyValue", value, DbKeepEmptyValue);
	  if (sErr == null) DbKeepEmptyValue = value;
	  return sErr;
  }
  
  public String getCommitInformation () {
	  if (logger.isDebugEnabled()) Define.currentThreadDebugStack("JMS getCommitInformation " + commitInformation);
	  return commitInformation;
  }

  /**
   * Calls equals on value directly, so a null value throws NullPointerException instead of
   * reaching isValueTF.
   */
  public String setCommitInformation (String value) {
	  String sErr = null;
	  if (logger.isDebugEnabled()) Define.currentThreadDebugStack("JMS setDbCommitInformation " + value);
	  // Checked under the name "CommitInformation", the same name as the MBean attribute. "1" and
	  // "2", which JMSMessage and ReptorJMS read besides "true", pass too.
	  if (!value.equals("1") && !value.equals("2")) sErr = isValueTF("CommitInformation", value, commitInformation);
	  // Reached with sErr still null for "1" and "2", so those are stored without going through
	  // isValueTF.
	  if (sErr == null) commitInformation = value;
	  return sErr;
  }

  /**
   * Descriptor state filled in by buildDynamicMBeanInfo. These initializers run before the
   * constructor body, so dConstructors already has its one slot when the constructor calls the
   * builder.
   */
  private MBeanInfo     dMBeanInfo  = null;
  private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];
  /**
   * Left null, which MBeanInfo treats as an empty array: this MBean offers no operations.
   */
  private MBeanOperationInfo[] dOperations = null;
  private String        dClassName   = this.getClass().getName();
  private String        dDescription = "JMS Config Mbean.";
  
  private void buildDynamicMBeanInfo() {
    Constructor[] constructors = this.getClass().getConstructors();
    // getConstructors lists both public constructors here in no specified order, and only the
    // first one listed is described.
    dConstructors[0] = new MBeanConstructorInfo("Config(): Constructs a Config Mbean object",   constructors[0]);
    
    // No notifications are declared, hence the empty array.
    dMBeanInfo = new MBeanInfo(dClassName, dDescription, xAttributes, dConstructors, dOperations, new MBeanNotificationInfo[0]);
  }
  
  @Override
  public MBeanInfo getMBeanInfo() {
   return dMBeanInfo;
  }
}
