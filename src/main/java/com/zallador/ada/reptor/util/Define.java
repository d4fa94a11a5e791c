/*
 * Holds the module's shared constants and static helpers: name and version strings, database type
 * codes and driver class names, key and command labels, and path builders. The path builders
 * append fixed subdirectories to the catalina.base system property, using the platform file
 * separator. State lives in static fields shared by every caller: two transaction-id counters, and
 * lazily cached protocol and shutdown strings. Path builders that read catalina.base directly
 * return null when it is unset. getPropertyIfDirectory and getenvIfDirectory throw
 * IllegalStateException instead. Version strings are derived at class load from MAJOR_VERSION and
 * MINOR_VERSION.
 */
package com.zallador.ada.reptor.util;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Utility static final definitions used throughout the code.
 */
public final class Define {
    /**
     * The system-dependent line separator.
     */
    public final static String newLine = System.getProperty("line.separator");
    
    /**
     * Every path helper below compares this with "/" to choose its segments. Any other separator
     * value falls into the backslash branches.
     */
    public final static String fileSep = System.getProperty("file.separator");

    public final static String OPERATIONAL_SYSTEM = System.getProperty("os.name");
    
    public final static String SAG = "SAG";
    public final static String SOFTWARE_AG = "Software AG";
    public final static String UPPERCASE_ART = "ART";
    public final static String LOWERCASE_ART = "art";
    public final static String PRODUCT_NAME = "Event Replicator Target Adapter";
    public final static String WAS_SUCCESSFUL = "was successful!";
   
    /**
     * Read from the default locale once, at class load, so a later locale change does not alter
     * it.
     */
    public final static char   DECIMAL_SYMBOL = new DecimalFormatSymbols().getDecimalSeparator();

    public final static String V_CHAR = "V";
    public final static String  MAJOR_VERSION = "3";
    public final static String  MINOR_VERSION = "7";
    public final static String  PATH_LEVEL = "x";
    /**
     * With the parts above this resolves to "art37". The derived strings below follow the same
     * concatenation, giving "3.7.x", "V3.7.x", "V37" and ",Version=V37".
     */
    public final static String LOWERCASE_ARTMN = LOWERCASE_ART + MAJOR_VERSION + MINOR_VERSION;
    public final static String s_artversion   = MAJOR_VERSION + "." + MINOR_VERSION + "." + PATH_LEVEL;
    public final static String XML_FILETYPE = ".xml";
    public final static String V_ART_VERSION = V_CHAR + s_artversion;
    public final static String JMX_ARTVERSION = V_CHAR + MAJOR_VERSION + MINOR_VERSION;
    public final static String CJMXARTVER = ",Version=" + JMX_ARTVERSION;
    
    public final static String home_name = "catalina.home";
    
    public final static String base_name = "catalina.base";
    
    public final static String sHasMuKey = "mu";
    public final static String sHasPeKey = "pe";
    public final static String sPrimaryKey = "pk";
    public final static String sCompositeKey = "ck";
    public final static String sHasKyKey = "ky" ;
    public final static String sHasUkKey = "uk";
    
    public final static String sCreate = "Create";
    public final static String sAlter = "Alter";
    public final static String sDelete = "Delete";
    public final static String sUpdate = "Update";
    public final static String sInsert = "Insert";
    public final static String sPopulate = "Populate";
    public final static String sCURSOR = "CURSOR";
    public final static String sSelect = "Select";
    public static final String sError = "ERROR: ";
    
    public final static String sGrant = "Grant";
    public final static String sDrop = "Drop";
    public final static String sISN = "ISN";
    public final static String sString = "String";
    public final static String sDecimal = "decimal";
    public final static String sDate = "date";
    public final static String sBinary = "binary";
    public final static String sFloat = "float";
    public final static String sTime = "time";
    public final static String sInteger = "integer";
    
    public final static String sFail = "FAIL";
    public final static String sSUCCESS = "SUCCESS";
    public final static String sFailRetry = "FAILRETRY";
    public final static String sWaitTime = "2S";
    
    public final static String STransEnd = "<TransactionEnd";
    public final static String sTransPart = "</TransactionPart>";
    public final static int lenISN = 30;
    public final static int lenIndex = 3;
    
    public final static String s_no = "N";
    public final static String s_yes = "Y";
    public final static String s_sharp = "#";
   
    public static final String s_defaultCodePage = "cp037";
    public static final String s_utf8CodePage   = "utf-8";
    public static final String s_art_protocol_version = "241";
    
    public static final String s_artshutdown = "SHUTDOWN";
    /**
     * Caches for getArtVersionString and getArtShutdownString. Each stays null until the first
     * call builds its value.
     */
    private static String artVersionString =null;
    private static String artShutdownString =null;
    
