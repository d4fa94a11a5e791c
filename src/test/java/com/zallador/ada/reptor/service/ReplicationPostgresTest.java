package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.EmbeddedArt;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.Test;

public class ReplicationPostgresTest {

    static void drop(File in, String name, String res) throws Exception {
        File f = new File(in, name);
        Files.copy(Paths.get("src/test/resources/replication/" + res), f.toPath());
        for (int i = 0; i < 300 && f.lastModified() != 0; i++) {
            Thread.sleep(100);
        }
        System.out.println("DONE " + name + " " + f.lastModified());
    }

    static void dump(String... tables) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/sqlrep", "sqlrep", "sqlrep");
             Statement st = c.createStatement()) {
            for (String t : tables) {
                StringBuilder sb = new StringBuilder("TABLE " + t + ":");
                try (ResultSet rs = st.executeQuery("SELECT * FROM \"" + t + "\"")) {
                    while (rs.next()) {
                        sb.append(" [");
                        for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) sb.append(rs.getString(i)).append(',');
                        sb.append(']');
                    }
                } catch (Exception e) { sb.append(e.getMessage()); }
                System.out.println(sb);
            }
        }
    }

    static void exec(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/sqlrep", "sqlrep", "sqlrep");
             Statement st = c.createStatement()) {
            st.execute(sql);
        }
    }

    static void dropx(File in, String name, String res) throws Exception {
        File f = new File(in, name);
        in.mkdirs();
        Files.copy(Paths.get("/tmp/h6x/" + res), f.toPath());
        for (int i = 0; i < 150 && f.lastModified() != 0; i++) {
            Thread.sleep(100);
        }
        System.out.println("DONE " + name + " " + f.lastModified());
    }

    @Test
    public void explore() throws Exception {
        exec("DROP TABLE IF EXISTS \"STAFF_LANG\", \"STAFF_INCOME\", \"STAFF\", \"SUBA_STAFF\", \"SYNCT\", \"DOWNT\"");
        exec("CREATE TABLE \"SYNCT\" (\"PERSONNEL-ID\" varchar(8) primary key, \"ISN\" integer, \"NAME\" varchar(10))");
        try (EmbeddedArt art = EmbeddedArt.start(new File("/tmp/h6x/explore.xml"))) {
            for (String d : new String[] {"sub", "down", "sync"}) new File(art.base, "art/" + d).mkdirs();
            File in = new File(art.base, "art/in");
            drop(in, "a1.xml", "create.xml");
            dropx(in, "a2.xml", "cache.xml");
            dropx(in, "a3.xml", "cache.xml");
            dropx(new File(art.base, "art/sub"), "s.xml", "sub-create.xml");
            dropx(new File(art.base, "art/sync"), "s.xml", "sync.xml");
            dropx(new File(art.base, "art/down"), "d.xml", "down.xml");
            dump("STAFF", "SUBA_STAFF", "SYNCT");
            exec("SELECT 1");
            try (Connection c = DriverManager.getConnection("jdbc:postgresql://localhost:5432/sqlrep", "sqlrep", "sqlrep");
                 ResultSet rs = c.getMetaData().getColumns(null, null, "SYNCT", null)) {
                while (rs.next()) System.out.println("COL " + rs.getString(4) + " " + rs.getString(6) + " " + rs.getInt(7));
            }
            System.out.println("BASE " + art.base);
        }
    }

    @Test
    public void explore2() throws Exception {
        exec("DROP TABLE IF EXISTS \"STAFF_LANG\", \"STAFF_LANGUAGES\", \"STAFF_INCOME\", \"STAFF\"");
        try (EmbeddedArt art = EmbeddedArt.start(new File("src/test/resources/replication/postgres.xml"))) {
            Files.write(new File(art.base, "replacements.txt").toPath(), "T STAFF_LANG STAFF_LANGUAGES\nC STAFF NAME FULL_NAME\n".getBytes());
            File in = new File(art.base, "art/in");
            drop(in, "a1.xml", "create.xml");
            dropx(in, "a2.xml", "misc.xml");
            dump("STAFF", "STAFF_LANGUAGES", "STAFF_INCOME");
            dropx(in, "a3.xml", "refr.xml");
            dump("STAFF", "STAFF_LANGUAGES", "STAFF_INCOME");
            System.out.println("BASE " + art.base);
        }
    }

    @Test
    public void scratch() throws Exception {
        exec("DROP TABLE IF EXISTS \"STAFF_LANG\", \"STAFF_INCOME\", \"STAFF\"");
        try (EmbeddedArt art = EmbeddedArt.start(new File("src/test/resources/replication/postgres.xml"))) {
            File in = new File(art.base, "art/in");
            drop(in, "a1.xml", "create.xml");
            drop(in, "a2.xml", "dml.xml");
            dump("STAFF", "STAFF_LANG", "STAFF_INCOME");
            drop(in, "a3.xml", "update.xml");
            dump("STAFF", "STAFF_LANG", "STAFF_INCOME");
            drop(in, "a4.xml", "drop.xml");
            dump("STAFF", "STAFF_LANG", "STAFF_INCOME");
            System.out.println("BASE " + art.base);
        }
    }
}
