package com.esri.arcgis.discovery.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Comment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and edits the settings of the web server, an outside program whose home directory is
 * PathFinder.getWebServerHomeDir(false). Its settings are plain files there:
 *
 *   conf/server.xml            in the usual Tomcat layout: Server (shutdown port and command) / Service /
 *                              Connector (port; an SSL connector has SSLEnabled="true", scheme="https" or
 *                              secure="true", and its keystore in SSLHostConfig/Certificate) / Engine / Host
 *                              (with Valves). A disabled HTTP connector is kept
 *                              as a comment starting with "disabled-http:". When the file is missing, the
 *                              readers give the defaults and the first edit writes a minimal one.
 *   conf/webserver.properties  maxHeapSizeMB = the web server's maximum heap in megabytes (see WebServerUtil)
 */
public class TomcatUtil
{
    /** HTTP port when the settings name none. */
    public static final int DEFAULT_HTTP_PORT_NUMBER = 6080;

    /** HTTPS port used when SSL is turned on and no port is configured. */
    public static final int DEFAULT_HTTPS_PORT_NUMBER = 6443;

    /** Key of the maximum heap in conf/webserver.properties. */
    private static final String MAX_HEAP_KEY = "maxHeapSizeMB";

    private static final String DISABLED_HTTP_MARK = "disabled-http:";
    private static final String ERROR_VALVE_CLASS = "org.apache.catalina.valves.ErrorReportValve";

    /** The port of the HTTP connector (also when it is disabled); the default when there is none. */
    public static int getHttpPortNumber(String webServerHome)
    {
        try
        {
            Document doc = read(webServerHome);
            if (doc != null)
            {
                Element http = findHttpConnector(doc);
                if (http == null)
                {
                    http = disabledHttpConnector(doc);
                }
                if (http != null)
                {
                    return Integer.parseInt(http.getAttribute("port").trim());
                }
            }
        }
        catch (Exception e)
        {
            // unreadable settings: the default
        }
        return DEFAULT_HTTP_PORT_NUMBER;
    }

    /** The port of the SSL connector, or -1 when there is none. */
    public static int getHttpsPortNumber(String webServerHome)
    {
        try
        {
            Document doc = read(webServerHome);
            if (doc != null)
            {
                List<Element> ssl = findConnectors(doc, true);
                if (!ssl.isEmpty())
                {
                    return Integer.parseInt(ssl.get(0).getAttribute("port").trim());
                }
            }
        }
        catch (Exception e)
        {
            // unreadable settings: no SSL
        }
        return -1;
    }

    /** The port of the SSL connector when SSL is on, else -1. */
    public static int isSSLEnabled(String webServerHome)
    {
        return getHttpsPortNumber(webServerHome);
    }

    /** The URL with scheme https and the web server's HTTPS port (the default one when none is configured). */
    public static String convertToHttpsURL(String url) throws Exception
    {
        int port = getHttpsPortNumber(PathFinder.getWebServerHomeDir(false));
        if (port <= 0)
        {
            port = DEFAULT_HTTPS_PORT_NUMBER;
        }
        URI uri = new URI(url);
        return new URI("https", uri.getRawUserInfo(), uri.getHost(), port, uri.getRawPath(), uri.getRawQuery(),
            uri.getRawFragment()).toString();
    }

    /**
     * Sets the port of the HTTP connector (enabled or not) and of the SSL connector when there is one; the
     * HTTP connector's redirectPort becomes the HTTPS port. An HTTPS port of 0 or less (no SSL) leaves the SSL
     * connector and the redirectPort as they are.
     */
    public static void updatePortNumbers(int httpPort, int httpsPort, String webServerHome) throws Exception
    {
        Document doc = readOrCreate(webServerHome);
        Element http = findHttpConnector(doc);
        boolean withHttps = httpsPort > 0;
        if (http != null)
        {
            http.setAttribute("port", Integer.toString(httpPort));
            if (withHttps)
            {
                http.setAttribute("redirectPort", Integer.toString(httpsPort));
            }
        }
        else
        {
            Comment comment = disabledHttpComment(doc);
            if (comment != null)
            {
                Element disabled = parseConnector(doc, comment);
                disabled.setAttribute("port", Integer.toString(httpPort));
                if (withHttps)
                {
                    disabled.setAttribute("redirectPort", Integer.toString(httpsPort));
                }
                comment.setData(DISABLED_HTTP_MARK + toXml(disabled));
            }
        }
        if (withHttps)
        {
            for (Element ssl : findConnectors(doc, true))
            {
                ssl.setAttribute("port", Integer.toString(httpsPort));
            }
        }
        write(doc, webServerHome);
    }

