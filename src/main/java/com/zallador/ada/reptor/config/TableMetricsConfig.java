/*
 * Keeps running counts of insert, update and delete commands for one table and target, plus a
 * six-bucket histogram of JDBC execution times for each command kind, and publishes them as
 * read-only JMX attributes. The constructor builds the MBeanInfo once. Each inc method raises its
 * own counter and TotalCommands together, and each set...DbExecMs method files one duration into
 * exactly one bucket. Every counter getter turns its long into a String, matching the
 * java.lang.String type declared for every attribute. The reset operation zeroes all counters but
 * keeps Table and Target.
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
 * Stats Mbean Object.
 * 
 *
 */

public class TableMetricsConfig extends BaseMetricsConfig implements DynamicMBean {
	
	public static final String CLASS = "TableMetricsConfig.";
	
	/**
	 * Set only by the constructor and untouched by reset, so a reset MBean still names its table
	 * and target.
	 */
	public String Table = "";
	public String Target = "";
	
	public long Inserts = 0;
	public long Updates = 0;
	public long Deletes = 0;
	/**
	 * Sum of all amounts passed to the three inc method pairs since construction or the last
	 * reset. It equals Inserts plus Updates plus Deletes as long as those public fields are
	 * changed only through the inc methods.
	 */
	public long TotalCommands = 0;
	
	/**
	 * Duration buckets in milliseconds, as filled by setInsertDbExecMs: under 10, 10 to 49, 50 to
	 * 99, 100 to 998, 999 to 59999, and 60000 or more. The update and delete groups below use the
	 * same bounds.
	 */
	public long dbInsertExecLt10Ms = 0;
	public long dbInsertExecLt50Ms = 0;
	public long dbInsertExecLt100Ms = 0;
	public long dbInsertExecLt999Ms = 0;
	public long dbInsertExecLt060Sec = 0;
	public long dbInsertExecMt001Min = 0;
	
	public long dbUpdateExecLt10Ms = 0;
	public long dbUpdateExecLt50Ms = 0;
	public long dbUpdateExecLt100Ms = 0;
	public long dbUpdateExecLt999Ms = 0;
	public long dbUpdateExecLt060Sec = 0;
	public long dbUpdateExecMt001Min = 0;
	
	public long dbDeleteExecLt10Ms = 0;
	public long dbDeleteExecLt50Ms = 0;
	public long dbDeleteExecLt100Ms = 0;
	public long dbDeleteExecLt999Ms = 0;
	public long dbDeleteExecLt060Sec = 0;
	public long dbDeleteExecMt001Min = 0;
	
	
	/**
	 * Attribute descriptors shared by all instances. Each name matches a public field, and each is
	 * declared as java.lang.String although the counters are longs. Each is readable, not writable
	 * and not an is-style getter.
	 */
	private static MBeanAttributeInfo[] xAttributes = new MBeanAttributeInfo[] 
	{ 
	  new MBeanAttributeInfo("Table","java.lang.String","Table Name.",true,false,false),
	  new MBeanAttributeInfo("Target","java.lang.String","Target Name.",true,false,false),
	  new MBeanAttributeInfo("Inserts","java.lang.String","Table Inserts.",true,false,false),
	  new MBeanAttributeInfo("Updates","java.lang.String","Table Updates.",true,false,false),
	  new MBeanAttributeInfo("Deletes","java.lang.String","Table Deletes.",true,false,false),
	  new MBeanAttributeInfo("TotalCommands","java.lang.String","Table Total Commands.",true,false,false),
	  
	  new MBeanAttributeInfo("dbInsertExecLt10Ms","java.lang.String","JDBC Insert Execution Time <10Ms    ",true,false,false),
	  new MBeanAttributeInfo("dbInsertExecLt50Ms","java.lang.String","JDBC Insert Execution Time <50Ms    ",true,false,false),
	  new MBeanAttributeInfo("dbInsertExecLt100Ms","java.lang.String","JDBC Insert Execution Time <100Ms   ",true,false,false),
	  new MBeanAttributeInfo("dbInsertExecLt999Ms","java.lang.String","JDBC Insert Execution Time <999Ms   ",true,false,false),
	  new MBeanAttributeInfo("dbInsertExecLt060Sec","java.lang.String","JDBC Insert Execution Time < 60s    ",true,false,false),
	  new MBeanAttributeInfo("dbInsertExecMt001Min","java.lang.String","JDBC Insert Execution Time >1 Min   ",true,false,false),
	  
	  new MBeanAttributeInfo("dbUpdateExecLt10Ms","java.lang.String","JDBC Update Execution Time <10Ms    ",true,false,false),
	  new MBeanAttributeInfo("dbUpdateExecLt50Ms","java.lang.String","JDBC Update Execution Time <50Ms    ",true,false,false),
	  new MBeanAttributeInfo("dbUpdateExecLt100Ms","java.lang.String","JDBC Update Execution Time <100Ms   ",true,false,false),
	  new MBeanAttributeInfo("dbUpdateExecLt999Ms","java.lang.String","JDBC Update Execution Time <999Ms   ",true,false,false),
	  new MBeanAttributeInfo("dbUpdateExecLt060Sec","java.lang.String","JDBC Update Execution Time < 60s    ",true,false,false),
	  new MBeanAttributeInfo("dbUpdateExecMt001Min","java.lang.String","JDBC Update Execution Time >1 Min   ",true,false,false),
	  
	  new MBeanAttributeInfo("dbDeleteExecLt10Ms","java.lang.String","JDBC Delete Execution Time <10Ms    ",true,false,false),
	  new MBeanAttributeInfo("dbDeleteExecLt50Ms","java.lang.String","JDBC Delete Execution Time <50Ms    ",true,false,false),
	  new MBeanAttributeInfo("dbDeleteExecLt100Ms","java.lang.String","JDBC Delete Execution Time <100Ms   ",true,false,false),
	  new MBeanAttributeInfo("dbDeleteExecLt999Ms","java.lang.String","JDBC Delete Execution Time <999Ms   ",true,false,false),
	  new MBeanAttributeInfo("dbDeleteExecLt060Sec","java.lang.String","JDBC Delete Execution Time < 60s    ",true,false,false),
	  new MBeanAttributeInfo("dbDeleteExecMt001Min","java.lang.String","JDBC Delete Execution Time >1 Min   ",true,false,false)
	};
	
/**
 * Constructor.
 * 
 * @param $table Table Name
 * @param $target  Target Name
 */
	public TableMetricsConfig(String $table, String $target) {
		// Field initializers, including the one-slot dConstructors and dOperations arrays declared
		// further down, run before this constructor body, so those arrays already exist when they
		// are filled here.
		buildDynamicMBeanInfo();
		
		Table = $table;
		Target = $target;
	}
	
