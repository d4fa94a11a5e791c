/*
 * Routes a batch of transaction parts to its targets and reports a single status string.
 * processData calls processDataMain, which first lets ReptorProcessFilter drop the batch. It then
 * works out target names from the explicit target, the subscription or the defaults, and resolves
 * each name to a database, web service, JMS or generic resource. For each target it takes a pooled
 * ReptorSQLData from the shared static table, or builds one, and runs the batch through it. After
 * a database failure it probes the database; a healthy database yields FailUp, which processData
 * answers with one full replay.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.common.ArtEvaluationExpiredException;
import com.zallador.ada.reptor.common.ArtException;
import com.zallador.ada.reptor.config.BaseMetricsConfig;
import com.zallador.ada.reptor.config.BaseResourceConfig;
import com.zallador.ada.reptor.config.ConfigDefinitions;
import com.zallador.ada.reptor.config.DatabaseMetricsConfig;
import com.zallador.ada.reptor.config.DatabaseResourceConfig;
import com.zallador.ada.reptor.config.DatabaseResourceFactory;
import com.zallador.ada.reptor.config.GenericResourceConfig;
import com.zallador.ada.reptor.config.GenericResourceFactory;
import com.zallador.ada.reptor.config.JMSResourceConfig;
import com.zallador.ada.reptor.config.JMSResourceFactory;
import com.zallador.ada.reptor.config.SubscriptionMetricsConfig;
import com.zallador.ada.reptor.config.SubscriptionResourceConfig;
import com.zallador.ada.reptor.config.SubscriptionResourceFactory;
import com.zallador.ada.reptor.config.WebServiceResourceConfig;
import com.zallador.ada.reptor.config.WebServiceResourceFactory;
import com.zallador.ada.reptor.jaxb.TransactionPart;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.rdbms.DBSupportStatic;
import com.zallador.ada.reptor.rdbms.DbInfo;
import com.zallador.ada.reptor.sqlclt.ArtLicense;
import com.zallador.ada.reptor.util.Define;

import java.util.Hashtable;
import java.util.Vector;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Sends a transaction batch to every target found from the target name or the subscription, up
 * to the first one that does not succeed, reusing pooled ReptorSQLData per data source.
 */
public class ReptorProcess {
    private static final Logger logger = LogManager.getLogger(ReptorProcess.class);
    public static final String CLASS = "ReptorProcess.";
    /**
     * Internal status meaning the database still answers after a failure; processData replays on
     * it and never returns it.
     */
    public static final String sFailUp = "FailUp";
    /**
     * Size of the target-name array used when targets do not come from a subscription.
     */
    public static final int MAXSUB = 1;

    /**
     * Pool of idle ReptorSQLData instances keyed by data source name and shared by all instances;
     * processDataMain reads and changes it only while holding the table's own lock.
     */
    public static Hashtable<String, Vector<ReptorSQLData>> table = new Hashtable<String, Vector<ReptorSQLData>>();
    /**
     * Per-instance list of target names that processDataMain rebuilds on every call.
     */
    private String [] sDataSource = new String[MAXSUB];
    /**
     * Lock that makes looking up and creating a subscription metrics entry a single step.
     */
    private static Object oSyncSub = new Object();

    private static boolean debug_this = false;

    /**
     * With iRetries at 1, processDataMain runs at most twice: once, and once more only if the
     * first result is FailUp. A FailUp still left after the replay is reported as FAIL, while
     * other results such as SUCCESS or FAILRETRY pass through unchanged.
     */
    public String processData(TransactionPart[] transactions, PerfInfo perfInfo) throws Exception {
        String sReturn = "FAIL";
        int iRetries = 1;

        sReturn = processDataMain(transactions,perfInfo);
        while (sReturn.equals(sFailUp) && iRetries > 0) {
            logger.info(MessageManager.getMessage("Proces.Retry"));
            sReturn = processDataMain(transactions,perfInfo);
            iRetries--;
        }
        if (sReturn.equals(sFailUp)) {
            sReturn = "FAIL";
        }

        transactions = null;
        return sReturn;
    }

