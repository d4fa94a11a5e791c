/*
 * Holds shared string constants: the platform line and file separators, entry and return markers,
 * two event codes, JNDI lookup names, lifecycle state labels, a source manager name and a thread
 * prefix. Everything is static and final, so any class reads the values without creating an
 * instance.
 */
package com.zallador.ada.reptor.common;

public class CommonStaticImport {

	public static final long serialVersionUID = 1;

	/**
	 * Line Separator
	 */
	public final static String ConsNewLine = System.getProperty("line.separator");

	/**
	 * Both separators are read from system properties once, when the class is initialized, so they
	 * follow the running JVM's platform.
	 */
	public final static String ConsFileSep = System.getProperty("file.separator");


	public static final String ENTERED = "Entered";

	public static final String RETURN = "Returning";

	public static final String EVENTIM = "IM";

	public static final String EVENTCR = "RC";
	
	/**
	 * JNDI names for the Connectors.
	 */

	public static final String JNDICONNECTORS = "java:comp/env/art/source";
	/**
	 * JNDI names for the Engines.
	 */
	public static final String JNDIENGINES = "java:comp/env/art/engine";
	/**
	 * JNDI names for the Targets.
	 */
	public static final String JNDITARGET = "java:comp/env/art/target";
	public static final String JNDIGENERIC = "java:comp/env/art/generic";
	public static final String JNDIADABAS = "java:comp/env/art/adabas";
	public static final String JNDISUBSCRIPTION = "java:comp/env/art/subscription";
	/**
	 * JNDIWEBDAVHL and JNDIFILTER end with a slash, so a name can be appended directly, while the
	 * other java:comp/env names have no trailing slash.
	 */
	public static final String JNDIWEBDAVHL = "java:comp/env/art/webdav/";
	public static final String JNDIFILTER = "java:comp/env/art/filter/";
	public static final String JNDIJDBC = "java:comp/env/jdbc";
	/**
	 * Unlike the other JNDI names, this one is a bare relative name rather than a java:comp/env
	 * path.
	 */
	public static final String JNDIWEBDAVLL = "config";

	/*
	 * States.
	 */
	public static final String STATE_CREATED = "Created";

	/**
	 * The value is "Stopped", not "Complete", so state text matched against a literal must use
	 * "Stopped".
	 */
	public static final String STATE_COMPLETE = "Stopped";

	public static final String STATE_RETRY = "Retry";

	public static final String STATE_RECEIVE = "Receive";

	public static final String STATE_PROCESSING = "Processing";

	public static final String STATE_CLOSING = "Closing";

	public static final String STATE_RUNNING = "Running";

	public static final String STATE_STOPPING = "Stopping";

	public static final String STATE_ACTIVE = "Active";
	
	public static final String STATE_INACTIVE = "Inactive";

	/*
	 * This one should be used for source manager.
	 */
	public static final String CMANAGERNAME = "SourceManager";
	
	public static final String THREADPREFIX = "ART37x-";
}
