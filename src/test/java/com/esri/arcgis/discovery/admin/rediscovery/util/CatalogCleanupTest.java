package com.esri.arcgis.discovery.admin.rediscovery.util;

import static org.junit.Assert.assertFalse;

import com.esri.arcgis.discovery.admin.TestSite;

import org.junit.Test;

/**
 * A catalog's cleanup ends its worker thread while the thread waits for a request.
 */
public class CatalogCleanupTest
{
    @Test
    public void cleanupEndsTheWaitingWorker() throws Exception
    {
        TestSite.open();
        Catalog catalog = new Catalog();
        catalog.init("cleanup");
        Thread worker = catalog.catalogThread;
        catalog.cleanup();
        worker.join(10000);
        assertFalse(worker.isAlive());
    }
}
