/*
 * Keeps one process-wide map from name to ArtLicense, reached through a lazily created singleton;
 * put replaces any license already stored under that name, and get returns null for an unknown
 * name.
 */
package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.sqlclt.ArtLicense;

import java.util.HashMap;

public class LicenseManager {
    private HashMap<String,ArtLicense> licenseMap = new HashMap<String,ArtLicense>();
    private static LicenseManager singleton = null;

    public static LicenseManager getInstance() {
        if (singleton == null) {
            singleton = new LicenseManager();
        }
        return (singleton);
    }

    public void put(String name, ArtLicense license) {
        licenseMap.put(name, license);
    }

    public ArtLicense get(String name) {
        return licenseMap.get(name);
    }
}
