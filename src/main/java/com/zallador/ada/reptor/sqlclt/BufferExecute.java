/*
 * Collects the text of incoming source messages into one string buffer until a whole transaction
 * is present, then sends the work on according to the message kind. EAB messages are only checked
 * and logged. ADA messages and binary messages for Adabas targets go through AdaAccess, and other
 * binary messages go through a BinaryLoader. XML is cut into TransactionPart documents, then into
 * create-table and per-file event requests, and each request is converted through the WebDAV
 * utility and either left to the JDBC loader or sent through the SOAP invoker. execute is the
 * entry point, and outcomes come back as commit, stop and retry flags on an OpMsg. The fields
 * message, sourceMsg, oList, vTables, vEvents and sourceMessageList carry state from one call to
 * the next, so calls must not overlap.
 */
package com.zallador.ada.reptor.sqlclt;

import com.zallador.ada.reptor.binmessage.BinaryMain;
import com.zallador.ada.reptor.config.EngineCommonConfig;
import com.zallador.ada.reptor.config.EngineMetricsConfig;
import com.zallador.ada.reptor.config.GenericResourceConfig;
import com.zallador.ada.reptor.config.GenericResourceFactory;
import com.zallador.ada.reptor.config.WebdavResourceConfig;
import com.zallador.ada.reptor.config.XtsAdabasResourceConfig;
import com.zallador.ada.reptor.config.XtsAdabasResourceFactory;
import com.zallador.ada.reptor.jasxts.AdaAccess;
import com.zallador.ada.reptor.loader.BinaryLoader;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.ReptorC5InitState;
import com.zallador.ada.reptor.source.SourceEabMessage;
import com.zallador.ada.reptor.source.SourceMessage;
import com.zallador.ada.reptor.source.SourceMessageBinary;
import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.WSInvoker;
import com.zallador.ada.reptor.util.XMLWebDavUtility;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

//
// BufferExecute
//
// This class collects the incoming source messages and processes them
// once a complete transaction has been received.
//

public class BufferExecute {
    private final static Logger logger = LogManager.getLogger(BufferExecute.class);
    final static String CLASS = "BufferExecute.";
    /**
     * No trailing space or bracket, so both the create-table and the event extraction can find a
     * TransactionEnd element whatever follows its name.
     */
    final static String endTransactionEnd           = "<TransactionEnd";
    final static String endTransactionPart          = "</TransactionPart>";
    final static String startTransactionPart        = "<TransactionPart ";
    final static String startEvent                  = "<Event ";
    final static String endEvent                    = "</Event>";
    final static String strTransactionEnd           = "<TransactionEnd RowCount='1' Version='0.0'/>";
    /**
     * Added to the index of a closing tag to cut just past it, so each piece keeps its own closing
     * tag.
     */
    final static int etpLength = endTransactionPart.length();
    /**
     * The accumulated text of the current transaction. Null means empty. It is cleared after a
     * complete XML pass, by errorInMessage, and by resetMessage on the Adabas path.
     */
    String message = null;
    String previousMessage = null;
    WSInvoker ws = null;
    PerformanceInfo perf = null;
    int iMsgcnt = 0;
    /**
     * The message being executed, set at the start of execute and cleared before it returns.
     * processXMLDataPhase5 attaches the C5INIT reply bytes to it.
     */
    SourceMessage sourceMsg = null;
    /**
     * Starts true and is never reassigned here, so the debug text in processEabData and
     * processXMLDataPhase5 is built on every call and then filtered by the logger level.
     */
    boolean bDebug = true;
    private XMLWebDavUtility webdav                 = null;
    private EngineCommonConfig engineConfig         = null;
    private EngineMetricsConfig eMetrics            = null;
    private WebdavResourceConfig webdavCfg          = null;
    /**
     * The create-table requests of the document being sent. processXMLDataPhase4 consumes them
     * from the front.
     */
    private ArrayList<String> vTables               = null;
    /**
     * The per-file event requests of the document being sent. They are consumed after vTables.
     */
    private ArrayList<String> vEvents               = null;
    /**
     * Stays null unless the configuration turns on the splitter thread. processXMLDataPhase1
     * checks it before asking for a split.
     */
    private BufferExecuteSplitter splitter          = null;
    private BufferExecuteLoader oBufferExecuteLoader = null;
    /**
     * Scratch list of TransactionPart documents filled by processXMLDataPhase2. execute clears it
     * on every return path except the error exit.
     */
    private ArrayList<String> oList = new ArrayList<String>();
    private AdaAccess adaAccess                     = null;
    /**
     * Holds each executed message of the transaction in progress, including retried and empty
     * ones, until the transaction completes and the list is handed to the OpMsg.
     */
    private ArrayList<SourceMessage> sourceMessageList = new ArrayList<SourceMessage>();
	
    public class InitialStateTime {
    	public String start;
    	public String end;
    	public String fileName;
    }

