/*
 * Turns an array of Table rows into one "update" message string per table for a JMS target, and
 * bumps that target's JMS metrics as it goes. The public entry advances the current transaction id
 * and copies composite keys into the subtables when the first table has them. It then hands off to
 * getJMSUpdateRequest, which loops over the tables and calls getJMSUpdateCore for each one. At
 * each level, errors are logged with their cause and stack and then rethrown.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.config.BaseMetricsConfig;
import com.zallador.ada.reptor.config.JMSMetricsConfig;
import com.zallador.ada.reptor.config.JMSResourceConfig;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ReptorJMSDataUpdate {

    private static final Logger logger = LogManager.getLogger(ReptorJMSDataPopulate.class);

    /**
     * Same as the five-argument form with populate set to false, so the metrics count these
     * messages as updates rather than inserts.
     */
    public static String[] getJMSUpdate( Table [] tbls, JMSResourceConfig $jmsConfig, boolean dbUpdateToInsert, boolean resend) throws Exception {
        return getJMSUpdate(tbls, $jmsConfig, dbUpdateToInsert, resend, false);
    }

    public static String[] getJMSUpdate( Table [] tbls, JMSResourceConfig $jmsConfig, boolean dbUpdateToInsert, boolean resend, boolean populate) throws Exception {

        // The transaction id is advanced here and then advanced once more in getJMSUpdateRequest,
        // because the list passed on is null.
        Define.setCurrentTransactionId(Define.IncArtTransactionId());
        try {
            // Only tbls[0] is checked, so an empty array throws here before any message is built.
            if (tbls[0].hasCompositeKeys()) {
                ReptorJMSDataCreate.copyCompositeKeysToSubtables(tbls);
            }
            return getJMSUpdateRequest(null, tbls, $jmsConfig, dbUpdateToInsert, resend, populate);
        } catch (Exception ex) {
            logger.error(MessageManager.getMessage("System.Cause", new Object[]{ex.getMessage()}));
            logger.error(MessageManager.getMessage("System.Stack",new Object[]{Define.stackTraceToString(ex)}));
            throw ex;
        }
    }

    /**
     * Appends one message per table, in array order, to list, creating the list when it is null,
     * and returns the whole list as an array. Any entries already in a passed list come first; for
     * example, three tables and a null list give a three-element array.
     */
    private static String[] getJMSUpdateRequest( ArrayList<String> list, Table [] tbls, JMSResourceConfig $jmsConfig, boolean dbUpdateToInsert, boolean resend, boolean populate) throws Exception {
        if (list == null) {
            list = new ArrayList<String>();
            Define.setCurrentTransactionId(Define.IncArtTransactionId());
        }

        int index;
        Table table;
        StringBuilder sb = null;

        try {
            for (index = 0; index < tbls.length; index++) {
                table = tbls[index];
                // A fresh builder for each table keeps one table's fields out of the next table's
                // message.
                sb = new StringBuilder(); //Reset values
                sb = getJMSUpdateCore(sb, table, $jmsConfig, dbUpdateToInsert, resend, populate);
                list.add(sb.toString());
            }
            String [] cmds = new String[list.size()];
            list.toArray(cmds);

            return cmds;
        } catch (Exception ex) {
            logger.error(MessageManager.getMessage("System.Cause", new Object[]{ex.getMessage()}));
            logger.error(MessageManager.getMessage("System.Stack",new Object[]{Define.stackTraceToString(ex)}));
            throw ex;
        }
    }

    /**
     * Builds a single message. The metrics registered under "/target/" plus the config description
     * are bumped as an insert when populating and as an update otherwise. Each column then becomes
     * a field element with its name and its getAi value, in column order. A null config skips the
     * metrics but is still passed to the JMSMessage constructor.
     */
    private static StringBuilder getJMSUpdateCore(StringBuilder sb, Table tbl, JMSResourceConfig $jmsConfig, boolean dbUpdateToInsert, boolean resend, boolean populate) throws Exception {
        String table = tbl.getName();
        Column [] cols = tbl.getColumns();
        String methodName = null;
        if ($jmsConfig != null) {
            JMSMetricsConfig jmsMetrics = null;
            jmsMetrics = (JMSMetricsConfig) BaseMetricsConfig.getMetricsByName("/target/" + $jmsConfig.getDescription());
            if (jmsMetrics != null ) {
                if (populate) {
                    jmsMetrics.incJMSNumInserts();
                } else {
                    jmsMetrics.incJMSNumUpdates();
                }
            }
        }

        if (dbUpdateToInsert) {
            methodName = "update";
        } else {
            methodName = "update";
        }
        // The committed value is read from the table's transaction end, so tbl must carry a
        // transaction part that has an end.
        JMSMessage message = new JMSMessage(methodName, resend, table, tbl.getTransactionPart().getTransactionEnd().getCommitted(), $jmsConfig);

        message.append("<fields>");
        for ( int i = 0; i < cols.length; i++ ) {
            String name =  cols[i].getName();
            String v =  cols[i].getAi();

            message.append("<field name=\"");
            message.append(name).append("\" value=\"");
            // The value goes through appendValue, while the name is appended directly.
            message.appendValue(v);
            message.append("\" />");
        }
        message.append("</fields>");
        // appendEnd closes the message after the fields, and getMessage then returns its builder
        // to the caller.
        message.appendEnd();

        return message.getMessage();
    }

}
