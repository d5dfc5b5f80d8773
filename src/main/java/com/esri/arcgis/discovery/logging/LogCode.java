package com.esri.arcgis.discovery.logging;

/**
 * A numbered log message. The log-code enums implement this; params(...) binds values to a code,
 * giving a code whose message() ends with those values.
 */
public interface LogCode
{
    /** The number of this code. */
    int getCode();

    /** The message of this code, with any bound values. */
    String message();

    /** Returns this code with the given values bound to its message. */
    default LogCode params(Object... values)
    {
        return new Bound(this, values);
    }

    /**
     * Writes a code's message with values: "Message: value1, value2" (a final period of the message is left out).
     */
    static String format(String message, Object... values)
    {
        if (values == null || values.length == 0)
        {
            return message;
        }
        StringBuilder sb = new StringBuilder(message.endsWith(".") ? message.substring(0, message.length() - 1) : message);
        sb.append(": ");
        for (int i = 0; i < values.length; i++)
        {
            if (i > 0)
            {
                sb.append(", ");
            }
            sb.append(values[i]);
        }
        return sb.toString();
    }

    /**
     * A code with values bound to it.
     */
    final class Bound implements LogCode
    {
        private final LogCode code;
        private final Object[] values;

        public Bound(LogCode code, Object... values)
        {
            this.code = code;
            this.values = values == null ? new Object[0] : values.clone();
        }

        @Override
        public int getCode()
        {
            return code.getCode();
        }

        @Override
        public String message()
        {
            return format(code.message(), values);
        }

        @Override
        public String toString()
        {
            return message();
        }
    }
}
