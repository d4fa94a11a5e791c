/*
 * Connects to an IBM MQ queue manager as a TCP/IP client through the JMS API. It receives byte
 * messages from an input queue in a transacted session and sends byte arrays to an output queue in
 * 4096-byte pieces. setConfig must run first: it copies the host, channel, port, manager and queue
 * names from the config and creates the metrics object that nearly every other method updates.
 * init then opens the long-lived receive connection, which receive, commit and rollback use and
 * close releases, while each send call opens and closes its own connection. Every JMS failure goes
 * through handleException, which logs MQ reason codes and calls the inherited stopProcessing.
 */
package com.zallador.ada.reptor.connector;

import com.ibm.mq.MQEnvironment;
import com.ibm.mq.MQException;
import com.ibm.mq.MQReceiveExit;
import com.ibm.mq.MQSecurityExit;
import com.ibm.mq.MQSendExit;
import com.ibm.mq.jms.MQQueue;
import com.ibm.mq.jms.MQQueueConnectionFactory;
import com.zallador.ada.reptor.config.BaseMetricsConfig;
import com.zallador.ada.reptor.config.BaseResourceConfig;
import com.zallador.ada.reptor.config.ConnectorMqseriesConfig;
import com.zallador.ada.reptor.config.ConnectorMqseriesGlobalConfig;
import com.zallador.ada.reptor.config.ConnectorMqseriesMetrics;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.source.Source;
import com.zallador.ada.reptor.source.SourceMessage;
import com.zallador.ada.reptor.util.Define;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Class for handling MQSeries receive and send
 */

public class ConnectorMQSeriesRuntime extends Source implements ConnectorRuntimeInterface
{
    private static final Logger logger = LogManager.getLogger(ConnectorMQSeriesRuntime.class);
    private final String CLASS = "ConnectorMQSeriesRuntime.";
	
    private boolean bDebug = false;     // create lots of logs when needed
    private ConnectorMqseriesMetrics mMetrics = null;
    private ConnectorMqseriesConfig config = null;
    private String      mqsHost = null;
    private String      mqsChannel = null;
    private String      mqsPort = null;
    private String      mqsManager = null;
    private String      mqsQueueIn = null;
    private String      mqsQueueOut = null;
    /**
     * Receive-side JMS objects, created by init and released in order by close; send never touches
     * them and builds its own local set instead.
     */
    private MQQueueConnectionFactory  mqFactory = null;
    private QueueConnection           mqConnect = null;
    private QueueSession              mqSession = null;
    private Queue                     mqueue = null;
    private QueueReceiver             mqReceiver = null;
    private QueueSender               mqSender = null;
    /**
     * Stream that MQ tracing writes to; setMQSTrace replaces it or closes it.
     */
    private PrintStream ps = null;
    /**
     * Raised by each init and lowered by each close, but never below zero; setMQSTrace does
     * nothing while it is zero. Because init raises it before calling setMQSTrace, tracing can be
     * set on the first init.
     */
    private int   count = 0;           // Counter for multiple admin 
    /**
     * Both defaults last only until setConfig, which overwrites them from the global and
     * per-connector config, possibly with null.
     */
    private String traceFile = "/mqs_trace";
    private String captureFileName = "/mqs_capture";
    private boolean bSecure = false;
    private String traceLevel = null;
    /**
     * Set when a commit fails and cleared at the start of init; while it is set, receive returns
     * null at once.
     */
    private boolean fatalError = false;
    
    
    public ConnectorMQSeriesRuntime()
    {
        super("Mqseries");
    }

