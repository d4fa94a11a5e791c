/*
 * Holds up to sixteen subscription target names in a fixed array and publishes each slot to JMX as
 * its own read-only string attribute, SubTarget01 through SubTarget16. Each numbered getter and
 * setter pair reads or writes one slot, with SubTargetNN mapped to index NN minus one.
 * obtainTargets hands over the whole array at once. The array is created in the constructor before
 * the MBeanInfo is built, and any slot that is never set stays null.
 */
package com.zallador.ada.reptor.config;

import java.lang.reflect.Constructor;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

public class SubscriptionResourceConfig extends BaseResourceConfig implements DynamicMBean {

  public static final String CLASS = "SubscriptionResourceConfig.";
  
  /**
   * Public and also handed out by obtainTargets; its length is fixed at 16, one slot per attribute
   * descriptor.
   */
  public String[] SubTargets;
  

  /**
   * Static and shared by all instances. Each entry is readable only and typed String, and the list
   * runs in slot order from 01 to 16.
   */
  private static MBeanAttributeInfo[] xAttributes = { 
	      new MBeanAttributeInfo("SubTarget01",  "java.lang.String",      "SubScription Target.",           
	                           true,  false,  false), 
	      new MBeanAttributeInfo("SubTarget02",  "java.lang.String",      "SubScription Target.",           
	                           true,  false,  false), 
	      new MBeanAttributeInfo("SubTarget03",  "java.lang.String",      "SubScription Target.",           
	                           true,  false,  false), 
	      new MBeanAttributeInfo("SubTarget04",  "java.lang.String",      "SubScription Target.",           
	                           true,  false,  false),
	      new MBeanAttributeInfo("SubTarget05",  "java.lang.String",      "SubScription Target.",           
                           true,  false,  false),
	      new MBeanAttributeInfo("SubTarget06",  "java.lang.String",      "SubScription Target.",           
                           true,  false,  false),
	      new MBeanAttributeInfo("SubTarget07",  "java.lang.String",      "SubScription Target.",           
                           true,  false,  false),
	      new MBeanAttributeInfo("SubTarget08",  "java.lang.String",      "SubScription Target.",           
                           true,  false,  false),
	      new MBeanAttributeInfo("SubTarget09",  "java.lang.String",      "SubScription Target.",           
                           true,  false,  false),
	      new MBeanAttributeInfo("SubTarget10",  "java.lang.String",      "SubScription Target.",           
                           true,  false,  false),
	      new MBeanAttributeInfo("SubTarget11",  "java.lang.String",      "SubScription Target.",           
                           true,  false,  false),
	      new MBeanAttributeInfo("SubTarget12",  "java.lang.String",      "SubScription Target.",           
                           true,  false,  false),
	      new MBeanAttributeInfo("SubTarget13",  "java.lang.String",      "SubScription Target.",           
                           true,  false,  false),
	      new MBeanAttributeInfo("SubTarget14",  "java.lang.String",      "SubScription Target.",           
                           true,  false,  false),
	      new MBeanAttributeInfo("SubTarget15",  "java.lang.String",      "SubScription Target.",           
                           true,  false,  false),
	      new MBeanAttributeInfo("SubTarget16",  "java.lang.String",      "SubScription Target.",           
                           true,  false,  false)
	      };

  /**
   * The only public constructor, so constructors[0] in buildDynamicMBeanInfo always describes it.
   * It allocates the slots first, and every target starts as null until its setter runs.
   */
  public SubscriptionResourceConfig() {
	SubTargets = new String[16];
    buildDynamicMBeanInfo();
  }
  

  /**
   * Writes slot 0. Every other setter follows the same rule, for example setSubTarget10 writes
   * index 9. Any string, including null, is stored without a check.
   */
  public void setSubTarget01 (String subTarget) {
	  SubTargets[0] = subTarget;
  }

  /**
   * Returns null until setSubTarget01 has been called.
   */
  public String getSubTarget01 () {
	  return SubTargets[0];
  }
  
  public void setSubTarget02 (String subTarget) {
	  SubTargets[1] = subTarget;
  }

