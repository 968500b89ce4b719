package eye.util;

import eye.util.logging.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.stream.Collectors;

public class ReflectUtil {

	/** Where the method calling this was called from, as Class.method:line */
	public static String getCallingMethod() {
		List<StackWalker.StackFrame> frames = StackWalker.getInstance()
				.walk(s -> s.limit(3).collect(Collectors.toList()));
		// 0 is this method, 1 the method asking, 2 its caller
		return frames.size() > 2 ? toHandle(frames.get(2)) : "unknown";
	}

	/** The first caller outside this class and outside the classes whose names start with the prefix */
	public static String getCallingMethodHandle(String packagePrefix) {
		return StackWalker.getInstance().walk(s -> s
				.filter(f -> !f.getClassName().equals(ReflectUtil.class.getName())
						&& !f.getClassName().startsWith(packagePrefix))
				.findFirst().map(ReflectUtil::toHandle).orElse("unknown"));
	}

	/**
	 * Sets the object fields of the target (declared in the project's classes, not the JDK's) to null, so
	 * whatever still refers to a dead object does not keep the rest alive.
	 */
	public static void nullify(Object target) {
		for (Class<?> c = target.getClass(); c != null && !isJdkClass(c); c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (Modifier.isStatic(modifiers) || Modifier.isFinal(modifiers) || field.getType().isPrimitive()) {
					continue;
				}
				try {
					field.setAccessible(true);
					field.set(target, null);
				} catch (Exception e) {
					Log.fine("Could not nullify " + field + ": " + e.getMessage(), "memory");
				}
			}
		}
	}

	private static boolean isJdkClass(Class<?> c) {
		String name = c.getName();
		return name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("sun.")
				|| name.startsWith("jdk.");
	}

	private static String toHandle(StackWalker.StackFrame frame) {
		String className = frame.getClassName();
		return className.substring(className.lastIndexOf('.') + 1) + "." + frame.getMethodName() + ":"
				+ frame.getLineNumber();
	}
}