    @Override
    public BaseMetricsConfig	setConfig(BaseResourceConfig  baseConfig)
    {
        String METHOD = "setConfig: ";
        if (bDebug) logger.debug(CLASS + METHOD + "Entered");
        // A config of any other type fails this cast with ClassCastException before any field is
        // set.
        config = (ConnectorMqseriesConfig) baseConfig;
        if (bDebug) logger.debug(CLASS + METHOD + "Config: " + config);
        mqsHost = config.getMqsHost();
        mqsChannel = config.getMqsChannel();
        mqsPort = config.getMqsPort();
        mqsManager = config.getMqsQueueManager();
        mqsQueueIn = config.getMqsQueueIn();
        mqsQueueOut = config.getMqsQueueOut();
        // Only the text "true", in any case, turns on user and password logon in init() and send(). Anything
        // else, including null, gives an anonymous connection.
        bSecure = new Boolean(config.getMqsSecurity()).booleanValue();
        traceFile = new ConnectorMqseriesGlobalConfig().getMqsTraceFile(); 
        traceLevel = new ConnectorMqseriesGlobalConfig().getMqsTraceLevel();
        captureFileName = config.getMqsCaptureFile();
        // Each call creates and registers a new metrics object and replaces the earlier reference,
        // so counters start from zero again. The same object is returned to the caller.
        mMetrics = new ConnectorMqseriesMetrics();
        mMetrics.registerMetrics(mMetrics, config.CtxDescription);
        mMetrics.setMqsCfgHost (mqsHost);
        mMetrics.setMqsCfgPort (mqsPort);
        mMetrics.setMqsTimeStart(new Date());
        return mMetrics;
    }

    public String getTraceFileName()
    {
      return traceFile;
    }

    @Override
    public String getCaptureFileName()
    {
      return captureFileName;
    }

    /**
     * With count at zero it returns without doing anything. A level of 0 flushes, closes and drops
     * the current stream. Any other level opens fname as a new trace stream and passes it to
     * MQEnvironment.enableTracing. Failures are logged and counted, never thrown.
     */
    public void setMQSTrace(int tra, String fname)
    {
      if (count == 0)
      {
        return;
      }
      if (tra == 0)
      {
        if (ps != null)
        {
          try
          {
            ps.flush();
            ps.close();
          }
          catch(Exception ex)
          {
              // A failed close is only counted; ps is still cleared below, so the next non-zero
              // level starts from a fresh stream.
              mMetrics.incMqsNumExceptions();
              mMetrics.setMqsTimeException(new Date());
          }
          ps = null;
        }
        if (bDebug) logger.debug("DEBUG: Set MQSeries trace level to 0");
        return;
      }
      // The old stream is kept until MQ has been switched to the new one and is closed only after
      // that.
      PrintStream oldPs = ps;
      try
      {
        // FileOutputStream truncates an existing file. If it cannot be opened, the assignment
        // never happens, so ps still holds the previous stream.
        ps = new PrintStream(new BufferedOutputStream(new FileOutputStream(fname)));
      }
      catch (Exception exx)
      {
          logger.error(MessageManager.getMessage("Mqsibm.Notrace", new Object[] {fname}));
          mMetrics.incMqsNumExceptions();
          mMetrics.setMqsTimeException(new Date());
           return;
      }
      if (bDebug) logger.debug("DEBUG: Set MQSeries trace level to "+ tra +" and trace file: "+ fname);
      try
      {
        MQEnvironment.enableTracing(tra, ps);
        if (oldPs != null)
        {
          oldPs.close();
        }
      }
      catch (Exception ex)
      {
          logger.error(MessageManager.getMessage("System.Stack", new Object[] {
          Define.stackTraceToString(ex)} ));
          mMetrics.incMqsNumExceptions();
          mMetrics.setMqsTimeException(new Date());
       }
     }

