/*
 * Console-only command gsdisable, which switches the plugin's checks off through
 * core.disableChecks and confirms it; any other sender only gets the console-only message.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.IConsole;
import com.garnotia.minecraft.auth.common.abstraction.ISender;

import java.util.List;

public class GSDisableCommand extends ICommand {

    public GSDisableCommand(GSAuthPlugin core) {
        super(core);
    }

    @Override
    public String getName() {
        return "gsdisable";
    }

    @Override
    public List<String> getAliases() {
        return List.of();
    }

    @Override
    public String getPermission() {
        return "";
    }

    @Override
    public void execute(ISender sender, String[] args) {
        // Gated on the sender type, so players are turned away before anything changes.
        if (!(sender instanceof IConsole)) {
            sender.sendMessage(withPrefix(core.getLang().getCommandConsoleOnly()));
            return;
        }

        core.disableChecks();
        sender.sendMessage(withPrefix(core.getLang().getCommandAuthDisabled()));
    }

    @Override
    public List<String> complete(ISender sender, String[] args) {
        // Takes no arguments, so nothing is suggested.
        return List.of();
    }
}
