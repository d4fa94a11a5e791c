/*
 * Supplies the generic XSLT worker with PostgreSQL-specific names: every dummy file starts with
 * "postgresql_dummy", the control file ends in ".sql", and the worker thread's name ends with
 * "Postgresql-Loader".
 */
package com.zallador.ada.reptor.loader;

public class XsltPostgresql extends XsltWorker
{
	@Override
	public String getBaseFileName()
	{
		return "postgresql_dummy";
	}
	
	public XsltPostgresql(LoaderCore loader)
	{
		super(loader);
	}

	@Override
	public String getDummyControlFileName()
	{
		return getBaseFileName()+".sql";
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
		return getThreadNamePrefix()+"Postgresql-Loader";
	}
}
