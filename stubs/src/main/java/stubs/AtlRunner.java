// Stand-in for the platform's part that runs a component: builds the argument map, a message and its
// context from the command line, calls one method, prints what it returned and wrote.
//   java stubs.AtlRunner CLASS METHOD [ARG...]
// For a component method (HiATLParam, HiMessageContext): NAME=VALUE is an argument, body.NAME=VALUE a
// field of the message body, para.NAME=VALUE a context parameter, head.NAME=HEX a byte[] head item;
// with -Dics.db.url=URL the context hands out a HiDataBaseUtil on that database.
// For another public method the arguments are taken in order by the parameter's type: int, String,
// byte[] as hex, String[] the rest (an Object gets null).
package stubs;

import com.brinofen.database.HiDataBaseUtil;
import com.brinofen.exception.HiException;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.util.HiConvHelper;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Map;

public final class AtlRunner {
	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("usage: stubs.AtlRunner CLASS METHOD [ARG...]");
			System.exit(2);
		}
		Class<?> cls = Class.forName(args[0]);
		String[] items = Arrays.copyOfRange(args, 2, args.length);
		Method m = find(cls, args[1], items.length);
		Object target = Modifier.isStatic(m.getModifiers()) ? null : cls.getConstructor().newInstance();
		if (isComponent(m)) {
			HiATLParam params = new HiATLParam();
			HiMessageContext ctx = context(params, items);
			System.out.println("return: " + show(invoke(m, target, params, ctx)));
			for (Map.Entry<String, String> e : ctx.getCurrentMsg().getETFBody().fields().entrySet())
				System.out.println("body." + e.getKey() + "=" + e.getValue());
			for (Map.Entry<String, Object> e : ctx.getCurrentMsg().getHeadItems().entrySet())
				System.out.println("head." + e.getKey() + "=" + show(e.getValue()));
		} else {
			Object[] values = values(m.getParameterTypes(), items);
			System.out.println("return: " + show(invoke(m, target, values)));
			for (int i = 0; i < values.length; i++)
				if (values[i] instanceof byte[])
					System.out.println("arg" + (i + 1) + "=" + show(values[i]));
		}
	}

	/** The context of a new message, built from the items; the arguments go into params. */
	public static HiMessageContext context(HiATLParam params, String... items) {
		HiMessage msg = new HiMessage();
		HiMessageContext ctx = new HiMessageContext(msg);
		if (System.getProperty("ics.db.url") != null)
			ctx.setDataBaseUtil(new HiDataBaseUtil(System.getProperty("ics.db.url")));
		for (String item : items) {
			String name = item.substring(0, item.indexOf('='));
			String value = item.substring(item.indexOf('=') + 1);
			if (name.startsWith("body."))
				msg.getETFBody().setGrandChildNode(name.substring(5), value);
			else if (name.startsWith("para."))
				ctx.setPara(name.substring(5), value);
			else if (name.startsWith("head."))
				msg.setHeadItem(name.substring(5), HiConvHelper.ascStr2Bcd(value));
			else
				params.put(name, value);
		}
		return ctx;
	}

	private static boolean isComponent(Method m) {
		return Arrays.equals(m.getParameterTypes(), new Class<?>[] { HiATLParam.class, HiMessageContext.class });
	}

	private static Method find(Class<?> cls, String name, int count) throws NoSuchMethodException {
		Method found = null;
		for (Method m : cls.getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (!m.getName().equals(name))
				continue;
			if (isComponent(m))
				return m;
			if (types.length == count || (types.length > 0 && types[types.length - 1] == String[].class))
				found = m;
		}
		if (found == null)
			throw new NoSuchMethodException(cls.getName() + "." + name + " with " + count + " arguments");
		return found;
	}

	private static Object[] values(Class<?>[] types, String[] items) {
		Object[] values = new Object[types.length];
		int k = 0;
		for (int i = 0; i < types.length; i++) {
			if (types[i] == int.class)
				values[i] = Integer.parseInt(items[k++]);
			else if (types[i] == String.class)
				values[i] = items[k++];
			else if (types[i] == byte[].class)
				values[i] = HiConvHelper.ascStr2Bcd(items[k++]);
			else if (types[i] == String[].class)
				values[i] = Arrays.copyOfRange(items, k, items.length);
		}
		return values;
	}

	private static Object invoke(Method m, Object target, Object... values) throws Exception {
		try {
			return m.invoke(target, values);
		} catch (InvocationTargetException e) {
			if (!(e.getCause() instanceof HiException))
				throw (Exception) e.getCause();
			HiException he = (HiException) e.getCause();
			System.out.println("HiException " + he.getCode() + ": " + he.getMessage());
			System.exit(1);
			return null;
		}
	}

	// bytes as hex, an object of our own by its fields
	private static String show(Object v) throws IllegalAccessException {
		if (v == null || v instanceof String || v instanceof Number || v instanceof Map)
			return String.valueOf(v);
		if (v instanceof byte[])
			return HiConvHelper.bcd2AscStr((byte[]) v);
		StringBuilder sb = new StringBuilder(v.getClass().getSimpleName()).append('{');
		for (Field f : v.getClass().getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers()))
				continue;
			f.setAccessible(true);
			sb.append(sb.charAt(sb.length() - 1) == '{' ? "" : ", ").append(f.getName()).append('=').append(show(f.get(v)));
		}
		return sb.append('}').toString();
	}
}
