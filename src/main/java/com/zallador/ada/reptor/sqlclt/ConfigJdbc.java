/*
 * Parses JDBC connection URLs for several database drivers into a host, a port and a database name
 * held on the instance. Each setJdbc* method checks its own prefix with strCompareHeader, strips
 * it, cuts the rest at delimiters particular to that URL form and writes the three fields. It
 * returns true on success, or false, usually after a debug log entry. All parsers write the same
 * fields, so the values left behind come from the last call. The caller chooses which parser to
 * call; no method here picks one from the URL.
 */
package com.zallador.ada.reptor.sqlclt;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/********************************************************************************
 * Routines for JDBC type configuration.
 *
 */
public class ConfigJdbc
{
	private static final Logger 	logger 	= LogManager.getLogger(ConfigJdbc.class);			
	
	/**
	 * Set by the setJdbc* parsers. A parser that returns false may already have overwritten some
	 * of these before its failing check.
	 */
	private String jdbc_sqlserver_hostname		= null;
	/**
	 * Kept as a string so that defaults such as "1025 (Default)" from setJdbcTeradata fit beside
	 * real port numbers.
	 */
	private String jdbc_sqlserver_portnumber	= null;	
	/**
	 * Read only by the user name check in setJdbcDB2; while it is null that check is skipped.
	 */
	private String jdbc_sqlserver_username		= null;
	private String jdbc_sqlserver_dbname		= null;
	
	

	public int DB_TYPE 						= 0;
	

	public static boolean strCompareHeader( String str, String header)
	{
		boolean bReturn = false;
		int 	headerLen = header.length(),bufferLen;
		String	tempStr = null;

		// set the check length of the string
		bufferLen = headerLen;

		if( str.length() > bufferLen )
		{
			// get the buffer string
			tempStr = str.substring( 0, bufferLen );

			if( tempStr.compareTo( header) == 0 )
			{
				bReturn = true;
			}
		}

		return( bReturn );
	}

	/*
	 * jdbc:microsoft:sqlserver://203.0.113.2:1433;DatabaseName=forjdbcapi
	 * jdbc:sqlserver://dbhost.example:1433;DatabaseName=test
	 */
	public boolean setJdbcSqlServer( String jdbc_sqlserver_url)
	{
		boolean	bReturn = false;
		String 	url_prefix = "jdbc:microsoft:sqlserver://";
		String 	url_prefix_2005 = "jdbc:sqlserver://";
		String 	real = null,post = null,s_db = null;
		int		i = 0, j = 0,k = 0;
		
		if ( strCompareHeader( jdbc_sqlserver_url, url_prefix) )
		{
			real = jdbc_sqlserver_url.substring(url_prefix.length());
		}
		else
		if ( strCompareHeader( jdbc_sqlserver_url, url_prefix_2005))
		{
			real = jdbc_sqlserver_url.substring(url_prefix_2005.length());
		}
		else
		{
			return( bReturn);
		}
		// The first ':' ends the host and the first ';' ends the port, e.g.
		// "HOST:1433;DatabaseName=test" gives host "HOST" and port "1433". With no ':' everything
		// before ';' is the host and the port becomes "1433".
		i = real.indexOf(':');
		j = real.indexOf(';');
		// A ';' is required because the database name key always follows it.
		if ( j == -1 )
			return( bReturn);
		if (i!=-1)
		{
			jdbc_sqlserver_hostname = real.substring(0,i);
			jdbc_sqlserver_portnumber = real.substring(i+1,j);
		}
		else
		{
			jdbc_sqlserver_hostname = real.substring(0,j);
			jdbc_sqlserver_portnumber = "1433";
		}
		post = real.substring(j+1);

		s_db = "DatabaseName=";		
		
		// The key is matched case-sensitively in just these two spellings, so "DATABASENAME=" is
		// rejected.
		if ( post.startsWith(s_db) == false )
		{
			s_db = "databaseName=";
			
			if ( post.startsWith(s_db) == false )
			{
				logger.debug("DEBUG: url '"+jdbc_sqlserver_url+"' for jdbc/database need to specify database name." );
				return(bReturn);
			}
		}

		// post starts with the key, so the first '=' ends it and the name runs up to the next
		// ';'. For example, "DatabaseName=test" gives "test".
		k = post.indexOf('=');
		jdbc_sqlserver_dbname = post.substring(k+1).split(";")[0];

		// Catches a key with nothing after it, as in "DatabaseName=" or "DatabaseName=;x", which
		// both yield an empty name.
		if ( jdbc_sqlserver_dbname ==null || jdbc_sqlserver_dbname.length()==0 )
		{
			logger.debug("DEBUG: url '"+jdbc_sqlserver_url+"' for jdbc/database need to specify database name." );
			return(bReturn);
		}

		if (logger.isDebugEnabled())
		{
			logger.debug( "jbdc: real: " + real + ", jdbc_sqlserver_hostname: "+jdbc_sqlserver_hostname+", jdbc_sqlserver_portnumber: "+jdbc_sqlserver_portnumber + ", database: "+jdbc_sqlserver_dbname);
		}

		return( true);
	}
	
