/*
 * Drives the engine configured by mariadb.xml against a MariaDB database reached through the MySQL
 * driver, and checks the rows it writes. Files are dropped with the helpers of
 * ReplicationPostgresTest: a Create, long-form inserts and changes, and a drop. Next comes an
 * insert for the dropped table, which must stop the source. Last are inserts into a table keyed by
 * two columns, dropped into the art/dbi directory.
 */
package com.zallador.ada.reptor.service;

import static com.zallador.ada.reptor.service.ReplicationPostgresTest.log;
import static com.zallador.ada.reptor.service.ReplicationPostgresTest.put;
import static com.zallador.ada.reptor.service.ReplicationPostgresTest.schemaSaved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zallador.ada.reptor.EmbeddedArt;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import org.junit.Test;

/**
 * The main job against MariaDB through the MySQL dialect (src/test/resources/replication/mariadb.xml),
 * with long-form events and statements sent in batches.
 */
public class ReplicationMariaDbTest {

    /**
     * Joins columns by ',' and rows by '|'. It returns null when the statement yields no result
     * set, as a DROP does, and "" when a query finds no rows.
     */
    static String rows(String query) throws SQLException {
        Properties user = new Properties();
        user.put("user", "sqlrep");
        user.put("password", "sqlrep");
        StringBuilder sb = new StringBuilder();
        try (Connection c = new com.mysql.jdbc.Driver().connect("jdbc:mysql://127.0.0.1:3306/sqlrep?useSSL=false", user);
             Statement st = c.createStatement()) {
            if (!st.execute(query)) {
                return null;
            }
            try (ResultSet rs = st.getResultSet()) {
                while (rs.next()) {
                    sb.append(sb.length() > 0 ? "|" : "");
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        sb.append(i > 1 ? "," : "").append(rs.getString(i));
                    }
                }
            }
        }
        return sb.toString();
    }

    @Test
    public void createInsertUpdateDeleteC5DropThenATransactionForTheDroppedTable() throws Exception {
        // Removes tables that a previous run may have left; the child tables are listed before
        // STAFF.
        rows("DROP TABLE IF EXISTS STAFF_LANG, STAFF_INCOME, STAFF, PAIR");
        try (EmbeddedArt art = EmbeddedArt.start(new File(ReplicationPostgresTest.RES + "mariadb.xml"))) {
            art.awaitEngines();
            assertTrue(put(art, "art/in", "1.xml", "staff-create.xml"));
            assertTrue(schemaSaved(art, "STAFF"));
            assertTrue(put(art, "art/in", "2.xml", "staff-insert-long.xml"));
            // STAFF rows hold the key, the ISN and the name. The mu values land in STAFF_LANG and
            // the pe occurrences in STAFF_INCOME, each with its occurrence index.
            assertEquals("P1,1,SMITH|P2,2,JONES", rows("SELECT * FROM STAFF ORDER BY 1"));
            assertEquals("P1,ENG,1|P1,FRE,2|P2,GER,1", rows("SELECT * FROM STAFF_LANG ORDER BY 1, 3"));
            assertEquals("P1,1,P1_1,1000,EUR|P1,2,P1_2,1200,USD", rows("SELECT * FROM STAFF_INCOME ORDER BY 2"));

            assertTrue(put(art, "art/in", "3.xml", "staff-change-long.xml"));
            assertEquals("P1,1,SMYTHE", rows("SELECT * FROM STAFF"));
            assertEquals("P1,ENG,1|P1,SPA,2", rows("SELECT * FROM STAFF_LANG ORDER BY 3"));
            assertEquals("1000|1300", rows("SELECT SALARY FROM STAFF_INCOME ORDER BY 1"));

            assertTrue(put(art, "art/in", "4.xml", "staff-drop.xml"));
            // An empty string means no table whose name starts with STAFF is left in the sqlrep
            // schema.
            assertEquals("", rows("SELECT table_name FROM information_schema.tables WHERE table_schema = 'sqlrep' AND table_name LIKE 'STAFF%'"));

            // the SQL error is logged and stops the source (ART0803I); the file stays unprocessed
            File missing = new File(art.base, "art/in/5.xml");
            Files.copy(Paths.get(ReplicationPostgresTest.RES + "staff-insert.xml"), missing.toPath());
            String log = log(art, "ART0803I");
            assertTrue(log, log.contains("ART0803I") && log.contains("Table 'sqlrep.STAFF_INCOME' doesn't exist"));
            // A non-zero modification time means the source never marked the file done.
            assertFalse(missing.lastModified() == 0);

            // delete before insert deletes by the whole key (A, B), so the second row leaves the first alone
            assertTrue(put(art, "art/dbi", "1.xml", "pair-insert.xml"));
            // Both rows share A1, so finding both rows shows that the delete matched on B as well.
            assertEquals("A1,B1,1,FIRST|A1,B2,2,SECOND", rows("SELECT * FROM PAIR ORDER BY B"));
        }
    }
}
