/*
 * Uses an HttpServer on the loopback address as the WebDAV server. The first test checks that
 * reads resolve to url + collection + name and that a 404 with an HTML body gives null. The second
 * checks on a PersistentWebdavImpl that a refused PUT, or one sent to a stopped server, leaves
 * reads showing what the server holds.
 */
package com.zallador.ada.reptor.webdav;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zallador.ada.reptor.config.WebdavResourceConfig;
import com.zallador.ada.reptor.util.XMLWebDavUtility;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class PersistentWebdavImplTest {

    // The configured WebdavUrl and WebdavCollection locate the files; an error page is no file.
    @Test
    public void readsFromTheConfiguredLocationAndTakesNoErrorPage() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Only this exact path is found; every other request gets 404 with an HTML body.
            boolean found = exchange.getRequestURI().getPath().equals("/dav/Schemas/GenericStyleSheet.xml");
            byte[] body = (found ? "<xsl:stylesheet/>" : "<html>404 Not Found</html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            WebdavResourceConfig cfg = new WebdavResourceConfig();
            // With the trailing slash on the URL and the collection appended,
            // GenericStyleSheet.xml is requested as /dav/Schemas/GenericStyleSheet.xml.
            cfg.setWebdavUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/dav/");
            cfg.setWebdavCollection("Schemas");
            XMLWebDavUtility webdav = new XMLWebDavUtility(cfg);
            assertTrue(webdav.isReady());
            assertEquals("<xsl:stylesheet/>", webdav.getResource("GenericStyleSheet.xml"));
            // The 404 body is not returned as content.
            assertNull(webdav.getResource("EMPLXSLT.XML"));
            // The conversion gives null when EMPL's schema cannot be read.
            assertNull(webdav.webDavConvertSchema("<TransactionPart Id='1'><E File='EMPL' ISN='1' Op='Insert'><F ei='1' ai='A'/></E></TransactionPart>"));
        } finally {
            // In finally, so the shared worker stops even when an assertion fails.
            PersistentWebdavUtil.shutdown();
            server.stop(0);
        }
    }

    // A PUT refused with an error status, or sent to no server, is no write: the cache keeps the
    // server's copy, so a read sees what the server holds, and the worker lives on.
    @Test(timeout = 30000)
    public void failedWriteLeavesTheCacheAsOnTheServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            boolean put = exchange.getRequestMethod().equals("PUT");
            byte[] body = "old".getBytes(StandardCharsets.UTF_8);
            // Every PUT gets 403; a GET for a path ending in /X gets 200 with "old", and every
            // other GET gets 404.
            exchange.sendResponseHeaders(put ? 403 : exchange.getRequestURI().getPath().endsWith("/X") ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        PersistentWebdavImpl webdav = new PersistentWebdavImpl("http://127.0.0.1:" + server.getAddress().getPort() + "/dav/", "Schemas");
        try {
            assertEquals("old", webdav.readResource("X"));
            webdav.writeResource("X", "new");
            assertNull(webdav.readResource("Z")); // waits for the pass that sends the write
            assertEquals("old", webdav.readResource("X"));
            // From here on, requests reach no server.
            server.stop(0);
            webdav.writeResource("X", "new");
            assertNull(webdav.readResource("Z"));
            // With the server gone, X reads as null rather than the unsent "new".
            assertNull(webdav.readResource("X"));
        } finally {
            webdav.shutdown();
            server.stop(0);
        }
    }
}
