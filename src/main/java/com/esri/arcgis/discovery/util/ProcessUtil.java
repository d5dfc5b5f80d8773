package com.esri.arcgis.discovery.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;

/**
 * Process helpers: this process's id, child programs, pid files and stopping processes.
 *
 * A pid file is named "PID.pid" (PID the process id) and holds the name of what the process is.
 */
public class ProcessUtil
{
    /** Suffix of pid files. */
    static final String PID_FILE_SUFFIX = ".pid";

    /** How long a stopped process is given before it is killed outright, in seconds. */
    private static final long STOP_WAIT_SECONDS = 10L;

    /** The id of this process. */
    public static String getProcessID()
    {
        return Long.toString(ProcessHandle.current().pid());
    }

    /** True when a process with that id runs. */
    public static boolean isProcessAlive(int pid)
    {
        Optional<ProcessHandle> handle = ProcessHandle.of(pid);
        return handle.isPresent() && handle.get().isAlive();
    }

    /**
     * Ids of the Java processes (other than this one) whose command line holds the text; an empty text
     * finds none.
     */
    public static List<Integer> getJAVAProcessPIDUsingCommandLine(String text)
    {
        List<Integer> pids = new ArrayList<Integer>();
        if (text == null || text.isEmpty())
        {
            return pids;
        }
        long self = ProcessHandle.current().pid();
        ProcessHandle.allProcesses().forEach(handle ->
        {
            if (handle.pid() == self)
            {
                return;
            }
            ProcessHandle.Info info = handle.info();
            String command = info.command().orElse("");
            String commandLine = info.commandLine().orElse("");
            String program = new File(command).getName().toLowerCase();
            if ((program.equals("java") || program.equals("java.exe")) && commandLine.contains(text))
            {
                pids.add((int) handle.pid());
            }
        });
        return pids;
    }

    /** The pid file of that process in the pids directory. */
    public static File getPidFile(String pid, String pidsDir)
    {
        return new File(pidsDir, pid + PID_FILE_SUFFIX);
    }

    /** Writes the pid file of a process that runs the named service. */
    public static void writePidFileForPlatformService(String pid, String serviceName, String pidsDir) throws IOException
    {
        FileUtil.writeStringToFile(getPidFile(pid, pidsDir).getPath(), serviceName == null ? "" : serviceName, true);
    }

    /**
     * Stops every process that has a pid file in the directory (this process excepted), waiting a short
     * while before killing it outright, and deletes the pid files.
     */
    public static void killProcessesFromPidFiles(String pidsDir, String pkillExe)
    {
        File[] files = new File(pidsDir).listFiles();
        if (files == null)
        {
            return;
        }
        long self = ProcessHandle.current().pid();
        for (File file : files)
        {
            String name = file.getName();
            if (!name.endsWith(PID_FILE_SUFFIX))
            {
                continue;
            }
            try
            {
                long pid = Long.parseLong(name.substring(0, name.length() - PID_FILE_SUFFIX.length()));
                if (pid != self)
                {
                    stop(pid);
                }
                file.delete();
            }
            catch (NumberFormatException e)
            {
                // not a pid file of ours
            }
        }
    }

    /**
     * Stops a process: gently, or at once when the signal is "9" or "KILL". The pkill program is not needed
     * for a process id.
     */
    public static void kill(int pid, String signal, String pkillExe)
    {
        if (pid == ProcessHandle.current().pid())
        {
            throw new IllegalArgumentException("Refusing to stop this process");
        }
        Optional<ProcessHandle> handle = ProcessHandle.of(pid);
        if (handle.isPresent())
        {
            if (isKillSignal(signal))
            {
                handle.get().destroyForcibly();
            }
            else
            {
                handle.get().destroy();
            }
        }
    }

    /**
     * Stops the processes whose program name is exactly the name, with the pkill program (taskkill on
     * Windows); the signal (may be null) is passed on as -signal. An empty name is refused.
     */
    public static void kill(String processName, String signal, String pkillExe) throws IOException, InterruptedException
    {
        if (processName == null || processName.trim().isEmpty())
        {
            throw new IllegalArgumentException("No process name to stop");
        }
        List<String> command = new ArrayList<String>();
        command.add(pkillExe);
        if (OSUtil.isWindows())
        {
            command.add("/F");
            command.add("/IM");
        }
        else
        {
            if (signal != null && !signal.isEmpty())
            {
                command.add("-" + signal);
            }
            command.add("-x");
        }
        command.add(processName);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        drain(process.getInputStream());
        process.waitFor();
    }

    /**
     * Runs the command and reads its output as a whole number; returns the default when the command fails
     * or prints no number.
     */
    public static int runIntCommand(String[] command, int defaultValue)
    {
        try
        {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(drain(process.getInputStream()), StandardCharsets.UTF_8).trim();
            if (process.waitFor() != 0)
            {
                return defaultValue;
            }
            return Integer.parseInt(output);
        }
        catch (Exception e)
        {
            return defaultValue;
        }
    }

    /**
     * A process builder that runs the script in the directory through the shell (sh, or cmd /c on Windows)
     * with the arguments, in that directory, with the environment entries added.
     */
    public static ProcessBuilder generateShellProcessBuilder(String dir, String script, String[] args, Map<String, String> environment)
    {
        List<String> command = new ArrayList<String>();
        if (OSUtil.isWindows())
        {
            command.add("cmd");
            command.add("/c");
        }
        else
        {
            command.add("sh");
        }
        command.add(new File(dir, script).getPath());
        if (args != null)
        {
            for (String arg : args)
            {
                command.add(arg);
            }
        }
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.directory(new File(dir));
        if (environment != null)
        {
            builder.environment().putAll(environment);
        }
        return builder;
    }

    /** Runs the process to its end; throws when its exit code is not 0. */
    public static int waitForProcessExec(ProcessBuilder builder) throws IOException, InterruptedException
    {
        return waitForProcessExec(builder, new ByteArrayOutputStream());
    }

    /**
     * Runs the process to its end, collecting its output and error output; throws when its exit code is
     * not 0.
     */
    public static int waitForProcessExec(ProcessBuilder builder, ByteArrayOutputStream output) throws IOException, InterruptedException
    {
        builder.redirectErrorStream(true);
        Process process = builder.start();
        byte[] bytes = drain(process.getInputStream());
        output.write(bytes);
        int exitCode = process.waitFor();
        if (exitCode != 0)
        {
            throw new IOException("Command " + builder.command() + " ended with exit code " + exitCode + ": "
                + new String(bytes, StandardCharsets.UTF_8).trim());
        }
        return exitCode;
    }

    /** Stops the process gently and kills it outright if it has not ended after a while. */
    private static void stop(long pid)
    {
        Optional<ProcessHandle> handle = ProcessHandle.of(pid);
        if (!handle.isPresent())
        {
            return;
        }
        handle.get().destroy();
        try
        {
            handle.get().onExit().get(STOP_WAIT_SECONDS, TimeUnit.SECONDS);
        }
        catch (Exception e)
        {
            handle.get().destroyForcibly();
        }
    }

    private static boolean isKillSignal(String signal)
    {
        return signal != null && (signal.equals("9") || signal.equalsIgnoreCase("KILL") || signal.equalsIgnoreCase("SIGKILL"));
    }

    private static byte[] drain(InputStream in) throws IOException
    {
        try (InputStream stream = in)
        {
            return StreamUtil.readBytesFromStream(stream);
        }
    }
}
