// Stand-in for Velocity's command manager: keeps SimpleCommands by alias, fires CommandExecuteEvent, checks the command's
// permission, runs it, and completes aliases and arguments for tab completion.
package standin.velocity;

import com.velocitypowered.api.command.Command;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.EventManager;
import com.velocitypowered.api.event.command.CommandExecuteEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

final class StandInCommandManager implements CommandManager {
	/** What running a command line came to. */
	enum Outcome { RAN, DENIED_BY_EVENT, NO_PERMISSION, UNKNOWN }

	private record Meta(List<String> aliases) implements CommandMeta {
		@Override
		public Collection<String> getAliases() {
			return aliases;
		}
	}

	private record Invocation(CommandSource source, String alias, String[] arguments) implements SimpleCommand.Invocation {
	}

	private final EventManager events;
	private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();

	StandInCommandManager(EventManager events) {
		this.events = events;
	}

	@Override
	public CommandMeta.Builder metaBuilder(String alias) {
		List<String> aliases = new ArrayList<>(List.of(alias));
		return new CommandMeta.Builder() {
			@Override
			public CommandMeta.Builder aliases(String... more) {
				aliases.addAll(List.of(more));
				return this;
			}

			@Override
			public CommandMeta.Builder plugin(Object plugin) {
				return this;
			}

			@Override
			public CommandMeta build() {
				return new Meta(List.copyOf(aliases));
			}
		};
	}

	@Override
	public void register(CommandMeta meta, Command command) {
		// Only SimpleCommand is accepted here; Velocity also registers BrigadierCommand and
		// RawCommand.
		if (!(command instanceof SimpleCommand simple)) {
			throw new IllegalArgumentException("only SimpleCommand is supported: " + command);
		}
		meta.getAliases().forEach(alias -> commands.put(alias.toLowerCase(Locale.ROOT), simple));
	}

	@Override
	public CompletableFuture<Boolean> executeAsync(CommandSource source, String cmdLine) {
		// Runs the command on the calling thread and returns an already completed future, where
		// Velocity completes it asynchronously.
		return CompletableFuture.completedFuture(execute(source, cmdLine) == Outcome.RAN);
	}

	Outcome execute(CommandSource source, String cmdLine) {
		// Only whether the event allowed the command is used; a replacement command line set in
		// the event result is ignored, unlike on Velocity.
		CommandExecuteEvent event = events.fire(new CommandExecuteEvent(source, cmdLine)).join();
		if (!event.getResult().isAllowed()) {
			return Outcome.DENIED_BY_EVENT;
		}
		Invocation invocation = invocation(source, cmdLine);
		SimpleCommand command = commands.get(invocation.alias());
		if (command == null) {
			return Outcome.UNKNOWN;
		}
		if (!command.hasPermission(invocation)) {
			return Outcome.NO_PERMISSION;
		}
		command.execute(invocation);
		return Outcome.RAN;
	}

	/** Completions for a partly typed line: aliases the source may use, or the command's suggestions for its arguments. */
	List<String> complete(CommandSource source, String partialLine) {
		Invocation invocation = invocation(source, partialLine);
		if (partialLine.indexOf(' ') < 0) {
			return commands.entrySet().stream()
					.filter(e -> e.getKey().startsWith(invocation.alias()) && e.getValue().hasPermission(new Invocation(source, e.getKey(), new String[0])))
					.map(Map.Entry::getKey).sorted().toList();
		}
		SimpleCommand command = commands.get(invocation.alias());
		if (command == null || !command.hasPermission(invocation)) {
			return List.of();
		}
		return command.suggest(invocation);
	}

	/** "alias a b" -> alias and [a, b]; a trailing space gives a last, empty argument. */
	private static Invocation invocation(CommandSource source, String line) {
		int space = line.indexOf(' ');
		String alias = (space < 0 ? line : line.substring(0, space)).toLowerCase(Locale.ROOT);
		String[] args = space < 0 ? new String[0] : line.substring(space + 1).split(" ", -1);
		return new Invocation(source, alias, args);
	}
}
