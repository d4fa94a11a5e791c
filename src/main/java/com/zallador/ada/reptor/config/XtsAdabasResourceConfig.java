package com.zallador.ada.reptor.config;

import java.lang.reflect.Constructor;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.naming.RefAddr;
import javax.naming.Reference;

/**
 * MBean for XTSAdabas target description
 */
public class XtsAdabasResourceConfig extends BaseResourceConfig implements DynamicMBean 
{
  /**
   * JMX description of an XtsAdabas target; its parameter map is derived from the configuration
   * object passed to the two-argument constructor.
   */
  public static final String CLASS = "XtsAdabasResourcesConfig."; 
  private String table = null; 
  private String xtsurl = null;  
  private HashMap<String,String> parameter = null;

  // Object holding the configuration data (e.g. a JNDI Reference)
  private Object obj;

  /**
   * All three attributes are read-only strings; "Parameter" is served by getParameter as a
   * comma-separated list.
   */
  private static MBeanAttributeInfo[] xAttributes = new MBeanAttributeInfo[] {
    new MBeanAttributeInfo("table",          "java.lang.String", "table",          true, false, false),
    new MBeanAttributeInfo("xtsurl",         "java.lang.String", "xtsurl",         true, false, false),
    new MBeanAttributeInfo("Parameter",      "java.lang.String", "Parameter",      true, false, false),
  };

  /**
   * Constructor.
   */
  public XtsAdabasResourceConfig()
  {
    // With no configuration object set, getParameterMap returns null.
    buildDynamicMBeanInfo();
  }

  public XtsAdabasResourceConfig(String cName, Object object)
  {
    super(cName); 
    obj = object;
    buildDynamicMBeanInfo();
  }

  /**
   * Get table (file)
   * @return - table
   */
  public String gettable()
  {
    return table;
  }


  /**
   * Set table (file)
   * @param String - table
   */
  public void settable(String table)
  {
    this.table = table;
  }  

  
  /**
   * Get XTS URL
   * @return - xtsurl
   */
  public String getxtsurl()
  {
    return xtsurl;
  }


  /**
   * Set XTS URL
   * @param String - xtsurl
   */
  public void setxtsurl(String xtsurl)
  {
    this.xtsurl = xtsurl;
  }  
  /** 
   * This method converts the JNDI Object Reference to a HashMap
   * @return HashMap<String, String>
   */
  public HashMap<String, String> getParameterMap()
  {
    // Built once on first call and cached afterwards; a null obj leaves the map null, and an obj
    // that is not a Reference yields an empty map.
    if(parameter == null && obj != null)
    {
      // Create HashMap on first request
      parameter = new HashMap<String, String>();
      // Object of javax.naming
      if(obj instanceof javax.naming.Reference)
      {
        Reference ref = (Reference)obj;
        for (Enumeration<?> addrs=ref.getAll(); addrs.hasMoreElements();)
        {
          RefAddr addr = (RefAddr) addrs.nextElement();
          String key   = addr.getType();
          // Each address content must be a String, otherwise this cast throws ClassCastException.
          String value = (String)addr.getContent();

          // Eliminate parameter from JNDI elements
          boolean ignore = false;
          // Keys that describe the JNDI resource itself rather than the target are left out; the
          // match is case-sensitive.
          String[] ignoreList = new String[] {"scope", "singleton", "description", "factory", "targetClass", "targetDirectory", "auth"};
          for (String s : ignoreList)
          {
            if(s.equals(key))
            {
              ignore = true;
              break;
            }
          }

          // Eliminate ignored parameters and put custom keys and values into a parameter HashMap
          if(ignore == false)
            parameter.put(key, value);
        }
      }
    }

    // Return parameter HashMap
    return parameter;
  }

  /**
   * Get Parameter from Parameter HashMap
   * @return - String
   */
  public String getParameter()
  {
    // Convert parameter HashMap into csv list
    StringBuffer sb = new StringBuffer();
    // Pairs come in HashMap iteration order, which is unspecified; e.g. {a=1, b=2} gives "a=1,
    // b=2" or "b=2, a=1", and an empty map gives "".
    HashMap<String, String> map = getParameterMap();
    if(map == null)
      return "";
    for(Map.Entry<String, String> entry : map.entrySet())
    {
      if(sb.length() != 0)
        sb.append(", ");

      sb.append(entry.getKey()).append("=").append(entry.getValue());
    }
    return sb.toString();
  }  

  /** The DynamicMBeanInfo Stuff 
   */
  private MBeanInfo              dMBeanInfo = null;
  private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];
  /**
   * MBeanInfo takes a null operations array as meaning no operations.
   */
  private MBeanOperationInfo[]   dOperations = null;
  private String                 dClassName = this.getClass().getName();
  private String                 dDescription = "XtsAdabas Target Config Mbean.";

  private void buildDynamicMBeanInfo()
  {
    Constructor[] constructors = this.getClass().getConstructors();
    dConstructors[0] = new MBeanConstructorInfo("Config(): Constructs a Config Mbean object", constructors[0]);
    dMBeanInfo = new MBeanInfo(dClassName, dDescription, xAttributes, dConstructors, dOperations, new MBeanNotificationInfo[0]);

  }

  /**
   * Returns the MBean description (attributes, constructors, operations)
   */
  public MBeanInfo getMBeanInfo()
  {
    return dMBeanInfo;
  }
}
