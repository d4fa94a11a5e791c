/*
 * Starts the program once for the whole class with three file sources that wait to be started, and
 * waits until all three have registered their metrics beans. The tests drive those beans through
 * the platform MBean server: the State attribute and the start and stop operations. drop writes a
 * transaction file into a source's input folder, and a file's modification time of 0 marks it as
 * committed. The second test also publishes the MBean server over RMI on loopback and runs
 * JMXEventProcessor against it.
 */
package com.zallador.ada.reptor.jmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.zallador.ada.reptor.EmbeddedArt;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.rmi.registry.LocateRegistry;
import java.rmi.server.RMIServerSocketFactory;
import java.util.Collections;
import java.util.concurrent.Callable;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The program with three file sources that wait for a start (AutoStart false); each test uses its own. */
public class JMXEventProcessorTest {

    /**
     * Only a TransactionEnd for DBID 12, so a source has a complete file to take without any data
     * events.
     */
    private static final String EMPTY_TRANSACTION = "<TransactionPart Sub='' Prefix='N' Part='1' Id=''>"
            + "<TransactionEnd DBID='12' Sent='' Committed='' Version='1.0'/></TransactionPart>";
    /**
     * The same server holds the sources' beans and is later exported through the RMI connector.
     */
    private static final MBeanServer MBS = ManagementFactory.getPlatformMBeanServer();
    /**
     * Shared by all tests: started in start, closed in stop.
     */
    private static EmbeddedArt art;

    @BeforeClass
    public static void start() throws Exception {
        art = EmbeddedArt.start(new File("src/test/resources/com/zallador/ada/reptor/jmx/sources.xml"));
        // the sources register their metrics beans once the engines run (some seconds after start)
        await(() -> MBS.isRegistered(metrics("File1")) && MBS.isRegistered(metrics("File2")) && MBS.isRegistered(metrics("File3")), true);
    }

    @AfterClass
    public static void stop() throws Exception {
        art.close();
    }

    private static ObjectName metrics(String source) throws Exception {
        // The name must match the one each source registers under, with the source name after
        // /source/.
        return new ObjectName("ZallaDor:Product=AdabasReplicator,Version=V37,Resource=Metrics,Entry=/source/" + source);
    }

    private static String state(String source) throws Exception {
        return (String) MBS.getAttribute(metrics(source), "State");
    }

    private static File drop(String dir) throws Exception {
        // Every drop is named t.xml, so each test must drop into its own folder.
        File f = new File(art.base, dir + "/t.xml");
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), EMPTY_TRANSACTION.getBytes("UTF-8"));
        return f;
    }

    private static <T> T await(Callable<T> value, T expected) throws Exception {
        T last = value.call();
        // At most 300 sleeps of 100 ms, about 30 seconds; the last value is returned even on
        // timeout, so the caller's assertEquals shows the actual state.
        for (int i = 0; i < 300 && !expected.equals(last); i++) {
            Thread.sleep(100);
            last = value.call();
        }
        return last;
    }

    @Test
    public void stopAndStartOfTheMetricsBeanStopAndResumeTakingFiles() throws Exception {
        // File3's input folder has to exist before the source is started.
        new File(art.base, "art/in3").mkdirs();
        // AutoStart is false, so the source stays Created until the start operation.
        assertEquals("Created", state("File3"));
        MBS.invoke(metrics("File3"), "start", null, null);
        assertEquals("Receive", await(() -> state("File3"), "Receive"));
        // The returned text reports the state at the moment of the call, still Receive.
        assertEquals("File Stop Operation issued; Current State: Receive", MBS.invoke(metrics("File3"), "stop", null, null));
        assertEquals("Stopped", await(() -> state("File3"), "Stopped"));
        File file = drop("art/in3");
        Thread.sleep(3000);
        // After three seconds the file must still have its real modification time, meaning the
        // stopped source did not commit it.
        assertNotEquals("a stopped source takes no file", 0, file.lastModified());
        assertEquals("File Start Operation issued; Current State: Stopped", MBS.invoke(metrics("File3"), "start", null, null));
        assertEquals("committed files get time 0", 0L, (long) await(file::lastModified, 0L));
    }

    @Test
    public void startsTheMessageSourceOnceTheFileSourceHasProcessedItsDirectory() throws Exception {
        File file = drop("art/in");
        new File(art.base, "art/in2").mkdirs();
        // remote JMX on a loopback port, as bin/start enables it
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        // Server sockets accept only on the loopback address; backlog 0 leaves the default.
        RMIServerSocketFactory loopback = p -> new ServerSocket(p, 0, InetAddress.getLoopbackAddress());
        int port;
        // Opening and closing a socket on port 0 yields a free port for the registry.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        LocateRegistry.createRegistry(port, null, loopback);
        // The connector's server sockets use the same loopback factory as the registry.
        JMXConnectorServerFactory.newJMXConnectorServer(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:" + port + "/jmxrmi"),
                Collections.singletonMap(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, loopback), MBS).start();

        // -w0: returns once listening; the connection stays open and its listener keeps working
        new JMXEventProcessor().perform(new String[] { "-h127.0.0.1", "-p" + port, "-r0", "-fFile1", "-mFile2", "-w0" });
        assertEquals("File2 is started by the listener", "Receive", await(() -> state("File2"), "Receive"));
        // A modification time of 0 shows that File1 committed the dropped file before File2 was
        // started.
        assertEquals(0L, file.lastModified());
    }
}
