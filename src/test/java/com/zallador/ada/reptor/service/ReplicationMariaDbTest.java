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

public class ReplicationMariaDbTest {

    static void drop(File in, String name, String res) throws Exception {
        File f = new File(in, name);
        Files.copy(Paths.get("src/test/resources/replication/" + res), f.toPath());
        for (int i = 0; i < 300 && f.lastModified() != 0; i++) {
            Thread.sleep(100);
        }
        System.out.println("DONE " + name + " " + f.lastModified());
    }

    static void dump(String... tables) throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/sqlrep?useSSL=false", "sqlrep", "sqlrep");
             Statement st = c.createStatement()) {
            for (String t : tables) {
                StringBuilder sb = new StringBuilder("TABLE " + t + ":");
                try (ResultSet rs = st.executeQuery("SELECT * FROM `" + t + "`")) {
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
        try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/sqlrep?useSSL=false", "sqlrep", "sqlrep");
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
        exec("DROP TABLE IF EXISTS STAFF_LANG, STAFF_INCOME, STAFF, SYNCT");
        exec("CREATE TABLE SYNCT (`PERSONNEL-ID` varchar(8) primary key, ISN integer, NAME varchar(10))");
        try (EmbeddedArt art = EmbeddedArt.start(new File("/tmp/h6x/mexplore.xml"))) {
            new File(art.base, "art/sync").mkdirs();
            File in = new File(art.base, "art/in");
            drop(in, "a1.xml", "create.xml");
            drop(in, "a2.xml", "dml.xml");
            drop(in, "a3.xml", "update.xml");
            dump("STAFF", "STAFF_LANG", "STAFF_INCOME");
            dropx(new File(art.base, "art/sync"), "s.xml", "sync.xml");
            try (Connection c = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/sqlrep?useSSL=false", "sqlrep", "sqlrep");
                 ResultSet rs = c.getMetaData().getColumns(null, null, "SYNCT", null)) {
                while (rs.next()) System.out.println("COL " + rs.getString(4) + " " + rs.getString(6) + " " + rs.getInt(7));
            }
            System.out.println("BASE " + art.base);
        }
    }

    @Test
    public void scratch() throws Exception {
        exec("DROP TABLE IF EXISTS STAFF_LANG, STAFF_INCOME, STAFF");
        try (EmbeddedArt art = EmbeddedArt.start(new File("src/test/resources/replication/mariadb.xml"))) {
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