	/*
	 * jdbc:db2://203.0.113.18:3560/sample
	 */
	public boolean setJdbcDB2( String jdbc_sqlserver_url)
	{
		boolean	bReturn = false;
		String 	url_prefix = "jdbc:db2://";
		String 	real = null,s = null;
		StringBuilder sb = null;
		int		i = 0, j = 0;
		
		if ( strCompareHeader( jdbc_sqlserver_url, url_prefix) == false )
		{
			return( bReturn);
		}

		real = jdbc_sqlserver_url.substring(url_prefix.length());

		// The host runs to the first ':', the port to the first '/', and the name is everything
		// after that, e.g. "HOST:50000/sample" gives port "50000" and name "sample". Both ':' and
		// '/' must be present.
		i = real.indexOf(':');
		jdbc_sqlserver_hostname = real.substring(0,i);
		
		j = real.indexOf('/');
		jdbc_sqlserver_portnumber = real.substring(i+1,j);

		jdbc_sqlserver_dbname = real.substring(j+1);

		if ( jdbc_sqlserver_dbname ==null || jdbc_sqlserver_dbname.length()==0 )
		{
			logger.debug("DEBUG: url '"+jdbc_sqlserver_url+"' for jdbc/database need to specify database name." );
			return(bReturn);
		}
		
		if (logger.isDebugEnabled())
		{
			logger.debug( "jbdc: real: " + real + ", jdbc_sqlserver_hostname: "+jdbc_sqlserver_hostname+", jdbc_sqlserver_portnumber: "+jdbc_sqlserver_portnumber + ", database: "+jdbc_sqlserver_dbname);
		}
		
		// check user name
		if ( jdbc_sqlserver_username == null )
			return( true);
		i = jdbc_sqlserver_username.lastIndexOf('\\');
		
		sb = new StringBuilder();

		s = jdbc_sqlserver_username;		
		sb.append("ERROR:");
		// From here bReturn means every user name check has passed, so it starts true and each
		// failed check clears it.
		bReturn = true;
		if ( i != -1 )
		{
			// user name contain domain name - error.
			s = jdbc_sqlserver_username.substring(i+1);
			sb = sb.append(" User name '").append(jdbc_sqlserver_username).
					append("' should not containing a domain name.");
			bReturn = false;
		}
		
		String     s1 = s.toUpperCase();
		// Differs from its uppercase form only when it holds lowercase letters; digits and symbols
		// pass.
		if ( s1.compareTo(s) != 0 )
		{
			sb = sb.append(" User name '").append(s).
					append("' needs to be uppercase.");
			bReturn = false;
		}

		// All problems found are joined into one message and logged once.
		if (bReturn==false)
		{
			String sLog = sb.toString();
			logger.debug(sLog);
			return(false);
		}
		
		return( true);
	}
	