  public String getSubTarget02 () {
	  return SubTargets[1];
  }

  public void setSubTarget03 (String subTarget) {
	  SubTargets[2] = subTarget;
  }

  public String getSubTarget03 () {
	  return SubTargets[2];
  }

  public void setSubTarget04 (String subTarget) {
	  SubTargets[3] = subTarget;
  }

  public String getSubTarget04 () {
	  return SubTargets[3];
  }

  public void setSubTarget05 (String subTarget) {
	  SubTargets[4] = subTarget;
  }

  public String getSubTarget05 () {
	  return SubTargets[4];
  }

  public void setSubTarget06 (String subTarget) {
	  SubTargets[5] = subTarget;
  }

  public String getSubTarget06 () {
	  return SubTargets[5];
  }

  public void setSubTarget07 (String subTarget) {
	  SubTargets[6] = subTarget;
  }

  public String getSubTarget07 () {
	  return SubTargets[6];
  }

  public void setSubTarget08 (String subTarget) {
	  SubTargets[7] = subTarget;
  }

  public String getSubTarget08 () {
	  return SubTargets[7];
  }

  public void setSubTarget09 (String subTarget) {
	  SubTargets[8] = subTarget;
  }

  public String getSubTarget09 () {
	  return SubTargets[8];
  }

  public void setSubTarget10 (String subTarget) {
	  SubTargets[9] = subTarget;
  }

  public String getSubTarget10 () {
	  return SubTargets[9];
  }

  public void setSubTarget11 (String subTarget) {
	  SubTargets[10] = subTarget;
  }

  public String getSubTarget11 () {
	  return SubTargets[10];
  }

  public void setSubTarget12 (String subTarget) {
	  SubTargets[11] = subTarget;
  }

  public String getSubTarget12 () {
	  return SubTargets[11];
  }

  public void setSubTarget13 (String subTarget) {
	  SubTargets[12] = subTarget;
  }

  public String getSubTarget13 () {
	  return SubTargets[12];
  }

  public void setSubTarget14 (String subTarget) {
	  SubTargets[13] = subTarget;
  }

  public String getSubTarget14 () {
	  return SubTargets[13];
  }

  public void setSubTarget15 (String subTarget) {
	  SubTargets[14] = subTarget;
  }

  public String getSubTarget15 () {
	  return SubTargets[14];
  }

  /**
   * Writes the last slot, index 15; the array has no room for a seventeenth target.
   */
  public void setSubTarget16 (String subTarget) {
	  SubTargets[15] = subTarget;
  }

  public String getSubTarget16 () {
	  return SubTargets[15];
  }
  
  /**
   * Returns the array itself rather than a copy. A caller that changes an element changes what the
   * numbered getters report, and the result holds null for every unset slot.
   */
  public String[] obtainTargets () {
	  return SubTargets;
  }

 //  SRC -> ================= Define MBean Subscription ======================== <-
  private MBeanInfo     dMBeanInfo  = null;
  private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1];
  /**
   * Null, which MBeanInfo reads as an empty array: this MBean offers no operations.
   */
  private MBeanOperationInfo[] dOperations = null;
  private String        dClassName   = this.getClass().getName();
  private String        dDescription = "Subscription Config Mbean.";
  
  private void buildDynamicMBeanInfo() {
    Constructor[] constructors = this.getClass().getConstructors();
    // With only one public constructor, the first entry returned by getConstructors is always the
    // no-argument one.
    dConstructors[0] = new MBeanConstructorInfo("Config(): Constructs a Config Mbean object",   constructors[0]);
    
    dMBeanInfo = new MBeanInfo(dClassName, dDescription, xAttributes, dConstructors, dOperations, new MBeanNotificationInfo[0]);
  }
  
  @Override
  public MBeanInfo getMBeanInfo() {
   // Returns the descriptor built once in the constructor; setting targets changes values, not
   // this metadata.
   return dMBeanInfo;
  }
  //   SRC <- ================= MBean for Subscription Instances =========================== ->
}
