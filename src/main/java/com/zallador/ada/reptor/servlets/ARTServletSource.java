/*
 * Starts the replication runtime when the servlet container initializes this servlet, and stops it
 * when the servlet is destroyed. init checks licenses, reads every configured target and source
 * from the JNDI environment, logs a status report for each group of targets, then starts the
 * source connector manager on its own thread and the engine servlet. destroy reverses this: it
 * deregisters JDBC drivers, shuts down the engine and the connector thread, closes WebDAV and JMS
 * resources and prints metrics. getResources is the shared helper that lists JNDI names, and doGet
 * reuses it to render the same tree as an HTML page.
 */
package com.zallador.ada.reptor.servlets;

import com.zallador.ada.reptor.config.BaseMetricsConfig;
import com.zallador.ada.reptor.config.BaseResourceConfig;
import com.zallador.ada.reptor.config.BaseResourceFactory;
import com.zallador.ada.reptor.config.ConfigDefinitions;
import com.zallador.ada.reptor.config.DatabaseResourceConfig;
import com.zallador.ada.reptor.config.GenericResourceConfig;
import com.zallador.ada.reptor.config.JMSMetricsConfig;
import com.zallador.ada.reptor.config.JMSResourceConfig;
import com.zallador.ada.reptor.config.XtsAdabasResourceConfig;
import com.zallador.ada.reptor.connector.ConnectorManager;
import com.zallador.ada.reptor.connector.ConnectorManagerFactory;
import com.zallador.ada.reptor.engine.EngineServletMethods;
import com.zallador.ada.reptor.jasxts.AdaAccess;
import com.zallador.ada.reptor.jmx.JMXServerConfiguration;
import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.service.GenericTargetManager;
import com.zallador.ada.reptor.service.LicenseManager;
import com.zallador.ada.reptor.service.ReptorJMS;
import com.zallador.ada.reptor.service.ReptorSQLData;
import com.zallador.ada.reptor.sqlclt.ArtLicense;
import com.zallador.ada.reptor.sqlclt.ArtVersion;
import com.zallador.ada.reptor.util.Define;
import com.zallador.ada.reptor.util.TestHandler;
import com.zallador.ada.reptor.webdav.PersistentWebdavUtil;
import com.zallador.adabas.targetadapter.sdk.IUserTarget;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.sql.Driver;
import java.sql.DriverManager;
import java.util.Map;
import java.util.Vector;

