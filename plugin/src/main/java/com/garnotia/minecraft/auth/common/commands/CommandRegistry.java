/*
 * Gathers the plugin's moderation, report-history and admin commands into one list that a
 * platform-specific subclass then attaches to its server. The constructor stores the shared
 * services and fills the list right away. The platform code must call registerCommands afterwards,
 * which passes each stored command to the subclass's registerCommand. The same service instances
 * are shared by every command built here.
 */
package com.garnotia.minecraft.auth.common.commands;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;
import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.abstraction.IServer;
import com.garnotia.minecraft.auth.common.api.GSAuthApi;
import com.garnotia.minecraft.auth.common.configuration.SharedConfiguration;
import com.garnotia.minecraft.auth.common.db.api.IPlayerStorage;
import com.garnotia.minecraft.auth.common.handler.ILoginHandlerFactory;
import com.garnotia.minecraft.auth.common.onboarding.IOnboardingService;
import com.garnotia.minecraft.auth.common.permissions.IPermissionAdapter;
import com.garnotia.minecraft.auth.common.reportlog.ReportLogManager;
import com.garnotia.minecraft.auth.common.service.IProfileService;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds the fixed command list once. Subclasses decide only how each command is hooked into the
 * platform.
 */
public abstract class CommandRegistry {
    /**
     * Passed as the first argument to every command built in initCommands.
     */
    protected final GSAuthPlugin core;
    /**
     * Read only by the report-history and ban/mute/warn/kick list commands.
     */
    protected final ReportLogManager reportLogManager;
    protected final IPlayerStorage playerStorage;
    protected final SharedConfiguration config;
    protected final IServer server;
    protected final IProfileService profileService;
    protected final GSAuthApi api;
    protected final ILoginHandlerFactory loginHandlerFactory;
    protected final IOnboardingService onboardingService;
    protected final IPermissionAdapter permissionAdapter;
    protected final ILogger logger;

    /**
     * Filled during construction and read by registerCommands. It is protected and mutable, so a
     * subclass may add or remove entries before registerCommands runs; whatever the list holds at
     * that point is what gets registered.
     */
    protected final List<ICommand> commands = new ArrayList<>();

    /**
     * Arguments are stored without null checks, so a null service only fails later, when a command
     * that uses it runs.
     */
    public CommandRegistry(GSAuthPlugin core, ReportLogManager reportLogManager, IPlayerStorage playerStorage, SharedConfiguration config, IServer server, IProfileService profileService, GSAuthApi api, ILoginHandlerFactory loginHandlerFactory, IOnboardingService onboardingService, IPermissionAdapter permissionAdapter, ILogger logger) {
        this.core = core;
        this.reportLogManager = reportLogManager;
        this.playerStorage = playerStorage;
        this.config = config;
        this.server = server;
        this.profileService = profileService;
        this.api = api;
        this.loginHandlerFactory = loginHandlerFactory;
        this.onboardingService = onboardingService;
        this.permissionAdapter = permissionAdapter;
        this.logger = logger;
        // Runs inside this constructor, before any subclass fields are set. It may therefore use
        // only the fields assigned above.
        initCommands();
    }

    /**
     * Builds 24 commands, each given core plus only the services it calls. It is private and runs
     * once from the constructor, so the list never holds duplicates.
     */
    private void initCommands() {
        commands.add(new GSBanCommand(core, playerStorage, profileService, api));
        commands.add(new GSTempBanCommand(core, playerStorage, api));
        commands.add(new GSBanIpCommand(core, playerStorage, api));
        commands.add(new GSTempBanIpCommand(core, playerStorage, api));
        commands.add(new GSUnbanCommand(core, playerStorage, profileService, api));
        commands.add(new GSUnbanIpCommand(core, playerStorage, api));
        commands.add(new GSWarnCommand(core, playerStorage, profileService, api));
        commands.add(new GSReportHistoryCommand(core, reportLogManager));
        commands.add(new GSPReportHistoryCommand(core, reportLogManager, playerStorage));
        commands.add(new GSBanListCommand(core, reportLogManager, playerStorage));
        commands.add(new GSMuteListCommand(core, reportLogManager, playerStorage));
        commands.add(new GSWarnListCommand(core, reportLogManager, playerStorage));
        commands.add(new GSKickListCommand(core, reportLogManager, playerStorage));
        commands.add(new GSKickCommand(core, playerStorage, profileService, api));
        commands.add(new GSMuteCommand(core, playerStorage, api));
        commands.add(new GSTempMuteCommand(core, playerStorage, api));
        commands.add(new GSUnmuteCommand(core, playerStorage, profileService, api));
        commands.add(new GSCheckCommand(core, server, playerStorage));
        commands.add(new GSLinkCommand(core, profileService, server, loginHandlerFactory));
        // This command takes the widest set of services: profile, onboarding, login handlers,
        // storage, permissions and the API.
        commands.add(new GSVerifyCommand(core, profileService, onboardingService, server, loginHandlerFactory, playerStorage, permissionAdapter, api));
        commands.add(new GSDisableCommand(core));
        commands.add(new GSEnableCommand(core));
        commands.add(new GSReloadCommand(core));
        commands.add(new GSImportCommand(core));
    }

    /**
     * Registers in the order of initCommands. This is separate from the constructor so a subclass
     * is fully built before registerCommand is called.
     */
    public void registerCommands() {
        // Iterates the live list, so registerCommand must not add to or remove from commands, or
        // the ArrayList iterator throws ConcurrentModificationException.
        for (ICommand command : commands) {
            registerCommand(command);
        }
    }

    /**
     * Called once per command by registerCommands.
     */
    protected abstract void registerCommand(ICommand command);
}
