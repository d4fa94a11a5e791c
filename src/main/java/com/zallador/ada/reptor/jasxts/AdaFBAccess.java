/*
 * Builds an Adabas format-buffer string one field at a time: bufPutFieldName appends
 * comma-separated entries, and getFB adds the closing period and returns the text. AA length 8
 * format A with no count, then AB length 4 format P with count 3, gives "AA,8,A,AB1-3,4,P.".
 */
package com.zallador.ada.reptor.jasxts;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AdaFBAccess {

	private static final Logger logger = LogManager.getLogger(AdaFBAccess.class);
	
	
	/**
	 * Logging here needs both AdaAccess.debug, copied at construction, and log4j debug level.
	 */
	private boolean debug = AdaAccess.debug;
	StringBuilder sb = null;
	/**
	 * True until the first field is written, so no leading comma is emitted.
	 */
	boolean inited = false;
	
	public AdaFBAccess() {
		bufInit();
	}
	
	private boolean bufInit(){
		boolean ret = true;
		sb = new StringBuilder();
		inited = true;
		return ret;
	}
	
	/**
	 * A count of -1 means a plain field. Otherwise count is the occurrence count, and count2, when
	 * not -1, adds an inner range for MU under PE: count 2 with count2 3 writes "AC1-2(1-3)".
	 */
	public void bufPutFieldName(String s, short fieldLength, String formatString, int count, int count2){

		if(inited){
			inited = false;
		}else{
			sb.append(",");
		}
	
	    if(count == -1){  // no count
	    	sb.append(s).append(",").append(fieldLength).append(",").append(formatString);
	    	if(debug)if(logger.isDebugEnabled())logger.debug("DEBUG: AdaFBAccess:bufPutFieldName(): '"+sb.toString()+"'");
	    }else{ // multiple or multiple under PE
	    	sb.append(s);
	    	if(count == 1){
	    		sb.append(count);
	    	}else{
	    		sb.append("1-").append(count);
	    	}
	    	if(count2 != -1){ // multiple under PE
	    		if(count2 > 1){
	    			sb.append("(1-").append(count2).append(")");
	    		}else{
	    			sb.append("(1)");
	    		}
	    	}
	    	sb.append(",").append(fieldLength).append(",").append(formatString);
	    	if(debug)if(logger.isDebugEnabled())logger.debug("DEBUG: AdaFBAccess:bufPutFieldName(): '"+sb.toString()+"'");
	    }
	}
	public String getFB(){
		// Appends the period on every call, so call it once, after the last field.
		sb.append(".");
		return sb.toString();
	}
}
