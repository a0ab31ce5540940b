package com.selvetix.vsviewer.util;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;

// Fetches an XML document over HTTP and reads values from it.
public class XMLParser {
	private static final String TAG = XMLParser.class.getSimpleName();

	public String getXmlFromUrl(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Connect and each read give up after 3 s, so a dead host fails in seconds instead of
			// hanging.
			connection.setConnectTimeout(3000);
			connection.setReadTimeout(3000);
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			int n;
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the server declares.
			return out.toString("UTF-8");
		} catch (Exception e) {
			LogUtils.e(TAG, e.getMessage(), e);
			// Any failure, including an error status that makes getInputStream throw, gives null,
			// which getDomElement passes through as null.
			return null;
		} finally {
			if (connection != null) connection.disconnect(); // 也關閉讀到一半的串流
		}
	}

	public Document getDomElement(String xml) {
		if (xml == null) {
			return null;
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new InputSource(new StringReader(xml)));
		} catch (Exception e) {
			LogUtils.e(TAG, e.getMessage(), e);
			return null;
		}
	}

	// text of the first child element named name, or null when there is none
	public String getValue(Element item, String name) {
		if (item == null) {
			return null;
		}
		NodeList n = item.getElementsByTagName(name);
		if (n.getLength() == 0) {
			return null;
		}
		// getElementsByTagName matches descendants at any depth in document order, not only direct
		// children.
		return n.item(0).getTextContent();
	}
}
