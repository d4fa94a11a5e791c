package com.zallador.ada.reptor.connector;

import com.zallador.ada.reptor.config.BaseResourceConfig;
import com.zallador.ada.reptor.config.ConfigDefinitions;
import com.zallador.ada.reptor.config.ConnectorBrokerConfig;
import com.zallador.ada.reptor.config.ConnectorFileConfig;
import com.zallador.ada.reptor.config.ConnectorMqseriesConfig;
import com.zallador.ada.reptor.loader.BinaryLoader;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class creates a thread for each message resource defined in the configuration.
 * Each such thread collects its messages in its own ConnectorMessages object.
 */
public class ConnectorManager implements Runnable {
	
	private static final Logger logger = LogManager.getLogger(ConnectorManager.class);

	static final long serialVersionUID = 1L;
	
	/**
	 * Milliseconds run waits between checks of bShutdown; the notify in shutdown(Thread) can end
	 * the wait early.
	 */
	static final long WAIT_TIME = 10000;	
	
	// reference to the config settings
	public ConfigDefinitions config = null;
	
	// shutdown flag
	public boolean bShutdown = false;
	
	// vector of all the ConnectorThread objects being managed by this class
	public Vector<ConnectorThread> vCThreads = new Vector<ConnectorThread>();
	
	// vector of the Java threads running the ConnectorThread objects
	public Vector<Thread> vJThreads = new Vector<Thread>();

	// vector of ConnectorMessages objects
	public Vector<ConnectorMessages> vCMessages = new Vector<ConnectorMessages>();
	
	public String cName = null;
	
	public Vector<ConnectorEventListenerInterface> vImEvent = new Vector<ConnectorEventListenerInterface>();
	
	/**
	 * Index of the listener that was notified last. Starting at -1 makes the first notification go
	 * to index 0.
	 */
	public int nLastIm = (-1);	

	private boolean bDebug = false;

	/**
	 * constructor.	 
	 * initialize the config member var to the given config settings
	 */
	protected ConnectorManager(String name, ConfigDefinitions definitions) {
		config = definitions;
		cName = name;
	}


	/**
	 * Invoked by 'run'
	 */
	public void startAllSources() {
		Vector<ConnectorBrokerConfig> vBrokers = config.getBrokerConfig();
		Vector<ConnectorFileConfig> vFiles = config.getFileConfig();
		Vector<ConnectorMqseriesConfig> vMqs = config.getMqseriesConfig();
		
		ConnectorBrokerConfig config = null;
		ConnectorFileConfig fileConfig = null;
		ConnectorMqseriesConfig mqConfig = null;
		
		String sTarget = null;
		
		// loop to start any defined broker sources 
		if (vBrokers != null) {
			for (int i=0;i<vBrokers.size();i++) {
				config = vBrokers.elementAt(i);
				sTarget = config.getEtbTarget();
				this.startThread(config, sTarget);
			}
		}
		
		// loop to start any defined file sources
		if (vFiles != null) {
			for (int i=0;i<vFiles.size();i++) {
				fileConfig = vFiles.elementAt(i);
				sTarget = fileConfig.getFileTarget();
				this.startThread(fileConfig, sTarget);
			}
		}
		
		// loop to start any defined mqseries sources
		if (vMqs != null) {
			for (int i=0;i<vMqs.size();i++) {
				mqConfig = vMqs.elementAt(i);
				sTarget = mqConfig.getMqsTarget();
				this.startThread(mqConfig, sTarget);
			}
		}	
	}
	
	/**
	 * Each resource gets one ConnectorMessages and one ConnectorThread, added to vCMessages and
	 * vCThreads in the same call. Index i in one vector therefore matches index i in the other,
	 * which processMessages and getMessagesCount depend on.
	 */
	private void startThread(BaseResourceConfig resourceConfig, String target) {
		ConnectorMessages cMessages = null;
		ConnectorThread cthread = null;
		

		cMessages = new ConnectorMessages();
		cMessages.setTargetName(target);
		cMessages.setSourceName(resourceConfig.getCtxName());
		
		vCMessages.addElement(cMessages);

		cthread = new ConnectorThread(this, resourceConfig, cMessages);

		// add the ConnectorThread object to the vector of ConnectorThreads being managed
		vCThreads.addElement(cthread);
		
		Thread jThread = new Thread(cthread);
		vJThreads.addElement(jThread);

		jThread.setName("ART37x-" + resourceConfig.getDescription());  

		// start the thread
		jThread.start();		
	}
	
	
	public void run() {	
		boolean bLoop = true;
		
	
		// wait for 10 seconds and then take off
		try {
			// An interrupt during this delay is ignored, and the sources are then started early.
			Thread.sleep(10000);
		} catch (Exception e) {
		}
		
		// start a new ConnectorThread for each entry defined in the config file
		this.startAllSources();		
		
		// continue looping until the shutdown method has been called
		while (bLoop) {
			// bShutdown is tested while this monitor is held. shutdown(Thread) needs the same
			// monitor to notify, so its notify cannot fall between the test and the wait.
			synchronized (this) {
				
				try {
					
					if (bShutdown == false) {
						// pause for WAIT_TIME milliseconds or until notified
						Define.artWait(this, WAIT_TIME);					
					}
							
				} catch (Exception ex) {			
					logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
				}
			}			
			
			// check for the shutdown flag being set to true
			if (bShutdown) {					
				// send the shutdown signal to all threads being managed
				this.threadShutdown();
				
				// wait for all threads to complete their processing
				this.threadJoin();
				
				// make sure the loop breaks since the manager is shutting down
				bLoop = false;				
			}			
		}
	}

