package com.zallador.ada.reptor.service;

import com.zallador.ada.reptor.messages.MessageManager;
import com.zallador.ada.reptor.util.Define;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Sends one WebService target request (an sn0 element built by the ReptorWSData classes) as a
 * SOAP 1.1 POST.
 */
public class ARFWSInvoker {

	private static final Logger logger = LogManager.getLogger(ARFWSInvoker.class);

	private static final String SOAPENV = "http://schemas.xmlsoap.org/soap/envelope/";

	/**
	 * Namespace of the sn0 prefix used by the request elements.
	 */
	private static final String SN0 = "urn:sqlrep:webservice-target";

	private HttpClient client = new HttpClient();

	/**
	 * Returns "true" when the POST gets HTTP 200 without a SOAP Fault, the fault string when the
	 * response holds a Fault, the status line for any other status, and "FAILRETRY" when the
	 * service cannot be reached.
	 */
	public String soapSend(String body, String url) throws Exception {

		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		sb.append("<soapenv:Envelope xmlns:soapenv=\"").append(SOAPENV);
		sb.append("\" xmlns:sn0=\"").append(SN0).append("\"><soapenv:Body>");
		sb.append(body).append("</soapenv:Body></soapenv:Envelope>");

		PostMethod post = new PostMethod(url);
		try {
			post.setRequestHeader("SOAPAction", "\"\"");
			post.setRequestEntity(new StringRequestEntity(sb.toString(), "text/xml", "UTF-8"));
			int status;
			byte[] response;
			try {
				status = client.executeMethod(post);
				response = post.getResponseBody();
			} catch (IOException ex) {
				logger.error(MessageManager.getMessage("System.Cause", new Object[]{ex.toString()}));
				return Define.sFailRetry;
			}
			String fault = getFault(response);
			if (fault != null) {
				logger.error(MessageManager.getMessage("System.Cause", new Object[]{fault}));
				return fault;
			}
			if (status != HttpStatus.SC_OK) {
				logger.error(MessageManager.getMessage("System.Cause", new Object[]{post.getStatusLine().toString()}));
				return post.getStatusLine().toString();
			}
			return "true";
		} finally {
			post.releaseConnection();
		}
	}

	/**
	 * The faultstring of a SOAP Fault in the response ("Fault" when it has none), or null when the
	 * response is empty, not XML or holds no Fault.
	 */
	private static String getFault(byte[] response) {
		if (response == null || response.length == 0) {
			return null;
		}
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			NodeList faults = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(response))
					.getElementsByTagNameNS(SOAPENV, "Fault");
			if (faults.getLength() == 0) {
				return null;
			}
			NodeList text = ((Element) faults.item(0)).getElementsByTagName("faultstring");
			return text.getLength() > 0 ? text.item(0).getTextContent() : "Fault";
		} catch (Exception ex) {
			return null;
		}
	}
}
