/*
 * Console-only command that runs a data import from one named integration and reports how many
 * records it brought in. The execute method checks that the sender is the console, that exactly
 * one argument was given, and that the plugin's integration manager knows that name, then starts
 * the import. The complete method offers matching integration names, but only to the console.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.IConsole;
import com.garnotia.minecraft.auth.common.abstraction.ISender;
import com.garnotia.minecraft.auth.common.integration.Integration;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

public class GSImportCommand extends ICommand {
    public GSImportCommand(GSAuthPlugin core) {
        super(core);
    }

    @Override
    public String getName() {
        return "gsimport";
    }

    @Override
    public List<String> getAliases() {
        return List.of();
    }

    @Override
    public String getPermission() {
        // The console check in execute, not this value, is what limits who can run the command.
        return "";
    }

    @Override
    public void execute(ISender sender, String[] args) {
        if (!(sender instanceof IConsole)) {
            sender.sendMessage(withPrefix(core.getLang().getCommandConsoleOnly()));
            return;
        }

        // Zero or more than one argument prints a red usage line, without the usual prefix.
        if (args.length != 1) {
            sender.sendMessage(Component.text("/gsimport <" + core.getLang().getSnipIntegration() + ">").color(NamedTextColor.RED));
            return;
        }

        // The lookup gives an Optional, and an empty one means no integration has that name; the
        // error message repeats the argument exactly as typed.
        var integration = core.getIntegrationManager().getIntegration(args[0]);
        if (integration.isEmpty()) {
            sender.sendMessage(withPrefix(core.getLang().getCommandIntegrationNotFound().replace("{integration}", args[0])));
            return;
        }

        // The import runs asynchronously, so execute returns before any records are imported. The
        // confirmation with the record count is sent only when the future completes normally; if
        // it fails, the error is printed to the console instead.
        integration.get().importData().thenAccept(recordsAmount -> {
            sender.sendMessage(withPrefix(core.getLang().getCommandIntegrationImported()
                    .replace("{records}", Integer.toString(recordsAmount))
                    .replace("{integration}", integration.get().getPluginName())));
        }).exceptionally(throwable -> {
            throwable.printStackTrace();
            return null;
        });
    }

    @Override
    public List<String> complete(ISender sender, String[] args) {
        // This mirrors the console-only rule in execute, so players get no suggestions.
        if (!(sender instanceof IConsole)) return List.of();

        switch (args.length) {
            // With no arguments every integration name is offered. With one argument the names are
            // filtered by a case-insensitive prefix using Locale.ROOT, so "ab" matches "Abc".
            // Either way the names are sorted without regard to case, and two or more arguments
            // fall through to an empty list.
            case 0, 1 -> {
                return core.getIntegrationManager().getIntegrations().stream()
                        .map(Integration::getPluginName)
                        .filter(e -> args.length == 0 || e.toLowerCase(Locale.ROOT).startsWith(args[0].toLowerCase(Locale.ROOT)))
                        .sorted(String.CASE_INSENSITIVE_ORDER)
                        .collect(Collectors.toList());
            }
        }
        return List.of();
    }
}
