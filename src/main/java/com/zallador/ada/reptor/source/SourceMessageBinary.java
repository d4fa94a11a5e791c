/*
 * Carries one binary loader message on top of the base SourceMessage. Besides the inherited fields
 * it records the database number, loader file number, update type, URBF and Metadata of a loader
 * stream, plus the Adabas objects that belong to it. Objects are appended one at a time through
 * addObject, which goes through getList, so the list is created on first use and readers get an
 * empty list rather than null. Both constructors start every loader field empty, so callers must
 * set them before toString or any consumer reads them. toString renders all of this for
 * dumpDebugInfo, which logs it only at debug level.
 */
package com.zallador.ada.reptor.source;

import com.zallador.ada.reptor.binmessage.BinaryMessageInfo;
import com.zallador.ada.reptor.binmessage.BinaryTrace;
import com.zallador.ada.reptor.binmessage.BinaryURBF;
import com.zallador.ada.reptor.binmessage.Metadata;
import com.zallador.ada.reptor.service.AdabasObjectWrapper;
import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;

import org.apache.logging.log4j.Logger;

public class SourceMessageBinary
	extends
		SourceMessage
{
	private final static Logger logger = BinaryTrace.getLogger(SourceMessageBinary.class);
	
	/**
	 * add all AdabasObjects of Metadata related to this Loader stream -
	 * contains update type, database number, file number, Metadata and the list of Objects 
	 */
	private Metadata loaderMetadata;  // loader Metadata
	/**
	 * Stays null until getList or addObject first runs; toString reads the field directly and
	 * skips the object section while it is null.
	 */
	private ArrayList<AdabasObjectWrapper> list;
	private int    databaseNumber;
	private short  loaderFileNumber;
	private char   loaderUpdateType;
	private BinaryURBF loaderUrbf;
	
	private BinaryMessageInfo binaryMsgInfo = null;
	private StringBuilder sb = null;
	
	public SourceMessageBinary()
	{
		super();
		loaderMetadata    = null;
		list              = null;
    databaseNumber    = 0;
    loaderFileNumber  = 0;
    // The update type starts as a space until setLoaderUpdateType is called.
    loaderUpdateType  = ' ';
    loaderUrbf        = null;
		binaryMsgInfo     = null;
		sb                = null;
	}
	
	/**
	 * Only the base part comes from msg through the superclass constructor; every loader field
	 * restarts empty even when msg is itself a SourceMessageBinary.
	 */
	public SourceMessageBinary( SourceMessage msg )
	{
		super( msg );
		
		loaderMetadata    = null;
		list              = null;
    databaseNumber    = 0;
    loaderFileNumber  = 0;
    loaderUpdateType  = ' ';
    loaderUrbf        = null;
		binaryMsgInfo     = null;
		sb                = null;
	}

	public void setLoaderMetadata( Metadata metadata )
	{	
    loaderMetadata = metadata;
	}
	
	public void addObject( AdabasObjectWrapper adabasObject )
	{
		getList().add( adabasObject );
	}

	public ArrayList<AdabasObjectWrapper> getList()
	{
		if( this.list == null )
		{
			this.list = new ArrayList<AdabasObjectWrapper>();
		}
		return list;
	}

	public Metadata getLoaderMetadata()
	{
		return loaderMetadata;
	}
	
	public int getDatabaseNumber()
	{
		return databaseNumber;
	}

	public void setDatabaseNumber( int databaseNumber )
	{
		this.databaseNumber = databaseNumber;
	}

	public short getLoaderFileNumber()
	{
		return loaderFileNumber;
	}

	public void setLoaderFileNumber( short fileNumber )
	{
    loaderFileNumber = fileNumber;
	}
	
	public char getLoaderUpdateType()
	{
		return loaderUpdateType;
	}

	public void setLoaderUpdateType( char updateType )
	{
		loaderUpdateType = updateType;
	}

	public BinaryURBF getLoaderUrbf()
	{
		return loaderUrbf;
	}

	public void setLoaderUrbf( BinaryURBF urbf )
	{
		loaderUrbf = urbf;
	}
	
	public BinaryMessageInfo getBinaryMsgInfo()
	{
		return binaryMsgInfo;
	}

	public void setBinaryMsgInfo( BinaryMessageInfo binaryMsgInfo )
	{
		this.binaryMsgInfo = binaryMsgInfo;
	}
	
	public StringBuilder getStringBuilder()
	{
		return this.sb;
	}
		
	public void setStringBuilder( StringBuilder sb )
	{
		this.sb = sb;
	}
	
	public String toString()
	{
		StringBuilder sb = new StringBuilder();
		
		// No newline follows the length, so the database number line continues on the same output
		// line as the header fields.
		sb.append( "SourceMessageBinary" )
		  .append( " bMsgADA:" ).append( this.bMsgADA ? "true" : "false" )
		  .append( ", bNextMessage:" ).append( this.bNextMessage ? "true" : "false" )
		  .append( ", length:" ).append( this.length );

		sb.append( "    database number    : " ).append( this.databaseNumber ).append( Define.newLine );
		sb.append( "    loader file number : " ).append( this.loaderFileNumber ).append( Define.newLine );
		sb.append( "    loader update type : " ).append( this.loaderUpdateType ).append( Define.newLine );
		if ( loaderUrbf != null)
			sb.append( "loader URBF        : " ).append( this.loaderUrbf.toString() ).append( Define.newLine );

		// Objects are numbered from 1 in the order they were added.
		int count = 1;
		if ( this.list != null )
		{
			for( AdabasObjectWrapper tempObj : this.list )
			{
				sb.append( Define.newLine ).append( ">>>>object index<<<<<: " + (count++) ).append( Define.newLine );
				sb.append( tempObj.getAdabasObject().toString() );
			}
		}
    
		// The base message text closes the output in brackets, after any objects.
		sb.append( ", [" ).append( this.sMessage ).append( "]" );
		return sb.toString();
	}

	public void dumpDebugInfo()
	{
		// The debug check avoids building the full string, which walks every object, when debug
		// output is off.
		if( logger.isDebugEnabled() )
		{
			logger.debug( this.toString() );
		}
	}
}