    /**
     * Reads the properties file at catalina.base plus the MQ path. If the file cannot be read, no
     * properties are loaded and the loop below does nothing. The recognised keys set static
     * MQEnvironment fields, so they affect every MQ connection in the JVM.
     */
    public void setEnvironment()
    {
      // The system property named by Define.base_name must be set, because StringBuilder throws
      // NullPointerException when built from null. The MQ path is appended directly, with no
      // separator added here.
      StringBuilder sb = new StringBuilder (System.getProperty(Define.base_name));
      sb.append(Define.get_mq_path());
      String key = null;
      String value = null;
      String path = null;
      Properties props = new Properties();

      // load the properties from file which is in the conf directory
      try
      {
          path = sb.toString();
          FileInputStream f = new FileInputStream(path);
          // If loading fails, props stays empty, so the loop below finds no keys and changes no MQ
          // settings.
          props.load(f);
          f.close();
      }
      catch (Exception ex)
      {
          // ignore any errors. just that no properties will be set
          mMetrics.incMqsNumExceptions();
          mMetrics.setMqsTimeException(new Date());
      }
      // Keys are matched exactly and with case, by compareTo equal to zero. The three exit keys
      // name classes, which are loaded by name and built with their no-argument constructor, and
      // the two SSL keys are copied as text.
      Enumeration<?> e = props.propertyNames();
      while (e.hasMoreElements())
      {
          boolean bResult = false;
          // A new builder on each pass keeps one key's log text from running into the next.
          sb = new StringBuilder();

          try
          {
              key = (String)e.nextElement();
              value = (String)props.get(key);
              if (key.compareTo("MQC.RECEIVE_EXIT_PROPERTY") == 0)
              {
                  MQEnvironment.receiveExit = (MQReceiveExit) Class.forName(value).newInstance();
                  sb.append("INFO: MQSeries Activate ReceiveExit: ").append(value);
                  bResult = true;
              }
              else if (key.compareTo("MQC.SECURITY_EXIT_PROPERTY") == 0)
              {
                  MQEnvironment.securityExit = (MQSecurityExit) Class.forName(value).newInstance();
                  sb.append("INFO: MQSeries Activate SecurityExit: ").append(value);
                  bResult = true;
              }
              else if (key.compareTo("MQC.SEND_EXIT_PROPERTY") == 0)
              {
                  MQEnvironment.sendExit = (MQSendExit) Class.forName(value).newInstance();
                  sb.append("INFO: MQSeries Activate SendExit: ").append(value);
                  bResult = true;
              }
              else if (key.compareTo("MQC.SSL_CIPHER_SUITE_PROPERTY" ) == 0)
              {
                  MQEnvironment.sslCipherSuite = value;
                  sb.append("INFO: MQSeries Activate SSL_CIPHER_SUITE: ").append(value);
                  bResult = true;
              }
              else if (key.compareTo("MQC.SSL_PEER_NAME_PROPERTY" ) == 0)
              {
                  MQEnvironment.sslPeerName = value;
                  sb.append("INFO: MQSeries Activate SSL_PEER_NAME: ").append(value);
                  bResult = true;
              }
              else
              {
                  // Unrecognised keys are only logged as warnings and change nothing.
                  sb.append("WARNING: Unknown MQSeries Property: ");
                  sb.append(key).append(", ").append(value).append(Define.newLine);
                  bResult = false;
              }

              if (bResult)
              {
                  if (logger.isInfoEnabled())
                  {
                      logger.info(sb.toString());
                  }
              }
              else
              {
                  logger.warn(sb.toString());
              }
          }
          catch (Exception ex)
          {
              // Any failure for one key is logged as a warning and counted, and the loop goes on
              // to the next key: a class that cannot be found, cannot be built, or does not
              // implement the expected exit interface. Example: a SEND_EXIT value naming a class
              // that is not an MQSendExit fails the cast here.
              sb.append("WARNING: MQSeries cannot set Property for ");
              sb.append(key).append(", ").append(value).append(Define.newLine);
              sb.append(ex.getMessage());
              logger.warn(sb.toString());
              mMetrics.incMqsNumExceptions();
              mMetrics.setMqsTimeException(new Date());
          }
      }
   }

