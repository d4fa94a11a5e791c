/*
 * Reads build details from the "sqlrep" section of the manifest in the jar holding this class,
 * exposing them through plain getters. Construction throws unless the class came from a jar URL.
 * version keeps Define.s_artversion unless Implementation-Version is longer than four characters.
 */
package com.zallador.ada.reptor.util;

import java.io.InputStream;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class ManifestInfo {

	private String buildNumber;
	private String buildDate;
	private String vendor;
	private String hotFixVersion;
	private String svnrevision;
	private String version = Define.s_artversion;

	public ManifestInfo() throws Exception {

		String className = this.getClass().getSimpleName() + ".class";
		String classPath = this.getClass().getResource(className).toString();
		// A class resource inside a jar has a URL starting with "jar:". A class loaded from a
		// directory gives a "file:" URL and fails here.
		if (!classPath.startsWith("jar")) {
			throw new Exception("Class not from jar.");
		}

		// Keeps everything up to and including the last "!". For example,
		// "jar:file:/a/app.jar!/pkg/ManifestInfo.class" becomes
		// "jar:file:/a/app.jar!/META-INF/MANIFEST.MF".
		String manifestPath = classPath.substring(0,
				classPath.lastIndexOf("!") + 1)
				+ "/META-INF/MANIFEST.MF";
		InputStream inputStream = null;
		inputStream = new URL(manifestPath).openStream();
		try {

		Manifest manifest = new Manifest(inputStream);

		// getAttributes returns null when there is no "sqlrep" section, so the next line then
		// throws NullPointerException. Implementation-Version must also be present.
		Attributes attr = manifest.getAttributes("sqlrep");
		buildNumber = attr.getValue("Build-Number");
		buildDate = attr.getValue("Build-Date");
		vendor = attr.getValue("Implementation-Vendor");
		hotFixVersion = attr.getValue("Hot-Fix-Version");
		svnrevision = attr.getValue("SVN-Revision");
		String implVersion = attr.getValue("Implementation-Version");
		// Takes characters 1 to 3, so "V3712" becomes "3.7.1".
		if (implVersion.length() > 4) {
			version = "" + implVersion.charAt(1) + "." + implVersion.charAt(2)
					+ "." + implVersion.charAt(3);
		}
		} finally {
		if (inputStream != null) {
			inputStream.close();
		}
		}
	}

	public String getBuildNumber() {
		return buildNumber;
	}

	public String getBuildDate() {
		return buildDate;
	}

	public String getVendor() {
		return vendor;
	}

	public String getHotFixVersion() {
		return hotFixVersion;
	}

	public String getSvnrevision() {
		return svnrevision;
	}
	
	public String getVersion(){
		return version;
	}

}
