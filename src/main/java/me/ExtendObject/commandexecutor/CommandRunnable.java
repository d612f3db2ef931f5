/*
 * Dispatches a list of commands as the console whenever an interval has elapsed, using a check the
 * scheduler calls every tick. The interval is kept in milliseconds with seconds-based accessors,
 * and lastrun holds the epoch time of the last run so callers can persist and restore it.
 */
package me.ExtendObject.commandexecutor;

import java.util.Date;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;

public class CommandRunnable implements Runnable {

    private final Server server;
    private final ConsoleCommandSender sender;
    private long lastrun = 0;
    private long interval;
    private List<String> commands;

    public CommandRunnable(CommandExecutorPlugin executor, List<String> commands, long interval, Server server, ConsoleCommandSender sender) {
        this.commands = commands;
        this.interval = interval;
        this.server = server;
        this.sender = sender;
        // The task is scheduled from the constructor itself. It runs a check on the server's main
        // thread every tick after a one-tick delay, so runs fire at tick granularity, about 50 ms.
        getServer().getScheduler().runTaskTimer(executor, this, 1, 1);
    }

    /**
     * Seconds become milliseconds with truncation, so 2.5 becomes 2500.
     */
    public CommandRunnable(CommandExecutorPlugin executor, List<String> commands, double interval, Server server, ConsoleCommandSender sender) {
        this(executor, commands, (long) (interval * 1000), server, sender);
    }

    @Override
    public void run() {
        // Fires once lastrun plus the interval lies in the past. With lastrun 0 this holds on the
        // first tick; after a run at time T with a 60000 ms interval, the next run is on the first
        // tick after T + 60000.
        if (new Date(getLastrun() + getIntervalInMillis()).before(new Date())) {
            // Set before dispatching, so the next interval counts from this tick rather than from
            // the exact due time.
            setLastrun(System.currentTimeMillis());
            for (String s : getCommands()) {
                getServer().dispatchCommand(getSender(), s);
            }
        }
    }

    public long getLastrun() {
        return lastrun;
    }

    public void setLastrun(long lastrun) {
        this.lastrun = lastrun;
    }

    public long getIntervalInMillis() {
        return interval;
    }

    public void setIntervalInMillis(long interval) {
        this.interval = interval;
    }

    public double getInterval() {
        // Milliseconds back to seconds, so 2500 gives 2.5.
        return getIntervalInMillis() / 1000d;
    }

    public void setInterval(double seconds) {
        setIntervalInMillis((long) (seconds * 1000));
    }

    public List<String> getCommands() {
        return commands;
    }

    protected void setCommands(List<String> commands) {
        this.commands = commands;
    }

    public Server getServer() {
        return server;
    }

    public ConsoleCommandSender getSender() {
        return sender;
    }

}