    @Override
    public boolean rollback()
    {
      // Returns true only when a session exists and its rollback succeeds. Before init or after
      // close, it returns false and does nothing.
      boolean bResult = false;
      if (mqSession != null)
      {
        try
        {
          mqSession.rollback();
          mMetrics.setMqsTimeRollback(new Date());
          mMetrics.incMqsNumRollbacks();
          if (bDebug) logger.debug("MQSeries rollback messages.");
          bResult = true;
        }
        catch (JMSException ex)
        {
          logger.error(MessageManager.getMessage ("Mqsibm.Rollbackerr", new Object[] {
                     ex.getMessage()} ));
           // Through handleException, a rollback failure also stops processing; other throwables
           // below are only logged.
           handleException(ex);
           mMetrics.incMqsNumExceptions();
           mMetrics.setMqsTimeException(new Date());
        }
        catch (Throwable te)
        {
          logger.error(MessageManager.getMessage("Mqsibm.Closeerr", new Object[] {
              te.getMessage() }));
           logger.error(MessageManager.getMessage("System.Stack", new Object[] {
              Define.stackTraceToString(te)} ));
        }
      }
      return bResult;
    }

   @Override
   public boolean init(String xserviceName, String transmit, boolean testMode)
   {
      boolean bResult = false;
      // Order matters: the count is raised before setMQSTrace so that its count check passes, and
      // setEnvironment sets the static MQ exits and SSL settings before the factory is built.
      fatalError = false;
      count++;
      if (traceFile != null && traceFile.length() > 0)
      {
        if (traceLevel != null && traceLevel.length() > 0)
        {
          // traceLevel must be a decimal integer. This parse sits outside the try, so a
          // NumberFormatException would leave init.
          setMQSTrace(Integer.parseInt(traceLevel), traceFile);
        }
      }
      setEnvironment();
      try
      {
        // Setup the QueueConnectionFactory (client transport over TCP/IP)
        mqFactory = new MQQueueConnectionFactory();
        mqFactory.setHostName (mqsHost);
        mqFactory.setTransportType(1);
        mqFactory.setChannel(mqsChannel);
        // mqsPort must be a decimal integer string. A null or non-numeric port throws
        // NumberFormatException, which the JMSException catch below does not catch.
        mqFactory.setPort(Integer.parseInt(mqsPort));
        mqFactory.setQueueManager(mqsManager);
        if (bSecure)
        {
          if (logger.isDebugEnabled()) logger.debug("DEBUG: MQ Secure user: "+ config.getMqsUserid());
          // Security is on only when the mqsSecurity text equals "true" in any case, as set in
          // setConfig; the userid and password then come straight from the config.
          mqConnect = mqFactory.createQueueConnection(config.getMqsUserid(), config.getMqsPassword());
        }
        else
        {
          mqConnect = mqFactory.createQueueConnection();
        }
        // transacted session, client acknowledge
        mqSession = mqConnect.createQueueSession(true, 2);
        mqueue = mqSession.createQueue(mqsQueueIn);
        // The connection is started before the receiver is created, so receive() can be given
        // messages.
        mqConnect.start();
        mqReceiver = mqSession.createReceiver(mqueue);
        // Reached only after every step above has succeeded.
        bResult = true;
      }
      catch (JMSException ex)
      {
        String msg = ex.getMessage();
        logger.error(MessageManager.getMessage ("Mqsibm.Logonerr", new Object[] {
                mqsHost, mqsPort, msg} ));
        handleException(ex);
        // close() releases whatever was created before the failure and decrements count; the
        // caller's own close() then finds count at zero and leaves it there.
        close();
        mMetrics.incMqsNumExceptions();
        mMetrics.setMqsTimeException(new Date());
        mMetrics.setMqsLastException(msg);
        return false;
      }
      logger.info( MessageManager.getMessage ("Mqsibm.Logonhost", new Object[] {
              mqsHost} ));
      logger.info( MessageManager.getMessage ("Mqsibm.Logonque", new Object[] {
              mqsQueueIn} ));

        // check if we are in Capture mode; if so, start capture thread
        if (new Boolean(config.getMqsCaptureMode()).booleanValue())
        {
            // Capture starts only when the capture-mode text is "true" in any case and a capture
            // file name is set; a null name skips capture with no message.
            if (captureFileName != null)
            {
                setSourceCaptureFile (true, true);
            }
        }

        return bResult;
    } // init()

