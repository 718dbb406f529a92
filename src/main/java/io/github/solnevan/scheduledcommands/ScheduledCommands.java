/*
 * Plugin entry point: on enable it writes the default config if none exists, builds a
 * SchedulerManager and starts it with the startup flag so run-on-startup interval tasks fire once,
 * then registers the command and its two aliases through Paper's COMMANDS lifecycle event. On
 * disable it stops the scheduler's timer.
 */
package io.github.solnevan.scheduledcommands;

import io.papermc.paper.command.brigadier.Commands;
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public final class ScheduledCommands extends JavaPlugin {

    private SchedulerManager schedulerManager;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        
        this.schedulerManager = new SchedulerManager(this);
        this.schedulerManager.loadAndStart(true);

        SchedCommand schedCommand = new SchedCommand(this, schedulerManager);
        getLifecycleManager().registerEventHandler(LifecycleEvents.COMMANDS, event -> {
            Commands registrar = event.registrar();
            registrar.register(
                "scheduledcommands",
                "Manage real-world scheduled console commands",
                List.of("sched", "scmd"),
                schedCommand
            );
        });

        getLogger().info("ScheduledCommands enabled!");
    }

    @Override
    public void onDisable() {
        // The null check covers a disable that happens before onEnable has created the manager.
        if (schedulerManager != null) {
            schedulerManager.shutdown();
        }
        getLogger().info("ScheduledCommands disabled.");
    }
}
