/*
 * Buffers messages for one configured source in two queues: incoming messages waiting to be
 * received, and committed or rolled-back messages returned to the source. Incoming messages leave
 * oldest first, each stamped with this object's source and target names. notifyCRLisener queues a
 * message before telling the "RC" listener, so that listener can drain it with getMessageCR.
 */
package com.zallador.ada.reptor.connector;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.source.SourceMessage;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ConnectorMessages {
	
	private static final Logger logger = LogManager.getLogger(ConnectorMessages.class);
	
	/**
	 * Guarded by synchronizing on the vector itself, so adds, removals and size reads from
	 * different threads stay consistent.
	 */
	private Vector<SourceMessage> vMessageIn = new Vector<SourceMessage>();	
	private Vector<SourceMessage> vMessageCR = new Vector<SourceMessage>();
	private ConnectorEventListenerInterface CREvent = null;  // commit rollback 
	private String sSourceName = null;  // name of the source
	private String sTargetName = null;  // name of the target
	
	public void addMessagein(SourceMessage message) {		
		synchronized (vMessageIn) {
			vMessageIn.addElement(message);
		}
	}

	public SourceMessage getMessagein() {
		SourceMessage msg = null;
		
		synchronized (vMessageIn) {
			if (vMessageIn.size() == 0) {
				return null;
			}
			// An empty queue has already returned null above, so msg is never null when stamped
			// below.
			msg=vMessageIn.remove(0);
		}    
		
		// set name of this source and its target
        msg.setSourceName(sSourceName);        
        msg.setTargetName(sTargetName);
					
		return msg;
	}
	
	public int getMessageinSize() {
		int iSize;
		
		synchronized (vMessageIn) {
			iSize = vMessageIn.size();
		}
		
		return iSize;
	}

	public SourceMessage getMessageCR() {
		if (vMessageCR.size() == 0 ) {
			return null;
		}
		return vMessageCR.remove(0);
	}
	
	public int getMessageCRSize() {
		return vMessageCR.size();
	}
	
	public void registerEventListener(String type, ConnectorEventListenerInterface listener) {
		// Any other type is ignored, and a later "RC" registration replaces the earlier listener.
		if (type.equals("RC")) { 
			CREvent = listener;
		}
	}
	
	public void notifyCRLisener(SourceMessage message) {	
		vMessageCR.addElement(message);
		if (CREvent != null) {
			CREvent.EventNotification("RC", this);
		} else {
			logger.error(MessageManager.getMessage("Source.Nolisten"));
		}
	}
	
	
	public void setSourceName(String value) {
		sSourceName = value;
	}
	
	public String getSourceName() {
		return sSourceName;
	}
	
	
	public void setTargetName(String value) {
		sTargetName = value;
	}
	
	
	public String getTargetName() {
		return sTargetName;
	}
	
}
