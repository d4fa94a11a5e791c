/*
 * Parses one URBT block from a BinaryBuffer into package-visible fields within the constructor. It
 * reads the fixed layout in stream order, converts the two clock values, and masks the database id
 * to an unsigned value. When a StringBuffer is given, it appends a TransactionEnd element and the
 * closing TransactionPart tag. When the architecture byte is 2, it resolves a code-page name from
 * alphaField and passes it to the buffer before skipping to the record end.
 */
package com.zallador.ada.reptor.binmessage;

import com.zallador.ada.reptor.connector.ConnectorThread;
import com.zallador.ada.reptor.messages.MessageManager;

import org.apache.logging.log4j.Logger;

/**
 * Represents data from the URBT block of a binary message
 */
public class BinaryURBT {
	private static final Logger logger = BinaryTrace.getLogger(BinaryURBT.class);
	
	String subscriptionName;
	int sequenceNumber;
	/**
	 * The count of URBR records for this subscription as carried in the block; this class only
	 * stores it and logs it.
	 */
	int countURBR;
	long commitTimeSTCK;
	long processTimeSTCK;
	long commitTime;
	long processTime;
	short adabasIdShort;
	int adabasId;
	short nucleusId;
	byte[] userId;
	short reptorTargetId;
	short reptorNucleusId;
	String versionIndicator;
	char doubleDelivery;
	char initialState;
	byte[] idToken;
	char continuation;
	byte architecture;
	char priorRequest;
	char sortedTransaction;
	int alphaField;
	int wideField;
	short utilityToken;
	char originTransaction;
	byte reservedArea;
	String securityUserId;
	
