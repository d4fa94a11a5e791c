/*
 * Supplies the generic XSLT worker with Oracle-specific names: every dummy file starts with
 * "oracle_dummy", the control file ends in ".ctl", and the worker thread's name ends with
 * "Oracle-Loader".
 */
package com.zallador.ada.reptor.loader;

public class XsltOracle extends XsltWorker
{
	@Override
	public String getBaseFileName()
	{
		return "oracle_dummy";
	}
	
	public XsltOracle(LoaderCore loader)
	{
		super(loader);
	}

	@Override
	public String getDummyControlFileName()
	{
		return getBaseFileName()+".ctl";
	}

	@Override
	public String getDummyLogFileName()
	{
		return getBaseFileName()+".log";
	}

	@Override
	public String getDummyBadFileName()
	{
		return getBaseFileName()+".bad";
	}

	@Override
	public String getDummyDiscardFileName()
	{
		return getBaseFileName()+".dis";
	}

	@Override
	public String getDummyOutFileName()
	{
		return getBaseFileName()+".out";
	}
	
	@Override
	public String getThreadName() 
	{ 
		return getThreadNamePrefix()+"Oracle-Loader";
	}
}
