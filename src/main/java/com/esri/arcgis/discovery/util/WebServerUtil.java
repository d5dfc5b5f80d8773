package com.esri.arcgis.discovery.util;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Starts and stops the web server, an outside program whose home directory is given (normally
 * PathFinder.getWebServerHomeDir(false)).
 *
 * Start: the command of the key startCommand in conf/webserver.properties of the home directory (split at
 * spaces; a relative program path is taken from the home directory), by default bin/catalina.sh run
 * (bin\catalina.bat run on Windows). It runs in the home directory with CATALINA_HOME and CATALINA_BASE set
 * to it and, when maxHeapSizeMB is set (see TomcatUtil), -Xmx added to CATALINA_OPTS. Its output goes to
 * logs/webserver.out of the home directory. Its pid is kept in a pid file (see ProcessUtil) holding the word
 * "webserver" in PathFinder.getPidsDir(true).
 *
 * Stop: the shutdown command is sent to the shutdown port of server.xml when one is set, then the process is
 * asked to end and, after a wait, ended outright.
 */
public class WebServerUtil
{
    /** Text of the web server's pid file. */
    private static final String PID_FILE_TEXT = "webserver";

    /** Key of the start command in conf/webserver.properties. */
    private static final String START_COMMAND_KEY = "startCommand";

    private static final long STOP_WAIT_SECONDS = 30L;

    /** Starts the web server unless it runs already. */
    public static void startServer(String webServerHome) throws Exception
    {
        String pidsDir = PathFinder.getPidsDir(true);
        if (findServerPid(pidsDir) > 0)
        {
            return;
        }
        List<String> command = startCommand(webServerHome);
        File program = new File(command.get(0));
        if (!program.isFile())
        {
            throw new FileNotFoundException("No web server start program at " + program.getPath());
        }
        File logDir = new File(webServerHome, "logs");
        logDir.mkdirs();
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(new File(webServerHome));
        Map<String, String> env = builder.environment();
        env.put("CATALINA_HOME", webServerHome);
        env.put("CATALINA_BASE", webServerHome);
        int heap = TomcatUtil.getCurrentMaxHeapSize(webServerHome);
        if (heap > 0)
        {
            String opts = env.get("CATALINA_OPTS");
            env.put("CATALINA_OPTS", (opts == null ? "" : opts + " ") + "-Xmx" + heap + "m");
        }
        builder.redirectErrorStream(true);
        builder.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(logDir, "webserver.out")));
        Process process = builder.start();
        ProcessUtil.writePidFileForPlatformService(Long.toString(process.pid()), PID_FILE_TEXT, pidsDir);
    }

    /** Stops the web server started by {@link #startServer(String)}, ending it outright if it does not stop. */
    public static void stopServer(String webServerHome) throws Exception
    {
        stopServer(null, true, -1, webServerHome, PathFinder.getPidsDir(false), PathFinder.getPathToPkillExe());
    }

    /**
     * Stops the web server whose pid file is in the pids directory. The process callerPid is never stopped
     * (when the web server is the caller itself it stays up). With force, a server that has not ended after a
     * wait is ended outright. The service name (for a system service) and the pkill program are not needed
     * for a process whose id is known and may be null.
     */
    public static void stopServer(String serviceName, boolean force, int callerPid, String webServerHome, String pidsDir,
        String pkillExe) throws Exception
    {
        long pid = findServerPid(pidsDir);
        if (pid <= 0 || pid == callerPid || pid == ProcessHandle.current().pid())
        {
            return;
        }
        sendShutdownCommand(webServerHome);
        Optional<ProcessHandle> handle = ProcessHandle.of(pid);
        if (handle.isPresent())
        {
            handle.get().destroy();
            try
            {
                handle.get().onExit().get(STOP_WAIT_SECONDS, TimeUnit.SECONDS);
            }
            catch (Exception e)
            {
                if (!force)
                {
                    throw new IOException("The web server (pid " + pid + ") did not stop");
                }
                handle.get().destroyForcibly();
                handle.get().onExit().get(STOP_WAIT_SECONDS, TimeUnit.SECONDS);
            }
        }
        ProcessUtil.getPidFile(Long.toString(pid), pidsDir).delete();
    }

    /** The pid of the running web server from its pid file, or -1; stale pid files are removed. */
    private static long findServerPid(String pidsDir)
    {
        File[] files = new File(pidsDir).listFiles();
        if (files == null)
        {
            return -1;
        }
        for (File file : files)
        {
            String name = file.getName();
            if (!name.endsWith(ProcessUtil.PID_FILE_SUFFIX))
            {
                continue;
            }
            try
            {
                if (!PID_FILE_TEXT.equals(FileUtil.readFileAsString(file.getPath()).trim()))
                {
                    continue;
                }
                long pid = Long.parseLong(name.substring(0, name.length() - ProcessUtil.PID_FILE_SUFFIX.length()));
                Optional<ProcessHandle> handle = ProcessHandle.of(pid);
                if (handle.isPresent() && handle.get().isAlive())
                {
                    return pid;
                }
                file.delete();
            }
            catch (IOException | NumberFormatException e)
            {
                // not a pid file of the web server
            }
        }
        return -1;
    }

    private static List<String> startCommand(String webServerHome) throws IOException
    {
        String configured = TomcatUtil.readSettings(webServerHome).getProperty(START_COMMAND_KEY);
        List<String> command = new ArrayList<String>();
        if (configured != null && !configured.trim().isEmpty())
        {
            for (String part : configured.trim().split("\\s+"))
            {
                command.add(part);
            }
        }
        else if (OSUtil.isWindows())
        {
            command.add("bin" + File.separator + "catalina.bat");
            command.add("run");
        }
        else
        {
            command.add("bin" + File.separator + "catalina.sh");
            command.add("run");
        }
        File program = new File(command.get(0));
        if (!program.isAbsolute())
        {
            command.set(0, new File(webServerHome, command.get(0)).getPath());
        }
        return command;
    }

    private static void sendShutdownCommand(String webServerHome)
    {
        Object[] portAndCommand = TomcatUtil.getShutdownPortAndCommand(webServerHome);
        if (portAndCommand == null)
        {
            return;
        }
        try (Socket socket = new Socket())
        {
            socket.connect(new InetSocketAddress("localhost", ((Integer) portAndCommand[0]).intValue()), 2000);
            OutputStream out = socket.getOutputStream();
            out.write(((String) portAndCommand[1]).getBytes(StandardCharsets.US_ASCII));
            out.flush();
        }
        catch (IOException e)
        {
            // the process is asked to end next anyway
        }
    }
}
