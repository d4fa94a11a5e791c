/*
 * Parses one URBS status block from a BinaryBuffer and turns it into an XML TransactionPart. The
 * constructor reads the fixed fields in stream order, then the optional attached data whose size
 * comes from the block itself. It converts the clock values and unsigned identifiers, then builds
 * the XML with a URBS status element and a TransactionEnd. The XML goes to the caller's output
 * builder when one is given, and a placeholder TransactionEnd goes to the shared transactionEnd
 * builder only while that builder is empty. The attached bytes stay available through getURBSDATA.
 */
package com.zallador.ada.reptor.binmessage;

import com.zallador.ada.reptor.util.AdaTimestamp;
import com.zallador.ada.reptor.util.Dump;

import org.apache.logging.log4j.Logger;

/**
 * Represents data from the URBS block of a binary record
 */
public class BinaryURBS {
	private static final Logger logger = BinaryTrace.getLogger(BinaryURBS.class);
	
	public String requestIdToken;
	public String requestType;
	public String reptorStatus;
	public long timeCreated;
	public int responseCode;
	public int subCode;
	public String errorInformation;
	public String initialStateName;
	public String subscriptionName;
	public String destinationName;
	public int sequenceNumber;
	public int databaseId;
	public int fileNumber;
	public int lengthURBS;
	public int lengthDATA;
	public short utilityToken;
	public char originStatus;
	public long processedTime;
	public long commitTime;
	/**
	 * Holds the lengthDATA bytes that follow the fixed part; it stays null when lengthDATA is zero
	 * or negative, and getURBSDATA then returns null.
	 */
	private byte[] urbsData;
	
