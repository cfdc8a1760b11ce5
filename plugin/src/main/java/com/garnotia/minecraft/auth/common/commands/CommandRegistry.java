package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.configuration.SharedConfiguration;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.handler.ILoginHandlerFactory;
import com.garnotia.minecraft.auth.common.reportlog.ReportLogManager;
import com.garnotia.minecraft.auth.common.service.IProfileService;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the fixed command list once. Subclasses decide only how each command is hooked into the
 * platform.
 */
public abstract class CommandRegistry {
    protected final GSAuthPlugin core;
    protected final ReportLogManager reportLogManager;
    protected final IPlayerStorage playerStorage;
    protected final SharedConfiguration config;
    protected final IServer server;
    protected final IProfileService profileService;
    protected final GSAuthApi api;
    protected final ILoginHandlerFactory loginHandlerFactory;

    protected final List<ICommand> commands = new ArrayList<>();

    public CommandRegistry(GSAuthPlugin core, ReportLogManager reportLogManager, IPlayerStorage playerStorage, SharedConfiguration config, IServer server, IProfileService profileService, GSAuthApi api, ILoginHandlerFactory loginHandlerFactory) {
        this.core = core;
        this.reportLogManager = reportLogManager;
        this.playerStorage = playerStorage;
        this.config = config;
        this.server = server;
        this.profileService = profileService;
        this.api = api;
        this.loginHandlerFactory = loginHandlerFactory;
        // Runs inside this constructor, before any subclass fields are set. It may therefore use
        // only the fields assigned above.
        initCommands();
    }

    private void initCommands() {
        commands.add(new GSBanCommand(playerStorage, profileService, api));
        commands.add(new GSUnbanCommand(playerStorage, profileService, api));
        commands.add(new GSWarnCommand(playerStorage, profileService, api));
        commands.add(new GSReportListCommand(reportLogManager, playerStorage));
        commands.add(new GSReportHistoryCommand(reportLogManager));
        commands.add(new GSKickCommand(playerStorage, profileService, api));
        commands.add(new GSMuteCommand(playerStorage, profileService, api));
        commands.add(new GSUnmuteCommand(playerStorage, profileService, api));
        commands.add(new GSLinkCommand(profileService, server, loginHandlerFactory));
        commands.add(new GSDisableCommand(core));
        commands.add(new GSEnableCommand(core));
    }

    /**
     * Registers in the order of initCommands. This is separate from the constructor so a subclass
     * is fully built before registerCommand is called.
     */
    public void registerCommands() {
        for (ICommand command : commands) {
            registerCommand(command);
        }
    }

    /**
     * Called once per command by registerCommands.
     */
    protected abstract void registerCommand(ICommand command);
}
