package com.zallador.ada.reptor.webdav;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Static holder of the single PersistentWebdavImpl. setLocation must run before the other methods,
 * and later calls with another location are ignored.
 */
public class PersistentWebdavUtil {
	private static final Logger logger = LogManager.getLogger(PersistentWebdavUtil.class);
	private static PersistentWebdavImpl _impl = null;

	/*
	 * Private constructor - this class is not instantiated.
	 */
	private PersistentWebdavUtil() {
		super();
	}

	public static synchronized void setLocation(String url, String collection) throws Exception {
		if (_impl == null) {
			if( logger.isDebugEnabled() ) {
				logger.debug("DEBUG: PersistentWebdavUtil:setLocation: " + url + " " + collection);
			}
			_impl = new PersistentWebdavImpl( url, collection );
		}
	}

	public static boolean writeResource(String fileName, String fileContent) {
		return _impl.writeResource(fileName, fileContent);
	}

	public static String readResource(String fileName) {
		return _impl.readResource(fileName);
	}

	public static void shutdown() {
		// Null when no WebDAV access was made
		if (_impl != null) {
			_impl.shutdown();
		}
	}
}
