/*
 * Decodes one binary URBF record, a file description made of a fixed global header followed by
 * countURBG field elements, and turns it into XML, FDT text and Metadata. The stream constructor
 * reads the header, builds the opening XML, and then lets each BinaryURBG read its own element
 * from the same buffer, passing along the previous one and the shared gfft. It then saves the raw
 * record and the FDT text per database and file number and drops any cached copy. The byte-array
 * constructor rebuilds an instance from those saved bytes, and getBinaryURBF keeps a static cache
 * of such rebuilt instances.
 */
package com.zallador.ada.reptor.binmessage;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.BinaryFileAccessUtil;

import java.io.BufferedWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;

import org.apache.logging.log4j.Logger;

public class BinaryURBF {

   /**
    * Shared by both constructors and the static cache methods.
    */
   private static final Logger logger = BinaryTrace.getLogger(BinaryURBF.class);
   
   public int                         lenTotal;
   public int                         lenURBF;
   public int                         lenData;  

   public String                      gfftVersion;
   public String                      fileNumberEyeCatcher;
   public byte                        gfftFlag;
   public String                      globalFormatId;

   public int                         dbid;
   public short                       fileNumber;
   public short                       fileNameLength;
   public String                      fileName;
   public long                        gfftTime;

   public short                       countURBG;          // Number of following URBG elements
   public short                       URBGLength;         // Length of each URBG element

   public long                        adardeGfftTime;

   /**
    * Not set anywhere in this class; it is only exposed through the getter and setter below.
    */
   public String                      xmlString = null;

   /**
    * One instance is handed to every BinaryURBG built from this record, so whatever one element
    * leaves in it is seen by the next.
    */
   public BinaryGFFT                  gfft = new BinaryGFFT();
   public BinaryURBS                  urbs = null;

   // private
   private StringBuffer               sbXml = new StringBuffer();
   /**
    * Set from bit 0x10 of gfftFlag while the header is read.
    */
   private boolean                    optimized = false;
   public boolean                     flagCheckduplicate = false;

   /**
    * Collects the file identity and one field entry per kept URBG; it is built in either
    * constructor and read through getMetadata.
    */
   private Metadata                   metadata;
   
   /**
    * Static, so the XML format file is opened once per class load and then written by every
    * instance that follows.
    */
   private static BufferedWriter      writer = null;

