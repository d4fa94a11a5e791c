package com.zallador.ada.reptor.jasxts;

import com.zallador.ada.reptor.util.Dump;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Helper class for getting and setting values in a buffer
 * 
 */
public class AdaRBAccess {

	private static final Logger logger = LogManager.getLogger( AdaRBAccess.class );
	
	/**
	 * ByteBuffer reads big-endian, so littleEndian means reversing the bytes read.
	 */
	static final short littleEndian =0x0100;
	static final short bigEndian =0x0001;
	
	private short endian = bigEndian;  
    private String encoding = "UTF-8";
    
    /**
     * Copied once per instance; a later change to AdaAccess.debug does not reach existing
     * instances.
     */
    private boolean debug = AdaAccess.debug;

    private int byteLenMax = 1048576;  /* 1 MBytes */
    private int byteLen = 0;
    private byte[] byteAry = null;
    private int byteInx = 0;
            
    public AdaRBAccess(byte ba[])
    {
        bufInit(ba);
    }
    

    public AdaRBAccess(byte ba[], short endian) {
        bufInit(ba);    
        this.endian = endian;
    }

    
    private boolean bufInit(byte ba[]) {
        boolean ret = true;
        if (ba == null) {
        	// Without a caller array, writes go to a zeroed 1 MB buffer.
        	this.byteAry = new byte[this.byteLenMax];
            this.byteLen = this.byteLenMax;
            Arrays.fill(this.byteAry, (byte) 0);
        } else {
            // The caller's array is used directly, so put methods write into it.
            this.byteAry = ba;
            this.byteLen = ba.length;
            if (debug && logger.isDebugEnabled()) {	
    			String name = "AdaRBAccess:bufInit()";
    			String dumpMsg = Dump.dump(name, byteAry, byteLen);
    			logger.debug("DEBUG: "+ dumpMsg);
    		}
        }        
        // Getters take absolute positions and never move byteInx; only put methods advance it.
        this.byteInx = 0;    
        if (debug && logger.isDebugEnabled()) 
			logger.debug("DEBUG: AdaRBAccess: bufInit()");
        return ret;        
    }    
    /**
     *  get byte
     */
    public byte getByte(int inx) {
        return this.byteAry[inx];
    }
    /**
     *  get byte array
     */
    public byte[] getByte(int inx, int length) {    
    	
    	// A zero length yields null, not an empty array.
    	if (length == 0) return null;
        byte[] ba = new byte[length];
        System.arraycopy(this.byteAry, inx, ba, 0, length);
        return ba;
    }

    /**
     *  get integer
     */
    public int getInt(int inx, int length) {   
    
        short s = 0;
        int i = 0;

        // One byte is read unsigned. Two bytes are sign-extended, so 0xFF 0xFE in littleEndian
        // gives -257. Any other length returns 0.
        if (length == 1) {
        	i = (this.byteAry[inx] & 0xff);
        } else if (length == 2) {

            s = ByteBuffer.wrap(this.byteAry, inx, length).getShort();   
            if (this.endian == littleEndian) { 
            	s = Short.reverseBytes(s);
            }
            i = s;
            
        } else if (length == 4) {
            i = ByteBuffer.wrap(this.byteAry, inx, length).getInt();  
            if (this.endian == littleEndian) {  
            	i = Integer.reverseBytes(i);
            }
        }             
        return i;        
    }

    public String getString(int inx, int length) throws Exception {
        if (length == 0) return "";
        byte[] ba = getByte(inx, length);
        // Decoded with encoding and trimmed, so leading and trailing blanks are lost.
        return (new String(ba, 0, length, encoding)).trim();  
    }
    
    public int getUnpacked(int inx, int length) throws Exception  {
    	byte[] ba = getByte(inx, length);
    	// Read as ASCII zoned decimal and narrowed to int.
    	return (int)AdaPackUnpacked.unpackedToLong(ba, false);
    }
    
    public int getPacked(int inx, int length) throws Exception  {
    	byte[] ba = getByte(inx, length);
    	// Narrowed to int; higher bits of the long are lost.
    	return (int)AdaPackUnpacked.packedToLong(ba);
    }
    
    public char getChar(int inx) throws Exception {
        byte []returnValue = getByte(inx, 1);
        // In UTF-8 a lone byte of 0x80 or above decodes to the replacement character.
        String s = new String (returnValue, 0, 1, this.encoding);        
        return s.charAt(0);        
    } 
    
    /**
     *  bufPutChar
     */
    public boolean bufPutChar(char c) {
        boolean ret = true;
        // Keeps only the low 8 bits of the char.
        byte b[] = {(byte)(0xff & c)};
        this.byteAry[this.byteInx++] = b[0];
        if (debug && logger.isDebugEnabled()) { 
        	String dumpMsg = Dump.dump("AdaRBAccess:bufPutChar: ", b, b.length);
            logger.debug("DEBUG: AdaRBAccess:bufPutChar(): '"+c+"', length '1': "+ dumpMsg);
        }
        return ret;
    }    


