package com.zallador.ada.reptor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CacheFileTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String base;

	// Both files live in <catalina.base>/work, here a temporary folder.
	@Before
	public void tempCatalinaBase() throws Exception {
		base = System.getProperty("catalina.base");
		System.setProperty("catalina.base", tmp.getRoot().getPath());
		tmp.newFolder("work");
	}

	@After
	public void restoreCatalinaBase() {
		if (base == null) {
			System.clearProperty("catalina.base");
		} else {
			System.setProperty("catalina.base", base);
		}
	}

	// The committed marker of an enabled run survives a restart, also across a run with the cache disabled.
	@Test
	public void committedMarkerSurvivesRestarts() throws Exception {
		CacheFile run1 = new CacheFile("true");
		run1.save("file1", "postgres", "2026-01-01T10:00:01.000Z");
		run1.shutDown();
		new CacheFile("false").shutDown();

		CacheFile run3 = new CacheFile("true");
		assertEquals(0, run3.isCommitted("file1", "postgres", "2026-01-01T10:00:01.000Z"));
		assertTrue(run3.isCommitted("file1", "postgres", "2026-01-01T10:00:00.500Z") > 0);
		assertTrue(run3.isCommitted("file1", "postgres", "2026-01-01T10:00:02.000Z") < 0);
		assertEquals(-1, run3.isCommitted("file1", "mariadb", "2026-01-01T10:00:01.000Z"));
	}

	// The initial-state ranges of an enabled run survive a restart, also across a run with the feature
	// disabled, and overlapping ranges merge.
	@Test
	public void initialStateRangesSurviveRestartsAndMerge() throws Exception {
		AdaTimestamp run1 = new AdaTimestamp("true");
		run1.save("file1", "2026/01/01-10:00:00.000", "2026/01/01-10:00:30.000");
		run1.shutDown();
		new AdaTimestamp("false").shutDown();

		AdaTimestamp run3 = new AdaTimestamp("true");
		assertTrue(run3.InInitialState("file1", "2026/01/01-10:00:10.000000"));
		assertFalse(run3.InInitialState("file1", "2026/01/01-10:00:50.000000"));

		// Ranges overlapping a stored one, without sharing a boundary, join it.
		run3.save("file1", "2026/01/01-10:00:20.000", "2026/01/01-10:00:40.000");
		run3.save("file2", "2026/01/01-10:00:10.000", "2026/01/01-10:00:20.000");
		run3.save("file2", "2026/01/01-10:00:00.000", "2026/01/01-10:00:30.000");
		assertTrue(run3.InInitialState("file1", "2026/01/01-10:00:25.000000"));
		assertTrue(run3.InInitialState("file2", "2026/01/01-10:00:25.000000"));
		assertFalse(run3.InInitialState("file1", "2026/01/01-10:00:45.000000"));
	}
}