   /**
    * Reads one URBF from the stream buffer. Output, if not null, receives the full XML.
    * TransactionEnd is shared with the caller and filled only when empty, and savedOffset is
    * passed to saveToFile for the raw copy.
    */
   public BinaryURBF(BinaryBuffer buf, BinaryURBS urbs, StringBuilder output, StringBuilder transactionEnd, String subscription, BinaryBufferOffset savedOffset) throws Exception {
      String eyeCatcher = null;
      BinaryURBG currentURBG = null;
      
      this.urbs = urbs;
      // The eye-catcher is only traced, not checked.
      eyeCatcher = buf.getString(4);
      lenTotal = buf.getInt();
      lenURBF = buf.getInt();

      // Both lengths include the 12 bytes just read (eye-catcher and two ints), so 12 is
      // subtracted to give the length still ahead of the current position.
      buf.markEndOfRecord(lenTotal - 4-4-4);
      buf.markEndOfRecord(lenURBF - 4-4-4);

      lenData = buf.getInt();

      // Global part
      gfftVersion = buf.getString(2);
      fileNumberEyeCatcher = buf.getString(5);
      gfftFlag = buf.getByte();
      globalFormatId = buf.getString(8);

      dbid = buf.getInt();
      fileNumber = buf.getShort();
      fileNameLength = buf.getShort();
      fileName = buf.getString(32);

      // STCK clock values are converted to epoch milliseconds so that the trace can print them as
      // UTC time.
      gfftTime = BinaryCommon.convertSTCKtoMilliSecs(buf.getLong());

      // URBF length depending part
      countURBG = buf.getShort();
      URBGLength = buf.getShort();
      adardeGfftTime = BinaryCommon.convertSTCKtoMilliSecs(buf.getLong());

      // The byte is widened to int before masking, so only bit 0x10 matters: a flag of 0x30 gives
      // 0x10 and turns optimization on, while 0x20 gives 0 and leaves it off.
      if ((gfftFlag & (short)0x10) == (short)0x10) {
         optimized = true;
         if (logger.isDebugEnabled())logger.debug("URBF: Optimized Buffer On");
      } else {
         if (logger.isDebugEnabled())logger.debug("URBF: Optimized Buffer Off");
      }

      if (logger.isDebugEnabled()) {
         StringBuffer sb = new StringBuffer();
         sb.append("URBF: eyeCatcher       = ").append(eyeCatcher).append(BinaryTrace.newLine);
         sb.append("URBF: lenTotal         = ").append(BinaryBuffer.hexString(lenTotal)).append(BinaryTrace.newLine);
         sb.append("URBF: lenURBF          = ").append(BinaryBuffer.hexString(lenURBF)).append(BinaryTrace.newLine);
         sb.append("URBF: lenData          = ").append(BinaryBuffer.hexString(lenData)).append(BinaryTrace.newLine);
         
         sb.append("URBF: gfftFlag         = ").append(gfftFlag).append(BinaryTrace.newLine);
         sb.append("URBF: fileNumberEyeCatcher= ").append(fileNumberEyeCatcher).append(BinaryTrace.newLine);
         sb.append("UBGF: glabalFormatId   = ").append(globalFormatId).append(BinaryTrace.newLine);
         
         sb.append("URBF: dbid             = ").append(dbid).append(BinaryTrace.newLine);
         sb.append("URBF: fileNumber       = ").append(fileNumber).append(BinaryTrace.newLine);
         sb.append("URBF: fileNameLength   = ").append(fileNameLength).append(BinaryTrace.newLine);
         sb.append("URBF: fileName         = ").append(fileName).append(BinaryTrace.newLine);
         sb.append("URBF: gfftTime         = ").append(gfftTime).append(BinaryTrace.newLine);
         sb.append("URBF: Java Time        = ").append(ZonedDateTime.ofInstant(Instant.ofEpochMilli(gfftTime), ZoneOffset.UTC).toString()).append(BinaryTrace.newLine);
         sb.append("URBF: countURBG (Number of following URBG elements)= ").append(countURBG).append(BinaryTrace.newLine);
         sb.append("URBF: URBGLength (Length of each URBG element)= ").append(URBGLength).append(BinaryTrace.newLine);
         sb.append("URBF: adardeGfftTime   = ").append(adardeGfftTime).append(BinaryTrace.newLine);
         logger.debug(sb.toString());
      }
      metadata = new Metadata();
      // Without a subscription the TransactionPart carries Prefix='N'. With one, the attribute is
      // left out and Metadata records that a prefix applies.
      String prefix = " Prefix='N'";
      if (subscription != null) {
         // A name already set on urbs is kept; the argument only fills a missing one.
         if (urbs != null && urbs.subscriptionName == null) {
            urbs.subscriptionName = subscription;
         }
         
         prefix = "";
         metadata.setSubscriptionPrefix(true);
      }
      if (urbs != null && urbs.subscriptionName != null) {
         metadata.setSubscription(urbs.subscriptionName);
      }
      // Called before any XML is built, so a bad fileNameLength throws before anything is written
      // or saved.
      String filename = getBoundedFileName();
      metadata.setFileName(filename);
      metadata.setFileNumber(fileNumber);
      metadata.setDatabaseNumber(dbid);
      sbXml.append("<TransactionPart Sub='");
      if (subscription != null) {
         sbXml.append(subscription);
      }
      sbXml.append("' Origin='I'").append(prefix).append(" Part='1' Id=''>").append(BinaryTrace.newLine);
      sbXml.append("  <Event File='").append(filename);
      sbXml.append("' Op='Create' Time='' FNR='").append(fileNumber);
      sbXml.append("'>").append(BinaryTrace.newLine);
      if (logger.isDebugEnabled())logger.debug(sbXml.toString());

      // Skips whatever header bytes the fields above did not consume, so that the first URBG
      // starts where the header's length says it ends.
      buf.jumpToEndOfRecord();

      if (logger.isDebugEnabled())logger.debug("DEBUG: start to decode URBG ...");
      BinaryURBG previousURBG = null;
      currentURBG = null;
      // The FDT text starts with the header block and then gets one fdt fragment per element that
      // has one.
      StringBuilder sbFdt = buildFDT();
      ArrayList<BinaryURBG> tempHolder = new ArrayList<BinaryURBG>();
      ArrayList<String> tempNameHolder = new ArrayList<String>();

      for (int i=0; i < countURBG; i++) {
         // Each element reads URBGLength bytes' worth of field description and appends its own XML
         // to sbXml. It is given the last element that had a non-null field, not simply the one
         // read before it.
         currentURBG = new BinaryURBG(buf, URBGLength, previousURBG, sbXml, gfft);
         handleDuplicateFlag(currentURBG, tempHolder, tempNameHolder);
         if (currentURBG.fdt != null) {
            sbFdt.append(currentURBG.fdt);
         }
         if (currentURBG.field != null)
            previousURBG = currentURBG;
         // Skipped fields still go into Metadata when they are aliases; all other skipped fields
         // are left out.
         if (!currentURBG.skipthis || currentURBG.getMetadataField().isAlias()) {
            metadata.putField(currentURBG.getMetadataField());
         }
      }

      sbXml.append("  </Event>").append(BinaryTrace.newLine);

      // The end marker is built only once per shared builder, so every later URBF in the same
      // transaction reuses the DBID of the first one.
      if (transactionEnd.length() == 0) {
         transactionEnd.append("  <TransactionEnd DBID='").append(dbid).append("' Sent='' Committed='' Version='1.0'/>").append(BinaryTrace.newLine);
      }
      sbXml.append(transactionEnd.toString());

      sbXml.append("</TransactionPart>");

      if (output != null) {
         output.append(sbXml.toString());
      }

      urbfFormat(sbXml);

      // The buffer is moved to the end of the record again after the elements are read, before the
      // raw bytes are saved.
      buf.jumpToEndOfRecord();

      // for binary files
      buf.saveToFile((short)dbid, fileNumber, savedOffset);
      // Removing the cached instance after saving makes the next getBinaryURBF for this database
      // and file rebuild from the bytes just written instead of from an older copy.
      deleteCachedURBF((short)dbid, fileNumber);
      
      // for FDT text files
      BinaryFileAccessUtil.saveStringFileAccess((short)dbid, fileNumber, sbFdt.toString(), "fdt_urbf");
  }

