/*
 * Sends prepared message strings to a JMS destination and handles control records whose op is
 * INIT, DROP or REFR. The constructor registers this object on the shared ReptorSQLData and
 * creates its own PerformanceInfo. Every send goes through getJMSInvoker, which looks up a
 * JMSInvoker in a static map shared by all instances, keyed by connection settings read from
 * sqlData; closeConnections closes every cached invoker. executeStatement checks the invoker's
 * error message first, then sends each string in order, records the outcome in a ReptorDBResult
 * and passes the count and elapsed time to perf. executeC5 turns a DROP record into a drop request
 * that it sends through executeStatement.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.jaxb.C5;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.sqlclt.PerformanceInfo;
import com.zallador.ada.reptor.util.Define;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.jms.JMSException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * JMS INTERFACE MODULE
 *
 * This class sends the generated messages to the JMS target.
 *
 */
public class ReptorJMS {

    private static final Logger logger = LogManager.getLogger(ReptorJMS.class);

    // Performance-Infos
    private PerformanceInfo perf       = null;
    /**
     * Shared configuration whose JMS connection fields build the invoker key and whose flags steer
     * table-name conversion and drop prefixing.
     */
    private ReptorSQLData sqlData      = null;
    /**
     * Set only by isJmsServiceOK; the send paths call getJMSInvoker again instead of reading this
     * field.
     */
    private JMSInvoker jmsInvoker      = null; 
    /**
     * Static, so every ReptorJMS in the process shares one cache; getInvokerMap creates it on
     * first use.
     */
    private static HashMap<String, JMSInvoker> invokerMap = null;

    /**
     * Constructor
     */
    public ReptorJMS(ReptorSQLData sqlData) {
        this.sqlData = sqlData;
        // Back-reference so code holding the ReptorSQLData can reach this sender.
        sqlData.sqlJMS = this;
        perf = new PerformanceInfo();
    }

    /**
     * Is the JMS service up and running?
     * 
     * @return true|false
     */
    public boolean isJmsServiceOK () {
        boolean bReturn = true;

        // The invoker is created on first use; any non-null error message, even an empty one,
        // makes the service count as down.
        jmsInvoker = getJMSInvoker( sqlData );
        if ( jmsInvoker.getErrorMessage() != null ) {
            bReturn = false;
            logger.error( jmsInvoker.getErrorMessage() );
        }

        return bReturn;
    }

    /**
     * Add the counts for all of the possibly multiple commands.
     *
     * @param stmts
     * @return counts of statements in list
     */
    private int countStatements(String[][] stmts) {
        // Example: {{"a","#"},{"b"}} gives 2, because the "#" marker is skipped; a null row adds
        // nothing.
        int len = 0;
        String[] sqls = null;

        if (stmts != null) {
            for (int i = 0; i < stmts.length; i++) {
                sqls = stmts[i];
                if (sqls != null) {
                    for (int j = 0; j < sqls.length; j++) {
                        // A simple marker for ET may be used ("#").
                        // If so, we should not count it.
                        if (sqls[j].compareTo("#") != 0) {
                            len++;
                        }
                    }
                }
            }
        }
        return len;
    }

    /**
     * Send ET, if commit information is configured.
     *
     * @param commitString
     */
    public void sendJMS_ET(String commitString) throws Exception {
        // Only the exact strings "true" or "2" enable the ET message; any other value sends
        // nothing.
        if ( ( sqlData.jmsConfig.getCommitInformation().equals("true") ) ||
             ( sqlData.jmsConfig.getCommitInformation().equals("2")  )      ) {
            JMSMessage message;
            // The ET message has no table name, is never marked as resent, and carries
            // commitString as its commit value.
            message = new JMSMessage("ET", false, null, commitString , sqlData.jmsConfig );
            // The closing end element must be appended before the text is taken, or the message is
            // left open.
            String s = message.appendEnd().toString();

            if (logger.isDebugEnabled()) {
                logger.debug("ReptorJMS: Calling jmsSend() ...");
                logger.debug(s);
            }

            // The string jmsSend returns is ignored here, unlike in executeStatement.
            getJMSInvoker( sqlData ).jmsSend(s);
        }
    }

