/*
 * A key/value node holding child nodes. toMap copies only the direct children's keys and values
 * into a HashMap, so a later duplicate key overwrites an earlier one.
 */
package com.velsafen.sdk;

import java.util.ArrayList;
import java.util.HashMap;

final class ParamNode {
	public String key;
	public String value;
	public ArrayList<ParamNode> children;

	public ParamNode(String key, String value) {
		this.key = key;
		this.value = value;
		children = new ArrayList<ParamNode>();
	}

	public final HashMap<String, String> toMap() {
		HashMap<String, String> parameterMap = new HashMap<String, String>();
		for (ParamNode p : children) {
			parameterMap.put(p.key, p.value);
		}
		return parameterMap;
	}
}
