// Stand-in for the web server of a machine (an outside program, normally started as bin/catalina.sh run
// from webserver/ by util/WebServerUtil). It is started and stopped the same way: WebServerUtil runs the
// command of the key startCommand in webserver/conf/webserver.properties, e.g.
//   startCommand = /usr/bin/java -cp <jar or classes> com.esri.arcgis.discovery.stubs.WebServerStandIn
// It reads conf/server.xml of its home (CATALINA_BASE, else the working directory): each Connector port is
// served (HTTP; HTTPS with the keystore of SSLHostConfig/Certificate when the connector has one), "/" answers
// 200 and every other path 404, as a web server without applications does, and each request is written to
// standard output (logs/webserver.out). The Server element's shutdown port takes its shutdown command, and
// SIGTERM ends it too.
package com.esri.arcgis.discovery.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class WebServerStandIn
{
    private static final List<HttpServer> SERVERS = new CopyOnWriteArrayList<HttpServer>();

    public static void main(String[] args) throws Exception
    {
        System.out.println("Web server stand-in, pid " + ProcessHandle.current().pid());
        Runtime.getRuntime().addShutdownHook(new Thread(WebServerStandIn::stopAll));
        String base = System.getenv("CATALINA_BASE");
        File home = new File(base == null || base.isEmpty() ? "." : base);
        Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new File(home, "conf" + File.separator + "server.xml"));
        NodeList connectors = doc.getElementsByTagName("Connector");
        for (int i = 0; i < connectors.getLength(); i++)
        {
            Element connector = (Element) connectors.item(i);
            try
            {
                serve(connector);
            }
            catch (Exception e)
            {
                // as the web server does, a connector that can't open is reported and the others go on
                System.out.println("Connector on port " + connector.getAttribute("port") + " failed: " + e);
            }
        }
        Element server = doc.getDocumentElement();
        int shutdownPort = server.getAttribute("port").isEmpty() ? -1 : Integer.parseInt(server.getAttribute("port"));
        if (shutdownPort > 0)
        {
            awaitShutdownCommand(shutdownPort, server.getAttribute("shutdown"));
            System.out.println("Shutdown command received");
            System.exit(0);
        }
        Thread.currentThread().join();
    }

    private static void serve(Element connector) throws Exception
    {
        int port = Integer.parseInt(connector.getAttribute("port").trim());
        String address = connector.getAttribute("address");
        InetSocketAddress at = address.isEmpty() ? new InetSocketAddress(port) : new InetSocketAddress(address, port);
        boolean ssl = "true".equalsIgnoreCase(connector.getAttribute("SSLEnabled"))
            || "https".equalsIgnoreCase(connector.getAttribute("scheme"));
        HttpServer server;
        if (ssl)
        {
            NodeList certificates = connector.getElementsByTagName("Certificate");
            if (certificates.getLength() == 0)
            {
                System.out.println("SSL connector on port " + port + " has no certificate; not opened");
                return;
            }
            Element certificate = (Element) certificates.item(0);
            char[] pass = certificate.getAttribute("certificateKeystorePassword").toCharArray();
            KeyStore keystore = KeyStore.getInstance(new File(certificate.getAttribute("certificateKeystoreFile")), pass);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keystore, pass);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(at, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(context));
            server = https;
        }
        else
        {
            server = HttpServer.create(at, 0);
        }
        server.createContext("/", WebServerStandIn::answer);
        server.start();
        SERVERS.add(server);
        System.out.println((ssl ? "HTTPS" : "HTTP") + " connector listening on port " + port);
    }

    private static void answer(HttpExchange exchange) throws java.io.IOException
    {
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());
        boolean root = "/".equals(exchange.getRequestURI().getPath());
        byte[] body = (root ? "Web server stand-in" : "Not found").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(root ? 200 : 404, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }

    private static void awaitShutdownCommand(int port, String command) throws Exception
    {
        try (ServerSocket listener = new ServerSocket(port, 1, java.net.InetAddress.getLoopbackAddress()))
        {
            while (true)
            {
                try (Socket socket = listener.accept())
                {
                    socket.setSoTimeout(10000);
                    InputStream in = socket.getInputStream();
                    StringBuilder received = new StringBuilder();
                    int c;
                    while (received.length() < command.length() && (c = in.read()) >= 0)
                    {
                        received.append((char) c);
                    }
                    if (received.toString().equals(command))
                    {
                        return;
                    }
                }
                catch (Exception e)
                {
                    // a bad connection is dropped, the port stays open
                }
            }
        }
    }

    private static void stopAll()
    {
        System.out.println("Web server stand-in stops, pid " + ProcessHandle.current().pid());
        for (HttpServer server : SERVERS)
        {
            server.stop(0);
        }
    }
}
