/*
 * Starts an embedded server from conf/sqlrep.xml, checks that its config page lists the JNDI
 * resources and that both manager threads run, then closes it. After close it expects resource and
 * metrics log files and, within about five seconds, no thread of the program left.
 */
package com.zallador.ada.reptor.servlets;

import static org.junit.Assert.assertTrue;

import com.zallador.ada.reptor.EmbeddedArt;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;

public class ARTServletSourceTest {

    private static boolean running(String namePart) {
        // Matches by substring over every live thread's name.
        return Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.getName().contains(namePart));
    }

    @Test(timeout = 120000)
    public void startsFromTheExampleContextListsItAndStops() throws Exception {
        EmbeddedArt art = EmbeddedArt.start(new File("conf/sqlrep.xml"));
        try {
            art.awaitEngines();
            String html = art.get("/sqlrep/config");
            assertTrue(html, html.contains("getResources: Entered java:comp/env/jdbc")
                    && html.contains("Next Element2 : mariadb") && html.contains("Next Element2 : config"));
            assertTrue(running("ART37x-SourceManager") && running("ART37x-EngineManager"));
        } finally {
            art.close();
        }
        // If the logs directory is missing, list() returns null and the string becomes "null", so
        // the next assertion fails and shows it.
        String logs = Arrays.toString(new File(art.base, "logs").list());
        assertTrue(logs, logs.contains("ArtResource_") && logs.contains("ArtMetrics_"));
        // Waits at most 50 × 100 ms = 5 s for the thread to end before checking.
        for (int i = 0; i < 50 && running("PersistentWebsavImpl"); i++) {
            Thread.sleep(100);
        }
        assertTrue("destroy() leaves no program thread", !running("ART37x-") && !running("PersistentWebsavImpl"));
    }
}
