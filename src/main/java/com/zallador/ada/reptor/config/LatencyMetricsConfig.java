/*
 * Accumulates running totals for one source, target and subscription triple: message count, total
 * message size and three summed latencies. These are exposed to JMX as read-only string attributes
 * plus a reset operation. Callers add to the totals through the inc methods or the public fields.
 * Readers get each total back as a decimal string, matching the java.lang.String type declared for
 * every attribute. reset returns all five counters to zero but keeps the three names.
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

public class LatencyMetricsConfig extends BaseMetricsConfig implements DynamicMBean {
  public static final String CLASS = "LatencyMetricsConfig.";
  
  /**
   * Public fields, so other code may read or write them directly as well as through the methods
   * below.
   */
  public String source;
  public String target;
  public String subscription;
  public long   numberMessages = 0;
  public long   messageSize = 0;
  /**
   * Latencies are sums, not averages: three incLatencyReplicator(5) calls leave 15, and a mean per
   * message would be that total divided by numberMessages.
   */
  public long   latencyReplicator = 0;
  public long   latencyMiddleware = 0;
  public long   latencyTargetAdapter = 0;

  /**
   * Each descriptor is readable only and typed String because the getters turn the long counters
   * into text with Long.toString.
   */
  private static MBeanAttributeInfo[] xAttributes = { 
	      new MBeanAttributeInfo("source",  "java.lang.String",      "Source Name.",           
	                           true,  false,  false), 
	      new MBeanAttributeInfo("target",  "java.lang.String",      "Target Name.",           
	                           true,  false,  false), 
	      new MBeanAttributeInfo("subscription",  "java.lang.String",      "Subscription Name.",           
	                           true,  false,  false),
	      new MBeanAttributeInfo("messageSize",  "java.lang.String",      "Total Size of all Messages.",           
                           true,  false,  false),
	      new MBeanAttributeInfo("numberMessages",  "java.lang.String",      "Total Number of Messages.",           
                           true,  false,  false),
	      new MBeanAttributeInfo("latencyReplicator",  "java.lang.String",      "Total Latency of the Replicator.",           
                           true,  false,  false),
	      new MBeanAttributeInfo("latencyMiddleware",  "java.lang.String",      "Total Latency of the Middleware.",           
                           true,  false,  false),
	      new MBeanAttributeInfo("latencyTargetAdapter",  "java.lang.String",      "Total Latency of the Target Adapter.",           
                           true,  false,  false) };
  
  /**
   * The only public constructor, so the single constructor descriptor built in
   * buildDynamicMBeanInfo always refers to it.
   */
  public LatencyMetricsConfig(String source, String target, String subscription) {
    buildDynamicMBeanInfo();
    this.source = source;
    this.target = target;
    this.subscription = subscription;
  }

  /**
   * Zeroes the five counters only; source, target and subscription stay as given at construction.
   * JMX clients reach this as the reset operation.
   */
  public void reset() {
    messageSize = 0;
    numberMessages = 0;
    latencyReplicator = 0;
    latencyMiddleware = 0;
    latencyTargetAdapter = 0;
  }

  public String getLatencyReplicator() {
	  return Long.toString(latencyReplicator);
  }

  public void incLatencyReplicator(long value) {
	  latencyReplicator += value;
  }

  public String getLatencyMiddleware() {
	  return Long.toString(latencyMiddleware);
  }

  public void incLatencyMiddleware(long value) {
	  latencyMiddleware += value;
  }

  public String getLatencyTargetAdapter() {
	  return Long.toString(latencyTargetAdapter);
  }

  public void incLatencyTargetAdapter(long value) {
	  latencyTargetAdapter += value;
  }

  public String getMessageSize() {
	  return Long.toString(messageSize);
  }

  public void incMessageSize(long value) {
	  messageSize += value;
  }
  
  public String getNumberMessages() {
	  return Long.toString(numberMessages);
  }

  /**
   * Adds exactly one per call, unlike the other inc methods, which add the amount they are given.
   */
  public void incNumberMessages() {
	  numberMessages += 1;
  }
  
  public String getSubscription() {
	  return subscription;
  }
  
  public String getTarget() {
	  return target;
  }
  
  public String getSource() {
	  return source;
  }
  
  //SRC -> ================= Define MBean Stats ======================== <-
  private MBeanInfo     dMBeanInfo  = null;
  private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];
  /**
   * One slot, filled with the reset operation by buildDynamicMBeanInfo.
   */
  private MBeanOperationInfo[] dOperations = new MBeanOperationInfo[1];
  private String        dClassName   = this.getClass().getName();
  private String        dDescription = "Latency Metrics.";
 
  private void buildDynamicMBeanInfo() {
    Constructor[] constructors = this.getClass().getConstructors();
    dConstructors[0] = new MBeanConstructorInfo("Stats(): Constructs a Stats Mbean object",   constructors[0]);
    MBeanParameterInfo[] params = null;
    // A null signature is read by MBeanOperationInfo as no parameters; the operation is declared
    // void and of kind ACTION.
    dOperations[0] = new MBeanOperationInfo("reset", "reset(): reset counters", params, "void", MBeanOperationInfo.ACTION);
    
    dMBeanInfo = new MBeanInfo(dClassName, dDescription, xAttributes, dConstructors, dOperations, new MBeanNotificationInfo[0]);
  }
  
  @Override
  public MBeanInfo getMBeanInfo() {
    return dMBeanInfo;
  }

  //SRC <- ================= MBean Stats =========================== ->
}
