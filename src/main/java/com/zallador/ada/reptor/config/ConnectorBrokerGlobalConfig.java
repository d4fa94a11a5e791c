package com.zallador.ada.reptor.config;

import java.lang.reflect.Constructor;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

/**
 * This class supports the configuration needed to access the
 * global portion of the connector broker configuration.
 */
public class ConnectorBrokerGlobalConfig extends BaseResourceConfig
     implements DynamicMBean {

    public static final String CLASS = "ConnectorBrokerGlobalConfig.";

    /* Make the trace file and trace level static. */
    public static String EtbTraceFile = null;
    public static String EtbTraceLevel = "0";

    /* Define attributes as an array list. */
    private static MBeanAttributeInfo[] xAttributes = {
        new MBeanAttributeInfo("EtbTraceFile", "java.lang.String",
                "Trace File.       ", true, false, false),
        new MBeanAttributeInfo("EtbTraceLevel", "java.lang.String",
                "Trace Level.      ", true, false, false), };

    /**
     * NO-ARG Constructor.
     */
    public ConnectorBrokerGlobalConfig() {

        super();

        /* Build the MBean array for this class. */
        buildDynamicMBeanInfo();

    }

    /*
     * Define getters and setters for all the attributes.
     */
    /* Setters. */
    public void setEtbTraceFile(String $value) {
        // The field is static, so the value is shared by every instance and seen through
        // ConnectorBrokerConfig.getEtbTraceFile.
        EtbTraceFile = $value;
    }

    public String setEtbTraceLevel(String $value) {

        String sErr = null;
        // Only values that pass the numeric check replace the shared level; otherwise the error
        // text is returned and the previous level stays.
        sErr = isValueNumeric("EtbTraceLevel", $value, EtbTraceLevel);
        if (sErr == null) {
            EtbTraceLevel = $value;
        }
        return sErr;
    }

    /* Getters. */
    public String getEtbTraceFile() {
        return EtbTraceFile;
    }

    public String getEtbTraceLevel() {
        return EtbTraceLevel;
    }

    /* MBean metadata. */
    private MBeanInfo dMBeanInfo = null;
    private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];
    private MBeanOperationInfo[] dOperations = null;
    /**
     * Set by a field initializer that runs after super() and before the constructor body, so it is
     * ready when buildDynamicMBeanInfo runs.
     */
    private String dClassName = this.getClass().getName();
    private String dDescription = "EntireX Global Config Mbean.";

    /**
     * Utility method to create the required MBeanInfo objects.
     */
    private void buildDynamicMBeanInfo() {

        Constructor<?>[] constructors = this.getClass().getConstructors();
        // This class has only one public constructor, so index 0 is always the no-arg constructor.
        dConstructors[0] = new MBeanConstructorInfo("Config(): "
                + "Constructs a Config Mbean object", constructors[0]);

        dMBeanInfo = new MBeanInfo(dClassName, dDescription, xAttributes,
                dConstructors, dOperations, new MBeanNotificationInfo[0]);
    }


    @Override
    public MBeanInfo getMBeanInfo() {
        return dMBeanInfo;
    }

}