    /**
     * Builds an explanation only when the linked exception is an MQException. Reason codes 2009,
     * 2033, 2053, 2058 and 2059 map to fixed text and an action, and any other code logs its raw
     * reason code, completion code and message. For example, a reason code of 2053 logs the
     * queue-full text. In every case it logs the stack, calls stopProcessing and returns false.
     */
    private boolean handleException(JMSException cause)
    {
      boolean bResult = false;
      StringBuilder sb = new StringBuilder();
      Exception el = cause.getLinkedException();
      if (el instanceof MQException)
      {
        MQException mqe = (MQException) el;
        sb.append(MessageManager.getMessage ("Mqsibm.Connecterr"));
        sb.append(Define.newLine);

        // Explain reason code on linked exception
        switch (mqe.reasonCode)
        {
          case 2009:
            sb.append("Reason 2009 - The Connection to the Queue Manager was Lost!");
            sb.append(Define.newLine);
            sb.append("Action:       Verify that the Channel is Valid");
            break;

          case 2033:
            sb.append("Reason 2033 - There is no Message Available!");
            sb.append(Define.newLine);
            sb.append("Action:       Check if an other application is removing the Message");
            break;

          case 2053:
            sb.append("Reason 2053 - The Queue is full!");
            sb.append(Define.newLine);
            sb.append("Action:       Delete some Messages");
            break;

          case 2058:
            sb.append("Reason 2058 - The Queue Manager name is not Valid or not Known!");
            sb.append(Define.newLine);
            sb.append("Action:       Correct The Queue Manager Name");
            break;

          case 2059:
            sb.append("Reason 2059 - The Queue Manager is not Available!");
            sb.append(Define.newLine);
            sb.append("Action:       Verify that is Running");
            break;

          default:
            sb.append("MQSeries Reason Code: ").append(mqe.reasonCode);
            sb.append(Define.newLine);
            sb.append("MQSeries Completion Code: ").append(mqe.completionCode);
            sb.append(Define.newLine);
            sb.append("MQSeries Message: ").append(mqe.getMessage());
            break;
        }
      }
      logger.error(sb.toString());
      logger.error(MessageManager.getMessage("System.Stack", new Object[] {
          Define.stackTraceToString(el)} ));

      try
      {
        // stopProcessing is inherited from Source. Its failures are logged here and not thrown, so
        // the calling method carries on with its own counting and cleanup.
        stopProcessing();
      }
      catch (Exception ex)
      {
        logger.error(MessageManager.getMessage("System.Stack", new Object[] {
              Define.stackTraceToString(ex)} ));
          mMetrics.incMqsNumExceptions();
          mMetrics.setMqsTimeException(new Date());
      }
      catch (Throwable te)
      {
        logger.error(MessageManager.getMessage("Mqsibm.Closeerr", new Object[] {
              te.getMessage()} ));
        logger.error(MessageManager.getMessage("System.Stack", new Object[] {
             Define.stackTraceToString(te)} ));
      }
      bResult = false;
      return bResult;
 } //handleException