    /**
     * Public and not final, so any caller can change it at run time.
     */
    public static int iPerformanceInfo = 10;

    // for DB and Log and Command

    public static final int DB_TYPE_NULL        = 0;
	/**
	 * Type codes run from 0 to 16 without gaps.
	 */
	public static final int DB_TYPE_ADABAS		= 1;
	public static final int DB_TYPE_SQLSERVER 	= 2;
	public static final int DB_TYPE_ORACLE 		= 3;
	public static final int DB_TYPE_CONNX 		= 4;
	public final static int DB_TYPE_DB2         = 5;
	public final static int DB_TYPE_MYSQL       = 6;
	public final static int DB_TYPE_SYBASE      = 7;
	public final static int DB_TYPE_INFORMIX    = 8;
	public final static int DB_TYPE_SYBASE_ASE  = 9;
	public final static int DB_TYPE_TERADATA    = 10;
	public final static int DB_TYPE_WEBSRVICE   = 11;
	public final static int DB_TYPE_JMS         = 12;
	public final static int DB_TYPE_MAXDB       = 13;
	public final static int DB_TYPE_HANA        = 14;
    public final static int DB_TYPE_POSTGRESQL  = 15;
    public final static int DB_TYPE_GENERIC     = 16;





    /**
     * One more than the highest code above (16), so it can serve as an exclusive bound over all
     * type codes.
     */
    public final static int DB_TYPE_LAST        = 17;

	
	public final static String DB_NAME_SQLSERVER = "Sqlserver";
	public final static String DB_NAME_ORACLE = "Oracle";
	public final static String DB_NAME_CONNX = "Connx";
	public final static String DB_NAME_SYBASE = "Sybase";
	public final static String DB_NAME_SYBASEASE = "Sybasease";
	public final static String DB_NAME_TERADATA = "Teradata";   
    public final static String DB_NAME_DB2 = "Db2";
    public final static String DB_NAME_MYSQL = "Mysql";
    public final static String DB_NAME_MAXDB = "MaxDB";
    public final static String DB_NAME_HANA = "HANA";
    public final static String DB_NAME_POSTGRESQL = "PostgreSQL";
   


	/**
	 * These driver class names are static but not final, so code elsewhere can reassign them at
	 * run time.
	 */
	public static String DB_CLASSNAME_DB2              = "com.ibm.db2.jcc.DB2Driver";
	public static String DB_CLASSNAME_MYSQL            = "com.mysql.jdbc.Driver";
	public static String DB_CLASSNAME_ORACLE           = "oracle.jdbc.driver.OracleDriver";
	public static String DB_CLASSNAME_SQL_SERVER       = "com.microsoft.jdbc.sqlserver.SQLServerDriver";
	public static String DB_CLASSNAME_SQL_SERVER_2005  = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
	public static String DB_CLASSNAME_SYBASE_ASA	   = "com.sybase.jdbc2.jdbc.SybDriver"; // ASA = Adaptive Server Anywhere
	public static String DB_CLASSNAME_SYBASE_ASE	   = "com.sybase.jdbc3.jdbc.SybDriver"; // ASE = Adaptive Server Enterprise
	public static String DB_CLASSNAME_TERADATA		   = "com.ncr.teradata.TeraDriver";
	public static String DB_CLASSNAME_TERADATA_V12 = "com.teradata.jdbc.TeraDriver";

	public static String DB_CLASSNAME_CONNX            = "com.Connx.jdbc.TCJdbc.TCJdbcDriver";
	public static String DB_CLASSNAME_MAXDB            = "com.sap.dbtech.jdbc.DriverSapDB";
    public static String DB_CLASSNAME_HANA             = "com.sap.db.jdbc.Driver";
    public static String DB_CLASSNAME_POSTGRESQL       = "org.postgresql.Driver";

    public final static int MAX_SIZE_TERADATA_MLOAD_TDPIP = 8;

    public final static int RESOURCE_TYPE_UNDEFINED   = 0;
    public final static int RESOURCE_TYPE_SQLDATABASE = 1;

    /**
     * ART_TRANSACTION_ID changes only through IncArtTransactionId, and currentTransactionId only
     * through setCurrentTransactionId. Both are shared by all callers.
     */
    private static int ART_TRANSACTION_ID = 0;
    private static int currentTransactionId = 0;
	
	public static final int DEFAULT_RECEIVE_LEN = 8192;
	public static final int DEFAULT_MAX_RECEIVE_LEN = 32768;

