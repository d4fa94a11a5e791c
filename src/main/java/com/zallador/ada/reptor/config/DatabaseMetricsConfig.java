package com.zallador.ada.reptor.config;

import java.lang.reflect.Constructor;
import java.util.Date;

import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanConstructorInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanNotificationInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;

/** DatabaseMetricsConfig : Database Metrics display (JDBC like) exposed as a dynamic MBean
 */
@SuppressWarnings("nls")
public class DatabaseMetricsConfig
	extends BaseMetricsConfig
	implements DynamicMBean
	{

	/** the name for the class */
	public static final String			CLASS				= "DatabaseMetricsConfig.";

	// attributes
	public String						DbName				= null;
	public String						DbVersion			= null;
	public String						DbUrl				= null;
	public String						DbDriverClass		= null;
	public String						DbDriverName		= null;
	public String						DbDriverVersion		= null;
	public String						DbUserName			= null;
	public long							Connections			= 0l;
	public long							ConnectionsReused	= 0l;
	public long							Statements			= 0l;
	public java.util.Date				TimeLastConnection	= null;
	public long							Commits				= 0l;
	public long							TransactionTime		= 0l;
	public long							dbExecLt10Ms		= 0l;
	public long							dbExecLt50Ms		= 0l;
	public long							dbExecLt100Ms		= 0l;
	public long							dbExecLt999Ms		= 0l;
	public long							dbExecMt001Sec		= 0l;
	/**
	 * Running sum, count and closing time of the current JDBC averaging window.
	 */
	private long						totalTime			= 0l;
	private int							totalCount			= 0;
	private long						nextMinStamp		= 0l;
	public long							lastAverage			= 0l;
	/**
	 * Length of the averaging window in ms (one minute), shared by the JDBC and ART averages.
	 */
	private long						bracketTime			= 60000l;

	public long							artExecLt10Ms		= 0l;
	public long							artExecLt50Ms		= 0l;
	public long							artExecLt100Ms		= 0l;
	public long							artExecLt999Ms		= 0l;
	public long							artExecMt001Sec		= 0l;
	/**
	 * Running sum, count and closing time of the current ART averaging window.
	 */
	private long						artTotalTime		= 0l;
	private int							artTotalCount		= 0;
	private long						artNextMinStamp		= 0l;
	public long							artLastAverage		= 0l;
	/**
	 * Each flag is paired with a "True"/"False" string. stats(), fakeiud() and reset() keep the
	 * two in step, and only the string form appears in the attribute list.
	 */
	public boolean						printArtTime		= false;
	public String						sPrintArtTime		= "False";
	public boolean						bfakeIUD			= false;
	public String						sFakeIUD			= "False";

	// attribute List
	private static MBeanAttributeInfo[]	xAttributes			=
											{
											new MBeanAttributeInfo("DbName", "java.lang.String",
											    "Data Base Name.              ", true, false, false),
											new MBeanAttributeInfo("DbVersion", "java.lang.String",
											    "Data Base Version.           ", true, false, false),
											new MBeanAttributeInfo("DbUrl", "java.lang.String",
											    "Data Base Url.               ", true, false, false),
											new MBeanAttributeInfo("DbDriverClass", "java.lang.String",
											    "Data Base Driver Class.      ", true, false, false),
											new MBeanAttributeInfo("DbDriverName", "java.lang.String",
											    "Data Base Driver Name.       ", true, false, false),
											new MBeanAttributeInfo("DbDriverVersion", "java.lang.String",
											    "Data Base Driver Version.    ", true, false, false),
											new MBeanAttributeInfo("DbUserName", "java.lang.String",
											    "User Name.                   ", true, false, false),
											new MBeanAttributeInfo("Commits", "java.lang.String",
											    "Number of Commits.           ", true, false, false),
											new MBeanAttributeInfo("Connections", "java.lang.String",
											    "Number of Connections.       ", true, false, false),
											new MBeanAttributeInfo("ConnectionsReused", "java.lang.String",
											    "Number of Connections Reused.", true, false, false),
											new MBeanAttributeInfo("Statements", "java.lang.String",
											    "Number of Statements.        ", true, false, false),
											new MBeanAttributeInfo("TimeLastConnection", "java.lang.String",
											    "Time of Last Connection.     ", true, false, false),
											new MBeanAttributeInfo("TransactionTime", "java.lang.String",
											    "Total RDBMS Time.            ", true, false, false),
											new MBeanAttributeInfo("dbExecLt10Ms", "java.lang.String",
											    "JDBC Execution Time <10Ms    ", true, false, false),
											new MBeanAttributeInfo("dbExecLt50Ms", "java.lang.String",
											    "JDBC Execution Time <50Ms    ", true, false, false),
											new MBeanAttributeInfo("dbExecLt100Ms", "java.lang.String",
											    "JDBC Execution Time <100Ms   ", true, false, false),
											new MBeanAttributeInfo("dbExecLt999Ms", "java.lang.String",
											    "JDBC Execution Time <999Ms   ", true, false, false),
											new MBeanAttributeInfo("dbExecMt001Sec", "java.lang.String",
											    "JDBC Execution Time >1 Sec   ", true, false, false),
											new MBeanAttributeInfo("lastAverage", "java.lang.String",
											    "JDBC Average Time            ", true, false, false),
											new MBeanAttributeInfo("artExecLt10Ms", "java.lang.String",
											    "ART Execution Time <10Ms     ", true, false, false),
											new MBeanAttributeInfo("artExecLt50Ms", "java.lang.String",
											    "ART Execution Time <50Ms     ", true, false, false),
											new MBeanAttributeInfo("artExecLt100Ms", "java.lang.String",
											    "ART Execution Time <100Ms    ", true, false, false),
											new MBeanAttributeInfo("artExecLt999Ms", "java.lang.String",
											    "ART Execution Time <999Ms    ", true, false, false),
											new MBeanAttributeInfo("artExecMt001Sec", "java.lang.String",
											    "ART Execution Time >1 Sec    ", true, false, false),
											new MBeanAttributeInfo("artLastAverage", "java.lang.String",
											    "ART Average Time             ", true, false, false),
											new MBeanAttributeInfo("sPrintArtTime", "java.lang.String",
											    "ART Display backend stats    ", true, false, false),
											new MBeanAttributeInfo("sFakeIUD", "java.lang.String",
											    "Fake DB Insert/Update/Delete ", true, false, false)
										};

	/** default constructor */
	public DatabaseMetricsConfig()
		{
		// Field initializers have already filled dConstructors, dOperations, dClassName and
		// dDescription before this runs. Without this call getMBeanInfo would return null.
		buildDynamicMBeanInfo();
		}

	/** reset the count fields */
	public void reset()
		{
		Connections = 0l;
		ConnectionsReused = 0l;
		Statements = 0l;
		Commits = 0l;
		TransactionTime = 0l;
		// reset also switches both toggles off and sets their string forms back to "False".
		printArtTime = false;
		sPrintArtTime = "False";
		bfakeIUD = false;
		sFakeIUD = "False";

		dbExecLt10Ms = 0l;
		dbExecLt50Ms = 0l;
		dbExecLt100Ms = 0l;
		dbExecLt999Ms = 0l;
		dbExecMt001Sec = 0l;
		TransactionTime = 0l;
		totalTime = 0l;
		totalCount = 0;
		nextMinStamp = 0l;
		lastAverage = 0l;
		artExecLt10Ms = 0l;
		artExecLt50Ms = 0l;
		artExecLt100Ms = 0l;
		artExecLt999Ms = 0l;
		artExecMt001Sec = 0l;
		artTotalTime = 0l;
		artTotalCount = 0;
		artNextMinStamp = 0l;
		artLastAverage = 0l;
		}

	/** toggle display of stats */
	public void stats()
		{
		// The string mirror must follow the flag, since it is the only form exposed as an
		// attribute.
		printArtTime = !printArtTime;
		if (printArtTime)
			{
			sPrintArtTime = "True";
			}
		else
			{
			sPrintArtTime = "False";
			}
		}

	/** toggle execution of fake insert/update/delete */
	public void fakeiud()
		{
		// The string mirror must follow the flag, since it is the only form exposed as an
		// attribute.
		bfakeIUD = !bfakeIUD;
		if (bfakeIUD)
			{
			sFakeIUD = "True";
			}
		else
			{
			sFakeIUD = "False";
			}
		}

	/** @return the DbName */
	public String getDbName()
		{
		return this.DbName;
		}

	/** @param value the value to set */
	public void setDbName(String value)
		{
		this.DbName = value;
		}

	/** @return the DbVersion */
	public String getDbVersion()
		{
		return this.DbVersion;
		}

	/** @param value the value to set */
	public void setDbVersion(String value)
		{
		this.DbVersion = value;
		}

	/** @return the DbUrl */
	public String getDbUrl()
		{
		return this.DbUrl;
		}

	/** @param value the value to set */
	public void setDbUrl(String value)
		{
		this.DbUrl = value;
		}

	/** @return the DbDriverClass */
	public String getDbDriverClass()
		{
		return this.DbDriverClass;
		}

	/** @param value the value to set */
	public void setDbDriverClass(String value)
		{
		this.DbDriverClass = value;
		}

	/** @return the DbDriverName */
	public String getDbDriverName()
		{
		return this.DbDriverName;
		}

	/** @param value the value to set */
	public void setDbDriverName(String value)
		{
		this.DbDriverName = value;
		}

	/** @return the DbDriverVersion */
	public String getDbDriverVersion()
		{
		return this.DbDriverVersion;
		}

	/** @param value the value to set */
	public void setDbDriverVersion(String value)
		{
		this.DbDriverVersion = value;
		}

	/** @return the TimeLastConnection */
	public String getTimeLastConnection()
		{
		// No time exists until incConnections or setTimeLastConnection stores one, so placeholder
		// text is returned instead.
		if (this.TimeLastConnection == null)
			{
			return "Value not Set";
			}
		else
			{
			// Date.toString formats in the JVM's default time zone.
			return this.TimeLastConnection.toString();
			}
		}

	/** @param value the TimeLastConnection to set */
	public void setTimeLastConnection(Date value)
		{
		this.TimeLastConnection = value;
		}

	/** @return the Connections */
	public String getConnections()
		{
		// Counters are returned as strings to match the java.lang.String type declared for every
		// attribute.
		return Long.toString(this.Connections);
		}

	/** count a new connection and record its time */
	public void incConnections()
		{
		Connections++;
		// Only new connections stamp the time; incConnectionsReused leaves it unchanged.
		setTimeLastConnection(new java.util.Date());
		}

	/** @return the ConnectionsReused */
	public String getConnectionsReused()
		{
		return Long.toString(this.ConnectionsReused);
		}

	/** count a reused connection */
	public void incConnectionsReused()
		{
		ConnectionsReused++;
		}

	/** @return the Commits */
	public String getCommits()
		{
		return Long.toString(this.Commits);
		}

	/** Commit the executed SQL statements */
	public void incCommits()
		{
		this.Commits++;
		}

	/** @return the Statements */
	public String getStatements()
		{
		return Long.toString(this.Statements);
		}

	/** Statement Executed */
	public void incStatements()
		{
		this.Statements++;
		}

	/** @return the DbUserName */
	public String getDbUserName()
		{
		return DbUserName;
		}

	/** @param value the value to set */
	public void setDbUserName(String value)
		{
		this.DbUserName = value;
		}

	/** @return the TransactionTime */
	public String getTransactionTime()
		{
		return Long.toString(this.TransactionTime);
		}

	/** transaction executed in ms */
	public void incTransactionTime(long value)
		{
		// The value is added as given, in ms.
		this.TransactionTime += value;
		}

	/** record a JDBC execution time in ms */
	public void setDbExecMs(long dbExecMs)
		{
		// Buckets exclude their upper bound. For example 9 ms counts under <10, 10 under <50, 998
		// under <999, and 999 or more under >1 sec. Negative values fall into <10.
		if (dbExecMs < 10)
			{
			incDbExecLt10Ms();
			}
		else if (dbExecMs < 50)
			{
			incDbExecLt50Ms();
			}
		else if (dbExecMs < 100)
			{
			incDbExecLt100Ms();
			}
		else if (dbExecMs < 999)
			{
			incDbExecLt999Ms();
			}
		else
			{
			incDbExecMt001Sec();
			}
		// calc a per minute average ( adds performance overhead )
		long now = System.currentTimeMillis();
		// A stamp of 0 means no window has started yet, so the first sample opens one that closes
		// bracketTime ms later.
		if (nextMinStamp == 0)
			{
			nextMinStamp = now + bracketTime;
			}
		// accumulate values
		totalTime += dbExecMs;
		totalCount++;

		// The sample is added before this check, so the call that passes the window is counted in
		// the average and then cleared. For example, 10, 20 and 30 ms within the minute, then 40
		// ms just after it, gives 100 / 4 = 25.
		if (now > nextMinStamp)
			{
			// get average
			if (totalCount > 0)
				{
				// Long division truncates, so 100 ms over 3 samples gives 33.
				lastAverage = (totalTime / totalCount);
				}
			// The next window starts from this call, not from the old stamp. lastAverage changes
			// only when a call arrives after a window ends; with no calls it keeps its old value.
			nextMinStamp = now + bracketTime;

			// reset counters
			totalTime = 0;
			totalCount = 0;
			}
		}

	/** @return the dbExecLt10Ms */
	public String getDbExecLt10Ms()
		{
		return Long.toString(dbExecLt10Ms);
		}

	/** increment dbExecLt10Ms */
	private void incDbExecLt10Ms()
		{
		dbExecLt10Ms++;
		}

	/** @return the dbExecLt50Ms */
	public String getDbExecLt50Ms()
		{
		return Long.toString(dbExecLt50Ms);
		}

	/** increment dbExecLt50Ms */
	private void incDbExecLt50Ms()
		{
		dbExecLt50Ms++;
		}

	/** @return the dbExecLt100Ms */
	public String getDbExecLt100Ms()
		{
		return Long.toString(dbExecLt100Ms);
		}

	/** increment dbExecLt100Ms */
	private void incDbExecLt100Ms()
		{
		dbExecLt100Ms++;
		}

	/** @return the dbExecLt999Ms */
	public String getDbExecLt999Ms()
		{
		return Long.toString(dbExecLt999Ms);
		}

	/** increment dbExecLt999Ms */
	private void incDbExecLt999Ms()
		{
		dbExecLt999Ms++;
		}

	/** @return the dbExecMt001Sec */
	public String getDbExecMt001Sec()
		{
		return Long.toString(dbExecMt001Sec);
		}

	/** increment dbExecMt001Sec */
	private void incDbExecMt001Sec()
		{
		dbExecMt001Sec++;
		}

	/** @return the lastAverage jdbc time */
	public String getLastAverage()
		{
		return Long.toString(lastAverage);
		}

	/**
	 * record an ART execution time in ms
	 */
	public void setARTExecMs(long artExecMs)
		{
		// Same boundaries as the JDBC buckets: 999 or more counts as over one second.
		if (artExecMs < 10)
			{
			incArtExecLt10Ms();
			}
		else if (artExecMs < 50)
			{
			incArtExecLt50Ms();
			}
		else if (artExecMs < 100)
			{
			incArtExecLt100Ms();
			}
		else if (artExecMs < 999)
			{
			incArtExecLt999Ms();
			}
		else
			{
			incArtExecMt001Sec();
			}
		// calc a per minute average ( adds performance overhead )
		long now = System.currentTimeMillis();
		// A stamp of 0 means no ART window has started; reset() sets it back to 0.
		if (artNextMinStamp == 0)
			{
			artNextMinStamp = now + bracketTime;
			}
		// accumulate values
		artTotalTime += artExecMs;
		artTotalCount++;

		// The closing sample is counted before the average is taken, as in setDbExecMs.
		if (now > artNextMinStamp)
			{
			// get average
			if (artTotalCount > 0)
				{
				artLastAverage = (artTotalTime / artTotalCount);
				}
			artNextMinStamp = now + bracketTime;

			// reset counters
			artTotalTime = 0;
			artTotalCount = 0;
			}
		}

	/** @return the lastAverage art time */
	public String getArtLastAverage()
		{
		return Long.toString(artLastAverage);
		}

	/** @return the artExecLt10Ms */
	public String getArtExecLt10Ms()
		{
		return Long.toString(artExecLt10Ms);
		}

	/** increment artExecLt10Ms */
	private void incArtExecLt10Ms()
		{
		artExecLt10Ms++;
		}

	/** @return the artExecLt50Ms */
	public String getArtExecLt50Ms()
		{
		return Long.toString(artExecLt50Ms);
		}

	/** increment artExecLt50Ms */
	private void incArtExecLt50Ms()
		{
		artExecLt50Ms++;
		}

	/** @return the artExecLt100Ms */
	public String getArtExecLt100Ms()
		{
		return Long.toString(artExecLt100Ms);
		}

	/** increment artExecLt100Ms */
	private void incArtExecLt100Ms()
		{
		artExecLt100Ms++;
		}

	/** @return the artExecLt999Ms */
	public String getArtExecLt999Ms()
		{
		return Long.toString(artExecLt999Ms);
		}

	/** increment artExecLt999Ms */
	private void incArtExecLt999Ms()
		{
		artExecLt999Ms++;
		}

	/** @return the artExecMt001Sec */
	public String getArtExecMt001Sec()
		{
		return Long.toString(artExecMt001Sec);
		}

	/** increment artExecMt001Sec */
	private void incArtExecMt001Sec()
		{
		artExecMt001Sec++;
		}

	/**
	 * @return the sPrintArtTime
	 */
	public String getsPrintArtTime()
		{
		return sPrintArtTime;
		}

	/**
	 * @return "True" or "False" depending on whether fake DB insert/update/delete is on
	 */
	public String getsFakeIUD()
		{
		return sFakeIUD;
		}

	// /////////////////////////////////////////////////////////////////
	// dynamic mBean section
	// /////////////////////////////////////////////////////////////////
	/** The MbeanInformation object */
	private MBeanInfo				dMBeanInfo	= null;

	/** the constructor list */
	private MBeanConstructorInfo[]	dConstructors	= new MBeanConstructorInfo[1];
	/** the operations list */
	private MBeanOperationInfo[]	dOperations		= new MBeanOperationInfo[3];

	/** the class name reported in the MBeanInfo */
	private String					dClassName		= this.getClass().getName();

	/** the description reported in the MBeanInfo */
	private String					dDescription	= "Database Metrics.";

	/** this allows the reflection to build the MBeanInfo */
	@SuppressWarnings("unchecked")
	private void buildDynamicMBeanInfo()
		{
		Constructor[] constructors = this.getClass().getConstructors();
		// getConstructors lists only public constructors. This class declares a single public
		// no-arg one, so index 0 is that one.
		dConstructors[0] = new MBeanConstructorInfo("Stats(): Constructs a Stats Mbean object", constructors[0]);

		// A null signature has the same effect as an empty array, so all three operations take no
		// arguments.
		MBeanParameterInfo[] params = null;
		/* @formatter:off */
		dOperations[0] = new MBeanOperationInfo(
			"reset",
		    "reset(): reset counters",
		    params,						//signature
			"void",						//return type
			MBeanOperationInfo.ACTION);

		// The operation names must match the method names reset, stats and fakeiud.
		dOperations[1] = new MBeanOperationInfo(
			"stats",
			"stats(): display on/off stats",
			params,						//signature
			"void",						//return type
			MBeanOperationInfo.ACTION);

		dOperations[2] = new MBeanOperationInfo(
			"fakeiud",
			"fakeiud() db insert/update/delete",
			params,						//signature
			"void",						//return type
			MBeanOperationInfo.ACTION);
		/* @formatter:on */
		/* now create the class MBeanInfo member */
		dMBeanInfo = new MBeanInfo(dClassName, dDescription, xAttributes, dConstructors, dOperations,
		    new MBeanNotificationInfo[] {});

		}

	/* @see DynamicMBean#getMBeanInfo() */
	@Override
	public MBeanInfo getMBeanInfo()
		{
		// Built once in the constructor; every call returns the same instance.
		return dMBeanInfo;
		}
	// /////////////////////////////////////////////////////////////////
	// end dynamic mBean section
	// /////////////////////////////////////////////////////////////////

	}
