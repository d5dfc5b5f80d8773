package com.esri.arcgis.discovery.nodeagent.impl;

import com.esri.arcgis.discovery.admin.plugins.LogServicePlugin;
import com.esri.arcgis.discovery.admin.plugins.PlatformServicesPluginObserver;
import com.esri.arcgis.discovery.admin.plugins.ProcessMonitor;
import com.esri.arcgis.discovery.admin.plugins.ServerConfigObserver;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.nodeagent.NodeAgentContext;
import com.esri.arcgis.discovery.nodeagent.NodeAgentException;
import com.esri.arcgis.discovery.nodeagent.NodeAgentObserver;
import com.esri.arcgis.discovery.nodeagent.NodeAgentPlugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * The node agent of a machine: it creates its four plug-ins, hands each its context and takes them
 * through their life cycle.
 *
 * Start: beforeStart() of every observer (a false stops the start), start() of every plug-in, afterStart() of
 * every observer, then the periodic tasks run every getPeriodicInterval() minutes. Stop (also on the end of
 * the JVM): the periodic tasks end, beforeStop() of every observer, stop() of every plug-in, afterStop() of every
 * observer, in the reverse order. The parts are, in order: the logging service, the web server settings, the
 * process monitor (web server and app server), the platform services. A part that is observer and plug-in
 * at once is loaded and installed once.
 *
 * Each part gets the settings of the node agent whose names start with its class's simple name and a dot,
 * without that start (for example ProcessMonitor.x=1 gives x=1 to the process monitor).
 */
public class NodeAgent implements NodeAgentContext
{
    /** Unit of the waits for the threads that stop the processes. */
    public static final TimeUnit THREAD_KILL_WAIT_TIME_UNITS = TimeUnit.SECONDS;

    /** Unit of the intervals of the periodic tasks. */
    public static final TimeUnit PERIODIC_TASK_TIME_UNITS = TimeUnit.MINUTES;

    private final Logger logger;
    private final Map<String, String> properties;
    private final List<Object> parts;
    private final CountDownLatch stopped = new CountDownLatch(1);
    private boolean loaded = false;
    private boolean started = false;
    private ScheduledExecutorService scheduler = null;
    private Thread shutdownHook = null;

    public NodeAgent(Logger logger, Map<String, String> properties)
    {
        this.logger = logger;
        this.properties = Collections.unmodifiableMap(new HashMap<String, String>(properties));
        this.parts = Arrays.asList(new LogServicePlugin(), new ServerConfigObserver(), new ProcessMonitor(),
            new PlatformServicesPluginObserver());
    }

    @Override
    public Logger getLogger()
    {
        return logger;
    }

    @Override
    public Map<String, String> getProperties()
    {
        return properties;
    }

    /** The plug-ins and observers, in start order. */
    public List<Object> getParts()
    {
        return parts;
    }

    /** Loads every part once with its settings and this context. */
    public synchronized void load() throws NodeAgentException
    {
        if (loaded)
        {
            return;
        }
        for (Object part : parts)
        {
            Map<String, String> settings = settingsOf(part);
            if (part instanceof NodeAgentObserver)
            {
                ((NodeAgentObserver) part).load(settings, this);
            }
            else
            {
                ((NodeAgentPlugin) part).load(settings, this);
            }
        }
        loaded = true;
    }

    /** First run on this machine: install() of every part, once each. */
    public synchronized void install() throws NodeAgentException
    {
        load();
        for (Object part : parts)
        {
            if (part instanceof NodeAgentObserver)
            {
                ((NodeAgentObserver) part).install();
            }
            else
            {
                ((NodeAgentPlugin) part).install();
            }
        }
    }

    /** Run after an upgrade, before the start: upgrade() of every observer. */
    public synchronized void upgrade() throws NodeAgentException
    {
        load();
        for (NodeAgentObserver observer : partsOf(NodeAgentObserver.class))
        {
            observer.upgrade();
        }
    }

    /** Removal from this machine: beforeUninstall(), uninstall() of the plug-ins, afterUninstall(). */
    public synchronized void uninstall() throws NodeAgentException
    {
        load();
        for (NodeAgentObserver observer : partsOf(NodeAgentObserver.class))
        {
            observer.beforeUninstall();
        }
        for (NodeAgentPlugin plugin : partsOf(NodeAgentPlugin.class))
        {
            plugin.uninstall();
        }
        for (NodeAgentObserver observer : partsOf(NodeAgentObserver.class))
        {
            observer.afterUninstall();
        }
    }

