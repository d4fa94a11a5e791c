package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.EmbeddedArt;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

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

    @Test
    public void scratch() throws Exception {
        try (EmbeddedArt art = EmbeddedArt.start(new File("src/test/resources/replication/postgres.xml"))) {
            File in = new File(art.base, "art/in");
            drop(in, "a1.xml", "create.xml");
            drop(in, "a2.xml", "dml.xml");
            drop(in, "a3.xml", "update.xml");
            Thread.sleep(2000);
            System.out.println("BEFORE DROP");
            new ProcessBuilder("bash","-c","PGPASSWORD=sqlrep; export PGPASSWORD; for t in STAFF STAFF_INCOME STAFF_LANG; do psql -h localhost -U sqlrep sqlrep -c \"select * from \\\"$t\\\"\"; done").inheritIO().start().waitFor();
            drop(in, "a4.xml", "drop.xml");
            Thread.sleep(3000);
            System.out.println("BASE " + art.base);
        }
    }
}
