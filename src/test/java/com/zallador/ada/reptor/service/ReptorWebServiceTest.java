/*
 * Runs a one-part transaction through ReptorProcess.processData against an HttpServer on the
 * loopback address that stands for the web-service target. The receiver records each POST as
 * "Content-Type|SOAPAction|body" and answers inside a SOAP envelope. The status, answer and
 * faultyPosts fields decide which posts get the test's reply and which get 200 with <ok/>. send
 * registers the receiver URL as resource "wstest", builds one event per operation and returns the
 * status string that processData gives back.
 */
package com.zallador.ada.reptor.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zallador.ada.reptor.config.SubscriptionResourceConfig;
import com.zallador.ada.reptor.config.SubscriptionResourceFactory;
import com.zallador.ada.reptor.config.WebServiceResourceConfig;
import com.zallador.ada.reptor.config.WebServiceResourceFactory;
import com.zallador.ada.reptor.jaxb.Event;
import com.zallador.ada.reptor.jaxb.FieldAttribute;
import com.zallador.ada.reptor.jaxb.TransactionEnd;
import com.zallador.ada.reptor.jaxb.TransactionPart;
import com.zallador.ada.reptor.util.CacheFile;
import com.zallador.ada.reptor.util.CacheFileUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A transaction for a web-service target goes through ReptorProcess, ReptorWebService and
 * ARFWSInvoker to an HTTP receiver in this JVM.
 */
public class ReptorWebServiceTest {

	private HttpServer server;
	/**
	 * Filled in arrival order by the receiver thread, so index 0 holds the first statement sent.
	 */
	private final List<String> posts = new ArrayList<String>();
	private int status = 200;
	private String answer = "<ok/>";
	/**
	 * Compared with posts.size() after the current post is added, so 1 gives the configured reply
	 * to the first post only.
	 */
	private int faultyPosts = Integer.MAX_VALUE; // later posts get 200 and <ok/>
	private String target = "wstest"; // null: the targets of subscription S1

	@BeforeClass
	public static void noTransactionCache() {
		// Set once for the whole class, so no test reads or writes committed markers from another
		// run.
		CacheFileUtil.setCacheFile(new CacheFile("false"));
	}

	@Before
	public void startReceiver() throws Exception {
		// Port 0 lets the system pick a free port, and url() reads it back from the bound address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/ws", exchange -> {
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			InputStream is = exchange.getRequestBody();
			for (int b; (b = is.read()) != -1;) {
				in.write(b);
			}
			posts.add(exchange.getRequestHeaders().getFirst("Content-Type") + "|"
					+ exchange.getRequestHeaders().getFirst("SOAPAction") + "|" + in.toString("UTF-8"));
			// The current post is already counted here, so the first post sees size 1.
			boolean faulty = posts.size() <= faultyPosts;
			byte[] out = ("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
					+ (faulty ? answer : "<ok/>") + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
			// Only posts inside faultyPosts get the configured status; every later post gets 200
			// with <ok/>.
			exchange.sendResponseHeaders(faulty ? status : 200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		});
		server.start();
	}

	@After
	public void stopReceiver() {
		// A test that stopped the server itself reaches this second stop as well.
		server.stop(0);
	}

	private String send(String url) throws Exception {
		// Primary key "pk" with an Insert followed by an Update gives two statements, so two
		// posts.
		return send(url, "pk", "Insert", "Update");
	}

	private String send(String url, String key, String... ops) throws Exception {
		WebServiceResourceConfig cfg = new WebServiceResourceConfig();
		cfg.setWebServiceUrl(url);
		// The static map is shared by all tests, and each send puts the current receiver's URL
		// under "wstest".
		WebServiceResourceFactory.resources.put("wstest", cfg);

		TransactionPart part = new TransactionPart();
		part.setId("1");
		part.setPart("1");
		part.setSub("S1");
		part.setTarget(target);
		for (String op : ops) {
			Event event = new Event();
			event.setOp(op);
			event.setFile("EMP");
			event.setISN("7");
			event.getField().add(field("ID", "42", key));
			// With the key "ck" a second key field NR is added, which makes the compound criteria
			// checked in the fault test.
			if (key.equals("ck")) {
				event.getField().add(field("NR", "2", key));
			}
			// The Insert's "A&B" checks that the value is XML-escaped in the request.
			event.getField().add(field("NAME", op.equals("Insert") ? "A&B" : "C", null));
			part.getEvent().add(event);
		}
		part.setTransactionEnd(new TransactionEnd());
		return new ReptorProcess().processData(new TransactionPart[] { part }, new PerfInfo());
	}

