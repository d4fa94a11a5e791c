/*
 * Holds the engine's running counters and per-message timings and describes them to JMX as a
 * dynamic MBean. Callers bump counters through the inc methods and through incEngNumMsgsTime,
 * which puts each message into one response-time bracket, keeps the last message's timings, and
 * updates an average computed over 60-second windows. Getters turn every counter into a String to
 * match the attribute types declared in xAttributes. The constructor builds the MBeanInfo once; it
 * lists those attributes, the no-arg constructor and the reset and stats operations, and
 * getMBeanInfo returns that same object afterwards.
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

/**
 * Every attribute in xAttributes is declared as java.lang.String, readable and not writable, so
 * each getter returns String.valueOf of a long field and JMX clients cannot set values.
 */
public class EngineMetricsConfig extends BaseMetricsConfig implements DynamicMBean {

	//	Class Name
	public static final String CLASS = "EngineMetricsConfig.";

	// Regular Variables
	public  long SrcReceiveCount	= 0;
	/**
	 * These cumulative counters are only ever increased, and reset leaves them alone, so they keep
	 * counting for the life of the bean.
	 */
	public  long XmlCaptureFiles	= 0;
	public  long ProcessRequestCalls= 0;
	public  long ProcessRequestTrans= 0;
	public  long SplitterCallRequest= 0;
	public  long SplitterWaits		= 0;
	public  long SplitterNoWaits	= 0;
	public  long DbRetries			= 0;
	/**
	 * incEngNumMsgsTime adds each message to exactly one of these five brackets and also to
	 * EngNumMsgs, and reset zeroes all six together, so the brackets add up to EngNumMsgs as long
	 * as only those two methods change them.
	 */
	public  long EngNumMsgsLt10Ms	= 0;
	public  long EngNumMsgsLt50Ms	= 0;
	public  long EngNumMsgsLt100Ms	= 0;
	public  long EngNumMsgsLt999Ms	= 0;
	public  long EngNumMsgsMt001Sec	= 0;
	public  long EngNumMsgs			= 0;

	/**
	 * These hold the timings of the most recent message only, overwritten on each call rather than
	 * summed; reset clears EngJDBCTime but keeps EngTime and TotalTime.
	 */
	public  long EngJDBCTime		= 0;
	public  long EngTime			= 0;
	public  long TotalTime			= 0;
	
    /**
     * Length of the averaging window used by incEngNumMsgsTime.
     */
    private long bracketTime		= 60000; // 60 Sec in mS.
    /**
     * Sum and count of ART samples in the current window; artNextMinStamp is the time the window
     * ends, and 0 means no window has started yet.
     */
    private long artTotalTime		= 0;
    private int  artTotalCount		= 0;
    private long artNextMinStamp	= 0;
	
	/**
	 * Integer average of the last completed window; it stays 0 until the first window closes and
	 * is not cleared by reset.
	 */
	public  long artLastAverage		= 0;

	/**
	 * The boolean and its String copy are always changed together; only the String form is exposed
	 * as an attribute.
	 */
	public  boolean printArtTime	= false;
	public  String sPrintArtTime	= "False";

