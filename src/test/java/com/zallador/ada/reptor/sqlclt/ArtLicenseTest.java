/*
 * Creates an empty licence file in the default licence directory and checks that a new ArtLicense
 * reports it invalid, with "License expired." as its reason and "License not valid" in its info.
 */
package com.zallador.ada.reptor.sqlclt;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

public class ArtLicenseTest {

    /** A licence file is present, the checker (the refusing stand-in in stubs/) refuses it. */
    @Test
    public void refusedLicenceIsNotValidWithItsReason() throws Exception {
        // This first instance only supplies the default directory path.
        ArtLicense probe = new ArtLicense(ArtLicense.Type.POSTGRESQL, true);
        File dir = new File(probe.getDefaultPathToLicenseDirectory());
        dir.mkdirs();
        new File(dir, "artpg37.xml").createNewFile();

        // A fresh instance is made after the file exists.
        ArtLicense license = new ArtLicense(ArtLicense.Type.POSTGRESQL, true);
        assertFalse(license.validateLicense());
        assertTrue(license.getErrorMessage(), license.getErrorMessage().contains("License expired."));
        assertTrue(license.getInfo(true).toString().contains("License not valid"));
    }
}
