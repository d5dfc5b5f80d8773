package com.esri.arcgis.discovery.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.net.DatagramPacket;
import java.net.UnknownHostException;

/**
 * Host name, address and port helpers.
 */
public class IPUtil
{
    /** How long {@link #isMulticastIPInUse(String, int)} listens for traffic. */
    private static final int MULTICAST_LISTEN_MILLIS = 1000;

    /** Fully qualified name of this machine ("localhost" when it cannot be found). */
    public static String getFQLocalHost()
    {
        try
        {
            return InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (UnknownHostException e)
        {
            return "localhost";
        }
    }

    /** Name of this machine as the system reports it ("localhost" when it cannot be found). */
    public static String getLocalHost()
    {
        try
        {
            return InetAddress.getLocalHost().getHostName();
        }
        catch (UnknownHostException e)
        {
            return "localhost";
        }
    }

    /** Fully qualified name of the host; the name itself when it cannot be resolved. */
    public static String getFQHostName(String host)
    {
        try
        {
            return InetAddress.getByName(host).getCanonicalHostName();
        }
        catch (UnknownHostException e)
        {
            return host;
        }
    }

    /** True when the name has no domain part (and is not an IP address). */
    public static boolean isShortName(String host)
    {
        return host != null && host.indexOf('.') < 0 && host.indexOf(':') < 0;
    }

    /** True when the name resolves to an address. */
    public static boolean isValidHost(String host)
    {
        if (host == null || host.trim().isEmpty())
        {
            return false;
        }
        try
        {
            InetAddress.getByName(host);
            return true;
        }
        catch (UnknownHostException e)
        {
            return false;
        }
    }

    /** True when the name denotes this machine: a loopback address or an address of one of its interfaces. */
    public static boolean isLocalHost(String host)
    {
        if (host == null || host.trim().isEmpty())
        {
            return false;
        }
        if (host.equalsIgnoreCase(getFQLocalHost()) || host.equalsIgnoreCase(getLocalHost()))
        {
            return true;
        }
        try
        {
            for (InetAddress address : InetAddress.getAllByName(host))
            {
                if (address.isLoopbackAddress() || address.isAnyLocalAddress()
                    || NetworkInterface.getByInetAddress(address) != null)
                {
                    return true;
                }
            }
        }
        catch (IOException e)
        {
            return false;
        }
        return false;
    }

    /** True when both names are equal or resolve to a common address. */
    public static boolean isHostIdentical(String host1, String host2)
    {
        if (host1 == null || host2 == null)
        {
            return false;
        }
        if (host1.equalsIgnoreCase(host2))
        {
            return true;
        }
        try
        {
            for (InetAddress a1 : InetAddress.getAllByName(host1))
            {
                for (InetAddress a2 : InetAddress.getAllByName(host2))
                {
                    if (a1.equals(a2))
                    {
                        return true;
                    }
                }
            }
        }
        catch (UnknownHostException e)
        {
            return false;
        }
        return false;
    }

    /** True when a server socket can be bound to the port on all local addresses. */
    public static boolean isPortAvailable(int port)
    {
        if (port < 0 || port > 65535)
        {
            return false;
        }
        try (ServerSocket socket = new ServerSocket())
        {
            socket.setReuseAddress(false);
            socket.bind(new InetSocketAddress(port));
            return true;
        }
        catch (IOException e)
        {
            return false;
        }
    }

    /**
     * Returns the IPv4 address that follows the given one, or null when the given one is not an IPv4 address
     * or the next one would lie beyond the limit address (when the limit is an IPv4 address).
     */
    public static String getNextIP(String ip, String limit)
    {
        long value = toLong(ip);
        if (value < 0 || value >= 0xFFFFFFFFL)
        {
            return null;
        }
        long next = value + 1;
        long max = toLong(limit);
        if (max >= 0 && next > max)
        {
            return null;
        }
        return ((next >> 24) & 0xFF) + "." + ((next >> 16) & 0xFF) + "." + ((next >> 8) & 0xFF) + "." + (next & 0xFF);
    }

    /**
     * True when traffic arrives on the multicast group and port within a short wait, or the group cannot be
     * listened to on that port. A name that is not a multicast address is never in use.
     */
    public static boolean isMulticastIPInUse(String ip, int port)
    {
        InetAddress group;
        try
        {
            if (ip == null || ip.trim().isEmpty())
            {
                return false;
            }
            group = InetAddress.getByName(ip);
        }
        catch (UnknownHostException e)
        {
            return false;
        }
        if (!group.isMulticastAddress())
        {
            return false;
        }
        try (MulticastSocket socket = new MulticastSocket(port))
        {
            socket.joinGroup(group);
            socket.setSoTimeout(MULTICAST_LISTEN_MILLIS);
            byte[] buffer = new byte[1024];
            try
            {
                socket.receive(new DatagramPacket(buffer, buffer.length));
                return true;
            }
            catch (SocketTimeoutException e)
            {
                return false;
            }
            finally
            {
                socket.leaveGroup(group);
            }
        }
        catch (IOException e)
        {
            return true;
        }
    }

    private static long toLong(String ip)
    {
        if (ip == null)
        {
            return -1;
        }
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4)
        {
            return -1;
        }
        long value = 0;
        for (String part : parts)
        {
            try
            {
                int octet = Integer.parseInt(part);
                if (octet < 0 || octet > 255)
                {
                    return -1;
                }
                value = (value << 8) | octet;
            }
            catch (NumberFormatException e)
            {
                return -1;
            }
        }
        return value;
    }
}