    /**
     * Makes the SSL connector listen on httpsPort with the key keyAlias of the keystore (an SSL connector is
     * added when there is none). The keystore is given as an SSLHostConfig/Certificate element of the connector;
     * the HTTP connector's redirectPort becomes httpsPort.
     */
    public static void updateSSLConfig(int httpsPort, String keystoreFile, String keystoreType, String keystorePass,
        String keyAlias, String webServerHome) throws Exception
    {
        Document doc = readOrCreate(webServerHome);
        Element http = findHttpConnector(doc);
        List<Element> sslConnectors = findConnectors(doc, true);
        Element ssl;
        if (sslConnectors.isEmpty())
        {
            ssl = doc.createElement("Connector");
            ssl.setAttribute("protocol", "HTTP/1.1");
            ssl.setAttribute("SSLEnabled", "true");
            ssl.setAttribute("scheme", "https");
            ssl.setAttribute("secure", "true");
            Node service = http != null ? http.getParentNode() : doc.getElementsByTagName("Service").item(0);
            Node engine = XMLUtil.getChildElement(service, "Engine", false);
            service.insertBefore(ssl, engine);
        }
        else
        {
            ssl = sslConnectors.get(0);
        }
        ssl.setAttribute("port", Integer.toString(httpsPort));
        for (Element old : XMLUtil.getChildElements(ssl, "SSLHostConfig"))
        {
            ssl.removeChild(old);
        }
        Element hostConfig = XMLUtil.createChildElement(ssl, "SSLHostConfig", null);
        Element certificate = XMLUtil.createChildElement(hostConfig, "Certificate", null);
        certificate.setAttribute("certificateKeystoreFile", new File(keystoreFile).getAbsolutePath());
        certificate.setAttribute("certificateKeystoreType", keystoreType);
        certificate.setAttribute("certificateKeystorePassword", keystorePass);
        certificate.setAttribute("certificateKeyAlias", keyAlias);
        if (http != null)
        {
            http.setAttribute("redirectPort", Integer.toString(httpsPort));
        }
        write(doc, webServerHome);
    }

    /** Removes the SSL connector on that port. */
    public static void disableSSL(int httpsPort, String webServerHome) throws Exception
    {
        Document doc = read(webServerHome);
        if (doc == null)
        {
            return;
        }
        boolean changed = false;
        for (Element ssl : findConnectors(doc, true))
        {
            if (ssl.getAttribute("port").trim().equals(Integer.toString(httpsPort)))
            {
                ssl.getParentNode().removeChild(ssl);
                changed = true;
            }
        }
        if (changed)
        {
            write(doc, webServerHome);
        }
    }

    /** With disable true, turns the HTTP connector into a comment; with false, turns it back. */
    public static void disableHttp(boolean disable, String webServerHome) throws Exception
    {
        Document doc = readOrCreate(webServerHome);
        if (disable)
        {
            Element http = findHttpConnector(doc);
            if (http == null)
            {
                return;
            }
            Comment comment = doc.createComment(DISABLED_HTTP_MARK + toXml(http));
            http.getParentNode().replaceChild(comment, http);
        }
        else
        {
            Comment comment = disabledHttpComment(doc);
            if (comment == null)
            {
                return;
            }
            comment.getParentNode().replaceChild(parseConnector(doc, comment), comment);
        }
        write(doc, webServerHome);
    }

    /** Makes sure every Host has an error report valve that shows neither reports nor server details. */
    public static void enableErrorValve(String webServerHome) throws Exception
    {
        Document doc = readOrCreate(webServerHome);
        NodeList hosts = doc.getElementsByTagName("Host");
        for (int i = 0; i < hosts.getLength(); i++)
        {
            Element host = (Element) hosts.item(i);
            Element valve = null;
            for (Element child : XMLUtil.getChildElements(host, "Valve"))
            {
                if (ERROR_VALVE_CLASS.equals(child.getAttribute("className")))
                {
                    valve = child;
                }
            }
            if (valve == null)
            {
                valve = XMLUtil.createChildElement(host, "Valve", null);
                valve.setAttribute("className", ERROR_VALVE_CLASS);
            }
            valve.setAttribute("showReport", "false");
            valve.setAttribute("showServerInfo", "false");
        }
        write(doc, webServerHome);
    }

    /** Sets a new random shutdown command on the Server element, so only this installation knows it. */
    public static void updateShutdownCommand(String webServerHome) throws Exception
    {
        Document doc = readOrCreate(webServerHome);
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        doc.getDocumentElement().setAttribute("shutdown", HexFormat.of().formatHex(random));
        write(doc, webServerHome);
    }

