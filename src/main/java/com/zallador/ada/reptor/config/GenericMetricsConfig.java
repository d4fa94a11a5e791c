/*
 * Counts operations sent to a generic target and exposes them to JMX as read-only String
 * attributes of a dynamic MBean, together with a Parameter value. The constructor keeps the
 * IUserTarget it is given and asks it once whether its service is okay, while the serviceOkay
 * operation asks again on every call. reset zeroes the operation counters; the MBeanInfo built in
 * the constructor lists the attributes, the constructor and the two operations reset and
 * serviceOkay.
 */
package com.zallador.ada.reptor.config;

import com.zallador.adabas.targetadapter.sdk.IUserTarget;

import java.lang.reflect.Constructor;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/**
 * Every attribute is read-only and typed java.lang.String, which is why each getter returns
 * String.valueOf of its counter.
 */
public class GenericMetricsConfig extends BaseMetricsConfig implements DynamicMBean {

	//	Class Name
	public static final String CLASS = "GenericMetricsConfig.";

	// Regular Variables
	public  long GenericNumRequests	= 0;
	/**
	 * Increased one at a time by the matching inc method and set back to 0 by reset.
	 */
	public  long GenericNumCreates	= 0;
	public  long GenericNumInserts	= 0;
	public  long GenericNumUpdates	= 0;
	public  long GenericNumDeletes	= 0;
	public  long GenericNumDrops	= 0;
	public  long GenericNumPopulates= 0;
	public  long GenericNumMessages	= 0;
	
	/**
	 * Set only once, in the constructor, from the target's isServiceOkay; use serviceOkay for the
	 * current state.
	 */
	public  String GenericTargetActive	= "false";

	/**
	 * Listed as a read-only attribute, but setParameter can still change it from code.
	 */
	public  String Parameter;
	
	/**
	 * Target asked by the constructor and by serviceOkay; it is set only in the constructor.
	 */
	private IUserTarget _target;
	
    // This is the attribute array TB Configured
    private static MBeanAttributeInfo[] xAttributes = {
			 new MBeanAttributeInfo("Parameter",            "java.lang.String", "Generic Parameter.", true, false, false),
			 new MBeanAttributeInfo("GenericNumCreates",    "java.lang.String", "Number of Creates.", true, false, false),
			 new MBeanAttributeInfo("GenericNumInserts",    "java.lang.String", "Number of Inserts.", true, false, false),
			 new MBeanAttributeInfo("GenericNumUpdates",    "java.lang.String", "Number of Updates.", true, false, false),
			 new MBeanAttributeInfo("GenericNumDeletes",    "java.lang.String", "Number of Deletes.", true, false, false),
			 new MBeanAttributeInfo("GenericNumDrops",      "java.lang.String", "Number of Drops.", true, false, false),
			 new MBeanAttributeInfo("GenericNumPopulates",  "java.lang.String", "Number of Populates.", true, false, false),
			 new MBeanAttributeInfo("GenericNumMessages",   "java.lang.String", "Number of Messages.", true, false, false)
    };
    
    /********************************************************************/
    /* This is the constructor.                                         */
    /********************************************************************/
	public GenericMetricsConfig(String targetClass, String parameter, IUserTarget target) {
		// _target must be assigned before the isServiceOkay call below, and target must not be
		// null or that call throws.
		this._target = target;
		Parameter = parameter;
        // Builds the MBeanInfo that getMBeanInfo returns.
        this.buildDynamicMBeanInfo();
        // Takes a one-time snapshot of the target state as "true" or "false".
        GenericTargetActive = _target.isServiceOkay() ? "true" : "false";
	} // end constructor
		
    /********************************************************************/
    /* Reset the Statistics of the short term Bean.                     */
    /********************************************************************/
	public void reset() {
		// Clears the seven counters listed as attributes; Parameter and GenericTargetActive are
		// kept.
		GenericNumCreates	= 0;
		GenericNumInserts	= 0;
		GenericNumUpdates	= 0;
		GenericNumDeletes	= 0;
		GenericNumDrops		= 0;
		GenericNumPopulates	= 0;
		GenericNumMessages	= 0;
	}

    /********************************************************************/
    /* Returns whether the target service is okay.                      */
    /********************************************************************/
	public String serviceOkay() {
		// Asks the target on every call and returns "true" or "false" to match the String return
		// type declared for this operation.
		return _target.isServiceOkay() ? "true" : "false";
	}

	/********************************************************************/
    /* Returns  the current value of GenericNumCreates.                */
    /********************************************************************/
	public String getGenericNumCreates() {
		return String.valueOf(GenericNumCreates);
	}