    @Override
    public SourceMessage receive()
    {
      BytesMessage bMessage = null;
      long len = 0;
      boolean retry = false;
      byte[] bf = null;

      // The wait time's last character is dropped and the rest is read as seconds. For "30s", that
      // gives 30, so receive waits 30000 ms. A value with no suffix loses a digit ("30" becomes
      // 3), and a null value throws NullPointerException.
      String sWaitTime = config.getMqsWaitTime();
      Long lWaitTime = Long.parseLong (sWaitTime.substring (0, sWaitTime.length()-1));

      try
      {
        // Each pass first checks the admin stop flag and fatalError, then counts one receive
        // attempt and waits. A timeout sets retry, and the loop repeats only while isProcessing()
        // is still true.
        do
        {
          // Check for admin stop: Operation-stop Jmx command
          if (mMetrics.OperationStop)
          {
            return null;
          }
          // Check for MQSeries fatal error
          if (fatalError)
          {
            return null;
          }
          mMetrics.incMqsNumRcvs();
          mMetrics.setMqsTimeReceive(new Date());

          long br = 0, ar = 0;
          br = System.currentTimeMillis();
          // JMS receive(long) returns null when the timeout passes with no message.
          bMessage = (BytesMessage) mqReceiver.receive(lWaitTime * 1000);
          ar = System.currentTimeMillis();

          if (bMessage != null)
          {
            mMetrics.incMqsNumMsgs();
            len = bMessage.getBodyLength();
            // The body length is cast to int, and the whole body is read into one array.
            bf = new byte[(int)len];
            bMessage.readBytes(bf);
            if (bDebug) logger.debug ("Mqseries Receive Complete: Time: "+ 
                (ar - br) + " Len: " + bMessage.getBodyLength() +
                " MsgId: " + bMessage.getJMSMessageID());
            if (bDebug) logger.debug ("DEBUG: MQS receives bytes: "+ len);
            retry = false;
          }
          else
          {
            // timed out
            retry = true;
          }
          if (retry == false)
          {
            break;
          }
          if (!isProcessing())
          {
            break;
          }
        } while (retry);
      }
      catch (JMSException ex)
      {
         logger.error(MessageManager.getMessage ("Mqsibm.Receiveerr", new Object[] {
               ex.getMessage() }) );
         handleException(ex);
         mMetrics.incMqsNumExceptions();
         mMetrics.setMqsTimeException(new Date());
         return null;
      }
      // retry still true here means a timeout ended the loop because processing had stopped, so no
      // message is returned.
      if (retry)
      {
        return null;
      }
      // The inherited counter rises once for each delivered message and becomes that message's
      // sequence number. The message stays uncommitted until commit() is called.
      sourceUOWCount++;
      SourceMessage msg = new SourceMessage();
      msg.setByteMessage(bf);
      mMetrics.incMqsNumBytesReceived((int)len);
      msg.setMessageLength((int)len);
      msg.setNextMessage(false);
      msg.setSeq(sourceUOWCount);

      if (bDebug)
      {
        // Display message stats
        StringBuilder sb = new StringBuilder();
        sb.append(Define.newLine);
        sb.append("STATS: Receive ").append(len).append(" bytes, Time: ");
        logger.debug(sb.toString());
      }
      return msg;
    } // receive()

    /* To acknowledge successful processing of a message in the queue
     */
    @Override
    public void commit()
    {
      // Does nothing without a session. A failed commit sets fatalError, so later receive calls
      // return null until init runs again; handleException has also already called stopProcessing.
      try
      {
        if (mqSession != null)
        {
          mqSession.commit();
          mMetrics.setMqsTimeCommit(new Date());
          mMetrics.incMqsNumCommits();
          if (bDebug) logger.debug("INFO: MQSeries message committed.");
        }
      }
      catch (JMSException ex)
      {
         logger.error(MessageManager.getMessage ("Mqsibm.Commiterr", new Object[] {
                ex.getMessage()} ));
         handleException(ex);
         fatalError = true;
         mMetrics.incMqsNumExceptions();
         mMetrics.setMqsTimeException(new Date());
      }
    } // commit()