import javax.jms.JMSException;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ARTServletSource extends HttpServlet {
    /**
     * Shared by all instances of this servlet class; init and destroy both log through it.
     */
    private static final Logger logger = LogManager.getLogger(ARTServletSource.class);

    private static final long serialVersionUID = 1L;
    /**
     * Left-justifies the label in 20 characters before the colon, so ("Type", "Apama") formats as
     * "Type" followed by 16 spaces, then " : Apama". This keeps every report column aligned.
     */
    private static final String FORMAT_STRING = "%-20s : %s";

    // from source
    public static GenericTargetManager genericTargetManager;

    /**
     * Created at most once per class load, because init only builds it while it is still null.
     */
    public static TestHandler testHandler = null;

    /**
     * Set in init and cleared in destroy; destroy also uses it to stop cThread.
     */
    private ConnectorManager cManager = null;
    private Thread cThread = null;
    /**
     * Collects the source configurations found under art/source. It is passed to the connector
     * manager only after all of them have been added.
     */
    private ConfigDefinitions config = new ConfigDefinitions();

    /**
     * Non-null only between a successful init and destroy. destroy uses null here as its signal
     * that nothing is running.
     */
    EngineServletMethods engineServlet = null;
    final static Define defineObject = new Define();


    /**
     * Renders the whole java:comp/env naming tree as HTML. getResources writes one paragraph per
     * entry and walks nested contexts, because a writer is passed in here.
     */
    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        PrintWriter out = res.getWriter();
        res.setContentType("text/html");
        out.println("<html>");
        out.println("<head>");
        out.println("<title>Configuration Display</title>");
        out.println("</head>");
        out.println("<body>");

        // Passing the response writer is what makes getResources print; in init the same helper is
        // called with null and prints nothing.
        getResources(out, "java:comp/env");

        out.println("</body>");
        out.println("</html>");
        // Closing the writer finishes the response, so nothing can be appended after the HTML end
        // tag.
        out.close();
        return;
    }

    public void service() {

    }

    public void init()
            throws javax.servlet.ServletException {
        // ctx is reassigned to a fresh InitialContext for each lookup below, and none of these
        // contexts is closed in this method.
        Context ctx = null;
        Vector<String> vReturn = null;
        String resourceName = null;

        ArtVersion art = new ArtVersion();
        art.displayVersion();

        // Stays true unless a valid general license is found. It is then handed to the database
        // check and to every per-target ArtLicense, so one general license waives the individual
        // target licenses.
        boolean targetLicenseRequired = true;
        if (Define.isArt27OrHigher()) {
            // check general license
            ArtLicense artLicense = new ArtLicense(ArtLicense.Type.TARGETADAPTER, true);
            if (artLicense.validateLicense()) {
                logger.info(MessageManager.getMessage("Engine.License", new Object[] { "was successful!" }));
                logger.info(artLicense.getInfo(true).toString());
                targetLicenseRequired = false;
                // A positive day count is reported as a warning here even though validation
                // succeeded.
                if (artLicense.getExpirationInDays() > 0) {
                    logger.warn(MessageManager.getMessage("License.Expiration",
                            new Object[] { artLicense.getProductName(), artLicense.getExpirationInDays() }));
                }
            } else {
                // A failed check is logged as an error only for a general license; otherwise only
                // the license info is logged.
                if (artLicense.isGeneralLicense()) {
                    logger.error(MessageManager.getMessage("License.Error",
                            new Object[] { artLicense.getProductName(), artLicense.getErrorMessage() }));
                }
                logger.info(artLicense.getInfo(true).toString());
            }
        }


        //***************** Test Mode       ***********************************
        String envVarTestDir = System.getenv("TEST_DIR");
        String envVarTestMode = System.getenv("TEST_MODE");

        // Test mode needs both variables. TEST_MODE must parse as an int, since a non-numeric
        // value makes parseInt throw out of init, and only values above zero create the handler.
        if ((envVarTestMode != null) && (envVarTestDir != null)) {
            int testMode = Integer.parseInt(envVarTestMode);
            if ((testMode > 0) && (testHandler == null)) {
                testHandler = new TestHandler(envVarTestDir, testMode);
                System.out.println("******************* ART is running in Test Mode: " + testMode
                        + " **************************");
            }
        }
        //**************** End Test Mode    ********************************

        try {
            // A failure here is only logged, and startup continues with the subscription lookups.
            ctx = new InitialContext();
            ctx.lookup("java:comp/env/art/webdav/config");

        } catch (Exception ex) {
            logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex) }));
        }

        // look up all subscriptions
        vReturn = getResources(null, "java:comp/env/art/subscription");
        while (vReturn.size() > 0) {
            resourceName = vReturn.remove(0);

            try {
                ctx = new InitialContext();
                ctx.lookup(resourceName);

            } catch (Exception ex) {
                logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex) }));
            }
        }

        vReturn = getResources(null, "java:comp/env/art/filter/");
        while (vReturn.size() > 0) {
            resourceName = vReturn.remove(0);

            try {
                ctx = new InitialContext();
                ctx.lookup(resourceName);
            } catch (Exception ex) {
                logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex) }));
            }
        }

        // Receives the license flag so the database checks apply the same general-license rule as
        // the targets below.
        ARTServletTestDatabases.processDatabases(targetLicenseRequired);

        /*
         * JMS Display
         */
        Object jmsResource = null;
        boolean bDisplayJMS = false;
        StringBuilder sJmsState = new StringBuilder();
        sJmsState.append(MessageManager.getMessage("Srvlet.JmsInfo")).append(Define.newLine).append(Define.newLine);


        // Only entries that resolve to JMSResourceConfig are handled; any other object under
        // art/target is looked up and then skipped without a message.
        vReturn = getResources(null, "java:comp/env/art/target");
        while (vReturn.size() > 0) {
            resourceName = vReturn.remove(0);

            try {
                ctx = new InitialContext();
                jmsResource = ctx.lookup(resourceName);
                if (logger.isDebugEnabled()) {
                    logger.debug("DEBUG: looking JMSResourceConfig name: " + resourceName);
                }
                if (jmsResource instanceof JMSResourceConfig) {
                    JMSResourceConfig jmsConfig = (JMSResourceConfig) jmsResource;
                    // Must run before the config is wrapped in ReptorSQLData, so the database
                    // flags copied from the matching jms/ entry are already set when the
                    // connection is built.
                    updateJMSResourceConfig(resourceName, jmsConfig);
                    ReptorSQLData jms = new ReptorSQLData("JMS", jmsConfig);
                    ReptorJMS jmsConnection = new ReptorJMS(jms);
                    // The JMS report is logged only if at least one JMS config was found, even if
                    // that config later failed.
                    bDisplayJMS = true;

                    sJmsState.append("JMS Provider Url         : " + jmsConfig.getProviderUrl())
                            .append(Define.newLine);
                    sJmsState.append("JMS Factory Initial      : " + jmsConfig.getFactoryInitial())
                            .append(Define.newLine);
                    sJmsState.append("JMS Destination          : " + jmsConfig.getDestination()).append(Define.newLine);
                    sJmsState.append("JMS Connection Factory   : " + jmsConfig.getConnectionFactory()).append(
                            Define.newLine);
                    if (jmsConnection.isJmsServiceOK()) {
                        sJmsState.append("JMS State                : Active").append(Define.newLine);
                    } else {
                        sJmsState.append("JMS State                : Inactive").append(Define.newLine);
                    }
                    sJmsState.append(Define.newLine);

                    // register metrics for JMS Target list
                    JMSMetricsConfig jmsMetrics = new JMSMetricsConfig();
                    // Metrics are keyed by the config description, so two targets with the same
                    // description share one path.
                    jmsMetrics.registerMetrics(jmsMetrics, "/target/" + jmsConfig.getDescription());
                    jmsMetrics.setJMSProdiver(jmsConfig.getProviderUrl());
                    jmsMetrics.setJMSFactory(jmsConfig.getFactoryInitial());
                    jmsMetrics.setJMSConnection(jmsConfig.getConnectionFactory());
                    jmsMetrics.setJMSDestination(jmsConfig.getDestination());

                    ArtLicense targetLicense = new ArtLicense(ArtLicense.Type.JMS, targetLicenseRequired);
                    // Stored under the context name, so later code can look up each target's
                    // license by that name.
                    LicenseManager.getInstance().put(jmsConfig.getCtxName(), targetLicense);

                    if (targetLicense.isLicenseRequired()) {
                        // The license text is added only when a license is still required. In that
                        // case the JMS service state is passed along with it.
                        sJmsState.append(targetLicense.getInfo(jmsConnection.isJmsServiceOK()));
                    }
                }
            } catch (Exception ex) {
                logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex) }));

            }
        }
        if (bDisplayJMS) {
            logger.info(sJmsState.toString());
            logger.info(MessageManager.getMessage("Srvlet.TestJmsDone"));
        }


        /*
         * Generic Display
         */
        Object resource = null;
        boolean bDisplayGeneric = false;
        StringBuilder sGenericTargetState = new StringBuilder();
        sGenericTargetState.append(MessageManager.getMessage("Srvlet.GenericInfo")).append(Define.newLine).append(
                Define.newLine);

        // Generic target manager
        genericTargetManager = new GenericTargetManager();
        vReturn = getResources(null, "java:comp/env/art/generic");
        while (vReturn.size() > 0) {
            resourceName = vReturn.remove(0);

            try {
                ctx = new InitialContext();
                resource = ctx.lookup(resourceName);
                if (logger.isDebugEnabled()) {
                    logger.debug("DEBUG: looking GenericResourceConfig name: " + resourceName);
                }
                if (resource instanceof GenericResourceConfig) {
                    bDisplayGeneric = true;
                    GenericResourceConfig config = (GenericResourceConfig) resource;

                    // createTargetTypeName turns the last segment of the target class name into a
                    // readable label, such as "Terracotta Merge".
                    sGenericTargetState.append(String.format(FORMAT_STRING, "Type", createTargetTypeName(config.getTargetClass())))
                            .append(Define.newLine);
                    sGenericTargetState.append(String.format(FORMAT_STRING, "Name", config.getCtxName())).append(
                            Define.newLine);
                    sGenericTargetState.append(String.format(FORMAT_STRING, "Description", config.getDescription())).append(
                            Define.newLine);

                    // set default directory
                    if (config.getTargetDirectory() == null || config.getTargetDirectory().isEmpty()) {
                        ServletContext servletContext = this.getServletContext();
                        String genericTargetDirectory = servletContext.getRealPath(File.separator) + "WEB-INF"
                                + File.separator + "targets" + File.separator;

                        switch (config.getTargetClass()) {
                        case "com.zallador.adabas.target.Apama":
                            genericTargetDirectory = genericTargetDirectory + "apama";
                            config.setTargetDirectory(genericTargetDirectory);
                            break;
                        case "com.zallador.adabas.terracotta.target.Adabas":
                            genericTargetDirectory = genericTargetDirectory + "adabas";
                            config.setTargetDirectory(genericTargetDirectory);
                            break;
                        case "com.zallador.adabas.terracotta.target.Terracotta":
                        case "com.zallador.adabas.terracotta.target.TerracottaMerge":
                            genericTargetDirectory = genericTargetDirectory + "terracotta";
                            config.setTargetDirectory(genericTargetDirectory);
                            break;
                        case "com.zallador.adabas.target.TerracottaDb":
                            genericTargetDirectory = genericTargetDirectory + "terracottadb";
                            config.setTargetDirectory(genericTargetDirectory);
                            break;
                        }
                    }

                    // add config
                    genericTargetManager.addConfig(config);
                    IUserTarget target = genericTargetManager.getTarget(config.getCtxName());

                    // Version
                    String className = target.getClass().getSimpleName() + ".class";
                    // The class is looked up as a resource by its own simple name. A class loaded
                    // from a jar gives a URL such as jar:file:/x/t.jar!/com/a/Apama.class.
                    String classPath = target.getClass().getResource(className).toString();
                    if (classPath.startsWith("jar")) {
                        // Keeps everything up to and including "!" and appends the manifest path,
                        // so the example becomes jar:file:/x/t.jar!/META-INF/MANIFEST.MF. Classes
                        // not loaded from a jar print no Version line.
                        String manifestPath = classPath.substring(0, classPath.lastIndexOf("!") + 1)
                                + "/META-INF/MANIFEST.MF";
                        java.io.InputStream inputStream = null;
                        inputStream = new URL(manifestPath).openStream();

                        java.util.jar.Manifest manifest;
                        try {
                            // The stream is closed in finally, so it is released even when the
                            // manifest cannot be parsed.
                            manifest = new java.util.jar.Manifest(inputStream);
                        } finally {
                            inputStream.close();
                        }
                        java.util.jar.Attributes attributes = manifest.getMainAttributes();
                        String version = attributes.getValue("Implementation-Version");
                        // Revision-Number takes priority over Build-Date, and at most one of the
                        // two is appended. If Implementation-Version is missing, string
                        // concatenation prints it as "null".
                        if (attributes.getValue("Revision-Number") != null) {
                            version = version + " (" + attributes.getValue("Revision-Number") + ")";
                        } else if (attributes.getValue("Build-Date") != null) {
                            version = version + " [" + attributes.getValue("Build-Date") + "]";
                        }
                        sGenericTargetState.append(String.format(FORMAT_STRING, "Version", version)).append(Define.newLine);
                    }

                    // The license type here is the target class name itself, unlike the fixed JMS
                    // type used for JMS targets.
                    ArtLicense targetLicense = new ArtLicense(config.getTargetClass(), targetLicenseRequired);
                    LicenseManager.getInstance().put(config.getCtxName(), targetLicense);

                    if (targetLicense.isLicenseRequired()) {
                        // Only required licenses are validated; the result of validateLicense is
                        // not checked here, and the outcome reaches the report only through
                        // getInfo.
                        targetLicense.validateLicense();
                        sGenericTargetState.append(targetLicense.getInfo(target.isServiceOkay()));
                    }

                    if ((target != null) && target.isServiceOkay())
                        sGenericTargetState.append(String.format(FORMAT_STRING, "State", "Active"));
                    else
                        sGenericTargetState.append(String.format(FORMAT_STRING, "State", "Inactive"));
                    sGenericTargetState.append(Define.newLine);

                    // Each parameter is printed indented by two spaces, in the map's own iteration
                    // order.
                    if (!config.getParameterMap().isEmpty()) {
                        sGenericTargetState.append("Parameter").append(Define.newLine);
                        for (Map.Entry<String, String> entry : config.getParameterMap().entrySet()) {
                            sGenericTargetState.append(String.format(FORMAT_STRING, "  " + entry.getKey(),
                                    entry.getValue())).append(Define.newLine);
                        }
                    }
                    sGenericTargetState.append(Define.newLine);
                }
            } catch (Exception ex) {
                if (logger.isDebugEnabled()) {
                    logger
                            .debug(MessageManager.getMessage("System.Stack", new Object[] { Define
                                    .stackTraceToString(ex) }));
                }
                sGenericTargetState.append(String.format(FORMAT_STRING, "State", "Error: " + ex.getLocalizedMessage()));
                sGenericTargetState.append(Define.newLine).append(Define.newLine);
            } catch (Throwable t) {
                sGenericTargetState.append(String.format(FORMAT_STRING, "State", "Error: " + t.getLocalizedMessage()));
                sGenericTargetState.append(Define.newLine).append(Define.newLine);
            }
        }

        if (bDisplayGeneric) {
            logger.info(sGenericTargetState.toString());
            logger.info(MessageManager.getMessage("Srvlet.TestGenericDone"));
        }

        /*
         * Xts Adabas Display
         */
        resource = null;
        boolean bDisplayXtsAdabas = false;
        StringBuilder sXtsAdabasTargetState = new StringBuilder();
        sXtsAdabasTargetState.append(MessageManager.getMessage("Srvlet.AdabasInfo")).append(Define.newLine).append(
                Define.newLine);

        // Same pattern as the generic targets: each XtsAdabasResourceConfig adds its lines to one
        // report, and failures become a State line for that entry.
        vReturn = getResources(null, "java:comp/env/art/adabas");
        while (vReturn.size() > 0) {
            resourceName = vReturn.remove(0);

            try {
                ctx = new InitialContext();
                resource = ctx.lookup(resourceName);
                if (logger.isDebugEnabled()) {
                    logger.debug("DEBUG: looking XtsAdabasResourceConfig name: " + resourceName);
                }
                if (resource instanceof XtsAdabasResourceConfig) {
                    bDisplayXtsAdabas = true;
                    XtsAdabasResourceConfig config = (XtsAdabasResourceConfig) resource;
                    sXtsAdabasTargetState.append(String.format(FORMAT_STRING, "Name", config.getCtxName())).append(
                            Define.newLine);
                    sXtsAdabasTargetState.append(String.format(FORMAT_STRING, "Description", config.getDescription())).append(
                            Define.newLine);

                    String target = config.getCtxName();
                    sXtsAdabasTargetState.append(String.format(FORMAT_STRING, "Name", target)).append(Define.newLine);
                    String xtsdsurl = config.getxtsurl();
                    // The XTSDSURL line is printed only when set, but the value, even if null, is
                    // still passed to the connectivity test below.
                    if (xtsdsurl != null) {
                        sXtsAdabasTargetState.append(String.format(FORMAT_STRING, "XTSDSURL", xtsdsurl)).append(
                                Define.newLine);
                    }

                    if (target != null) {
                        // The test writes its results into the same report builder, using the
                        // shared column format.
                        AdaAccess.testTargetAdabas(target, xtsdsurl, sXtsAdabasTargetState, FORMAT_STRING);
                    }

                    sXtsAdabasTargetState.append(Define.newLine);
                }
            } catch (Exception ex) {
                if (logger.isDebugEnabled()) {
                    logger
                            .debug(MessageManager.getMessage("System.Stack", new Object[] { Define
                                    .stackTraceToString(ex) }));
                }
                sXtsAdabasTargetState.append(String.format(FORMAT_STRING, "State", "Error: " + ex.getLocalizedMessage()));
                sXtsAdabasTargetState.append(Define.newLine).append(Define.newLine);
            } catch (Throwable t) {
                if (logger.isDebugEnabled()) {
                    logger.debug(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(t) }));
                }
                sXtsAdabasTargetState.append(String.format(FORMAT_STRING, "State", "Error: " + t.getLocalizedMessage()));
                sXtsAdabasTargetState.append(Define.newLine).append(Define.newLine);
            }
        }

        if (bDisplayXtsAdabas) {
            logger.info(sXtsAdabasTargetState.toString());
            logger.info(MessageManager.getMessage("Srvlet.TestAdabasDone"));
        }

        // Source configurations for the source manager
        vReturn = getResources(null, "java:comp/env/art/source");
        while (vReturn.size() > 0) {
            resourceName = vReturn.remove(0);

            try {
                ctx = new InitialContext();
                Object sourceResource = ctx.lookup(resourceName);
                // The cast throws ClassCastException for any entry that is not a
                // BaseResourceConfig. That exception is logged, and the entry is left out of the
                // source configuration.
                config.addGenericConfig((BaseResourceConfig) sourceResource);
            } catch (Exception ex) {
                logger.error(MessageManager.getMessage("System.Stack", new Object[] { Define.stackTraceToString(ex) }));
            }
        }

        String sPort = new JMXServerConfiguration().getHttpPort();

        // Created only after every source config has been added, so the manager starts with the
        // complete set.
        cManager = ConnectorManagerFactory.getNewConnManager("SourceManager", config);
        cThread = new Thread(cManager);
        // The thread is kept in cThread because destroy passes it to cManager.shutdown.
        cThread.setName("ART37x-SourceManager");
        cThread.start();

        // Start the Engine Servlet thread
        engineServlet = new EngineServletMethods(sPort);
        engineServlet.init();
        engineServlet.start();

        return;

    }

    /**
     * Takes the text after the last dot and inserts a space before an uppercase letter only when
     * the previous character was lowercase. For example, TerracottaMerge becomes "Terracotta
     * Merge", while XMLTarget stays "XMLTarget" because its capitals follow one another. A name
     * equal to terracottadb in any case returns "Terracotta DB".
     */
    private String createTargetTypeName(String className) {
        String[] targetClass = className.split("\\.");

        String target = targetClass[targetClass.length - 1];
        if (target.toLowerCase().equals("terracottadb")) {
            return "Terracotta DB";
        }

        StringBuffer sb = new StringBuffer();
        boolean lowerCase = false;
        for (int i = 0; i < target.length(); i++) {

            if (Character.isUpperCase(target.charAt(i))) {
                if (lowerCase) {
                    sb.append(' ');
                }
            }
            sb.append(target.charAt(i));
            // A digit or other non-letter also resets the flag, so an uppercase letter after a
            // digit gets no space.
            if (Character.isLowerCase(target.charAt(i))) {
                lowerCase = true;
            } else {
                lowerCase = false;
            }

        }
        return sb.toString();
    }

    /**
     * Copies two database settings from the matching entry in the jms context into the JMS config.
     * For example, resource art/target/orders reads java:comp/env/jms/orders.
     */
    private void updateJMSResourceConfig(String resourceName, JMSResourceConfig jmsConfig) {
        Context ctx;
        Object resource = null;

        // get map of DatabaseResourceConfig parameters
        String name = resourceName.substring(resourceName.lastIndexOf('/') + 1);
        StringBuilder sb = new StringBuilder();
        sb.append("java:comp/env/jms/").append(name);
        String fullName = sb.toString();

        if (logger.isDebugEnabled()) {
            logger.debug("DEBUG: looking JMS DatabaseResourceConfig: " + fullName);
        }

        // A missing entry is normal here: the lookup error is swallowed, and resource stays null.
        try {
            ctx = new InitialContext();
            resource = ctx.lookup(fullName);
        } catch (Exception e) {
        }

        if (resource == null) { // skip if no values
            return;
        }

        // Only a DatabaseResourceConfig is used; any other object at that name leaves the JMS
        // config unchanged.
        if (resource instanceof DatabaseResourceConfig) {
            DatabaseResourceConfig dbConfig = (DatabaseResourceConfig) resource;
            jmsConfig.setDbUpdateToInsert(dbConfig.getDbUpdateToInsert());
            jmsConfig.setDbKeepEmptyValue(dbConfig.getDbKeepEmptyValue());
        }
    }


    public void destroy() {
        if (logger.isDebugEnabled()) {
            logger.debug("DEBUG: calling destroy method");
        }
        try {
            // DriverManager only lists drivers visible to this class loader, so these are the
            // drivers registered by this web application. Deregistering them keeps the registry
            // from holding this application's classes after shutdown. One failure stops the loop
            // for the remaining drivers.
            java.util.Enumeration<Driver> drivers = DriverManager.getDrivers();
            while (drivers.hasMoreElements()) {
                DriverManager.deregisterDriver(drivers.nextElement());
            }
        } catch (Exception e) {
            if (logger.isDebugEnabled()) {
                logger.debug("DEBUG: Exception on deregisterDriver: " + e);
            }
        }

        // engineServlet is null if the service was not started or is already stopped
        if (engineServlet == null) {
            return;
        }

        if (engineServlet != null) {
            engineServlet.shutdown();
            engineServlet = null;
        }

        // Stopped after the engine, using the thread that was started in init.
        if (cManager != null) {
            cManager.shutdown(cThread);
            cManager = null;
        }

        // Ends the WebDAV worker thread, which would keep the JVM alive
        PersistentWebdavUtil.shutdown();

        // Close remaining JMS connections
        try {
            // Any JMSException while closing is ignored, so that shutdown still prints metrics.
            ReptorJMS.closeConnections();
        } catch (JMSException e) {
        }

        // Print all metrics on shut down
        BaseResourceFactory.printAllMetrics();
        BaseMetricsConfig.printAllMetrics();

        logger.info(MessageManager.getMessage("Srvlet.Down"));
    }


    /**
     * Lists the entries of one JNDI context and returns their full names as path + "/" + name. An
     * empty vector means nothing was found or the lookup failed. With a non-null writer it also
     * prints an HTML trace, and descends into nested naming contexts to print them. Results from
     * those nested levels are not added to the returned vector.
     */
    public Vector<String> getResources(PrintWriter out, String path) {

        Context ctx = null;
        NamingEnumeration<NameClassPair> contextEntries = null;
        String name = path;
        String s = null;

        Vector<String> result = new Vector<String>();

        s = "<p>getResources: Entered " + name + "</p>";
        if (out != null) {
            out.println(s);
        }

        try {
            ctx = new InitialContext();

            if (logger.isDebugEnabled()) {
                logger.debug("DEBUG: Context searching for " + name);
            }

            // Throws if the path does not exist. This falls through to the catch, and the method
            // returns the still-empty result.
            contextEntries = ctx.list(name);

            while (contextEntries.hasMoreElements()) {

                NameClassPair ncp = contextEntries.nextElement();
                s = "<p>Next Element2 : " + ncp.getName() + "</p>";
                result.add(path + "/" + ncp.getName());
                if (out != null) {
                    out.println(s);
                }
                s = "<p>Element Class2: " + ncp.getClassName() + "</p>";

                if (logger.isDebugEnabled()) {
                    logger.debug("DEBUG:       Found name: " + ncp.getName() + ", class: " + ncp.getClassName());
                }

                if (out != null) {
                    out.println(s);
                }

                // The class-name test recognizes a nested naming context by the name used by the
                // Apache (Tomcat) naming implementation. In other containers no recursion takes
                // place.
                if (ncp.getClassName().equalsIgnoreCase("org.apache.naming.NamingContext")) {
                    s = "<p>Another Level</p>";
                    if (out != null) {
                        out.println(s);
                    }
                    // The recursive result is dropped, so the nested level affects only the
                    // printed output.
                    getResources(out, name + "/" + ncp.getName());
                }


            }
        } catch (Exception ex) {
            // a missing subscription context is not reported
            if (!path.equals("java:comp/env/art/subscription")) {
                s = "<p>JNDI Exception thrown: <pre>";
                if (out != null) {
                    out.println(s);
                }
                s = stackTraceToString(ex);
                if (out != null) {
                    out.println(s);
                }
                s = "</pre></p>";
                if (out != null) {
                    out.println(s);
                }
            }

        } finally {
            // Both resources are closed in finally, whether the listing succeeded or failed, and
            // errors while closing are ignored.
            if (contextEntries != null) {
                try { contextEntries.close(); } catch (NamingException ignored) { }
            }
            if (ctx != null) {
                try { ctx.close(); } catch (NamingException ignored) { }
            }
        }

        s = "<p>getResources: Returning " + name + "</p>";
        if (out != null) {
            out.println(s);
        }
        return result;
    }


    /**
     * Captures the full printed stack trace, including causes, as one string for HTML output.
     */
    public static String stackTraceToString(Throwable t) {
        StringWriter sw = new StringWriter();
        t.printStackTrace(new PrintWriter(sw));
        return sw.toString();
    }


}
