/*
 * Holds one web service URL as a configuration bean and describes it to JMX as a single read-only
 * String attribute with no operations or notifications. The constructor builds that description
 * once, and getMBeanInfo hands back the same object each time.
 */
package com.zallador.ada.reptor.config;

import java.lang.reflect.Constructor;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;

/**
 *  WebService Config Mbean.
 * 
 *
 */
public class WebServiceResourceConfig extends BaseResourceConfig implements DynamicMBean{
	
	public static final String CLASS = "WebServiceResourceConfig.";		
	/**
	 * Stays null until setWebServiceUrl is called, so getWebServiceUrl returns null on a new
	 * instance.
	 */
	public String WebServiceUrl = null;
	
	private static MBeanAttributeInfo[] xAttributes = new MBeanAttributeInfo[]
	{
		new MBeanAttributeInfo("WebServiceUrl","java.lang.String","Web Service Url.",true,false,false)			
	};	
	
	
	/**
	 * Constructor.
	 * 
	 */
	
	public WebServiceResourceConfig() {
		
		buildDynamicMBeanInfo();
	}
	
	
	public String getWebServiceUrl() {
		return WebServiceUrl;
	}
	public void  setWebServiceUrl(String $value) {
		WebServiceUrl = $value;
	}
	
	// Dynamic Bean Methods
		
	private MBeanInfo dMBeanInfo = null;
	private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1]; 
	/**
	 * Left null; MBeanInfo treats a null operations array as empty, so the bean exposes no
	 * operations.
	 */
	private MBeanOperationInfo[] dOperations = null;
	
	private String dClassName = this.getClass().getName();
	private String dDescription = "WebService Config Mbean.";
		
		private void buildDynamicMBeanInfo() {
			
	        // The no-argument constructor is the only public one declared here, so index 0 refers
	        // to it.
	        Constructor<?>[] constructors = this.getClass().getConstructors();
	        dConstructors[0] = new MBeanConstructorInfo("Config(): Constructs a Config Mbean object",
	                                                    constructors[0]);
		    
	        dMBeanInfo = new MBeanInfo(dClassName, 
	                					dDescription,  				   
	        		                   xAttributes, 
	        		                   dConstructors, 
	        		                   dOperations, 
	        		                   new MBeanNotificationInfo[0]);		
	}	

		@Override
	   public MBeanInfo getMBeanInfo() {
	       return dMBeanInfo;
	   }	

}
