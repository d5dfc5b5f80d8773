/*
 * Pools the host processes of one service and serves its requests through them. All pool state is
 * changed only on the actor's own thread: serve hands the blocking call to an executor thread,
 * which answers the requester and then sends a Released message back, whose handler returns the
 * instance to the pool and calls dispatch again. Requests are served in arrival order, and a dead
 * instance is recycled when taken or left out when released. postStop stops the instances in free
 * and busy.
 */
package com.esri.arcgis.discovery.admin.rediscovery.actors;

import akka.actor.ActorRef;
import akka.actor.UntypedActor;

import com.esri.arcgis.discovery.admin.rediscovery.util.ArcSOCManager;
import com.esri.arcgis.discovery.admin.rediscovery.util.ArcSOCManager.ServiceProcess;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ManagementResponse;
import com.esri.arcgis.discovery.admin.rediscovery.util.Message;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceConfigurationWrapper;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceRequest;
import com.esri.arcgis.discovery.admin.rediscovery.util.ServiceResponse;
import com.esri.arcgis.discovery.admin.services.Service;
import com.esri.arcgis.discovery.json.JSONObject;
import com.esri.arcgis.discovery.logging.Logger;
import com.esri.arcgis.discovery.logging.LoggerFactory;
import com.esri.arcgis.discovery.util.PathFinder;
import com.esri.arcgis.discovery.util.ServiceNameBuilder;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The actor of one service: it keeps the pool of the service's host processes (between its
 * minimum and maximum instances per machine), hands each request to a free instance and answers
 * with the instance's response, and reports the pool's statistics. Requests wait in turn while
 * every instance is busy; a request whose sender stopped waiting is dropped.
 */
public class GenericServiceActor extends UntypedActor
{
    private static final Logger logger = LoggerFactory.getServerLogger(PathFinder.getDefaultLogHomeDir(),
            PathFinder.getEtcDir(false), PathFinder.getDefaultStatsDir());

    /** How long a host may take to end before it is ended by force, in seconds. */
    private static final int STOP_WAIT_SECONDS = 5;

    private final String folderName;
    private final String serviceName;
    private final String serviceType;
    private final String fqsn;
    private final ArcSOCManager manager = new ArcSOCManager();
    /**
     * Idle instances, added at the tail and polled from the head, so the one idle longest is
     * reused first.
     */
    private final Deque<ServiceProcess> free = new ArrayDeque<ServiceProcess>();
    /**
     * Instances running a request on the executor; each leaves through a Released message.
     */
    private final Set<ServiceProcess> busy = new HashSet<ServiceProcess>();
    /**
     * Requests not yet given an instance, in arrival order, each with the sender to answer.
     */
    private final Deque<Pending> pending = new ArrayDeque<Pending>();
    private int maxInstances = 1;
    private long transactions;
    private long totalBusyTime;
    private ExecutorService executor;

    public GenericServiceActor(String folderName, String serviceName, String serviceType)
    {
        this.folderName = folderName;
        this.serviceName = serviceName;
        this.serviceType = serviceType;
        this.fqsn = ServiceNameBuilder.buildFQServiceName(folderName, serviceName, serviceType);
    }

    @Override
    public void preStart() throws Exception
    {
        executor = Executors.newCachedThreadPool();
        int minInstances = 0;
        try
        {
            Service service = ServiceConfigurationWrapper.getService(folderName, serviceName, serviceType);
            if (service != null)
            {
                // Clamping keeps at least one instance allowed and the minimum within the maximum;
                // a configured maximum 0 and minimum 3 give maxInstances 1 and minInstances 1.
                maxInstances = Math.max(1, service.getMaxInstancesPerNode());
                minInstances = Math.min(maxInstances, service.getMinInstancesPerNode());
            }
            while (free.size() < minInstances)
            {
                free.add(manager.startProcess(fqsn));
            }
        }
        catch (Exception e)
        {
            // the instances are started when requests come
            logger.debug(e);
        }
    }

    @Override
    public void onReceive(Object msg) throws Exception
    {
        if (msg instanceof Released)
        {
            Released released = (Released)msg;
            // A dead instance is dropped rather than returned to free, which opens a slot for
            // takeInstance to start a new one.
            busy.remove(released.instance);
            transactions++;
            totalBusyTime += released.busyMillis;
            if (released.instance.isAlive())
            {
                free.add(released.instance);
            }
            dispatch();
            return;
        }
        if (!(msg instanceof Message))
        {
            unhandled(msg);
            return;
        }
        Message message = (Message)msg;
        if (message.type == Message.MessageType.SERVICE_REQUEST)
        {
            // The sender is stored now because getSender refers only to the message being handled.
            pending.add(new Pending(message, getSender()));
            dispatch();
        }
        else if (message.type == Message.MessageType.MANAGEMENT_REQUEST
                && ((ManagementRequest)message.messageData).event == ManagementRequest.Event.STATS)
        {
            getSender().tell(Message.buildManagementResponse(ManagementResponse.ResponseStatus.SUCCEEDED, stats()), getSelf());
        }
        else
        {
            unhandled(msg);
        }
    }

