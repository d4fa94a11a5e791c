/*
 * Supplies the generic XSLT worker with SQL Server names built on "sqlserver_dummy": a ".bat"
 * control file, log, bad, discard and out files, and two extra names for an error and a format
 * file. The thread name ends with "SqlServer-Loader".
 */
package com.zallador.ada.reptor.loader;

public class XsltSqlServer extends XsltWorker
{
	@Override
	public String getBaseFileName()
	{
		return "sqlserver_dummy";
	}
	
	public XsltSqlServer(LoaderCore loader)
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
		return getThreadNamePrefix()+"SqlServer-Loader";
	}
}
