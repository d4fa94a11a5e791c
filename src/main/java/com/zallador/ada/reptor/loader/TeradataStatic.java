/*
 * Builds three loader settings from the runtime environment: a bin directory one level above the
 * catalina home, a logs directory under the catalina.base system property, and a launch script
 * name.
 */
package com.zallador.ada.reptor.loader;

import com.zallador.ada.reptor.util.Define;

public class TeradataStatic {
	
	private static final String LAUNCHNAME = "ArtRunMLoad";
	private static final String DATDIR     = "catalina.base";
	
	public static String getBatDir() {
		
		String          sBatDir   = null;
		StringBuilder   sb        = new StringBuilder();
		 
		sb.append(Define.getCatalinaHome()).append(Define.fileSep);
		sb.append("..").append(Define.fileSep).append("bin");
		sBatDir = sb.toString();
		
		return sBatDir;
	}
	public static String getDatDir() {
		
		String          sDatDir   = null;
		
		sDatDir = System.getProperty(DATDIR) + Define.fileSep + "logs";
		
		return sDatDir;
	}
	public static String getLaunchName() {

		String          sName = null;
		
		if (Define.fileSep.equals("\\")){
			sName = LAUNCHNAME + ".bat";
		}
		if (Define.fileSep.equals("/")){
			sName = LAUNCHNAME + ".sh";
		}
		
		// The extension follows the file separator: a backslash gives ".bat" and a slash gives
		// ".sh"; any other separator leaves the name null.
		return sName;
	}
}
