package com.esri.arcgis.discovery.servicelib.impl;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The class loader of a thread that runs service code: it adds the given libraries to the
 * loader of the thread.
 */
public class SOThreadClassLoader extends URLClassLoader
{
    public SOThreadClassLoader(URL[] urls, ClassLoader parent)
    {
        super(urls, parent);
    }
}
