/*
 * Supplies the Teradata-specific names that XsltWorker needs. Each dummy file name is
 * "teradata_dummy" plus an extension. The thread name becomes "ART370-Teradata-Loader" through the
 * inherited getThreadNamePrefix.
 */
package com.zallador.ada.reptor.loader;

public class XsltTeradata extends XsltWorker {

	@Override
	public String getBaseFileName() {
		return "teradata_dummy";
	}
	
	public XsltTeradata(LoaderCore loader) {
		super(loader);
	}

	@Override
	public String getDummyControlFileName() {
		return getBaseFileName() + ".ctl";
	}

	@Override
	public String getDummyLogFileName() {
		return getBaseFileName() + ".log";
	}

	@Override
	public String getDummyBadFileName() {
		return getBaseFileName() + ".bad";
	}

	@Override
	public String getDummyDiscardFileName() {
		return getBaseFileName() + ".dis";
	}

	@Override
	public String getDummyOutFileName() {
		return getBaseFileName() + ".out";
	}

	@Override
	public String getThreadName() {
		return getThreadNamePrefix() + "Teradata-Loader";
	}
}