    // This is the attribute array TB Configured
    public MBeanAttributeInfo[] xAttributes = new MBeanAttributeInfo[] {
			 new MBeanAttributeInfo("SrcReceiveCount",    "java.lang.String", "# of Receives Issued.               ", true, false, false),
			 new MBeanAttributeInfo("XmlCaptureFiles",    "java.lang.String", "# of Capture Files Written.         ", true, false, false),
			 new MBeanAttributeInfo("ProcessRequestCalls","java.lang.String", "# of Process Request.               ", true, false, false),
			 new MBeanAttributeInfo("ProcessRequestTrans","java.lang.String", "# of Process Transactions.          ", true, false, false),
			 new MBeanAttributeInfo("SplitterCallRequest","java.lang.String", "# of Process Async Split Request.   ", true, false, false),
			 new MBeanAttributeInfo("SplitterWaits",      "java.lang.String", "# of Splitter Wait for Response.    ", true, false, false),
			 new MBeanAttributeInfo("SplitterNoWaits",    "java.lang.String", "# of Splitter Completed before wait.", true, false, false),
			 new MBeanAttributeInfo("DbRetries",          "java.lang.String", "# of Database Retry Attempts.       ", true, false, false),
			 new MBeanAttributeInfo("EngNumMsgsLt10Ms",   "java.lang.String", "# of Processing < 10Ms.             ", true, false, false),
			 new MBeanAttributeInfo("EngNumMsgsLt50Ms",   "java.lang.String", "# of Processing < 50Ms.             ", true, false, false),
			 new MBeanAttributeInfo("EngNumMsgsLt100Ms",  "java.lang.String", "# of Processing < 100Ms.            ", true, false, false),
			 new MBeanAttributeInfo("EngNumMsgsLt999Ms",  "java.lang.String", "# of Processing < 999Ms.            ", true, false, false),
			 new MBeanAttributeInfo("EngNumMsgsMt001Sec", "java.lang.String", "# of Processing > 001Sec.           ", true, false, false),
			 new MBeanAttributeInfo("EngNumMsgs",         "java.lang.String", "# of total Processing.              ", true, false, false),
			 new MBeanAttributeInfo("artLastAverage",     "java.lang.String", "ART Average Time             ", true, false, false),
			 new MBeanAttributeInfo("sPrintArtTime",      "java.lang.String", "ART Display statistics       ", true, false, false),
			 new MBeanAttributeInfo("State", 			"java.lang.String", "Engine State.                       ", true, false, false)
    };
    
    /********************************************************************/
    /* This is called as the stats bean is constructing.                */
    /********************************************************************/
	public EngineMetricsConfig() {
        // Field initializers have already created the dConstructors and dOperations arrays by the
        // time this runs, and getMBeanInfo depends on the dMBeanInfo built here.
        buildDynamicMBeanInfo();
	}
		
    /********************************************************************/
    /* Reset the Statistics of the short term Bean.                     */
    /********************************************************************/
	public void reset() {
		// Only the print toggle, the bracket counters, EngNumMsgs and EngJDBCTime are cleared; the
		// cumulative counters and the averaging window are kept.
		printArtTime = false;
		sPrintArtTime= "False";
		EngNumMsgsLt10Ms = 0;
		EngNumMsgsLt50Ms = 0;
		EngNumMsgsLt100Ms= 0;
		EngNumMsgsLt999Ms= 0;
		EngNumMsgsMt001Sec=0;
		EngNumMsgs = 0;
		EngJDBCTime = 0;
	}

    /********************************************************************/
    /* Toggles the display of the ART statistics.                       */
    /********************************************************************/
	public void stats() {
		// Flips the flag and keeps the String copy in step, so two calls bring back the original
		// state.
		printArtTime = !printArtTime;
		if (printArtTime)
			sPrintArtTime = "True";
		else 
			sPrintArtTime = "False";
	}
		
	/********************************************************************/
    /* Returns  the current value of ArtPrint Time.                     */
    /********************************************************************/
	public String getsPrintArtTime() {
		return sPrintArtTime;
	}


	/********************************************************************/
    /* Returns  the current value.                                      */
    /********************************************************************/
	public  String getSrcReceiveCount() {
		return String.valueOf(SrcReceiveCount);
	}

	public void incSrcReceiveCount() {
		++SrcReceiveCount;
	}

	/********************************************************************/
    /* Returns  the current value.                                      */
    /********************************************************************/
	public  String getXmlCaptureFiles() {
		return String.valueOf(XmlCaptureFiles);
	}

	public void incXmlCaptureFiles() {
		++XmlCaptureFiles;
	}

	/********************************************************************/
    /* Returns  the current value.                                      */
    /********************************************************************/
	public  String getProcessRequestCalls() {
		return String.valueOf(ProcessRequestCalls);
	}

	public void incProcessRequestCalls() {
		++ProcessRequestCalls;
	}

