/*
 * Answers an XML INIT request with a binary initial-state message. getMessage parses the XML with
 * SAX through C5Handler, which fills a tag map, and reads op, DBID, FNR, state and value from it.
 * Only when op is INIT does it call buildInitResponse, which writes a fixed 160-byte little-endian
 * record plus the value in Cp037 into a 512-byte work buffer. The result is copied into nbody,
 * which is not set when parsing fails, op is not INIT, DBID or FNR are not integers, or the record
 * cannot be written.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.Dump;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

  public class ReptorC5InitState{
  private static final Logger logger = LogManager.getLogger(ReptorC5InitState.class);
  static final String newLine = Define.newLine;
  // Body
  private int body_index = 0;
  /**
   * Fixed work buffer; record plus value must fit in 512 bytes, which leaves 352 bytes for the
   * value.
   */
  private byte[] body= new byte[512];
  /**
   * Exact-length copy of the last built record, and what getMessage returns.
   */
  private byte[] nbody = null;
  String xmlString;
  String op = null;
  String dbid = null;
  String fnr = null;
  String state = null;
  String sub = null;
  String file = null;
  String value = null;
  C5Handler c5Handler;

  public ReptorC5InitState(String xmlmessage) {
    xmlString = xmlmessage;
  }

  /**
   * Parses and builds again on every call.
   */
  public byte[] getMessage(){
    processC5();
    return nbody;
  }

  // SAX parsing
  private void parseXML(Hashtable<String, String> tags) throws Exception{
    SAXParserFactory factory = SAXParserFactory.newInstance();
    // do not resolve external entities
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    SAXParser saxParser = factory.newSAXParser();
    // The XML text is turned into bytes with the platform default charset before parsing.
    ByteArrayInputStream bs = new ByteArrayInputStream(xmlString.getBytes());
    c5Handler = new C5Handler(tags);
    saxParser.parse(bs,c5Handler);
  }

  // process C5 message
  private void processC5(){
    StringBuilder sb = new StringBuilder();

    Hashtable<String, String> tags = new Hashtable<String, String>();
    try{
      parseXML(tags);
    }catch( Exception e ){
      // Any parse error ends processing with a generic message and leaves nbody untouched.
      logger.error(MessageManager.getMessage("Urbsmg.Reperrmsg",new Object[]{ "Unknown" } ));
      return;
    }
    // Tag names come from the handler that parseXML just created; a missing tag yields null.
    op = tags.get(c5Handler.tagOp);
    dbid = tags.get(c5Handler.tagDBID);
    fnr = tags.get(c5Handler.tagFNR);
    state = tags.get(c5Handler.tagState);
    sub = tags.get(c5Handler.tagSub);
    file = tags.get(c5Handler.tagFile);
    value = tags.get(c5Handler.tagValue);
    sb.append("Op = ").append(op);
    sb.append(", DBID = ").append(dbid);
    sb.append(", FNR = ").append(fnr);
    sb.append(", State = ").append(state);
    sb.append(", Sub = ").append(sub);
    sb.append(", File = ").append(file);
    if( value != null && value.length() > 0 ){
      sb.append(", Value = ").append(value);
    }
    if ( logger.isDebugEnabled() ){
      logger.debug(sb.toString());
    }

    // A null op simply fails this case-sensitive match; the state tag is passed on as the ISN.
    if( "INIT".equals(op) ) {
      StringBuilder msg = new StringBuilder("Receiving INIT Message: ");
      msg.append( sb );
      logger.debug(msg.toString());
      buildInitResponse( dbid, fnr, state, value );
    }else{
      logger.error(MessageManager.getMessage("Urbsmg.Reperrmsg", new Object[]{ "Unknown" } ));
    }
  }//end of process

  //
  public void buildInitResponse( String dbid, String fnr, String isn, String value )
  {
    byte[] bISName = new byte[8];
    int nDBID = 0;
    int nFNR = 0;
    //
    int iValueLen = 0;
    // Counts characters; Cp037 maps each character to one byte, so this matches the bytes appended
    // at the end.
    if( value != null && value.length() > 0 ){
      iValueLen = value.length();
    }
    // ISN bytes use the platform default charset, and shorter names are padded with blanks to 8
    // bytes below.
    bISName = isn.getBytes();

    try{
      // A missing or non-numeric DBID or FNR logs Dbidfnrerr and returns without building
      // anything.
      nDBID = Integer.parseInt(dbid);
      nFNR = Integer.parseInt(fnr);
    }catch( Exception ex ){
      logger.error(MessageManager.getMessage("Urbsmg.Dbidfnrerr", new Object[]{ dbid, fnr } ));
      return;
    } //end of try catch
    try{
      // Reset so that each call writes from offset 0.
      body_index = 0;

      putBytes( "URBH".getBytes(), 0, 4 );     // URBHHEAD
      // 0x40 matches the 64 bytes written from URBHHEAD through URBRTRLX.
      putIntReverse(0x40);                     // URBLRLEN
      putBytes( "01".getBytes(), 0, 2 );       // URBHVERS
      putShortReverse(0x01);                   // URBHTYPE = FROM
      // 0xA0 matches the 160 bytes of the whole fixed record, so this field carries the full
      // length including the value.
      putIntReverse( 0xA0 + iValueLen);        // URBLDICB
      putIntReverse(0);                        // URBDICBO
      putIntReverse(0);                        // URBLSPAB
      putIntReverse(0);                        // URBDSPAB
      putIntReverse(0);                        // URBLAPPB
      putBytes( "ArtEtb  ".getBytes(), 0, 8 ); // URBCINFO
      putIntReverse(0);                        // URBLUBF
      putIntReverse(0);                        // URBDUBF
      putIntReverse(0);                        // URBLRMTA
      putIntReverse(0);                        // URBLMLCC
      putIntReverse(0);                        // URBLTRLX
      putIntReverse(0);                        // URBRTRLX
      // The URBI block runs from offset 64 to 96.
      putBytes( "URBI".getBytes(), 0, 4 );     // URBIHEAD
      putIntReverse(0x60+iValueLen);           // URBLRDLN
      putIntReverse(0x60);                     // URBLVRNO
      putIntReverse(iValueLen);                // URBLUIIB
      putBytes( "ArtEtb  ".getBytes(), 0, 8 ); // URBTCENT
      putBytes( "        ".getBytes(), 0, 8 ); // URBTCNID

      //URBMHEAD
      putBytes( "INST".getBytes(), 0, 4 );     // URBMMSGC
      // Only the low 16 bits of DBID and FNR are kept; for example, DBID 300 is written as 2C 01.
      putShortReverse(nDBID);                  // URBMDBID
      putShortReverse(nFNR);                   // URBMFNR
      putBytes( bISName, 0, bISName.length );  // URBMISN
      if (bISName.length != 8){
        putBytes( "        ".getBytes(), 0, 8-bISName.length);
      }
      putBytes( "        ".getBytes(), 0, 8 ); // URBM
      putBytes( "        ".getBytes(), 0, 8 ); // URBM

      // These eight zero ints close the fixed part at offset 160 (0xA0).
      putIntReverse(0);                        //NUID
      putIntReverse(0);                        //NUIOPT
      putIntReverse(0);                        //NUS1
      putIntReverse(0);                        //NUSEQN
      putIntReverse(0);                        //NULC
      putIntReverse(0);                        //NUM
      putIntReverse(0);                        //NUP
      putIntReverse(0);                        //NUSAB

      if (iValueLen >0 ){
        String svb = new String(value);
        // The value text is written as EBCDIC code page 037 directly after the fixed part.
        byte[] bvb = svb.getBytes("Cp037");
        putBytes( bvb, 0, bvb.length);
      }
      String dumpMsg;
      if (iValueLen > 0){
        // The dump length equals body_index here: 0xA0 plus the value bytes.
        dumpMsg = Dump.dump( "INITIALSTATE", body, 0xA0+iValueLen );
      }else {
        dumpMsg = Dump.dump( "INITIALSTATE", body, 0xA0 );
      }

      logger.debug(dumpMsg);
      nbody = new byte[body_index];
      System.arraycopy( body, 0, nbody, 0, body_index );
    }catch( Exception ex ){
      // A value too long for the 512-byte buffer ends here through an index exception; the stack
      // is logged and nbody is not replaced.
      logger.error( MessageManager.getMessage("System.Stack", new Object[]{ Define.stackTraceToString(ex) }) );
    }
  }

  // Utility function
  private void putBytes(byte[] b, int pos, int length){
    // Copies length bytes from b at the current offset and advances it; the buffer never grows.
    System.arraycopy(b, pos, body, body_index, length);
    body_index+=length;
  }

  // write an int in little-endian byte order
  private void putIntReverse(int i) {
    // Low byte first, so 0x40 becomes 40 00 00 00.
    body[body_index++] = (byte)i;
    body[body_index++] = (byte)(i >>> 8);
    body[body_index++] = (byte)(i >>> 16);
    body[body_index++] = (byte)(i >>> 24);
  }

  private void putShortReverse( int i ){
    // Writes the low 16 bits, low byte first; any higher bits are dropped.
    body[body_index++] = (byte)i;
    body[body_index++] = (byte)(i >>> 8);
  }
} //end of class
