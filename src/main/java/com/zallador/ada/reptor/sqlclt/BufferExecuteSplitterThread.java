package com.zallador.ada.reptor.sqlclt;

import com.zallador.ada.reptor.config.EngineMetricsConfig;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Worker that passes one XML string at a time to BufferExecute.processXMLDataPhase3 and hands the
 * result back. Input and output each use a single field, guarded by notifyIn and notifyOut.
 */
public class BufferExecuteSplitterThread implements Runnable {

  private static final Logger logger = LogManager.getLogger(BufferExecuteSplitterThread.class);
  static final String CLASS = "BufferExecuteSplitterThread.";
  static final long WAIT_TIME = 10000;
  private volatile String sEventIn = null;
  private volatile Object sEventOut = null;
  private volatile boolean bStopProcessing = false;
  private boolean bOutReady = false;
  private Object notifyIn = new Object();
  private Object notifyOut = new Object();
  private BufferExecute be = null;
  private EngineMetricsConfig eMetrics = null;

  public BufferExecuteSplitterThread( BufferExecute bufferExecute,
                                      EngineMetricsConfig metrics ) {
    be = bufferExecute;
    eMetrics = metrics;
  }

  /**
   * This function will "notify" that
   * watches the notifyIn Object, this way
   * the splitter will free up and run.
   *
   * @param eventIn
   */
  public void SplitXMLStart(String eventIn) {
    // The input is set before the notify. The worker also checks sEventIn after each timed wait,
    // so the input is still picked up if the notify comes while the worker is busy.
    sEventIn = eventIn;
    try {
      synchronized (notifyIn) {
        notifyIn.notify();
      }
    } catch (Exception ex) {
      logger.error(MessageManager.getMessage("System.Stack", new Object[]{ Define.stackTraceToString(ex) }));
    }
  }

  /**
   * This function allows the thread to exit gracefully
   * should be used when you shutdown.
   */
  public void SplitXMLStop() {
    bStopProcessing = true;
  }

  /**
   * This function will "wait" on the notifyOut
   * this allows this run to wait until the SplitXML
   * has run.
   *
   * @return the split result
   */
  public Object SplitXMLWait() {
    Object sReturn;
    synchronized (notifyOut) {
      // If the result is already there, the call returns without waiting. Metrics count waits and
      // no-waits separately.
      if (!bOutReady) {
        try {
          eMetrics.incSplitterWaits();
          // A worker stopped by an exception delivers no more results, so the wait ends with null
          // and the caller splits the document itself.
          while (!bOutReady && !bStopProcessing) {
            notifyOut.wait( );
          }
        } catch (Exception ex) {
          if (ex instanceof InterruptedException) {
            Thread.currentThread().interrupt();
          }
          ex.printStackTrace();
        }
      } else {
        eMetrics.incSplitterNoWaits();
      }
      sReturn = sEventOut;
      // The slot is cleared so the next call waits for a fresh result.
      sEventOut = null;
      bOutReady = false;
    }
    return sReturn;
  }

  /**
   * This function splits the loader data up.
   */
  @Override
  public void run() {
    while (bStopProcessing == false) {
      try {
        synchronized (notifyIn) {
          /*
           * This must be a "wait" in order for the notify to work.
           */
          Define.artWait(notifyIn, WAIT_TIME);
        }
        // A null input means the worker woke on the timeout with nothing to do. The loop goes
        // round again and rechecks the stop flag.
        if (sEventIn != null) {
          Object oResult = be.processXMLDataPhase3(sEventIn);
          // The input slot is cleared only after processing. Start the next message only after
          // this result has been collected.
          sEventIn = null;
          synchronized (notifyOut) {
            sEventOut = oResult;
            bOutReady = true;
            notifyOut.notify( );
          }
        }
      } catch (Exception ex) {
        logger.error(MessageManager.getMessage("System.Stack", new Object[]{ Define.stackTraceToString(ex) }));
        // Any exception ends the loop, so the worker processes no further messages.
        bStopProcessing = true;
        synchronized (notifyOut) {
          bOutReady = true;
          notifyOut.notify( );
        }
      }
    }
  }
}