	/*
	 * jdbc:mysql://203.0.113.18:3306/sample
	 */
	public boolean setJdbcMySQL( String jdbc_sqlserver_url)
	{
		boolean	bReturn = false;
		String 	url_prefix = "jdbc:mysql://";
		String 	real = null;
		int		i = 0, j = 0;
		
		if ( strCompareHeader( jdbc_sqlserver_url, url_prefix) == false )
		{
			return( bReturn);
		}
	
		real = jdbc_sqlserver_url.substring(url_prefix.length());

		i = real.indexOf(':');
		j = real.indexOf('/');
		// A '/' is required because the database name follows it.
		if ( j == -1 )
			return( bReturn);
		// A ':' counts as the port separator only before the first '/'. With no ':' there, the
		// port becomes "3306".
		if ( i != -1 && i < j )
		{
			jdbc_sqlserver_hostname = real.substring(0,i);
			jdbc_sqlserver_portnumber = real.substring(i+1,j);
		}
		else
		{
			jdbc_sqlserver_hostname = real.substring(0,j);
			// With no ':' the port is taken as "3306".
			jdbc_sqlserver_portnumber = "3306";
		}

		// Options after '?' are dropped, e.g. "HOST:3306/sample?useSSL=true" gives "sample".
		jdbc_sqlserver_dbname = real.substring(j+1).split("\\?")[0];

		if ( jdbc_sqlserver_dbname ==null || jdbc_sqlserver_dbname.length()==0 )
		{
			logger.debug("DEBUG: url '"+jdbc_sqlserver_url+"' for jdbc/database need to specify database name." );
			return(bReturn);
		}
		
		if (logger.isDebugEnabled())
		{
			logger.debug( "jbdc: real: " + real + ", jdbc_sqlserver_hostname: "+jdbc_sqlserver_hostname+", jdbc_sqlserver_portnumber: "+jdbc_sqlserver_portnumber + ", database: "+jdbc_sqlserver_dbname);
		}
		
		return( true);
	}
	
	/*
	 * jdbc:teradata://203.0.113.18/
	 */
	public boolean setJdbcTeradata( String jdbc_sqlserver_url)
	{
		boolean	bReturn = false;
		String 	url_prefix = "jdbc:teradata://";
		String 	real = null, jParams = null, 
			   paramName = null, paramValue = null;
		String[] params = new String[20];
		int		i = 0, loc = 0;
		int     paramsIndex = 0, jIndexStart = 0, jIndexEnd = 0,
				delimiter = '=';
		
		if ( strCompareHeader( jdbc_sqlserver_url, url_prefix) == false )
		{
			return( bReturn);
		}
		//jdbc:teradata://HOST/DATABASE=name
		real = jdbc_sqlserver_url.substring(url_prefix.length());

		i = real.indexOf('/');
		// With no '/' the whole remainder is the host, and the call succeeds with port and name
		// left as earlier calls set them.
		if(i != -1) {
			jdbc_sqlserver_hostname = real.substring(0,i);
			
			// Placeholders kept unless a DBS_PORT or DATABASE parameter below replaces them.
			jdbc_sqlserver_portnumber = "1025 (Default)";
			
			jdbc_sqlserver_dbname = "UNKNOWN";
	
			jParams = real.substring(i+1);
		
			logger.debug("jParams:" + jParams);
		
		
			// Splits the text after '/' on ','. jIndexStart stays 0, so each piece is the text
			// before the next comma and the rest is kept for the next pass. For example,
			// "DATABASE=sales,DBS_PORT=1025" gives params[0]="DATABASE=sales" and
			// params[1]="DBS_PORT=1025".
			while (jParams != null ) {
				jIndexEnd = jParams.indexOf(',');
				if (jIndexEnd == -1) {
					params[paramsIndex] = jParams;
					logger.debug("params[" + paramsIndex + "]:" + params[paramsIndex]);
					break;
				}
				params[paramsIndex] = jParams.substring(jIndexStart,jIndexEnd);
				jParams = jParams.substring(jIndexEnd+1);
				logger.debug("params[" + paramsIndex + "]:" + params[paramsIndex]);
				logger.debug("jParams:" + jParams);
				paramsIndex++;
			}
		
			// Walks the pieces from last to first, so if a key repeats, its earliest occurrence is
			// applied last and wins. Pieces without '=' are skipped and key names are
			// case-sensitive.
			while (paramsIndex >= 0 ){
				loc = params[paramsIndex].indexOf(delimiter);
				if (loc != -1) {
					paramName = params[paramsIndex].substring(0, loc);
					paramValue = params[paramsIndex].substring(loc+1);
				
					logger.debug("paramName:" + paramName);
					logger.debug("paramValue:" + paramValue);
					if (paramName.compareTo("DBS_PORT") == 0)
						jdbc_sqlserver_portnumber = paramValue;
					else if (paramName.compareTo("DATABASE") == 0)
						jdbc_sqlserver_dbname = paramValue;
				}
				paramsIndex--;
			}
		
		}
		else {
		
			jdbc_sqlserver_hostname = real;
		}

		// Every path past the prefix check returns true; without a DATABASE parameter the name
		// stays "UNKNOWN".
		return(true);
	}
	
