/*
 * Dumps the records of one Adabas file to standard output, one line per field value, starting from
 * a given ISN. adabasRead opens the database and reads the file's field table once through
 * getFormatDefinitionArray. For each ISN it then calls prepareFormatBufferRecordBuffer, which
 * queries occurrence counts and builds a matching format buffer and record buffer. It reads the
 * record with L1 and passes the bytes to decodeRecordBuffer. The FormatDefinition array is shared
 * state: prepare writes each entry's index1 and index2 and decode reads them, so prepare must run
 * for the same ISN just before decode.
 */
package com.zallador.ada.reptor.jasxts;

import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.Dump;
import com.zallador.adabas.jas.AdabasBufferX;
import com.zallador.adabas.jas.AdabasControlBlockX;
import com.zallador.adabas.jas.AdabasDirectCallX;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdaDumpAdabas {

	private static final Logger logger = LogManager.getLogger(AdaDumpAdabas.class);
	
	/**
	 * Bit 0x20 of the definition-option byte marks a multiple-value field, the same bit
	 * getDefinitionOption labels MU.
	 */
	private boolean isMU(byte  optionByte){
		if((optionByte & 0x20) != 0){
			return true;
		}
		return false;
	}
	/**
	 * Bit 0x08 of the definition-option byte marks a periodic group, labelled PE by
	 * getDefinitionOption.
	 */
	private boolean isPE(byte  optionByte){
		if((optionByte & 0x08) != 0){
			return true;
		}
		return false;
	}
	/**
	 * Builds a readable list of the set definition-option bits for debug logging, in ascending bit
	 * order, each label followed by ", ". A zero byte gives an empty string; 0x28 gives "PE, MU,
	 * ".
	 */
	private String getDefinitionOption(byte optionByte){
		StringBuilder sb = new StringBuilder();
		if((optionByte&0x01) != 0){
			sb.append("UQ, ");
		}
		if((optionByte&0x02) != 0){
			sb.append("parent of sub-/superdescriptor, ");
		}
		if((optionByte&0x04) != 0){
			sb.append("parent of phonetic descriptor, ");
		}
		if((optionByte&0x08) != 0){
			sb.append("PE, ");
		}
		if((optionByte&0x10) != 0){
			sb.append("NU, ");
		}
		if((optionByte&0x20) != 0){
			sb.append("MU, ");
		}
		if((optionByte&0x40) != 0){
			sb.append("FI, ");
		}
		if((optionByte&0x80) != 0){
			sb.append("DE, ");
		}
		return sb.toString();
	}
	/**
	 * Same as getDefinitionOption for the second option byte; bit 0x10 has no label and adds
	 * nothing.
	 */
	private String getDefinitionOtherOption(byte optionByte){
		StringBuilder sb = new StringBuilder();
		if((optionByte&0x01) != 0){
			sb.append("NC, ");
		}
		if((optionByte&0x02) != 0){
			sb.append("NN, ");
		}
		if((optionByte&0x04) != 0){
			sb.append("LB, ");
		}
		if((optionByte&0x08) != 0){
			sb.append("LA, ");
		}
		if((optionByte&0x20) != 0){
			sb.append("HF, ");
		}
		if((optionByte&0x40) != 0){
			sb.append("NV, ");
		}
		if((optionByte&0x80) != 0){
			sb.append("NB, ");
		}
		return sb.toString();
	}
	/**
	 * One fixed-length field from the file's field table, kept in table order. index1 and index2
	 * start at -1 (no count) and are overwritten per record by prepareFormatBufferRecordBuffer.
	 * index1 holds the MU or PE occurrence count; index2 holds the largest MU count across PE
	 * occurrences when mupe is set. parentName is the last level-1 field seen before this one.
	 */
	class FormatDefinition {
		String 		name;
		char 		format;
		String      parentName;
		int  		length;
		boolean  	mu;
		boolean  	pe;
		boolean  	mupe;
		int	 	  	index1;
		int	      	index2;
		
		FormatDefinition(String name, char format, String parentName, int length, boolean mu, boolean pe, boolean mupe){
			this.name   = name;
			this.format = format;
			this.parentName   = parentName;
			this.length = length;
			this.mu     = mu;
			this.pe     = pe;
			this.mupe   = mupe;
			index1      = -1;
			index2      = -1;
		}
	}
	
	/**
	 * Walks the record buffer in the same field order and with the same lengths as the format
	 * buffer built by prepareFormatBufferRecordBuffer. inx is the running byte offset, so the skip
	 * rule here must match exactly the fields prepare left out, or every later value is read from
	 * the wrong offset.
	 */
	private void decodeRecordBuffer(byte[] recordBytes, FormatDefinition[] fmtAry, long isn) throws Exception{
	    
	    int inx = 0;
	    
	    AdaRBAccess rbuf = new AdaRBAccess(recordBytes, (short) 256);

	    
	    if(logger.isDebugEnabled())logger.debug("AdaDumpAdabas:decodeRecordBuffer(): "+Define.newLine);
	    System.out.println("ISN: "+isn);
	    for(FormatDefinition f : fmtAry){
	    	
	    	// For an MU inside a PE the buffer holds index1 × index2 values, so the loop runs over
	    	// their product: index1 3 and index2 2 print 6 values. Otherwise index1 is the count,
	    	// or -1 for a plain field.
	    	int index1 = (f.mupe && f.index1 > 0 && f.index2 > 0) ? f.index1 * f.index2 : f.index1;
	    	int index2 = f.index2;
	    	
	    	// MU and PE fields (mupe implies mu) are skipped when no count was found, matching the
	    	// fields prepare dropped with continue. Plain fields are never skipped.
	    	if(!( (f.mu || f.pe) ? (index1 != -1) : 
	    			( (f.mupe    ? (index1 != -1 || index2 != -1) : true) ) ) ){
	    		continue;
	    	}
	    	
	    	switch (f.format){
	    	case 'A':
	    		// The do-while runs once for index1 of -1 or 1, and index1 times for larger
	    		// counts: 3 runs at 3, 2 and 1, then stops at 0.
	    		do{
		    		// One-byte alphanumeric values are read as a single char, longer ones as a
		    		// string of f.length bytes.
		    		if(f.length == 1){
						char c=rbuf.getChar(inx);
						inx += f.length;
						StringBuilder sb = new StringBuilder();
						sb.append("\tname: '").append(f.name).append("', type: '").append(f.format);
						if( f.index1 != -1){
							sb.append("', index1: '").append(f.index1);
						}
						if( f.index2 != -1){
							sb.append("', index2: '").append(f.index2);
						}
						sb.append("', value: '").append(c).append("', length: '");
						sb.append(f.length).append("'");
						System.out.println(sb.toString());
					}else{
						String s=rbuf.getString(inx, f.length);
			            inx += f.length;
						StringBuilder sb = new StringBuilder();
						sb.append("\tname: '").append(f.name).append("', type: '").append(f.format);
						if( f.index1 != -1){
							sb.append("', index1: '").append(f.index1);
						}
						if( f.index2 != -1){
							sb.append("', index2: '").append(f.index2);
						}
						sb.append("', value: '").append(s).append("', length: '").append(f.length).append("'");
						
						System.out.println(sb.toString());
					}
		    	}while(--index1 > 0);
	    		break;
	    	case 'P':
	    		do{
		    		// Packed decimal of f.length bytes, decoded to an int.
		    		int i=rbuf.getPacked(inx, f.length);
		            inx += f.length;
		            
		            StringBuilder sb = new StringBuilder();
					sb.append("\tname: '").append(f.name).append("', type: '").append(f.format);
					if( f.index1 != -1){
						sb.append("', index1: '").append(f.index1);
					}
					if( f.index2 != -1){
						sb.append("', index2: '").append(f.index2);
					}
					sb.append("', value: '").append(i);
					sb.append("', length: '").append(f.length).append("'");
				  
					System.out.println(sb.toString());
		    	}while(--index1 > 0);
	            break;
	    	case 'U':
	    		do{
		    		// Unpacked decimal of f.length bytes, decoded to an int.
		    		int i=rbuf.getUnpacked(inx, f.length);
		            inx += f.length;
		            
		            StringBuilder sb = new StringBuilder();
					sb.append("\tname: '").append(f.name).append("', type: '").append(f.format);
					if( f.index1 != -1){
						sb.append("', index1: '").append(f.index1);
					}
					if( f.index2 != -1){
						sb.append("', index2: '").append(f.index2);
					}
					sb.append("', value: '").append(i);
					sb.append("', length: '").append(f.length).append("'");
				  
					System.out.println(sb.toString());
		    	}while(--index1 > 0);
	            break;
	    	default:
	    		// Every other format was requested as binary, so the bytes are printed raw: one
	    		// byte as a signed decimal number, longer values as hex.
	    		do{
		    		if(f.length == 1){
						byte b=rbuf.getByte(inx);
						inx += f.length;
						StringBuilder sb = new StringBuilder();
						sb.append("\tname: '").append(f.name).append("', type: '").append(f.format);
						if( f.index1 != -1){
							sb.append("', index1: '").append(f.index1);
						}
						if( f.index2 != -1){
							sb.append("', index2: '").append(f.index2);
						}
						sb.append("', value: '").append(b).append("', length: '").append(f.length).append("'");
						System.out.println(sb.toString());
					}else{
						byte[] bary=rbuf.getByte(inx, f.length);
				        inx += f.length;
						StringBuilder sb = new StringBuilder();
						sb.append("\tname: '").append(f.name).append("', type: '").append(f.format);
						if( f.index1 != -1){
							sb.append("', index1: '").append(f.index1);
						}
						if( f.index2 != -1){
							sb.append("', index2: '").append(f.index2);
						}
						sb.append("', value: '").append(Define.printByteArrayAsHexString(bary)).append("', length: '").append(f.length).append("'");
						
						System.out.println(sb.toString());
					}
	    		}while(--index1 > 0);
	            break;
	    }
	  }
	}
	
	/**
	 * Issues LF with COP2 'X' to read the file's field table into a 5120-byte record buffer. Each
	 * 'F' entry with a positive length becomes a FormatDefinition, in table order. The entry count
	 * is read from bytes 6–7, and 16-byte entries start at offset 16.
	 */
	private FormatDefinition[] getFormatDefinitionArray(AdabasControlBlockX acbx, AdabasDirectCallX adcx, int fnr) throws Exception{
		ArrayList<FormatDefinition> fmtAry = new ArrayList<FormatDefinition>();
		
		short recordBufferLength = 5120;

		//get Format of file by LF
		acbx.setAcbFNR(fnr);
		acbx.setAcbCMD("LF");
		acbx.setAcbCOP2((byte)'X');
		
		AdabasBufferX LFRB = new AdabasBufferX(recordBufferLength, (byte)'R');
		adcx.setRB(LFRB);
		
		adcx.callAdabas();
		
		int rc = acbx.getAcbRSP();
		if(logger.isDebugEnabled())logger.debug("DEBUG: getFormatDefinitionArray LF, rc = '"+rc +"' successful.");
		
		AdabasBufferX  lfRb = adcx.getRB();
		byte[] data = lfRb.getDataBytes();
			
		AdaRBAccess rbuf = new AdaRBAccess(data);
		int num=rbuf.getInt(6, 2);
		
		int fdtLength = 16;
		int currentIndex = 16;
		// peParent records whether the most recent level-1 field is PE, so that MU fields below it
		// are marked mupe. parentName is that level-1 field's name.
		boolean peParent = false;
		String  parentName = null;
		
		for (int index=0;index<num;index++){
			// Entry layout as read here: type char at 0, two-character name at 2, format at 4,
			// option bytes at 5 and 6, level at 7 and length in bytes 12–15.
			byte[] fdt=rbuf.getByte(currentIndex, fdtLength);
			
			AdaRBAccess rfdt = new AdaRBAccess(fdt);
			char fdtFieldType=rfdt.getChar(0);
			String fdtFieldName=rfdt.getString(2,2);
			char fdtFormat=rfdt.getChar(4);
			byte fdtDefinitionOption=rfdt.getByte(5);
			String optionString=getDefinitionOption(fdtDefinitionOption);
			byte fdtDefinitionOtherOption=rfdt.getByte(6);
			String otherOptionString = getDefinitionOtherOption(fdtDefinitionOtherOption);
			int fdtFieldLength=rfdt.getInt(12, 4);
			
			int fdtLevel=rfdt.getInt(7, 1);
			
			if (fdtFieldType == 'F'){
				
				// Reset before mupe is computed so a level-1 field is never itself MU under PE. It
				// is set again from the field's own PE flag further down.
				if(fdtLevel == 1){
					peParent = false;
				}
				
				boolean mu   = isMU(fdtDefinitionOption);
				boolean pe   = isPE(fdtDefinitionOption);
				boolean mupe = peParent ? mu : false;
				
				StringBuilder sb = new StringBuilder();
				if(mupe){
					sb.append("MU under PE");
				}else{
					if(mu){
						sb.append("MU");
					}else{
						if(pe){
							sb.append("PE");
						}
					}
				}
				if(sb.length() > 0){
					otherOptionString += " is a "+sb.toString();
				}
				
				if(logger.isDebugEnabled())logger.debug("DEBUG: getFormatDefinitionArray FDT("+index+"), FieldType: '"+fdtFieldType+"', FieldName: '"+fdtFieldName+
						"', Format: '"+fdtFormat+"', Level: '"+fdtLevel+"', Length: '"+fdtFieldLength+"' "+optionString+" "+otherOptionString);
				
				// Zero-length entries are not added, so they appear neither in the format buffer
				// nor in the decode.
				if(fdtFieldLength > 0){
					fmtAry.add(new FormatDefinition(fdtFieldName, fdtFormat, parentName, fdtFieldLength, mu, pe, mupe));
				}
				
				if(fdtLevel == 1){
					peParent = pe;
					parentName = fdtFieldName;
				}
			}
			currentIndex += fdtLength;
		}
		return fmtAry.toArray(new FormatDefinition[fmtAry.size()]);
	}
	
	/**
	 * For one ISN, issues small L1 reads to get each MU and PE field's occurrence count and stores
	 * the counts in the shared FormatDefinition entries. It appends every kept field to an
	 * AdaFBAccess format buffer and returns that text with an empty record buffer of totalLength
	 * bytes. Fields whose count is zero are left out and get index1 -1, so decodeRecordBuffer
	 * skips them as well.
	 */
	private AdaDBBuffer prepareFormatBufferRecordBuffer(AdabasControlBlockX acbx, 
			AdabasDirectCallX adcx, 
			int fnr, 
			long isn, 
			FormatDefinition[] fmtAry) throws Exception{
		AdaDBBuffer dbBuffer = new AdaDBBuffer();
		AdaFBAccess fbuf = new AdaFBAccess();
		
		int totalLength = 0;
		short rc = 0;
		int index1 = -1;
		int index2 = -1;
		for(FormatDefinition f : fmtAry){
			
			// Reset per field so a plain field that follows an MU field is written without a
			// count.
			index1 = -1;
			index2 = -1;
			
			// invoke L1 to get count indicator in multiple field or PE
			if(f.mu || f.pe || f.mupe){
				
				acbx.setAcbFNR(fnr);
				acbx.setAcbCMD("L1");
				acbx.setAcbCOP2((byte)'I');
				
				String formatBufferString;
				// PE members and MU fields under a PE are counted through their level-1 parent's
				// count, a plain MU through its own: MU field AB is queried with "ABC.".
				if(f.pe || f.mupe){
					formatBufferString = f.parentName+"C.";
				}
				else{
					formatBufferString = f.name+"C.";
				}
				
				AdabasBufferX L1FB = new AdabasBufferX(formatBufferString, (byte)'F');
				adcx.setFB(L1FB);
				// The count comes back in a one-byte record buffer and is read from byte 0.
				AdabasBufferX L1RB = new AdabasBufferX(1, (byte)'R');
				adcx.setRB(L1RB);
				acbx.setAcbISN(isn);
				
				if(logger.isDebugEnabled())logger.debug("AdaDumpAdabas:prepareFormatBufferRecordBuffer: isn = '"+isn+"', formatBufferString '"+formatBufferString+"'.");
				
				adcx.callAdabas();
				
				rc = acbx.getAcbRSP();
				long localIsn = acbx.getAcbISN();
				
				if(logger.isDebugEnabled())logger.debug("AdaDumpAdabas:prepareFormatBufferRecordBuffer: input isn = '"+isn+"', output isn ='"+localIsn+"', rc = '"+rc +"' successful.");
				
				AdabasBufferX  lfRb = adcx.getRB();
				byte[] data = lfRb.getDataBytes();
					
				AdaRBAccess rbuf = new AdaRBAccess(data);
				
				index1=rbuf.getInt(0, 1);
				
				if(logger.isDebugEnabled())logger.debug("AdaDumpAdabas:prepareFormatBufferRecordBuffer: name = '"+f.name+"', count indicator(index1) = '"+index1+"'.");
				
				if(index1 > 0){
					totalLength += f.length * index1;
					f.index1 = index1;
				}else{
					index1 = -1;
					f.index1 = -1;
					continue;
				}
			}
			// For an MU inside a PE, each PE occurrence i is queried with name, i and "C.". The
			// largest MU count is kept so the record buffer fits the fullest occurrence: counts 2,
			// 0 and 4 give index2 4.
			if(index1 != -1 && f.mupe){
				int maxindex2 = -1;
				for(int i=1; i<=index1;i++){
					
					acbx.setAcbCMD("L1");
					acbx.setAcbCOP2((byte)'I');
					
					String formatBufferString = f.name+i+"C.";
					
					AdabasBufferX L1FB = new AdabasBufferX(formatBufferString, (byte)'F');
					adcx.setFB(L1FB);
					AdabasBufferX L1RB = new AdabasBufferX(1, (byte)'R');
					adcx.setRB(L1RB);
					acbx.setAcbISN(isn);
					
					if(logger.isDebugEnabled())logger.debug("AdaDumpAdabas:prepareFormatBufferRecordBuffer: isn = '"+isn+"', formatBufferString '"+formatBufferString+"'.");
					
					adcx.callAdabas();
					
					rc = acbx.getAcbRSP();
					acbx.getAcbISN();
					if(logger.isDebugEnabled())logger.debug("AdaDumpAdabas:prepareFormatBufferRecordBuffer: isn = '"+isn+"', rc = '"+rc +"' successful.");
					
					AdabasBufferX  lfRb = adcx.getRB();
					byte[] data = lfRb.getDataBytes();
						
					AdaRBAccess rbuf = new AdaRBAccess(data);
					
					index2=rbuf.getInt(0, 1);
					
					if(logger.isDebugEnabled())logger.debug("AdaDumpAdabas:prepareFormatBufferRecordBuffer: name = '"+f.name+"', count indicator(index2) = '"+index2+"'.");
					
					if(index2 > 0){
						if(index2 > maxindex2){
							maxindex2 = index2;
						}
					}
				}
				// No occurrence has any MU value, so the field is dropped like a zero-count field.
				if(maxindex2 <= 0){
					index2 = -1;
					index1 = -1; // consistence under PE
					f.index1 = -1;
					continue;
				}else{
					index2 = maxindex2;
					totalLength += f.length * index2 * index1;
					f.index2 = index2;
				}
			}
			// Plain fields add their length once; counted fields were already added above.
			if(!(f.mu || f.pe || f.mupe) ){
				totalLength += f.length;
			}
			
			// add field in FB
			switch (f.format){
			case 'A':
				fbuf.bufPutFieldName(f.name, (short)f.length, "A", index1, index2);
				break;
			case 'P':
				fbuf.bufPutFieldName(f.name, (short)f.length, "P", index1, index2);
				break;
			case 'U':
				fbuf.bufPutFieldName(f.name, (short)f.length, "U", index1, index2);
				break;
			default:   
				// all other formats are read as binary
				fbuf.bufPutFieldName(f.name, (short)f.length, "B", index1, index2);
				break;
			}
		}
		// The record buffer is sized from the running total and sent empty for L1 to fill.
		dbBuffer.rb = new byte[totalLength];
		dbBuffer.fb = fbuf.getFB();
		
		
		return dbBuffer;
	}
	
	/**
	 * Opens dbid with OP for access to fnr and loads the field table. It then reads records
	 * forward from isn until L1 returns a nonzero response. CL is issued afterwards even after an
	 * exception. Returns the response of the last call made, which is CL's when the close runs.
	 */
	public int adabasRead(int dbid, int fnr, int isn){
		short rc = 0;
		AdabasControlBlockX acbx = null;
		AdabasDirectCallX   adcx = null;
		
		// invoke L1
		if(logger.isDebugEnabled())logger.debug("DEBUG: adabasRead L1 starting...");
		
		try{
			long tempIsn = isn;
			
			acbx = new AdabasControlBlockX();
			adcx = new AdabasDirectCallX(acbx);
			
			acbx.setAcbDBID(dbid);
			acbx.setAcbFNR(fnr);
			acbx.setAcbCMD("OP");
			acbx.setAcbADD1("ARTUSER1");
			
			AdabasBufferX opFB = new AdabasBufferX(".", (byte)'F');
			adcx.setFB(opFB);
			StringBuilder sb = new StringBuilder();
			// The OP record buffer requests access to fnr alone, e.g. "ACC=12." for file 12.
			sb.append("ACC=").append(fnr).append(".");
			AdabasBufferX opRB = new AdabasBufferX(sb.toString(), (byte)'R');
			adcx.setRB(opRB);

			adcx.callAdabas();
			rc = acbx.getAcbRSP();
			if(logger.isDebugEnabled())logger.debug("DEBUG: adabasRead OP successful, rc = "+rc);
			
			FormatDefinition[] fmtAry = this.getFormatDefinitionArray(acbx, adcx, fnr);
			
			// Each pass rebuilds the format and record buffers for tempIsn, since MU and PE counts
			// change from record to record.
			while(true){
				AdaDBBuffer dbBuffer = prepareFormatBufferRecordBuffer(acbx, adcx, fnr, tempIsn, fmtAry);
				
				//read records
				acbx.setAcbFNR(fnr);
				acbx.setAcbCMD("L1");
				acbx.setAcbCOP2((byte)'I');
				
				AdabasBufferX L1FB = new AdabasBufferX(dbBuffer.fb, (byte)'F');
				adcx.setFB(L1FB);
				AdabasBufferX L1RB = new AdabasBufferX(dbBuffer.rb, (byte)'R');
				adcx.setRB(L1RB);
				acbx.setAcbISN(tempIsn);
				
				adcx.callAdabas();
				
				rc = acbx.getAcbRSP();
				long localIsn = acbx.getAcbISN();
				
				if(logger.isDebugEnabled())logger.debug("DEBUG: adabasRead L1, requested ISN = '"+tempIsn +"', return ISN = '"+localIsn+"', rc = '"+rc +"' successful.");
	            
				if(rc == 0){
					// With COP2 'I' the returned ISN can differ from the one requested. The
					// buffers were sized for the requested ISN, so the loop only moves tempIsn and
					// rereads. Asking for 5 and getting 8 sets tempIsn to 8; the next pass gets 8
					// back, prints it and moves on to 9.
					if(tempIsn != localIsn){
						tempIsn = localIsn;
		            }
					else{
						tempIsn++;
						
						// record buffer decoding
						byte[] bary = L1RB.getDataBytes();
						
						String dumpMsg = Dump.dump("Byte array from L1: ", bary, bary.length);
						if(logger.isDebugEnabled())logger.debug(dumpMsg);
						
						decodeRecordBuffer(bary, fmtAry, localIsn);
					}
					if(rc >= 3){
						break;
					}
				}else
				{
					// Response 3 is reported as end of file; any other nonzero response ends the
					// loop without a message.
					if(rc == 3){
						System.out.print("DEBUG: adabasRead L1 EOF reached");
					}
					break;
				}
			}

		}catch(Exception e){
			// The exception is logged, reading stops and control falls through to the close below.
			logger.error(Define.stackTraceToString(e));
		}
		
		try{
			// close data base
			if(acbx != null){

				// CL is sent with no format or record buffer; any exception while closing is
				// ignored.
				acbx.setAcbCMD("CL");
				adcx.setFB(null);
				adcx.setRB(null);
				adcx.callAdabas();
				
				rc = acbx.getAcbRSP();
				
				if(logger.isDebugEnabled())logger.debug("DEBUG: adabasRead CL successful, rc = "+rc);
				
				acbx = null;
				adcx = null;
			}
			
		}catch(Exception e){
		}
		
		if(logger.isDebugEnabled())logger.debug("DEBUG: adabasRead L1 end.");
		
		return rc;
	}
	
	/**
	 * Takes dbid, fnr and an optional value for the XTSDSURL system property, which is set before
	 * any Adabas call, then dumps the file from ISN 1.
	 */
	public static void main(String[] argv) {
		int argCount = argv.length;
		int startingISN = 1;
		
		if(argCount !=2 && argCount != 3){
			System.out.println("command line arguments: <dbid> <fnr> [<xtsConfig>]");
		}else
		{
			if(argCount == 3){
				System.setProperty("XTSDSURL", argv[2]);
			    System.out.println("Set XTSDSURL = '"+argv[2]+"'");
			}
			
			AdaDumpAdabas dumper = new AdaDumpAdabas();
			
			dumper.adabasRead(Integer.parseInt(argv[0]), Integer.parseInt(argv[1]), startingISN);
		}
	}
}
