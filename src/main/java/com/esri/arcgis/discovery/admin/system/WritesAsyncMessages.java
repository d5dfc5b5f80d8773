package com.esri.arcgis.discovery.admin.system;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method that writes messages and step counts to the asynchronous job it runs in
 * (through the static methods of {@link AsyncJobsManager}).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WritesAsyncMessages
{
}