	/*
	 * jdbc:oracle:thin:@dbhost.example:1521:testdb 
	 */
	public boolean setJdbcOracle( String jdbc_sqlserver_url)
	{
		boolean	bReturn = false;
		String 	url_prefix = "jdbc:oracle:thin:@";
		String 	real = null, real2 = null;
		int		i = 0, j = 0;
		
		if ( strCompareHeader( jdbc_sqlserver_url, url_prefix) == false )
		{
			return( bReturn);
		}
	
		real = jdbc_sqlserver_url.substring(url_prefix.length());

		// Expects HOST:PORT:NAME, where the first ':' ends the host and the next one ends the
		// port, e.g. "HOST:1521:testdb" gives port "1521" and name "testdb". The first ':' must be
		// present.
		i = real.indexOf(':');
		jdbc_sqlserver_hostname = real.substring(0,i);
		real2 = real.substring(i+1);
		
		j = real2.indexOf(':');
		if ( j == -1 )
			return( bReturn);
		jdbc_sqlserver_portnumber = real2.substring(0,j);

		jdbc_sqlserver_dbname = real2.substring(j+1);

		if ( jdbc_sqlserver_dbname ==null || jdbc_sqlserver_dbname.length()==0 )
		{
			logger.debug("DEBUG: url '"+jdbc_sqlserver_url+"' for jdbc/database need to specify database name." );
			return(bReturn);
		}
		
		if (logger.isDebugEnabled())
		{
			logger.debug( "jbdc: real: " + real + ", jdbc_sqlserver_hostname: "+jdbc_sqlserver_hostname+", jdbc_sqlserver_portnumber: "+jdbc_sqlserver_portnumber + ", database: "+jdbc_sqlserver_dbname);
		}
		
		return( true);
	}