    /**
     * Send all passed statements to the JMS target.
     *
     * @param stmts
     * @return DB Result Object
     */
    public ReptorDBResult executeStatement( String[][] stmts, boolean batch, int batch_cnt) throws Exception {

        // If the service check fails, this result goes back with no message set and nothing is
        // sent.
        ReptorDBResult rs = new ReptorDBResult();
        String s = null;

        long time_0 = System.currentTimeMillis();

        // When the check fails, no timing is recorded either, because the try/finally is inside
        // this branch.
        if ( isJmsServiceOK() ) {

            // Remember timestamp of first command.
            perf.setLastRecordDate(time_0);

            try {

                if (stmts != null) {

                    // Flush statements
                    for (int i = 0; i < stmts.length; i++) {

                        s    = null;
                        for (int j = 0; j < stmts[i].length; j++) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("ReptorJMS: Calling jmsSend() ...");
                                logger.debug(stmts[i][j]);
                            }
                            // Each string is sent on its own; a returned "true" means success and
                            // any other text is an error.
                            s = getJMSInvoker( sqlData ).jmsSend( stmts[i][j] );

                            // rs keeps only the outcome of the last string sent, so ["x","y"]
                            // where x returns an error and y returns "true" ends as SUCCESS.
                            if (s.equals("true")) {
                                // Indicating SUCCESS
                                rs.setMsg("SUCCESS");
                            } else {
                                // We have an error
                                rs.setMsg(s);
                            }
                        }
                    }

                }

            } catch (Exception ex) {
                // The exception is rethrown unchanged, and the finally block still records the
                // timing.
                throw ex;
            } finally {
                long time_1 = System.currentTimeMillis();
                // Counts every non-"#" entry passed in, even if an exception stopped the loop
                // early; "#" entries are still sent but not counted.
                int nSQL = countStatements(stmts);
                perf.gotTransaction(nSQL, time_0, time_1);

                if (logger.isDebugEnabled()) {
                    StringBuilder sb = new StringBuilder();
                    sb.append(Define.newLine);
                    sb.append("STATS: JMS Commands: ").append(nSQL);
                    sb.append(", Time: ").append(time_1 - time_0);

                    sb.append(Define.newLine);
                    logger.debug(sb.toString());
                }
            }
        }
        return rs;
    }

    /**
     * Process C5 control messages (INIT, DROP, REFR).
     *
     * @param stmt_list
     * @return DB Result Object
     */
    public ReptorDBResult executeC5(ArrayList<C5> stmt_list) throws Exception {

        ReptorDBResult rs = new ReptorDBResult();
        StringBuilder c5_msg = null;

        int stmt_list_len = stmt_list.size();
        // SUCCESS is the default, so an empty list, or a list without INIT, returns it.
        rs.setMsg("SUCCESS");

        if (stmt_list_len <= 0) {
            return rs;
        }

        C5[] stmt_buffer = new C5[stmt_list_len];
        stmt_list.toArray(stmt_buffer);

        for (int i = 0; i < stmt_list_len; i++) {

            c5_msg = new StringBuilder();

            String op = stmt_buffer[i].getOp();
            String sub_dbid = stmt_buffer[i].getDBID();
            String fnr = stmt_buffer[i].getFNR();
            String isn = stmt_buffer[i].getState();
            String sub = stmt_buffer[i].getSub();
            String file = stmt_buffer[i].getFile();
            String value = stmt_buffer[i].getValue();

            c5_msg.append("Op = ").append(op);
            c5_msg.append(", DBID = ").append(sub_dbid);
            c5_msg.append(", FNR = ").append(fnr);
            // The ISN label shows the value from getState().
            c5_msg.append(", ISN = ").append(isn);
            c5_msg.append(", Sub = ").append(sub);
            c5_msg.append(", File = ").append(file);

            // Conversion happens after c5_msg is built, so the log shows the raw names while the
            // drop request uses the converted ones.
            sub  = Table.lowercaseHyphenIfNeedAndSlash( sqlData.bHyphenConvert, sqlData.bLowerCase, sub );
            file = Table.lowercaseHyphenIfNeedAndSlash( sqlData.bHyphenConvert, sqlData.bLowerCase, file );            
            
            if ( (value != null) && (value.length() > 0) ) {
                c5_msg.append(", Value = ").append(value);
            }

            if (logger.isDebugEnabled()) {
                logger.debug(c5_msg.toString());
            }

            // Ops match exactly and are case-sensitive; "init" falls through to the unknown
            // branch.
            if (op.compareTo("INIT") == 0) {
                StringBuilder msg = new StringBuilder("Receiving INIT Message: ");
                msg.append(c5_msg);

                if (logger.isDebugEnabled()) {
                    logger.debug(msg.toString());
                }

                // Later records never reset this value, so a single INIT anywhere in the list
                // makes the whole call return C5INIT.
                rs.setMsg("C5INIT");

            } else if (op.compareTo("DROP") == 0) {
                StringBuilder msg = new StringBuilder("Receiving DROP Message: ");
                msg.append(c5_msg);

                if (logger.isDebugEnabled()) {
                    logger.debug(msg.toString());
                }

                String[] jdata = new String[1];
                
                StringBuilder sb = new StringBuilder();
                sb.append( "<drop><tablename>" );
                if (sqlData.isPrefixSubName()) {
                    // Sub_File
                    logger.debug("JMS Drop Request Prefixing on");
                    // Example: sub "emp" and file "addr" give
                    // <drop><tablename>emp_addr</tablename></drop> when prefixing is on, and
                    // <tablename>addr</tablename> when it is off.
                    sb.append(sub).append("_");
                } else {
                	logger.debug("JMS Drop Request Prefixing off");
                }

                sb.append(file);
                sb.append("</tablename></drop>");
                logger.debug("JMS Request: " + sb.toString() );
                
                jdata[0] = sb.toString();
                String[][] jserv = new String[1][ ];
                jserv[0] = jdata;
                // The returned result is discarded, so a failed drop send does not change rs; only
                // exceptions reach the caller.
                executeStatement( jserv, false, 0);

                if (logger.isDebugEnabled()) {
                    logger.debug("JMS Complete: " + sb.toString() );
                }
                                
            } else if (op.compareTo("REFR") == 0) {
                // Refresh messages are not supported.

                StringBuilder msg = new StringBuilder("Receiving REFR Message (Unsupported): ");
                msg.append(c5_msg);

                if (logger.isDebugEnabled()) {
                    logger.debug(msg.toString());
                }

            } else {

                // Unknown ops are reported at error level.
                if (logger.isErrorEnabled()) {
                    // Unknown ops are only logged, and the loop goes on with the next record.
                    logger.error(MessageManager.getMessage("Urbsmg.Rcvunknown"));
                }
            }
        }

        return rs;
    }
    
    /**
     * The key is the four connection strings joined with no separator; the context name goes to
     * the constructor but is not part of the key.
     */
    private JMSInvoker getJMSInvoker( ReptorSQLData sqlData ) {
        //recreate a unique identification string for the JMS Invoker
        String identifier = sqlData.jmsDestination + 
                            sqlData.jmsConnectionFactory +
                            sqlData.jmsProviderUrl +
                            sqlData.jmsFactoryInitial;
        
        JMSInvoker invoker = null;
        if ( getInvokerMap().containsKey( identifier ) ) {
            invoker = getInvokerMap().get( identifier );
        } else {
            //new JMS Invoker must be created
            invoker = new JMSInvoker( sqlData.jmsDestination, 
                                      sqlData.jmsConnectionFactory,
                                      sqlData.jmsProviderUrl,
                                      sqlData.jmsFactoryInitial,
                                      sqlData.jmsConfig.getCtxName() );
            
            // The invoker stays cached for every later call from any instance.
            getInvokerMap().put( identifier, invoker );
        }
        
        return invoker;
    }
    
    /**
     * Lazy creation; the first call allocates the map that all instances then share.
     */
    private static HashMap<String, JMSInvoker> getInvokerMap() {
        if ( invokerMap == null  ) {
            invokerMap = new HashMap<String, JMSInvoker>();
        }
        return invokerMap;
    }
    
    /**
     * Closes each cached invoker but leaves the entries in the map; if one closeConnection throws,
     * the remaining invokers are not reached.
     */
    public static void closeConnections() throws JMSException {
        if ( invokerMap != null  ) {
            Collection <JMSInvoker> c = invokerMap.values();
				Iterator<JMSInvoker> itr = c.iterator();

				while (itr.hasNext()) {
					itr.next().closeConnection();
				}
        }
    }

} // end ReptorJMS