   /**
    * Writes the XML to urbfXmlFormat.fmt under the catalina.base logs folder. TRUNCATE_EXISTING
    * applies only when the static writer is first opened; after that, each call adds to the same
    * open file and flushes at once.
    */
   private void urbfFormat(StringBuffer sb) throws Exception {

       if (logger.isDebugEnabled())logger.debug(sb.toString());

       if (writer == null) {
           Path p = Paths.get(System.getProperty("catalina.base"), "logs", "urbfXmlFormat.fmt");

           if (logger.isDebugEnabled())logger.debug("DEBUG: URBF XML Format file : '" + p.toString());
           OpenOption[] options = {StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING};
           writer = Files.newBufferedWriter(p, StandardCharsets.UTF_8, options);
       }
       writer.write(sb.toString()); // Write to the output file.
       writer.flush();
   }

   /**
    * The name field is read as a fixed 32 characters, and only the first fileNameLength of them
    * are the real name. For example, a length of 8 returns characters 0 to 7, while -1 or 40
    * throws IllegalArgumentException.
    */
   private String getBoundedFileName() {
      if (fileNameLength < 0 || fileNameLength > fileName.length()) {
         String errMsg = new StringBuilder().append("URBF: invalid fileNameLength = ").append(fileNameLength).append("; fileName length = ").append(fileName.length()).toString();
         logger.error(errMsg);
         throw new IllegalArgumentException(new Throwable(errMsg));
      }
      return fileName.substring(0, fileNameLength);
   }

   /**
    * Uses the untrimmed 32-character fileName, unlike the XML, which uses the bounded name. Each
    * line starts with ';'.
    */
   private StringBuilder buildFDT() {
      StringBuilder sb = new StringBuilder();
      
      sb.append(";").append(BinaryTrace.newLine);
      sb.append("; DBID            : " + dbid).append(BinaryTrace.newLine);
      sb.append("; File Number     : " + fileNumber).append(BinaryTrace.newLine);
      sb.append("; File Name       : " + fileName).append(BinaryTrace.newLine);
      sb.append(";").append(BinaryTrace.newLine);
      
      return sb;
   }