	private static FieldAttribute field(String name, String value, String key) {
		FieldAttribute f = new FieldAttribute();
		f.setName(name);
		f.setAi(value);
		// The before and after values are the same, so an Update changes nothing but the statement
		// kind.
		f.setBi(value);
		f.setFmt("A");
		f.setLen("10");
		f.setKey(key);
		return f;
	}

	private String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ws";
	}

	@Test
	public void transactionIsPostedAsOneSoapRequestPerStatement() throws Exception {
		assertEquals("SUCCESS", send(url()));
		assertEquals(2, posts.size());
		String insert = posts.get(0);
		// The SOAPAction header is sent as an empty quoted string.
		assertTrue(insert, insert.startsWith("text/xml; charset=UTF-8|\"\"|"));
		// The table name joins the subscription S1 and the file EMP with an underscore.
		assertTrue(insert, insert.contains("xmlns:sn0=\"urn:sqlrep:webservice-target\"><soapenv:Body>"
				+ "<sn0:insert><tablename>S1_EMP</tablename>"));
		assertTrue(insert, insert.contains("<elementName>NAME</elementName><elementValue>A&amp;B</elementValue>"));
		assertTrue(posts.get(1), posts.get(1).contains("<sn0:update><tablename>S1_EMP</tablename>"));
	}

	@Test
	public void faultFailsTheTransactionWithItsFaultString() throws Exception {
		status = 500;
		answer = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>table locked</faultstring></soapenv:Fault>";
		assertEquals("table locked", send(url()));
	}

	@Test
	public void faultOnlyOnTheFirstStatementStillFailsTheTransaction() throws Exception {
		status = 500;
		answer = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>table locked</faultstring></soapenv:Fault>";
		faultyPosts = 1;
		// The Delete gets the fault and the Insert gets <ok/>, yet the result is still the fault
		// string.
		assertEquals("table locked", send(url(), "ck", "Delete", "Insert"));
		assertEquals(2, posts.size());
		// Both key fields are joined with AND in the criteria of the Delete.
		assertTrue(posts.get(0), posts.get(0).contains("<criteria>ID = 42 AND NR = 2</criteria>"));
	}

	@Test
	public void failureOfAnEarlierSubscriptionTargetIsNotHiddenByALaterSuccess() throws Exception {
		status = 500;
		answer = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>table locked</faultstring></soapenv:Fault>";
		faultyPosts = 1;
		WebServiceResourceConfig other = new WebServiceResourceConfig();
		other.setWebServiceUrl(url());
		// Both targets of subscription S1 point at the same receiver, so every post, whichever
		// target sends it, lands in posts.
		WebServiceResourceFactory.resources.put("wsother", other);
		SubscriptionResourceConfig sub = new SubscriptionResourceConfig();
		sub.setSubTarget01("wstest");
		sub.setSubTarget02("wsother");
		SubscriptionResourceFactory.resources.put("S1", sub);
		// With no target on the part, the targets come from subscription S1.
		target = null;
		assertEquals("table locked", send(url(), "pk", "Insert"));
		// A single Insert over two targets reaches the receiver once, and that first post's fault
		// is the result.
		assertEquals(1, posts.size());
	}

	@Test
	public void unreachableServiceAsksForRetry() throws Exception {
		String url = url();
		// The URL is taken before the stop, so the connection is refused rather than answered with
		// a fault.
		server.stop(0);
		assertEquals("FAILRETRY", send(url));
	}
}
