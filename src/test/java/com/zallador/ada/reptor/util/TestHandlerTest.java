/*
 * Runs the program twice, each time in a child JVM that enters main with TEST_MODE and TEST_DIR in
 * its environment. Mode 1 runs against PostgreSQL and records the SQL of the two input
 * transactions under output/recorded. Mode 2 runs on a copy of the context whose database address
 * reaches nothing, and the files it writes under output/result must match the recordings.
 */
package com.zallador.ada.reptor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallador.ada.reptor.EmbeddedArt;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Test mode as the program reads it from its environment: each mode is a program run in its own JVM. */
public class TestHandlerTest {

    private static final String RES = "src/test/resources/com/zallador/ada/reptor/util/";

    /** One program run: puts each input file into the file source's directory and waits until it is committed. */
    public static void main(String[] args) throws Exception {
        EmbeddedArt art = EmbeddedArt.start(new File(args[0]));
        int status = 0;
        for (int i = 1; i < args.length; i++) {
            // Input files are named t1.xml, t2.xml and so on by argument position.
            File f = new File(art.base, "art/in/t" + i + ".xml");
            Files.copy(Paths.get(args[i]), f.toPath());
            // lastModified returns 0 once the file is gone, so this waits up to 600 × 100 ms = 60
            // s for the program to take the file away.
            for (int t = 0; t < 600 && f.lastModified() != 0; t++) {
                Thread.sleep(100);
            }
            // Any file still present after its wait sets bit 1, so the exit status is 0 only if
            // every file was taken.
            status |= f.lastModified() == 0 ? 0 : 1;
        }
        art.close();
        System.exit(status);
    }

    private static void run(int mode, File dir, String context) throws Exception {
        // The child runs this class's main on the same classpath, with the context first and then
        // the two input files.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), TestHandlerTest.class.getName(), context,
                RES + "testmode-create.xml", RES + "testmode-update.xml");
        File log = new File(dir, "mode" + mode + ".log");
        // Output and errors of each run go to modeN.log in the test directory, which is kept
        // afterwards.
        pb.redirectErrorStream(true).redirectOutput(log);
        pb.environment().put("TEST_MODE", String.valueOf(mode));
        pb.environment().put("TEST_DIR", dir.getPath());
        Process p = pb.start();
        // A run still going after 120 s is killed, and the assertion below fails before exitValue
        // is read.
        boolean ended = p.waitFor(120, TimeUnit.SECONDS);
        if (!ended) {
            p.destroyForcibly();
        }
        assertTrue("mode " + mode + " run ends, see " + log, ended);
        assertEquals("mode " + mode + " run commits both files, see " + log, 0, p.exitValue());
    }

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir, "output/" + name).toPath()), "UTF-8");
    }

    @Test
    public void recordsTheSqlOfATransactionThenReproducesItWithoutTheDatabase() throws Exception {
        // Needs PostgreSQL at localhost:5432, and the table is dropped and recreated on each test
        // run.
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/sqlrep", "sqlrep", "sqlrep");
             Statement st = c.createStatement()) {
            st.execute("DROP TABLE IF EXISTS \"TMODE\"");
            st.execute("CREATE TABLE \"TMODE\" (\"ID\" varchar(8) PRIMARY KEY, \"ISN\" integer, \"NAME\" varchar(20))");
        }
        File dir = Files.createTempDirectory("sqlrep-testmode").toFile(); // kept, with the runs' logs
        run(1, dir, RES + "testmode.xml");
        // the numeric ISN is unquoted: the column types came from the database metadata
        assertEquals("Update \"TMODE\" SET  \"ISN\" = 1,  \"NAME\" = 'NEW' WHERE \"ID\" = 'T1'", read(dir, "recorded/1.txt"));
        File noDatabase = new File(dir, "nodb.xml");
        // Port 1 on the loopback address replaces the database address, so mode 2 reaches no
        // database.
        Files.write(noDatabase.toPath(), new String(Files.readAllBytes(Paths.get(RES + "testmode.xml")), "UTF-8")
                .replace("localhost:5432", "127.0.0.1:1").getBytes("UTF-8"));
        run(2, dir, noDatabase.getPath());
        // Both recorded statements must come out identical without the database.
        assertEquals(read(dir, "recorded/0.txt"), read(dir, "result/0.txt"));
        assertEquals(read(dir, "recorded/1.txt"), read(dir, "result/1.txt"));
    }
}