   /**
    * Tracks short names across the elements of one URBF. When a name repeats, each earlier holder
    * with that name is flagged, but the current element is not flagged by this call. For names AA,
    * AB, AA, the first AA is flagged. A fourth AA would flag both the first and third.
    */
   private void handleDuplicateFlag(BinaryURBG currentURBG, ArrayList<BinaryURBG> tempHolder, ArrayList<String> tempNameHolder) {
      boolean ignoreField = false;

      // fields with type bit 0x08 or 0x04 are not checked for duplicate short names
      if ((currentURBG.fieldType & BinaryURBG.fieldTypeSFormatxxS) == BinaryURBG.fieldTypeSFormatxxS)
         ignoreField = true;

      if ((currentURBG.fieldType & BinaryURBG.fieldTypeCountField) == BinaryURBG.fieldTypeCountField)
         ignoreField = true;

      // Ignored fields are neither compared nor added to the holders, so they can't cause later
      // fields to be flagged.
      if (!ignoreField) {
         if (tempNameHolder.contains(currentURBG.fieldShortName)) {
             for (BinaryURBG tempUrbg : tempHolder) {
                if (tempUrbg.fieldShortName.compareTo(currentURBG.fieldShortName) == 0) {
                   tempUrbg.setFlagDuplicateField(true);
                   if (logger.isDebugEnabled())logger.debug("DEBUG: this short name is duplicated: " + currentURBG.fieldShortName);
                }
             }
          }
          else {
              tempNameHolder.add(currentURBG.fieldShortName);
          }
         
         tempHolder.add(currentURBG);
      }
   }
   
