package com.zallador.ada.reptor.webdav;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.transformer.TransformerDocument;
import com.zallador.ada.reptor.util.Define;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpConnectionManager;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.SimpleHttpConnectionManager;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.httpclient.methods.InputStreamRequestEntity;
import org.apache.commons.httpclient.methods.RequestEntity;
import org.apache.commons.httpclient.params.HttpConnectionManagerParams;
import org.apache.jackrabbit.webdav.client.methods.PutMethod;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Caches resources and queues reads and writes. One worker thread, started by the constructor,
 * does all WebDAV traffic. Every shared field is guarded by the _cache monitor.
 */
public class PersistentWebdavImpl implements Runnable, PersistentInterface {
	private static final Logger logger = LogManager.getLogger(PersistentWebdavImpl.class);
	private HttpClient _client = null;
	private String _pathInfo = null;
	private static String _host = "localhost";
	private static String _collection = "ADABASReplicator";
	private int _port = 0;
	private int _retry = 0;
	private boolean _shutdown = false;
	private Hashtable<String, String> _cache  = null;
	private Hashtable<String, String> _writeRequest = null;
	private ArrayList<String> _readRequest = null;
	private Thread thread = null;

	/**
	 * url is the WebDAV root (WebdavUrl, by default http://localhost:&lt;HttpPort&gt;/webdav/), collection the folder
	 * under it (WebdavCollection, by default ADABASReplicator).
	 */
	public PersistentWebdavImpl( String url, String collection) throws Exception {
		if( _cache != null ) {
			Exception ex = new Exception("ERROR: PersistentWebdavImple should be only single instance.");
			logger.error(MessageManager.getMessage("System.Stack",
			new Object[]{Define.stackTraceToString(ex)}));
			throw ex;
		}

		if (collection != null && collection.length() > 0) {
			_collection = collection;
		}
		URL u = new URL(url);
		_host = u.getHost();
		_port = u.getPort() < 0 ? u.getDefaultPort() : u.getPort();
		_pathInfo = url + (url.endsWith("/") ? "" : "/") + _collection;
		_cache = new Hashtable<String, String>() ;
		_writeRequest = new Hashtable<String,String>();
		_readRequest = new ArrayList<String>();

		//start thread
		thread = new Thread(this);
		Thread current = Thread.currentThread();
		String cname = current.getName();
		thread.setName(cname + "-PersistentWebsavImpl");
		// Started last, after the collections exist, because run() locks _cache straight away.
		thread.start();
	}

	/*
	 * Write the content to file
	 * If content not changed, skip it
	 * If content is changed, update cache and add the update request to request list
	 */
	public boolean writeResource(String fileName, String fileContent) {
		String cachedData = null;
		// Always returns true without contacting the server; the PUT happens later in run().
		// Content equal to the cached copy is not queued again.
		synchronized(_cache) {
			cachedData = _cache.get(fileName);
			if( cachedData != null ) {
				if( fileContent.equals(cachedData)) {
					return true;
				}
				_cache.put(fileName, fileContent);
			}
			// Queued writes are keyed by file name, so a second write before the next pass
			// replaces the first.
			_writeRequest.put(fileName, fileContent);
			return true;
		}
	}

	/*
	 * Write to file (for background only)
	 */
	private void writeWebDAVImpl(String fileName, String fileContent ) {
		PutMethod method = null;
		try {
			// The name is form-encoded as UTF-8 into a single path segment, so "a/b c" becomes
			// "a%2Fb+c".
			String uri = _pathInfo + "/" + URLEncoder.encode(fileName, "UTF-8");
			method = new PutMethod(uri);
			RequestEntity requestEntity = new InputStreamRequestEntity(new ByteArrayInputStream(fileContent.getBytes(StandardCharsets.UTF_8)));
			method.setRequestEntity(requestEntity);
			getClient().executeMethod(method);

			if (logger.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("DEBUG: PersistentWebdavImpl:writeResource(), statusCode: ");
				sb.append(method.getStatusCode()).append(", statusText: ");
				sb.append(method.getStatusText()).append(Define.newLine);
				sb.append("fileName: " ).append(fileName);
				sb.append(", fileContent: " ).append(fileContent);
				logger.debug(sb.toString());
			}

			method.releaseConnection();
			// Only a 2xx status means the server stored the content.
			if (method.getStatusCode() >= 300) {
				throw new Exception(method.getStatusLine().toString());
			}
		} catch (Exception ex) {
			// The name leaves the cache, so a read fetches the server's copy and the same content
			// is queued again when it is written again.
			_cache.remove(fileName);
			logger.error(MessageManager.getMessage("Webdav.Failwrite",
					new Object[]{fileName, ex.getMessage()}));
			handleException(ex);
		}
	}

