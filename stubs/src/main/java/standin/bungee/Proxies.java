// Stand-in helper for the BungeeCord proxy's connection objects: builds bungeecord-api interfaces
// (ProxiedPlayer, PendingConnection, Server, ServerInfo, CommandSender ...) answering only the members called.
package standin.bungee;

import java.lang.reflect.Proxy;

import net.md_5.bungee.api.chat.BaseComponent;

final class Proxies {
	interface Calls {
		Object call(String method, Object[] args) throws Exception;
	}

	private Proxies() {
	}

	static <T> T of(Class<T> type, String label, Calls calls) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, m, a) -> {
			Object[] args = a == null ? new Object[0] : a;
			switch (m.getName()) {
				case "toString": return label;
				case "hashCode": return System.identityHashCode(self);
				case "equals": return self == args[0];
				default: return calls.call(m.getName(), args);
			}
		}));
	}

	static UnsupportedOperationException unsupported(Class<?> type, String method) {
		return new UnsupportedOperationException(type.getSimpleName() + "." + method + " is not part of the stand-in");
	}

	/** Plain text of a String, BaseComponent or BaseComponent[], with the targets of click events in brackets. */
	static String text(Object o) {
		if (o == null) return "";
		if (o instanceof String s) return s;
		BaseComponent[] parts = o instanceof BaseComponent c ? new BaseComponent[]{c} : (BaseComponent[]) o;
		StringBuilder sb = new StringBuilder(BaseComponent.toPlainText(parts));
		for (BaseComponent c : parts) clicks(c, sb);
		return sb.toString();
	}

	private static void clicks(BaseComponent c, StringBuilder sb) {
		if (c.getClickEvent() != null) sb.append(" [").append(c.getClickEvent().getAction().name().toLowerCase()).append(' ').append(c.getClickEvent().getValue()).append(']');
		if (c.getExtra() != null) c.getExtra().forEach(e -> clicks(e, sb));
	}
}
