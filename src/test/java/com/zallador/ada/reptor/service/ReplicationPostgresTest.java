/*
 * Runs one EmbeddedArt from postgres.xml for all tests of the class, started in @BeforeClass and
 * closed in @AfterClass, against a PostgreSQL database on localhost. Each test drops resource
 * files into a source directory of its own. It then polls until the source marks a file done, the
 * schema reaches WebDAV or an awaited log text appears, and checks tables, column metadata or the
 * log. The static helpers RES, put, schemaSaved and log are also used by ReplicationMariaDbTest.
 */
package com.zallador.ada.reptor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zallador.ada.reptor.EmbeddedArt;
import com.zallador.ada.reptor.config.SubscriptionResourceConfig;
import com.zallador.ada.reptor.config.SubscriptionResourceFactory;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main job against PostgreSQL as the program runs it (src/test/resources/replication/postgres.xml):
 * files dropped into a file source's directory go through the engine into the target's tables.
 */
public class ReplicationPostgresTest {

    static final String RES = "src/test/resources/replication/";
    /**
     * This single engine is shared by all tests, so their effects on the engine and on the
     * database add up; no test resets it.
     */
    private static EmbeddedArt art;

    @BeforeClass
    public static void start() throws Exception {
        // Clears the tables of earlier runs and creates SYNCT in advance, so that the sync test
        // changes an existing table. The names are quoted because PostgreSQL folds unquoted names
        // to lower case.
        sql("DROP TABLE IF EXISTS \"STAFF_LANG\", \"STAFF_INCOME\", \"STAFF_AWARD_PRIZE\", \"STAFF_AWARD\", \"STAFF\", \"SYNCT\"");
        sql("CREATE TABLE \"SYNCT\" (\"PERSONNEL-ID\" varchar(8) PRIMARY KEY, \"ISN\" integer, \"NAME\" varchar(10))");
        art = EmbeddedArt.start(new File(RES + "postgres.xml"));
        art.awaitEngines();
    }

    @AfterClass
    public static void stop() throws Exception {
        art.close();
    }

    static Connection connect() throws SQLException {
        Properties user = new Properties();
        user.put("user", "sqlrep");
        user.put("password", "sqlrep");
        // Every helper call opens a new connection with fixed credentials to the database sqlrep.
        return new org.postgresql.Driver().connect("jdbc:postgresql://localhost:5432/sqlrep", user);
    }

    static void sql(String statement) throws SQLException {
        try (Connection c = connect(); Statement st = c.createStatement()) {
            st.execute(statement);
        }
    }

    /** The rows of a query, columns joined by ',' and rows by '|'. */
    static String rows(String query) throws SQLException {
        StringBuilder sb = new StringBuilder();
        // Column values are read with getString, so a SQL NULL appears as the text null.
        try (Connection c = connect(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(query)) {
            while (rs.next()) {
                sb.append(sb.length() > 0 ? "|" : "");
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    sb.append(i > 1 ? "," : "").append(rs.getString(i));
                }
            }
        }
        return sb.toString();
    }

    /** Drops the resource as name into the directory dir of catalina.base; true once the source marked it done (mtime 0). */
    static boolean put(EmbeddedArt art, String dir, String name, String resource) throws Exception {
        File f = new File(art.base, dir + "/" + name);
        Files.copy(Paths.get(RES + resource), f.toPath());
        // Polls every 100 ms for up to 300 rounds, about 30 s. The result is taken after the loop,
        // so a timeout gives false.
        for (int i = 0; i < 300 && f.lastModified() != 0; i++) {
            Thread.sleep(100);
        }
        return f.lastModified() == 0;
    }

    /** Waits until the schema of a Create is in WebDAV (no write may be pending when Tomcat stops). */
    static boolean schemaSaved(EmbeddedArt art, String file) throws Exception {
        File dav = new File(art.base, "webapps/webdav/ADABASReplicator");
        for (int i = 0; i < 100 && !(new File(dav, file + ".XML").isFile() && new File(dav, file + "XSLT.XML").isFile()); i++) {
            Thread.sleep(100);
        }
        // Both files may exist before their writes end, so a further 300 ms passes before the
        // check. That final check looks only at the XSLT file.
        Thread.sleep(300);
        return new File(dav, file + "XSLT.XML").isFile();
    }

    static String log(EmbeddedArt art, String awaited) throws Exception {
        // Re-reads the whole log every 100 ms, the first read coming after the first sleep, until
        // it contains awaited, for up to about 30 s. It returns the last text read even if awaited
        // never appeared.
        String log = "";
        for (int i = 0; i < 300 && !log.contains(awaited); i++) {
            Thread.sleep(100);
            log = new String(Files.readAllBytes(new File(art.base, "logs/sqlrep.log").toPath()), "UTF-8");
        }
        return log;
    }

