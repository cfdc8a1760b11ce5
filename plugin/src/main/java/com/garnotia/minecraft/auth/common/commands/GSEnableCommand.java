/*
 * Console-only command gsenable, the counterpart of gsdisable, which switches the checks back on
 * through core.enableChecks and confirms it; other senders only get the console-only message.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.IConsole;
import com.garnotia.minecraft.auth.common.abstraction.ISender;

import java.util.List;

public class GSEnableCommand extends ICommand {

    public GSEnableCommand(GSAuthPlugin core) {
        super(core);
    }

    @Override
    public List<String> getAliases() {
        return List.of();
    }

    @Override
    public String getName() {
        return "gsenable";
    }

    @Override
    public String getPermission() {
        return "";
    }

    @Override
    public void execute(ISender sender, String[] args) {
        // Gated on the sender type, so players are turned away and the checks stay as they are.
        if (!(sender instanceof IConsole)) {
            sender.sendMessage(withPrefix(core.getLang().getCommandConsoleOnly()));
            return;
        }

        core.enableChecks();
        sender.sendMessage(withPrefix(core.getLang().getCommandAuthEnabled()));
    }

    @Override
    public List<String> complete(ISender sender, String[] args) {
        // Takes no arguments, so nothing is suggested.
        return List.of();
    }
}
