package com.zallador.ada.reptor.sqlclt;

import com.zallador.ada.reptor.config.EngineMetricsConfig;

/**
 * This Class runs a thread that splits XML data through a BufferExecute.
 */
public class BufferExecuteSplitter {

	private BufferExecute be = null;
	private Thread  jThread = null;
	private BufferExecuteSplitterThread
	        sThread  = null;
	private EngineMetricsConfig eMetrics = null;

	/**
	 * This constructor creates the splitter and
	 * starts its worker thread.
	 *
	 * @param bufferExecute
	 */
	public BufferExecuteSplitter( BufferExecute  bufferExecute,
			                          EngineMetricsConfig metrics ) {
		// The worker thread starts as soon as the splitter is built.
		be = bufferExecute;
		eMetrics = metrics;
		sThread = new BufferExecuteSplitterThread(be, eMetrics);
		jThread = new Thread(sThread);
		Thread current = Thread.currentThread();
		String cname = current.getName();
		// The worker's name is the creating thread's name plus "-Splitter", e.g. "main-Splitter".
		jThread.setName(cname + "-Splitter");
		jThread.start();
	}

	/**
	 * This funtion will wake up the splitter
	 * to split the XML data.
	 * @param xml
	 */
	public void SplitTheMessage(String xml) {
		// Use this as a pair with GetTheSplitMessage: one start, then one wait. Input and result
		// each have a single slot.
		sThread.SplitXMLStart(xml);
	}

	/**
	 * This function will wait until the splitter has delivered its result
	 */
	public Object GetTheSplitMessage() {
		Object sResult = null;
		sResult = sThread.SplitXMLWait();
		return sResult;
	}

	/**
	 * This function stops the splitter thread
	 * and waits for it to end.
	 */
	public void shutdownSplitter() {
		if ( sThread != null && jThread != null) {
			// The worker only sees the stop flag after Define.artWait(notifyIn, WAIT_TIME)
			// returns, so join can block until then.
			sThread.SplitXMLStop();
			try {
				jThread.join();
			} catch (Exception ignore) {
				;
			}
		}
	}
}