    /**
     * The Log4J2 logger used in this module.
     */
    public static final Logger logger = LogManager.getLogger(Define.class);

    /**
     * Array of hexadecimal characters.
     */
    protected static final byte [] Hexhars = { 
        (byte)'0', (byte)'1', (byte)'2', (byte)'3', (byte)'4', (byte)'5',
        (byte)'6', (byte)'7', (byte)'8', (byte)'9', (byte)'a', (byte)'b',
        (byte)'c', (byte)'d', (byte)'e', (byte)'f'
    };

	/**
	 * <p>Print a byte array as a hexadecimal String.</p>
	 * @param b	the byte array
	 * @return	hexadecimal representation of the byte array.
	 */
    public static String printByteArrayAsHexString(byte [] b) {

        // The capacity covers two hex digits per byte. The space appended after each byte makes
        // the result 3 * b.length characters long, so the builder grows past this size.
        StringBuilder s = new StringBuilder(2 * b.length);
        for (int i = 0; i < b.length; i++) {

            // Masking with 0xFF turns a negative byte into 0..255, so both lookups stay inside the
            // 16-entry table. For example, (byte)-1 gives 255, with high nibble 15 and low nibble
            // 15, and appends "ff ".
            int v = b [i] & 0xFF;
            s.append((char) Hexhars [v >> 4]);
            s.append((char) Hexhars [v & 0xF]);
            s.append(" ");	  
        }
        return s.toString();
	}
    
    public static String get_logs_path() {
        // Returns only the relative segment, without catalina.base and without a trailing
        // separator.
        if (fileSep.compareTo("/")==0) return "/logs";
        else return "\\logs";
    }
    /**
     * <p>Provide the full path to the logs directory: catalina.base system
     * property is resolved.</p>
     * @return the full path to the logs directory.
     */
	public static String getLogsPath()
    {
        // Returns null rather than throwing when catalina.base is unset, unlike getCatalinaBase.
        if ( System.getProperty(Define.base_name) != null)
        {
            StringBuilder sb = new StringBuilder(System.getProperty(Define.base_name));
            sb.append(get_logs_path());
            // A trailing separator is appended so callers can add a file name directly. For
            // example, catalina.base "/opt/srv" yields "/opt/srv/logs/".
            if (fileSep.compareTo("/")==0) sb.append("/");
            else sb.append("\\");
            
            return sb.toString();
        }
        else return null;
    }
		
	
	public static String getCacheFullPath(String p)
	{
		if ( System.getProperty(Define.base_name) != null)
		{
			StringBuilder sb = new StringBuilder(System.getProperty(Define.base_name));
			// p is appended as given. For example, base "/opt/srv" with p "x.dat" gives
			// "/opt/srv/work/x.dat".
			if (fileSep.compareTo("/")==0) sb.append("/work/" + p);
			else sb.append("\\work\\" + p);
			
			return sb.toString();
		}
		else return null;
	}
	
		
	public static String getBinaryFilePath(String p)
	{
		if ( System.getProperty(Define.base_name) != null)
		{
			StringBuilder sb = new StringBuilder(System.getProperty(Define.base_name));
			StringBuilder sb1 = new StringBuilder();
			if (fileSep.compareTo("/")==0)
			{
				sb.append("/webapps/binaryfile");
				sb1.append("/").append(p);
			}
			else
			{
				sb.append("\\webapps\\binaryfile");
				sb1.append("\\").append(p);
			}
			
			String pName = sb.toString();
			
			File f = new File (pName);
			// Creates the directory, including missing parents, before the path is returned. The
			// file itself is not created.
			if (!f.exists()) f.mkdirs();
			// For example, base "/opt/srv" with p "b.bin" gives
			// "/opt/srv/webapps/binaryfile/b.bin".
			return pName + sb1.toString();
		}
		else return null;
	}
	public static String getCacheClassPath()
	{
		if ( System.getProperty(Define.base_name) != null)
		{
			StringBuilder sb = new StringBuilder(System.getProperty(Define.base_name));
			// A fixed subpath with no trailing separator.
			if (fileSep.compareTo("/")==0) sb.append("/webapps/sqlrep/WEB-INF/targets/terracotta");
			else sb.append("\\webapps\\sqlrep\\WEB-INF\\targets\\terracotta");
			
			return sb.toString();
		}
		else return null;
	}
	
	/**
	 * mq.properties in the webapp's class path; the caller must prefix catalina.base.
	 */
	public static String get_mq_path()
	{
	    // On a "/" system this gives "/webapps/sqlrep/WEB-INF/classes/mq.properties".
	    return get_class_path() + fileSep + "mq.properties";
	}
	
    
    