	/********************************************************************/
    /* Increments GenericNumCreates.                                    */
    /********************************************************************/
	public void incGenericNumCreates() {
		// Each inc method adds one to its counter and is not synchronized.
		++GenericNumCreates;
	}

	/********************************************************************/
    /* Returns  the current value of GenericNumInserts.                */
    /********************************************************************/
	public String getGenericNumInserts() {
		return String.valueOf(GenericNumInserts);
	}

	/********************************************************************/
    /* Increments GenericNumInserts.                                    */
    /********************************************************************/
	public void incGenericNumInserts() {
		++GenericNumInserts;
	}

	/********************************************************************/
    /* Returns  the current value of GenericNumUpdates.                */
    /********************************************************************/
	public String getGenericNumUpdates() {
		return String.valueOf(GenericNumUpdates);
	}

	/********************************************************************/
    /* Increments GenericNumUpdates.                                    */
    /********************************************************************/
	public void incGenericNumUpdates() {
		++GenericNumUpdates;
	}

	/********************************************************************/
    /* Returns  the current value of GenericNumDeletes.                */
    /********************************************************************/
	public String getGenericNumDeletes() {
		return String.valueOf(GenericNumDeletes);
	}

	/********************************************************************/
    /* Increments GenericNumDeletes.                                    */
    /********************************************************************/
	public void incGenericNumDeletes() {
		++GenericNumDeletes;
	}

	/********************************************************************/
    /* Returns  the current value of GenericNumDrops.                */
    /********************************************************************/
	public String getGenericNumDrops() {
		return String.valueOf(GenericNumDrops);
	}

	/********************************************************************/
    /* Increments GenericNumDrops.                                      */
    /********************************************************************/
	public void incGenericNumDrops() {
		// Counts drops, read back through getGenericNumDrops.
		++GenericNumDrops;
	}

	/********************************************************************/
    /* Returns  the current value of GenericNumPopulates.                */
    /********************************************************************/
	public String getGenericNumPopulates() {
		return String.valueOf(GenericNumPopulates);
	}

	/********************************************************************/
    /* Increments GenericNumPopulates.                                  */
    /********************************************************************/
	public void incGenericNumPopulates() {
		// Counts populates, read back through getGenericNumPopulates.
		++GenericNumPopulates;
	}

	/********************************************************************/
    /* Returns  the current value of GenericNumMessages.                */
    /********************************************************************/
	public String getGenericNumMessages() {
		return String.valueOf(GenericNumMessages);
	}

	/********************************************************************/
    /* Increments GenericNumMessages.                                   */
    /********************************************************************/
	public void incGenericNumMessages() {
		// Counts messages, read back through getGenericNumMessages.
		++GenericNumMessages;
	}

	// Dynamic MBean Build
	private MBeanInfo dMBeanInfo 					= null;
    private MBeanConstructorInfo[] dConstructors 	= new MBeanConstructorInfo[1];
    /**
     * Sized for the two operations, reset and serviceOkay.
     */
    private MBeanOperationInfo[] dOperations 		= new MBeanOperationInfo[2];
    private String dClassName 						= this.getClass().getName();
    private String dDescription 					= "Generic Target Metrics.";
        
	private void buildDynamicMBeanInfo() {
		// The only public constructor takes three arguments, so constructors[0] describes it.
		Constructor<?>[] constructors = this.getClass().getConstructors();
		dConstructors[0] = new MBeanConstructorInfo("Stats(): Constructs a Stats Mbean object",
				     constructors[0]);
		                
		// A null signature means both operations take no arguments.
		MBeanParameterInfo[] params = null;
		dOperations[0] = new MBeanOperationInfo("reset",
							"reset(): reset counters",
							params, 
							"void",
							MBeanOperationInfo.ACTION);
		// Declared with return type java.lang.String, matching what serviceOkay returns.
		dOperations[1] = new MBeanOperationInfo("serviceOkay",
				"serviceOkay(): is service okay",
				params, 
				"java.lang.String",
				MBeanOperationInfo.ACTION);
		
		// The notification list is empty; the attribute list is the static xAttributes shared by
		// all instances.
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

	public String getParameter() {
		// Returns the Parameter value given to the constructor, or the last one set by
		// setParameter.
		return Parameter;
	}

	public void setParameter(String parameter) {
		// Changes the value reported by the Parameter attribute; JMX clients cannot call this
		// because the attribute is read-only.
		Parameter = parameter;
	}
	
}