    @Test
    public void createInsertUpdateDeleteThenC5Drop() throws Exception {
        assertTrue(put(art, "art/in", "1.xml", "staff-create.xml"));
        assertTrue(schemaSaved(art, "STAFF"));
        assertTrue(put(art, "art/in", "2.xml", "staff-insert.xml"));
        assertEquals("P1,1,SMITH|P2,2,JONES", rows("SELECT * FROM \"STAFF\" ORDER BY 1"));
        assertEquals("P1,ENG,1|P1,FRE,2|P2,GER,1", rows("SELECT * FROM \"STAFF_LANG\" ORDER BY 1, 3"));
        assertEquals("P1,1,P1_1,1000,EUR|P1,2,P1_2,1200,USD", rows("SELECT * FROM \"STAFF_INCOME\" ORDER BY 2"));

        assertTrue(put(art, "art/in", "3.xml", "staff-change.xml"));
        assertEquals("P1,1,SMYTHE", rows("SELECT * FROM \"STAFF\""));
        assertEquals("P1,ENG,1|P1,SPA,2", rows("SELECT * FROM \"STAFF_LANG\" ORDER BY 3"));
        assertEquals("1000|1300", rows("SELECT \"SALARY\" FROM \"STAFF_INCOME\" ORDER BY 1"));
        // the change gave AWARD occurrence 1 YEAR, GOLD and SILVER, then nulled YEAR and GOLD: SILVER stays
        assertEquals("P1_1,SILVER,2", rows("SELECT * FROM \"STAFF_AWARD_PRIZE\""));

        // TransactionCache: the inserts' committed markers were applied already, so they are skipped
        assertTrue(put(art, "art/in", "4.xml", "staff-insert.xml"));
        // The name is still SMYTHE from the change, so the repeated inserts did not overwrite it.
        assertEquals("P1,1,SMYTHE", rows("SELECT * FROM \"STAFF\""));

        assertTrue(put(art, "art/in", "5.xml", "staff-drop.xml"));
        assertEquals("", rows("SELECT tablename FROM pg_tables WHERE tablename LIKE 'STAFF%'"));
    }

    @Test
    public void syncDdlApplyWidensAndAddsColumnsOfAnExistingTable() throws Exception {
        assertTrue(put(art, "art/sync", "1.xml", "synct-create.xml"));
        assertTrue(schemaSaved(art, "SYNCT"));
        // NAME in SYNCT was created as varchar(10) and now reads 20, and CITY is a new column.
        assertEquals("CITY,varchar,10|ISN,int4,null|NAME,varchar,20|PERSONNEL-ID,varchar,8",
                rows("SELECT column_name, udt_name, character_maximum_length FROM information_schema.columns"
                        + " WHERE table_name = 'SYNCT' ORDER BY 1"));
    }

    @Test
    public void syncDdlApplyAddsNewFloatAndDateColumns() throws Exception {
        // Both statements go in one execute call, which the PostgreSQL driver accepts for a plain
        // Statement.
        sql("DROP TABLE IF EXISTS \"SYNCF\"; CREATE TABLE \"SYNCF\" (\"ID\" varchar(8) PRIMARY KEY, \"ISN\" integer)");
        assertTrue(put(art, "art/sync", "2.xml", "syncf-create.xml"));
        assertTrue(schemaSaved(art, "SYNCF"));
        // BORN and RATE are added as date and float4 beside the existing ID and ISN.
        assertEquals("BORN,date|ID,varchar|ISN,int4|RATE,float4", rows("SELECT column_name, udt_name"
                + " FROM information_schema.columns WHERE table_name = 'SYNCF' ORDER BY 1"));
    }

    @Test
    public void replayOfAFailedSubscriptionBatchKeepsTheSubscriptionsTargets() throws Exception {
        File f = new File(art.base, "art/sub/1.xml");
        Files.copy(Paths.get(RES + "sub-insert.xml"), f.toPath());
        // pglower finds no table "subt": the batch is replayed once, fails again and the source stops
        String stop = "[ART37x-File4] ConnectorThread - ART0803I", log = log(art, stop);
        // The ART0803I line of the named thread shows that this source stopped, and the non-zero
        // mtime shows that the file was left unprocessed.
        assertTrue(log, log.contains(stop) && f.lastModified() != 0);
        // After the replay, the subscription's first target is still pglower.
        assertEquals("pglower", ((SubscriptionResourceConfig) SubscriptionResourceFactory.getResource("sub")).obtainTargets()[0]);
    }

    @Test
    public void unreachableFirstTargetOfASubscriptionIsRetriedThenTheUnitOfWorkIsRolledBack() throws Exception {
        File f = new File(art.base, "art/subdown/1.xml");
        // Writes a copy of sub-insert.xml whose subscription 'sub' is renamed 'subdown'.
        Files.write(f.toPath(), new String(Files.readAllBytes(Paths.get(RES + "sub-insert.xml")), "UTF-8").replace("'sub'", "'subdown'").getBytes("UTF-8"));
        String log = log(art, "'subdown'");
        // log returns as soon as any ART0106E is in the log. The loop therefore re-reads, up to
        // 100 times, until an ART0106E appears after the first mention of 'subdown'.
        for (int i = 0; i < 100 && !log.substring(log.indexOf("'subdown'")).contains("ART0106E"); i++) {
            log = log(art, "ART0106E");
        }
        assertTrue(log, !log.contains("IllegalArgumentException") && f.lastModified() != 0);
    }

    @Test
    public void unreachableDatabaseIsRetriedThenTheUnitOfWorkIsRolledBack() throws Exception {
        Files.copy(Paths.get(RES + "staff-insert-long.xml"), new File(art.base, "art/down/1.xml").toPath());
        String log = log(art, "ART0106E");
        // Two retries, numbered 1 of 2 and 2 of 2, must be logged along with the ART0106E of the
        // failed unit of work.
        assertTrue(log, log.contains("ART0111I: Database retry 1 of 2") && log.contains("ART0111I: Database retry 2 of 2")
                && log.contains("ART0106E"));
        assertTrue(new File(art.base, "art/down/1.xml").lastModified() != 0);
    }
}
