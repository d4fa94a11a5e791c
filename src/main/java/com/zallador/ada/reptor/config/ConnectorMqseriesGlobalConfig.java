/*
 * Holds the trace file and trace level for the MQSeries connector, published as a read-only
 * DynamicMBean. Both values are static, so they are shared by every instance in the class loader:
 * setting them through any instance changes what all instances report. The trace level is checked
 * as numeric before it is stored. The MBeanInfo is built once in the constructor and has no
 * operations.
 */
package com.zallador.ada.reptor.config;

import java.lang.reflect.Constructor;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

public class ConnectorMqseriesGlobalConfig extends BaseResourceConfig implements DynamicMBean {

  public static final String CLASS = "ConnectorMqseriesGlobalConfig.";

  /**
   * Static, so the last value set through any instance wins; it stays null until a setter runs.
   */
  public static String MqsTraceFile = null;

  public static String MqsTraceLevel = "0";

  private static MBeanAttributeInfo[]   xAttributes = {
       new MBeanAttributeInfo("MqsTraceFile",          "java.lang.String", "Trace File.       ", true,  false, false),
       new MBeanAttributeInfo("MqsTraceLevel",         "java.lang.String", "Trace Level.      ", true,  false, false)
       };

  public ConnectorMqseriesGlobalConfig()  {

    super();
    buildDynamicMBeanInfo();
  }

  public void setMqsTraceFile(String value)  {
    MqsTraceFile = value;
  }

  /**
   * Stores the level only when isValueNumeric returns null, for example "2"; otherwise it returns
   * the error text and keeps the current shared value.
   */
  public String setMqsTraceLevel(String value)  {

    String sErr = null;
    sErr = isValueNumeric("MqsTraceLevel", value, MqsTraceLevel);
    if (sErr == null) {
      MqsTraceLevel = value;
    }
    return sErr;
  }

  public String getMqsTraceFile() {
    return MqsTraceFile;
  }

  public String getMqsTraceLevel() {
    return MqsTraceLevel;
  }

  private MBeanInfo          dMBeanInfo    = null;

  private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];

  private MBeanOperationInfo[]   dOperations   = null;

  private String dClassName   = this.getClass().getName();

  private String dDescription = "IBM Mqseries Global Config Mbean.";

  private void buildDynamicMBeanInfo() {

    Constructor<?>[] constructors = this.getClass().getConstructors();

    // This class has one public constructor, so constructors[0] is always the no-argument one.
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
