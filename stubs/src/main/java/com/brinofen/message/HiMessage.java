// Stand-in for the platform's HiMessage: head items and an ETF body, with a text form that carries
// the text head items and the body fields over a socket.
package com.brinofen.message;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

public class HiMessage {
	private final Map<String, Object> head = new LinkedHashMap<String, Object>();
	private HiETF body = new HiETF();

	public HiMessage() {
	}

	public HiMessage(HiMessage other) {
		head.putAll(other.head);
		for (Map.Entry<String, String> e : other.body.fields().entrySet())
			body.setGrandChildNode(e.getKey(), e.getValue());
	}

	public HiMessage(String text) throws IOException {
		Properties p = new Properties();
		p.load(new StringReader(text));
		for (String key : p.stringPropertyNames()) {
			if (key.startsWith("head."))
				head.put(key.substring(5), p.getProperty(key));
			else if (key.startsWith("body."))
				body.setGrandChildNode(key.substring(5), p.getProperty(key));
		}
	}

	public void setHeadItem(String name, Object value) {
		head.put(name, value);
	}

	public void addHeadItem(String name, Object value) {
		head.put(name, value);
	}

	public Object getObjectHeadItem(String name) {
		return head.get(name);
	}

	public Map<String, Object> getHeadItems() {
		return head;
	}

	public HiETF getETFBody() {
		return body;
	}

	public void setBody(HiETF body) {
		this.body = body;
	}

	public String toString() {
		Properties p = new Properties();
		for (Map.Entry<String, Object> e : head.entrySet())
			if (e.getValue() instanceof String)
				p.setProperty("head." + e.getKey(), (String) e.getValue());
		for (Map.Entry<String, String> e : body.fields().entrySet())
			p.setProperty("body." + e.getKey(), e.getValue());
		StringWriter w = new StringWriter();
		try {
			p.store(w, null);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return w.toString();
	}
}
