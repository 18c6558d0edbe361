package com.brinofen.em.atc;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

import java.lang.reflect.InvocationTargetException;

import stubs.AtlRunner;

/** A component method called as stubs.AtlRunner calls it, with what it returned and wrote. */
public final class AtlCall {
	public final HiATLParam args = new HiATLParam();
	public final HiMessageContext ctx;
	public int ret;

	private AtlCall(String... items) {
		ctx = AtlRunner.context(args, items);
	}

	public static AtlCall call(Object component, String method, String... items) throws Exception {
		AtlCall c = new AtlCall(items);
		try {
			c.ret = (Integer) component.getClass().getMethod(method, HiATLParam.class, HiMessageContext.class)
					.invoke(component, c.args, c.ctx);
		} catch (InvocationTargetException e) {
			throw (Exception) e.getCause();
		}
		return c;
	}

	public String body(String path) {
		return ctx.getCurrentMsg().getETFBody().fields().get(path);
	}

	public Object head(String name) {
		return ctx.getCurrentMsg().getObjectHeadItem(name);
	}
}
