/*
 * Holds the broker connector's settings as public String fields with preset defaults and publishes
 * them through JMX. A static attribute table plus the MBeanInfo built in each constructor describe
 * those settings, and BaseResourceFactory reads that info to print values. The validating setters
 * hand the new value to a BaseResourceConfig check and store it only when the check returns null;
 * otherwise the previous value stays. The trace file and trace level are not kept here but read
 * from ConnectorBrokerGlobalConfig's static fields. Setter and getter names must match attribute
 * names ignoring case, because BaseResourceFactory finds them as "set" plus the address type and
 * "get" plus the attribute name.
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

/**
 * This class defines the configuration needed to access the connector broker logic,
 * and serves as the DynamicMBean class to represent the connector broker configuration.
 */
public class ConnectorBrokerConfig extends
        BaseResourceConfig implements DynamicMBean,
        ConnectorCommonConfigInterface {

    public static final String CLASS = "ConnectorBrokerConfig.";
    /* Default preload values for the configuration. */
    public String EtbAutoStart = "false";
    /**
     * Values are kept exactly as stored and returned by the getters. printMetrics casts every
     * getter result to String, so these fields must stay String.
     */
    public String EtbId = "Localhost:1952";
    public String EtbServiceIn = "Art/Queue/In";
    public String EtbServiceOut = "Art/Queue/Out";
    public String EtbPreFetchCount = "0";
    /**
     * Starts as null, so the getter and the metrics line show null until a capture file is set.
     */
    public String EtbCaptureFile = null;
    public String EtbUserid = "Userid";
    public String EtbPassword = "Password";
    public String EtbToken = "Token";
    /**
     * Time values here and in EtbRetryInterval carry a trailing S. Their setters strip it only for
     * the numeric check and store the value with the S.
     */
    public String EtbWaittime = "5S";
    public String EtbCaptureMode = "false";
    public String EtbSecurity = "false";
    /**
     * Also the value kept when setEtbReceiveLength is given 0.
     */
    public String EtbReceiveLength = "32767";
    public String EtbRetryCount = "0";
    public String EtbRetryInterval = "60S";
    public String EtbCompression = "0";
    public String EtbDisplayRcvs = "false";
    public String EtbTarget = "Default";
    public String EtbSingleConversationMode = "false";

    /* Define an array to hold the attributes of the Config class. */
    private static MBeanAttributeInfo[] xAttributes = {
        new MBeanAttributeInfo("EtbAutoStart", "java.lang.String",
            "Start the Source at Startup.", true, false, false),
        new MBeanAttributeInfo("EtbId", "java.lang.String",
            "Broker Id.                  ", true, false, false),
        new MBeanAttributeInfo("EtbServiceIn", "java.lang.String",
            "Input  Class/Server/Service.", true, false, false),
        new MBeanAttributeInfo("EtbServiceOut", "java.lang.String",
            "Output Class/Server/Service.", true, false, false),
        new MBeanAttributeInfo("EtbPreFetchCount", "java.lang.String",
            "Prefetch Count.             ", true, false, false),
        new MBeanAttributeInfo("EtbTraceFile", "java.lang.String",
            "Trace File Location/Name.   ", true, false, false),
        new MBeanAttributeInfo("EtbCaptureFile", "java.lang.String",
            "Capture File Location/Name. ", true, false, false),
        new MBeanAttributeInfo("EtbUserid", "java.lang.String",
            "User id.                    ", true, false, false),
        new MBeanAttributeInfo("EtbPassword", "java.lang.String",
            "Password.                   ", true, false, false),
        new MBeanAttributeInfo("EtbToken", "java.lang.String",
            "Unique Restart Token.       ", true, false, false),
        new MBeanAttributeInfo("EtbWaittime", "java.lang.String",
            "Receive Wait Time.          ", true, true, false),
        new MBeanAttributeInfo("EtbTraceLevel", "java.lang.String",
            "Trace Level.                ", true, false, false),
        new MBeanAttributeInfo("EtbCaptureMode", "java.lang.String",
            "Capture Mode.               ", true, false, false),
        new MBeanAttributeInfo("EtbSecurity", "java.lang.String",
            "Security Option.            ", true, false, false),
        new MBeanAttributeInfo("EtbReceiveLength", "java.lang.String",
            "Receive Length.             ", true, false, false),
        new MBeanAttributeInfo("EtbRetryCount", "java.lang.String",
            "Retry Count.                ", true, false, false),
        new MBeanAttributeInfo("EtbRetryInterval", "java.lang.String",
            "Retry Wait Interval.        ", true, false, false),
        new MBeanAttributeInfo("EtbCompression", "java.lang.String",
            "Compression Level.          ", true, false, false),
        new MBeanAttributeInfo("EtbDisplayRcvs", "java.lang.String",
            "Display Received Messages.  ", true, true, false),
        new MBeanAttributeInfo("EtbTarget", "java.lang.String",
            "Target Name.                ", true, true, false),
        new MBeanAttributeInfo("EtbSingleConversationMode", "java.lang.String",
            "Single Conversation Mode.   ", true,
            false, false) };

    /**
     * NO-ARG Constructor.
     */
    public ConnectorBrokerConfig() {

        /* Build the MBean array for this class. */
        buildDynamicMBeanInfo();
    }

    /**
     * Basic Constructor.
     *
     * @param $name name of resource
     */
    public ConnectorBrokerConfig(String $name) {
        // Call BaseResourceConfig Constructor
        super($name);

        /* Build the MBean array for this class. */
        buildDynamicMBeanInfo();
    }

    /*
     * Define getters and setters for all the attributes.
     * The validating setters return an error text, or null when the
     * value was accepted. All values are kept as String.
     */
    public String setEtbAutoStart(String $value) {

        String sErr = null;
        // The check gets the attribute name, the new value and the current value. On null the
        // field is overwritten; on any other result the field is untouched and that text goes back
        // to the caller.
        sErr = isValueTF("EtbAutoStart", $value, EtbAutoStart);
        if (sErr == null) {
            EtbAutoStart = $value;
        }
        return sErr;
    }

    public void setEtbId(String $value) {
        // Surrounding whitespace is dropped, so " Localhost:1952 " is stored as "Localhost:1952".
        // A null value throws NullPointerException.
        EtbId = $value.trim();
    }

    public void setEtbServiceIn(String $value) {
        EtbServiceIn = $value;
    }

    public void setEtbServiceOut(String $value) {
        EtbServiceOut = $value;
    }

    public String setEtbPreFetchCount(String $value) {
        String sErr = null;

        sErr = isValueNumeric("EtbPreFetchCount", $value, EtbPreFetchCount);
        if (sErr == null) {
            EtbPreFetchCount = $value;
        }
        return sErr;
    }


    public void setEtbCaptureFile(String $value) {
        EtbCaptureFile = $value;
    }

    public void setEtbUserid(String $value) {
        EtbUserid = $value;
    }

    public void setEtbPassword(String $value) {
        // A value that StringFx recognises goes through StringFx.purify before it is stored; any
        // other value is stored unchanged.
        if (StringFx.isStringFx($value)) {
            $value = StringFx.purify($value);
        }
        EtbPassword = $value;
    }

    public void setEtbToken(String $value) {
        EtbToken = $value;
    }

    public String setEtbWaittime(String $value) {
        String sErr = null;
        // The numeric check below runs only if this first check returns null. An early return
        // keeps the old wait time.
        sErr = isValueEndS("EtbWaittime", $value, EtbWaittime);
        if (sErr != null) {
            return sErr;
        }
        // Drops the last character and checks the rest as a number. "10S" is checked as "10", but
        // "10S" is what gets stored.
        String stime = $value.substring(0, $value.length()-1);
        sErr = isValueNumeric("EtbWaittime", stime, EtbWaittime);
        if (sErr == null) {
            EtbWaittime = $value;
        }
        return sErr;
    }

    public String setEtbCaptureMode(String $value) {
        String sErr = null;
        sErr = isValueTF("EtbCaptureMode", $value, EtbCaptureMode);
        if (sErr == null) {
            EtbCaptureMode = $value;
        }
        return sErr;
    }

    public String setEtbSecurity(String $value) {
        String sErr = null;
        sErr = isValueTF("EtbSecurity", $value, EtbSecurity);
        if (sErr == null) {
            EtbSecurity = $value;
        }
        return sErr;
    }

    public String setEtbReceiveLength(String $value) {
        String sErr = null;
        sErr = isValueNumeric("EtbReceiveLength", $value, EtbReceiveLength);
        if (sErr == null) {
            // parseInt runs only after the numeric check has accepted the text.
            int iRlen = Integer.parseInt($value);
            // Zero is refused: "0" leaves EtbReceiveLength at its previous value (32767 by
            // default) and returns a warning instead of null.
            if (iRlen == 0) {
                sErr = "WARNING: Value of 0 for EtbReceiveLength with use default of: " + EtbReceiveLength;
                return sErr;
            }
            EtbReceiveLength = $value;
        }
        return sErr;
    }

    public String setEtbRetryCount(String $value) {
        String sErr = null;
        sErr = isValueNumeric("EtbRetryCount", $value, EtbRetryCount);
        if (sErr == null) {
            EtbRetryCount = $value;
        }
        return sErr;
    }

    public String setEtbRetryInterval(String $value) {
        String sErr = null;
        sErr = isValueEndS("EtbRetryInterval", $value, EtbRetryInterval);
        if (sErr != null) {
            return sErr;
        }
        // Same suffix handling as setEtbWaittime: "60S" is stored whole once "60" passes the
        // numeric check.
        String stime = $value.substring(0, $value.length()-1);
        sErr = isValueNumeric("EtbRetryInterval", stime, EtbRetryInterval);
        if (sErr == null) {
            EtbRetryInterval = $value;
        }
        return sErr;
    }

    public String setEtbCompression(String $value) {
        String sErr = null;
        sErr = isValueNumeric("EtbCompression", $value, EtbCompression);
        if (sErr == null) {
            EtbCompression = $value;
        }
        return sErr;
    }

    public String setEtbDisplayRcvs(String $value) {
        String sErr = null;
        sErr = isValueTF("EtbDisplayRcvs", $value, EtbDisplayRcvs);
        if (sErr == null) {
            EtbDisplayRcvs = $value;
        }
        return sErr;
    }

    public String setEtbTarget(String $value) {
        // Stores any value without a check and always returns this notice, so the result is never
        // null even when the value is taken.
        String sErr = "Target Set. Restart Required.";
        EtbTarget = $value;
        return sErr;
    }

    public String setEtbSingleConversationMode(String $value) {
        String sErr = null;
        sErr = isValueTF("EtbSingleConversationMode", $value, EtbSingleConversationMode);
        if (sErr == null) {
            EtbSingleConversationMode = $value;
        }
        return sErr;
    }

    /* Getters. */
    public String getEtbAutoStart() {
        return EtbAutoStart;
    }

    public String getEtbId() {
        return EtbId;
    }

    public String getEtbServiceIn() {
        return EtbServiceIn;
    }

    public String getEtbServiceOut() {
        return EtbServiceOut;
    }

    public String getEtbPreFetchCount() {
        return EtbPreFetchCount;
    }

    public String getEtbTraceFile() {
        String sTracefile = null;
        // No instance field backs this value. A fresh ConnectorBrokerGlobalConfig is built, and
        // its getter reads the static EtbTraceFile, so every broker config reports the same global
        // value.
        sTracefile = new ConnectorBrokerGlobalConfig().getEtbTraceFile();
        return sTracefile;
    }

    public String getEtbCaptureFile() {
        return EtbCaptureFile;
    }

    public String getEtbUserid() {
        return EtbUserid;
    }

    public String getEtbPassword() {
        return EtbPassword;
    }

    public String getEtbToken() {
        return EtbToken;
    }

    public String getEtbWaittime() {
        return EtbWaittime;
    }

    /**
     * The lower-case "l" differs from the attribute name EtbTraceLevel. printMetrics matches "get"
     * plus the name ignoring case, so this getter still supplies that attribute from the global
     * static.
     */
    public String getEtbTracelevel() {
        String sTraceLevel = null;
        sTraceLevel = new ConnectorBrokerGlobalConfig().getEtbTraceLevel();
        return sTraceLevel;
    }

    public String getEtbCaptureMode() {
        return EtbCaptureMode;
    }

    public String getEtbSecurity() {
        return EtbSecurity;
    }

    public String getEtbReceiveLength() {
        return EtbReceiveLength;
    }

    public String getEtbRetryCount() {
        return EtbRetryCount;
    }

    public String getEtbRetryInterval() {
        return EtbRetryInterval;
    }

    public String getEtbCompression() {
        return EtbCompression;
    }

    public String getEtbDisplayRcvs() {
        return EtbDisplayRcvs;
    }

    public String getEtbTarget() {
        return EtbTarget;
    }

    @Override
    public String getTarget() {
        return getEtbTarget();
    }

    public String getEtbSingleConversationMode() {
        return EtbSingleConversationMode;
    }

    /* MBean metadata. */
    private MBeanInfo dMBeanInfo = null;
    /**
     * Field initializers run before the constructor body calls buildDynamicMBeanInfo. That is why
     * this one-slot array and dClassName are ready even though they are declared below the
     * constructors.
     */
    private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];
    private MBeanOperationInfo[] dOperations = null;
    /**
     * Uses the runtime class, so a subclass reports its own name.
     */
    private String dClassName = this.getClass().getName();
    private String dDescription = "EntireX Config Mbean.";

    /**
     * Utility method to create the required MBeanInfo objects.
     */
    private void buildDynamicMBeanInfo() {

        // getConstructors returns both public constructors in no set order. Only the first entry
        // is used, so the description may refer to either one.
        Constructor<?>[] constructors = this.getClass().getConstructors();
        dConstructors[0] = new MBeanConstructorInfo("Config(): "
                + "Constructs a Config Mbean object", constructors[0]);

        // Built once per instance from the static table. Only EtbWaittime, EtbDisplayRcvs and
        // EtbTarget are marked writable; every attribute is marked readable.
        dMBeanInfo = new MBeanInfo(dClassName, dDescription, xAttributes,
                dConstructors, dOperations, new MBeanNotificationInfo[0]);
    }


    @Override
    public MBeanInfo getMBeanInfo() {
        // Returns the info built at construction. printMetrics walks its attributes to pick which
        // getters to call.
        return dMBeanInfo;
    }

}
