package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.jaxb.Event;
import com.zallador.ada.reptor.jaxb.TransactionPart;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Builds SQL commands for the second half of an event array on its own thread. Work is handed in
 * with commandCreationStart and the result is collected with commandCreationWait.
 */
public class ReptorSQLDataCommandsThread implements Runnable {
    private static final Logger logger = LogManager.getLogger(ReptorSQLDataCommandsThread.class);

    static final String CLASS = "ReptorSQLDataCommandsThread.";
    
    private boolean 			bStopProcessing = false;
    private Object 				notifyIn = new Object();
    private Object 				notifyOut = new Object();
    
    private ReptorSQLData		oSqlData = null;
    private TransactionPart		oTransPart = null;
    private Event[]				oEvents = null;
    private ArrayList<String[]>	allCmds = null;
    
    /**
     * Create commands for all events
     * @param $sqldata
     * @param $trans
     * @param $events
     */
    public void commandCreationStart(ReptorSQLData $sqldata, TransactionPart $trans, Event[] $events) {
        try {
        	synchronized (notifyIn) {
            	oSqlData = $sqldata;
            	oTransPart = $trans;
            	oEvents = $events;
            	
                //create the commands
            	notifyIn.notify();
			}
        }
        catch (Exception ex) {
            logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
        }
    }

    /**
     * Set the stop processing flag
     */
    public void commandCreationStop() {
    	bStopProcessing = true;
    }
    
    /**
     * Wait for the commands created by this thread
     * @return the created commands
     */
    public ArrayList<String[]> commandCreationWait() {
    	synchronized (notifyOut) {
        	// Waits only while no result is stored; if run has already published allCmds, this
        	// returns at once.
        	if( allCmds == null ) {
    	        try {
    	            notifyOut.wait();
    	        }
    	        catch (Exception ex) {
    	            logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
    	        }
        	}
		}
    	//retrieve the list of commands
    	ArrayList<String[]> sReturn = allCmds;
    	// The result is handed over once; the next call waits for a new batch.
    	allCmds = null;
    	return sReturn;
    }

    @Override
    public void run () {
    	String METHOD = "run: ";

		logger.debug(CLASS + METHOD + "Started");

		while (bStopProcessing == false) {
			//wait for something to do or time out after some seconds to check if the processor must end.
			try {
				synchronized (notifyIn) {
					// This is a timed wait so that bStopProcessing is rechecked at least every 15
					// seconds, even when no work arrives.
					notifyIn.wait(15000);
    			}
				// Work is present only when all three inputs were set; after a timeout they are
				// still null and the loop waits again.
				if( (oSqlData != null) && (oTransPart != null) && (oEvents != null) ) {
			        //process this event
			        Event                event = null;
			        int                  iCdx = 0;
			        // Example: with 7 events iSdx is 3, so indexes 3 to 6 are handled here. With 1
			        // event iSdx is 0, so it is handled here. With 0 events an empty list is
			        // returned.
			        int                  iSdx = (oEvents.length / 2);
			        String[]             cmds = null;
			        ArrayList<String[]>  aCmds = new ArrayList<>();
	
			        //process the second half of the events
			        for (iCdx=iSdx; iCdx < oEvents.length; iCdx++) {
			            event = oEvents[iCdx];
			
				        cmds = oSqlData.processCmdsSQL(oTransPart, event);
			            // Events that yield no commands are left out, so the list can be shorter
			            // than the number of events handled.
			            if (cmds != null && cmds.length > 0)
			            	aCmds.add(cmds);
			        }
	
			        //reset process flags and pass commands back to caller
			        oSqlData = null;
			        oTransPart = null;
			        oEvents = null;
		            allCmds = aCmds;
		            
		            //notify the waiting thread
		            synchronized (notifyOut) {
		            	notifyOut.notify();
					}
				}
			}
			catch (Exception ex) {
	            logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
	            // Any exception ends the loop for good.
	            bStopProcessing = true;
			}
		}
    }
}
