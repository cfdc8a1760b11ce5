// Stand-in helper for LuckPerms (the permissions plugin): lets a plain object act as a LuckPerms API interface. Interface
// members the object has are forwarded to it, default members run as the API writes them, any other member is not
// stood in for and throws.
package standin.luckperms;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

final class Members {
	private Members() {
	}

	static <T> T of(Class<T> type, Object impl) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
			Method own;
			try {
				own = impl.getClass().getMethod(method.getName(), method.getParameterTypes());
			} catch (NoSuchMethodException e) {
				own = null;
			}
			if (own != null) {
				try {
					return own.invoke(impl, args);
				} catch (InvocationTargetException e) {
					throw e.getCause();
				}
			}
			if (method.isDefault()) {
				return InvocationHandler.invokeDefault(proxy, method, args);
			}
			throw new UnsupportedOperationException("the LuckPerms stand-in does not provide " + method);
		}));
	}
}
