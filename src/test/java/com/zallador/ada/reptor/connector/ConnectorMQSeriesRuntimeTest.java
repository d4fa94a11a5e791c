/*
 * Runs an MQ source against a loopback port where nothing listens, so every connect fails. JNDI
 * references built by ref configure the global trace and one source, which ConnectorThread runs
 * under a ConnectorManager. waitStopped polls the source's metrics until it parks. A JMX start
 * through the metrics then resumes the retries, and setting bShutdown ends the thread. Trace and
 * log output, catalina.base and mq.properties all live in a temporary folder.
 */
package com.zallador.ada.reptor.connector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.mq.MQEnvironment;
import com.zallador.ada.reptor.config.BaseMetricsConfig;
import com.zallador.ada.reptor.config.ConfigDefinitions;
import com.zallador.ada.reptor.config.ConnectorMqseriesConfig;
import com.zallador.ada.reptor.config.ConnectorMqseriesFactory;
import com.zallador.ada.reptor.config.ConnectorMqseriesGlobalFactory;
import com.zallador.ada.reptor.config.ConnectorMqseriesMetrics;

import java.io.File;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;

import javax.naming.CompositeName;
import javax.naming.Reference;
import javax.naming.StringRefAddr;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectorMQSeriesRuntimeTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Tracing is switched off and catalina.base cleared after each test, because both are
        // JVM-wide.
        MQEnvironment.disableTracing();
        System.clearProperty("catalina.base");
    }

    private static Reference ref(String... kv) {
        Reference ref = new Reference(Object.class.getName());
        // Arguments are name-value pairs; an odd count runs past the end of kv.
        for (int i = 0; i < kv.length; i += 2) {
            ref.add(new StringRefAddr(kv[i], kv[i + 1]));
        }
        return ref;
    }

    /** Failed connects to a loopback port with no listener: retries, parks, and on a JMX start
     *  retries again with the trace set up anew; password and mq.properties reach the connect. */
    @Test
    public void failedConnectRetriesParksAndRestarts() throws Exception {
        File base = tmp.getRoot();
        // mq.properties is read from the web application's classes folder under catalina.base; its
        // SSL peer name shows up in MQEnvironment below.
        File classes = new File(base, "webapps/sqlrep/WEB-INF/classes");
        classes.mkdirs();
        try (FileWriter w = new FileWriter(new File(classes, "mq.properties"))) {
            w.write("MQC.SSL_PEER_NAME_PROPERTY=CN=H11TEST\n");
        }
        System.setProperty("catalina.base", base.getPath());
        System.setProperty("com.ibm.msg.client.commonservices.trace.outputName", new File(base, "mq.trc").getPath());
        System.setProperty("com.ibm.msg.client.commonservices.log.outputName", new File(base, "mqjms.log").getPath());
        int port;
        // The socket is closed at once, so the port is free and connects to it are refused.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        File trace = new File(base, "mqs_trace");
        new ConnectorMqseriesGlobalFactory().getObjectInstance(
                ref("MqsTraceFile", trace.getPath(), "MqsTraceLevel", "1"), null, null, null);
        // With MqsRetryCount 1, each round makes two failed connects, the first try and one retry,
        // one second apart.
        ConnectorMqseriesConfig config = (ConnectorMqseriesConfig) new ConnectorMqseriesFactory().getObjectInstance(
                ref("description", "MqsTest", "MqsAutoStart", "true", "MqsHost", "127.0.0.1",
                    "MqsPort", Integer.toString(port), "MqsSecurity", "true", "MqsUserid", "art",
                    "MqsPassword", "secret", "MqsRetryCount", "1", "MqsRetryInterval", "1S"),
                new CompositeName("mq1"), null, null);
        assertEquals("secret", config.getMqsPassword());

        ConnectorManager manager = new ConnectorManager("mqtest", new ConfigDefinitions());
        Thread t = new Thread(new ConnectorThread(manager, config, new ConnectorMessages()));
        t.start();
        ConnectorMqseriesMetrics m = waitStopped(null, "2");
        assertTrue(trace.exists());
        assertEquals("CN=H11TEST", MQEnvironment.sslPeerName);
        assertTrue(t.isAlive());

        // Deleting the trace file lets its return show that start set tracing up again.
        assertTrue(trace.delete());
        assertTrue(m.start().contains("issued"));
        // The exception count is cumulative: two more failed connects bring it to 4.
        waitStopped(m, "4");
        assertTrue(trace.exists());

        // Setting the manager's shutdown flag must end the thread within the ten-second join.
        manager.bShutdown = true;
        t.join(10000);
        assertFalse(t.isAlive());
    }

    private static ConnectorMqseriesMetrics waitStopped(ConnectorMqseriesMetrics m, String exceptions) throws Exception {
        // Up to 300 polls of 100 ms, about 30 seconds; the metrics object is looked up by
        // description until the source has registered it.
        for (int i = 0; i < 300; i++) {
            if (m == null) m = (ConnectorMqseriesMetrics) BaseMetricsConfig.getMetricsByName("MqsTest");
            if (m != null && "Stopped".equals(m.getState()) && exceptions.equals(m.getMqsNumExceptions())) {
                return m;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("source did not park; state " + (m == null ? null : m.getState()));
    }
}