    /**
     * Create the buffer with its WebDAV utility, optional splitter and SOAP invoker
     */
    public BufferExecute(PerformanceInfo perfInfo, EngineCommonConfig config, EngineMetricsConfig metrics, WebdavResourceConfig webdavConfig) {
        perf        = perfInfo;
        engineConfig = config;
        eMetrics    = metrics;
        webdavCfg   = webdavConfig;
        try {
            // If building the WebDAV utility or the splitter throws, the error is only logged, and
            // ws and any later fields stay null.
            webdav = new XMLWebDavUtility(webdavCfg);
            // see if we will use a second thread to split out the tables & events
            boolean useSpliter = new Boolean(engineConfig.getXmlSplitterThread()).booleanValue();
            if (useSpliter) {
                splitter = new BufferExecuteSplitter(this, eMetrics);
            }
            // get our instance of SOAP sender
            ws = new WSInvoker();
        } catch (Exception ex) {
            logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
        }
        // Built outside the try, so the loader exists even when the try failed. In that case it
        // receives a null webdav.
        oBufferExecuteLoader = new BufferExecuteLoader(webdav);
    }
    
    /**
     * append the SourceMessage to the buffer for future work
     */
    public void append(SourceMessage smsg) {
        // Don't update the buffer for a message that is being retried
        if (smsg.getDbRetry() == true) {
            return;
        }
        // The buffer takes only the text form of the message. Binary content is carried by the
        // message object itself.
        String s = smsg.getMessage();
        // Make sure that we have data to work with
        if (s == null || s.length() == 0) {
            return;
        }
        // The first chunk starts the buffer and later chunks are concatenated in arrival order.
        // This lets one transaction span several messages.
        if (message == null) {
            message = new String(s);
        } else {
            message = message.concat(s);
        }
    } // append()
    
    /**
     * check for a complete XML document to process 
     */
    public boolean isEndOfTransaction(SourceMessage smsg) {
        // Only text XML messages that have no end-of-transaction flag are inspected. A flagged,
        // binary or ADA message counts as complete at once.
        boolean bResult = false;
        if (smsg.getEndTransaction() == false && smsg instanceof SourceMessageBinary == false && smsg.isMsgADA() == false) {
            // Only the last TransactionEnd matters, and a closing TransactionPart tag must come
            // after it. For example "...<TransactionEnd RowCount='1'/></TransactionPart>" gives
            // true, but the same text without the closing tag gives false, and the caller waits
            // for more chunks.
            int i = message.lastIndexOf("<TransactionEnd ");
            if (i != -1) {
                i = message.indexOf(endTransactionPart, i);
                if (i != -1) {
                    bResult = true;
                }
            }
        } else {
            bResult = true;
        }
        return bResult;
    }
    
    /*
     * check if we have any message to process
     */
    public boolean hasMessage() {
        boolean bResult = false;
        // The buffer must hold more than three characters. A three-character buffer such as "abc"
        // counts as having no message.
        if (message != null && message.length() > 3) {
            bResult = true;
        }
        return bResult;
    }
    
    /**
     * Save the message and start the processing path once the current message is complete
     */
    public OpMsg execute(SourceMessage smsg) {
        OpMsg opMsg = new OpMsg();
        // Kept in a field so that processXMLDataPhase5 can reach it for the C5INIT reply without a
        // parameter.
        sourceMsg = smsg;
        
        /* check if we need to update the buffer or not for Text/XML */
        append(smsg);
        // Added after append, so a retried or empty message still joins the list even though its
        // text is not buffered.
        sourceMessageList.add(smsg);
        
        /* Binary messages do not need the text buffer */
        if (smsg.IsMsgEAB() || smsg.isMsgADA() || smsg instanceof SourceMessageBinary || (smsg != null && hasMessage())) {
        	// Continue to work on our message
        } else {
            // something bad and we need to quit
            errorInMessage(opMsg);
            // A text message with nothing usable in the buffer is logged and the OpMsg is marked
            // commit and stop without retry. sourceMsg and the message list are not cleared on
            // this path.
            return opMsg;
        }

        opMsg.setSourceName(smsg.getSourceName());
        opMsg.setTargetName(smsg.getTargetName());

        /*
         * Is this the end of a current XML transaction
         */
        boolean bHasNext = smsg.hasNextMessage();
        // Processing waits while the source reports more messages, or while the buffered text
        // lacks a closed TransactionEnd.
        if (bHasNext == false && isEndOfTransaction(smsg)) {
            // This should be good to process
        } else {
            // there is more, wait for the rest of the transaction
            opMsg.setCommit(false);
            opMsg.setStop(false);
            oList.clear();
            sourceMsg = null;
            return opMsg;
        }
        // The whole transaction's messages go to the caller, and the list is then emptied for the
        // next transaction.
        opMsg.setSourceMessage(sourceMessageList);
        sourceMessageList.clear();
        
        // The branch order matters. EAB is tested first, then ADA or Adabas-bound binary, then
        // other binary, then text for an Adabas target, and plain XML last. In the next condition
        // && binds tighter than ||, so it reads as (ADA and not binary) or (Adabas target and
        // binary).
        if (smsg.IsMsgEAB()) {
            //
            //  EAB binary message
            //
            processEabData(opMsg, smsg);
        } else if (smsg.isMsgADA() && !(smsg instanceof SourceMessageBinary) || isAdabasTarget(smsg.getTargetName()) && (smsg instanceof SourceMessageBinary)) {
            //
            //  ADA commands, or a binary message for an Adabas target
            //
            processAdabasData(opMsg, smsg);
            // Clear the buffer since we are doing nothing with it
            resetMessage();
        } else if (smsg instanceof SourceMessageBinary) {
            //
            //  Binary Messages
            //
            SourceMessageBinary msgBinary = (SourceMessageBinary)smsg;
            try {
                // The loader is looked up from the binary message, processes its record list, and
                // the list is cleared afterwards. If processData throws, the list is not cleared,
                // decreaseSourceMessageCnt is skipped, and the OpMsg stops without retry or
                // commit.
                BinaryLoader binaryLoader = BinaryLoader.getObject(msgBinary);
                binaryLoader.incProcessCnt();
                binaryLoader.processData(msgBinary.getList());
                msgBinary.getList().clear();
                BinaryMain.decreaseSourceMessageCnt();
            } catch (Exception e) {
                e.printStackTrace();
                opMsg.setStop(true);
                opMsg.setRetry(false);
                opMsg.setCommit(false);
            }
        } else if (isAdabasTarget(smsg.getTargetName())) {
            // Text for an Adabas target that is not flagged as ADA is neither committed nor
            // stopped, and its buffer is left as it is.
            opMsg.setCommit(false);
            opMsg.setStop(false);
        } else {
            //  XML messages
            processXMLDataPhase1(opMsg);
        }
        
        // Shared cleanup for all dispatch branches, so the next call starts with no current
        // message and an empty part list.
        oList.clear();
        sourceMsg = null;
        return opMsg;
    }
    