	/*
	 * jdbc:sybase:Tds:203.0.113.2:5000?ServiceName=pubs2
	 */
	public boolean setJdbcSybase( String jdbc_sqlserver_url)
	{
		// Shares its prefix with setJdbcSybaseASE. This form needs '?' before ServiceName, while
		// the ASE form needs '/'.
		boolean	bReturn = false;
		String 	url_prefix = "jdbc:sybase:Tds:";
		String 	real = null,real2 = null,post = null,s_db = null;
		int		i = 0, j = 0,k = 0;
		
		if ( strCompareHeader( jdbc_sqlserver_url, url_prefix) == false )
		{
			return( bReturn);
		}

		real = jdbc_sqlserver_url.substring(url_prefix.length());
		if ( real == null )
		{
			logger.debug("DEBUG: url '"+jdbc_sqlserver_url+"' for jdbc/database need to have correct prefix." );
			return(bReturn);
		}

		// real = 203.0.113.2:5000?ServiceName=pubs2
		i = real.indexOf(':');
		if ( i == -1 )
		{
			logger.debug("DEBUG: url '"+jdbc_sqlserver_url + "' for jdbc/database need to have a delimiter ':'." );
			return(bReturn);
		}
		// The host runs to the first ':' after the prefix, so a host written with ':' in it is
		// split there.
		jdbc_sqlserver_hostname = real.substring(0,i);

		real2 = real.substring(i+1);
		if ( real2 == null )
		{
			logger.debug("DEBUG: url '"+jdbc_sqlserver_url+"' for jdbc/database does not have correct format." );
			return(bReturn);
		}
		
		//real2 =  5000?ServiceName=pubs2
		j = real2.indexOf('?');
		
		if ( jdbc_sqlserver_hostname == null || j == -1 )
		{
			logger.debug("DEBUG: url '"+jdbc_sqlserver_url+"' for jdbc/database does not have correct format." );
			return(bReturn);
		}

		jdbc_sqlserver_portnumber = real2.substring(0,j);
		post = real2.substring(j+1);
		
		if ( jdbc_sqlserver_portnumber == null || post == null )
		{
			logger.debug("DEBUG: url '"+jdbc_sqlserver_url+"' for jdbc/database does not have correct format." );
			return(bReturn);
		}

		// post now = ServiceName=pubs2
		s_db = "ServiceName=";
		if ( post.startsWith(s_db) == false )
		{
			logger.debug("DEBUG: url '"+jdbc_sqlserver_url+"' for jdbc/database need to specify database name." );
			return(bReturn);
		}

		// Since post starts with the key, k is the '=' that ends it, and everything after it, any
		// later options included, becomes the name. For example, "ServiceName=pubs2" gives
		// "pubs2".
		k = post.indexOf('=');
		jdbc_sqlserver_dbname = post.substring(k+1);

		if ( jdbc_sqlserver_dbname ==null || jdbc_sqlserver_dbname.length()==0 )
		{
			logger.debug("DEBUG: url '"+jdbc_sqlserver_url+"' for jdbc/database need to specify database name." );
			return(bReturn);
		}

		if (logger.isDebugEnabled())
		{
			logger.debug( "jbdc: real: " + real + ", jdbc_sqlserver_hostname: "+jdbc_sqlserver_hostname+", jdbc_sqlserver_portnumber: "+jdbc_sqlserver_portnumber + ", database: "+jdbc_sqlserver_dbname);
		}
		
		return( true);
	}

	/*
	 * jdbc:sybase:Tds:203.0.113.2:5000/ServiceName=pubs2&USE_METADATA=true
	 */
	public boolean setJdbcSybaseASE( String jdbc_sqlserver_url)
	{
		boolean	bReturn = false;
		String 	url_prefix = "jdbc:sybase:Tds:";
		String 	real = null,real2 = null,post = null,s_db = null;
		String  stemp = null;
		int		i = 0, j = 0,k = 0,l=0;
		
		if ( strCompareHeader( jdbc_sqlserver_url, url_prefix) == false )
		{
			return( bReturn);
		}

		real = jdbc_sqlserver_url.substring(url_prefix.length());

		// Same host and port split as setJdbcSybase, except that '/' ends the port; the first ':'
		// must be present.
		i = real.indexOf(':');
		jdbc_sqlserver_hostname = real.substring(0,i);
		real2 = real.substring(i+1);
		
		j = real2.indexOf('/');
		if ( j == -1 )
			return( bReturn);
		
		jdbc_sqlserver_portnumber = real2.substring(0,j);
		post = real2.substring(j+1);

		s_db = "ServiceName=";		
		
		if ( post.startsWith(s_db) == false )
		{
			logger.debug("DEBUG: url '"+jdbc_sqlserver_url+"' for jdbc/database need to specify database name." );
			return(bReturn);
		}

		// The name runs from the key's '=' to the first '&', e.g.
		// "ServiceName=pubs2&USE_METADATA=true" gives "pubs2".
		k = post.indexOf('=');
		l = post.indexOf('&');
		if(l==-1){
			logger.debug("DEBUG: Sybase ASE url needs to append '&USE_METADATA=true' at the end to enable METADATA");
			return(bReturn);
		}
		jdbc_sqlserver_dbname = post.substring(k+1,l);

		if ( jdbc_sqlserver_dbname ==null || jdbc_sqlserver_dbname.length()==0 )
		{
			logger.debug("DEBUG: url '"+jdbc_sqlserver_url+"' for jdbc/database need to specify database name." );
			return(bReturn);
		}

		stemp = post.substring(l);
		// Everything from the first '&' on must equal this option alone, ignoring case, so any
		// further option after it fails the parse.
		if(stemp.compareToIgnoreCase("&USE_METADATA=true") != 0)
		{
			logger.debug("DEBUG: Sybase ASE url needs to append '&USE_METADATA=true' at the end to enable METADATA");
			return(bReturn);
		}

		if (logger.isDebugEnabled())
		{
			logger.debug( "jbdc: real: " + real + ", jdbc_sqlserver_hostname: "+jdbc_sqlserver_hostname+", jdbc_sqlserver_portnumber: "+jdbc_sqlserver_portnumber + ", database: "+jdbc_sqlserver_dbname);
		}
		
		return( true);
	}

