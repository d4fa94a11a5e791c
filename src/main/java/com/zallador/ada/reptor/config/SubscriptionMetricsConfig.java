/*
 * Counts transaction request calls for a subscription and exposes that count, together with
 * TransactionInfo, to JMX as read-only string attributes plus a reset operation.
 * incProcessRequestCalls adds one per call. reset sets the count back to zero and TransactionInfo
 * to "Value not Set", then returns a confirmation message.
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

public class SubscriptionMetricsConfig extends BaseMetricsConfig implements DynamicMBean {
	
  public static final String CLASS = "SubscriptionMetricsConfig.";

  public long   ProcessRequestCalls = 0;
  /**
   * An instance field, unlike the static descriptor arrays in the other config classes. It is set
   * before the constructor body calls buildDynamicMBeanInfo, which hands it to MBeanInfo.
   */
  public MBeanAttributeInfo xAttributes[] = { 
      new MBeanAttributeInfo("ProcessRequestCalls",  "java.lang.String",      "# of Transaction Request.           ",           
    		                       true,  false,  false), 
      new MBeanAttributeInfo("TransactionInfo",  "java.lang.String",      "Last Transaction Info.              ",           
    		                       true,  false,  false) };

  public SubscriptionMetricsConfig() {
    buildDynamicMBeanInfo();
  }

  /**
   * Turns the long count into text, matching the String type declared for the attribute; after
   * three calls to incProcessRequestCalls it returns "3".
   */
  public String getProcessRequestCalls() {
	  return Long.toString(ProcessRequestCalls);
  }
  
  public void incProcessRequestCalls () {
	  ProcessRequestCalls += 1;
  }
  
  public String reset () {
	  ProcessRequestCalls = 0;
	  TransactionInfo = "Value not Set";
	  return "Subscription Metrics Reset";
  }

  //SRC -> ================= Define MBean Stats ======================== <-
  public MBeanInfo     dMBeanInfo  = null;
  public MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];
  public MBeanOperationInfo[] dOperations = new MBeanOperationInfo[1];
  public String        dClassName   = this.getClass().getName();
  public String        dDescription = "Subscription Metrics Config Mbean.";
  
  private void buildDynamicMBeanInfo() {
    Constructor[] constructors = this.getClass().getConstructors();
    
    dConstructors[0] = new MBeanConstructorInfo("Stats(): Constructs a Stats Mbean object",   constructors[0]);
    MBeanParameterInfo[] params = null;
    dOperations[0] = new MBeanOperationInfo("reset", "reset(): reset counters", params, "void", MBeanOperationInfo.ACTION);
    
    dMBeanInfo = new MBeanInfo(dClassName, dDescription, xAttributes, dConstructors, dOperations,
    	                       new MBeanNotificationInfo[0]);
  }
  
  @Override
  public MBeanInfo getMBeanInfo() {
    return dMBeanInfo;
  }

  //SRC <- ================= MBean Stats =========================== ->
}
