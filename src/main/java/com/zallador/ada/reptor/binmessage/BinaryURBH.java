/*
 * Parses the fixed message header at the front of the buffer. It reads the eye-catcher and total
 * header length, rejects any length below 64, and then reads the version, byte-order marker,
 * message length and sequence, STCK send time, target and nucleus ids and sender name. The STCK
 * time is also kept as epoch milliseconds. The buffer is finally moved to the marked end of the
 * header, so that parsing of the rest of the message starts after it.
 */
package com.zallador.ada.reptor.binmessage;

import org.apache.logging.log4j.Logger;

public class BinaryURBH {

   private static final Logger logger = BinaryTrace.getLogger(BinaryURBH.class);

   // constants
   public static final int    URBH_LEN = 64;

   // fields
   String                     eyeCatcher = null;
   public int                 lenURBH = 0;
   public String              versionIndicator = null;
   public short               myByteOrder;
   public int                 messageLength = 0;
   public int                 messageSequence = 0;
   public long                timeSentSTCK = 0;
   public long                timeSent = 0;
   public short               targetId = 0;
   public short               necleusId = 0;
   public String              senderName = null;

   public BinaryURBH(BinaryBuffer buf) throws Exception {
      eyeCatcher = buf.getString(4);
      lenURBH = buf.getInt();

      // A header of 63 bytes or fewer throws before any further field is read.
      if (lenURBH < URBH_LEN) {
         String errMsg = new StringBuilder().append("URBH: insufficient length = ").append(lenURBH).append("; expected = ").append(URBH_LEN).toString();
         logger.error(errMsg);
         throw new IllegalArgumentException(new Throwable(errMsg));
      }

      // The eye-catcher and length field (8 bytes) are already read, so the mark is set at lenURBH
      // minus 8 from here. For a 64-byte header that leaves 56 bytes, of which the fields below
      // read 32.
      buf.markEndOfRecord(lenURBH - 4 - 4);

      versionIndicator = buf.getString(2);
      myByteOrder = buf.getShort();
      messageLength = buf.getInt();
      messageSequence = buf.getInt();
      timeSentSTCK = buf.getLong();
      targetId = buf.getShort();
      necleusId = buf.getShort();
      senderName = buf.getString(8);

      // The raw STCK value is kept alongside the converted milliseconds.
      timeSent = BinaryCommon.convertSTCKtoMilliSecs(timeSentSTCK);


      if (logger.isDebugEnabled()) {
         StringBuffer sb = new StringBuffer();
         sb.append("URBH: eyeCatcher       = ").append(eyeCatcher).append(BinaryTrace.newLine);
         sb.append("URBH: lenURBH          = ").append(lenURBH).append(BinaryTrace.newLine);
         sb.append("URBH: versionIndicator = ").append(versionIndicator).append(BinaryTrace.newLine);
         sb.append("URBH: myByteOrder      = ").append(myByteOrder).append(BinaryTrace.newLine);
         sb.append("URBH: messageLength    = ").append(messageLength).append(BinaryTrace.newLine);
         sb.append("URBH: messageSequence  = ").append(messageSequence).append(BinaryTrace.newLine);
         sb.append("URBH: timeSentSTCK     = ").append(timeSentSTCK).append(BinaryTrace.newLine);
         sb.append("URBR: timeSent         = ").append(timeSent).append(BinaryTrace.newLine);
         sb.append("URBH: targetId         = ").append(targetId).append(BinaryTrace.newLine);
         sb.append("URBH: necleusId        = ").append(necleusId).append(BinaryTrace.newLine);
         sb.append("URBH: senderName       = ").append(senderName).append(BinaryTrace.newLine);
         logger.debug(sb.toString());
      }
      
      // Skips any header bytes beyond the fields read above, up to the end marked from lenURBH.
      buf.jumpToEndOfRecord();
   }


}
