/*
 * Keeps reports in memory, in one list and two indexes (by guild member id and by reported player
 * UUID), backed by a YAML file that is read once during construction. New reports go into all
 * three collections under the instance lock and are queued for writing on a single save thread, so
 * file writes run one at a time in the order they were queued. A separate scheduled thread runs
 * syncAPI at once and then again one minute after each run ends. Each run sends unsubmitted
 * reports to the profile service and persists the submitted flags of the ones it accepts. shutdown
 * sets a stop flag and waits up to ten seconds for each thread.
 */
package com.garnotia.minecraft.auth.common.report;

import com.garnotia.minecraft.auth.common.abstraction.ILogger;
import com.garnotia.minecraft.auth.common.service.IProfileService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.spongepowered.configurate.CommentedConfigurationNode;
import org.spongepowered.configurate.ConfigurateException;
import org.spongepowered.configurate.loader.HeaderMode;
import org.spongepowered.configurate.serialize.SerializationException;
import org.spongepowered.configurate.yaml.NodeStyle;
import org.spongepowered.configurate.yaml.YamlConfigurationLoader;

public class ReportManager {

    /**
     * One worker thread, so the save tasks never touch root or the file at the same time and run
     * in submission order.
     */
    private final ExecutorService saveExecutor = Executors.newSingleThreadExecutor();
    private final ScheduledThreadPoolExecutor syncExecutor;
    /**
     * These three collections are guarded by synchronized(this), except in load, which runs from
     * the constructor before the sync thread exists.
     */
    private final List<Report> reports = new LinkedList<>();
    private final Map<String, List<Report>> reportsByGuildMemberId = new HashMap<>();
    private final Map<UUID, List<Report>> reportsByUUID = new HashMap<>();
    /**
     * Set by load to the highest loaded id plus one: ids 3 and 7 give 8, and an empty file gives
     * 1.
     */
    private int nextid = 1;
    /**
     * Volatile because shutdown's caller writes it while the sync thread reads it.
     */
    private volatile boolean stopSyncNow = false;

    private final File file;
    private final IProfileService service;
    private final ILogger logger;

    private YamlConfigurationLoader loader;
    /**
     * The in-memory YAML tree that every save task edits and then writes out whole.
     */
    private CommentedConfigurationNode root;

    public ReportManager(File file, IProfileService service, ILogger logger) {
        this.file = file;
        this.service = service;
        this.logger = logger;

        // init must finish before the first sync starts, so that run already sees the loaded
        // reports.
        init();

        syncExecutor = new ScheduledThreadPoolExecutor(1);
        // Drops the pending one-minute reschedule on shutdown. A sync run already in progress is
        // still waited for by awaitTermination.
        syncExecutor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        syncExecutor.execute(this::syncAPI);
    }

    private void init() {
        file.getParentFile().mkdirs();
        try {
            // Does nothing if the file already exists. A failure here is only logged, and loading
            // still goes ahead.
            file.createNewFile();
        } catch (IOException e) {
            logger.error("Error while creating the reports file: " + e.getLocalizedMessage());
        }

        YamlConfigurationLoader.Builder builder = YamlConfigurationLoader.builder().indent(3).file(file)
                .nodeStyle(NodeStyle.BLOCK)
                .headerMode(HeaderMode.PRESERVE);

        // Makes default values passed to node getters also get written into the node.
        builder.defaultOptions(opts -> opts.shouldCopyDefaults(true));
        loader = builder.build();

        try {
            root = loader.load();
            // Any load failure, including Configurate's exceptions, is rethrown unchecked, so the
            // constructor fails.
            load();
        } catch (IOException e) {
            throw new RuntimeException("An error occurred while loading reports: " + e.getMessage(), e);
        }
    }