    @Override
    public void postStop() throws Exception
    {
        if (executor != null)
        {
            executor.shutdownNow();
        }
        // Both collections are copied and cleared first; each stop may then wait up to
        // STOP_WAIT_SECONDS.
        List<ServiceProcess> instances = new ArrayList<ServiceProcess>(free);
        instances.addAll(busy);
        free.clear();
        busy.clear();
        for (ServiceProcess instance : instances)
        {
            instance.stop(STOP_WAIT_SECONDS);
        }
    }

    /**
     * Hands the waiting requests, in turn, to free instances. When no instance can be had and
     * none is busy, the waiting requests are answered with the failure.
     */
    private void dispatch()
    {
        while (!pending.isEmpty())
        {
            // Peeking rather than polling keeps a request that cannot be served yet at the head,
            // so order holds when dispatch runs again.
            Pending next = pending.peek();
            if (!next.message.isMessageActive.get())
            {
                // A request its sender no longer waits for is discarded without a reply.
                pending.poll();
                continue;
            }
            ServiceProcess instance;
            try
            {
                instance = takeInstance();
            }
            catch (Exception e)
            {
                logger.debug(e);
                // With an instance busy, its Released message will call dispatch again, so the
                // requests wait; with none busy nothing would retry, so all are failed now.
                if (busy.isEmpty())
                {
                    failPending(e);
                }
                return;
            }
            if (instance == null)
            {
                return;
            }
            pending.poll();
            serve(next, instance);
        }
    }

    /**
     * Returns a free instance (a new one in place of one that ended), a newly started one while
     * the pool is below its maximum, or null when every instance is busy.
     */
    private ServiceProcess takeInstance() throws Exception
    {
        ServiceProcess instance = free.poll();
        if (instance != null)
        {
            // A dead idle instance is replaced through recycle, which stops it and starts another
            // for the same service.
            return instance.isAlive() ? instance : manager.recycle(instance);
        }
        // free is empty here, so busy.size() is the whole pool; with maxInstances 2 and one busy a
        // second is started, with two busy null is returned.
        if (busy.size() < maxInstances)
        {
            return manager.startProcess(fqsn);
        }
        return null;
    }

    private void serve(Pending next, final ServiceProcess instance)
    {
        // Marked busy before the task starts, so a later takeInstance in the same dispatch loop
        // does not start more than maxInstances.
        busy.add(instance);
        next.message.waitTimeoutLatch.countDown();
        final ServiceRequest request = (ServiceRequest)next.message.messageData;
        final ActorRef replyTo = next.sender;
        // Sender and self are captured so the executor thread calls no actor methods.
        final ActorRef self = getSelf();
        executor.execute(() ->
        {
            long start = System.currentTimeMillis();
            Message reply = new Message();
            try
            {
                ServiceResponse response = new ServiceResponse();
                response.response = instance.process(request.request);
                reply.type = Message.MessageType.SERVICE_RESPONSE;
                reply.messageData = response;
            }
            catch (Exception e)
            {
                reply.type = Message.MessageType.EXCEPTION;
                reply.messageData = e;
            }
            replyTo.tell(reply, self);
            // Bookkeeping goes back as a message instead of touching busy and free from this
            // thread; a request from 1000 to 1250 ms gives busyMillis 250.
            self.tell(new Released(instance, System.currentTimeMillis() - start), self);
        });
    }

    private void failPending(Exception e)
    {
        while (!pending.isEmpty())
        {
            Pending next = pending.poll();
            // Each waiting request gets its latch counted down and the same exception, as serve
            // counts down the latch of a request it takes.
            next.message.waitTimeoutLatch.countDown();
            Message reply = new Message();
            reply.type = Message.MessageType.EXCEPTION;
            reply.messageData = e;
            next.sender.tell(reply, getSelf());
        }
    }

    private JSONObject stats()
    {
        JSONObject json = new JSONObject();
        json.put("max", maxInstances);
        json.put("busy", busy.size());
        json.put("free", free.size());
        // Slots holding no instance, clamped at zero; maxInstances 4 with 1 busy and 2 free gives
        // 1.
        json.put("notCreated", Math.max(0, maxInstances - busy.size() - free.size()));
        // instances are started before they are used: none is ever still starting here
        json.put("initializing", 0);
        json.put("transactions", transactions);
        json.put("totalBusyTime", totalBusyTime);
        return json;
    }

    private static class Pending
    {
        final Message message;
        final ActorRef sender;

        Pending(Message message, ActorRef sender)
        {
            this.message = message;
            this.sender = sender;
        }
    }

    /** An instance has finished a request. */
    private static class Released
    {
        final ServiceProcess instance;
        final long busyMillis;

        Released(ServiceProcess instance, long busyMillis)
        {
            this.instance = instance;
            this.busyMillis = busyMillis;
        }
    }
}