    /**
     * Returns SUCCESS when a filter consumes the batch; otherwise it returns the last target's
     * status, with FAIL turned into FAILRETRY or FailUp when a database config was involved. Only
     * transactions[0] supplies the subscription, source and target names.
     */
    private String processDataMain(TransactionPart[] transactions, PerfInfo perfInfo) throws Exception {
        String METHOD = "processData: ";
        String sReturn = "FAIL";
        ReptorSQLData sql = null;
        DatabaseResourceConfig dbCfg = null;
        JMSResourceConfig jmsCfg = null;
        GenericResourceConfig genericCfg = null;
        try {
            /* Filters Check */
            if (ReptorProcessFilter.checkFilters(transactions)) {
                return "SUCCESS";
            }
            String sub = transactions[0].getSub();
            // Kept apart from sub because sub is cleared below when a target is given, and the
            // metrics still need the original name.
            String sSubForMetrics = sub;   // save subscription for metrics
            SubscriptionResourceConfig sCfg = null;
            String sSourceName = transactions[0].getSource(); 
            String sTargetName = transactions[0].getTarget();

            if (sTargetName != null && sTargetName.length() == 0)
                sTargetName = null;
            if (debug_this && logger.isDebugEnabled()) logger.debug(CLASS + METHOD + " Subscription: " + sub + " Source Name: " + sSourceName + " Target Name: " + sTargetName);

            // An explicit target overrides the subscription: sub becomes null, so none of the
            // subscription's targets are used.
            if (sTargetName == null && sub != null && sub.length() > 0) { // Only if no target is given.
                sCfg = (SubscriptionResourceConfig) SubscriptionResourceFactory.getResource(sub);
            } else
                sub = null;
            // Reached when there is no target and either no subscription or one without a config.
            // For a named but unknown subscription, the default subscription's targets are used.
            // With no subscription at all, sub stays null, so the default config does not replace
            // the target list below.
            if (sTargetName == null && sCfg == null) {
                // Fall back to the default subscription.
                sCfg = (SubscriptionResourceConfig) SubscriptionResourceFactory.getResource("default");
            }

            // Clears the names left by the previous call, since sDataSource is an instance field.
            for (int i=0; i<MAXSUB; i++) {
                sDataSource[i] = null;
            }

            /*
             * Without a target name the data source falls back to "default" for a subscription
             * or "nosubscription" otherwise.
             */
            if (sTargetName != null) 
                sDataSource[0] = sTargetName;
            else if (sub != null)
                sDataSource[0] = "default";
            else
                sDataSource[0] = "nosubscription";

            // A copy of the subscription's own targets replaces the single-entry array, so its
            // length can differ from MAXSUB and the writes above on a replay leave the
            // subscription unchanged.
            if (sub != null && sCfg != null) { // Get all targets defined in this subscription (s)
                sDataSource = sCfg.obtainTargets().clone();
            }

            // Names are tried in order, and a null entry ends the list early.
            for (int i=0; i<sDataSource.length; i++) {
                if (sDataSource[i] == null)
                    break;

                dbCfg = null;
                WebServiceResourceConfig wsCfg = null;
                // Resource kinds are tried in a fixed order: database (only when a driver name
                // exists for the name), then web service, then JMS, then generic. The first one
                // found wins.
                dbCfg = (DatabaseResourceConfig) DatabaseResourceFactory.getResource(sDataSource[i]);
                if (DBSupportStatic.getDriverName(sDataSource[i]) == null) // Check if the driver is supported.
                    dbCfg = null;
                if (dbCfg == null) {
                    wsCfg = (WebServiceResourceConfig) WebServiceResourceFactory.getResource(sDataSource[i]);
                    // Check for every types of sources
                    if (wsCfg == null) {
                        jmsCfg = (JMSResourceConfig) JMSResourceFactory.getResource(sDataSource[i]);
                        if (jmsCfg == null) {
                            genericCfg = (GenericResourceConfig) GenericResourceFactory.getResource(sDataSource[i]);
                        }
                    }
                }

                // A named target that matches no resource falls back to the default database
                // config. If that is also missing, the call returns FAIL before anything is
                // processed.
                if ((sTargetName != null) && 
                        (dbCfg == null && wsCfg == null && jmsCfg == null && genericCfg == null)) {
                    dbCfg = (DatabaseResourceConfig) DatabaseResourceFactory.getResource("default");
                    if (dbCfg == null) {
                        logger.error(MessageManager.getMessage("Procss.Notarget",new Object[]{sDataSource[i]}));
                        return sReturn;
                    }
                }

                sql = null;
                Vector<ReptorSQLData> vData = null;
                // The idle instance is taken from the front of the pool under the table lock, so
                // two threads never receive the same one. The first use of a name registers an
                // empty pool for it.
                synchronized (table) {
                if (table.containsKey(sDataSource[i])) {
                    vData = table.get(sDataSource[i]);
                    if (vData.size() > 0) {
                        sql = vData.remove(0);
                        if (debug_this && logger.isDebugEnabled()) logger.debug(CLASS + METHOD + "Table Contains SqlData: " + sql);
                    }
                } else {
                    vData = new Vector<ReptorSQLData>();
                    table.put(sDataSource[i],vData);
                }
                }

                // A pooled instance is reused as it is; otherwise one is built from the first
                // non-null config, in the same order as the lookup.
                if (dbCfg != null && sql == null) {
                    sql = new ReptorSQLData(sDataSource[i], dbCfg, perfInfo);
                }
                if (wsCfg != null && sql == null) {
                    sql = new ReptorSQLData(sDataSource[i], wsCfg);
                }
                if (jmsCfg != null && sql == null) {
                    sql = new ReptorSQLData(sDataSource[i], jmsCfg);
                }
                if (genericCfg != null && sql == null) {
                    sql = new ReptorSQLData(sDataSource[i], genericCfg);
                }
                // Without a subscription an instance is always built here, using the database
                // constructor with whatever dbCfg holds.
                if (sub == null && sql == null ) {
                    sql = new ReptorSQLData(sDataSource[i], dbCfg, perfInfo);
                }

                // The licence state is applied before processing, so a target without a valid
                // required licence runs in evaluation mode.
                checkLicense(sql, i);

                sReturn = sql.processTransactionPart(transactions,perfInfo);

                // Accumulate performance metrics for the source and the target (1 subscription) ONLY when DB cfg.
                if (!sReturn.equals("FAIL") && dbCfg != null) {
                    if (debug_this && logger.isDebugEnabled()) logger.debug(METHOD + "Processing Complete SqlData: " + sql);
                    // Only instances for database configs whose result was not FAIL go back to the
                    // pool; other instances are not returned.
                    vData.add(sql);

                    // merge target metrics with corresponding source
                    DatabaseMetricsConfig DBMetrics = sql.dbMetrics;
                    // The config for the batch's source name supplies the metrics name, and the
                    // target's transaction info is copied onto those source metrics.
                    BaseResourceConfig sConfig = ConfigDefinitions.getSourceByName(sSourceName);
                    String metricsName = sConfig.CtxDescription;
                    BaseMetricsConfig sourceMetrics = BaseMetricsConfig.getMetricsByName(metricsName);
                    sourceMetrics.setTransactionInfo(DBMetrics.getTransactionInfo());

                    // merge target metrics with corresponding subscription
                    perfInfo.setDbMetrics(DBMetrics);
                    String sSubMetrics;
                    // For example, subscription S1 gives Subscription-S1 even when an explicit
                    // target cleared sub above; an empty or absent subscription gives
                    // Subscription-None.
                    if (sSubForMetrics != null && sSubForMetrics.length() != 0) {
                        sSubMetrics = "Subscription-" + sSubForMetrics;
                    } else {
                        sSubMetrics = "Subscription-None";
                    }
                    BaseMetricsConfig cSubMetrics;
                    synchronized (oSyncSub) {   // Synchronize in case two different targets start processing
                        //  the same subscription
                        cSubMetrics = BaseMetricsConfig.getMetricsByName(sSubMetrics);
                        if (cSubMetrics == null) {
                            cSubMetrics = new SubscriptionMetricsConfig();
                            cSubMetrics.registerMetrics(cSubMetrics, sSubMetrics);
                        }
                    }
                    if (cSubMetrics instanceof SubscriptionMetricsConfig) {
                        ((SubscriptionMetricsConfig) cSubMetrics).incProcessRequestCalls();
                        ((SubscriptionMetricsConfig) cSubMetrics).setTransactionInfo(DBMetrics.getTransactionInfo());
                    }
                }
                // A target that did not succeed ends the list, so a later target's success does
                // not hide its result.
                if (!sReturn.startsWith("SUCCESS") && !sReturn.equals("C5INIT"))
                    break;
            }  //multiple targets
        } catch (ArtEvaluationExpiredException ex) {
            // Evaluation expiry reaches the caller with no logging and no status conversion.
            throw ex;
        } catch (Exception ex) {
            // An ArtException's stack is logged only once across catch sites because of its
            // printed flag; any exception caught here ends processing with FAIL.
            if ( ex instanceof ArtException ) {
                if ( ! ((ArtException) ex).getStackPrinted() ) {
                    logger.error(MessageManager.getMessage("System.Stack",new Object[]{Define.stackTraceToString(ex)}));
                    ((ArtException) ex).setStackPrinted(true); // Only print stack once 
                }
            } else {
                logger.error(MessageManager.getMessage("System.Stack",new Object[]{Define.stackTraceToString(ex)}));
            }
            sReturn = "FAIL";
        }

        // The status is converted only when the last resolved target had a database config.
        if (sReturn.equals("FAIL") && dbCfg != null) {
            logger.error(MessageManager.getMessage("Proces.Failed"));
            if (sql == null && dbCfg != null) {
                // No instance was obtained, so the database is not probed.
                sReturn = "FAILRETRY";
            } else {
                DbInfo dbinfo = sql.dbInfo;
                boolean bResult = false;
                // Without DbInfo the probe is skipped and bResult stays false, which gives
                // FAILRETRY.
                if (dbinfo != null) {
                    ReptorDatabase rDB = dbinfo.getDatabase();
                    StringBuilder sb = new StringBuilder();
                    bResult = rDB.isDatabaseOK(sb,sql.DB_TYPE);
                }
                logger.info(MessageManager.getMessage("Proces.Test",new Object[]{bResult}));
                if (bResult == false) {
                    sReturn = "FAILRETRY"; //Exception already captured
                } else {
                    sReturn = sFailUp;  //Trigger replay test scenario
                }
            }
        }
        return sReturn;
    }

    /**
     * Looks up the licence registered for the i-th data source name. sql is left untouched when no
     * licence is registered, none is required, or the licence validates. An expired evaluation
     * also sets the evaluation start to 1.
     */
    private void checkLicense(ReptorSQLData sql, int i) {
        ArtLicense targetLicense = LicenseManager.getInstance().get(sDataSource[i]); 

        if (targetLicense != null) {
            if (targetLicense.isLicenseRequired() && ! targetLicense.validateLicense()) {
                sql.setEvaluation(true);
                if (targetLicense.isEvaluationExpired()) {
                    sql.setEvaluationStart(1L);
                }
            }
        }
    }
}
