/*
 * Acts as a single Integration that fans every moderation event out to the integrations it managed
 * to load. At class initialisation it builds a fixed list of fully qualified class names under the
 * sibling impl package. The constructor instantiates each of these by reflection and keeps only
 * those that construct without an exception. Each forwarded call, and shutdown, walks the loaded
 * list in load order and wraps each delegate in its own try/catch, so one failing integration is
 * logged while the rest still receive the event.
 */
package com.garnotia.minecraft.auth.common.integration;

import com.garnotia.minecraft.auth.common.GSAuthPlugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.checkerframework.checker.nullness.qual.Nullable;

public class IntegrationManager implements Integration {
    /**
     * Fully qualified class names the constructor tries, in order; the list cannot change once the
     * static block has run.
     */
    private static final List<String> INTEGRATION_NAMES;
    
    private final GSAuthPlugin core;
    /**
     * Holds only the integrations whose construction succeeded; sized for the case where every
     * name loads.
     */
    private final List<Integration> loadedIntegrations = new ArrayList<>(INTEGRATION_NAMES.size());

    static {
        String pkg = IntegrationManager.class.getPackage() + ".impl.";

        // Package.toString() prefixes the name with "package "
        if (pkg.startsWith("package ")) {
            // 8 is the length of "package ", which leaves
            // "com.garnotia.minecraft.auth.common.integration.impl.".
            pkg = pkg.substring(8);
        }

        final List<String> l = new ArrayList<>();
        // Each entry must name an Integration class with an accessible constructor taking a single
        // GSAuthPlugin.
        l.add(pkg + "LiteBansIntegration");

        INTEGRATION_NAMES = Collections.unmodifiableList(l);
    }

    @SuppressWarnings("unchecked")
    public IntegrationManager(final GSAuthPlugin core) {
        this.core = core;

        // Loading is attempted per name. A ClassNotFoundException, a missing constructor, or an
        // exception thrown inside the constructor (which reflection wraps in
        // InvocationTargetException) is caught as an Exception, and that integration is skipped
        // without any log line.
        for (final String name : INTEGRATION_NAMES) {
            try {
                final Class<? extends Integration> cls = (Class<? extends Integration>) Class.forName(name);
                final Integration integ = cls.getDeclaredConstructor(GSAuthPlugin.class).newInstance(core);

                loadedIntegrations.add(integ);
                // Logged only after the instance has been added, so each message names an
                // integration that will receive events.
                core.getLogger().info("Loaded " + integ.getPluginName() + " integration");
            } catch (final Exception ignored) { }
        }
    }

    @Override
    public String getPluginName() {
        return "Garnotia Integration Manager";
    }

    @Override
    public void shutdown() {
        // Shuts down each delegate in load order; Throwable is caught, so even an Error from one
        // delegate does not stop the others.
        this.loadedIntegrations.forEach(integ -> {
            try {
                integ.shutdown();
            } catch (final Throwable t) {
                this.core.getLogger().error("Error while shutting down " + integ.getPluginName() + " integration");
                t.printStackTrace();
            }
        });
    }

    @Override
    public void kick(
            final UUID uuid,
            final String playerName,
            final UUID kicker,
            final String kickerName,
            final String reason,
            final Date kickDate) {

        // Same dispatch pattern as every action below: the arguments go unchanged to each loaded
        // delegate in order. A failure logs that delegate's name, prints the stack trace and moves
        // on to the next one. With no integrations loaded this does nothing.
        this.loadedIntegrations.forEach(integ -> {
            try {
                integ.kick(uuid, playerName, kicker, kickerName, reason, kickDate);
            } catch (final Throwable t) {
                this.core.getLogger().error("Error while dispatching kick to " + integ.getPluginName() + " integration");
                t.printStackTrace();
            }
        });
    }

    @Override
    public void ban(
            final UUID uuid,
            final String playerName,
            final UUID banner,
            final String bannerName,
            final String reason,
            final Date banDate,
            final @Nullable Date endDate) {

        // endDate is passed through exactly as given, including null.
        this.loadedIntegrations.forEach(integ -> {
            try {
                integ.ban(uuid, playerName, banner, bannerName, reason, banDate, endDate);
            } catch (final Throwable t) {
                this.core.getLogger().error("Error while dispatching ban to " + integ.getPluginName() + " integration");
                t.printStackTrace();
            }
        });
    }

    @Override
    public void unban(
            final UUID uuid,
            final String playerName,
            final UUID unbanner,
            final String unbannerName,
            final Date unbanDate) {

        // A delegate may do the work asynchronously (LiteBansIntegration queues it), so returning
        // from here does not mean the unban has been applied.
        this.loadedIntegrations.forEach(integ -> {
            try {
                integ.unban(uuid, playerName, unbanner, unbannerName, unbanDate);
            } catch (final Throwable t) {
                this.core.getLogger().error("Error while dispatching unban to " + integ.getPluginName() + " integration");
                t.printStackTrace();
            }
        });
    }

    @Override
    public void mute(
            final UUID uuid,
            final String playerName,
            final UUID muter,
            final String muterName,
            final String reason,
            final Date muteDate,
            final @Nullable Date endDate) {

        this.loadedIntegrations.forEach(integ -> {
            try {
                integ.mute(uuid, playerName, muter, muterName, reason, muteDate, endDate);
            } catch (final Throwable t) {
                this.core.getLogger().error("Error while dispatching mute to " + integ.getPluginName() + " integration");
                t.printStackTrace();
            }
        });
    }

    @Override
    public void unmute(
            final UUID uuid,
            final String playerName,
            final UUID unmuter,
            final String unmuterName,
            final Date unmuteDate) {

        this.loadedIntegrations.forEach(integ -> {
            try {
                integ.unmute(uuid, playerName, unmuter, unmuterName, unmuteDate);
            } catch (final Throwable t) {
                this.core.getLogger().error("Error while dispatching unmute to " + integ.getPluginName() + " integration");
                t.printStackTrace();
            }
        });
    }

    @Override
    public void warn(
            final UUID uuid,
            final String playerName,
            final UUID warner,
            final String warnerName,
            final String reason,
            final Date warnDate,
            final @Nullable Date endDate) {

        this.loadedIntegrations.forEach(integ -> {
            try {
                integ.warn(uuid, playerName, warner, warnerName, reason, warnDate, endDate);
            } catch (final Throwable t) {
                this.core.getLogger().error("Error while dispatching warning to " + integ.getPluginName() + " integration");
                t.printStackTrace();
            }
        });

    }
}