    public static boolean isArt27OrHigher() {
        // With the constants above, major is 3, so the first branch returns true. A major of 2
        // needs a minor of at least 7, and any lower major returns false.
        int major = Integer.parseInt(MAJOR_VERSION);
	    int minor = Integer.parseInt(MINOR_VERSION);
	    if (major > 2)return true;
	    else if (major == 2) {
	       if (minor >=7) return true;
	    }
	    return false;
    }  


    public static String getCatalinaHome() {
        // Throws IllegalStateException when the property is unset, empty or not a directory.
        return getPropertyIfDirectory("catalina.home");
    }

    public static String getCatalinaBase() {
        return getPropertyIfDirectory("catalina.base");
    }

    public static String getPropertyIfDirectory(String propertyName){
        String propertyValue=null;
        File file=null;
        String msg=null;
        // SystemProperties.print() runs before the lookup, and only when debug logging is enabled.
        if(logger.isDebugEnabled())SystemProperties.print();
        try{
            // System.getProperty can throw a SecurityException under a security manager. Any
            // exception here becomes an IllegalStateException without the original cause.
            propertyValue=System.getProperty(propertyName);
        } catch(Exception e){
            msg="Could not retrieve "+propertyName+" as JVM property.";
            if(logger.isDebugEnabled())logger.debug(msg);
            throw new IllegalStateException(msg);
        }
        // Null and empty values are both rejected. A returned value is therefore a non-empty path
        // that named an existing directory when it was checked.
        if(propertyValue==null || propertyValue.length()==0){
            msg="The JVM property "+propertyName+" should not be resolving as an empty string.";
            if(logger.isDebugEnabled())logger.debug(msg);
            throw new IllegalStateException(msg);
        }
        file=new File(propertyValue);
        if(!file.isDirectory()){
            msg="The JVM property "+propertyName+" must lead to a directory, but found resolving to "+propertyValue;
            if(logger.isDebugEnabled())logger.debug(msg);
            throw new IllegalStateException(msg);
        }
        return propertyValue;
    }

    public static String getenvIfDirectory(String envVar){
        String envVarValue=null;
        File file=null;
        String msg=null;
        if(logger.isDebugEnabled())SystemProperties.print();
        try{
            envVarValue=System.getenv(envVar);
        } catch(Exception e){
            msg="Could not retrieve "+envVar+" as an environment variable.";
            if(logger.isDebugEnabled())logger.debug(msg);
            // Unlike getPropertyIfDirectory, this keeps the original exception as the cause.
            throw new IllegalStateException(msg,e);
        }
        if(envVarValue==null || envVarValue.length()==0){
            msg="The environment variable "+envVar+" must exist and should not be an empty string.";
            if(logger.isDebugEnabled())logger.debug(msg);
            throw new IllegalStateException(msg);
        }
        file=new File(envVarValue);
        if(!file.isDirectory()){
            msg="The environment variable "+envVar+" must lead to a directory, but found it resolving to "+envVarValue;
            if(logger.isDebugEnabled())logger.debug(msg);
            throw new IllegalStateException(msg);
        }
        return envVarValue;
    }

	public static int getArtTransactionId() {
		return ART_TRANSACTION_ID;
	}

    /**
     * Increments before returning, so the first call after class load returns 1 and the next
     * returns 2. getArtTransactionId reads the latest value without changing it.
     */
    public static int IncArtTransactionId() {
        ART_TRANSACTION_ID += 1;
        return ART_TRANSACTION_ID;
    }

	/**
	 * Independent of ART_TRANSACTION_ID: getCurrentTransactionId returns whatever value was last
	 * set here, or 0 before any call.
	 */
	public static void setCurrentTransactionId(int transactionId) {
		Define.currentTransactionId = transactionId;
	}
	
	public static int getCurrentTransactionId() {
		return currentTransactionId;
	}
    
