/*
 * Holds per-target operation counters and a parameter string, and describes them to JMX as a
 * dynamic MBean. Callers bump each counter through its inc method, the getters report counters as
 * decimal strings, and reset zeroes them. The constructor stores the parameter and then builds the
 * MBeanInfo once; getMBeanInfo only hands back that prebuilt description.
 */
package com.zallador.ada.reptor.config;

import java.lang.reflect.Constructor;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * MBean for XtsAdabas target 
 */
public class XtsAdabasMetricsConfig extends BaseMetricsConfig implements DynamicMBean
{
  public static final String CLASS = "XtsAdabasMetricsConfig.";
  public long   XtsAdabasNumRequests = 0L;
  public long   XtsAdabasNumCreates = 0L;
  public long   XtsAdabasNumInserts = 0L;
  public long   XtsAdabasNumUpdates = 0L;
  public long   XtsAdabasNumDeletes = 0L;
  public long   XtsAdabasNumDrops = 0L;
  public long   XtsAdabasNumPopulates = 0L;
  public long   XtsAdabasNumMessages = 0L;
  public String Parameter;
  
  /**
   * Static and shared by every instance; each attribute is read-only (readable, not writable, not
   * an is-getter) and typed String, matching getters that return Long.toString of a counter.
   */
  private static MBeanAttributeInfo[] xAttributes = new MBeanAttributeInfo[]{
    new MBeanAttributeInfo("Parameter", "java.lang.String", "XtsAdabas Parameter.", true, false, false),
    new MBeanAttributeInfo("XtsAdabasNumCreates", "java.lang.String", "Number of Creates.", true, false, false),
    new MBeanAttributeInfo("XtsAdabasNumInserts", "java.lang.String", "Number of Inserts.", true, false, false),
    new MBeanAttributeInfo("XtsAdabasNumUpdates", "java.lang.String", "Number of Updates.", true, false, false),
    new MBeanAttributeInfo("XtsAdabasNumDeletes", "java.lang.String", "Number of Deletes.", true, false, false),
    new MBeanAttributeInfo("XtsAdabasNumDrops", "java.lang.String", "Number of Drops.", true, false, false),
    new MBeanAttributeInfo("XtsAdabasNumPopulates", "java.lang.String", "Number of Populates.", true, false, false),
    new MBeanAttributeInfo("XtsAdabasNumMessages", "java.lang.String", "Number of Messages.", true, false, false),
  };

  
  /**
  * Constructor.
  * @param  sMbeanName   - Name of the Target (not used).
  * @param  sParameter   - Parameter of the Target.
  * */ 
  public XtsAdabasMetricsConfig(String sMbeanName, String sParameter)
  {
    Parameter = sParameter;
    // Instance field initializers, including the dConstructors and dOperations arrays declared
    // further down, run before this constructor body, so both arrays already exist when the info
    // is built here.
    buildDynamicMBeanInfo();
  }

  /**
   * Clears the seven counters listed in xAttributes but keeps Parameter; buildDynamicMBeanInfo
   * publishes this method as the parameterless reset ACTION operation.
   */
  public void reset()
  {
    XtsAdabasNumCreates = 0L;
    XtsAdabasNumInserts = 0L;
    XtsAdabasNumUpdates = 0L;
    XtsAdabasNumDeletes = 0L;
    XtsAdabasNumDrops = 0L;
    XtsAdabasNumPopulates = 0L;
    XtsAdabasNumMessages = 0L;
  }

  /**
   * Each getter turns its counter into a decimal string, e.g. a count of 42 comes back as "42",
   * which matches the String type declared in xAttributes.
   */
  public String getXtsAdabasNumCreates()
  {
    return Long.toString(XtsAdabasNumCreates);
  }

  public void incXtsAdabasNumCreates()
  {
    XtsAdabasNumCreates++;
  }
  
  public String getXtsAdabasNumInserts()
  {
    return Long.toString(XtsAdabasNumInserts);
  }

  public void incXtsAdabasNumInserts()
  {
    XtsAdabasNumInserts++;
  }
  
  public String getXtsAdabasNumUpdates()
  {
    return Long.toString(XtsAdabasNumUpdates);
  }

  public void incXtsAdabasNumUpdates()
  {
    XtsAdabasNumUpdates++;
  }
  
  public String getXtsAdabasNumDeletes()
  {
    return Long.toString(XtsAdabasNumDeletes);
  }

  public void incXtsAdabasNumDeletes()
  {
    XtsAdabasNumDeletes++;
  }
  
  public String getXtsAdabasNumDrops()
  {
    return Long.toString(XtsAdabasNumDrops);
  }

  public void incXtsAdabasNumDrops()
  {
    XtsAdabasNumDrops++;
  }
  
  public String getXtsAdabasNumPopulates()
  {
    return Long.toString(XtsAdabasNumPopulates);
  }

  public void incXtsAdabasNumPopulates()
  {
    XtsAdabasNumPopulates++;
  }
  
  public String getXtsAdabasNumMessages()
  {
    return Long.toString(XtsAdabasNumMessages);
  }

  public void incXtsAdabasNumMessages()
  {
    XtsAdabasNumMessages++;
  }

  /**
   * Stays null until buildDynamicMBeanInfo fills it in the constructor, and is never rebuilt
   * afterwards.
   */
  private MBeanInfo              dMBeanInfo = null;
  private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];
  private MBeanOperationInfo[]   dOperations = new MBeanOperationInfo[1];
  private String                 dClassName = this.getClass().getName();
  private String                 dDescription = "XtsAdabas Target Metrics.";

  private void buildDynamicMBeanInfo()
  {
    // This class declares one public constructor, so index 0 is the two-String constructor.
    Constructor[] constructors = this.getClass().getConstructors();
    dConstructors[0] = new MBeanConstructorInfo("Stats(): Constructs a Stats Mbean object", constructors[0]);
    // A null parameter array gives the reset operation no parameters.
    MBeanParameterInfo[] params = null; 
    dOperations[0] = new MBeanOperationInfo("reset", "reset(): reset counters", params, "void", MBeanOperationInfo.ACTION);
    // The empty notification array declares that this MBean emits no notifications.
    dMBeanInfo = new MBeanInfo(dClassName, dDescription, xAttributes, dConstructors, dOperations, new MBeanNotificationInfo[0]);

  }

  public MBeanInfo getMBeanInfo()
  {
    return dMBeanInfo;
  }

  /**
   * Get Parameter
   * @return - Parameter
   */
  public String getParameter()
  {
    return Parameter;
  }


  /**
   * Set Parameter
   * @param String - parameter
   */
  public void setParameter(String parameter)
  {
    // Replaces the value that getParameter returns from then on.
    Parameter = parameter;
  }  

}
