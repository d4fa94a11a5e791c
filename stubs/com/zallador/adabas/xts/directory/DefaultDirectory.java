// Stand-in for the XTS directory client (com.zallador.adabas.xts.directory, served by no registry).
// setParameters takes "KEY=value" pairs separated by ';' and sets each as a system property, e.g. XTSDSURL.
package com.zallador.adabas.xts.directory;

public class DefaultDirectory {

	public void setParameters(String parameters) {
		for (String p : parameters.split(";")) {
			int i = p.indexOf('=');
			if (i > 0)
				System.setProperty(p.substring(0, i).trim(), p.substring(i + 1));
		}
	}
}
