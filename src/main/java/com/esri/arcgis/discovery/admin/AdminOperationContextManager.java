/*
 * Holds one AdminOperationContext per thread through a ThreadLocal. registerContext and
 * attachCurrentThreadToContext both simply set the current thread's value.
 */
package com.esri.arcgis.discovery.admin;

/**
 * Keeps the admin operation context of the current thread.
 */
public class AdminOperationContextManager
{
    /**
     * Each thread sees only its own context. Until unregisterContext runs, a reused thread still
     * returns its old context from getContext.
     */
    private static final ThreadLocal<AdminOperationContext> contexts = new ThreadLocal<AdminOperationContext>();

    public static void registerContext(AdminOperationContext context)
    {
        contexts.set(context);
    }

    public static void attachCurrentThreadToContext(AdminOperationContext context)
    {
        contexts.set(context);
    }

    public static void unregisterContext()
    {
        contexts.remove();
    }

    public static AdminOperationContext getContext()
    {
        return contexts.get();
    }

    /**
     * False before any context is set on this thread and again after unregisterContext.
     */
    public static boolean contextExists()
    {
        return contexts.get() != null;
    }
}