	/********************************************************************/
    /* Returns  the current value.                                      */
    /********************************************************************/
	public  String getProcessRequestTrans() {
		return String.valueOf(ProcessRequestTrans);
	}

	public void incProcessRequestTrans(int value) {
		// Adds the given amount rather than one, so one request can count several transactions.
		ProcessRequestTrans += value;
	}

	/********************************************************************/
    /* Returns  the current value.                                 */
    /********************************************************************/
	public  String getSplitterCallRequest() {
		return String.valueOf(SplitterCallRequest);
	}

	public void incSplitterCallRequest() {
		++SplitterCallRequest;
	}

	/********************************************************************/
    /* Returns  the current value.                                 */
    /********************************************************************/
	public  String getSplitterWaits() {
		return String.valueOf(SplitterWaits);
	}

	public void incSplitterWaits() {
		++SplitterWaits;
	}

	/********************************************************************/
    /* Returns  the current value.                                 */
    /********************************************************************/
	public  String getSplitterNoWaits() {
		return String.valueOf(SplitterNoWaits);
	}

	public void incSplitterNoWaits() {
		++SplitterNoWaits;
	}

	/********************************************************************/
    /* Returns  the current value.                                 */
    /********************************************************************/
	public  String getDbRetries() {
		return String.valueOf(DbRetries);
	}

	public void incDbRetries() {
		++DbRetries;
	}

	/********************************************************************************/
    /* Counts a message in its performance bracket and records its times.           */
    /********************************************************************************/
	public void incEngNumMsgsTime(long artTime, long jdbcTime, long totalTime) {
		// Upper bounds are exclusive: an artTime of 10 counts as Lt50Ms, 999 counts as Lt999Ms and
		// 1000 counts as Mt001Sec; a negative time lands in Lt10Ms.
		if (artTime < 10) 
			incEngNumMsgsLt10Ms();
		else if (artTime < 50) 
			incEngNumMsgsLt50Ms();
		else if (artTime < 100) 
			incEngNumMsgsLt100Ms();
		else if (artTime < 1000) 
			incEngNumMsgsLt999Ms();
		else
			incEngNumMsgsMt001Sec();
		
		// Overwrites the last-message timings that getARTTime reports.
		EngTime = artTime;
		TotalTime = totalTime;
		this.setEngJDBCTime(jdbcTime);
		EngNumMsgs += 1;
		
		// Calculate the Average time every x seconds (bracket).
	    long now = System.currentTimeMillis();

		// The first call opens the first window, ending bracketTime after now.
		if (this.artNextMinStamp == 0) 
	    {
	    	artNextMinStamp = now + bracketTime;
	    }
	    // The sample is added before the window check, so the call that closes a window is counted
	    // in that window's average.
	    artTotalTime += artTime;
	    ++artTotalCount;
	    	
		
		// A window closes only when a call arrives after its end, and the next window starts from
		// now. Example: first call at t=0 with 20 sets the end to 60000; a call at t=30000 with
		// 40; a call at t=61000 with 60 gives total 120 and count 3, average 40, and a new end of
		// 121000. With no traffic the average does not change.
		if (now > this.artNextMinStamp) {
		    // The count is at least 1 here because it was just incremented; the division drops the
		    // remainder.
		    if (artTotalCount > 0)
		    	this.artLastAverage = artTotalTime / artTotalCount;
		    	
	      	artNextMinStamp = now + bracketTime;
	      	artTotalTime = 0;
	      	artTotalCount= 0;
		}
	}

	/********************************************************************************/
    /* Returns the ART, JDBC and total times of the last message as text.           */
    /********************************************************************************/
	public String getARTTime() {
		StringBuilder sb = new StringBuilder();
		// Builds a one-line summary of the last message's timings, e.g. "ART Time: 12, JDBC Time:
		// 3, Total Time: 20".
		sb.append("ART Time: " + EngTime + ", JDBC Time: " + EngJDBCTime + ", Total Time: " + TotalTime);
		return sb.toString();
	}

