// Stand-in for the GIS engine's system library (an outside program that cannot be had here):
// a request or response message. It reads and writes itself as XML: a SOAP envelope whose body
// holds one element named after the message, with one child element a parameter. A list value
// is written as its items, each in its own element; a name/value pair as an element of that name.
package com.esri.arcgis.system;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * Turns a message into a SOAP envelope string through write and parses one back through read.
 * readXML and writeXML pass that text through an IXMLStream, while load and save pass its UTF-8
 * bytes through a MemoryBlobStream. The name, the namespace and the ordered Parameters are the
 * state the two directions share. read replaces every parameter with the text content of each
 * child element, as a string.
 */
public class Message implements IMessage, IPersistStream
{
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private String name;
    private String namespaceURI;
    private final Parameters parameters = new Parameters();

    @Override
    public void readXML(IStream stream) throws Exception
    {
        read(new InputSource(new StringReader(((IXMLStream)stream).saveToString())));
    }

    @Override
    public void writeXML(IStream stream) throws Exception
    {
        ((IXMLStream)stream).loadFromString(write());
    }

    @Override
    public void load(IStream stream) throws Exception
    {
        // Only a MemoryBlobStream works here, because any other stream fails the cast; the
        // engine's IPersistStream.load takes any IStream.
        read(new InputSource(new ByteArrayInputStream(((MemoryBlobStream)stream).getBytes())));
    }

    @Override
    public void save(IStream stream, int clearDirty) throws Exception
    {
        // clearDirty is ignored because this stub keeps no dirty state; in the COM IPersistStream
        // contract the flag tells the object whether to clear its dirty state after saving.
        byte[] bytes = write().getBytes(StandardCharsets.UTF_8);
        ((MemoryBlobStream)stream).importFromMemory(bytes, bytes.length);
    }

    @Override
    public String getName()
    {
        return name;
    }

    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    @Override
    public String getNamespaceURI()
    {
        return namespaceURI;
    }

    @Override
    public void setNamespaceURI(String namespaceURI)
    {
        this.namespaceURI = namespaceURI;
    }

    @Override
    public IXMLSerializeData getParameters()
    {
        return parameters;
    }

    private void read(InputSource source) throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        Element element = factory.newDocumentBuilder().parse(source).getDocumentElement();
        if (SOAP_NS.equals(element.getNamespaceURI()))
        {
            Element body = firstChild(element);
            element = body == null ? null : firstChild(body);
            if (element == null)
            {
                throw new IllegalArgumentException("The SOAP envelope holds no message.");
            }
        }
        name = element.getLocalName();
        namespaceURI = element.getNamespaceURI();
        parameters.names.clear();
        parameters.values.clear();
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                parameters.addString(child.getLocalName(), child.getTextContent());
            }
        }
    }

    private String write() throws Exception
    {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document document = builder.newDocument();
        Element envelope = document.createElementNS(SOAP_NS, "soap:Envelope");
        Element body = document.createElementNS(SOAP_NS, "soap:Body");
        Element message = document.createElementNS(namespaceURI, name);
        document.appendChild(envelope);
        envelope.appendChild(body);
        body.appendChild(message);
        for (int i = 0; i < parameters.names.size(); i++)
        {
            Element parameter = document.createElementNS(namespaceURI, parameters.names.get(i));
            message.appendChild(parameter);
            writeValue(parameter, parameters.values.get(i));
        }
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        return out.toString();
    }

    private static void writeValue(Element parent, Object value)
    {
        if (value instanceof Map.Entry)
        {
            Map.Entry<?, ?> entry = (Map.Entry<?, ?>)value;
            Element child = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), String.valueOf(entry.getKey()));
            parent.appendChild(child);
            writeValue(child, entry.getValue());
        }
        else if (value instanceof Iterable)
        {
            for (Object item : (Iterable<?>)value)
            {
                if (item instanceof Map.Entry)
                {
                    writeValue(parent, item);
                }
                else
                {
                    Element child = parent.getOwnerDocument().createElementNS(parent.getNamespaceURI(), "Item");
                    parent.appendChild(child);
                    writeValue(child, item);
                }
            }
        }
        else if (value != null)
        {
            parent.setTextContent(String.valueOf(value));
        }
    }

    private static Element firstChild(Element element)
    {
        for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling())
        {
            if (child instanceof Element)
            {
                return (Element)child;
            }
        }
        return null;
    }

    /** The parameters of a message, in order. */
    private static class Parameters implements IXMLSerializeData
    {
        private final List<String> names = new ArrayList<String>();
        private final List<Object> values = new ArrayList<Object>();

        @Override
        public void addBoolean(String name, boolean value)
        {
            addObject(name, Boolean.valueOf(value));
        }

        @Override
        public void addString(String name, String value)
        {
            addObject(name, value);
        }

        @Override
        public void addObject(String name, Object value)
        {
            names.add(name);
            values.add(value);
        }

        @Override
        public int find(String name)
        {
            return names.indexOf(name);
        }

        @Override
        public String getString(int index)
        {
            Object value = values.get(index);
            return value == null ? null : String.valueOf(value);
        }
    }
}
