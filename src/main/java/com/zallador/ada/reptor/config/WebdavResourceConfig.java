/*
 * Holds WebDAV settings (URL, collection, cache size), an HTTP port and four JNDI context settings
 * (description, scope, auth, factory), all as Strings that start null. The context settings
 * override accessors from the base class and live in the Ctx fields. Only the three WebDAV
 * settings are declared as JMX attributes, all read-only. The constructor builds that MBean
 * description once with no operations or notifications, and getMBeanInfo returns it unchanged.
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
 * WebDav Config Mbean.
 * 
 *
 */
public class WebdavResourceConfig extends BaseResourceConfig implements DynamicMBean {

	
	public static final String CLASS = "WebdavResourceConfig.";
	
//	Context JNDI
	public String CtxDescription = null;
	/**
	 * Backing fields for the overridden scope, auth and factory accessor pairs, next to
	 * CtxDescription above. They are public, so a direct write changes what the getters return
	 * without going through the setters.
	 */
	public String CtxScope = null;
	public String CtxAuth = null;
	public String CtxFactory  = null;
	
//	WebDav
	public String WebdavUrl = null;
	public String WebdavCollection = null;
	public String WebdavCacheSize = null;
	
	/**
	 * Not listed in xAttributes, so, like the Ctx fields, it does not appear in the MBeanInfo.
	 */
	public String HttpPort = null;

	private static MBeanAttributeInfo[] xAttributes = new MBeanAttributeInfo[]
	{
		new MBeanAttributeInfo("WebdavUrl","java.lang.String","Location.         ",true,false,false),					
		new MBeanAttributeInfo("WebdavCollection","java.lang.String","Collection.       ",true,false,false),
		new MBeanAttributeInfo("WebdavCacheSize","java.lang.String","Cache Size.       ",true,false,false)
		};

	/**
	 * Constructor.
	 * 
	 */
	
	public WebdavResourceConfig() {
		
		buildDynamicMBeanInfo();
	}
	
	
	/**
	 * Returns CtxAuth, so a value set either through the public field or through setAuth is seen
	 * here.
	 */
	@Override
	public String getAuth() {
		return CtxAuth;
	}
	@Override
	public void  setAuth(String $ctxAuth) {
		CtxAuth = $ctxAuth;
	}

	@Override
	public String getDescription() {
		return CtxDescription;
	}
	@Override
	public void  setDescription(String $ctxDescription) {
		CtxDescription = $ctxDescription;
	}

	@Override
	public String getFactory() {
		return CtxFactory;
	}
	@Override
	public void  setFactory(String $ctxFactory) {
		CtxFactory = $ctxFactory;
	}
	
	
	
	@Override
	public String getScope() {
		return CtxScope;
	}
	@Override
	public void  setScope(String $ctxScope) {
		CtxScope = $ctxScope;
	}
	
	public String getWebdavCacheSize() {
		return WebdavCacheSize;
	}
	public void  setWebdavCacheSize(String $webdavCacheSize) {
		WebdavCacheSize = $webdavCacheSize;
	}
	
	public String getWebdavCollection() {
		return WebdavCollection;
	}
	public void  setWebdavCollection(String $webdavCollection) {
		WebdavCollection = $webdavCollection;
	}
	
	public String getWebdavUrl() {
		return WebdavUrl;
	}
	public void  setWebdavUrl(String $webdavUrl) {
		WebdavUrl = $webdavUrl;
	}

	
	public String getHttpPort()
	{
		return HttpPort;
	}
	
	/**
	 * Stores $value without any check. sErr is never assigned, so the method always returns null.
	 */
	public String setHttpPort(String $value)
	{
		String sErr = null;
		
		HttpPort = $value;
		
		return sErr;
	}
	
	// Dynamic Bean Methods
	
	private MBeanInfo dMBeanInfo = null;
	private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1]; 
	private MBeanOperationInfo[] dOperations = null;
	
	private String dClassName = this.getClass().getName();
	private String dDescription = "WebDav Config Mbean.";
	
		private void buildDynamicMBeanInfo() {
			
	        // Only the no-argument constructor is public here, so index 0 describes it.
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
