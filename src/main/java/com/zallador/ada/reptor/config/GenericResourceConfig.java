/*
 * Holds one named resource's settings, taken from a JNDI Reference, and publishes them as a
 * read-only dynamic MBean. The factory passes in the looked-up object, and getParameterMap copies
 * that Reference's address entries into a map on its first call, skipping a fixed set of reserved
 * keys. getParameter then joins the map into one display string. Both constructors build the MBean
 * metadata once, after the field initializers have created the constructor-info array it fills.
 */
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

public class GenericResourceConfig extends BaseResourceConfig implements DynamicMBean {

    public final static String CLASS = "GenericResourceConfig.";


    private String targetClass = null;
    private String targetDirectory = null;
    /**
     * Stays null until getParameterMap runs with a non-null obj; after that the same map is
     * returned on every call and is never rebuilt.
     */
    private HashMap<String,String> parameter = null;
    /**
     * Source object handed in by the factory; only getParameterMap reads it, and the no-arg
     * constructor leaves it null.
     */
    private Object obj;

    public GenericResourceConfig() { buildDynamicMBeanInfo(); };
    public GenericResourceConfig(String name, Object object) {
        super(name);
        obj = object;
        buildDynamicMBeanInfo();
    };


    public String getTargetClass() { return this.targetClass; }
    public void setTargetClass(String targetClass) { this.targetClass = targetClass; }

    public String getTargetDirectory() { return this.targetDirectory; }
    public void setTargetDirectory(String targetDirectory) { this.targetDirectory = targetDirectory; }

    /**
     * Returns null when obj is null, and an empty map when obj is not a Reference. A RefAddr type
     * seen twice keeps the later value, and content that is not a String makes the cast throw
     * ClassCastException.
     */
    public HashMap<String,String> getParameterMap() {
        if ((parameter==null) && (obj!=null)) {
            parameter = new HashMap<String,String>();
            if(obj instanceof Reference) {
                Reference ref = (Reference) obj;
                Enumeration<?> addrs = ref.getAll();
                while(addrs.hasMoreElements()) {
                    RefAddr addr = (RefAddr) addrs.nextElement();
                    String key = addr.getType();
                    String value = (String)addr.getContent();
                    boolean ignore = false;
                    // Keys in this list are dropped, so an address typed "auth" is skipped while
                    // one typed "url" would be stored.
                    String ignoreList[] = { "scope", "singleton", "description", "factory", "targetClass", "targetDirectory","auth" };
                    for(String s: ignoreList) {
                        if(s.equals(key)) { ignore = true; break; }
                    }
                    if(!ignore) { parameter.put(key, value); }
                }
            }
        }
        return parameter;
    }

    /**
     * Joins entries as key=value with ", " between them, so a map of a->1 and b->2 gives "a=1,
     * b=2" in HashMap iteration order. An empty map gives "", and a null map (obj null) makes the
     * loop throw NullPointerException.
     */
    public String getParameter() {
        StringBuffer sb = new StringBuffer();
        for(Map.Entry<String, String> entry: getParameterMap().entrySet()) {
            if(sb.length()!=0) { sb.append(", "); }
            sb.append(entry.getKey()).append("=").append(entry.getValue());
        }
        return sb.toString();
    }





    /* DynamicMBean */
    private MBeanInfo dMBeanInfo = null;
    private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];
    private MBeanOperationInfo[] dOperations = null;
    /**
     * Shared by all instances; each attribute is a readable, non-writable String that is not an
     * "is" getter.
     */
    static private MBeanAttributeInfo[] xAttributes = {
        new MBeanAttributeInfo("TargetClass", "java.lang.String", "Target Class", true, false, false),
        new MBeanAttributeInfo("TargetDirectory", "java.lang.String", "Target Directory", true, false, false),
        new MBeanAttributeInfo("Parameter", "java.lang.String", "Parameter", true, false, false),
    };
    /**
     * Uses the runtime class, so a subclass reports its own name in the MBeanInfo.
     */
    private String dClassName = getClass().getName();
    private String dDescription = "Generic Target Config Mbean.";

    /**
     * Describes whichever public constructor reflection lists first, and getConstructors returns
     * them in no fixed order. The null operations array is treated by MBeanInfo as empty.
     */
    private void buildDynamicMBeanInfo() {
        Constructor<?>[] constructors = this.getClass().getConstructors();
        dConstructors[0] = new MBeanConstructorInfo(
            "Config(): Constructs a Config Mbean object", constructors[0]
        );
        dMBeanInfo = new MBeanInfo(
            dClassName, dDescription, xAttributes, dConstructors, dOperations,
            new MBeanNotificationInfo[0]
        );
    }

    @Override
    public MBeanInfo getMBeanInfo() {
      return dMBeanInfo;
    }




}
