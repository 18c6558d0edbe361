// Stand-in for the platform's HiMessageContext: the current message, the parameters and the database.
package com.brinofen.message;

import com.brinofen.database.HiDataBaseUtil;

import java.util.HashMap;
import java.util.Map;

public class HiMessageContext {
	private final HiMessage msg;
	private final Map<String, Object> paras = new HashMap<String, Object>();
	private HiDataBaseUtil dataBaseUtil;

	public HiMessageContext(HiMessage msg) {
		this.msg = msg;
	}

	public HiMessage getCurrentMsg() {
		return msg;
	}

	public Object getPara(String name) {
		return paras.get(name);
	}

	public void setPara(String name, Object value) {
		paras.put(name, value);
	}

	public HiDataBaseUtil getDataBaseUtil() {
		return dataBaseUtil;
	}

	public void setDataBaseUtil(HiDataBaseUtil dataBaseUtil) {
		this.dataBaseUtil = dataBaseUtil;
	}
}
