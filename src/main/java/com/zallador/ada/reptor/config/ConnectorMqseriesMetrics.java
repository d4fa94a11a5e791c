/*
 * Collects MQSeries connection metrics (configured host and port, running counters, last-event
 * timestamps and the last exception text) and exposes them over JMX as read-only String
 * attributes, together with start, stop and drain requests. Connector code bumps counters with the
 * inc methods and records times with the setters. JMX reads go through the String getters, which
 * turn counts into decimal text and unset dates into NOTSET. start, stop and drain only raise
 * flags after checking the inherited State; the obtain methods read those flags and the reset
 * methods clear them. The management interface is built once in the constructor and returned
 * unchanged by getMBeanInfo.
 */
package com.zallador.ada.reptor.config;

import com.zallador.ada.reptor.jmx.JMXAddOperations;
import com.zallador.ada.reptor.jmx.JMXStartStopInterface;

import java.lang.reflect.Constructor;
import java.util.Date;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

/** IBM MQSeries MBean. */

public class ConnectorMqseriesMetrics extends BaseMetricsConfig implements DynamicMBean, JMXStartStopInterface
{
    public static final String CLASS = "ConnectorMqseriesMetrics.";
    /**
     * Placeholder text for the host and port until they are set, and for any timestamp that is
     * still null.
     */
    public static final String NOTSET = "Value not Set";
    public static final boolean ENABLEDRAIN = false;

    //Connections Source
    public String MqsCfgHost = NOTSET;
    public String MqsCfgPort = NOTSET;
    /**
     * Running totals. They only grow through the inc methods and go back to zero only through
     * reset.
     */
    public long   MqsNumRcvs = 0;
    public long   MqsNumMsgs = 0;
    public long   MqsNumBytesReceived = 0;
    public long   MqsNumBytesSent = 0;
    public long   MqsNumCommits = 0;
    public long   MqsNumRollbacks = 0;
    public long   MqsNumExceptions = 0;
    public long   MqsNumSends = 0;
    /**
     * Null means the event has not happened yet or was cleared by reset. The getters report that
     * as NOTSET.
     */
    public Date   MqsTimeStart = null;
    public Date   MqsTimeReceive = null;
    public Date   MqsTimeCommit = null;
    public Date   MqsTimeRollback = null;
    public Date   MqsTimeShutdown = null;
    public Date   MqsTimeException = null;
    public Date   MqsTimeSend = null;
    public String MqsLastException = null;
    /**
     * Request flags raised by start, stop and drain. Each stays true until its reset method clears
     * it, so every obtain call sees the same request until then.
     */
    public boolean OperationStart = false;
    public boolean OperationStop = false;
    public boolean OperationDrain = false;

    /**
     * Shared by all instances. Every attribute, counters and dates included, is declared as
     * java.lang.String and read-only (readable true, writable false), which matches the
     * String-returning getters.
     */
    private static MBeanAttributeInfo[] xAttributes = {
        new MBeanAttributeInfo("MqsCfgHost", "java.lang.String", "MQSeries Host.             ", true, false, false),
        new MBeanAttributeInfo("MqsCfgPort", "java.lang.String", "MQSeries Port.             ", true, false, false),
        new MBeanAttributeInfo("MqsNumRcvs", "java.lang.String", "Number of Receives.        ", true, false, false),
        new MBeanAttributeInfo("MqsNumMsgs", "java.lang.String", "Number of Messages.        ", true, false, false),
        new MBeanAttributeInfo("MqsNumBytesReceived", "java.lang.String", "Number of Bytes Received.  ", true, false, false),
        new MBeanAttributeInfo("MqsNumBytesSent", "java.lang.String", "Number of Bytes Sent.      ", true, false, false),
        new MBeanAttributeInfo("MqsNumCommits", "java.lang.String", "Number of Commits.         ", true, false, false),
        new MBeanAttributeInfo("MqsNumRollbacks", "java.lang.String", "Number of Rollbacks.       ", true, false, false),
        new MBeanAttributeInfo("MqsNumExceptions", "java.lang.String", "Number of Exceptions.      ", true, false, false),
        new MBeanAttributeInfo("MqsNumSends", "java.lang.String", "Number of Sends.           ", true, false, false),
        new MBeanAttributeInfo("MqsTimeStart", "java.lang.String", "Source Start Time.         ", true, false, false),
        new MBeanAttributeInfo("MqsTimeReceive", "java.lang.String", "Source Last Receive Time.  ", true, false, false),
        new MBeanAttributeInfo("MqsTimeCommit", "java.lang.String", "Source Last Commit Time.   ", true, false, false),
        new MBeanAttributeInfo("MqsTimeRollback", "java.lang.String", "Source Last Rollback Time. ", true, false, false),
        new MBeanAttributeInfo("MqsTimeShutdown", "java.lang.String", "Source Shutdown Time.      ", true, false, false),
        new MBeanAttributeInfo("MqsTimeException", "java.lang.String", "Source Last Exception Time.", true, false, false),
        new MBeanAttributeInfo("MqsTimeSend", "java.lang.String", "Source Last Send Time.     ", true, false, false),
        new MBeanAttributeInfo("MqsLastException", "java.lang.String", "Source Last Exception.     ", true, false, false),
        new MBeanAttributeInfo("State", "java.lang.String", "Source Current State.      ", true, false, false),
        new MBeanAttributeInfo("TransactionInfo", "java.lang.String", "Last Transaction Info.     ", true, false, false),
    };

