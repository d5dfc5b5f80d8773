/*
 * Wraps a TLS socket factory whose trust manager accepts any certificate chain, and forwards every
 * socket and cipher-suite call to it unchanged. The constructor builds the inner factory once per
 * wrapper. getDefault makes a new wrapper on each call, and JNDI calls it when directory settings
 * name this class.
 */
package com.esri.arcgis.discovery.admin.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.SocketFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * An SSL socket factory that trusts every server certificate, for directory (LDAP) connections whose
 * settings ask for it by class name (JNDI calls the static getDefault()). It gives no protection against a
 * server that pretends to be another.
 */
public class AcceptAllSSLSocketFactory extends SSLSocketFactory
{
    private final SSLSocketFactory factory;

    public AcceptAllSSLSocketFactory()
    {
        try
        {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers leave client keys to the installed providers' defaults. The single
            // trust manager takes the place of the default certificate checks, and a new
            // SecureRandom seeds the context.
            context.init(null, new TrustManager[] { new AcceptAllTrustManager() }, new SecureRandom());
            factory = context.getSocketFactory();
        }
        catch (GeneralSecurityException e)
        {
            // A JVM without TLS support surfaces as an unchecked error, because getDefault's fixed
            // signature cannot pass on a checked exception.
            throw new IllegalStateException(e);
        }
    }

    /** Called by JNDI to get the factory. */
    public static SocketFactory getDefault()
    {
        return new AcceptAllSSLSocketFactory();
    }

    @Override
    public String[] getDefaultCipherSuites()
    {
        return factory.getDefaultCipherSuites();
    }

    @Override
    public String[] getSupportedCipherSuites()
    {
        return factory.getSupportedCipherSuites();
    }

    @Override
    public Socket createSocket() throws IOException
    {
        // The caller connects this unconnected socket later, and it still uses the accept-all
        // context.
        return factory.createSocket();
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
    {
        return factory.createSocket(socket, host, port, autoClose);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException
    {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException
    {
        return factory.createSocket(host, port, localHost, localPort);
    }

    @Override
    public Socket createSocket(InetAddress host, int port) throws IOException
    {
        return factory.createSocket(host, port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException
    {
        return factory.createSocket(address, port, localAddress, localPort);
    }

    /**
     * Both check methods return without throwing, which marks any chain as accepted. The empty
     * issuer list names no preferred certificate authorities to the peer.
     */
    private static final class AcceptAllTrustManager implements X509TrustManager
    {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
        {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
        {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            return new X509Certificate[0];
        }
    }
}
