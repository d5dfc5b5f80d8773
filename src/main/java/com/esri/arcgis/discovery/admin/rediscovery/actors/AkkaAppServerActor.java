package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.Props;
import akka.actor.UntypedActor;

import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;

/**
 * The root actor of the app server. It creates the services manager, has it initialize the
 * started services of the site, and hands every message on to it; the manager answers the
 * original sender.
 */
public class AkkaAppServerActor extends UntypedActor
{
    private ActorRef servicesManager;

    @Override
    public void preStart() throws Exception
    {
        servicesManager = getContext().actorOf(Props.create(ServicesManagerActor.class));
        servicesManager.tell(Message.buildManagementRequest("", "", "", ManagementRequest.Resource.SERVICES_MANAGER,
                ManagementRequest.Event.INITIALIZE), getSelf());
    }

    @Override
    public void onReceive(Object msg) throws Exception
    {
        if (!(msg instanceof Message))
        {
            unhandled(msg);
            return;
        }
        if (getSender().equals(servicesManager))
        {
            // the manager's answers to the initialize sent at start
            return;
        }
        servicesManager.forward(msg, getContext());
    }
}
