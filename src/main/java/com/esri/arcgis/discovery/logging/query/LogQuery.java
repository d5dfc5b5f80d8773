package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.logging.Level;
import com.esri.arcgis.discovery.logging.query.LogQueryResponse.LogMessage;
import com.esri.arcgis.discovery.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Reads the log files under a log directory back and keeps the records a request asks for,
 * newest first. Usage-statistics records (level STAT) are kept only when the request asks for level STAT.
 */
public class LogQuery
{
    /** Page size when the request names none. */
    private static final int DEFAULT_PAGE_LIMIT = 1000;

    private final LogQueryRequest request;
    private final File logDir;

    /**
     * @param request what to look for
     * @param logDir directory searched, with all its subdirectories, for *.log files
     * @param etcDir the etc directory; not needed to read the files
     */
    public LogQuery(LogQueryRequest request, String logDir, String etcDir)
    {
        this.request = request;
        this.logDir = new File(logDir);
    }

    public LogQueryResponse execute() throws IOException
    {
        LogQueryFilter filter = new LogQueryFilter(request.getFilterString());
        List<LogMessage> found = new ArrayList<LogMessage>();
        for (File file : FileUtil.findFiles(logDir, "*.log"))
        {
            try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8))
            {
                String line;
                while ((line = reader.readLine()) != null)
                {
                    LogMessage message = LogMessage.parse(line);
                    if (message != null && wanted(message) && filter.accepts(message))
                    {
                        found.add(message);
                    }
                }
            }
        }
        Collections.sort(found);
        int limit = request.getPageLimit() == null ? DEFAULT_PAGE_LIMIT : request.getPageLimit();
        boolean hasMore = found.size() > limit;
        LogQueryResponse response = new LogQueryResponse(hasMore ? found.subList(0, limit) : found);
        response.setHasMore(hasMore);
        return response;
    }

    private boolean wanted(LogMessage message)
    {
        Level level = request.getLevel();
        if (message.getLevel() == Level.STAT ? level != Level.STAT : !message.getLevel().isLoggable(level))
        {
            return false;
        }
        if (request.getStartTime() != null && message.getTime() < request.getStartTime())
        {
            return false;
        }
        return request.getEndTime() == null || message.getTime() <= request.getEndTime();
    }
}
