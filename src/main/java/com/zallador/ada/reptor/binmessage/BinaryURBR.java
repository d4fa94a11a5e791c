/*
 * Parses one URBR block from a BinaryBuffer into public fields, all within the constructor. It
 * reads the eye catcher and length, marks the record end, reads the fixed fields in stream order,
 * optionally logs them at debug level, and then skips to the marked end.
 */
package com.zallador.ada.reptor.binmessage;

import org.apache.logging.log4j.Logger;

/**
 * The Class URBR.
 */
public class BinaryURBR {
	private static final Logger logger = BinaryTrace.getLogger(BinaryURBR.class);
	
	public int sequenceNumber;
	public short countIndex;
	public short fileNumber;
	public int isn;
	public long modificationTime;
	public char updateType;
	public char doubleDelivery;
	public short responseCode;
	public byte[] subCode;
	public String errorInformation;
	public char deleteConversion;
	public char updateConversion;
	
	/**
	 * Every get call advances the buffer, so the reads must stay in this order and at these sizes;
	 * adding, removing or resizing one shifts every later field. Any exception from the buffer
	 * reaches the caller.
	 */
	public BinaryURBR(BinaryBuffer buf) throws Exception {
	
		String eyeCatcher = null;
		int lenURBR = 0;
		
		eyeCatcher = buf.getString( 4 );       // URBR
		lenURBR = buf.getInt();
		// The length includes the 4-byte eye catcher and the 4-byte length already consumed, so 8
		// is subtracted; for example, a length of 56 leaves 48 bytes to the record end.
		buf.markEndOfRecord( lenURBR - 4-4 );
		
		sequenceNumber = buf.getInt();
		countIndex = buf.getShort();      // countIndex
		fileNumber = buf.getShort();      //er7
		isn = buf.getInt();            // er8
		long modificationSTCK = buf.getLong(); //  er10
		// The raw clock value lives only in this local; the field keeps the millisecond value
		// returned by BinaryCommon's conversion.
		modificationTime = BinaryCommon.convertSTCKtoMilliSecs( modificationSTCK ); // tmls
		updateType = buf.getChar(); // r1 1 byte (D=Delete, I=Insert, R=Restore after backout, U=Update)
		doubleDelivery = buf.getChar(); // b1
		responseCode = buf.getShort(); // rc
		subCode = buf.getByteArray( 4 ); // pb
		
		errorInformation = buf.getString( 8 );	     // eie (information independent of response code)
		deleteConversion = buf.getChar(); // ddv
		updateConversion = buf.getChar(); // duv
		
		if( logger.isDebugEnabled() ) {
			StringBuffer sb = new StringBuffer();
			sb.append("URBR: eyeCatcher       = ").append( eyeCatcher      ).append( BinaryTrace.newLine);
			sb.append("URBR: lenURBR          = ").append( lenURBR         ).append( BinaryTrace.newLine);
		  	sb.append("URBR: sequenceNumber   = ").append( sequenceNumber  ).append( BinaryTrace.newLine);
		  	sb.append("URBR: countIndex       = ").append( countIndex      ).append( BinaryTrace.newLine);
		  	sb.append("URBR: fileNumber       = ").append( fileNumber      ).append( BinaryTrace.newLine);
		  	sb.append("URBR: isn              = ").append( isn             ).append( BinaryTrace.newLine);
		  	sb.append("URBR: modificationTime = ").append( modificationTime).append( BinaryTrace.newLine);
		  	sb.append("URBR: updateType       = ").append( updateType      ).append( ", ('D', 'I', 'R' or 'U')").append( BinaryTrace.newLine);
		  	sb.append("URBR: doubleDelivery   = ").append( doubleDelivery  ).append( BinaryTrace.newLine);
		  	sb.append("URBR: responseCode     = ").append( responseCode    ).append( BinaryTrace.newLine);
		  	sb.append("URBR: subCode          = ").append( subCode         ).append( BinaryTrace.newLine);
		  	sb.append("URBR: errorInformation = ").append( errorInformation).append( BinaryTrace.newLine);
		  	sb.append("URBR: deleteConversion = ").append( deleteConversion).append( BinaryTrace.newLine);
		  	sb.append("URBR: updateConversion = ").append( updateConversion).append( ", ('D' or 'I')").append( BinaryTrace.newLine);
		  	logger.debug( sb.toString() );
		}

		// Moves to the end marked above, so the next block is read from the right offset even when
		// this record holds bytes beyond the last field read here.
		buf.jumpToEndOfRecord();
	}
	
	
}
