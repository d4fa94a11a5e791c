/*
 * Checks that getMessage fills the Adabas.CreateOk text with "7" as the database and "20" as the
 * file.
 */
package com.zallador.ada.reptor.messages;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MessageManagerTest {

    @Test
    public void formatsBundleTextWithArguments() {
        assertEquals("ART1402I: File 20 in Adabas database 7 created",
                MessageManager.getMessage("Adabas.CreateOk", "7", "20"));
    }
}