	/*
	 * Read the file content
	 * If not in cache, add the read request to request queue
	 */
	public String readResource(String fileName) {
		String cachedData = null;
		synchronized(_cache) {
			cachedData = _cache.get(fileName);
			if( cachedData != null ) {
				return cachedData;
			}
			//not in cache, add to request queue
			if( !_readRequest.contains(fileName) ) {
				_readRequest.add(fileName);
			}
			//wait for notify
			try {
				// Waiting releases the lock so run() can serve the queue. A pass cannot be in
				// progress while this thread holds the lock, so the next notifyAll comes from a
				// pass that has handled this request.
				_cache.wait();
			}catch(Exception ex ) {
				handleException(ex);
			}
			// Null when the pass produced no content for this name.
			cachedData = _cache.get(fileName);
			return cachedData;
		}
	}

	/*
	 * Real read request
	 */
	private String readWebDAVImpl(String fileName) {
		String returnString = null;
		try {
			GetMethod method = new GetMethod(_pathInfo + "/" + URLEncoder.encode(fileName, "UTF-8"));
			getClient().executeMethod(method);

			// Only a successful response with a positive Content-Length yields a body. An error page
			// (404 for a missing file), a missing length (-1) or zero leaves the result null.
			if (method.getStatusCode() == HttpStatus.SC_OK && method.getResponseContentLength() > 0) {
				returnString = new String(method.getResponseBody(), StandardCharsets.UTF_8); // as writeResource stores it
			}

			if (logger.isDebugEnabled()) {
				StringBuilder sb = new StringBuilder();
				sb.append("DEBUG: PersistentWebdavImpl:readResource(), statusCode: ");
				sb.append(method.getStatusCode()).append(", statusText: ");
				sb.append(method.getStatusText()).append(Define.newLine);
				sb.append("fileName: " ).append(fileName).append( ", _retry: ").append( _retry);
				sb.append(", fileContent: " ).append(returnString);
				logger.debug(sb.toString());
			}

			method.releaseConnection();

			// The retry counter is shared by all reads and is reset only on success. run() caches a
			// non-null result.
			_retry = 0;
			return returnString;
		} catch (Exception ex) {
			// Up to two retries are counted, each with a new client built by getClient() after
			// _client is cleared.
			if (_retry < 2) {
				_retry++;
				_client = null;
				logger.debug("Exception caught. Retry with new client.");
				return readWebDAVImpl(fileName);
			}
			handleException(ex);
		}
		return null;
	}

	private void handleException(Exception ex) {
		logger.error(TransformerDocument.printException(ex));
		logger.error(MessageManager.getMessage("Webdav.Error",
				new Object[]{ex.getMessage()}));
	}

	/**
	 * Builds the client lazily, and clearing _client forces a new one on the next call.
	 */
	private HttpClient getClient() {
		if (_client == null) {
			HostConfiguration hostConfig = new HostConfiguration();
			hostConfig.setHost(_host, _port);

			HttpConnectionManager connectionManager = new SimpleHttpConnectionManager();
			HttpConnectionManagerParams params = new HttpConnectionManagerParams();
			int maxHostConnections = 20;
			params.setMaxConnectionsPerHost(hostConfig, maxHostConnections);
			// Tomcat answers no request once it is stopping; a request then must not hold _cache forever.
			params.setSoTimeout(30000);
			connectionManager.setParams(params);

			_client = new HttpClient(connectionManager);
			_client.setHostConfiguration(hostConfig);
		}
		return _client;
	}

	/*
	 * Checks whether any request in queue; finish and wake up readResource method if request in read queue
	 *
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		boolean shutdownNow = false;
		while(true) {
			// The flag is read under the same lock shutdown() uses to set it.
			synchronized(_cache) {
				shutdownNow = _shutdown;
			}
			if( shutdownNow ) {
				if( logger.isDebugEnabled() ) {
					logger.debug("DEBUG: PersistentWebdavImpl:run:thread shutdown now.");
				}
				return;
			}

			//handle request
			synchronized(_cache){
				// Writes are sent before reads, so a read queued in the same pass is fetched after
				// the write went out.
				if( !_writeRequest.isEmpty() ) {
					Enumeration<String> keys = _writeRequest.keys();
					while( keys.hasMoreElements()) {
						String fileName = keys.nextElement();
						writeWebDAVImpl(fileName, _writeRequest.get(fileName));
					}
					// Cleared only after the loop, because the enumeration walks the live table.
					_writeRequest.clear();
				}

				if( !_readRequest.isEmpty() ) {
					Enumeration<String> keys = Collections.enumeration(_readRequest);
					while( keys.hasMoreElements()) {
						String fileName = keys.nextElement();
						String fileContent = readWebDAVImpl(fileName);
						if( fileContent != null ) {
							_cache.put(fileName, fileContent);
						}
					}
					_readRequest.clear();
				}

				//notify all waiting threads
				_cache.notifyAll();
			}
			try {
				// A queued request waits up to about one second before it is served.
				Thread.sleep(1000);//sleep for 1s
			}catch(Exception ex ) {
				handleException(ex);
			}
		}
	}

	public void shutdown() {
		synchronized(_cache) {
			_shutdown = true;
		}
	}
}