	public void threadStatus() {
		
	}
	
	/** 
	 * Invoked by the "run" method:
	 * signal all threads they need to shutdown
	 *
	*/
	private void threadShutdown() {	
		// loop through all the threads
		for (int i=0;i<vCThreads.size();i++) {
			ConnectorThread clThread = vCThreads.elementAt(i);
			clThread.shutdown();
		}
	}


	/** 
	 * Invoked by the "run" method:
	 * wait for all threads to complete their processing before continuing
	 *
	*/
	public void threadJoin() {
		
		// Threads that have already ended are skipped. A failed join is logged and the loop goes
		// on to the next thread.
		for (int i=0;i<vJThreads.size();i++) {	
			Thread jThread = vJThreads.elementAt(i);
			try {
				if (jThread.isAlive()) {

					/**
					* wait for the thread to complete its processing
					*/
					jThread.join();
				}
			} catch (Exception ex) {
				logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
			}
			
			if (bDebug) {
				logger.debug("DEBUG: Shutdown Complete for Java Thread #: " + i + " Value: " + jThread);
			}
		}
	
	}


	/**
	 * Signals the manager to shut down and waits for the given thread to finish.
	 * 
	 * @param thread (Thread)
	 *              the thread to wait for
	 */
	public void shutdown(Thread thread) {
		// The flag is set before notify, so run sees it as soon as it wakes.
		bShutdown = true;		

		synchronized (this) {

			try {
				notify();
			} catch (Exception ex) {
				logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
			}     
		}

		// wait for this thread to complete before continuing
		try {
			if (thread.isAlive()) {
				// BinaryLoader is closed only after the given thread has ended or its join has
				// failed.
				thread.join();
			}
		} catch (Exception ex) {
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
		}  		

		BinaryLoader.close();

		logger.info(MessageManager.getMessage("Conman.Down"));
	}


	public String getName() {
		return cName;
	}
	
	

	/**
	 * Registers a listener for the given event type.
	 * 
	 * @param type (String) event type (e.g., "IM" = incoming message)
	 * @param listener  (ConnectorEventListenerInterface) listener to register
	 * @return void
	 */
	public void registerEventListener(String type, ConnectorEventListenerInterface listener) {
		int nMsgs=0;
		ConnectorEventListenerInterface ImEvent = null;

		// Only the case-sensitive type "IM" is registered; any other type is ignored.
		if (type.equals("IM")) {
			ImEvent = listener;

			vImEvent.add(listener);
			
			nMsgs = this.getMessagesCount();
			// Messages queued before this registration are dispatched now. They go through the
			// round robin in notifyImListener, so they can reach any registered listener, not only
			// this one.
			if (nMsgs != 0) {
				// Process any existing messages, which would not already have a EventListener yet
				this.processMessages(ImEvent);                                
			}
		}	
	}
	
	
	/**
	 * This method notifies the next registered incoming message listener,
	 * cycling through the listeners in turn.
	 *      
	 *
	 * @return void
	 */
	public synchronized void notifyImListener(ConnectorMessages messages) {
		// Round robin: with 3 listeners nLastIm goes 0, 1, 2, 0, and so on. With no listeners
		// nLastIm is reset to 0 and nothing is notified. Exceptions thrown by a listener are
		// logged.
		try {
			ConnectorEventListenerInterface ImEvent = null;
			int nIn = vImEvent.size();
			if (nLastIm >= (nIn-1)) {
				nLastIm = 0;  // reset to first entry 
			} else {
				nLastIm++;    // move to next one
			}                
			if (nIn > 0) {                        
				ImEvent = vImEvent.get(nLastIm);    // find it                          
			}            
			if (ImEvent != null) {
				ImEvent.EventNotification("IM", messages);
			}
		} catch (Exception e) {
			logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(e)}));
		}

	}
	
	
	    /**
     * This method is invoked when an incoming message listener is added
     * after messages have already been received from the sources.
     * 
     * @param listener the listener that was added
     * @return void
     */
    public void processMessages(ConnectorEventListenerInterface listener) {
        ConnectorMessages cMessages = null;
        int nMsgs = 0;
        int cMsgs = 0;

        // vCThreads.size() bounds the index into vCMessages because startThread grows both
        // together. The listener gets one notification per non-empty messages object, not one per
        // message.
        for (int i = 0; i < vCThreads.size(); i++) {
            cMessages = vCMessages.elementAt(i);

            cMsgs = cMessages.getMessageinSize();
            if (cMsgs != 0) {
            	this.notifyImListener(cMessages);
            }
            
            nMsgs += cMsgs;
        }
    }    

    
    /**
     * This method returns the number of incoming messages the connector is
     * currently holding.
     * 
     * @return int
     */
    public int getMessagesCount() {
        ConnectorMessages cMessages = null;
        int nMsgs = 0;

        // Counts only incoming messages still queued; messages already taken by getMessagein are
        // not included.
        for (int i = 0; i < vCThreads.size(); i++) {
            cMessages = vCMessages.elementAt(i);

            nMsgs += cMessages.getMessageinSize();
        }        

        return nMsgs;
    }
}
