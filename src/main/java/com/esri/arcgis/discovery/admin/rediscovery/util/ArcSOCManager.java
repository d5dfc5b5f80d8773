package com.esri.arcgis.discovery.admin.rediscovery.util;

import com.esri.arcgis.discovery.Request;
import com.esri.arcgis.discovery.Response;
import com.esri.arcgis.discovery.admin.rediscovery.ArcSOCRecyclingException;
import com.esri.arcgis.discovery.servicelib.ServerContextFactory;
import com.esri.arcgis.discovery.servicelib.impl.EmptyResponse;
import com.esri.arcgis.discovery.servicelib.impl.ShutdownRequest;
import com.esri.arcgis.discovery.util.PathFinder;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Starts, watches and ends the service host processes of this machine. A service host is a Java
 * process running main() below with this process's class path; the app server sends it requests
 * and reads its responses over the process's standard input and output, as serialized objects.
 * The host has no GIS engine to run a service with, so it answers each request with a response
 * that carries that failure. A host ends on a ShutdownRequest or when its input closes.
 */
public class ArcSOCManager
{
    /** The JVM option that marks the hosts of this machine's runtime directory. */
    private static final String HOST_OPTION = "-Dservice.host=";

    /** The running hosts started by this process, by context id. */
    private static final Map<String, ServiceProcess> processes = new ConcurrentHashMap<String, ServiceProcess>();

    /**
     * Starts a host for the service fqsn and returns it once it is ready to take requests.
     */
    public ServiceProcess startProcess(String fqsn) throws IOException
    {
        List<String> command = Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", ServerContextFactory.getServerImplClassPath(), HOST_OPTION + hostMarker(),
                ArcSOCManager.class.getName(), fqsn);
        ProcessBuilder builder = new ProcessBuilder(command);
        builder.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process process = builder.start();
        try
        {
            ServiceProcess serviceProcess = new ServiceProcess(fqsn, process);
            final String contextID = serviceProcess.getContextID();
            processes.put(contextID, serviceProcess);
            process.onExit().thenRun(() -> processes.remove(contextID));
            return serviceProcess;
        }
        catch (IOException e)
        {
            process.destroyForcibly();
            throw e;
        }
    }

    /**
     * Ends the given host and starts another for its service in its place.
     */
    public ServiceProcess recycle(ServiceProcess old)
    {
        old.stop(0);
        try
        {
            return startProcess(old.fqsn);
        }
        catch (Exception e)
        {
            throw new ArcSOCRecyclingException(old.fqsn, e);
        }
    }

    /**
     * Ends every host of this machine's runtime directory, those left over by an earlier run
     * included: asks each to end, and ends by force those still running after waitSeconds.
     */
    public void killArcSOCProcesses(int waitSeconds)
    {
        Map<Long, ProcessHandle> hosts = new LinkedHashMap<Long, ProcessHandle>();
        for (ServiceProcess serviceProcess : processes.values())
        {
            hosts.put(serviceProcess.process.pid(), serviceProcess.process.toHandle());
        }
        final String marker = HOST_OPTION + hostMarker();
        ProcessHandle.allProcesses().filter(ph -> isHost(ph, marker)).forEach(ph -> hosts.put(ph.pid(), ph));
        for (ProcessHandle host : hosts.values())
        {
            host.destroy();
        }
        long deadline = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(waitSeconds);
        for (ProcessHandle host : hosts.values())
        {
            try
            {
                host.onExit().get(Math.max(1, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
            }
            catch (Exception e)
            {
                host.destroyForcibly();
            }
        }
    }

    /**
     * Ends by force the host with the given context id, when it still runs.
     */
    public static void terminate(String contextID)
    {
        ServiceProcess serviceProcess = contextID == null ? null : processes.get(contextID);
        if (serviceProcess != null)
        {
            serviceProcess.process.destroyForcibly();
        }
    }

    private static boolean isHost(ProcessHandle ph, String marker)
    {
        String[] arguments = ph.info().arguments().orElse(null);
        if (arguments == null)
        {
            return false;
        }
        List<String> args = Arrays.asList(arguments);
        return args.contains(marker) && args.contains(ArcSOCManager.class.getName());
    }

    private static String hostMarker()
    {
        try
        {
            String dir = PathFinder.getRuntimeDir(false);
            return dir == null ? "" : dir;
        }
        catch (Exception e)
        {
            return "";
        }
    }

    /**
     * One service host process. It takes one request at a time.
     */
    public static class ServiceProcess
    {
        private final String fqsn;
        private final Process process;
        private final ObjectOutputStream out;
        private final ObjectInputStream in;

        ServiceProcess(String fqsn, Process process) throws IOException
        {
            this.fqsn = fqsn;
            this.process = process;
            this.out = new ObjectOutputStream(new BufferedOutputStream(process.getOutputStream()));
            this.out.flush();
            // the host writes its stream header once it runs: reading it waits for the host
            this.in = new ObjectInputStream(new BufferedInputStream(process.getInputStream()));
        }

        /** The id of this host as a server context: its process id. */
        public String getContextID()
        {
            return String.valueOf(process.pid());
        }

        public boolean isAlive()
        {
            return process.isAlive();
        }

        /**
         * Sends the request to the host and returns its response.
         */
        public synchronized Response process(Request request) throws IOException, ClassNotFoundException
        {
            send(request);
            return (Response)in.readObject();
        }

        /**
         * Asks the host to end and ends it by force when it still runs after waitSeconds.
         */
        public void stop(int waitSeconds)
        {
            try
            {
                send(new ShutdownRequest());
                if (process.waitFor(waitSeconds, TimeUnit.SECONDS))
                {
                    return;
                }
            }
            catch (Exception e)
            {
                // the host is gone or does not listen: end it by force
            }
            process.destroyForcibly();
        }

        private void send(Request request) throws IOException
        {
            synchronized (out)
            {
                out.writeObject(request);
                out.flush();
                out.reset();
            }
        }
    }

    /**
     * The service host: args[0] is the fully qualified name of the service it runs.
     */
    public static void main(String[] args) throws Exception
    {
        String fqsn = args.length > 0 ? args[0] : null;
        ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(FileDescriptor.out)));
        out.flush();
        // standard output now carries the responses: anything else printed goes to standard error
        System.setOut(System.err);
        ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(System.in));
        while (true)
        {
            Object request;
            try
            {
                request = in.readObject();
            }
            catch (EOFException e)
            {
                return;
            }
            if (request instanceof ShutdownRequest)
            {
                return;
            }
            Response response = new EmptyResponse();
            response.setException(new UnsupportedOperationException(
                    "The service " + fqsn + " cannot be run: this machine has no GIS engine."));
            out.writeObject(response);
            out.flush();
            out.reset();
        }
    }
}
