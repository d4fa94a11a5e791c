/*
 * Collects, per subscription name taken from a TransactionPart, the distinct event files, C5
 * files, LODS values and URBS values seen, in a Hashtable keyed by that name. When a transaction
 * ends with "SUCCESS" and a non-empty committed value, saveTransactionEnd flattens the whole table
 * into one text line and passes it to the database metrics object if one was given. Unless told
 * not to, it also records the committed value in the cache file obtained from CacheFileUtil, and
 * isCommitted queries that same cache file. Nothing in this class clears the table, so entries
 * build up over the life of an instance.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.config.DatabaseMetricsConfig;
import com.zallador.ada.reptor.jaxb.C5;
import com.zallador.ada.reptor.jaxb.Event;
import com.zallador.ada.reptor.jaxb.LODS;
import com.zallador.ada.reptor.jaxb.TransactionEnd;
import com.zallador.ada.reptor.jaxb.TransactionPart;
import com.zallador.ada.reptor.jaxb.URBS;
import com.zallador.ada.reptor.util.CacheFile;
import com.zallador.ada.reptor.util.CacheFileUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

public class CommittedInfo {
    /**
     * Keyed by trans.getSub(); an entry is created by whichever insert method first sees that
     * subscription.
     */
    private Hashtable<String, SubscriptionCombo> subscriptionTable = null;
    private DatabaseMetricsConfig DBMetrics = null;
    
    /**
     * Each list keeps a value once, in first-insert order, and stays null until a value of its
     * kind is inserted.
     */
    class SubscriptionCombo{
    	   String name = null;
           ArrayList<String> file = null;
           ArrayList<String> c5 = null;
           ArrayList<String> lods = null;
           ArrayList<String> urbs = null;
    }
    
    public CommittedInfo(DatabaseMetricsConfig dbMetrics){
  	  	DBMetrics = dbMetrics;
  	  	subscriptionTable = new Hashtable<String, SubscriptionCombo>();
     }
    
    /**
     * Null arguments are ignored. Duplicates are found with contains, which compares by equals;
     * for example files "A", "A", "B" leave the list as ["A", "B"].
     */
    public void insertEvent(TransactionPart trans, Event event){
    	if (trans == null || event == null) return;
    	SubscriptionCombo subsCombo = subscriptionTable.get(trans.getSub());
    	if (subsCombo == null){
    		subsCombo = new SubscriptionCombo();
    		subsCombo.name = new String(trans.getSub());
    		subscriptionTable.put(subsCombo.name, subsCombo);	
    	}
    	if (subsCombo.file == null){
    		subsCombo.file = new ArrayList<String>();
    		subsCombo.file.add(new String(event.getFile()));
    	} else {
    		if (subsCombo.file.contains(event.getFile())){
    			// nop
    		} else
    			subsCombo.file.add(new String(event.getFile()));
    	}
    }
    
    /**
     * Same steps as insertEvent, but fills the c5 list from c5.getFile().
     */
    public void insertC5(TransactionPart trans, C5 c5){
    	if (trans == null || c5 == null) return;
    	SubscriptionCombo subsCombo = subscriptionTable.get(trans.getSub());
    	if (subsCombo == null){
    		subsCombo = new SubscriptionCombo();
    		subsCombo.name = trans.getSub();
    		subscriptionTable.put(subsCombo.name, subsCombo);	
    	}
    	if (subsCombo.c5 == null){
    		subsCombo.c5 = new ArrayList<String>();
    		subsCombo.c5.add(c5.getFile());
    	} else{
    		if (subsCombo.c5.contains(c5.getFile())){
    			// nop
    		} else
    			subsCombo.c5.add(c5.getFile());
    	}
    }

    /**
     * Stores lods.getSub(), the LODS element's own subscription value rather than a file, once per
     * distinct value.
     */
    public void insertLODS(TransactionPart trans, LODS lods){
    	if (trans == null || lods == null) return;
    	SubscriptionCombo subsCombo = subscriptionTable.get(trans.getSub());
    	if (subsCombo == null){
    		subsCombo = new SubscriptionCombo();
    		subsCombo.name = trans.getSub();
    		subscriptionTable.put(subsCombo.name, subsCombo);	
    	}
    	if (subsCombo.lods == null){
    		subsCombo.lods = new ArrayList<String>();
    		subsCombo.lods.add(lods.getSub());
    	} else {
    		if (subsCombo.lods.contains(lods.getSub())){
    			//nop;
    		} else
    			subsCombo.lods.add(lods.getSub());
    	}
    }    
    /**
     * Stores urbs.getSub() in the urbs list, once per distinct value, in the same way as
     * insertLODS.
     */
    public void insertURBS(TransactionPart trans, URBS urbs){
    	if (trans == null || urbs == null) return;
    	SubscriptionCombo subsCombo = subscriptionTable.get(trans.getSub());
    	if (subsCombo == null){
    		subsCombo = new SubscriptionCombo();
    		subsCombo.name = trans.getSub();
    		subscriptionTable.put(subsCombo.name, subsCombo);	
    	}
    	if (subsCombo.urbs == null){
    		subsCombo.urbs = new ArrayList<String>();
    		subsCombo.urbs.add(urbs.getSub());
    	}else {
    		if (subsCombo.urbs.contains(urbs.getSub())){
    			//nop
    		}else
    			subsCombo.urbs.add(urbs.getSub());
    		
    	}
    }
    
    /**
     * Returns whatever CacheFile.isCommitted reports for this source, target and committed value,
     * or -1 when no cache file is available; transEnd must be non-null whenever a cache file
     * exists.
     */
    public int isCommitted(String source, String target, TransactionEnd transEnd) {
    	CacheFile cacheFile = CacheFileUtil.getCacheFile();
		
  	  	if (cacheFile != null)
  	  		return cacheFile.isCommitted(source, target, transEnd.getCommitted());
    	
  	  	return -1;
	}
    
    /**
     * Does nothing unless transEnd and sReturn are non-null, sReturn equals "SUCCESS" exactly and
     * the committed value is non-empty.
     */
    public void saveTransactionEnd(String source, String target, TransactionEnd transEnd, String sReturn,
    			boolean doNotSave){
    	if (transEnd == null || sReturn == null) return;
    	String committed = transEnd.getCommitted();
    	if (sReturn.compareTo("SUCCESS") == 0){
    		if (committed != null && committed.length() > 0){
    			StringBuilder sb = new StringBuilder();
            	// Hashtable enumeration order is not insertion order, so subscriptions can appear
            	// in any order. Example: sub S1 with file F1 and LODS L1, committed 42, yields
            	// "Sub: S1 File: F1Lods: L1 Committed: 42".
            	Enumeration<SubscriptionCombo> e = subscriptionTable.elements();
            	while (e.hasMoreElements()){
            		SubscriptionCombo s = e.nextElement();
          	        sb.append("Sub: ").append(s.name);
          	        if (s.file != null && s.file.size() > 0){
          	        	for (int i=0; i < s.file.size(); i++)
          	        		sb.append(" File: ").append(s.file.get(i));
          	        }
          	        if (s.lods != null && s.lods.size() > 0){
          	        	for (int i = 0; i < s.lods.size(); i++)
          	        		sb.append("Lods: ").append(s.lods.get(i));
          	        }
          	        if (s.urbs != null && s.urbs.size() > 0){
          	        	for (int i=0; i < s.urbs.size(); i++)
          	        		sb.append("URBS: ").append(s.urbs.get(i));
          	        }
          	        if (s.c5 != null && s.c5.size() > 0){
          	        	for (int i=0; i < s.c5.size(); i++)
          	        		sb.append("C5  : ").append(s.c5.get(i));
          	        }
            	}
            	// The committed value is appended once, after every subscription.
            	sb.append(" Committed: ").append(transEnd.getCommitted());
            	if (DBMetrics != null)
            		DBMetrics.setTransactionInfo(sb.toString());
            	
            	// With doNotSave true the metrics text is still set, but the cache file is not
            	// written.
            	if (!doNotSave){
            		CacheFile cacheFile = CacheFileUtil.getCacheFile();
            		if (cacheFile != null)
            			cacheFile.save(source, target, transEnd.getCommitted());
            	}
    		}
    	}
    }
}