    // isAdabasTarget
    public static boolean isAdabasTarget(String targetName) {
        // A name counts as an Adabas target only when the XTS Adabas factory has a configuration
        // for it. execute may make this lookup twice for one message.
        XtsAdabasResourceConfig xtsCfg = (XtsAdabasResourceConfig)XtsAdabasResourceFactory.getResource(targetName);
        if (xtsCfg == null) {
            return false;
        } else {
            return true;
        }
    }
    
    // processAdabasData
    private OpMsg processAdabasData(OpMsg mReturn, SourceMessage smsg) {
        // AdaAccess is created lazily, once per buffer, and only after the target has been
        // checked. A non-Adabas target only sets stop, leaving retry and commit as they were.
        if (adaAccess == null) {
            String targetName = mReturn.getTargetName();
            if (!isAdabasTarget(targetName)) {
                StringBuilder sb = new StringBuilder();
                sb.append(MessageManager.getMessage("Engine.Messages"));
                sb.append("Target type must be Adabas for binary message.").append(Define.newLine);
                logger.error(sb.toString());
                mReturn.setStop(true);
                return mReturn;
            }
            adaAccess = new AdaAccess();
        }
        try {
            // Return code 0 means success. The OpMsg then completes normally and the source
            // message is set to force a commit. Any other code, or an exception, stops without
            // retry or commit. execute ignores the returned object and relies on these changes to
            // mReturn.
            int rc = adaAccess.processBinaryData(smsg, mReturn);
            if (rc == 0) {
            	mReturn.setNormalCompletetion();
                smsg.setForceCommit(true);
                smsg.setTypeCommit();
            } else {
                mReturn.setStop(true);
                mReturn.setRetry(false);
                mReturn.setCommit(false);
            }
        } catch (Exception ex) {
            logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
            mReturn.setStop(true);
            mReturn.setRetry(false);
            mReturn.setCommit(false);
        }
        return mReturn;
    }
    
    // processEabData
    private OpMsg processEabData(OpMsg mReturn, SourceMessage smsg) {
        String targetName = mReturn.getTargetName();
        GenericResourceConfig genericCfg = (GenericResourceConfig)GenericResourceFactory.getResource(targetName);
        boolean isApamaTarget = false;

        if (genericCfg != null) {
            String targetClass = genericCfg.getTargetClass();
            // Only a generic target whose configured class name ends in ".Apama" accepts EAB data.
            // A missing configuration or class leaves isApamaTarget false.
            if (targetClass != null && targetClass.endsWith(".Apama")) {
                isApamaTarget = true;
            }
        }
        if (!isApamaTarget) {
            StringBuilder sb = new StringBuilder();
            sb.append(MessageManager.getMessage("Engine.Messages"));
            sb.append("Target type must be Apama for EAB message.").append(Define.newLine);
            logger.error(sb.toString());
            mReturn.setStop(true);
            return mReturn;
        }
        try {
            if (bDebug) {
                StringBuilder sb = new StringBuilder();
                sb.append("Debug: Send EAB data to Apama target <").append(targetName).append(">").append(Define.newLine);
                logger.debug(sb.toString());
            }
            // The EAB objects are only logged here. A null EAB object still reaches the commit
            // below.
            SourceEabMessage eabMessages = smsg.getEabObject();
            if (eabMessages != null) {
                int size = eabMessages.getSize();
                if (bDebug) {
                    logger.debug("Debug: size of Apama object(s): " +  size + Define.newLine);
                }
                //
                // Log each of the EAB objects
                //
                ArrayList<SourceEabMessage.EabInfo> alist = eabMessages.getArrayList();
                for (SourceEabMessage.EabInfo obj: alist) {
                    if (bDebug) {
                        logger.debug("Debug: object name: " + obj.name + Define.newLine);
                        logger.debug("Debug: object data: " + obj.data.toString() + Define.newLine);
                    }
                }
            }
            // EAB processing ends as a plain commit with no retry, no printout and no stop. Only
            // an exception thrown while logging, such as a null data field, sets stop.
            mReturn.setRetry(false);
            mReturn.setCommit(true);
            mReturn.setPrintOut(false);
            mReturn.setStop(false);
        } catch (Exception ex) {
            logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
            mReturn.setStop(true);
        }
        return mReturn;
    }
    
