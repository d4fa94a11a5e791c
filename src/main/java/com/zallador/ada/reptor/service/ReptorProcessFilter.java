/*
 * Decides whether a transaction batch is dropped by a configured filter before any target sees it.
 * checkFilters reads the subscription, source, target, DBID and FNR from the first transaction
 * part, turning empty strings into null. It then walks every filter from FilterResourceFactory and
 * returns true at the first active filter whose criteria all match and whose count allows it.
 * filteredOut only logs the hit when the filter asks for a message, and each filter's running
 * count is kept in its FilterResourceConfig across calls.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.config.FilterResourceConfig;
import com.zallador.ada.reptor.config.FilterResourceFactory;
import com.zallador.ada.reptor.jaxb.C5;
import com.zallador.ada.reptor.jaxb.Event;
import com.zallador.ada.reptor.jaxb.TransactionEnd;
import com.zallador.ada.reptor.jaxb.TransactionPart;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.util.HashMap;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReptorProcessFilter {
    private static final Logger logger = LogManager.getLogger(ReptorProcessFilter.class);
    public static final String CLASS = "ReptorProcessFilter.";

    private static boolean debug_filter = false;

    /**
     * Returns false when there are no filters, no filter matches, a count is used up or any
     * exception occurs, so the batch is then processed normally.
     */
    public static boolean checkFilters(TransactionPart[] transactions) throws Exception {
        String sSubscription = null;
        String sSourceName = null;
        String sTargetName = null;
        String sDbid = null;
        String sFnr = null;

        try {
            HashMap<String, Object> oFilters = FilterResourceFactory.getAllFilters();
            if (oFilters == null)
                return false;

            sSubscription = transactions[0].getSub();
            if ( sSubscription != null && sSubscription.length() == 0 )
                sSubscription = null;
            sSourceName = transactions[0].getSource(); 
            if ( sSourceName != null && sSourceName.length() == 0 )
                sSourceName = null;
            sTargetName = transactions[0].getTarget(); 
            if ( sTargetName != null && sTargetName.length() == 0 )
                sTargetName = null;
            // DBID stays null when the transaction part has no end.
            TransactionEnd transend = transactions[0].getTransactionEnd();
            if (transend != null ) {
                sDbid = transend.getDBID();
                if ( sDbid != null && sDbid.length() == 0 )
                    sDbid = null;
            }

            // Fnr comes from the first event, or from the transaction part's C5 when there are no events.
            Event[] events = transactions[0].getEvent().toArray(new Event[0]);
            if (events != null && events.length > 0) {
                sFnr = events[0].getFNR();
                if ( sFnr != null && sFnr.length() == 0 )
                    sFnr = null;
            } else {
                C5 oC5 = transactions[0].getC5();
                if ( oC5 != null ) {
                    sFnr = oC5.getFNR();
                    if ( sFnr != null && sFnr.length() == 0 )
                        sFnr = null;
                }
            }

            if ( debug_filter && logger.isDebugEnabled()) logger.debug("DEBUG: " + "Request: "
                    + " Subscription .: " + sSubscription
                    + " Source Name ..: " + sSourceName
                    + " Target Name ..: " + sTargetName
                    + " Dbid .........: " + sDbid
                    + " Fnr ..........: " + sFnr );

            // Filters are tried in the HashMap's key order, which is not fixed, and the first
            // filter that drops the batch decides the result.
            Set<String> oFilterNames = oFilters.keySet();
            Object[] oFilterArray;
            oFilterArray = oFilterNames.toArray();

            for (int i=0; i < oFilterArray.length; i++) {
                boolean bMatch = true;
                if ( debug_filter && logger.isDebugEnabled()) logger.debug("DEBUG: Filter: " + oFilterArray[i]);
                FilterResourceConfig filter = (FilterResourceConfig) oFilters.get(oFilterArray[i]);
                String sFiltervalue = null;

                sFiltervalue = filter.getFilterActive();
                if (debug_filter && logger.isDebugEnabled()) logger.debug("DEBUG: Filter Active: " + sFiltervalue);
                // Only an active value of true, in any case, lets a filter match; a null value
                // throws and is caught below, making the result false.
                if (sFiltervalue.equalsIgnoreCase("true")) 
                    bMatch = true;
                else 
                    bMatch = false;

                sFiltervalue = filter.getFilterSubscription();
                if (debug_filter && logger.isDebugEnabled()) logger.debug("DEBUG: Filter Subscription: " + sFiltervalue);
                // A blank criterion matches anything, and a criterion rejects only when the
                // request has a different value. For example, a filter for subscription S1 still
                // matches a request with no subscription.
                if (bMatch &&
                        ( sFiltervalue != null && sFiltervalue.length() != 0 ) &&
                        ( sSubscription != null && ! sFiltervalue.equals(sSubscription)) )
                    bMatch = false;

                sFiltervalue = filter.getFilterSource();
                if (debug_filter && logger.isDebugEnabled()) logger.debug("DEBUG: Filter Source: " + sFiltervalue);
                if (bMatch && 
                        ( sFiltervalue != null && sFiltervalue.length() != 0 ) &&
                        ( sSourceName != null && ! sFiltervalue.equals(sSourceName)) ) 
                    bMatch = false;

                sFiltervalue = filter.getFilterTarget();
                if (debug_filter && logger.isDebugEnabled()) logger.debug("DEBUG: Filter Target: " + sFiltervalue);
                if (bMatch && 
                        ( sFiltervalue != null && sFiltervalue.length() != 0 ) &&
                        ( sTargetName != null && ! sFiltervalue.equals(sTargetName)) ) 
                    bMatch = false;

                sFiltervalue = filter.getFilterDbid();
                if (debug_filter && logger.isDebugEnabled()) logger.debug("DEBUG: Filter Dbid: " + sFiltervalue);
                // For DBID, a criterion of 0 also counts as blank.
                if (bMatch && 
                        ( sFiltervalue != null && sFiltervalue.length() != 0 && ! sFiltervalue.equals("0") ) &&
                        ( sDbid != null && ! sFiltervalue.equals(sDbid) )) 
                    bMatch = false;

                sFiltervalue = filter.getFilterFnr();
                if (debug_filter && logger.isDebugEnabled()) logger.debug("DEBUG: Filter Fnr: " + sFiltervalue);

                // A filter with an Fnr never matches a request without one.
                if ( sFiltervalue != null && sFiltervalue.length() != 0 && ! sFiltervalue.equals("0") && sFnr == null ) {
                    bMatch = false;
                }

                // Fnr follows the same rule as DBID, with 0 treated as blank, on top of the
                // stricter rule above for a missing request Fnr.
                if (bMatch && 
                        ( sFiltervalue != null && sFiltervalue.length() != 0 && ! sFiltervalue.equals("0") ) &&
                        ( sFnr != null && ! sFiltervalue.equals(sFnr) )) 
                    bMatch = false;

                // All of the above filter criteria matched
                if (bMatch == true) {
                    sFiltervalue = filter.getFilterCount();
                    // A count of all filters every match without updating the counter.
                    if (sFiltervalue.equalsIgnoreCase("all")) {
                        filteredOut(oFilterArray[i], filter);
                        return true;
                    }
                    // Otherwise the count limits how many matches are dropped: with 3, the first
                    // three matching batches are dropped and the fourth passes on to later filters
                    // or to processing. A count that is not a number throws NumberFormatException,
                    // which is caught below and gives false.
                    int iMatched = Integer.parseInt(sFiltervalue);
                    int iFiltered = filter.obtainFiltered();
                    if (iFiltered < iMatched) {
                        filter.incFiltered();
                        filteredOut(oFilterArray[i], filter);
                        return true;
                    }
                }
            }  //Systems filters
            return false;
        } catch (Exception ex) {
            logger.error(MessageManager.getMessage("System.Stack",new Object[]{Define.stackTraceToString(ex)}));
            return false;
        }
    }

    /**
     * Logs the filter key only when its display-message setting is true, ignoring case.
     */
    private static void filteredOut(Object $key, FilterResourceConfig $filter) {
        if ($filter.getFilterDisplayMessage().equalsIgnoreCase("true") ) {
            logger.info("Transaction Filtered out by " + $key);
        }
    }
}
