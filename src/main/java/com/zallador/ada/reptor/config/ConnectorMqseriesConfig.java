/*
 * Holds the connection and retry settings for one MQSeries connector and publishes them as a
 * DynamicMBean. Every setting is stored as a String. Setters for boolean, numeric and time values
 * run a check from the base class first. They store the value only when that check returns null,
 * and they pass its error text back to the caller. The JNDI factory builds it through the name
 * constructor, and getTarget satisfies ConnectorCommonConfigInterface by returning MqsTarget.
 */
package com.zallador.ada.reptor.config;

import com.zallador.ada.reptor.common.physics.StringFx;

import java.lang.reflect.Constructor;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

public class ConnectorMqseriesConfig extends BaseResourceConfig
                                     implements DynamicMBean , ConnectorCommonConfigInterface {

  public static final String CLASS = "ConnectorMqseriesConfig.";

  /**
   * "true"/"false" settings are kept as text and validated by isValueTF in their setters.
   */
  public String  MqsAutoStart = "false";

  public String  MqsHost = "localhost";

  public String  MqsPort = "1414";

  public String  MqsQueueManager = "QMGR";

  public String  MqsChannel  = "DC.Fox.5";

  public String  MqsQueueIn  = "Queue.in";

  public String  MqsQueueOut = "Queue.out";

  /**
   * Time settings are a number followed by one trailing character, for example "5S" or "60S"; the
   * setters check both parts.
   */
  public String  MqsWaitTime = "5S";

  public String  MqsUserid   = "Userid";

  public String  MqsPassword = "Password";

  public String  MqsSecurity = "false";

  public String  MqsCaptureMode = "false";

  public String  MqsCaptureFile = null;

  public String  MqsRetryCount = "0";

  public String  MqsRetryInterval = "60S";

  public String  MqsTarget = "Default";


  /**
   * The first thirteen entries are read-only, while MqsRetryCount, MqsRetryInterval and MqsTarget
   * are flagged writable, and all are declared as java.lang.String.
   */
  private static MBeanAttributeInfo[]   xAttributes = {
       new MBeanAttributeInfo("MqsAutoStart",    "java.lang.String", "Start the Source at Startup.", true,  false, false),
       new MBeanAttributeInfo("MqsHost",            "java.lang.String", "Host Name.                  ", true,  false, false),
       new MBeanAttributeInfo("MqsPort",          "java.lang.String", "Port Number.                ", true,  false, false),
       new MBeanAttributeInfo("MqsQueueManager",    "java.lang.String", "Queue Manager Name.         ", true,  false, false),
       new MBeanAttributeInfo("MqsChannel",       "java.lang.String", "Channel Name.               ", true,  false, false),
       new MBeanAttributeInfo("MqsQueueIn",         "java.lang.String", "Input Queue Name.           ", true,  false, false),
       new MBeanAttributeInfo("MqsQueueOut",        "java.lang.String", "Output Queue Name.          ", true,  false, false),
       new MBeanAttributeInfo("MqsWaitTime",        "java.lang.String", "Receive Wait Time.          ", true,  false, false),
       new MBeanAttributeInfo("MqsUserid",          "java.lang.String", "User Id.                    ", true,  false, false),
       new MBeanAttributeInfo("MqsPassword",        "java.lang.String", "Password.                   ", true,  false, false),
       new MBeanAttributeInfo("MqsSecurity",        "java.lang.String", "Security.                   ", true,  false, false),
       new MBeanAttributeInfo("MqsCaptureMode",     "java.lang.String", "Capture Mode.               ", true,  false, false),
       new MBeanAttributeInfo("MqsCaptureFile",     "java.lang.String", "Capture File Location/Name. ", true,  false, false),
       new MBeanAttributeInfo("MqsRetryCount",      "java.lang.String", "Retry Count.                ", true,  true,  false),
       new MBeanAttributeInfo("MqsRetryInterval",   "java.lang.String", "Retry Wait Interval.        ", true,  true, false),
       new MBeanAttributeInfo("MqsTarget",          "java.lang.String", "Target Name.                ", true,  true, false),
       };



  public ConnectorMqseriesConfig() {
    super();
    buildDynamicMBeanInfo();
  }

  /**
   * The name goes to the base class before the MBeanInfo is built; the factory passes the JNDI
   * name here.
   */
  public ConnectorMqseriesConfig( String name ) {

    super(name);
    buildDynamicMBeanInfo();
  }

  /**
   * Validated setter pattern: the check gets the attribute name, the new value and the current
   * value. A null result stores the value, and any other result is returned with the old value
   * kept.
   */
  public String setMqsAutoStart(String value) {

    String sErr = null;
    sErr = isValueTF("MqsAutoStart", value, this.MqsAutoStart);
    if (sErr == null) {
      this.MqsAutoStart = value;
    }
    return sErr;
  }

  /**
   * Host, queue manager, channel, queues, user id and capture file are stored without any check.
   */
  public void setMqsHost(String value) {
    this.MqsHost = value;
  }

  public String setMqsPort(String value) {

    String sErr = null;
    sErr = isValueNumeric("MqsPort", value, this.MqsPort);
    if (sErr == null) {
      this.MqsPort = value;
    }
    return sErr;
  }

  public void setMqsQueueManager(String value) {
    this.MqsQueueManager = value;
  }

  public void setMqsChannel(String value) {
    this.MqsChannel = value;
  }

  public void setMqsQueueIn(String value) {
    this.MqsQueueIn = value;
  }

  public void setMqsQueueOut(String value) {
    this.MqsQueueOut = value;
  }

  /**
   * Two-stage check: the whole value is tested first, and on success the last character is cut off
   * and the remainder must be numeric, so "30S" is tested as "30". The field changes only if both
   * checks pass.
   */
  public String setMqsWaitTime(String value) {

    String sErr = null;
    sErr = isValueEndS("MqsWaitTime", value, this.MqsWaitTime);
    if (sErr != null) {
      return sErr;
    }
    String stime = value.substring(0, value.length() -1);
    sErr = isValueNumeric("MqsWaitTime",stime, this.MqsWaitTime);
    if (sErr == null) {
      this.MqsWaitTime = value;
    }
    return sErr;
  }

  public void setMqsUserid(String value) {
    this.MqsUserid = value;
  }

  /**
   * When StringFx recognizes the value, the form returned by StringFx.purify is stored; otherwise
   * the value is stored as given.
   */
  public void setMqsPassword(String value) {
    if (StringFx.isStringFx(value)) {
      value = StringFx.purify(value);
    }
    this.MqsPassword = value;
  }

  public String setMqsSecurity(String value) {

    String sErr = null;
    sErr = isValueTF("MqsSecurity", value, this.MqsSecurity);
    if (sErr == null) {
      this.MqsSecurity = value;
    }
    return sErr;
  }

  public String setMqsCaptureMode(String value) {

    String sErr = null;
    sErr = isValueTF("MqsCaptureMode", value, this.MqsCaptureMode);
    if (sErr == null) {
      this.MqsCaptureMode = value;
    }
    return sErr;
  }

  public void setMqsCaptureFile(String value) {
    this.MqsCaptureFile = value;
  }

  public String setMqsRetryCount(String value) {

    String sErr = null;
    sErr = isValueNumeric("MqsRetryCount", value, this.MqsRetryCount);
    if (sErr == null) {
      this.MqsRetryCount = value;
    }
    return sErr;
  }

  /**
   * Uses the same two-stage check as setMqsWaitTime: "120S" is stored only if "120" passes
   * isValueNumeric.
   */
  public String setMqsRetryInterval(String value) {

    String sErr = null;
    sErr = isValueEndS("MqsRetryInterval", value, this.MqsRetryInterval);
    if (sErr != null) {
      return sErr;
    }
    String stime = value.substring(0,value.length() -1);
    sErr = isValueNumeric("MqsRetryInterval",stime, this.MqsRetryInterval);
    if (sErr == null) {
      this.MqsRetryInterval = value;
    }
    return sErr;
  }

  /**
   * Any value, including null, is stored, and the result is always null, meaning no error.
   */
  public String setMqsTarget(String value) {

    String sErr = null;
    // any value is accepted
    this.MqsTarget = value;
    return sErr;
  }

  public String getMqsAutoStart() {
    return this.MqsAutoStart;
  }

  public String getMqsHost() {
    return this.MqsHost;
  }

  public String getMqsPort() {
    return this.MqsPort;
  }

  public String getMqsQueueManager() {
    return this.MqsQueueManager;
  }

  public String getMqsChannel() {
    return this.MqsChannel;
  }

  public String getMqsQueueIn() {
    return this.MqsQueueIn;
  }

  public String getMqsQueueOut() {
    return this.MqsQueueOut;
  }

  public String getMqsWaitTime() {
    return this.MqsWaitTime;
  }

  public String getMqsUserid() {
    return this.MqsUserid;
  }

  public String getMqsPassword() {
    return this.MqsPassword;
  }

  public String getMqsSecurity() {
    return this.MqsSecurity;
  }

  public String getMqsCaptureFile() {
    return this.MqsCaptureFile;
  }

  public String getMqsCaptureMode() {
    return this.MqsCaptureMode;
  }

  public String getMqsRetryCount() {
    return this.MqsRetryCount;
  }

  public String getMqsRetryInterval() {
    return this.MqsRetryInterval;
  }

  public String getMqsTarget() {
    return this.MqsTarget;
  }

  /**
   * Interface accessor; it returns exactly what getMqsTarget returns.
   */
  public String getTarget() {
    return getMqsTarget();
  }

  private MBeanInfo          dMBeanInfo    = null;

  private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];

  private MBeanOperationInfo[]   dOperations   = null;

  private String dClassName   = this.getClass().getName();

  private String dDescription = "MQSeries Config Mbean.";

  /**
   * dOperations is still null here, which MBeanInfo treats as an empty operation list, so this
   * MBean offers attributes only.
   */
  private void buildDynamicMBeanInfo() {

    Constructor<?>[] constructors = this.getClass().getConstructors();

    // With two public constructors, this records whichever one reflection lists first.
    dConstructors[0] = new MBeanConstructorInfo("Config(): Constructs a Config Mbean object", constructors[0]);

    dMBeanInfo = new MBeanInfo( dClassName,
                                dDescription,
                                xAttributes,
                                dConstructors,
                                dOperations,
                                new MBeanNotificationInfo[0]);
    }

  public MBeanInfo  getMBeanInfo()  {
    return dMBeanInfo;
  }

}
