/*
 * The Factory, installed through the INITIAL_CONTEXT_FACTORY system property, answers JNDI lookups
 * with data sources whose driver class comes from the looked-up name. The test checks the database
 * name DbSupportInfo reports for two known drivers, and a null name for an unknown one.
 */
package com.zallador.ada.reptor.rdbms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.spi.InitialContextFactory;

import org.apache.tomcat.dbcp.dbcp.BasicDataSource;
import org.junit.After;
import org.junit.Test;

public class DbSupportInfoTest {

	/** JNDI root whose java:comp/env holds jdbc/&lt;name&gt; DataSources with the driver class "name". */
	public static class Factory implements InitialContextFactory {
		@Override
		public Context getInitialContext(Hashtable<?, ?> env) {
			// Every method but lookup returns null; looking up java:comp/env returns the proxy
			// itself, so the next lookup reaches it again.
			return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
					(proxy, method, args) -> {
						if (!method.getName().equals("lookup")) {
							return null;
						}
						String name = String.valueOf(args[0]);
						if (name.equals("java:comp/env")) {
							return proxy;
						}
						BasicDataSource ds = new BasicDataSource();
						// Drops the first six characters, the length of "/jdbc/"; for example
						// "/jdbc/org.h2.Driver" yields "org.h2.Driver".
						ds.setDriverClassName(name.substring("/jdbc/".length()));
						return ds;
					});
		}
	}

	@After
	public void clear() {
		// Clearing the property after each test keeps this factory from reaching other tests.
		System.clearProperty(Context.INITIAL_CONTEXT_FACTORY);
	}

	@Test
	public void dbNameFollowsDriverOfDataSource() {
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, Factory.class.getName());
		assertEquals("PostgreSQL", new DbSupportInfo("org.postgresql.Driver").getDBName());
		assertEquals("Mysql", new DbSupportInfo("com.mysql.jdbc.Driver").getDBName());
		// An unrecognised driver keeps its class name, but no database name is given.
		DbSupportInfo unknown = new DbSupportInfo("org.h2.Driver");
		assertEquals("org.h2.Driver", unknown.getDriverName());
		assertNull(unknown.getDBName());
	}
}