    /** The maximum heap of the web server in megabytes, or -1 when none is set. */
    public static int getCurrentMaxHeapSize(String webServerHome) throws IOException
    {
        String value = readSettings(webServerHome).getProperty(MAX_HEAP_KEY);
        if (value == null || value.trim().isEmpty())
        {
            return -1;
        }
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    /** Sets the maximum heap of the web server in megabytes; -1 removes the setting. */
    public static void configureMaxHeapSize(int megabytes, String webServerHome) throws IOException
    {
        Properties settings = readSettings(webServerHome);
        if (megabytes < 0)
        {
            settings.remove(MAX_HEAP_KEY);
        }
        else
        {
            settings.setProperty(MAX_HEAP_KEY, Integer.toString(megabytes));
        }
        FileUtil.writeProperties(settingsFile(webServerHome), settings);
    }

    static File settingsFile(String webServerHome)
    {
        return new File(webServerHome, "conf" + File.separator + "webserver.properties");
    }

    static Properties readSettings(String webServerHome) throws IOException
    {
        return FileUtil.readProperties(settingsFile(webServerHome));
    }

    static File serverXml(String webServerHome)
    {
        return new File(webServerHome, "conf" + File.separator + "server.xml");
    }

    /** The Server element's shutdown port and command, or null when there is no usable one. */
    static Object[] getShutdownPortAndCommand(String webServerHome)
    {
        try
        {
            Document doc = read(webServerHome);
            if (doc == null)
            {
                return null;
            }
            Element server = doc.getDocumentElement();
            int port = Integer.parseInt(server.getAttribute("port").trim());
            String command = server.getAttribute("shutdown");
            if (port <= 0 || command.isEmpty())
            {
                return null;
            }
            return new Object[] { Integer.valueOf(port), command };
        }
        catch (Exception e)
        {
            return null;
        }
    }

    private static List<Element> findConnectors(Document doc, boolean ssl)
    {
        List<Element> found = new ArrayList<Element>();
        NodeList connectors = doc.getElementsByTagName("Connector");
        for (int i = 0; i < connectors.getLength(); i++)
        {
            Element connector = (Element) connectors.item(i);
            if (connector.getAttribute("protocol").toUpperCase().startsWith("AJP"))
            {
                continue;
            }
            if (isSsl(connector) == ssl)
            {
                found.add(connector);
            }
        }
        return found;
    }

    private static boolean isSsl(Element connector)
    {
        return "true".equalsIgnoreCase(connector.getAttribute("SSLEnabled"))
            || "https".equalsIgnoreCase(connector.getAttribute("scheme"))
            || "true".equalsIgnoreCase(connector.getAttribute("secure"));
    }

    private static Element findHttpConnector(Document doc)
    {
        List<Element> http = findConnectors(doc, false);
        return http.isEmpty() ? null : http.get(0);
    }

    private static Comment disabledHttpComment(Document doc)
    {
        return findComment(doc.getDocumentElement());
    }

    private static Comment findComment(Node node)
    {
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child.getNodeType() == Node.COMMENT_NODE && ((Comment) child).getData().startsWith(DISABLED_HTTP_MARK))
            {
                return (Comment) child;
            }
            if (child.getNodeType() == Node.ELEMENT_NODE)
            {
                Comment found = findComment(child);
                if (found != null)
                {
                    return found;
                }
            }
        }
        return null;
    }

    private static Element disabledHttpConnector(Document doc) throws Exception
    {
        Comment comment = disabledHttpComment(doc);
        return comment == null ? null : parseConnector(doc, comment);
    }

    private static Element parseConnector(Document doc, Comment comment) throws Exception
    {
        String xml = comment.getData().substring(DISABLED_HTTP_MARK.length());
        Document fragment = XMLUtil.openXMLDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return (Element) doc.importNode(fragment.getDocumentElement(), true);
    }

    private static Document read(String webServerHome) throws Exception
    {
        File file = serverXml(webServerHome);
        if (!file.isFile())
        {
            return null;
        }
        return XMLUtil.openXMLDocument(file.getPath());
    }

    private static Document readOrCreate(String webServerHome) throws Exception
    {
        Document doc = read(webServerHome);
        if (doc != null)
        {
            return doc;
        }
        doc = XMLUtil.createNewXMLDocument("Server");
        Element server = doc.getDocumentElement();
        server.setAttribute("port", "-1");
        server.setAttribute("shutdown", "SHUTDOWN");
        Element service = XMLUtil.createChildElement(server, "Service", null);
        service.setAttribute("name", "Catalina");
        Element connector = XMLUtil.createChildElement(service, "Connector", null);
        connector.setAttribute("port", Integer.toString(DEFAULT_HTTP_PORT_NUMBER));
        connector.setAttribute("protocol", "HTTP/1.1");
        connector.setAttribute("redirectPort", Integer.toString(DEFAULT_HTTPS_PORT_NUMBER));
        Element engine = XMLUtil.createChildElement(service, "Engine", null);
        engine.setAttribute("name", "Catalina");
        engine.setAttribute("defaultHost", "localhost");
        Element host = XMLUtil.createChildElement(engine, "Host", null);
        host.setAttribute("name", "localhost");
        host.setAttribute("appBase", "webapps");
        return doc;
    }

    private static void write(Document doc, String webServerHome) throws Exception
    {
        File file = serverXml(webServerHome);
        file.getParentFile().mkdirs();
        File temp = new File(file.getPath() + ".new");
        try (OutputStream out = new FileOutputStream(temp))
        {
            XMLUtil.newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        }
        java.nio.file.Files.move(temp.toPath(), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    private static String toXml(Element element) throws Exception
    {
        Transformer transformer = XMLUtil.newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(element), new StreamResult(writer));
        return writer.toString();
    }

}