    public ConnectorMqseriesMetrics()
    {
        super();
        // Runs after the instance field initializers, so dConstructors is already a one-element
        // array and dClassName already holds the runtime class name.
        this.buildDynamicMBeanInfo();
    } // ConnectorMqseriesMetrics

    //Connections Source
    public String getMqsCfgHost() {return MqsCfgHost;}
    public void   setMqsCfgHost(String value) {MqsCfgHost = value;}
    public String getMqsCfgPort() {return MqsCfgPort;}
    public void   setMqsCfgPort(String value) {MqsCfgPort = value;}
    public String getMqsLastException() {return MqsLastException;}
    public void   setMqsLastException(String value) {MqsLastException = value;}

    /**
     * Counters are reported as decimal text; for example, 42 receives gives "42".
     */
    public String getMqsNumRcvs() {return Long.toString(MqsNumRcvs);}
    public void   incMqsNumRcvs() {MqsNumRcvs += 1;}

    public String getMqsNumMsgs() {return Long.toString(MqsNumMsgs);}
    public void   incMqsNumMsgs() {MqsNumMsgs += 1;}

    public String getMqsNumBytesReceived() {return Long.toString(MqsNumBytesReceived);}
    /**
     * Adds the length as given. The int widens to long, so a negative len lowers the total.
     */
    public void   incMqsNumBytesReceived(int len) {MqsNumBytesReceived += len;}

    public String getMqsNumBytesSent() {return Long.toString(MqsNumBytesSent);}
    public void   incMqsNumBytesSent(int len) {MqsNumBytesSent += len;}

    public String getMqsNumCommits() {return Long.toString(MqsNumCommits);}
    public void   incMqsNumCommits() {MqsNumCommits += 1;}

    public String getMqsNumRollbacks() {return Long.toString(MqsNumRollbacks);}
    public void   incMqsNumRollbacks() {MqsNumRollbacks += 1;}

    public String getMqsNumExceptions() {return Long.toString(MqsNumExceptions);}
    public void   incMqsNumExceptions() {MqsNumExceptions += 1;}

    public String getMqsNumSends() {return Long.toString(MqsNumSends);}
    public void   incMqsNumSends() {MqsNumSends += 1;}

    /**
     * Returns NOTSET while null, otherwise the Date.toString form in the JVM default time zone.
     */
    public String getMqsTimeStart() {if (MqsTimeStart == null) return NOTSET; else return MqsTimeStart.toString();}
    public void   setMqsTimeStart(Date value) {MqsTimeStart = value;}

    public String getMqsTimeReceive() {if (MqsTimeReceive == null) return NOTSET; else return MqsTimeReceive.toString();}
    public void   setMqsTimeReceive(Date value) {MqsTimeReceive = value;}

    public String getMqsTimeCommit() {if (MqsTimeCommit == null) return NOTSET; else return MqsTimeCommit.toString();}
    public void   setMqsTimeCommit(Date value) {MqsTimeCommit = value;}

    public String getMqsTimeRollback() {if (MqsTimeRollback == null) return NOTSET; else return MqsTimeRollback.toString();}
    public void   setMqsTimeRollback(Date value) {MqsTimeRollback = value;}

    public String getMqsTimeShutdown() {if (MqsTimeShutdown == null) return NOTSET; else return MqsTimeShutdown.toString();}
    public void   setMqsTimeShutdown(Date value) {MqsTimeShutdown = value;}

    public String getMqsTimeException() {if (MqsTimeException == null) return NOTSET; else return MqsTimeException.toString();}
    public void   setMqsTimeException(Date value) {MqsTimeException = value;}

    public String getMqsTimeSend() {if (MqsTimeSend == null) return NOTSET; else return MqsTimeSend.toString();}

    public void   setMqsTimeSend(Date value) {MqsTimeSend = value;}

