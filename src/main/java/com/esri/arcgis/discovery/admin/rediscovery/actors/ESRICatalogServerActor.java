/*
 * Runs one Catalog per actor, started in preStart under the actor's own name and shut down in
 * postStop. Each catalog request is answered to its sender with either a catalog response or an
 * exception message. When processing fails and the catalog's thread has ended, a fresh catalog is
 * started so later requests can succeed. A start-up failure is kept and replayed as the answer to
 * every request until a start succeeds.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.UntypedActor;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.rediscovery.util.Catalog;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceResponse;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.servicelib.impl.ShutdownRequest;
import com.esri.arcgis.discovery.util.PathFinder;

/**
 * Answers catalog requests (which folders and services the site has) through a Catalog. A
 * catalog that failed to start answers each request with its start-up failure.
 */
public class ESRICatalogServerActor extends UntypedActor
{
    private static final Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    /**
     * Set only after init succeeds, so null means the last start failed and startupFailure holds
     * why.
     */
    private CatalogHandle catalog;
    private Exception startupFailure;

    @Override
    public void preStart() throws Exception
    {
        startCatalog();
    }

    private void startCatalog()
    {
        CatalogHandle handle = new CatalogHandle();
        try
        {
            handle.init(getSelf().path().name());
            catalog = handle;
        }
        catch (Exception e)
        {
            logger.debug(e);
            startupFailure = e;
        }
    }

    @Override
    public void onReceive(Object msg) throws Exception
    {
        if (!(msg instanceof Message) || ((Message)msg).type != Message.MessageType.CATALOG_REQUEST)
        {
            unhandled(msg);
            return;
        }
        Message reply = new Message();
        try
        {
            if (catalog == null)
            {
                // Rethrowing the stored failure routes it through the catch below, so it reaches
                // the sender as an EXCEPTION reply.
                throw startupFailure;
            }
            ServiceResponse response = new ServiceResponse();
            // The message data is cast to ServiceRequest; a failing cast is also answered as an
            // exception.
            response.response = catalog.process(((ServiceRequest)((Message)msg).messageData).request);
            reply.type = Message.MessageType.CATALOG_RESPONSE;
            reply.messageData = response;
        }
        catch (Exception e)
        {
            logger.debug(e);
            // Only a catalog whose thread has died is replaced; the failing request itself still
            // gets the exception.
            if (catalog != null && !catalog.isRunning())
            {
                // the catalog's thread has ended: start a new catalog for the next requests
                catalog = null;
                startCatalog();
            }
            reply.type = Message.MessageType.EXCEPTION;
            reply.messageData = e;
        }
        // Every catalog request gets exactly one reply, success or failure.
        getSender().tell(reply, getSelf());
    }

    @Override
    public void postStop() throws Exception
    {
        if (catalog != null)
        {
            catalog.shutdown();
        }
    }

    /**
     * Gives this actor the catalog's request handling.
     */
    private static class CatalogHandle extends Catalog
    {
        Response process(Request request) throws Exception
        {
            return handleRequest(request);
        }

        /** Whether the catalog's thread still takes requests. */
        boolean isRunning()
        {
            return ((Thread)catalogThread).isAlive();
        }

        /** Ends the catalog's thread: it stops at the shutdown request. */
        void shutdown()
        {
            enqueueRequest(new ShutdownRequest());
            cleanup();
        }
    }
}
