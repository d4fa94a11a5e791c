/*
 * Holds one filter's settings as String fields and exposes them to JMX as readable and writable
 * attributes of a dynamic MBean. Setters check the new value with isValueNumeric or isValueTF, and
 * a null result from the check means the value was accepted. Each accepted change also sets
 * iFiltered to 0, so that count covers only messages filtered since the last change, and callers
 * add to it through incFiltered. The MBeanInfo is built once in the constructor and lists the
 * attributes and the constructor but no operations.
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
 * Attributes are declared readable and writable, unlike the read-only metrics beans, so each one
 * has a setter that returns a String result.
 */
public class FilterResourceConfig extends BaseResourceConfig implements DynamicMBean {
	
	//	Class Name
	public static final String CLASS = "FilterResourceConfig.";
	/**
	 * Fields start out null, which means no value is set, except FilterActive and
	 * FilterDisplayMessage, which default to "true", and FilterCount, which defaults to "all".
	 */
	public String  FilterDbid       		= null;
    public String  FilterFnr           = null;
    public String  FilterSource            = null;
    public String  FilterTarget			= null;
    public String  FilterSubscription			= null;
    public String  FilterActive       		= "true";
    public String  FilterDisplayMessage     = "true";
    public String  FilterCount			= "all";

    
    /**
     * Number of messages filtered under the current settings; any successful setter sets it back
     * to 0.
     */
    public int iFiltered			= 0;

    // This is the attribute array TB Configured
    private static MBeanAttributeInfo[] xAttributes = {
			 new MBeanAttributeInfo("FilterDbid",    		"java.lang.String", "Filter Database id.             ", true, true, false),
			 new MBeanAttributeInfo("FilterFnr",    		"java.lang.String", "Filter File Number.             ", true, true, false),
			 new MBeanAttributeInfo("FilterSource", 		"java.lang.String", "Filter Source.                  ", true, true, false),
			 new MBeanAttributeInfo("FilterTarget",	 		"java.lang.String", "Filter Target.                  ", true, true, false),
			 new MBeanAttributeInfo("FilterSubscription", 	"java.lang.String", "Filter Subscription.            ", true, true, false),
   			 new MBeanAttributeInfo("FilterActive",     	"java.lang.String", "Filter Active Status.           ", true, true, false),
 			 new MBeanAttributeInfo("FilterDisplayMessage"	,"java.lang.String", "Filter Dislay Message.          ", true, true, false),
 			 new MBeanAttributeInfo("FilterCount",      	"java.lang.String", "Filter Count.                   ", true, true, false)
    };

    
    
    /********************************************************************/
    /* This is called as the filter bean is constructing.               */
    /********************************************************************/
	public FilterResourceConfig() {
        // Must run here because getMBeanInfo returns only what this builds.
        this.buildDynamicMBeanInfo();
	}

    /********************************************************************/
    /* Returns  the current value of FilterDbid.                */
    /********************************************************************/
	public String getFilterDbid() {
		return FilterDbid;
	}

    /********************************************************************/
    /* Set validated value of FilterDbid.                    */
    /********************************************************************/
    public String setFilterDbid(String value) {
        String sErr    = null;
		// The check receives the attribute name, the new value and the current value; a null
		// result means accepted, and any other result is returned as the message while the field
		// stays unchanged.
		sErr = isValueNumeric("FilterDbid",value, FilterDbid);
        if (sErr == null) {
			FilterDbid  = value;
			iFiltered = 0;
        }
		return sErr;
	}

    /********************************************************************/
    /* Returns  the current value of FilterFnr.                */
    /********************************************************************/
	public String getFilterFnr() {
		return FilterFnr;
	}

    /********************************************************************/
    /* Set validated value of FilterFnr.                    */
    /********************************************************************/
    public String setFilterFnr(String value) {
        String sErr    = null;
		// Same rule as FilterDbid: the value must pass the numeric check before it is stored and
		// the count cleared.
		sErr = isValueNumeric("FilterFnr",value, FilterFnr);
        if (sErr == null) {
			FilterFnr  = value;
			iFiltered = 0;
        }
		return sErr;
	}

    /********************************************************************/
    /* Returns  the current value of FilterSource.                */
    /********************************************************************/
	public String getFilterSource() {
		return FilterSource;
	}

    
    /********************************************************************/
    /* Set value of FilterSource.                    */
    /********************************************************************/
    public String setFilterSource(String value) {
        // No check is made, so any value, including null, is stored; the result is the text "Value
        // Set" rather than null, so a non-null result does not by itself mean a failure.
        String sErr = "Value Set";
        FilterSource =  value;
		iFiltered = 0;
		return sErr;
	}

