package com.esri.arcgis.discovery.util;

/**
 * Exception helpers.
 */
public class ExceptionUtil
{
    /** True when the exception or one of its causes is of the given type. */
    public static boolean contains(Throwable throwable, Class<? extends Throwable> type)
    {
        return find(throwable, type) != null;
    }

    /** True when the exception or one of its causes is an InterruptedException. */
    public static boolean isInterruptedException(Throwable throwable)
    {
        return contains(throwable, InterruptedException.class);
    }

    /** The innermost cause of the exception (the exception itself when it has no cause). */
    public static Throwable getActualCause(Throwable throwable)
    {
        Throwable current = throwable;
        while (current.getCause() != null && current.getCause() != current)
        {
            current = current.getCause();
        }
        return current;
    }

    /**
     * The first of the exception and its causes that is of the given type; the exception itself when none is.
     */
    public static Throwable getContained(Throwable throwable, Class<? extends Throwable> type)
    {
        Throwable found = find(throwable, type);
        return found == null ? throwable : found;
    }

    /** The first of the exception and its causes that is of the given type, or null. */
    private static Throwable find(Throwable throwable, Class<? extends Throwable> type)
    {
        Throwable current = throwable;
        while (current != null)
        {
            if (type.isInstance(current))
            {
                return current;
            }
            if (current.getCause() == current)
            {
                break;
            }
            current = current.getCause();
        }
        return null;
    }

    /**
     * The exception's message without the "some.package.SomeException: " prefixes that wrapping adds;
     * the class name when there is no message.
     */
    public static String stripExceptionString(Exception e)
    {
        String message = e.getMessage();
        if (message == null)
        {
            return e.getClass().getName();
        }
        String stripped = message.trim();
        while (true)
        {
            int colon = stripped.indexOf(": ");
            if (colon <= 0 || !isClassName(stripped.substring(0, colon)))
            {
                return stripped;
            }
            stripped = stripped.substring(colon + 2).trim();
        }
    }

    private static boolean isClassName(String text)
    {
        if (text.indexOf('.') < 0)
        {
            return false;
        }
        for (String part : text.split("\\.", -1))
        {
            if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0)))
            {
                return false;
            }
            for (int i = 1; i < part.length(); i++)
            {
                if (!Character.isJavaIdentifierPart(part.charAt(i)))
                {
                    return false;
                }
            }
        }
        return true;
    }
}