	/********************************************************************************/
    /* Increments the performance bracket counters.                                 */
    /********************************************************************************/
	private void incEngNumMsgsLt10Ms() {
		// These bracket increments are private, so incEngNumMsgsTime is the only way to change the
		// brackets apart from writing the public fields.
		EngNumMsgsLt10Ms += 1;
	}

	private void incEngNumMsgsLt50Ms() {
		EngNumMsgsLt50Ms += 1;
	}

	private void incEngNumMsgsLt100Ms() {
		EngNumMsgsLt100Ms += 1;
	}

	private void incEngNumMsgsLt999Ms() {
		EngNumMsgsLt999Ms += 1;
	}

	private void incEngNumMsgsMt001Sec() {
		EngNumMsgsMt001Sec += 1;
	}

	/********************************************************************************/
    /* Returns the performance bracket counters.                                    */
    /********************************************************************************/
	public String getEngNumMsgsLt10Ms() {
		return String.valueOf(EngNumMsgsLt10Ms);
	}

	public String getEngNumMsgsLt50Ms() {
		return String.valueOf(EngNumMsgsLt50Ms);
	}

	public String getEngNumMsgsLt100Ms() {
		return String.valueOf(EngNumMsgsLt100Ms);
	}

	public String getEngNumMsgsLt999Ms() {
		return String.valueOf(EngNumMsgsLt999Ms);
	}

	public String getEngNumMsgsMt001Sec() {
		return String.valueOf(EngNumMsgsMt001Sec);
	}

	/********************************************************************************/
    /* Returns the total number of messages.                                        */
    /********************************************************************************/
	public String getEngNumMsgs() {
		return String.valueOf(EngNumMsgs);
	}

	/********************************************************************************/
    /* Returns the last calculated average ART time.                                */
    /********************************************************************************/
	public String getArtLastAverage() {
		return String.valueOf(artLastAverage);
	}

	/********************************************************************************/
    /* Sets the JDBC time of the last message.                                      */
    /********************************************************************************/
	public void setEngJDBCTime(long engJDBCTime) {
		// Public, and also used by incEngNumMsgsTime for each message.
		EngJDBCTime = engJDBCTime;
	}

	// Dynamic MBean Build
	public MBeanInfo dMBeanInfo 					= null;
    /**
     * Sized for the single constructor and the two operations that buildDynamicMBeanInfo fills in.
     */
    public MBeanConstructorInfo[] dConstructors 	= new MBeanConstructorInfo[1];
    public MBeanOperationInfo[] dOperations 		= new MBeanOperationInfo[2];
    /**
     * Uses the runtime class, so a subclass reports its own name.
     */
    public String dClassName 						= this.getClass().getName();
    public String dDescription 					= "Engine Metrics Config Mbean.";
    
    
	private void buildDynamicMBeanInfo() {
		// For this class the no-arg constructor is the only public one, so constructors[0] is that
		// constructor.
		Constructor<?>[] constructors = this.getClass().getConstructors();
		dConstructors[0] = new MBeanConstructorInfo("Stats(): Constructs a Stats Mbean object",
				     constructors[0]);
		                
		// A null signature means the operations take no arguments; MBeanOperationInfo treats null
		// like an empty array.
		MBeanParameterInfo[] params = null;
		// Operation names match the public methods reset and stats of this class.
		dOperations[0] = new MBeanOperationInfo("reset",
							"reset(): reset counters",
							params, 
							"void",
							MBeanOperationInfo.ACTION);
		dOperations[1] = new MBeanOperationInfo("stats",
				"stats(): display on/off stats",
				params, 
				"void",
				MBeanOperationInfo.ACTION);
		
		// Combines the attribute list, constructor and operations; the notification list is empty.
		dMBeanInfo = new MBeanInfo(dClassName,
							       dDescription,
				                   xAttributes,
							       dConstructors, 
								   dOperations, 
								   new MBeanNotificationInfo[0]);
    }	
	
	@Override
	public MBeanInfo getMBeanInfo() {
		// Returns the object built in the constructor, so every call gets the same instance.
		return dMBeanInfo;
	}
}