    private void load() throws SerializationException {
        CommentedConfigurationNode node = root.node("reports");

        // Each child of "reports" is keyed by its id string. A bad entry, such as a non-numeric
        // key or a missing UUID (UUID.fromString throws on it), is logged and mapped to null, then
        // filtered out, so one bad entry does not stop the others from loading.
        var loaded = node.childrenMap().values().stream().map(e -> {
            try {
                int id = Integer.parseInt(e.key().toString());
                boolean submitted = e.node("submitted").getBoolean();
                String organization = e.node("organization").getString();
                Date timeStamp = e.node("timestamp").get(Date.class);
                String guildMemberId = e.node("guildmemberid").getString();
                UUID playeruuid = UUID.fromString(e.node("playeruuid").getString());
                String playername = e.node("playername").getString();
                String reporterGuildMemberId = e.node("reporterguildmemberid").getString();
                UUID reporterPlayerUuid = UUID.fromString(e.node("reporterplayeruuid").getString());
                String reporterPlayername = e.node("reporterplayername").getString();
                String category = e.node("category").getString();
                boolean wasChildInvolved = e.node("was-child-involved").getBoolean();
                String description = e.node("description").getString();
                return new Report(id, submitted, organization, timeStamp, guildMemberId, playeruuid, playername, reporterGuildMemberId, reporterPlayerUuid, reporterPlayername, category, wasChildInvolved, description);
            } catch (Exception ex) {
                logger.error("Failed to load report entry #" + e.key() + "! Entry ignored. Reason: " + ex.getLocalizedMessage());
            }
            return null;
        }).filter(Objects::nonNull).collect(Collectors.toList());

        // load the reports into lists
        reports.clear();
        // All three collections are rebuilt from the same loaded list so they stay consistent with
        // each other.
        reportsByGuildMemberId.clear();
        reportsByUUID.clear();

        reports.addAll(loaded);
        reportsByGuildMemberId.putAll(loaded.stream().collect(Collectors.groupingBy(Report::getGuildMemberId)));
        reportsByUUID.putAll(loaded.stream().collect(Collectors.groupingBy(Report::getPlayerUuid)));

        // Missing or skipped ids are not reused below the maximum. For example, loaded ids 1 and 5
        // give a next id of 6.
        nextid = loaded.stream().mapToInt(Report::getId).max().orElse(0) + 1;
    }

    public void addReport(String organization, Date reportTime, String guildMemberId, UUID playerUuid, String playerName, String reporterGuildMemberId, UUID reporterPlayerUuid, String reporterPlayerName, String category, boolean wasChildInvolved, String message) {
        synchronized (this) {
            // The id is taken, the report indexed and its save queued inside one lock, so ids are
            // unique and save tasks are queued in id order.
            int id = nextid++;
            // Starts unsubmitted, so the next sync run will try to send it.
            Report report = new Report(id, false, organization, reportTime, guildMemberId, playerUuid, playerName, reporterGuildMemberId, reporterPlayerUuid, reporterPlayerName, category, wasChildInvolved, message);

            this.reports.add(report);
            // Creates the per-key list on the first report for that guild member id or player.
            this.reportsByGuildMemberId.computeIfAbsent(guildMemberId, key -> new ArrayList<>()).add(report);
            this.reportsByUUID.computeIfAbsent(playerUuid, key -> new ArrayList<>()).add(report);
            save(report);
        }
    }

    public List<Report> getReports(UUID playerUuid) {
        synchronized (this) {
            // return copy list
            return new ArrayList<>(reportsByUUID.getOrDefault(playerUuid, new ArrayList<>()));
        }
    }

    public List<Report> getReports(String guildMemberId) {
        synchronized (this) {
            // return copy list
            return new ArrayList<>(reportsByGuildMemberId.getOrDefault(guildMemberId, new ArrayList<>()));
        }
    }

    public List<Report> getAllReports() {
        synchronized (this) {
            return new ArrayList<>(this.reports); // returns copy list
        }
    }

