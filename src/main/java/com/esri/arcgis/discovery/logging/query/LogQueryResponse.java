/*
 * Holds one page of log records found by a query, plus a total count and a flag saying more
 * records matched than the page holds. The nested LogMessage is the record itself. Logger writes
 * it with toLine, one line per record. LogQuery reads lines back with parse and sorts them through
 * compareTo. fromJSONObject rebuilds a page sent by another machine as JSON.
 */
package com.esri.arcgis.discovery.logging.query;

import com.esri.arcgis.discovery.json.JSONArray;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Level;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;

/**
 * One page of log messages found by a log query, newest first.
 */
public class LogQueryResponse
{
    private final List<Object> messages;
    private int messageCount;
    private boolean hasMore;

    /**
     * Copies the given list, so later changes to the caller's list do not reach this page; a null
     * list fails here.
     */
    public LogQueryResponse(List<?> messages)
    {
        this.messages = new ArrayList<Object>(messages);
        // The count starts as the page size, but setMessageCount can replace it with a total
        // larger than the page.
        this.messageCount = this.messages.size();
    }

    public List<Object> getMessages()
    {
        return messages;
    }

    public int getMessageCount()
    {
        return messageCount;
    }

    public void setMessageCount(int messageCount)
    {
        this.messageCount = messageCount;
    }

    public boolean isHasMore()
    {
        return hasMore;
    }

    public void setHasMore(boolean hasMore)
    {
        this.hasMore = hasMore;
    }

    /**
     * Reads a response sent by another machine: {"hasMore":…, "messageCount":…, "logMessages":[…]}.
     */
    public static LogQueryResponse fromJSONObject(JSONObject json)
    {
        List<LogMessage> list = new ArrayList<LogMessage>();
        JSONArray array = json.optJSONArray("logMessages");
        if (array != null)
        {
            for (int i = 0; i < array.length(); i++)
            {
                list.add(LogMessage.fromJSON(array.getJSONObject(i)));
            }
        }
        LogQueryResponse response = new LogQueryResponse(list);
        // Takes the sender's count when present and otherwise falls back to the number of records
        // read.
        response.setMessageCount(json.optInt("messageCount", list.size()));
        response.setHasMore(json.optBoolean("hasMore"));
        return response;
    }

    /**
     * One log record. The log files hold one record per line, its fields separated by tabs:
     * time (ISO-8601, UTC), level, code, source, machine, request id, message. Tabs, line breaks
     * and backslashes inside a field are written as \t, \n, \r and \\.
     * Records sort newest first.
     */
    public static class LogMessage implements Comparable<LogMessage>
    {
        private final long time;
        private final Level level;
        private final int code;
        private final String source;
        private final String machine;
        private final String requestID;
        private final String message;

        /**
         * Null text fields become "", so escape, toLine and the filter's toUpperCase on the source
         * never meet null; level must not be null for toLine to work.
         */
        public LogMessage(long time, Level level, int code, String source, String machine, String requestID, String message)
        {
            this.time = time;
            this.level = level;
            this.code = code;
            this.source = source == null ? "" : source;
            this.machine = machine == null ? "" : machine;
            this.requestID = requestID == null ? "" : requestID;
            this.message = message == null ? "" : message;
        }

        public long getTime()
        {
            return time;
        }

        public Level getLevel()
        {
            return level;
        }

        public int getCode()
        {
            return code;
        }

        public String getSource()
        {
            return source;
        }

        public String getMachine()
        {
            return machine;
        }

        public String getRequestID()
        {
            return requestID;
        }

        public String getMessage()
        {
            return message;
        }

        @Override
        public int compareTo(LogMessage other)
        {
            // The operands are reversed, so later times sort first: for this.time 5 and other.time
            // 9, Long.compare(9, 5) is 1, putting 5 after 9.
            return Long.compare(other.time, time);
        }

        /** Writes this record as one log-file line (without the line break). */
        public String toLine()
        {
            // Level and code are not escaped because their text never holds a tab; escaping the
            // other fields keeps exactly six tabs per line.
            return Instant.ofEpochMilli(time).toString() + '\t' + level.name() + '\t' + code + '\t' + escape(source) + '\t'
                    + escape(machine) + '\t' + escape(requestID) + '\t' + escape(message);
        }

        /** Reads a log-file line; returns null if the line is not a record. */
        public static LogMessage parse(String line)
        {
            // The limit -1 keeps trailing empty fields, so a line ending in a tab (empty message)
            // still splits into 7 parts.
            String[] f = line.split("\t", -1);
            if (f.length != 7)
            {
                return null;
            }
            try
            {
                return new LogMessage(Instant.parse(f[0]).toEpochMilli(), Level.valueOf(f[1]), Integer.parseInt(f[2]),
                        unescape(f[3]), unescape(f[4]), unescape(f[5]), unescape(f[6]));
            }
            catch (RuntimeException e)
            {
                // A bad time, an unknown level name or a non-numeric code ends up here, and
                // LogQuery then skips the line.
                return null;
            }
        }

        static LogMessage fromJSON(JSONObject json)
        {
            // The level is read from "type" and, like "time", must be present; the other fields
            // are optional.
            return new LogMessage(json.getLong("time"), Level.valueOf(json.getString("type")), json.optInt("code"),
                    json.optString("source"), json.optString("machine"), json.optString("requestID"), json.optString("message"));
        }

        @Override
        public String toString()
        {
            return toLine();
        }

        private static String escape(String s)
        {
            StringBuilder sb = new StringBuilder(s.length());
            for (char ch : s.toCharArray())
            {
                switch (ch)
                {
                    // Backslashes are doubled, so a literal backslash followed by "t" reads back
                    // unchanged instead of turning into a tab.
                    case '\\': sb.append("\\\\"); break;
                    case '\t': sb.append("\\t"); break;
                    case '\n': sb.append("\\n"); break;
                    case '\r': sb.append("\\r"); break;
                    default: sb.append(ch);
                }
            }
            return sb.toString();
        }

        private static String unescape(String s)
        {
            StringBuilder sb = new StringBuilder(s.length());
            for (int i = 0; i < s.length(); i++)
            {
                char ch = s.charAt(i);
                // A backslash as the last character is kept as it is. Any other escaped character
                // stands for itself, so "\\\\" gives one backslash and "\\x" gives "x".
                if (ch == '\\' && i + 1 < s.length())
                {
                    char next = s.charAt(++i);
                    sb.append(next == 't' ? '\t' : next == 'n' ? '\n' : next == 'r' ? '\r' : next);
                }
                else
                {
                    sb.append(ch);
                }
            }
            return sb.toString();
        }
    }
}
