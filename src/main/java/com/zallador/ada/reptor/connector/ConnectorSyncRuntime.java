package com.zallador.ada.reptor.connector;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.source.Source;
import com.zallador.ada.reptor.source.SourceMessage;
import com.zallador.ada.reptor.util.Define;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is a source that receives the messages collected by the connector manager
 */
public class ConnectorSyncRuntime extends Source implements ConnectorEventListenerInterface {
	
	private static final Logger logger = LogManager.getLogger(ConnectorSyncRuntime.class);
	
	/**
	 * number of milliseconds to wait before checking for a signal notification
	 */
	private static final int WAIT_TIME = 5000;
	
	// trace file template
	private static String traceFileName = "/file_trace";
	
	// capture file template 
	private String captureFileName = "/file_capture";
	
	// private instance of the connector manager object relevant to this class
	private ConnectorManager cManager = null;

	// private instance of the connector messages object relevant to this class
	private ConnectorMessages cMessages = null;
	
	// vector of ConnectorMessages objects
	private Vector<ConnectorMessages> vCMessages = new Vector<ConnectorMessages>();
	
	// reference to the Source message currently being processed
	private SourceMessage sMessage = null;


	/**
	 * constructor
	 */
	public ConnectorSyncRuntime() {
		super("SyncRuntime");
	}

	/**
	 * this method is used to retrieve the trace file name
	 * @return  (String) standard trace file name
	 */
	public static String getTraceFileName() {
		return traceFileName;
	}

	
	/**
	 * used to determine capture file name
	 * @return  (String) name of capture file
	 */
	public String getCaptureFileName() {
		return captureFileName;
	}

	
	/**
	 * Logs the requested trace settings.
	 *      
	 * @param traceLevel (int) the trace level
	 * @param fileName (String) trace file name 
	 */     
	public static void setBrokerTrace(int traceLevel, String fileName) {
		if (logger.isDebugEnabled()) {
			logger.debug("DEBUG: Set File trace level to " + traceLevel + " and trace file: " + fileName);
		}
	}

	

	public boolean init(String serviceName, String transmit, boolean testMode) {
		boolean bResult = true;			
		
		return bResult;
	}

	
	/**
	 * send data
	 * @param message (byte[])
	 * @return true = success; false = failure
	 */
	public boolean send(byte[] message) {
		boolean bResult = true;		
		
		return bResult;
	}

	
	/**
	 * Returns the next incoming message
	 * @return the message, or null if there is no manager or processing has stopped
	 */
	public SourceMessage receive() {		
		int nMsgs = 0;
		int cMsgs = 0;		
		
		
		// The manager is looked up on the first receive by the fixed name "SourceManager". If none
		// exists yet, null is returned and the lookup is tried again on the next call.
		// Registration as listener happens once, after the manager is found.
		if (cManager == null) {
			cManager = ConnectorManagerFactory.getManagerByName("SourceManager");
			if (cManager == null) {
				return null;
			}

			// register as listener for incoming messages
			cManager.registerEventListener("IM",this);
		}
		
		
		// Loops until a message is returned or processing has stopped.
		while (true) {
			nMsgs = 0;
			cMsgs = 0;			

			// synchronize this block 
			synchronized(this)
			{				
				try {
					
					nMsgs = vCMessages.size();
					if (cMessages != null) {
						cMsgs = cMessages.getMessageinSize();
					}
					
					// Waits only when no messages objects are pending and the current one is
					// empty. EventNotification's notify ends the wait early. After each wait, a
					// stopped source makes receive return null.
					if (nMsgs == 0 && cMsgs == 0) {
						// Sleep for now but it will be interrupted if
						// needed.
						Define.artWait(this, WAIT_TIME);
						if (isProcessing() == false)
							return null;
					}
					
				} catch (Exception ex) {			
					logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
				}
			}
			
			// Once the current object is drained, the next pending one is taken in arrival order.
			// An object notified twice is queued twice; an empty repeat is simply passed over on a
			// later loop.
			if (cMsgs == 0 && vCMessages.size() > 0) {
				// current messages object is empty, move on to the next one
				cMessages = vCMessages.remove(0);
			}
			
			if (cMessages != null) {
				// The message is kept in sMessage so that commit or rollback can hand it back to
				// the same messages object it came from.
				sMessage = cMessages.getMessagein();
								
				if (sMessage != null) {
					return sMessage;
				}						
			}
		}
		

	} // end receive method 

	
	/**
	 * commits the current message
	 * 
	 */
	public void commit() {
		// Committing with no received message only logs an error.
		if (sMessage == null) {
			logger.error(MessageManager.getMessage("Source.Messagenull"));
			sMessage = null;
			return;
		}
		
		// identify the return as a commit
		sMessage.setTypeCommit();
		
		// Notify the commit/rollback listener ...
		cMessages.notifyCRLisener(sMessage);

		// Force this to null just to make sure we don't get residual value ...
		sMessage = null;
	}
	
	

	/**
	 * rolls back the current message
	 * 
	 */
	public boolean rollback() {
		// Rolling back with no received message only logs an error, and true is still returned.
		if (sMessage == null) {
			logger.error(MessageManager.getMessage("Source.Messagenull"));
			sMessage = null;
			return true;
		}
		
		// identify the return as a rollback
		sMessage.setTypeRollBack();

		// Notify the commit/rollback listener ...
		cMessages.notifyCRLisener(sMessage);

		// Force this to null just to make sure we don't get residual value ...
		sMessage = null;
		
		return true;
	}	
	
	
	/**
	 * terminate asynch activity
	 * @return true = success; false = failure
	 */
	public boolean close() {
		return true;
	}
	

	/**
     * This event method is invoked via the ConnectorManager notifyImListener() method for processing
     * asynch message traffic
     * 
     * @param type (String) message key ("IM" = incoming message)
     * @param cMessages (ConnectorMessages) messages object holding the new messages
     * @return void
     */
    public void EventNotification(String type,  ConnectorMessages cMessages) {
        // Appends and notifies under this monitor, pairing with the wait in receive.
        synchronized (this) {
            try {
                vCMessages.addElement(cMessages);
                notify();
            } catch (Exception ex) {
    			logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
            }
        }
    }        	
}