	/*
	 * jdbc:connx:DD=datadict;Gateway=hostname;Port=port
	 */
	public boolean setJdbcConnx( String jdbc_sqlserver_url)
	{
		boolean	bReturn = false;
		String 	url_prefix = "jdbc:connx:";
		String 	real = null;
		String  stemp = null;
		String  key = null;
		int		i = 0;
		
		if ( strCompareHeader( jdbc_sqlserver_url, url_prefix) == false )
		{
			return( bReturn);
		}
	
		real = jdbc_sqlserver_url.substring(url_prefix.length());

		// Each key is searched for anywhere in the remainder, and its value runs to the next ';'
		// or to the end, so key order does not matter. For example, "DD=dict;Gateway=gw;Port=2000"
		// gives name "dict", host "gw" and port "2000".
		key = "DD=";
		i = real.indexOf(key);
		stemp = real.substring(i+key.length());
		i = stemp.indexOf(';');
		if ( i >= 0 )
			jdbc_sqlserver_dbname = stemp.substring(0,i);
		else
			jdbc_sqlserver_dbname = stemp;

		key = "Gateway=";
		i = real.indexOf(key);
		// A missing Gateway or Port key leaves that field as an empty string rather than failing
		// the parse.
		stemp = ( i >= 0 ) ? real.substring(i+key.length()) : "";
		i = stemp.indexOf(';');
		if ( i >= 0 )
			jdbc_sqlserver_hostname = stemp.substring(0,i);
		else
			jdbc_sqlserver_hostname = stemp;

		key = "Port=";
		i = real.indexOf(key);
		stemp = ( i >= 0 ) ? real.substring(i+key.length()) : "";
		i = stemp.indexOf(';');
		if ( i >= 0 )
			jdbc_sqlserver_portnumber = stemp.substring(0,i);
		else
			jdbc_sqlserver_portnumber = stemp;


		// Only the data dictionary name is required; host and port may be empty.
		if ( jdbc_sqlserver_dbname ==null || jdbc_sqlserver_dbname.length()==0 )
		{
			logger.debug("DEBUG: url '"+jdbc_sqlserver_url+"' for jdbc/database need to specify data dictionary name." );
			return(bReturn);
		}
		
		if (logger.isDebugEnabled())
		{
			logger.debug( "jbdc: real: " + real + ", jdbc_sqlserver_hostname: "+jdbc_sqlserver_hostname+", jdbc_sqlserver_portnumber: "+jdbc_sqlserver_portnumber + ", database: "+jdbc_sqlserver_dbname);
		}
		
		return( true);
	}

}
