/*
 * Runs a component method with the (HiATLParam, HiMessageContext) signature by reflection, over a
 * context that AtlRunner builds from name=value items. It keeps the returned code so tests can
 * then read fields from the current message's ETF body or head. It also captures what code prints
 * or logs.
 */
package com.brinofen.em.atc;

import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessageContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.function.Consumer;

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
			// Rethrows the component's own exception, so tests can assert its HiException code
			// instead of seeing the reflection wrapper.
			throw (Exception) e.getCause();
		}
		return c;
	}

	/**
	 * Keeps order and duplicates: join({a,b}, c) gives {a,b,c}.
	 */
	public static String[] join(String[] items, String... more) {
		String[] all = Arrays.copyOf(items, items.length + more.length);
		System.arraycopy(more, 0, all, items.length, more.length);
		return all;
	}

	/** What the code prints on standard output. */
	public static String printed(Code code) throws Exception {
		return captured(System.out, System::setOut, code);
	}

	/** What the code writes to the log, which the platform's Logger writes to standard error. */
	public static String logged(Code code) throws Exception {
		return captured(System.err, System::setErr, code);
	}

	private static String captured(PrintStream old, Consumer<PrintStream> set, Code code) throws Exception {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		// Autoflush is on, so every println reaches buf before it is read. The finally block
		// restores the old stream even when the code throws.
		set.accept(new PrintStream(buf, true));
		try {
			code.run();
		} finally {
			set.accept(old);
		}
		return buf.toString();
	}

	public interface Code {
		void run() throws Exception;
	}

	public String body(String path) {
		return ctx.getCurrentMsg().getETFBody().fields().get(path);
	}

	public Object head(String name) {
		return ctx.getCurrentMsg().getObjectHeadItem(name);
	}
}