    /**
     * Opens a separate connection and transacted session on every call, sends the message as
     * pieces of at most 4096 bytes, each as its own BytesMessage, then commits them together.
     * Example: 10000 bytes go as 4096, 4096 and 1808. A null or empty message sends nothing,
     * commits and returns true. It returns false on any setup, send or commit failure, or when
     * processing stops partway.
     */
    @Override
    public boolean send(byte[] message)
    {
      boolean bResult = false;
      boolean retry = false;
      int lenBuf = 4096;
      int lenLeft = 0;
      int lenTransmit = 0;
      int curPos = 0;
      MQQueueConnectionFactory sendmqFactory = null;
      QueueConnection          sendmqConnect = null;
      QueueSession             sendmqSession = null;
      Queue                    sendmqueue = null;
      QueueSender              sendmqSender = null;

      if (message != null)
      {
        lenLeft = message.length;
      }
      try
      {
        // Setup Sender for MQSeries Pipes
        sendmqFactory = new MQQueueConnectionFactory();
        sendmqFactory.setHostName (mqsHost);
        sendmqFactory.setTransportType(1);
        sendmqFactory.setChannel(mqsChannel);
        sendmqFactory.setPort(Integer.parseInt(mqsPort));
        sendmqFactory.setQueueManager(mqsManager);
        if (bSecure)
        {
          sendmqConnect = sendmqFactory.createQueueConnection(config.getMqsUserid(), config.getMqsPassword());
        }
        else
        {
          sendmqConnect = sendmqFactory.createQueueConnection();
        }
        sendmqSession = sendmqConnect.createQueueSession(true, 2);
        sendmqueue = sendmqSession.createQueue(mqsQueueOut);
        sendmqConnect.start();
        // The cast relies on the MQ session returning its own MQQueue. If it does not, the
        // ClassCastException is caught below like any other setup failure.
        MQQueue q = (MQQueue) sendmqueue;
        // target is a non-JMS MQ client
        q.setTargetClient(1);
        sendmqSender = sendmqSession.createSender(sendmqueue);
      }
      catch(Exception ex)
      {
        logger.error(MessageManager.getMessage("System.Stack", new Object[] {
          Define.stackTraceToString(ex)} ));
        mMetrics.incMqsNumExceptions();
        mMetrics.setMqsTimeException(new Date());
        // Closing the connection, if one was created, also closes any session and sender already
        // made on it.
        closeSendConnection(sendmqConnect);
        return bResult;
      }
      // isProcessing() is checked before each piece, so a stop partway leaves lenLeft above zero
      // and leads to the rollback below.
      while (lenLeft > 0)
      {
        // Check for admin stop: Operation-stop Jmx command
        if (!isProcessing())
        {
          break;
        }
        do
        {
          try
          {
            retry = false;
            // lenLeft is reduced before the piece is sent. After the last piece it is zero, which
            // is what lets the commit below run.
            if (lenLeft > lenBuf)
            {
              // transmit buffer size is 4096 Bytes
              lenTransmit = lenBuf;
              lenLeft = lenLeft - lenTransmit;
            }
            else
            {
              lenTransmit = lenLeft;
              lenLeft = 0;
            }

            // Send the result to the MQSeries Queue Manager
            byte[] byteBuf = new byte[lenTransmit];
            // curPos moves forward by each piece's length, so the pieces cover the message in
            // order with no overlap.
            System.arraycopy(message,curPos,byteBuf,0,lenTransmit);
            curPos = curPos + lenTransmit;
            BytesMessage sendMessage = sendmqSession.createBytesMessage();
            sendMessage.writeBytes(byteBuf, 0, lenTransmit);
            sendmqSender.send(sendMessage);
            mMetrics.setMqsTimeSend(new Date());
            mMetrics.incMqsNumSends();
            mMetrics.incMqsNumBytesSent(byteBuf.length);
            if (bDebug)
            {
              StringBuilder sb = new StringBuilder();
              sb.append("DEBUG: Sends ").append(lenTransmit);
              sb.append(" bytes to MQseries");
              logger.debug(sb.toString());
            }
          }
          catch (JMSException ex)
          {
            logger.error(MessageManager.getMessage ("Mqsibm.Senderr", new Object[] {
                  ex.getMessage()} ));
                  handleException(ex);
                  mMetrics.incMqsNumExceptions();
                  mMetrics.setMqsTimeException(new Date());
                  // The session is never committed on this path, so pieces sent earlier in this
                  // call are not delivered once the connection closes.
                  closeSendConnection(sendmqConnect);
                  return bResult;
          }
        } while (retry);
      }
      // commit the sent messages, or roll them back if processing stopped, and close the sender
      try
      {
        // lenLeft can still be above zero only when a stop cut the loop short. In that case
        // nothing from this call is committed, and the result stays false.
        if (lenLeft > 0)
        {
          sendmqSession.rollback();
        }
        else
        {
          sendmqSession.commit();
          bResult = true;
        }
        sendmqSender.close();
        sendmqSession.close();
        sendmqConnect.close();
      }
      catch(Exception ex)
      {
        logger.error(MessageManager.getMessage("System.Stack", new Object[] {
            Define.stackTraceToString(ex)} ));
        mMetrics.incMqsNumExceptions();
        mMetrics.setMqsTimeException(new Date());
        // If any step above throws, the connection is closed here. bResult is true only if the
        // commit itself succeeded before the failure.
        closeSendConnection(sendmqConnect);
      }
      return bResult;
    } // send()

