package com.esri.arcgis.discovery.logging;

import com.esri.arcgis.discovery.logging.query.LogQueryResponse.LogMessage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.apache.commons.lang.exception.ExceptionUtils;

/**
 * Writes log records, one line each, to a file of its source:
 * logDir/MACHINE/server/SOURCE.log, and usage-statistics records (level STAT) to statsDir/MACHINE/SOURCE.log.
 * Records below the configured level are dropped. Loggers come from LoggerFactory.
 */
public class Logger
{
    private static final ThreadLocal<String> REQUEST_ID = new ThreadLocal<String>();
    private static final Object WRITE_LOCK = new Object();

    private final String source;
    private final String machine;
    private final File logFile;
    private final File statFile;
    private final LogConfig config;

    Logger(String source, String machine, String statsDir, LogConfig config)
    {
        this.source = source == null ? "" : source;
        this.machine = machine;
        String fileName = this.source.replaceAll("[^A-Za-z0-9._-]", "_") + ".log";
        this.logFile = new File(new File(new File(config.getLogDir(), machine), "server"), fileName);
        this.statFile = new File(new File(statsDir, machine), fileName);
        this.config = config;
    }

    /** The log settings this logger follows. */
    public LogConfig getConfig()
    {
        return config;
    }

    /** Ties the records written by this thread to a request. */
    public static void setRequestID(String requestID)
    {
        REQUEST_ID.set(requestID);
    }

    public static void unsetRequestID()
    {
        REQUEST_ID.remove();
    }

    public void log(Level level, LogCode code)
    {
        write(level, code.getCode(), code.message());
    }

    /** Logs a code with the given values bound to its message. */
    public void log(Level level, LogCode code, String... values)
    {
        write(level, code.getCode(), LogCode.format(code.message(), (Object[]) values));
    }

    /** Logs a code with the message of what went wrong. */
    public void log(Level level, LogCode code, Throwable t)
    {
        write(level, code.getCode(), t == null ? code.message() : LogCode.format(code.message(), t.getLocalizedMessage()));
    }

    /** Writes a usage-statistics record about a target (for example a service). */
    public void stat(LogCode code, String target)
    {
        write(Level.STAT, code.getCode(), LogCode.format(code.message(), target));
    }

    public void debug(String message)
    {
        write(Level.DEBUG, 0, message);
    }

    /** Logs a throwable with its stack trace at DEBUG level. */
    public void debug(Throwable t)
    {
        write(Level.DEBUG, 0, ExceptionUtils.getStackTrace(t));
    }

    /** Logs a throwable with its stack trace at SEVERE level. */
    public void error(Throwable t)
    {
        write(Level.SEVERE, 0, ExceptionUtils.getStackTrace(t));
    }

    private void write(Level level, int code, String message)
    {
        if (level != Level.STAT && !level.isLoggable(config.getLogLevel()))
        {
            return;
        }
        LogMessage record = new LogMessage(System.currentTimeMillis(), level, code, source, machine, REQUEST_ID.get(), message);
        File file = level == Level.STAT ? statFile : logFile;
        synchronized (WRITE_LOCK)
        {
            try
            {
                file.getParentFile().mkdirs();
                Files.write(file.toPath(), (record.toLine() + System.lineSeparator()).getBytes(StandardCharsets.UTF_8),
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            catch (IOException e)
            {
                System.err.println(record.toLine());
            }
        }
    }
}