    public static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        // printStackTrace writes the throwable, its frames and its cause chain into the
        // StringWriter.
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }

    public static void currentThreadDebugStack(String msg){
        // The guard skips building the stack text when debug logging is off.
        if(logger.isDebugEnabled()){
            StringBuilder sb=new StringBuilder();
            sb.append(msg).append(newLine);
            // The array begins with frames for getStackTrace and this method, followed by the
            // callers.
            for (StackTraceElement ste : Thread.currentThread().getStackTrace())
                sb.append("Method: ").append(ste).append(newLine);
            logger.debug(sb.toString());
        }
    }
    
    
	
	
	
    public static boolean startWithDMLCommand(String cmd) {
        boolean bResult = false;
        if (cmd != null) {
            // Case-sensitive prefix test. "Insert into t" and "Update t" match, while "insert into
            // t" and "Populate" do not. Null returns false.
            if (cmd.startsWith(sInsert)) {
                bResult = true;
            } else if (cmd.startsWith(sUpdate)) {
                bResult = true;
            } else if (cmd.startsWith(sDelete)) {
                bResult = true;
            }
        }

        return bResult;
    }

    public static boolean isDMLCommand(String sCmdName) {
        if(sCmdName == null){
            return false;
        }else if(sCmdName.compareToIgnoreCase(Define.sInsert) == 0){
            return true;
        }else if(sCmdName.compareToIgnoreCase(sDelete) == 0){
            return true;
        }else if(sCmdName.compareToIgnoreCase(sUpdate) == 0){
            return true;
        }else if(sCmdName.compareToIgnoreCase(sPopulate) == 0){
            return true;
        }else{
            return false;
        }
    }
    
    public static String getArtVersionString(){
        // Built once and then reused. With the constants above the value is "ART241".
        if ( artVersionString != null ) return artVersionString;
        StringBuilder sb = new StringBuilder(UPPERCASE_ART).append(Define.s_art_protocol_version);
      
           artVersionString = sb.toString();
           return artVersionString;
    }
    
    public static String getArtShutdownString(){
        if ( artShutdownString != null ) return artShutdownString;
        // Produces ART="SHUTDOWN", with the double quotes included.
        StringBuilder sb = new StringBuilder(UPPERCASE_ART).append("=").append('"').append(s_artshutdown).append('"');
      
           artShutdownString = sb.toString();
           return artShutdownString;
    }
    
    public static String hyphenToUnderscore(String s){
        boolean b=false;
        char c;
        StringBuilder sb=new StringBuilder();
        // Null input is returned unchanged.
        if(s==null) return s;
        for(int i=0;i<s.length();i++){
            c=s.charAt(i);
            if(c=='-'){
                sb.append('_');
                b=true;
            }
            else sb.append(c);
        }
        // When no hyphen is found, the original instance is returned rather than a copy. For
        // example, "a-b" becomes "a_b", while "ab" comes back as the same object.
        if(b) return sb.toString();
        return s;
    }
    
    public static String slashToUnderscore(String s){
        boolean b=false;
        char c;
        StringBuilder sb=new StringBuilder();
        if(s==null) return s;
        for(int i=0;i<s.length();i++){
            c=s.charAt(i);
            if(c=='/'){
                sb.append('_');
                b=true;
            }
            else sb.append(c);
        }
        // Applies the same rule to '/': "x/y" becomes "x_y", and input without a slash is returned
        // as the same instance.
        if(b) return sb.toString();
        return s;
    }
    
    
    public static String get_class_path() {
        // A relative path without catalina.base; get_mq_path builds on it.
        if (fileSep.compareTo("/")==0) return "/webapps/sqlrep/WEB-INF/classes";
        else return "\\webapps\\sqlrep\\WEB-INF\\classes";
    }
    
    public static void artWait(Object $obj, long $time){
        try{
            if ( logger.isDebugEnabled() ) logger.debug("DEBUG: Wait for: " + $time);
            // Object.wait requires the caller to hold $obj's monitor. Otherwise an
            // IllegalMonitorStateException is caught below and the method returns at once.
            // Interruption or a notify also ends the wait early without any signal to the caller,
            // and a time of 0 waits until notified.
            $obj.wait($time);
        } catch(Exception e){
        
        }
    }
    
    
    public static boolean isUnix(){
        // Uses the same separator test the path helpers use to pick "/" segments.
        return fileSep.equals("/");
    }
    
    /**
     * Logs the given object at debug level.
     * @param obj Object or String you want to output.
     */
    public static void Debug(Object obj){
        logger.debug(obj);
    }
    
    private static String now(String dateFormat) {
        Calendar cal = Calendar.getInstance();
        // A new formatter is created on each call because SimpleDateFormat instances are not
        // thread-safe to share. Times use the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        return sdf.format(cal.getTime());
    }
    
    public static String nowDateTime() {
        // An eight-digit date, an underscore and a six-digit 24-hour time, with no colons or
        // slashes, so the result can go into file names.
        return now("yyyyMMdd_HHmmss");
    }
    
    public static String nowDateTimeMill() {
        // Appends an underscore and three-digit milliseconds to the nowDateTime layout.
        return now("yyyyMMdd_HHmmss_SSS");
    }
    
    public static String getCurrentTime() {
        // An ISO-8601-style timestamp with 'T', milliseconds and a numeric zone offset such as
        // +0100.
        return now("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
    }

}