    /**
     * Skips a null connection; a failed close is only counted in the metrics.
     */
    private void closeSendConnection(QueueConnection conn)
    {
      if (conn != null)
      {
        try
        {
          conn.close();
        }
        catch (JMSException ex)
        {
          mMetrics.incMqsNumExceptions();
          mMetrics.setMqsTimeException(new Date());
        }
      }
    }

    /**
     * Decrements count down to zero and always returns true, even when closing fails. Nothing is
     * closed unless a connection exists.
     */
    @Override
    public boolean	close()
    {
      boolean bResult = false;
      mMetrics.setMqsTimeShutdown(new Date());
      if (bDebug)
      {
        logger.debug ("Source closing ...");
      }
      // Objects are released in order: sender, receiver, queue reference, session, and connection
      // last. Rolling back the session first returns received but uncommitted messages to the
      // queue. A JMSException partway leaves the later fields set and stops processing through
      // handleException.
      if (mqConnect != null)
      {
        try
        {
          if (mqSender != null)
          {
            mqSender.close();
            mqSender = null;
          }
          if (mqReceiver != null)
          {
            mqReceiver.close();
            mqReceiver = null;
          }
          if (mqueue != null)
          {
            mqueue = null;
          }
          if (mqSession != null)
          {
            mqSession.rollback();
            mqSession.close();
            mqSession = null;
          }
          mqConnect.close();
          mqConnect = null;
          if (bDebug)
          {
            StringBuilder sb = new StringBuilder();
            sb.append("DEBUG: MQSeries Service ");
            sb.append(mqsHost).append(":").append(mqsPort).append(", ");
            sb.append(" close");
            logger.debug(sb.toString());
          }
        }
        catch (JMSException cause)
        {
          logger.error(MessageManager.getMessage ("Mqsibm.Closeerr", new Object[] {
                cause.getMessage()} ));
          handleException(cause);
          mMetrics.incMqsNumExceptions();
          mMetrics.setMqsTimeException(new Date());
        }
        catch (Throwable te)
        {
          logger.error(MessageManager.getMessage ("Mqsibm.Closeerr", new Object[] {
                te.getMessage()} ));
          logger.error(MessageManager.getMessage("System.Stack", new Object[] {
                 Define.stackTraceToString(te)} ));
        }
      }
      // Kept at or above zero, so extra close calls, such as the one after a failed init, do not
      // make it negative.
      if (count > 0) count--;
      bResult = true;
      return bResult;
    }

	/**
	 * Returns true in every case, with no check of connection state or fatalError.
	 */
	@Override
	public boolean getRestart() {
		return true;
	}
} // ConnectorMQSeriesRuntime{}