	/**
	 * Published as the only MBean operation. After it runs, every getter except getTable and
	 * getTarget returns "0" until new commands or durations are counted.
	 */
	public void reset()
	{
		Inserts = 0;
		Updates = 0;
		Deletes = 0;
		TotalCommands = 0;
		
		dbInsertExecLt10Ms = 0;
		dbInsertExecLt50Ms = 0;
		dbInsertExecLt100Ms = 0;
		dbInsertExecLt999Ms = 0;
		dbInsertExecLt060Sec = 0;
		dbInsertExecMt001Min = 0;
		
		dbUpdateExecLt10Ms = 0;
	    dbUpdateExecLt50Ms = 0;
	    dbUpdateExecLt100Ms = 0;
	    dbUpdateExecLt999Ms = 0;
		dbUpdateExecLt060Sec = 0;
		dbUpdateExecMt001Min = 0;
		
		dbDeleteExecLt10Ms = 0;
	    dbDeleteExecLt50Ms = 0;
	    dbDeleteExecLt100Ms = 0;
	    dbDeleteExecLt999Ms = 0;
		dbDeleteExecLt060Sec = 0;
		dbDeleteExecMt001Min = 0;
	} // reset
	
	public String getTable() {
		return Table;
	}
	public String getTarget() {
		return Target;
	}

	public String getInserts() {
		return Long.toString(Inserts);
	}
	
	public void incInserts() {
		Inserts += 1;
		TotalCommands += 1;
	}
	
	/**
	 * Adds $value as given, with no sign check, to both Inserts and TotalCommands. For example, a
	 * batch of 25 rows raises each by 25, and a negative value lowers both.
	 */
	public void incInserts(long $value) {
		Inserts += $value;
		TotalCommands += $value;
	}
	
	public void setInsertDbExecMs(long $value) {

		// Branches are tested in ascending order, so the first bound the value is below wins. For
		// example, 7 ms lands in Lt10Ms and 75 ms in Lt100Ms. 999 ms fails the < 999 test and
		// lands in Lt060Sec, and 60000 ms falls through to Mt001Min. Negative values count as
		// under 10.
		if ($value < 10) { // =Ms
			dbInsertExecLt10Ms += 1;
		} // <10
		else if ($value < 50) {
			dbInsertExecLt50Ms += 1;
		} // <50
		else if ($value < 100) {
			dbInsertExecLt100Ms += 1;
		} // <100
		else if ($value < 999) {
			dbInsertExecLt999Ms += 1;
		} // <999
		else if ($value < 60000) {
			dbInsertExecLt060Sec += 1;
		} // <60 sec
		else
	
		{
			dbInsertExecMt001Min += 1;
		} // >= 60 sec
		
	} // setInsertDbExecMs
	
	public String getDbInsertExecLt10Ms()
	{
		return  Long.toString(dbInsertExecLt10Ms);
	}
	
public String getDbInsertExecLt50Ms()
   {
	return  Long.toString(dbInsertExecLt50Ms);
   }

public String getDbInsertExecLt100Ms()
{
	return  Long.toString(dbInsertExecLt100Ms);
}

public String getDbInsertExecLt999Ms()
{
	return  Long.toString(dbInsertExecLt999Ms);
}

public String getDbInsertExecLt060Sec()
{
	return  Long.toString(dbInsertExecLt060Sec);
}

public String getDbInsertExecMt001Min()
{
	return  Long.toString(dbInsertExecMt001Min);
}

public String getTotalCommands() {
		return Long.toString(TotalCommands);
	}
	
