/*
 * Turns a received text message into the form the engine executes. processMessage decodes the raw
 * bytes as EBCDIC code page 037 or UTF-8, stores the text on the SourceMessage and then has
 * checkMessageHeader inspect it. The header check turns IVP test messages and header-only messages
 * into empty force-commit messages, stops the source on the shutdown text, strips the version
 * header from normal messages and dumps anything else to the log. Binary, null and empty messages
 * are reported as handled without any of this. After the check the raw bytes go to the source
 * capture file, followed by a COMMIT marker once the last part of a message arrives.
 */
package com.zallador.ada.reptor.sqlclt;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.source.Source;
import com.zallador.ada.reptor.source.SourceMessage;
import com.zallador.ada.reptor.source.SourceMessageBinary;
import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.Dump;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ArtEngineHelp
{
	private static final Logger logger = LogManager.getLogger(ArtEngineHelp.class);

	/**
	 * cp037 is the Java charset name for EBCDIC code page 037, used when the first byte marks
	 * EBCDIC text.
	 */
	private static final String currentCodePage = "cp037";

	// Check for IVP message scanning for the shorter message
	private static final String IVPMSG1 =    // ETB Message
		"ART=\"2.1.1.1\" <ETBIVP Message/>";
	private static final String IVPMSG2 =    // MQS Message
		"ART=\"2.1.1.1\" <MQSIVP Message/>";
	/**
	 * Both IVP strings have the same length, so this one length test screens for either before the
	 * text is compared.
	 */
	private static final int IVPMSGL = IVPMSG1.length();
	
	private static final String uow_commit_string = "COMMIT";
	/**
	 * Encoded with the platform default charset; written to the capture file after the last part
	 * of each message.
	 */
	private static final byte[] uow_commit = uow_commit_string.getBytes();
	
	// Use the version header to find out if this is a XML Message.
	private static final String artversion  = Define.getArtVersionString();
	private static final String artshutdown = Define.getArtShutdownString();
	private static final int protocolLen = artversion.length();

	private static boolean IsIvpMessage( String msg )
	{
		boolean bReturn = false;
		
		if( IVPMSG1.equals( msg ) || IVPMSG2.equals( msg ) )
		{
			bReturn = true;
		}
		
		return bReturn;
	}
	
	/**
	 * Returns false only for unrecognized text, which is dumped and left unchanged on the message.
	 */
	private static boolean checkMessageHeaderMsg( Source source, SourceMessage message, String msg )
	{
		// When isMsgStripped is true the text is accepted as it stands, with no check and no
		// change.
		if (message.isMsgStripped())
			return true;
		
		boolean bResult = false;
		int msgLength = msg.length();
	
		/**
		 *  See if this is the IVP message for the shorter length message.
		 * Otherwise, ensure that this is an XML message to be processed.
		 * If we receive text not in an XML format, just eat it until we
		 * get a new message.
		 */
		if( msgLength == IVPMSGL && IsIvpMessage( msg ) )
		{
			logger.info( MessageManager.getMessage( "Engine.Ivp" ) );
			message.setMessage(null);
			message.setForceCommit(true);
			bResult = true;
		}
		else if( msgLength < protocolLen || !msg.startsWith( artversion ) )
		{
			// The shutdown text must be followed by at least one more character; text equal to it
			// alone is dumped as unknown.
			if( msg.length() > artshutdown.length() &&
				msg.substring( 0, artshutdown.length() ).equals( artshutdown ) )
			{
				logger.info( MessageManager.getMessage( "Engine.Received",
						     new Object[] { artshutdown } ) );
				try
				{
					// A failure to stop is only logged; the message is still force committed with
					// no text.
					source.stopProcessing();
				}
				catch( Exception ex )
				{
					logger.error( "Unable to stop the source after " + artshutdown, ex );
				}
				message.setForceCommit( true );
				message.setMessage( null );
				bResult = true;
			}
			else
			{
				// Unrecognized text is ignored and dumped to the log.
				dumpMessage( msg );
			}
		}
		else // Message ends after protocol
		if( msgLength <= protocolLen )
		{
			message.setMessage(null);
			message.setForceCommit(true);
			bResult = true;
		}
		else
		{
			// Change message to exclude beginning protocol and charset declaration.
			String msgNew = msg.substring( protocolLen + 1 );
			message.setMessage( msgNew );
			bResult = true;
		}
	
		return bResult;
	}

	public static boolean checkMessageHeader( Source source, SourceMessage message )
	{
		return checkMessageHeaderMsg( source, message, message.getMessage() );
	}
	
	private static void dumpMessage( String msg )
	{
		int len = msg.length();
		// At most 512 characters are dumped, so a large unknown message does not flood the log.
		if( len > 512 )
		{
			len = 512;
		}
		String shortOne = msg.substring( 0, len );
		
		String dumpMsg = null;
		
		try
		{
			dumpMsg = Dump.dump( "Unknown Message", shortOne.getBytes( "UTF-8" ), len ); 
		}
		catch( Exception ex )
		{
			// If UTF-8 encoding fails, the platform default charset is used instead.
			dumpMsg = Dump.dump( "Unknown Message", shortOne.getBytes(), len ); 
		}
		
		logger.error( MessageManager.getMessage( "Engine.Unknown",
				      new Object[] { dumpMsg } ) );
	}

	public static boolean processMessage( Source source, SourceMessage message )
	{
		boolean bResult = false;
		byte[] bmsg     = null;
		String msg      = null;
		
		// Nothing to process counts as success, as do binary messages, which carry no text to
		// decode.
		if( message == null )
		{
			return true;
		}
		
		if( message instanceof SourceMessageBinary )
		{
			return true;
		}
		
		if( logger.isDebugEnabled() )
		{
			logger.debug( "Received message " + message.getMessageLength() + " bytes." );
		}
		
		bmsg = message.getByteMessage();
		
		if( bmsg == null || bmsg.length == 0 )
		{
			// Empty messages are treated as processed.
			bResult = true;
			return bResult;
		}
		
  	// Only the first byte is tested: 0xC1 selects EBCDIC decoding for the whole message, any other
  	// value selects UTF-8.
  	if( bmsg[ 0 ] == (byte)0xc1 ) // EBCDIC 'A'
		{
  		try
  		{
  			msg = new String( bmsg, currentCodePage );
  			
				if( logger.isDebugEnabled() )
				{
					logger.debug( "DEBUG: convert " + message.getMessageLength() +
							          " bytes Message from " + currentCodePage + 
							          " to UTF-16." );
				}
  		}
  		catch( Exception cause )
  		{
				logger.error( MessageManager.getMessage( "Engine.Convert",
						      new Object[] {"EBCDIC", currentCodePage, "UTF-16"} ) );
				// A decoding failure dumps up to 512 raw bytes and returns false without setting
				// the message text.
				int len = bmsg.length;
				if( len > 512 )
				{
					len = 512;
				}
				
				String dumpMsg = null;
				
				try
				{
					dumpMsg = Dump.dump( "Unknown Message", bmsg, len ); 
				}
				catch( Exception ex )
				{
				}
				
				if( dumpMsg != null )
				{
					logger.error( MessageManager.getMessage( "Engine.Unknown", new Object[] { dumpMsg } ) );
				}
				
				return bResult;
  		}
		}
	  else
	  {
	  	// Decode the message as UTF-8.
  		try
  		{
	  		msg = new String( bmsg, "utf8" );
	  		
				if( logger.isDebugEnabled() )
				{
					logger.debug( "DEBUG: convert " + message.getMessageLength() +
							          " bytes Message from " + "utf-8" + 
							          " to UTF-16." );
				}
  		}
  		catch( Exception cause )
  		{
				logger.error( MessageManager.getMessage( "Engine.Convert",
						      new Object[] {"UTF-8", currentCodePage, "UTF-16"} ) );
				int len = bmsg.length;
				if( len > 512 )
				{
					len = 512;
				}
				
				String dumpMsg = null;
				
				try
				{
					dumpMsg = Dump.dump( "Unknown Message", bmsg, len ); 
				}
				catch( Exception ex )
				{
				}
				
				if( dumpMsg != null )
				{
				  logger.error( MessageManager.getMessage( "Engine.Unknown", new Object[] { dumpMsg } ) );
				}
				
				return bResult;
  		}
	  }

		message.setMessage( msg );
		
		// The header result is returned, but the capture below runs whatever that result is.
		bResult = checkMessageHeader( source, message );
		
		// Save a copy of the source file
		source.sendSourceCaptureFile( bmsg, 0 );
		// The COMMIT marker follows only the last part, so a message received in several parts
		// gets one marker after its final part.
		if( message.hasNextMessage() == false )
		{
			source.sendSourceCaptureFile( uow_commit, 0 );
		}
		
		return bResult;
	}
}