    /**
     * Rebuilds an instance from a saved URBF record. It reads the same header and elements as the
     * stream constructor but takes no subscription, output or transactionEnd. It writes no
     * TransactionEnd line and saves no binary or FDT file, though it still writes the XML format
     * file.
     */
    public BinaryURBF(byte[] b) throws Exception {
        BinaryBuffer buf = new BinaryBuffer(null, b);
        String eyeCatcher = null;
        BinaryURBG currentURBG = null;

        eyeCatcher = buf.getString(4);
        lenTotal = buf.getInt();
        lenURBF = buf.getInt();

        // As in the stream constructor, 12 bytes of eye-catcher and two lengths have already been
        // read.
        buf.markEndOfRecord(lenTotal - 4 - 4 - 4);
        buf.markEndOfRecord(lenURBF - 4 - 4 - 4);

        lenData = buf.getInt();

        // Global part
        gfftVersion = buf.getString(2);
        fileNumberEyeCatcher = buf.getString(5);
        gfftFlag = buf.getByte();
        globalFormatId = buf.getString(8);

        dbid = buf.getInt();
        fileNumber = buf.getShort();
        fileNameLength = buf.getShort();
        fileName = buf.getString(32);

        gfftTime = BinaryCommon.convertSTCKtoMilliSecs(buf.getLong());

        // URBF length depending part
        countURBG = buf.getShort();
        URBGLength = buf.getShort();
        adardeGfftTime = BinaryCommon.convertSTCKtoMilliSecs(buf.getLong());

        if ((gfftFlag & (short) 0x10) == (short) 0x10) {
            optimized = true;
            if (logger.isDebugEnabled())
                logger.debug("URBF: Optimized Buffer On");
        } else {
            if (logger.isDebugEnabled())
                logger.debug("URBF: Optimized Buffer Off");
        }

        if (logger.isDebugEnabled()) {
            StringBuffer sb = new StringBuffer();
            sb.append("URBF: eyeCatcher       = ").append(eyeCatcher).append(BinaryTrace.newLine);
            sb.append("URBF: lenTotal         = ").append(BinaryBuffer.hexString(lenTotal)).append(BinaryTrace.newLine);
            sb.append("URBF: lenURBF          = ").append(BinaryBuffer.hexString(lenURBF)).append(BinaryTrace.newLine);
            sb.append("URBF: lenData          = ").append(BinaryBuffer.hexString(lenData)).append(BinaryTrace.newLine);

            sb.append("URBF: gfftFlag         = ").append(gfftFlag).append(BinaryTrace.newLine);
            sb.append("URBF: fileNumberEyeCatcher= ").append(fileNumberEyeCatcher).append(BinaryTrace.newLine);
            sb.append("UBGF: glabalFormatId   = ").append(globalFormatId).append(BinaryTrace.newLine);

            sb.append("URBF: dbid             = ").append(dbid).append(BinaryTrace.newLine);
            sb.append("URBF: fileNumber       = ").append(fileNumber).append(BinaryTrace.newLine);
            sb.append("URBF: fileNameLength   = ").append(fileNameLength).append(BinaryTrace.newLine);
            sb.append("URBF: fileName         = ").append(fileName).append(BinaryTrace.newLine);
            sb.append("URBF: gfftTime         = ").append(gfftTime).append(BinaryTrace.newLine);
            sb.append("URBF: Java Time        = ").append(ZonedDateTime.ofInstant(Instant.ofEpochMilli(gfftTime), ZoneOffset.UTC).toString()).append(BinaryTrace.newLine);
            sb.append("URBF: countURBG (Number of following URBG elements)= ").append(countURBG).append(BinaryTrace.newLine);
            sb.append("URBF: URBGLength (Length of each URBG element)= ").append(URBGLength).append(BinaryTrace.newLine);
            sb.append("URBF: adardeGfftTime   = ").append(adardeGfftTime).append(BinaryTrace.newLine);
            logger.debug(sb.toString());
        }
        // The urbs field is not assigned in this constructor, so the XML and Metadata identity
        // come from the header fields read above.
        metadata = new Metadata();
        String prefix = " Prefix='N'";
        if (urbs != null) {
            metadata.setSubscription(urbs.subscriptionName);
            metadata.setFileNumber(urbs.fileNumber);
            prefix = "";
        }
        String filename = getBoundedFileName();
        metadata.setFileName(filename);
        metadata.setFileNumber(fileNumber);
        metadata.setDatabaseNumber(dbid);
        sbXml.append("<TransactionPart Sub='");
        if (urbs != null && urbs.subscriptionName != null)
            sbXml.append(urbs.subscriptionName);
        sbXml.append("' Origin='I'").append(prefix).append(" Part='1' Id=''>").append(BinaryTrace.newLine);
        sbXml.append("  <Event File='").append(filename);
        sbXml.append("' Op='Create' Time='' FNR='");
        if (urbs != null) sbXml.append(urbs.fileNumber);
        else sbXml.append(fileNumber);
        sbXml.append("'>").append(BinaryTrace.newLine);
        if (logger.isDebugEnabled())
            logger.debug(sbXml.toString());

        // Moves the buffer past the unread rest of the header, so the first URBG is read from
        // where the header ends.
        buf.jumpToEndOfRecord();

        BinaryURBG previousURBG = null;
        currentURBG = null;
        ArrayList<BinaryURBG> tempHolder = new ArrayList<BinaryURBG>();
        ArrayList<String> tempNameHolder = new ArrayList<String>();

        for (int i = 0; i < countURBG; i++) {
            // The same previous-element chain and shared gfft are used as in the stream
            // constructor.
            currentURBG = new BinaryURBG(buf, URBGLength, previousURBG, sbXml, gfft);
            handleDuplicateFlag(currentURBG, tempHolder, tempNameHolder);
            if (currentURBG.field != null)
                previousURBG = currentURBG;
            if (!currentURBG.skipthis || currentURBG.getMetadataField().isAlias())
               metadata.putField(currentURBG.getMetadataField());
        }

        sbXml.append("  </Event>").append(BinaryTrace.newLine);
        // The XML built here has no TransactionEnd element.
        sbXml.append("</TransactionPart>");
        urbfFormat(sbXml);
    }
    
   /**
    * Returns the cached instance for this database and file, loading and caching it from the saved
    * urbf file on first use.
    */
   public static BinaryURBF getBinaryURBF(short dbid, short fileNumber) throws Exception {
      return findCachedURBF(dbid, fileNumber);
   }
   
   /**
    * Created on first lookup and searched linearly by dbid and file number; entries leave it only
    * through deleteCachedURBF.
    */
   private static ArrayList<CbidURBF>     g_urbf = null;
   
