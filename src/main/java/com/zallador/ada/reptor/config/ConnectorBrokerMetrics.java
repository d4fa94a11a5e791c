/*
 * Collects counters, last-event timestamps and identity text for a broker connector and publishes
 * them to JMX as a DynamicMBean whose metadata is built once in the constructor. Every listed
 * attribute is read-only and typed as a string: counters are held as longs and turned into decimal
 * text by their getters, and unset dates and exception types read as NOTSET. The start, stop and
 * drain operations only check the inherited State text and raise a flag, which is read through its
 * obtain method and cleared through its reset method.
 */
package com.zallador.ada.reptor.config;

import com.zallador.ada.reptor.jmx.JMXAddOperations;
import com.zallador.ada.reptor.jmx.JMXStartStopInterface;

import java.lang.reflect.Constructor;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

/* Metrics for Connectors */

public class ConnectorBrokerMetrics extends BaseMetricsConfig
  implements DynamicMBean, JMXStartStopInterface{
  public static final String
    CLASS = "ConnectorBrokerMetrics.";
  /**
   * Returned by the date and exception-type getters in place of null, so a JMX reader gets text
   * rather than null for those attributes.
   */
  public static final String NOTSET = "Value not Set";
  public static final boolean ENABLEDRAIN = false;
  /**
   * Identity strings returned as stored; unlike the date getters, getBrkId and getBrkInfo pass
   * null through unchanged.
   */
  public String                 BrkId             = null;
  public String                 BrkInfo             = null;
  public long                   BrkNumUows          = 0;
  public long                   BrkNumRcvs          = 0;
  /**
   * Latency buckets filled by incBrkNumRcvsTime; each call to it lands in exactly one of these
   * five, so their sum rises by one per call.
   */
  public long                   BrkNumMsgsLt10Ms    = 0;
  public long                   BrkNumMsgsLt50Ms    = 0;
  public long                   BrkNumMsgsLt100Ms   = 0;
  public long                   BrkNumMsgsLt999Ms   = 0;
  public long                   BrkNumMsgsMt001Sec  = 0;
  public long                   BrkNumMsgs          = 0;
  public long                   BrkNumBytesReceived = 0;
  public long                   BrkNumBytesSent     = 0;
  public long                   BrkNumCommits       = 0;
  public long                   BrkNumRollbacks     = 0;
  public long                   BrkNumSends         = 0;
  /**
   * Event timestamps; null until a setter stores a date, and read back as Date.toString() text.
   */
  public java.util.Date         BrkTimeStart        = null;
  public java.util.Date         BrkTimeReceive      = null;
  public java.util.Date         BrkTimeCommit       = null;
  public java.util.Date         BrkTimeRollback     = null;
  public java.util.Date         BrkTimeShutdown     = null;
  public java.util.Date         BrkTimeSend         = null;
  public long                   BrkExceptionNum     = 0;
  public java.util.Date         BrkExceptionTime    = null;
  public String                 BrkExceptionType    = null;
  public long                   BrkNumPrefetchMax   = 0;
  /**
   * Request flags raised by start, stop and drain and read back through the obtain methods; this
   * class only sets and clears them and acts on them no further.
   */
  public boolean OperationStart = false;
  public boolean OperationStop = false;
  public boolean OperationDrain = false;

  /**
   * JMX attribute list: every entry is readable, not writable and not boolean-style, declared as
   * java.lang.String to match the getters' return type. State and TransactionInfo come from
   * members not declared in this class.
   */
  private static MBeanAttributeInfo[] xAttributes =
    new MBeanAttributeInfo[] {                                                             
      new MBeanAttributeInfo("BrkId",              "java.lang.String", "Broker Id.                  ", true, false, false), 
      new MBeanAttributeInfo("BrkInfo",            "java.lang.String", "Broker Info.                ", true, false, false), 
      new MBeanAttributeInfo("BrkNumUows",         "java.lang.String", "Number of UOWs.             ", true, false, false), 
      new MBeanAttributeInfo("BrkNumRcvs",         "java.lang.String", "Number of Receives.         ", true, false, false), 
      new MBeanAttributeInfo("BrkNumMsgs",         "java.lang.String", "Number of Messages.         ", true, false, false), 
      new MBeanAttributeInfo("BrkNumMsgsLt10Ms",   "java.lang.String", "Number of Receives < 10Ms.  ", true, false, false), 
      new MBeanAttributeInfo("BrkNumMsgsLt50Ms",   "java.lang.String", "Number of Receives < 50Ms.  ", true, false, false), 
      new MBeanAttributeInfo("BrkNumMsgsLt100Ms",  "java.lang.String", "Number of Receives < 100Ms. ", true, false, false), 
      new MBeanAttributeInfo("BrkNumMsgsLt999Ms",  "java.lang.String", "Number of Receives < 999Ms. ", true, false, false), 
      new MBeanAttributeInfo("BrkNumMsgsMt001Sec", "java.lang.String", "Number of Receives > 001Sec.", true, false, false), 
      new MBeanAttributeInfo("BrkNumBytesReceived","java.lang.String", "Number of Bytes Received.   ", true, false, false), 
      new MBeanAttributeInfo("BrkNumBytesSent",    "java.lang.String", "Number of Bytes Sent.       ", true, false, false), 
      new MBeanAttributeInfo("BrkNumCommits",      "java.lang.String", "Number of Commits.          ", true, false, false), 
      new MBeanAttributeInfo("BrkNumRollbacks",    "java.lang.String", "Number of Rollbacks.        ", true, false, false), 
      new MBeanAttributeInfo("BrkNumSends",        "java.lang.String", "Number of Sends.            ", true, false, false), 
      new MBeanAttributeInfo("BrkNumPrefetchMax",  "java.lang.String", "Maximum Prefetched Messages.", true, false, false), 
      new MBeanAttributeInfo("BrkTimeStart",       "java.lang.String", "Source Start Time.          ", true, false, false), 
      new MBeanAttributeInfo("BrkTimeReceive",     "java.lang.String", "Source Last Receive Time.   ", true, false, false), 
      new MBeanAttributeInfo("BrkTimeCommit",      "java.lang.String", "Source Last Commit Time.    ", true, false, false), 
      new MBeanAttributeInfo("BrkTimeRollback",    "java.lang.String", "Source Last Rollback Time.  ", true, false, false), 
      new MBeanAttributeInfo("BrkTimeShutdown",    "java.lang.String", "Source Shutdown Time.       ", true, false, false), 
      new MBeanAttributeInfo("BrkTimeSend",        "java.lang.String", "Source Last Send Time.      ", true, false, false), 
      new MBeanAttributeInfo("BrkExceptionNum",    "java.lang.String", "Number of Exceptions.       ", true, false, false), 
      new MBeanAttributeInfo("BrkExceptionTime",   "java.lang.String", "Source Last Exception Time. ", true, false, false), 
      new MBeanAttributeInfo("BrkExceptionType",   "java.lang.String", "Source Last Exception.      ", true, false, false), 
      new MBeanAttributeInfo("State"               ,"java.lang.String", "Source Current State.       ", true, false, false), 
      new MBeanAttributeInfo("TransactionInfo"     ,"java.lang.String", "Last Transaction Info.      ", true, false, false), 
  };
  /**
   * Builds the MBeanInfo at construction so getMBeanInfo only returns it; the private fields it
   * fills are already initialised because field initialisers run before the constructor body, even
   * though they are declared further down.
   */
  public ConnectorBrokerMetrics() {
    buildDynamicMBeanInfo();
  }

  public String getBrkId()  {
    return BrkId;
  }
  public void setBrkId(String value)  {
    BrkId = value;
  }
  public String getBrkInfo()  {
    return  BrkInfo;
  }
  public void setBrkInfo(String value)  {
    BrkInfo = value;
  }
  public String getBrkExceptionType()  {
    if (BrkExceptionType == null)
      return NOTSET;
    return BrkExceptionType;
  }
  public void setBrkExceptionType(String value)  {
    BrkExceptionType = value;
  }
  public String getBrkNumRcvs()  {
    return  Long.toString(BrkNumRcvs);
  }
  public void incBrkNumRcvs()  {
    BrkNumRcvs++;
  }
  /* Increment the received time counters */
  public void incBrkNumRcvsTime(long ms) {
    // Picks one bucket by upper bound, testing from the smallest: 75 ms fails < 10 and < 50,
    // passes < 100 and counts in BrkNumMsgsLt100Ms; 1000 ms fails every test and counts as over a
    // second. A negative value counts as under 10 ms. Only the bucket moves; BrkNumRcvs is raised
    // separately by incBrkNumRcvs.
    if (ms < 10)
      incBrkNumMsgsLt10Ms();
    else if (ms < 50)
      incBrkNumMsgsLt50Ms();
    else if (ms < 100)
      incBrkNumMsgsLt100Ms();
    else if (ms < 1000)
      incBrkNumMsgsLt999Ms();
    else
      incBrkNumMsgsMt001Sec();
    
  }
  public String getBrkNumMsgsLt10Ms()  {
    return  Long.toString(BrkNumMsgsLt10Ms);
  }
  public void incBrkNumMsgsLt10Ms()  {
    BrkNumMsgsLt10Ms++;
  }
  public String getBrkNumMsgsLt50Ms()  {
    return  Long.toString(BrkNumMsgsLt50Ms);
  }
  public void incBrkNumMsgsLt50Ms()  {
    BrkNumMsgsLt50Ms++;
  }
  public String getBrkNumMsgsLt100Ms()  {
    return  Long.toString(BrkNumMsgsLt100Ms);
  }
  public void incBrkNumMsgsLt100Ms()  {
    BrkNumMsgsLt100Ms++;
  }
  public String getBrkNumMsgsLt999Ms()  {
    return  Long.toString(BrkNumMsgsLt999Ms);
  }
  public void incBrkNumMsgsLt999Ms()  {
    BrkNumMsgsLt999Ms++;
  }
  public String getBrkNumMsgsMt001Sec()  {
    return  Long.toString(BrkNumMsgsMt001Sec);
  }
  public void incBrkNumMsgsMt001Sec()  {
    BrkNumMsgsMt001Sec++;
  }

  public String getBrkNumUows()  {
    return  Long.toString(BrkNumUows);
  }
  public void incBrkNumUows()  {
    BrkNumUows++;
  }
  public String getBrkNumMsgs()  {
    return  Long.toString(BrkNumMsgs);
  } 
  public void incBrkNumMsgs()  {
    BrkNumMsgs++;
  }
  public String getBrkNumBytesReceived()  {
    return  Long.toString(BrkNumBytesReceived);
  } 
  /**
   * Adds the int length to a long running total, so the sum can grow past the int range;
   * incBrkNumBytesSent works the same way.
   */
  public void incBrkNumBytesReceived(int len)  {
    BrkNumBytesReceived += len;
  }
  public String getBrkNumBytesSent()  {
    return  Long.toString(BrkNumBytesSent);
  } 
  public void incBrkNumBytesSent(int len)  {
    BrkNumBytesSent += len;
  }
  public String getBrkNumCommits()  {
    return  Long.toString(BrkNumCommits);
  }
  public void incBrkNumCommits()  {
    BrkNumCommits++;
  }
  public String getBrkNumRollbacks()  {
    return  Long.toString(BrkNumRollbacks);
  }
  public void incBrkNumRollbacks()  {
    BrkNumRollbacks++;
  }
  public String getBrkExceptionNum()  {
    return  Long.toString(BrkExceptionNum);
  }
  public void incBrkExceptionNum()  {
    BrkExceptionNum++;
  }
  public String getBrkNumSends()  {
    return  Long.toString(BrkNumSends);
  }  
  public void incBrkNumSends()  {
    BrkNumSends++;
  }
  public String getBrkNumPrefetchMax()  {
    return  Long.toString(BrkNumPrefetchMax);
  }  
  /**
   * Stores the value given rather than comparing with the current one, so the caller decides
   * whether it is a maximum; the int widens to long.
   */
  public void setBrkNumPrefetchMax(int value)  {
    BrkNumPrefetchMax = value;
  }
  /**
   * Date getters share one pattern: NOTSET while null, otherwise the Date's default toString form.
   */
  public String getBrkTimeStart()  {
    if (BrkTimeStart == null )
      return NOTSET;
    return BrkTimeStart.toString();
  }  
  public void setBrkTimeStart(java.util.Date value)  {
    BrkTimeStart = value;
  }
  public String getBrkTimeReceive()  {
    if (BrkTimeReceive == null )
      return NOTSET;
    return BrkTimeReceive.toString();
  }  
  public void setBrkTimeReceive(java.util.Date value)  {
    BrkTimeReceive = value;
  }
  public String getBrkTimeCommit()  {
    if (BrkTimeCommit == null )
      return NOTSET;
    return BrkTimeCommit.toString();
  }  
  public void setBrkTimeCommit(java.util.Date value)  {
    BrkTimeCommit = value;
  }
  public String getBrkTimeRollback()  {
    if (BrkTimeRollback == null )
      return NOTSET;
    return BrkTimeRollback.toString();
  }  
  public void setBrkTimeRollback(java.util.Date value)  {
    BrkTimeRollback = value;
  }
  public String getBrkTimeShutdown()  {
    if (BrkTimeShutdown == null )
      return NOTSET;
    return BrkTimeShutdown.toString();
  }  
  public void setBrkTimeShutdown(java.util.Date value)  {
    BrkTimeShutdown = value;
  }
  public String getBrkExceptionTime()  {
    if (BrkExceptionTime == null )
      return NOTSET;
    return BrkExceptionTime.toString();
  }  
  public void setBrkExceptionTime(java.util.Date value)  {
    BrkExceptionTime = value;
  }
  public String getBrkTimeSend()  {
    if (BrkTimeSend == null )
      return NOTSET;
    return BrkTimeSend.toString();
  }  
  public void setBrkTimeSend(java.util.Date value)  {
    BrkTimeSend = value;
  }
  /**
   * Zeroes every counter and clears the event timestamps and exception type, but keeps BrkId,
   * BrkInfo and BrkTimeStart, so a reset source still reports when it started; the returned text
   * tells the caller the reset was done.
   */
  public String reset() {
    BrkNumUows = 0;
    BrkNumRcvs = 0;
    BrkNumRcvs = 0;
    BrkNumMsgsLt10Ms = 0;
    BrkNumMsgsLt50Ms = 0;
    BrkNumMsgsLt100Ms = 0;
    BrkNumMsgsLt999Ms = 0;
    BrkNumMsgsMt001Sec = 0;
    BrkNumMsgs = 0;
    BrkNumBytesReceived = 0;
    BrkNumBytesSent = 0;
    BrkNumCommits = 0;
    BrkNumRollbacks = 0;
    BrkExceptionNum = 0;
    BrkNumSends = 0;
    BrkTimeReceive = null;
    BrkTimeCommit = null;
    BrkTimeRollback = null;
    BrkTimeShutdown = null;
    BrkExceptionTime = null;
    BrkTimeSend = null;
    BrkExceptionType = null;
    BrkNumPrefetchMax = 0;
    return( "Broker Metrics Reset");
  }
  
  /**
   * Reads the flag without clearing it; it stays true until resetOperationStart is called, so the
   * reader has to clear it to avoid acting on one request twice.
   */
  public boolean obtainOperationStart()  {
    return OperationStart;
  }
  public void resetOperationStart() {
    OperationStart = false;
  }
  
  /**
   * Allowed only from Created or Stopped; a repeat call while still in those states just sets the
   * flag again. State must not be null here or equals throws, and both replies carry the current
   * state.
   */
  public String start() throws  Exception  {
    if (State.equals("Created")  || State.equals("Stopped")  ){
      OperationStart = true;
      return ("Broker Start Operation issued; Current State: " + State);
    }
    return ("Broker Start Operation not allowed; Current State: " + State);
  }
  public boolean obtainOperationStop()  {
    return OperationStop;
  }
  public void resetOperationStop() {
    OperationStop = false;
  }
  
  /**
   * Allowed only while the state is Retry, Receive or Processing; in any other state the flag is
   * left unchanged and a refusal message comes back.
   */
  public String stop() throws  Exception  {
    if (State.equals("Retry")  || State.equals("Receive")  || State.equals("Processing")  ){
      OperationStop = true;
      return ("Broker Stop Operation issued; Current State: " + State);
    }
    return ("Broker Stop Operation not Allowed; Current State: " + State);
  }
  public boolean obtainOperationDrain()  {
    return OperationDrain;
  }
  public void resetOperationDrain() {
    OperationDrain = false;
  }
  
  /**
   * Toggles rather than sets: from Created or Stopped the first call enables drain and the next
   * disables it, each reply saying which way it went; other states leave the flag alone.
   */
  public String drain() throws  Exception  {
    if (State.equals("Created") || State.equals("Stopped")){
      if (!OperationDrain) {
        OperationDrain = true;
        return ("Broker Drain Operation Enabled for this Session; Current State: " + State);
      }
      else {
        OperationDrain = false;
        return ("Broker Drain Operation Disabled for this Session; Current State: " + State);
    
      }
    }
    else {
      return ("Broker Drain Operation Setting not Allowed; Current State: " + State);
    }
  }
  
  
  
  
  /**
   * MBean metadata filled by buildDynamicMBeanInfo; dConstructors has room for exactly one entry.
   */
  private MBeanInfo dMBeanInfo = null;
  private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];
  private MBeanOperationInfo[] dOperations = null;

  /**
   * getClass() gives the runtime class, so a subclass is reported under its own name.
   */
  private String dClassName = this.getClass().getName();
  private String dDescription = "EntireX Broker Metrics.";
  
  private void buildDynamicMBeanInfo() {

    // This class declares one public constructor, so index 0 is that constructor.
    Constructor<?>[] constructors = this.getClass().getConstructors();
    dConstructors[0] = new MBeanConstructorInfo("Stats(): Constructs a Broker Metrics object",
                                                constructors[0]);

                                                
    // Each add call returns an array, and only the one from the last call, addStop, is kept in
    // dOperations and published; drain gets no operation entry here.
    JMXAddOperations operationMan = new JMXAddOperations();
    dOperations = operationMan.addReset("Reset Metrics");
    dOperations = operationMan.addStart("Start the Broker Source");
    dOperations = operationMan.addStop("Stop  the Broker Source");

    // The class emits no notifications, so an empty notification array is passed.
    dMBeanInfo = new MBeanInfo(dClassName,
                               dDescription,
                               xAttributes,
                               dConstructors,
                               dOperations,
                               new MBeanNotificationInfo[0]);
  }
  
  /**
   * Returns the instance built in the constructor, the same object on every call.
   */
  public MBeanInfo getMBeanInfo()  {
    return dMBeanInfo;
  }
  }
