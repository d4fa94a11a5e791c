/*
 * Static tests over the fields of an event's FieldAttribute list, looking at key, att and gname
 * values without regard to case. Each single test stops at the first matching field. hasOptions
 * folds four such tests into one bit mask made of the constants below.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.jaxb.Event;
import com.zallador.ada.reptor.jaxb.FieldAttribute;
import com.zallador.ada.reptor.jaxb.TransactionPart;

public class ReptorSQLDataOptions {
	/**
	 * Bit flags 1, 2, 4 and 8; hasOptions adds each at most once, so the sum equals their bitwise
	 * OR.
	 */
	public static final int iHasKey = 1;
	public static final int iHasPe = 2;
	public static final int iHasMu = 4;
	public static final int iHasMuPe = 8;
	
    /**
     * True when any field has key "pk" in any case; unlike hasOptions, a "ck" key does not count
     * here. A null event gives false.
     */
    public static boolean hasPrimaryKey (TransactionPart trans, Event event) {
    	boolean hasKey = false;

    	if (event == null)
    		return hasKey;

    	FieldAttribute[] fs = event.getField().toArray(new FieldAttribute[0]);
    	if (fs == null)
    		return hasKey;

    	int len = fs.length;
    	String keyStr = null;
    	
		for(int i=0;i<len;i++) {
		    keyStr = fs[i].getKey();
		    if ((keyStr != null) && (keyStr.compareToIgnoreCase("pk")==0)) {
		    	hasKey = true;
		    	break;
		    }
		}

    	return hasKey;    	
    } 
    
    /**
     * True when any field's att is "mu", compared without regard to case.
     */
    public static boolean hasMU (TransactionPart trans, Event event) {
    	boolean hasKey = false;

    	if (event == null)
    		return hasKey;

    	FieldAttribute[] fs = event.getField().toArray(new FieldAttribute[0]);
    	if (fs == null)
    		return hasKey;

    	int len = fs.length;
    	String keyStr = null;
    	

		for(int i=0;i<len;i++) {
		    keyStr = fs[i].getAtt();
		    if ((keyStr != null) && (keyStr.compareToIgnoreCase("mu")==0)) {
		    	hasKey = true;
		    	break;
		    }
		}

    	return hasKey;    	
    } 

    
    /**
     * Like hasMU, but the same field must also have a gname of at least two characters; a
     * one-letter gname does not count.
     */
    public static boolean hasMUPE (TransactionPart trans, Event event) {
    	boolean hasKey = false;

    	if (event == null)
    		return hasKey;

    	FieldAttribute[] fs = event.getField().toArray(new FieldAttribute[0]);
    	if (fs == null)
    		return hasKey;

    	int len = fs.length;
    	String keyStr = null;
    	String gname = null;
    	

		for(int i=0;i<len;i++) {
		    keyStr = fs[i].getAtt();
		    gname = fs[i].getGname();
		    if ((keyStr != null) && (keyStr.compareToIgnoreCase("mu")==0)) {
		    	if ((gname != null) && (gname.length() > 1)) {
		    		hasKey = true;
		    		break;
		    	}
		    }
		}

    	return hasKey;    	
    }

    // is this Event containing PEs
    public static boolean hasPE (TransactionPart trans, Event event) {
    	boolean hasKey = false;

    	if (event == null)
    		return hasKey;

    	FieldAttribute[] fs = event.getField().toArray(new FieldAttribute[0]);
    	if (fs == null)
    		return hasKey;

    	int len = fs.length;
    	String keyStr = null;

		for(int i=0;i<len;i++) {
		    keyStr = fs[i].getAtt();
		    // Only att is checked; a "pe" key value is not looked at.
		    if ((keyStr != null) && (keyStr.compareToIgnoreCase("pe")==0)) {
		    	hasKey = true;
		    	break;
		    }
		}

    	return hasKey;    	
    } 

    
    /**
     * One pass over the fields, where each bLook4 flag stops its bit from being added twice.
     * Example: fields (key "PK"), (att "Mu", gname "AB") give 1 + 4 + 8 = 13; with gname "A" they
     * give 5.
     */
    public static int hasOptions (TransactionPart trans, Event event) {
    	int iOptions = 0;
    	boolean bLook4Key = true,
    			bLook4Mu = true,
    			bLook4Pe = true,
    			bLook4MuPe = true;

    	if (event == null)
    		return iOptions;

    	FieldAttribute[] fs = event.getField().toArray(new FieldAttribute[0]);
    	if (fs == null)
    		return iOptions;

    	int len = fs.length;
    	String sAtt = null, sKey=null;
    	String gname = null;

		for(int i=0;i<len;i++) {
		    sAtt = fs[i].getAtt();
		    gname = fs[i].getGname();
		    sKey = fs[i].getKey();
		    
		    // Lowercased once so the equals checks below ignore case.
		    if (sKey != null)
		    	sKey = sKey.toLowerCase();
		    
		    if (sAtt != null)
		    	sAtt = sAtt.toLowerCase();
		    
		    if (bLook4Key && (sKey!= null) && ((sKey.equals("pk") || sKey.equals("ck")) )) {
				iOptions += ReptorSQLDataOptions.iHasKey;
				bLook4Key = false; 
		    }
		    
		    if (sAtt != null) {
				if (bLook4Mu && sAtt.equals("mu")) {
					iOptions += ReptorSQLDataOptions.iHasMu;
					bLook4Mu = false; 
				}
				if (bLook4Pe && sAtt.equals("pe")) {
					iOptions += ReptorSQLDataOptions.iHasPe;
					bLook4Pe = false; 
				}
				// A "mu" field can set both iHasMu and iHasMuPe in the same iteration.
				if (bLook4MuPe && sAtt.equals("mu")) {
					if ((gname != null) && (gname.length() > 1)) {
						iOptions += ReptorSQLDataOptions.iHasMuPe;
						bLook4MuPe = false; 
					}
				}
		    }
		}

    	return iOptions;    	
    } 

}
