/*
 * Supplies the generic XSLT worker with DB2-specific names: a ".bat" control file, the shared log,
 * bad, discard and out extensions, and two extra names for an error and a format file. The worker
 * thread's name ends with "Db2-Loader".
 */
package com.zallador.ada.reptor.loader;

/**
 * All dummy file names share one base name and differ only by extension. The thread name starts
 * with getThreadNamePrefix().
 */
public class XsltDb2 extends XsltWorker
{
	@Override
	public String getBaseFileName()
	{
		return "db2_dummy";
	}
	
	public XsltDb2(LoaderCore loader)
	{
		super(loader);
	}

	@Override
	public String getDummyControlFileName()
	{
		return getBaseFileName()+".bat";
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
	
	public String getDummyErrorFileName()
	{
		return getBaseFileName()+".err";
	}
	
	public String getDummyFormatFileName()
	{
		return getBaseFileName()+".fmt";
	}

	@Override
	public String getThreadName() 
	{ 
		return getThreadNamePrefix()+"Db2-Loader";
	}
}
