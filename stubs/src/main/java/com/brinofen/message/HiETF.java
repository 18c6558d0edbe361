// Stand-in for the platform's HiETF: a message body, a tree of named nodes with text values.
package com.brinofen.message;

import java.util.LinkedHashMap;
import java.util.Map;

public class HiETF {
	private String value;
	private final Map<String, HiETF> children = new LinkedHashMap<String, HiETF>();

	public void setChildValue(String name, String value) {
		node(name).value = value;
	}

	public String getChildValue(String name) {
		HiETF child = children.get(name);
		return child == null ? null : child.value;
	}

	// a dotted path makes the nodes that it names
	public void setGrandChildNode(String path, String value) {
		HiETF at = this;
		for (String name : String.valueOf(path).split("\\."))
			at = at.node(name);
		at.value = value;
	}

	// every node that holds a value, by its dotted path
	public Map<String, String> fields() {
		Map<String, String> out = new LinkedHashMap<String, String>();
		collect("", out);
		return out;
	}

	private void collect(String prefix, Map<String, String> out) {
		for (Map.Entry<String, HiETF> e : children.entrySet()) {
			String path = prefix + e.getKey();
			if (e.getValue().value != null)
				out.put(path, e.getValue().value);
			e.getValue().collect(path + ".", out);
		}
	}

	private HiETF node(String name) {
		HiETF child = children.get(name);
		if (child == null)
			children.put(name, child = new HiETF());
		return child;
	}
}