   private static BinaryURBF findCachedURBF(short dbid, short fileNumber) throws Exception {
      byte[] buf = null;
      
      if (g_urbf == null)
         g_urbf = new ArrayList<CbidURBF>();
      
      // A cache hit returns the same shared instance to every caller.
      for (CbidURBF c : g_urbf) {
         if (c.dbid == dbid && c.fnr == fileNumber)
            return c.urbf;
      }
      
      String extensionName = "urbf";
      buf = BinaryFileAccessUtil.getBinaryFileAccess(dbid, fileNumber, extensionName);

      if (buf == null) {
         // The short is read as unsigned for the message: a dbid of -1 (bits 0xFFFF) is reported
         // as 65535.
         int dbidInt = (int)dbid & 0xffff;  // convert unsigned short to int
         String emsg = MessageManager.getMessage("Adabas.MissingFile", new Object[]{BinaryFileAccessUtil.getBinaryFilePath(dbid, fileNumber, extensionName), dbidInt, fileNumber});
         logger.error(emsg);
         throw new Exception(emsg);
      }
      
      // The byte-array constructor runs in full here, so loading an entry also writes to the XML
      // format file.
      CbidURBF c = new CbidURBF(dbid, fileNumber, new BinaryURBF(buf));
      g_urbf.add(c);
      
      return c.urbf;
   } 

   private static void deleteCachedURBF(short dbid, short fileNumber) {
      if (g_urbf == null)
         return;
      
      // Returning right after remove ends the for-each loop before its iterator moves on, which
      // avoids a ConcurrentModificationException. Only the first matching entry is removed.
      for (CbidURBF c : g_urbf) {
         if (c.dbid == dbid && c.fnr == fileNumber) {
            g_urbf.remove(c);
            return;
         }
      }
   }
   
   public String getXmlString() {
      return xmlString;
   }

   public void setXmlString(String xmlString) {
      this.xmlString = xmlString;
   }

   public boolean getFlagCheckduplicate() {
      return flagCheckduplicate;
   }

   public void setFlagCheckduplicate(boolean flagCheckduplicate) {
      this.flagCheckduplicate = flagCheckduplicate;
   }

   public boolean isOptimized() {
      return optimized;
   }

   public Metadata getMetadata() {
      return metadata;
   }

   /**
    * Prints the same values as the constructor trace, except the eye-catcher, which is not kept as
    * a field.
    */
   @Override
   public String toString() {
      StringBuffer sb = new StringBuffer();

      sb.append("URBF: lenTotal         = ").append(BinaryBuffer.hexString(lenTotal)).append(BinaryTrace.newLine);
      sb.append("URBF: lenURBF          = ").append(BinaryBuffer.hexString(lenURBF)).append(BinaryTrace.newLine);
      sb.append("URBF: lenData          = ").append(BinaryBuffer.hexString(lenData)).append(BinaryTrace.newLine);

      sb.append("URBF: gfftFlag         = ").append(gfftFlag).append(BinaryTrace.newLine);
      sb.append("URBF: fileNumberEyeCatcher= ").append(fileNumberEyeCatcher).append(BinaryTrace.newLine);
      sb.append("UBGF: glabalFormatId   = ").append(globalFormatId).append(BinaryTrace.newLine);

      sb.append("URBF: dbid             = ").append(dbid).append(BinaryTrace.newLine);
      sb.append("URBF: fileNumber       = ").append(fileNumber).append(BinaryTrace.newLine);
      sb.append("URBF: fileNameLength   = ").append(fileNameLength).append(BinaryTrace.newLine);
      sb.append("URBF: fileName         = ").append(fileName).append(BinaryTrace.newLine);
      sb.append("URBF: gfftTime         = ").append(gfftTime).append(BinaryTrace.newLine);
      sb.append("URBF: Java Time        = ").append(ZonedDateTime.ofInstant(Instant.ofEpochMilli(gfftTime), ZoneOffset.UTC).toString()).append(BinaryTrace.newLine);
      sb.append("URBF: countURBG (Number of following URBG elements)= ").append(countURBG).append(BinaryTrace.newLine);
      sb.append("URBF: URBGLength (Length of each URBG element)= ").append(URBGLength).append(BinaryTrace.newLine);
      sb.append("URBF: adardeGfftTime   = ").append(adardeGfftTime).append(BinaryTrace.newLine);

      return sb.toString();
   }
}