	public String getUpdates() {
		return Long.toString(Updates);

	}
	
	public void incUpdates() {
		Updates += 1;
		TotalCommands += 1;
	}
	
	public void incUpdates(long $value) {
		Updates += $value;
		TotalCommands += $value;
	}
	
	public void setUpdateDbExecMs(long $value) {

		// Same ladder as setInsertDbExecMs: for example, 50 ms fails < 50 and is counted in
		// dbUpdateExecLt100Ms.
		if ($value < 10) { // =Ms
			dbUpdateExecLt10Ms += 1;
		} // <10
		else if ($value < 50) {
			dbUpdateExecLt50Ms += 1;
		} // <50
		else if ($value < 100) {
			dbUpdateExecLt100Ms += 1;
		} // <100
		else if ($value < 999) {
			dbUpdateExecLt999Ms += 1;
		} // <999
		else if ($value < 60000) {
			dbUpdateExecLt060Sec += 1;
		} // <60 sec
		else {
			dbUpdateExecMt001Min += 1;
		} // >= 60 sec
	} // setUpdateDbExecMs
	
	public String getDbUpdateExecLt10Ms()
	{
		return Long.toString(dbUpdateExecLt10Ms);
	}
	
	public String getDbUpdateExecLt50Ms()
	{
		return Long.toString(dbUpdateExecLt50Ms);
	}
	
	public String getDbUpdateExecLt100Ms()
	{
		return Long.toString(dbUpdateExecLt100Ms);
	}
	
	public String getDbUpdateExecLt999Ms()
	{
		return Long.toString(dbUpdateExecLt999Ms);
	}
	
	public String getDbUpdateExecLt060Sec()
	{
		return Long.toString(dbUpdateExecLt060Sec);
	}
	
	public String getDbUpdateExecMt001Min()
	{
		return Long.toString(dbUpdateExecMt001Min);
	}
	
	public String getDeletes() {
		return Long.toString(Deletes);

	}
	
	public void incDeletes() {
		Deletes += 1;
		TotalCommands += 1;
	}
	
	public void incDeletes(long $value) {
		Deletes += $value;
		TotalCommands += $value;
	}
	
	public void setDeleteDbExecMs(long $value) {

		// Same bounds again: 9 ms goes to dbDeleteExecLt10Ms and 10 ms to dbDeleteExecLt50Ms.
		if ($value < 10) { // =Ms
			dbDeleteExecLt10Ms += 1;
		} // <10
		else if ($value < 50) {
			dbDeleteExecLt50Ms += 1;
		} // <50
		else if ($value < 100) {
			dbDeleteExecLt100Ms += 1;
		} // <100
		else if ($value < 999) {
			dbDeleteExecLt999Ms += 1;
		} // <999
		else if ($value < 60000) {
			dbDeleteExecLt060Sec += 1;
		} // <60 sec
		else {
			dbDeleteExecMt001Min += 1;
		} // >= 60 sec
	} // setDeleteDbExecMs
	
	public String getDbDeleteExecLt10Ms()
	{
		return Long.toString(dbDeleteExecLt10Ms);
	}
	
	public String getDbDeleteExecLt50Ms()
	{
		return Long.toString(dbDeleteExecLt50Ms);
	}
	
	public String getDbDeleteExecLt100Ms()
	{
		return Long.toString(dbDeleteExecLt100Ms);
	}
	
	public String getDbDeleteExecLt999Ms()
	{
		return Long.toString(dbDeleteExecLt999Ms);
	}
	
	public String getDbDeleteExecLt060Sec()
	{
		return Long.toString(dbDeleteExecLt060Sec);
	}
	
	public String getDbDeleteExecMt001Min()
	{
		return Long.toString(dbDeleteExecMt001Min);
	}
	
	
	
	
	// Dynamic Bean Methods
	
	private MBeanInfo dMBeanInfo = null;
	private MBeanConstructorInfo[] dConstructors = new MBeanConstructorInfo[1]; 
	private MBeanOperationInfo[] dOperations = new MBeanOperationInfo[1];
	
	/**
	 * Taken from the runtime class, so a subclass instance reports its own name in the MBeanInfo.
	 */
	private String dClassName = this.getClass().getName();
	private String dDescription = "Table Metrics.";
	
	private void buildDynamicMBeanInfo() {
		
	    // getConstructors returns only public constructors, and this class declares one, so index
	    // 0 is the (String, String) constructor.
	    Constructor<?>[] constructors = this.getClass().getConstructors();
	    dConstructors[0] = new MBeanConstructorInfo("Stats(): Constructs a Stats Mbean object",
	                                                constructors[0]);
	        
	    // MBeanOperationInfo treats a null signature like an empty array, so reset is described as
	    // taking no arguments. ACTION marks it as changing state.
	    MBeanParameterInfo[] params = null;
	    dOperations[0] = new MBeanOperationInfo("reset", "reset(): reset counters",
	                                              params, "void", MBeanOperationInfo.ACTION);
	    
	    // Built once per instance with no notifications declared. getMBeanInfo returns this same
	    // object on every call.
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