    /********************************************************************/
    /* Returns  the current value of FilterTarget.                */
    /********************************************************************/
	public String getFilterTarget() {
		return FilterTarget;
	}

    /********************************************************************/
    /* Set value of FilterTarget.                    */
    /********************************************************************/
    public String setFilterTarget(String value) {
        // Same as setFilterSource: stored without a check, count cleared, "Value Set" returned.
        String sErr = "Value Set";
        FilterTarget =  value;
		iFiltered = 0;
		return sErr;
	}

    /********************************************************************/
    /* Returns  the current value of FilterSubscription.                */
    /********************************************************************/
	public String getFilterSubscription() {
		return FilterSubscription;
	}

    /********************************************************************/
    /* Set value of FilterSubscription.                    */
    /********************************************************************/
    public String setFilterSubscription(String value) {
        // Same as setFilterSource: stored without a check, count cleared, "Value Set" returned.
        String sErr = "Value Set";
        FilterSubscription =  value;
		iFiltered = 0;
		return sErr;
	}

    /********************************************************************/
    /* Returns  the current value of FilterActive.                */
    /********************************************************************/
	public String getFilterActive() {
		return FilterActive;
	}

    /********************************************************************/
    /* Set validated value of FilterActive.                    */
    /********************************************************************/
    public String setFilterActive(String value) {
        String sErr    = null;
		// Accepted only if isValueTF returns null; otherwise FilterActive and the count are left
		// as they were.
		sErr = isValueTF("FilterActive",value, FilterActive);
        if (sErr == null) {
			FilterActive  = value;
			iFiltered = 0;
        }
		return sErr;
	}

    /********************************************************************/
    /* Returns  the current value of FilterDisplayMessage.                */
    /********************************************************************/
	public String getFilterDisplayMessage() {
		return FilterDisplayMessage;
	}

    /**
     * Sets the display flag after the same isValueTF check used for FilterActive, returning null
     * on success or the check's message.
     */
    public String setFilterDisplayMessage(String value) {
        String sErr    = null;
		sErr = isValueTF("FilterDisplayMessage",value, FilterDisplayMessage);
        if (sErr == null) {
			FilterDisplayMessage =  value;
			iFiltered = 0;
        }
		return sErr;
	}

    /********************************************************************/
    /* Returns  the current value of FilterCount.                */
    /********************************************************************/
	public String getFilterCount() {
		return FilterCount;
	}

    /********************************************************************/
    /* Set validated value of FilterCount.                    */
    /********************************************************************/
    public String setFilterCount(String value) {
        String sErr    = null;
        // "all" in any letter case skips the numeric check; value must not be null because
        // equalsIgnoreCase is called on it.
        if (!value.equalsIgnoreCase("all"))
        	sErr = isValueNumeric("FilterCount",value, FilterCount);
        if (sErr == null) {
            // Stored exactly as given, so "ALL" stays "ALL" and is not normalised.
            FilterCount     =  value;
			iFiltered = 0;
        }
		return sErr;
	}

    /********************************************************************/
    /* Returns the Filtered Message Count                               */
    /********************************************************************/
	public int obtainFiltered() {
		// iFiltered is not among the declared attributes, so it can be read only through this
		// method, not through JMX.
		return iFiltered;
	}

	/**
	 * Called once per filtered message; it is not synchronized.
	 */
	public void incFiltered() {
		++iFiltered;
	}

    // Dynamic MBean Build
	private MBeanInfo 			dMBeanInfo 			= null;
    /**
     * One constructor entry; dOperations stays null, which MBeanInfo treats as no operations.
     */
    private MBeanConstructorInfo[] dConstructors 	= new MBeanConstructorInfo[1];
    private MBeanOperationInfo[] dOperations 		= null;
    private String 				dClassName 			= this.getClass().getName();
    private String 				dDescription 		= "Filter Config Mbean.";
    
	private void buildDynamicMBeanInfo() {
		Constructor<?>[] constructors = this.getClass().getConstructors();
		// constructors[0] is the public no-arg constructor, the only public one this class
		// declares.
		dConstructors[0] = new MBeanConstructorInfo("Stats(): Constructs a Filter Mbean object",
				     constructors[0]);
		
		// xAttributes is static, so every filter bean shares the same attribute descriptions.
		dMBeanInfo = new MBeanInfo(dClassName,
							       dDescription,
				                   xAttributes,
							       dConstructors, 
								   dOperations, 
								   new MBeanNotificationInfo[0]);
    }	
	
	@Override
	public MBeanInfo getMBeanInfo() {
		// Returns the MBeanInfo built in the constructor; it is the same object on every call.
		return dMBeanInfo;
	}

}
