package com.zallador.ada.reptor;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.catalina.core.StandardContext;
import org.apache.catalina.startup.Constants;
import org.apache.catalina.startup.ContextConfig;
import org.apache.catalina.startup.Tomcat;

/**
 * Runs sqlrep in an embedded Tomcat 7 the way bin/start lays it out in a real one: on a free port of
 * 127.0.0.1, catalina.base a new temp dir (with logs/, art/in/ and each FileDirectory="${catalina.base}/..." of
 * the context file), the webdav application
 * (src/main/webdav: WebdavServlet, ADABASReplicator/GenericStyleSheet.xml) and /sqlrep (src/main/webapp:
 * ARTServletSource) whose JNDI resources Tomcat itself builds from a context file in the format of
 * conf/sqlrep.xml (attributes may use ${catalina.base} and other system properties).
 * <pre>
 * try (EmbeddedArt art = EmbeddedArt.start(new File("conf/sqlrep.xml"))) {
 *     art.awaitEngines();   // before work and before close(): stopping while engines start can hang
 *     String html = art.get("/sqlrep/config");
 * } // close() stops Tomcat: ARTServletSource.destroy() runs
 * </pre>
 * ART_ROOT (an environment variable) is set by surefire in pom.xml. Start one per test class (JVM).
 */
public class EmbeddedArt implements Closeable {

    public final Tomcat tomcat = new Tomcat();
    public final File base;
    public final int port;

    private EmbeddedArt(File contextFile) throws Exception {
        base = Files.createTempDirectory("sqlrep-base").toFile();
        System.setProperty("catalina.base", base.getPath());
        new File(base, "logs").mkdirs();
        new File(base, "art/in").mkdirs();
        Matcher dirs = Pattern.compile("FileDirectory=\"\\$\\{catalina.base}/([^\"]*)\"")
                .matcher(new String(Files.readAllBytes(contextFile.toPath()), StandardCharsets.UTF_8));
        while (dirs.find()) {
            new File(base, dirs.group(1)).mkdirs();
        }
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        tomcat.setBaseDir(base.getPath());
        tomcat.setPort(port);
        tomcat.getConnector().setAttribute("address", "127.0.0.1");
        tomcat.enableNaming();
        webapp("/webdav", "src/main/webdav", null);
        webapp("/sqlrep", "src/main/webapp", contextFile.toURI().toURL());
        tomcat.start();
    }

    public static EmbeddedArt start(File contextFile) throws Exception {
        return new EmbeddedArt(contextFile);
    }

    /** Copies the application to catalina.base/webapps and deploys it with ContextConfig (web.xml, context file). */
    private void webapp(String path, String source, URL contextFile) throws IOException {
        Path from = Paths.get(source);
        Path docBase = base.toPath().resolve("webapps" + path);
        try (Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files::iterator) {
                Path to = docBase.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        StandardContext ctx = new StandardContext();
        ctx.setPath(path);
        ctx.setDocBase(docBase.toString());
        ctx.setConfigFile(contextFile);
        ctx.setParentClassLoader(EmbeddedArt.class.getClassLoader());
        ContextConfig config = new ContextConfig();
        config.setDefaultWebXml(Constants.NoDefaultWebXml);
        ctx.addLifecycleListener(config);
        tomcat.getHost().addChild(ctx);
    }

    /** GET http://127.0.0.1:port + path; returns the body, fails on a status other than 200. */
    public String get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        if (c.getResponseCode() != 200) {
            throw new IOException("GET " + path + ": " + c.getResponseCode());
        }
        try (InputStream in = c.getInputStream(); Scanner s = new Scanner(in, StandardCharsets.UTF_8.name())) {
            return s.useDelimiter("\\A").hasNext() ? s.next() : "";
        }
    }

    /** Waits (30 s at most) until the engines, which start 8 s after init, report State Running over JMX. */
    public void awaitEngines() throws Exception {
        MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
        ObjectName engines = new ObjectName("ZallaDor:Product=AdabasReplicator,Version=V37,Resource=Metrics,Entry=/engine/*");
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200)) {
            Set<ObjectName> names = mbs.queryNames(engines, null);
            boolean running = !names.isEmpty();
            for (ObjectName name : names) {
                running &= "Running".equals(mbs.getAttribute(name, "State"));
            }
            if (running) {
                return;
            }
        }
        throw new IllegalStateException("engines not running");
    }

    @Override
    public void close() throws IOException {
        try {
            tomcat.stop();
            tomcat.destroy();
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