    /**
     *  Process the complete XML Document
     */
    private OpMsg processXMLDataPhase1(OpMsg mReturn) {
        OpMsg omReturn = mReturn;
        String[] aList = null;
        try {
            /*
            **		Increment Request Calls Count
            */
            eMetrics.incProcessRequestCalls();
            // processXMLDataPhase2 returns null only when it caught an exception. The OpMsg is
            // then returned unchanged and the buffer is kept. An empty array skips the loop and
            // clears the buffer.
            aList = processXMLDataPhase2(mReturn);
            
            if (aList == null) {
                return mReturn;
            }
            int iProcessed = 0;
            String xmldata = null;
            String sXMLSplit = null;
            BufferExecuteSplitResult rSplit = null;
            /*
            **		Increment Request Transactions Count
            */
            eMetrics.incProcessRequestTrans(aList.length);
            //
            //	Processing the multiple Documents in the list
            //
            for (int i = 0; i < aList.length; i++) {
                //
                //	Count the documents handled so far
                //
                iProcessed++;
                //
                //	Create preprocessing transaction part
                //
                xmldata = aList[i];
                //
                //	Set up the Threads
                //
                if (sXMLSplit != null) {
                    // Collects the split that was started for this document in the previous pass.
                    // sXMLSplit is non-null only if a split was requested.
                    rSplit = (BufferExecuteSplitResult)splitter.GetTheSplitMessage();
                }
                // Asks the splitter thread for the next document while this one is sent. With
                // three documents and a splitter, pass 0 splits document 0 here and asks for
                // document 1. Pass 1 collects document 1 and asks for document 2. Pass 2 collects
                // document 2 and asks for nothing, because iProcessed is 3. Without a splitter
                // every document goes through processXMLDataPhase3.
                if (iProcessed < aList.length && splitter != null) {
                    sXMLSplit = aList[iProcessed];
                    // Increment Position Values for the Splitter Call
                    eMetrics.incSplitterCallRequest();
                    splitter.SplitTheMessage(sXMLSplit);
                }
                //
                //	XML Capture (for debug)
                //
                captureXML(xmldata);
                //
                //	Generate Create Table
                //
                if (rSplit == null) {
                    rSplit = processXMLDataPhase3(xmldata);
                }
                // The split lists move into the shared fields that processXMLDataPhase4 consumes.
                // rSplit is reset so the next pass does not reuse them.
                vTables = rSplit.vSplitTables;
                vEvents = rSplit.vSplitEvents;
                rSplit = null;
                //
                //	Send the tables and events of this document
                //
                omReturn = processXMLDataPhase4(mReturn, xmldata);
                // On a stop the method returns at once and leaves message in place, so documents
                // of a failed transaction are not discarded here.
                if (omReturn.isStop() == true) {
                    if (previousMessage != null && previousMessage != message) {
                        StringBuilder sb = new StringBuilder();
                        sb.append(MessageManager.getMessage("Engine.Messages"));
                        sb.append(Define.newLine);
                        sb.append("Previous TransactionEnd Message: ").append(previousMessage).append(Define.newLine);
                        sb.append(Define.newLine);
                        sb.append("Current TransactionEnd Message: ").append(message).append(Define.newLine);
                        logger.error(sb.toString());
                    }
                    return omReturn;
                }
            } // for loop
            //
            //	Finished the call
            //
            message = null;
        } catch (Exception ex) {
            logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
            omReturn.setStop(true);
        }
        return omReturn;
    }
    