	/**
	 * Every read advances the buffer, so the order and sizes below must match the block layout
	 * exactly. strb may be null, and the eye catcher is kept only for the debug trace.
	 */
	public BinaryURBT(BinaryBuffer buf, StringBuffer strb) throws Exception {
		String eyeCatcher = null;
		int lenURBT = 0;

		eyeCatcher = buf.getString( 4 );	             // URBT
		lenURBT = buf.getInt(); 			             // length
		// Subtracts the 8 bytes of eye catcher and length already consumed; a length of 120 marks
		// 112 remaining bytes.
		buf.markEndOfRecord( lenURBT - 4-4 );
		subscriptionName = buf.getString( 8 ); 		 // 8 chars
		sequenceNumber = buf.getInt();                   // countIndex

		countURBR = buf.getInt();                        // Number of records for this subscription
		commitTimeSTCK = buf.getLong(); 				 // ts8
		processTimeSTCK = buf.getLong(); 				 // avt8
		
		// Both raw clock values are kept in fields next to their millisecond conversions from
		// BinaryCommon.
		commitTime = BinaryCommon.convertSTCKtoMilliSecs( commitTimeSTCK );
		processTime = BinaryCommon.convertSTCKtoMilliSecs( processTimeSTCK );
		
		adabasIdShort = buf.getShort();                     // id2
		nucleusId = buf.getShort();						 // tnr2
		userId = buf.getByteArray( 28 ); 			 // uid28
		reptorTargetId = buf.getShort(); 				 // trid2
		reptorNucleusId = buf.getShort(); 				 // trnr2 
		versionIndicator = buf.getString( 2 );	 	     // v2	
		doubleDelivery = buf.getChar();         		 // b
		
		initialState = buf.getChar();             		 // sz1
		idToken = buf.getByteArray( 8 );                   // tk8
		continuation = buf.getChar();             		 // ctn
		architecture = buf.getByte(); 		             // arch1
		priorRequest = buf.getChar();             		 // pr
		sortedTransaction = buf.getChar(); 				 // srtc1
		alphaField = buf.getInt(); 						 // alphaField -- original code page
		wideField = buf.getInt();                        // wide field -- wide encoding
		utilityToken = buf.getShort();        			 // urTokenB

		originTransaction = buf.getChar();           	 // utilityC
		reservedArea = buf.getByte();                    // reservA

		securityUserId = buf.getString( 8 );                    // reservB - use for security userID

		// Masks the signed short to 0..65535, so a raw -2 becomes 65534; that is the value written
		// into the DBID attribute below.
		adabasId = 		( adabasIdShort & 0xffff );

		// Only the closing elements are appended here, with no opening TransactionPart tag. Sent
		// and Committed are left empty even though the commit and process times were read above.
		if( strb != null ) {
			strb.append("  <TransactionEnd DBID='").append( adabasId ).append( "' Sent='' Committed='' Version='1.0' />");
			strb.append( BinaryTrace.newLine );
			strb.append("</TransactionPart>");
		}

		if( logger.isDebugEnabled() ) {
			StringBuffer sb = new StringBuffer();
			sb.append("URBT: eyeCatcher       = ").append( eyeCatcher 		 ).append( BinaryTrace.newLine);
			sb.append("URBT: lenURBT          = ").append( lenURBT    		 ).append( BinaryTrace.newLine);
			sb.append("URBT: subscriptionName = ").append( subscriptionName  ).append( BinaryTrace.newLine);
			sb.append("URBT: sequenceNumber   = ").append( sequenceNumber    ).append( BinaryTrace.newLine);
			sb.append("URBT: countURBR        = ").append( countURBR         ).append( BinaryTrace.newLine);
			sb.append("URBT: commitTime       = ").append( commitTime        ).append( BinaryTrace.newLine);
			sb.append("URBT: processTime      = ").append( processTime       ).append( BinaryTrace.newLine);
			sb.append("URBT: adabasId         = ").append( adabasId          ).append( BinaryTrace.newLine);
			sb.append("URBT: nucleusId        = ").append( nucleusId         ).append( BinaryTrace.newLine);
			sb.append("URBT: userId           = ").append( userId            ).append( BinaryTrace.newLine);
			sb.append("URBT: reptorTargetId   = ").append( reptorTargetId    ).append( BinaryTrace.newLine);
			sb.append("URBT: reptorNucleusId  = ").append( reptorNucleusId   ).append( BinaryTrace.newLine);
			sb.append("URBT: versionIndicator = ").append( versionIndicator  ).append( BinaryTrace.newLine);
			sb.append("URBT: doubleDelivery   = ").append( doubleDelivery    ).append( BinaryTrace.newLine);
			sb.append("URBT: initialState     = ").append( initialState      ).append( BinaryTrace.newLine);
			sb.append("URBT: idToken          = ").append( idToken           ).append( BinaryTrace.newLine);
			sb.append("URBT: continuation     = ").append( continuation      ).append( BinaryTrace.newLine);
			sb.append("URBT: architecture     = ").append( architecture      ).append( BinaryTrace.newLine);
			sb.append("URBT: priorRequest     = ").append( priorRequest      ).append( BinaryTrace.newLine);
			sb.append("URBT: sortedTransaction= ").append( sortedTransaction ).append(  ", ('Y' or 'N')").append( BinaryTrace.newLine);
			sb.append("URBT: alphaField       = ").append( alphaField        ).append( BinaryTrace.newLine);
			sb.append("URBT: wideField        = ").append( wideField         ).append( BinaryTrace.newLine);
			sb.append("URBT: utilityToken     = ").append( utilityToken      ).append( BinaryTrace.newLine);
			sb.append("URBT: originTransaction= ").append( originTransaction ).append(  ", ('A', 'G', 'L', 'R', 'S' or 'U')").append( BinaryTrace.newLine);
			sb.append("URBT: securityUserId     = ").append( securityUserId    ).append( BinaryTrace.newLine);
		  	logger.debug( sb.toString() );
		} 

		// The code page is resolved only after every string of this block has been read, so it can
		// only matter for later reads through the buffer, not for this block's own strings. An
		// alphaField with no known name stops the parse with an exception.
		if( architecture == 2 ) {	//  Unicode...
			String sCodePage = ConnectorThread.getCodepageName( alphaField );
			if( sCodePage == null )
				throw new Exception("ERROR: Can not understand code page '" +  alphaField + "'" );
			buf.setUrbtEncoding( sCodePage ) ;
			if( alphaField != 37 )		// Don't display for default
				logger.debug( MessageManager.getMessage("Engine.CodePage", new Object[] { sCodePage }) );
		}

		// Runs only when the code-page lookup did not throw; after such an exception the buffer is
		// left at the point after securityUserId instead of the record end.
		buf.jumpToEndOfRecord();
	}
	
}