    /**
     * Clears counters, last-event times and the last exception, but keeps MqsTimeStart, host, port
     * and the operation flags, so after a reset the start time is still reported. The returned
     * string is the reply the JMX caller sees.
     */
    public String reset() {
        MqsNumRcvs = 0;
        MqsNumMsgs = 0;
        MqsNumBytesReceived = 0;
        MqsNumBytesSent = 0;
        MqsNumCommits = 0;
        MqsNumRollbacks = 0;
        MqsNumExceptions = 0;
        MqsNumSends = 0;
        MqsTimeReceive = null;
        MqsTimeCommit = null;
        MqsTimeRollback = null;
        MqsTimeShutdown = null;
        MqsTimeException = null;
        MqsTimeSend = null;
        MqsLastException = null;
        return "MQSeries Metrics Reset";
    } // reset

    @Override public boolean obtainOperationStart() { return OperationStart; }
    @Override public void    resetOperationStart() { OperationStart = false;}
    @Override
    public String start() throws Exception {
        // A start is accepted only from Created or Stopped; otherwise the flag is left as it was.
        // Both replies echo State, so a call made during Receive returns the not-allowed text
        // ending in Receive.
        if (State.equals("Created") || State.equals("Stopped")) {
            OperationStart = true;
            return "MQSeries Start Operation issued; Current State: " + State;
        }
        else {
            return "MQSeries Start Operation not allowed; Current State: " + State;
        }
    }

    @Override public boolean obtainOperationStop() { return OperationStop; }
    @Override public void    resetOperationStop() { OperationStop = false;}
    @Override
    public String stop() throws Exception {
        // Stop is accepted only from Retry, Receive or Processing. A repeated stop in one of these
        // states sets the already-true flag again and gets the same issued reply.
        if (State.equals("Retry") || State.equals("Receive") || State.equals("Processing") ) {
            OperationStop = true;
            return "MQSeries Stop Operation issued; Current State: " + State;
        }
        else {
            return "MQSeries Stop Operation not Allowed; Current State: " + State;
        }
    }

    public boolean obtainOperationDrain() { return OperationDrain; }
    public void    resetOperationDrain() { OperationDrain = false;}
    public String drain() throws Exception {
        // Each accepted call flips the flag, so two calls while Stopped first enable and then
        // disable draining. In any other state the flag keeps its value.
        if ( State.equals("Created") || State.equals("Stopped") ) {
            if (!OperationDrain) {
                OperationDrain = true;
                return "MQSeries Drain Operation Enabled for this Session; Current State: " + State;
            }
            else {
                OperationDrain = false;
                return "MQSeries Drain Operation Disabled for this Session; Current State: " + State;
            }
        }
        else {
            return "MQSeries Drain Operation Setting not Allowed; Current State: " + State;
        }
    }
    
    /******************************************************************************************************************************/

    private MBeanInfo dMBeanInfo = null;
    /**
     * Sized for exactly one entry, which buildDynamicMBeanInfo fills.
     */
    private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];
    private MBeanOperationInfo[] dOperations = null;
    private String dClassName = this.getClass().getName();
    private String dDescription = "IBM MQSeries Metrics.";

    /**
    * Build the private dMBeanInfo field, which represents the management interface
    * exposed by the DynamicMBean, that is, the set of attributes, constructors,
    * operations and notifications which are available.
    */
    private void buildDynamicMBeanInfo() {
        /* Constructors */
        Constructor<?> constructors[] = this.getClass().getConstructors();
        // getConstructors lists public constructors. For this class that is only the no-argument
        // one, so index 0 refers to it.
        dConstructors[0] = new MBeanConstructorInfo("Config(): Constructs a Config Mbean object", constructors[0]);

        /* Operations: Reset, Start, Stop */
        JMXAddOperations operationMan = new JMXAddOperations();
        // Each add call returns an array that is assigned to dOperations. The array returned by
        // addStop is the one passed to MBeanInfo.
        dOperations = operationMan.addReset("Reset Metrics");
        dOperations = operationMan.addStart("Start the MQSeries Source");
        dOperations = operationMan.addStop("Stop  the MQSeries Source");

        // Built with no notifications. Attribute values are not stored in it, so counter changes
        // need no rebuild.
        dMBeanInfo = new MBeanInfo(dClassName, dDescription, xAttributes, dConstructors, dOperations, new MBeanNotificationInfo[0]);
    } // buildDynamicMBeanInfo

    @Override
    public MBeanInfo getMBeanInfo() {
        // Returns the same instance built in the constructor on every call.
        return dMBeanInfo;
    } // getMBeanInfo

} // ConnectorMqseriesMetrics