    /**
     * The stop flag comes first so a running doSync leaves its loop before the next report. The
     * sync thread is awaited before the save thread is shut down, so if it ends within ten seconds
     * its final saveSubmitted is queued first. Timeouts are not checked, and exceptions are only
     * printed.
     */
    public void shutdown() {
        try {
            this.stopSyncNow = true;

            syncExecutor.shutdown();
            syncExecutor.awaitTermination(10, TimeUnit.SECONDS);

            saveExecutor.shutdown();
            saveExecutor.awaitTermination(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void save(Report report) {
        // Returns at once; the write happens later on the save thread.
        saveExecutor.execute(() -> doSave(report));
    }

    private void saveDelete(List<Report> reports) {
        saveExecutor.execute(() -> doDeleteSave(reports));
    }

    private void saveSubmitted(List<Report> reports) {
        saveExecutor.execute(() -> doSaveSubmitted(reports));
    }

    private void doSave(Report report) {
        try {
            // The id is turned into a string key, matching the Integer.parseInt in load.
            CommentedConfigurationNode node = root.node("reports", "" + report.getId());
            // UUIDs and organization are stored as strings, which load reads back with getString
            // and UUID.fromString.
            node.node("organization").set(report.getOrganization().toString());
            node.node("timestamp").set(report.getTimestamp());
            node.node("guildmemberid").set(report.getGuildMemberId());
            node.node("playeruuid").set(report.getPlayerUuid().toString());
            node.node("playername").set(report.getPlayerName());
            node.node("reporterguildmemberid").set(report.getReporterGuildMemberId());
            node.node("reporterplayeruuid").set(report.getReporterPlayerUuid().toString());
            node.node("reporterplayername").set(report.getReporterPlayerName());
            node.node("category").set(report.getCategory());
            node.node("was-child-involved").set(report.wasChildInvolved());
            node.node("description").set(report.getDescription());
            saveToFile();
        } catch (ConfigurateException ex) {
            logger.error("Failed to save reports: " + ex.getLocalizedMessage(), ex);
        }
    }

    private void doDeleteSave(List<Report> reports) {
        // delete the reports from the file
        reports.forEach(report -> root.node("reports").removeChild("" + report.getId()));
        // Writes the whole tree once after all removals.
        saveToFile();
    }

    private void doSaveSubmitted(List<Report> reports) {
        // save the submitted reports
        reports.forEach(r -> {
            try {
                root.node("reports", "" + r.getId(), "submitted").set(r.isSubmitted());
            } catch (ConfigurateException ex) {
                logger.error("Failed to save report submission: " + ex.getLocalizedMessage(), ex);
            }
        });
        saveToFile();
    }

    private void saveToFile() {
        try {
            // Replaces the file contents with the full current tree.
            loader.save(root);
        } catch (ConfigurateException ex) {
            logger.error("Failed to save reports: " + ex.getLocalizedMessage(), ex);
        }
    }

    private void syncAPI() {
        try {
            // Every exception is swallowed so that the next run is still scheduled.
            doSync();
        } catch (Exception ignored) {
        }

        if (!stopSyncNow) {
            // Scheduled only after this run ends, so there is always at least one minute between
            // the end of one run and the start of the next.
            syncExecutor.schedule(this::syncAPI, 1, TimeUnit.MINUTES);
        }
    }

    private void doSync() {
        // return copy list
        List<Report> allReports;
        // Takes a snapshot under the lock, then submits outside it so addReport and the getters
        // are not blocked while waiting on the service.
        synchronized (this) {
            allReports = new ArrayList<>(this.reports);
        }

        // only get the reports that are not submitted and try to submit them
        List<Report> toSubmit = allReports.stream()
                .filter(e -> !e.isSubmitted())
                .collect(Collectors.toList());

        var submitted = new ArrayList<Report>(toSubmit.size());
        int failed = 0;

        // Reports are sent one at a time, and join waits for each result. An exception, including
        // the CompletionException from join, counts as failed. A false result is neither submitted
        // nor failed and is retried on the next run. Example: 5 pending, 3 true, 1 false, 1 throws
        // gives 3 submitted, 1 failed and 2 left unsubmitted.
        for (var report : toSubmit) {
            // Checked between reports so shutdown does not wait through the whole remaining list.
            if (stopSyncNow) {
                break;
            }

            try {
                boolean success = service.submitUserReport(report).join();

                if (success) {
                    report.submitted();
                    submitted.add(report);
                }
            } catch (Exception ignore) {
                failed++;
            }
        }

        // Called even when nothing was submitted, which still queues a full file write.
        saveSubmitted(submitted);

        if (!submitted.isEmpty()) {
            logger.info("Submitted " + submitted.size() + " reports to the API");
        }

        if (failed > 0) {
            logger.info("Failed to submit " + failed + " reports to the API");
        }
    }
}