    /**
     * Separate out each TransactionPart and add the Source and Target
     * attributes
     */
    public String[] processXMLDataPhase2(OpMsg mReturn) {
        // Works on a local copy of the reference so that message itself keeps the full text.
        String tMessage = message;
        String[] aList = null;
        try {
            oList.clear();
            String sSourceName = mReturn.getSourceName();
            String sTargetName = mReturn.getTargetName();
            while (true) {
                // Each pass cuts the text up to and including the next closing TransactionPart
                // tag. Text after the last closing tag is dropped.
                int i = tMessage.indexOf(endTransactionPart);
                if (i == -1) {
                    tMessage = null;
                    break;
                }
                int iEtp = i + etpLength;
                String currentMessage = tMessage.substring(0, iEtp);
                StringBuilder newMessageBuffer = new StringBuilder(message.length());
                newMessageBuffer.append(startTransactionPart);
                // Add the Source and Target attributes
                newMessageBuffer.append("Source='");
                newMessageBuffer.append(sSourceName);
                newMessageBuffer.append("' ");
                newMessageBuffer.append("Target='");
                newMessageBuffer.append(sTargetName);
                newMessageBuffer.append("' ");
                // Assumes each piece begins with the 17-character "<TransactionPart " prefix,
                // because those characters are dropped and replaced with the rebuilt prefix. With
                // source S and target T, "<TransactionPart Id='1'>...</TransactionPart>" becomes
                // "<TransactionPart Source='S' Target='T' Id='1'>...</TransactionPart>".
                newMessageBuffer.append(currentMessage.substring(startTransactionPart.length()));
                //
                //	Keep only the parts that hold a TransactionEnd
                //
                int iTransEnd = currentMessage.indexOf(endTransactionEnd);
                // A part without a TransactionEnd element is left out of the result.
                if (iTransEnd != -1) {
                    oList.add(newMessageBuffer.toString());
                }
                tMessage = tMessage.substring(iEtp);
            } // while loop
            //
            //	Return the collected transaction parts
            //
            aList = new String[oList.size()];
            oList.toArray(aList);
        } catch (Exception ex) {
            // When an exception is thrown, for example a null buffer, this is logged and aList
            // stays null, which processXMLDataPhase1 treats as nothing to send.
            logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex)}));
        }
        return aList;
    }
    
    /**
     * Parse out the parts of one request.
     * This process will generate two ArrayLists (vSplitTables and vSplitEvents).
     */
    public BufferExecuteSplitResult processXMLDataPhase3(String xmldata) throws Exception {
        BufferExecuteSplitResult rSplit = new BufferExecuteSplitResult();
        //
        //	Generate Create Table
        //
        rSplit.vSplitTables = getCreateTables(xmldata);
        //
        //	Generate Events in File Order
        //
        rSplit.vSplitEvents = getEventsInOrder(xmldata, rSplit.vSplitTables.size());
        return rSplit;
    }

    /**
     * Send the create table calls and then the event calls; the whole document
     * is sent when there are neither.
     */
    public OpMsg processXMLDataPhase4(OpMsg mReturn, String xmldata) throws Exception {
        OpMsg omReturn = mReturn;
        //
        //	Make Create Table Calls
        //
        if (vTables.isEmpty() && vEvents.isEmpty()) {
            omReturn = processXMLDataPhase5(mReturn, xmldata);
            if (omReturn.isStop() == true) {
                return omReturn;
            }
        }
        // Create tables are sent in order before any event. Removing from the front consumes the
        // shared list, and sending stops at the first OpMsg marked stop, leaving the rest unsent.
        while (!vTables.isEmpty()) {
            String sTable = vTables.remove(0);
            omReturn = processXMLDataPhase5(mReturn, sTable);
            if (omReturn.isStop() == true) {
                return omReturn;
            }
        }
        //
        //	Make the Event Calls
        //
        while (!vEvents.isEmpty()) {
            String sEvent = vEvents.remove(0);
            omReturn = processXMLDataPhase5(mReturn, sEvent);
            if (omReturn.isStop() == true) {
                return omReturn;
            }
        }
        return omReturn;
    }

    /*
    //	Convert one XML request and send it to the loader or the SOAP invoker
    */
    public OpMsg processXMLDataPhase5(OpMsg mReturn, String xmldata) {
        OpMsg omReturn = mReturn;
        String noAlias = null;
        try {
            // A null result from the conversion means no schema matched. If the document holds an
            // event element with a File attribute, this is an error. Otherwise the document is
            // sent unconverted.
            String postMessage = webdav.webDavConvertSchema(xmldata);
            if (postMessage != null) {
                // Use This section to replace the standard schema alias to a common field attribute label
                noAlias = postMessage.replace("<Alias", "<Field");
                if (bDebug) {
                    StringBuilder sb9 = new StringBuilder();
                    sb9.append("Incoming Message: ").append(xmldata).append(Define.newLine);
                    sb9.append(Define.newLine);
                    sb9.append("Post Processed Message: ").append(noAlias).append(Define.newLine);
                    logger.debug(sb9.toString());
                }
            } else {
                if (xmldata.contains("><E File='")) {
                    // This exception is caught just below and only logged. noAlias stays null and
                    // the empty-data check that follows then stops the OpMsg with retry.
                    throw new Exception("ART1305E: Create table XML file " + webdav.getEFileName(xmldata) + " or related XSLT file does not exist");
                } else {
                    noAlias = xmldata;
                }
            }
        } catch (Exception ex0) {
            logger.error(MessageManager.getMessage("System.Stack", new Object[]{Define.stackTraceToString(ex0)}));
        }
        String sReturn = "SUCCESS";
        String sResult = null;
		
        try {
            // Any exception in this block, including an empty request, a missing invoker or a null
            // SOAP result, ends in a stop with retry and no commit. An explicit failure string
            // sets retry only for FAILRETRY.
            if (noAlias == null || noAlias.length() == 0) {
                Exception emptyOne = new Exception("NoAlias has empty data");
                throw emptyOne;
            }
		
            saveInitialStateInfo(noAlias); 
		
			//// Determine if we call the JDBC loader or go out to the SOAP world
			if (!oBufferExecuteLoader.useLoader(noAlias)) {
                // set the send time stamp
    			omReturn.lSendToSoapBefore = System.currentTimeMillis();
                omReturn.sThreadName = Thread.currentThread().getName();		
			 //// Send the message through the SOAP invoker
				sResult = ws.noSoapSend(noAlias);
                //// Set Ctime sendToSoapAfter
                omReturn.lSendToSoapAfter = System.currentTimeMillis();
			} else {			
				sResult = sReturn;  // "SUCCESS"			
			}
            // A C5INIT answer without a WebDAV utility is treated as a plain failure.
            if (sResult.equals("C5INIT") && webdav == null) {
                sResult = "FAIL";
            }			
            if (sResult.equals("C5INIT")) {
                if (logger.isDebugEnabled()) {
                    StringBuffer sb2 = new StringBuffer();
                    sb2.append("DEBUG: BufferExecute Handle C5 Init.").append(Define.newLine);
                    sb2.append("       XML message: ").append(noAlias).append(Define.newLine);
                    logger.debug(sb2.toString());
                }
                // The C5 initial-state reply is built from the converted request and set as the
                // reply bytes of the current source message. The OpMsg then commits without retry,
                // printout or stop.
                ReptorC5InitState isC5 = new ReptorC5InitState(noAlias);
                byte[] ba = isC5.getMessage();
                sourceMsg.setReplyMsg(ba);
                omReturn.setRetry(false);
                omReturn.setCommit(true);
                omReturn.setPrintOut(false);
                omReturn.setStop(false);
                return omReturn;
            }
            // Strips a trailing JDBC time from a success result, so that "SUCCESS:125" compares
            // equal to "SUCCESS".
            sResult = updateJDBCTime(omReturn, sResult);
            // Any result other than exactly "SUCCESS" puts the operator error text and the result
            // into the OpMsg, sets printout, stop and no commit, and sets retry only for
            // "FAILRETRY".
            if (sReturn.compareTo(sResult) != 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(MessageManager.getMessage("Engine.Operr")).append(" ");
				sb.append(sResult).append(Define.newLine).append(Define.newLine);
                sb.append(Define.newLine);
				sb.append(Define.newLine);
				omReturn.setMessage(sb.toString());
                omReturn.setPrintOut(true);
                omReturn.setCommit(false);
                omReturn.setStop(true);
                if (sResult.compareTo("FAILRETRY") == 0) {
                    omReturn.setRetry(true);
                    sResult = "FAIL";
                } else {
                    omReturn.setRetry(false);
                }
            } else {
                omReturn.setNormalCompletetion();
            }
        } catch (Exception ex) {
            omReturn.setMessage(MessageManager.getMessage("Engine.Opmsgerr") + xmldata);
            omReturn.setException(ex);
            omReturn.setPrintOut(true);
            omReturn.setRetry(true);
            omReturn.setCommit(false);
            omReturn.setStop(true);
        }
        return omReturn;
    }
	
	private void saveInitialStateInfo(String noAlias) {
			
			// The returned file name is not kept.
			webdav.getEFileName(noAlias);
			
	}
	
    private String updateJDBCTime(OpMsg omReturn, String sResult) {
        String returnMsg = sResult;
        
        // A result of the form "SUCCESS...:<time>" carries the JDBC time
        if (sResult.length() > "SUCCESS".length() + 1 && sResult.startsWith("SUCCESS")) {
            try {
                // The text after the first colon must parse as a long. "SUCCESS:125" stores 125 as
                // jdbcTime and returns "SUCCESS". "SUCCESS:abc" fails silently and is returned as
                // it is, so it counts as a failure.
                int i = sResult.indexOf(':');
                if (i != -1) {
                    String jdbcTimeString = sResult.substring(i + 1);
                    long jdbcTime = Long.parseLong(jdbcTimeString);
                    omReturn.jdbcTime = jdbcTime;
                    returnMsg = "SUCCESS";
                }
            } catch (Exception e) {
            }
        }
        return returnMsg;
    }

    /**
     * Pull out the CreateTable Calls
     */
    public ArrayList<String> getCreateTables(String xmldata) {
        int iStp = 0;
        int iEtp = 0;
        int iSev = 0;
        ArrayList<String> vCreateTable = new ArrayList<String>(2);
        // The opening tag of the first TransactionPart is reused as the header of every
        // create-table request. Without one, the list is empty.
        iStp = xmldata.indexOf(startTransactionPart, iStp);
        if (iStp < 0) return vCreateTable;
        iEtp = xmldata.indexOf(">", iStp);
        if (iEtp < 0) return vCreateTable;
        while (true) {
            // there will be multiple events
            iSev = xmldata.indexOf(startEvent, iSev + 1);
            if (iSev < 0) return vCreateTable;
            int iEev = xmldata.indexOf(endEvent, iSev);
            if (iEev < 0) return vCreateTable;
            StringBuilder sb = new StringBuilder(iEtp + 2048);
            sb.append(xmldata.substring(iStp, iEtp + 1));
            // Update with the event data
            sb.append(xmldata.substring(iSev, iEev + endEvent.length()));
            // Each create-table request is the header, one Event element, and the first
            // TransactionEnd after that event. For example "<TransactionPart Source='S'
            // Target='T'>", then "<Event ...>...</Event>", then "<TransactionEnd RowCount='1'/>",
            // then the closing tag.
            int iSte = xmldata.indexOf(endTransactionEnd, iEev);
            if (iSte < 0) {
                return vCreateTable;
            }
            int iEte = xmldata.indexOf("/>", iSte);
            if (iEte < 0) {
                // A TransactionEnd that is not self-closed ends the scan, keeping only the
                // requests built so far.
                break;
            }
            sb.append(xmldata.substring(iSte, iEte + 2));
            sb.append(endTransactionPart);
            String createTable = sb.toString();
            vCreateTable.add(createTable);
        } // while loop
        return vCreateTable;
    }

    /**
     * Pull out the Event Calls
     */
    public ArrayList<String> getEventsInOrder(String xmldata, int count) throws Exception {
        int iStp = 0;
        int iEtp = 0;
        ArrayList<String> vFileEvents = new ArrayList<String>(2);
        ArrayList<String> vFileNames = null;
        StringBuilder[] aFileEvents = null;
        //
        //	Initialize each file name related to this message
        //
        vFileNames = getEventFiles(xmldata);
        if (vFileNames.size() == 0) {
            return vFileEvents;
        }	
        int[] nEvents = new int[vFileNames.size()];
        aFileEvents = new StringBuilder[vFileNames.size()];
		
        for (int i = 0; i < vFileNames.size(); i++) {
            aFileEvents[i] = new StringBuilder(4096);
        }
        while(true) {
            //
            //	Grep the RowInformation
            //
            iStp = (xmldata.indexOf(startTransactionPart, iStp + iEtp));
            iEtp = (xmldata.indexOf(">", iStp));
            //
            //	Parameter trap
            //
            if (iStp < 0 || iEtp < 0){
                break;
            }

            String sTransactionPart = xmldata.substring(iStp, iEtp + 1);
            //
            //	Start each file's request with the Transaction Part
            //
            int iSev = iEtp;
            for (int i = 0; i < vFileNames.size(); i++) {
                // Every file's builder starts with the same TransactionPart header, even if that
                // file has no events in the part.
                aFileEvents[i].append(sTransactionPart);
            }
            while (true) {
                //
                //	Grep the next event
                //
                iSev = xmldata.indexOf("<E ", iSev + 1);
                int iEev = xmldata.indexOf("</E>", iSev);
                if (iSev < 0 ||iEev < 0) {
                    break;
                }
                //
                //	Make sure we are still in the same Transaction Part
                //
                int itStp = xmldata.indexOf(startTransactionPart, iStp + iEtp);
                int itEtp = xmldata.indexOf(">", itStp);
                if (itStp > 0 && itEtp > 0 && itStp < iSev) {
                    break;
                }
                //
                //	Pull the File Attribute Name
                //
                int isFil = xmldata.indexOf("File='", iSev);
                int ieFil = xmldata.indexOf("'", isFil + 6);
                // The name is cut from the same offsets as in getEventFiles, so both methods
                // produce names of the same form for the lookup below.
                String fName = xmldata.substring(isFil + 5, ieFil);
                int fileIndex = vFileNames.indexOf(fName);
                if (fileIndex < 0) {
                    throw new Exception("Unable to Locate File: " + fName);
                }
                //
                //	Extract the event and append it
                //
                String sEvent = xmldata.substring(iSev, iEev + 4);
                aFileEvents[fileIndex].append(sEvent);
                nEvents[fileIndex] = nEvents[fileIndex] + 1;
                //
                //	Determine if we have any more events
                //
                int itemp1 = xmldata.indexOf("<E ", iEev);
                int itemp2 = xmldata.indexOf(endTransactionEnd, iEev);
                //
                //	Finished with the last element
                //
                if (itemp1 < 0 && itemp2 < 0) {
                    break;
                }
                //
                //	More elements before the TransactionEnd
                //
                if (itemp1 >= 0 && itemp1 <= itemp2) {
                    continue;
                }
                //
                //	Grep the RowCount
                //
                int iSte = xmldata.indexOf(endTransactionEnd, iEev);
                int iEte = xmldata.indexOf("/>", iSte);
                // When create tables exist, the closing "/>" is cut off and Committed2='y' is
                // added. "<TransactionEnd RowCount='1'/>" becomes "<TransactionEnd RowCount='1'
                // Committed2='y' />". Without create tables the element is copied as it is.
                if (count > 0) {
                    String sTransactionEnd = xmldata.substring(iSte, iEte);
                    // Only the builder of the file whose event came last receives the
                    // TransactionEnd.
                    aFileEvents[fileIndex].append(sTransactionEnd).append(" Committed2='y' ");
                    aFileEvents[fileIndex].append("/>");
                } else {
                    String sTransactionEnd = xmldata.substring(iSte, iEte + 2);
                    aFileEvents[fileIndex].append(sTransactionEnd);
                }
                for (int i = 0; i < vFileNames.size(); i++) {
                    aFileEvents[i].append(endTransactionPart);
                }
                //
                //	Add each request into the return stack
                //
                for (int i = 0; i < vFileNames.size(); i++) {
                    if (i == fileIndex) {
                        continue;
                    }
                    if (nEvents[i] > 0) {
                        vFileEvents.add(aFileEvents[i].toString());
                    }
                    // Reset builders start empty, with no TransactionPart header, until the outer
                    // loop adds the next header.
                    aFileEvents[i] = new StringBuilder();
                    nEvents[i] = 0;
                }
                if (nEvents[fileIndex] > 0) {
                    vFileEvents.add(aFileEvents[fileIndex].toString());
                }
                aFileEvents[fileIndex] = new StringBuilder(4096);
                nEvents[fileIndex] = 0;
            }
        }
        // Groups still holding events when the scan ends are closed and emitted, in file-name
        // order.
        for (int i = 0; i < vFileNames.size(); i++) {
            String sTemp = aFileEvents[i].toString();
            if (sTemp.length() > 0 && nEvents[i] > 0) {
                aFileEvents[i].append(endTransactionPart);
                vFileEvents.add(aFileEvents[i].toString());
                aFileEvents[i] = new StringBuilder(4096);
                nEvents[i] = 0;
            }
        }
        return vFileEvents;
    }

    /**
     * Pull all the Individual File Names from the xml document
     */
    public ArrayList<String> getEventFiles(String xmldata) {
        int iStp = 0;
        int iEtp = 0;
        int iSev = 0;
        ArrayList<String> vFileNames = new ArrayList<String>(2);
        String lastfile = null;
        iStp = xmldata.indexOf(startTransactionPart, iStp);
        iEtp = xmldata.indexOf(">", iStp);
        //
        //	Parameter trap
        //
        if (iStp < 0 || iEtp < 0) return vFileNames;

        while (true) {
            //
            //	then get the file names
            //
            iSev = xmldata.indexOf("<E ", iSev + 1);
            int iEev = xmldata.indexOf("</E>", iSev);
            //
            //	Finished
            //
            if (iSev < 0 || iEev < 0) {
                break;
            }
            //
            //	Pull the File Attribute Name
            //
            int isFil = xmldata.indexOf("File='", iSev);
            int ieFil = xmldata.indexOf("'", isFil + 6);
            String fileName = xmldata.substring(isFil + 5, ieFil);
            // Skipping a name equal to the previous one avoids the list scan for runs of events on
            // the same file. The list keeps each name once, in order of first appearance.
            if (!fileName.equals(lastfile)) {
                if (!vFileNames.contains(fileName)) {
                    vFileNames.add(fileName);
                }
            }
            lastfile = fileName;
        }
        return vFileNames;
    }

    /**
     * Retrieve the buffer's XML tagged string
     */
    public String getMessage() {
        return message;
    }

    /**
     * Reset the buffer's message to null
     */
    public void resetMessage() {
        message = null;
    }

    /**
     * Generate an XML file and write to a output directory
     */
    public void captureXML(String xml) {
        String outDir = engineConfig.getXmlCaptureDir();
        // Capture runs only when a directory is configured and the capture flag parses as true.
        if (outDir == null || (new Boolean(engineConfig.getXmlCapture())).booleanValue() == false) {
            return; // Don't need to do anything
        }
        String filename = "";
        try {
            // The file name carries the local time down to the millisecond, written with four
            // digits because of "SSSS", for example CXML-<date-time>-0042.xml.
            String DATE_FORMAT = "yyyy-MM-dd-HH-mm-ss-SSSS";
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
            Calendar c1 = Calendar.getInstance(); // today
            String f = sdf.format(c1.getTime());
            filename = outDir + Define.fileSep + "CXML-" + f + ".xml";
            FileOutputStream fout = new FileOutputStream(filename);
            try {
                OutputStreamWriter outs = new OutputStreamWriter(fout, "utf8");
                outs.write(xml);
                outs.close();
            } finally {
                fout.close();
            }
            // Counted only after the file was written. A write failure is logged with the file
            // name and is not passed on, so sending continues.
            eMetrics.incXmlCaptureFiles();
        } catch (Exception ex) {
            logger.error(MessageManager.getMessage("Engine.XMLcapture", new Object[]{filename}));
        }
    }

    /*
     * Shut down the splitter thread, if one is used.
     */
    public void shutdownSplitter() {
        // Without a splitter thread there is nothing to shut down.
        if (splitter == null) return;
        splitter.shutdownSplitter();
    }
    
    /**
     * Log the unprocessed buffer and stop processing
     */
    public void errorInMessage(OpMsg opMsg) {
        // The unprocessed buffer is logged with its length and then discarded, so the next
        // transaction starts with an empty buffer.
        if (message != null && message.length() > 0) {
            logger.error(MessageManager.getMessage("Engine.Unprocessed",
                            new Object[]{Integer.valueOf(message.length()), message}));
            message = null;
        }
        // The OpMsg ends as commit with stop and no retry.
        opMsg.setCommit(true);
        opMsg.setRetry(false);
        opMsg.setStop(true);
    } // errorInMessage()
    
    /**
     * Processing results from the split of messages
     */
    class BufferExecuteSplitResult {
        /**
         * Filled either by processXMLDataPhase3 or by the splitter thread. processXMLDataPhase1
         * moves both lists into vTables and vEvents.
         */
        public ArrayList<String> vSplitTables = null;
        public ArrayList<String> vSplitEvents = null;
    }
}
