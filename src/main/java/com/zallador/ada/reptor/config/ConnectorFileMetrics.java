/*
 * Holds run counters, timestamps and control requests for a file source, and exposes them to JMX
 * as a DynamicMBean whose attributes are all strings. Callers feed it through the inc and set
 * methods, and reset() zeroes the run data. The start, stop and drain operations only raise
 * boolean flags, and only when State has an allowed value; the other side reads a flag with its
 * obtain method and clears it with its reset method. The MBeanInfo is built once, in the
 * constructor, and getMBeanInfo hands back that same object.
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

public class ConnectorFileMetrics extends BaseMetricsConfig  implements DynamicMBean , JMXStartStopInterface {

  public static final String CLASS = "ConnectorFileMetrics.";

  /**
   * Returned by the string and Date getters when their field is still null, so JMX clients see
   * this text and never a null.
   */
  public static final String NOTSET = "Value not Set";

  public static final boolean ENABLEDRAIN = false;

  public String FileId = null;

  /**
   * Counters start at 0, grow only through their inc methods, and go back to 0 in reset().
   */
  public long   FileNumMsgs = 0;

  public long   FileNumBytesReceived = 0;

  public long   FileNumCommits   = 0;

  public long   FileNumRollbacks = 0;

  public long   FileNumExceptions = 0;

  public long   FileProcessingTime = 0;

  /**
   * A null Date means the event has not been recorded yet, and its getter then reports NOTSET.
   */
  public Date  FileTimeStart = null;

  public Date  FileTimeShutdown = null;

  public Date  FileTimeException = null;

  public Date  FileTimeSend = null;

  public String FileLastException = null;

  /**
   * Request flags: start(), stop() and drain() set them, and only the matching resetOperation
   * method clears OperationStart and OperationStop.
   */
  public boolean  OperationStart = false;

  public boolean  OperationStop = false;

  public boolean  OperationDrain = false;

  /**
   * Every entry is readable, not writable and not an "is" getter, and every entry is typed
   * java.lang.String, which is why the getters turn the long counters and Dates into strings.
   */
  private static MBeanAttributeInfo[]   xAttributes = {
  new MBeanAttributeInfo("FileId",               "java.lang.String", "File Id.                   ", true,  false, false),
  new MBeanAttributeInfo("FileNumMsgs",          "java.lang.String", "Number of Messages.        ", true,  false, false),
  new MBeanAttributeInfo("FileNumBytesReceived", "java.lang.String", "Number of Bytes Received.  ", true,  false, false),
  new MBeanAttributeInfo("FileNumCommits",       "java.lang.String", "Number of Commits.         ", true,  false, false),
  new MBeanAttributeInfo("FileProcessingTime",   "java.lang.String", "Processing Time.           ", true,  false, false),
  new MBeanAttributeInfo("FileNumRollbacks",     "java.lang.String", "Number of Rollbacks.       ", true,  false, false),
  new MBeanAttributeInfo("FileNumExceptions",    "java.lang.String", "Number of Exceptions.      ", true,  false, false),
  new MBeanAttributeInfo("FileTimeStart",        "java.lang.String", "Source Start Time.         ", true,  false, false),
  new MBeanAttributeInfo("FileTimeShutdown",     "java.lang.String", "Source Shutdown Time.      ", true,  false, false),
  new MBeanAttributeInfo("FileTimeException",    "java.lang.String", "Source Last Exception Time.", true,  false, false),
  new MBeanAttributeInfo("FileLastException",    "java.lang.String", "Source Last Exception.     ", true,  false, false),
  
  new MBeanAttributeInfo("State",                "java.lang.String", "Source Current State.      ", true,  false, false),
  
  new MBeanAttributeInfo("TransactionInfo",      "java.lang.String", "Last Transaction Info.     ", true,  false, false),
  };

  /**
   * Instance field initializers such as dConstructors and dClassName run after super() and before
   * this body, so buildDynamicMBeanInfo finds them ready.
   */
  public ConnectorFileMetrics() {
    super();
    buildDynamicMBeanInfo();
  }

  public String getFileId() {
    if (this.FileId == null) {
      return NOTSET;
    }
    return this.FileId;
  }

  public void setFileId(String value) {
    this.FileId = value;
    return;
  }

  public String getFileLastException() {
    if (this.FileLastException == null) {
      return NOTSET;
    }
    return this.FileLastException;
  }

  public void setFileLastException(String value) {
    this.FileLastException = value;
    return;
  }

  /**
   * Decimal text of the counter: after three incFileNumMsgs calls this returns "3".
   */
  public String getFileNumMsgs() {
    return Long.toString(this.FileNumMsgs);
  }

  public void incFileNumMsgs() {
    this.FileNumMsgs += 1;
    return;
  }

  public String getFileNumBytesReceived() {
    return Long.toString(this.FileNumBytesReceived);
  }

  /**
   * Adds the given length to a running long total: calls with 512 and then 1024 make the getter
   * return "1536".
   */
  public void incFileNumBytesReceived(int len) {
    this.FileNumBytesReceived += len;
    return;
  }

  public String getFileNumCommits() {
    return (Long.toString(this.FileNumCommits));
  }

  public void incFileNumCommits() {
    this.FileNumCommits += 1;
    return;
  }

  public String getFileProcessingTime() {
    return (Long.toString(this.FileProcessingTime));
  }

  /**
   * Sums whatever durations callers pass in; the unit is the one the callers use.
   */
  public void incFileProcessingTime( long time) {
    this.FileProcessingTime += time;
    return;
  }

  public String getFileNumRollbacks() {
    return (Long.toString(this.FileNumRollbacks));
  }

  public void incFileNumRollbacks() {
    this.FileNumRollbacks += 1;
    return;
  }

  public String getFileNumExceptions() {
    return (Long.toString(this.FileNumExceptions));
  }

  public void incFileNumExceptions() {
    this.FileNumExceptions += 1;
    return;
  }

  /**
   * Formatted with Date.toString(), or NOTSET when no start time has been set.
   */
  public String getFileTimeStart() {
    if (this.FileTimeStart == null) {
      return NOTSET;
    }
    return this.FileTimeStart.toString();
  }

  public void setFileTimeStart(Date value) {
    this.FileTimeStart = value;
    return;
  }

  public String getFileTimeShutdown() {
    if (this.FileTimeShutdown == null) {
      return NOTSET;
    }
    return this.FileTimeShutdown.toString();
  }

  public void setFileTimeShutdown(Date value) {
    this.FileTimeShutdown = value;
    return;
  }

  public String getFileTimeException() {
    if (this.FileTimeException == null) {
      return NOTSET;
    }
    return this.FileTimeException.toString();
  }

  public void setFileTimeException(Date value) {
    this.FileTimeException = value;
    return;
  }

  public String getFileTimeSend() {
    if (this.FileTimeSend == null) {
      return NOTSET;
    }
    return this.FileTimeSend.toString();
  }

  public void setFileTimeSend(Date value) {
    this.FileTimeSend = value;
    return;
  }

  /**
   * Clears all counters and every Date except FileTimeStart, plus the last exception text; FileId
   * and the three operation flags are kept. The returned text is the result shown for the Reset
   * operation.
   */
  public String reset() {
    this.FileNumMsgs = 0;
    this.FileNumBytesReceived = 0;
    this.FileNumCommits = 0;
    this.FileNumRollbacks = 0;
    this.FileNumExceptions = 0;
    this.FileProcessingTime = 0;
    this.FileTimeShutdown = null;
    this.FileTimeException = null;
    this.FileTimeSend = null;
    this.FileLastException = null;
    return "File Metrics Reset";
  }

  /**
   * Only reads the flag; the caller has to call resetOperationStart once it has acted, or the
   * request stays raised.
   */
  public boolean obtainOperationStart() {
    return OperationStart;
  }

  public void resetOperationStart() {
    this.OperationStart = false;
  }

  /**
   * Raises the start request only while State equals "Created" or "Stopped". The reply always
   * reports the current State, and State itself is not changed here.
   */
  public String  start() throws Exception {
    // Start when in created or stopped state
    if (this.State.equals("Created") || this.State.equals("Stopped")) {
      this.OperationStart = true;
      return "File Start Operation issued; Current State: " + this.State;
    }
    return "File Start Operation not allowed; Current State: " + this.State;
  }

  public boolean obtainOperationStop() {
    return this.OperationStop;
  }

  public void resetOperationStop() {
    this.OperationStop = false;
  }

  /**
   * Same pattern as start(), but only for the states "Retry", "Receive" and "Processing"; any
   * other state leaves OperationStop untouched.
   */
  public String stop() throws Exception {
    // Stop only when in retry, receive or processing state
    if (this.State.equals("Retry") || this.State.equals("Receive") || this.State.equals("Processing")) {
      this.OperationStop = true;
      return "File Stop Operation issued; Current State: " + this.State;
    }
    return "File Stop Operation not Allowed; Current State: " + this.State;
  }

  public boolean obtainOperationDrain() {
    return OperationDrain;
  }

  public void resetOperationDrain() {
    this.OperationDrain = false;
  }

  /**
   * Toggles the drain flag, and only in "Created" or "Stopped". Example: in "Stopped", the first
   * call enables it and the second disables it. In any other state the flag keeps its value.
   */
  public String drain() throws Exception {
    // Drain when in created or stopped state
    if (this.State.equals("Created") || this.State.equals("Stopped")) {
      if (!this.OperationDrain) {
        this.OperationDrain = true;
        return "File Drain Operation Enabled for this Session; Current State: " + this.State;
      }
      this.OperationDrain = false;
      return "File Drain Operation Disabled for this Session; Current State: " + this.State;
    }
    return "File Drain Operation Setting not Allowed; Current State: " + this.State;
  }

  private MBeanInfo          dMBeanInfo = null;

  private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];

  private MBeanOperationInfo[]   dOperations   = null;

  private String dClassName   = this.getClass().getName();

  private String dDescription = "File Source Metrics.";

  /**
   * Describes the MBean once: one constructor, the operations from JMXAddOperations, the static
   * attribute table and no notifications.
   */
  private void buildDynamicMBeanInfo() {

     Constructor<?>[] constructors = this.getClass().getConstructors();

    // Uses whichever public constructor reflection lists first.
    dConstructors[0] = new MBeanConstructorInfo("Stats(): Constructs a Stats Mbean object", constructors[0]);

    // Each call's return value replaces dOperations, so the array passed to MBeanInfo is the one
    // addStop returns.
    JMXAddOperations operationMan = new JMXAddOperations();
    dOperations = operationMan.addReset("Reset Metrics");
    dOperations = operationMan.addStart("Start the File Source");
    dOperations = operationMan.addStop("Stop  the File Source");

    dMBeanInfo = new MBeanInfo( dClassName,
                                dDescription,
                                xAttributes,
                                dConstructors,
                                dOperations,
                                new MBeanNotificationInfo[0]);
    }

  /**
   * Returns the same MBeanInfo instance each time; it is never rebuilt after construction.
   */
  public MBeanInfo  getMBeanInfo() {
    return dMBeanInfo;
  }

}
