/*
 * Builds a fixed list of integration class names, loads each one by reflection when the manager is
 * constructed, and keeps the ones that load. Each moderation hook and shutdown is then passed to
 * the loaded integrations in load order. Each call runs in its own try block, so a failing
 * integration is logged and skipped while the rest still run.
 */
package com.garnotia.minecraft.auth.common.integration;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;

/**
 * Passes each hook on to every loaded integration, so callers can treat the whole set as one
 * Integration. importData is not overridden, so calling it on the manager completes at once
 * with 0 without reaching any integration.
 */
public class IntegrationManager implements Integration {
    private static final List<String> INTEGRATION_NAMES;
    private final GSAuthPlugin core;
    /**
     * Sized for every known name, but it holds fewer entries when some classes fail to load.
     */
    private final List<Integration> loadedIntegrations = new ArrayList<>(INTEGRATION_NAMES.size());

    static {
        // The Package's toString gives "package com.garnotia.minecraft.auth.common.integration",
        // so after the 8-character prefix is cut, pkg becomes
        // "com.garnotia.minecraft.auth.common.integration.impl.".
        String pkg = IntegrationManager.class.getPackage() + ".impl.";

        // Package#toString() prefixes the name with "package "
        if (pkg.startsWith("package ")) {
            pkg = pkg.substring(8);
        }

        List<String> l = new ArrayList<>();
        l.add(pkg + "LiteBansIntegration");

        INTEGRATION_NAMES = Collections.unmodifiableList(l);
    }

    public IntegrationManager(GSAuthPlugin core) {
        this.core = core;

        for (String name : INTEGRATION_NAMES) {
            try {
                // A missing class, a missing constructor taking GSAuthPlugin, or a constructor
                // that throws all end in the empty catch below, so that integration is dropped
                // without any log line.
                Class<Integration> cls = (Class<Integration>) Class.forName(name);
                Integration integ = cls.getDeclaredConstructor(GSAuthPlugin.class).newInstance(core);
                loadedIntegrations.add(integ);
                // Only a successful load is logged, with {integration} replaced by the instance's
                // own plugin name.
                core.getLogger().info(core.getLang().getLogIntegrationLoaded().replace("{integration}", integ.getPluginName()));
            } catch (Exception ignored) {
            }
        }
    }

    public Optional<Integration> getIntegration(String name) {
        // Matching ignores case, and the first match in load order wins; the result is empty when
        // no loaded integration has that name.
        return loadedIntegrations.stream().filter(e -> e.getPluginName().equalsIgnoreCase(name)).findFirst();
    }

    public List<Integration> getIntegrations() {
        // Returns a copy, so changes made by callers do not touch the manager's list.
        return new ArrayList<>(loadedIntegrations);
    }

    @Override
    public String getPluginName() {
        return "Garnotia Integration Manager";
    }

    @Override
    public void shutdown() {
        // Catching Throwable, not just Exception, lets an Error in one integration's shutdown
        // still leave the others to shut down.
        loadedIntegrations.forEach(integ -> {
            try {
                integ.shutdown();
            } catch (Throwable t) {
                core.getLogger().error(core.getLang().getLogIntegrationShutdownFailed().replace("{integration}", integ.getPluginName()));
                t.printStackTrace();
            }
        });
    }

    /**
     * The interface's 7-argument kick drops the server id and calls this method, so kicks reported
     * with a server id also reach every integration through its 6-argument hook.
     */
    @Override
    public void kick(UUID uuid, String playerName, UUID kicker, String kickerName, String reason, Date kickDate) {
        loadedIntegrations.forEach(integ -> {
            try {
                integ.kick(uuid, playerName, kicker, kickerName, reason, kickDate);
            } catch (Throwable t) {
                core.getLogger().error(core.getLang().getLogIntegrationDispatchKickFailed().replace("{integration}", integ.getPluginName()));
                t.printStackTrace();
            }
        });
    }

    @Override
    public void ban(UUID uuid, String playerName, UUID banner, String bannerName, String reason, Date banDate, @Nullable Date endDate) {
        // endDate may be null and is passed on unchanged; each integration decides what a null end
        // means.
        loadedIntegrations.forEach(integ -> {
            try {
                integ.ban(uuid, playerName, banner, bannerName, reason, banDate, endDate);
            } catch (Throwable t) {
                core.getLogger().error(core.getLang().getLogIntegrationDispatchBanFailed().replace("{integration}", integ.getPluginName()));
                t.printStackTrace();
            }
        });
    }

    @Override
    public void unban(UUID uuid, String playerName, UUID unbanner, String unbannerName, Date unbanDate) {
        // Follows the same pattern as kick: every integration gets the call, and a failure logs
        // the unban-specific message.
        loadedIntegrations.forEach(integ -> {
            try {
                integ.unban(uuid, playerName, unbanner, unbannerName, unbanDate);
            } catch (Throwable t) {
                core.getLogger().error(core.getLang().getLogIntegrationDispatchUnbanFailed().replace("{integration}", integ.getPluginName()));
                t.printStackTrace();
            }
        });
    }

    @Override
    public void mute(UUID uuid, String playerName, UUID muter, String muterName, String reason, Date muteDate, @Nullable Date endDate) {
        // endDate is passed on as given, which may be null.
        loadedIntegrations.forEach(integ -> {
            try {
                integ.mute(uuid, playerName, muter, muterName, reason, muteDate, endDate);
            } catch (Throwable t) {
                core.getLogger().error(core.getLang().getLogIntegrationDispatchMuteFailed().replace("{integration}", integ.getPluginName()));
                t.printStackTrace();
            }
        });
    }

    @Override
    public void unmute(UUID uuid, String playerName, UUID unmuter, String unmuterName, Date unmuteDate) {
        // A throwing integration logs the unmute message and its stack trace, then the loop moves
        // to the next integration.
        loadedIntegrations.forEach(integ -> {
            try {
                integ.unmute(uuid, playerName, unmuter, unmuterName, unmuteDate);
            } catch (Throwable t) {
                core.getLogger().error(core.getLang().getLogIntegrationDispatchUnmuteFailed().replace("{integration}", integ.getPluginName()));
                t.printStackTrace();
            }
        });
    }

    @Override
    public void warn(UUID uuid, String playerName, UUID warner, String warnerName, String reason, Date warnDate, @Nullable Date endDate) {
        // The log key is the one for warnings, and endDate may be null as in ban and mute.
        loadedIntegrations.forEach(integ -> {
            try {
                integ.warn(uuid, playerName, warner, warnerName, reason, warnDate, endDate);
            } catch (Throwable t) {
                core.getLogger().error(core.getLang().getLogIntegrationDispatchWarningFailed().replace("{integration}", integ.getPluginName()));
                t.printStackTrace();
            }
        });
    }
}