	/**
	 * Instantiates a new uRBS.
	 *
	 * @param buf the buffer to read the URBS block from
	 * @param output receives the generated XML, may be null
	 * @param transactionEnd receives a TransactionEnd element if still empty
	 * @throws Exception the exception
	 */
	public BinaryURBS(BinaryBuffer buf, StringBuilder output, StringBuilder transactionEnd) throws Exception {
		String eyeCatcher = null;
		int lenURBS = 0;
		StringBuffer sbXml = new StringBuffer();
		
		eyeCatcher = buf.getString( 4 );       // URBS
		lenURBS = buf.getInt();           // l
		// Subtracts the 8 bytes of eye catcher and length already read; a length of 200 marks 192
		// further bytes.
		buf.markEndOfRecord( lenURBS - 4-4 );
		requestIdToken = buf.getString( 8 );       // couplingId
		requestType = buf.getString( 4 );       // type
		reptorStatus = buf.getString( 4 );       // status
		long timeCreatedSTCK = buf.getLong();   // seconds came in as STCK long format
		responseCode = buf.getInt();          // response
		subCode = buf.getInt();               // subCode
		errorInformation = buf.getString( 8 );       // errorInformation
		initialStateName = buf.getString( 8 );       // stateName
		subscriptionName = buf.getString( 8 );       // subscription
		destinationName = buf.getString( 8 );       // destination
		long processedTimeSTCK = buf.getLong();      // sentTime
		long commitTimeSTCK = buf.getLong();      // committedTime
		sequenceNumber = buf.getInt();        // countIndex
		short databaseIdShort = buf.getShort();     // dbIdShort
		short fileNumberShort = buf.getShort();     // fnr
		lengthURBS = buf.getInt();            // urbsLng			// length of this URBS
		lengthDATA = buf.getInt();            // dataLng			// length of the attached data
		utilityToken = buf.getShort();      // urToken
		originStatus = buf.getChar();      // utilityC
	
		// The reserved areas and the 8-character identifier are read and thrown away only to move
		// the buffer past them; dropping these reads would misalign the attached data that
		// follows.
		buf.getByteArray( 5 );                 // reservA
		buf.getString( 8 );                         // microFocusId
		
		buf.getByteArray( 8 );                 // reservB

		// Attached data is read only for a positive length, and its size is taken from lengthDATA,
		// not from lenURBS.
		if( lengthDATA > 0 ) {
			urbsData = buf.getByteArray( lengthDATA ); // urbdf
		}
		
		timeCreated = BinaryCommon.convertSTCKtoMilliSecs( timeCreatedSTCK );
		processedTime = BinaryCommon.convertSTCKtoMilliSecs( processedTimeSTCK );
		commitTime = BinaryCommon.convertSTCKtoMilliSecs( commitTimeSTCK );
		// Masks the signed shorts to 0..65535, so a raw value of -1 becomes 65535 instead of a
		// negative id.
		databaseId = 	( databaseIdShort & 0xffff );
		fileNumber = 	( fileNumberShort & 0xffff );
		
		if( logger.isDebugEnabled() ) {
			StringBuffer sb = new StringBuffer();
			sb.append("URBS: eyeCatcher       = ").append( eyeCatcher      ).append( BinaryTrace.newLine);
			sb.append("URBS: lenURBS          = ").append( lenURBS         ).append( BinaryTrace.newLine);
			sb.append("URBS: requestIdToken   = ").append( requestIdToken  ).append( BinaryTrace.newLine);
			sb.append("URBS: requestType      = ").append( requestType     ).append( BinaryTrace.newLine);
			sb.append("URBS: reptorStatus     = ").append( reptorStatus    ).append( BinaryTrace.newLine);
			sb.append("URBS: timeCreated      = ").append( timeCreated     ).append( BinaryTrace.newLine);
			sb.append("URBS: responseCode     = ").append( responseCode    ).append( BinaryTrace.newLine);
			sb.append("URBS: subCode          = ").append( subCode         ).append( BinaryTrace.newLine);
			sb.append("URBS: errorInformation = ").append( errorInformation).append( BinaryTrace.newLine);
			sb.append("URBS: initialStateName = ").append( initialStateName).append( BinaryTrace.newLine);
			sb.append("URBS: subscriptionName = ").append( subscriptionName).append( BinaryTrace.newLine);
			sb.append("URBS: destinationName  = ").append( destinationName ).append( BinaryTrace.newLine);
			sb.append("URBS: processedTime    = ").append( processedTime   ).append( BinaryTrace.newLine);
			sb.append("URBS: commitTime       = ").append( commitTime      ).append( BinaryTrace.newLine);
			sb.append("URBS: sequenceNumber   = ").append( sequenceNumber  ).append( BinaryTrace.newLine);
			sb.append("URBS: databaseId       = ").append( databaseId      ).append( BinaryTrace.newLine);
			sb.append("URBS: fileNumber       = ").append( fileNumber      ).append( BinaryTrace.newLine);
			sb.append("URBS: lengthURBS       = ").append( lengthURBS      ).append( BinaryTrace.newLine);
			sb.append("URBS: lengthDATA       = ").append( lengthDATA      ).append( BinaryTrace.newLine);
			sb.append("URBS: utilityToken     = ").append( utilityToken    ).append( BinaryTrace.newLine);
			sb.append("URBS: originStatus     = ").append( originStatus    ).append( BinaryTrace.newLine);
		  	logger.debug( sb.toString() );
		}

		// The XML uses the converted values computed above, so it must be built after the
		// conversions. Response, Code, Error and Seq are written as fixed zeros or empty strings,
		// not from responseCode, subCode or errorInformation.
		sbXml.append("<TransactionPart Sub='").append( subscriptionName ).append("' Part='1' Id=''>").append( BinaryTrace.newLine );
		sbXml.append("  <URBS Op='Status' DBID='")
				.append( databaseId ).append("' FNR='").append( fileNumber ).append("' Time='");

		sbXml.append( AdaTimestamp.longToAdaTime( timeCreated ) ).append( "' " );
		sbXml.append( "Type='" ).append( requestType ).append( "' Status='" ).append( reptorStatus ).append( "' Response='0' Code='0' Error='' " );
		sbXml.append( "Init='" ).append( initialStateName ).append( "' Sub='" ).append( subscriptionName ).append( "' Dest='" ).append( destinationName ).append( "' Seq='0'/>" ).append( BinaryTrace.newLine );

		sbXml.append("  <TransactionEnd DBID='")
				.append( databaseId ).append( "' Sent='" );

		// Sent and Committed are taken from the URBS values
		sbXml.append( AdaTimestamp.longToAdaTime( processedTime ) ).append( "' Committed='" );
		sbXml.append( AdaTimestamp.longToAdaTime( commitTime ) ).append( "' Version='1.0'/>" ).append( BinaryTrace.newLine );

		sbXml.append("</TransactionPart>");
		
		// transactionEnd must not be null. Only a URBS that finds it empty fills it, with empty
		// Sent and Committed, so later blocks neither overwrite nor duplicate it.
		if( transactionEnd.length() == 0 ) {
			transactionEnd.append("  <TransactionEnd DBID='")
					.append( databaseId ).append( "' Sent='' Committed='' Version='1.0'/>" ).append( BinaryTrace.newLine );

		}
		// With a null output the XML is built and then dropped, while the parsed field values are
		// still set.
		if( output != null )
			output.append( sbXml.toString() );

		// The hex dump is produced only at debug level and only when attached data was read.
		if( logger.isDebugEnabled() && urbsData != null ) {
			String dumpMsg = Dump.dump( "Byte array from URBSDATA : ",  urbsData, urbsData.length );
			logger.debug( dumpMsg );
		}

		// Skips any unread bytes up to the end marked from lenURBS, so the next block starts at
		// the right offset.
		buf.jumpToEndOfRecord();
	}

	
	/**
	 * Gets the urbsdata.
	 *
	 * @return the urbsdata
	 */
	public byte[] getURBSDATA() {
		return urbsData;
	}
	

}
