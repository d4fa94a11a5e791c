/*
 * Holds the file connector's settings (auto-start flag, input directory and target name) and
 * exposes them to JMX as a DynamicMBean whose metadata is built once per construction. The
 * auto-start and target setters return an error text or null, and only the auto-start setter
 * validates before storing. getTarget reports the file target so this class fits the common
 * connector config interface.
 */
package com.zallador.ada.reptor.config;

import java.lang.reflect.Constructor;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

public class ConnectorFileConfig extends BaseResourceConfig
  implements DynamicMBean, ConnectorCommonConfigInterface {
  public static final String CLASS = "ConnectorFileConfig.";
  public String  FileAutoStart      = "false";
  public String  FileDirectory      = null;
  public String  FileTarget         = "Default";

  /**
   * FileAutoStart is published read-only while the directory and target are writable through JMX;
   * all three are strings.
   */
  private static MBeanAttributeInfo[] xAttributes =
    new MBeanAttributeInfo[] {                                                             
      new MBeanAttributeInfo("FileAutoStart"     ,"java.lang.String", "Start the Source at Startup.", true, false, false), 
      new MBeanAttributeInfo("FileDirectory"     ,"java.lang.String", "Input Directory.            ", true, true, false), 
      new MBeanAttributeInfo("FileTarget"        ,"java.lang.String", "Target Name.                ", true, true, false), 
  };
  
  public ConnectorFileConfig() {
    buildDynamicMBeanInfo();
}
/**
 * Passes the name to the base config before building the MBean metadata.
 */
public ConnectorFileConfig(String name) {
  super(name);
  buildDynamicMBeanInfo();
}
  /**
   * Stores the value only when isValueTF returns null, so a rejected value leaves the old one in
   * place and the error text goes back to the caller.
   */
  public String setFileAutoStart(String value) {
    String sErr = null;
    sErr = isValueTF("FileAutoStart",value,FileAutoStart);
    if (sErr == null) {
      FileAutoStart = value;
    }
    return sErr;
  }
  public void setFileDirectory(String value) {
    FileDirectory=value;
  }
  /**
   * Accepts any value, null included, and always returns null.
   */
  public String setFileTarget(String value) {
    String sErr = null;
    FileTarget=value;
    return sErr;
  }

  
  public String getFileAutoStart()  {
    return FileAutoStart;
  }
  public String getFileDirectory()  {
    return FileDirectory;
  }
  public String getFileTarget()  {
    return FileTarget;
  }
  public String getTarget()  {
    return getFileTarget();
  }

 /******************************
  * 
  *  DynamicMBean Requirements *
  *                            *
  ******************************/
  
  private MBeanInfo dMBeanInfo = null;
  private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];
  private MBeanOperationInfo[] dOperations = null;

  private String dClassName = this.getClass().getName();
  private String dDescription = "File Config Mbean.";
  
  /**
   * dOperations is still null here, which MBeanInfo treats as no operations.
   */
  private void buildDynamicMBeanInfo() {

    Constructor<?>[] constructors = this.getClass().getConstructors();
    dConstructors[0] = new MBeanConstructorInfo("Config(): Constructs a Config Mbean object",
                                                constructors[0]);
    dMBeanInfo = new MBeanInfo(dClassName,
                               dDescription,
                               xAttributes,
                               dConstructors,
                               dOperations,
                               new MBeanNotificationInfo[0]);
  }
  
  public MBeanInfo getMBeanInfo()  {
    return dMBeanInfo;
  }
}