    /**
     * bufPutInt - returns the given int value in a byte array
     * @param i
     * @param count
     * @return boolean 
     */
    public boolean bufPutInt(int i,int count) {
        // Written as decimal text, left-aligned. With count 5, 42 writes '4' '2' and skips 3
        // bytes.
        String s = new String(String.valueOf(i));
        return bufPutString(s,count, "bufPutInt");
    } 
    
    /**
     * bufPutInt - returns the given string value of int in a byte array
     * @param s
     * @param count
     * @return boolean 
     */
    public boolean bufPutInt(String s,int count) {
        return bufPutString(s,count, "bufPutInt");
    } 
    
    /**
     * bufPutString - returns the given String value in a byte array
     * empty string data may be null
     * @param s
     * @param count
     * @param updateOperation true to set blanks for alphanumeric instead of null
     * @return boolean 
     */
    public boolean bufPutString(String s,int count, boolean updateOperation) {
    	
    	// Blanks mark the field for deletion; a null would leave it untouched.
    	if (s == null && updateOperation ) { // add blanks instead of null-string to means this field needs to be deleted
    		
    		byte[] buf = new byte[count];
        	for (int i = 0; i < count; i++) buf[i] = 0x20; // 0x20 - spare (blank)
            s = new String(buf);
            if (logger.isDebugEnabled()) 
            	logger.debug("DEBUG: AdaRBAccess:bufPutString() adding '"+count+"' blank(s) to a string instead of null to means this field needs to be deleted.");
    	}
    	return bufPutString(s, count, "bufPutString");
     }
    
    /**
     * bufPutString - returns the given String value in a byte array
     * null data only advances the buffer index by count
     * @param s
     * @param count
     * @param funName
     * @return boolean 
     */
    private boolean bufPutString(String s,int count, String funName) {
            	    	
        boolean ret = true;
        int skip = 0;
        if (funName == null) funName = "bufPutString: "; 
        String name = "AdaRBAccess:"+funName;
        // Null leaves the existing bytes in place and only moves past them.
        if (s == null) {
        	if (debug && logger.isDebugEnabled()) logger.debug("DEBUG:"+name+" count '"+count+"' with empty data");
            this.byteInx = this.byteInx + count;
        } else {
        	// Bytes come from the platform default charset; the encoding field is used only by the
        	// getters.
        	byte[] ba = s.getBytes();
        	// Longer data is cut at count bytes, which can split a multi-byte character. Either
        	// way byteInx advances by exactly count.
        	int l = (ba.length < count) ? ba.length : count ;
        	for (int i = 0; i < l; i++) {
        		this.byteAry[this.byteInx++] = (byte)( 0x00ff & ba[i]);
        	}
            skip = (count - ba.length);
            if (skip > 0) {
                        this.byteInx = this.byteInx + skip;
            }
            if (debug && logger.isDebugEnabled()) {
                String dumpMsg = Dump.dump(name, ba, l);
                logger.debug("DEBUG:"+name+" '"+s+"', count '"+l+"', skip: '"+skip+"'" +  dumpMsg);
            }
        }
        return ret;
    } 


    /**
     * bufPutShort - returns the given short value in a byte array
     * @param h
     * @param count
     * @return boolean 
     */
    public boolean bufPutShort(short h,int count) {
        String s = new String(String.valueOf(h));
       	return bufPutString(s,count, "bufPutShort");
    } 

    /**
     * bufPutLong - returns the given long value in a byte array
     * @param lg
     * @param count
     * @return boolean 
     */
    public boolean bufPutLong(long lg,int count) {
        String s = new String(String.valueOf(lg));
        return bufPutString(s,count, "bufPutLong");
    } 

    /**
     * bufPutBytes - returns the given byte array value after translated to string
     * @param s
     * @param count
     * @return boolean 
     */
    public boolean bufPutBytes(String s,int count) {
       return bufPutString(s,count, "bufPutBytes");
    } 
    
    /**
     * bufPutBytes - returns given byte[] in a byte array of given a length
     * @param b
     * @param l
     * @return boolean 
     */
    public boolean bufPutBytes(byte[] b, int l) { 
           	    	
        boolean ret = true;
        if (b != null) {
            // b must hold at least l bytes; null only advances by l.
            System.arraycopy(b, 0, this.byteAry, this.byteInx, l);  
            if (debug && logger.isDebugEnabled()) {
        	    String dumpMsg = Dump.dump("AdaRBAccess:bufPutByte: ", b, b.length);
                logger.debug("DEBUG: AdaAccess:bufPutByte(): '"+b+"', length '"+l+"': "+ dumpMsg);
            }
        } else {
        	if (debug && logger.isDebugEnabled()) 
        		logger.debug("DEBUG: AdaAccess:bufPutByte(): length '"+l+"' with empty data ");
        }
        this.byteInx = this.byteInx + l;
        return ret;
    } 
    
    /**
     * getRB - returns RecordBuffer as a byte array
     * @return byte[]
     */
    public byte[] getRB() {

    	// Copies bytes up to the write position only, so a buffer that was only read yields an
    	// empty array.
    	byte[] ba = new byte[this.byteInx];
        System.arraycopy(this.byteAry, 0, ba, 0, this.byteInx);
        return ba;
    }                
}
