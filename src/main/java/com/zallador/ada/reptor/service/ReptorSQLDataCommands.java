/*
 * Wraps one background worker that builds SQL commands and is shared by all instances through
 * static fields. The first constructor call creates and starts the worker's thread. Callers hand a
 * ReptorSQLData, a transaction part and its events to commandCreationStart, then collect the built
 * command arrays with commandCreationWait. Exceptions from either call are logged rather than
 * thrown.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.jaxb.Event;
import com.zallador.ada.reptor.jaxb.TransactionPart;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReptorSQLDataCommands {
    
    private static final Logger logger = LogManager.getLogger(ReptorSQLDataCommands.class);
    
    static final String CLASS = "ReptorSQLDataCommands.";

    public static final boolean bUseCmdThread = false;
    /**
     * The single worker and its thread, created once and shared by every instance.
     */
    static ReptorSQLDataCommandsThread cThread = null;
    static Thread jThread = null;

    /**
     * Constructor creates, once, the thread that will be used to generate sql commands on.
     */
    public ReptorSQLDataCommands() {
        if (cThread == null) {
            cThread = new ReptorSQLDataCommandsThread();
            jThread = new Thread(cThread);
            jThread.setName("ART251-Commands");
            jThread.start();
        }
    }

    /**
     * Passes the request to the shared worker; an exception is logged and the method returns
     * normally.
     */
    public void commandCreationStart(ReptorSQLData $sqldata,TransactionPart $trans,Event [] $events) {
        try {
            cThread.commandCreationStart($sqldata,$trans,$events);
        } catch(Exception ex) {
            logger.error(MessageManager.getMessage("System.Stack",new Object[]{Define.stackTraceToString(ex)}));
        }
    }

    /**
     * Collects the command arrays the worker built for the started request; if the wait throws,
     * the exception is logged and null is returned.
     */
    public ArrayList<String []> commandCreationWait() {
        ArrayList<String[]> result = null;
        try {
            result = cThread.commandCreationWait();
        } catch(Exception ex) {
            logger.error(MessageManager.getMessage("System.Stack",new Object[]{Define.stackTraceToString(ex)}));
        }
        return result;
    }
}