    /**
     * Starts the plug-ins and the periodic tasks. A part that fails is reported and the others go on; an
     * observer whose beforeStart() gives false stops the start with a NodeAgentException (stop() then ends
     * what was started).
     */
    public synchronized void start() throws NodeAgentException
    {
        if (started)
        {
            return;
        }
        load();
        started = true;
        shutdownHook = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                stop();
            }
        }, "NodeAgentShutdown");
        Runtime.getRuntime().addShutdownHook(shutdownHook);
        for (NodeAgentObserver observer : partsOf(NodeAgentObserver.class))
        {
            boolean goOn = true;
            try
            {
                goOn = observer.beforeStart();
            }
            catch (Exception e)
            {
                StartupLogger.error("beforeStart failed: " + observer.getClass().getName(), e);
            }
            if (!goOn)
            {
                throw new NodeAgentException("The start was stopped by " + observer.getClass().getName());
            }
        }
        for (NodeAgentPlugin plugin : partsOf(NodeAgentPlugin.class))
        {
            try
            {
                plugin.start();
            }
            catch (Exception e)
            {
                StartupLogger.error("start failed: " + plugin.getClass().getName(), e);
            }
        }
        for (NodeAgentObserver observer : partsOf(NodeAgentObserver.class))
        {
            try
            {
                observer.afterStart();
            }
            catch (Exception e)
            {
                StartupLogger.error("afterStart failed: " + observer.getClass().getName(), e);
            }
        }
        schedulePeriodicTasks();
        StartupLogger.sysout("Node agent started with " + parts.size() + " plug-ins");
    }

    /** Stops the periodic tasks and the plug-ins; does nothing when the node agent does not run. */
    public void stop()
    {
        synchronized (this)
        {
            if (!started)
            {
                return;
            }
            if (scheduler != null)
            {
                scheduler.shutdownNow();
                try
                {
                    scheduler.awaitTermination(30, THREAD_KILL_WAIT_TIME_UNITS);
                }
                catch (InterruptedException e)
                {
                    Thread.currentThread().interrupt();
                }
                scheduler = null;
            }
            List<NodeAgentObserver> observers = partsOf(NodeAgentObserver.class);
            List<NodeAgentPlugin> plugins = partsOf(NodeAgentPlugin.class);
            Collections.reverse(observers);
            Collections.reverse(plugins);
            for (NodeAgentObserver observer : observers)
            {
                try
                {
                    observer.beforeStop();
                }
                catch (Exception e)
                {
                    StartupLogger.error("beforeStop failed: " + observer.getClass().getName(), e);
                }
            }
            for (NodeAgentPlugin plugin : plugins)
            {
                try
                {
                    plugin.stop();
                }
                catch (Exception e)
                {
                    StartupLogger.error("stop failed: " + plugin.getClass().getName(), e);
                }
            }
            for (NodeAgentObserver observer : observers)
            {
                try
                {
                    observer.afterStop();
                }
                catch (Exception e)
                {
                    StartupLogger.error("afterStop failed: " + observer.getClass().getName(), e);
                }
            }
            started = false;
            if (shutdownHook != null && Thread.currentThread() != shutdownHook)
            {
                try
                {
                    Runtime.getRuntime().removeShutdownHook(shutdownHook);
                }
                catch (IllegalStateException e)
                {
                    // the JVM is ending already
                }
            }
            shutdownHook = null;
            StartupLogger.sysout("Node agent stopped");
        }
        stopped.countDown();
    }

    /** Waits until stop() has run. */
    public void awaitStop() throws InterruptedException
    {
        stopped.await();
    }

    private void schedulePeriodicTasks()
    {
        for (NodeAgentPlugin plugin : partsOf(NodeAgentPlugin.class))
        {
            if (!plugin.isPeriodicTask() || !(plugin instanceof Runnable))
            {
                continue;
            }
            long interval = plugin.getPeriodicInterval();
            if (interval <= 0)
            {
                StartupLogger.sysout("No interval, not run periodically: " + plugin.getClass().getName());
                continue;
            }
            if (scheduler == null)
            {
                scheduler = Executors.newSingleThreadScheduledExecutor(new DaemonThreadFactory());
            }
            scheduler.scheduleWithFixedDelay(new PeriodicRun((Runnable) plugin), interval, interval, PERIODIC_TASK_TIME_UNITS);
        }
    }

    /** The parts of a type (observers or plug-ins), in start order. */
    private <T> List<T> partsOf(Class<T> type)
    {
        List<T> list = new ArrayList<T>();
        for (Object part : parts)
        {
            if (type.isInstance(part))
            {
                list.add(type.cast(part));
            }
        }
        return list;
    }

    /** Runs a periodic task; a failed run must not end its schedule. */
    private static class PeriodicRun implements Runnable
    {
        private final Runnable task;

        PeriodicRun(Runnable task)
        {
            this.task = task;
        }

        @Override
        public void run()
        {
            try
            {
                task.run();
            }
            catch (RuntimeException e)
            {
                StartupLogger.error("Periodic task failed: " + task.getClass().getName(), e);
            }
        }
    }

    private static class DaemonThreadFactory implements ThreadFactory
    {
        @Override
        public Thread newThread(Runnable r)
        {
            Thread thread = new Thread(r, "NodeAgentPeriodicTask");
            thread.setDaemon(true);
            return thread;
        }
    }

    private Map<String, String> settingsOf(Object part)
    {
        String prefix = part.getClass().getSimpleName() + ".";
        Map<String, String> settings = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : properties.entrySet())
        {
            if (entry.getKey().startsWith(prefix))
            {
                settings.put(entry.getKey().substring(prefix.length()), entry.getValue());
            }
        }
        return settings;
    }
}
