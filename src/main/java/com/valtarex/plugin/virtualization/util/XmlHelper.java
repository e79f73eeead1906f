package com.valtarex.plugin.virtualization.util;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

/**
 * XmlHelper
 * DOM helpers for the XML documents exchanged with the Flex client.
 */
public class XmlHelper {

    /**
     * Creates an empty document holding one root element.
     */
    public static Document createDocument(String rootName) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.appendChild(doc.createElement(rootName));
            return doc;
        } catch (Exception e) {
            // Configuration failures and DOMExceptions from an illegal rootName both surface as
            // IllegalStateException, so callers handle no checked exception.
            throw new IllegalStateException(e);
        }
    }

    public static Element createChildElement(Element parent, String name) {
        // The child is created by the parent's own document, so it can be appended without
        // importNode.
        Element child = parent.getOwnerDocument().createElement(name);
        parent.appendChild(child);
        return child;
    }

    public static void createChildValue(Element parent, String name, String text) {
        createChildValueElement(parent, name, text);
    }

    public static Element createChildValueElement(Element parent, String name, String text) {
        Element child = createChildElement(parent, name);
        // A null text leaves the element empty, as <name/>, instead of adding a text node.
        if (text != null) {
            child.appendChild(parent.getOwnerDocument().createTextNode(text));
        }
        return child;
    }

    /**
     * Escapes the five XML special characters, so a<b becomes a&lt;b. Its result should not go to
     * createChildValue, because the serializer escapes text nodes itself and & would come out as
     * &amp;amp;. Null input returns null.
     */
    public static String escapeText(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (char c : text.toCharArray()) {
            switch (c) {
            case '&': sb.append("&amp;"); break;
            case '<': sb.append("&lt;"); break;
            case '>': sb.append("&gt;"); break;
            case '"': sb.append("&quot;"); break;
            case '\'': sb.append("&apos;"); break;
            default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * The child elements of parent with the given tag, as a list that stays valid while they are
     * moved elsewhere.
     */
    public static List getChildElements(Element parent, String tagName) {
        List<Element> list = new ArrayList<Element>();
        // Only direct children are scanned, and they are copied into a new list, because a live
        // NodeList would shift as matched elements are moved. Matching uses getNodeName, so a
        // prefixed tag must include its prefix.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tagName.equals(n.getNodeName())) {
                list.add((Element) n);
            }
        }
        return list;
    }

    /**
     * The text of the first child element named childName, or null when there is none.
     */
    public static String getChildValue(Element parent, String childName) {
        List children = getChildElements(parent, childName);
        return children.isEmpty() ? null : ((Element) children.get(0)).getTextContent();
    }

    public static Document readDocument(Reader reader) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Any document that contains a DOCTYPE is rejected with a parse exception. A parser that
        // lacks this feature fails here with ParserConfigurationException.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return factory.newDocumentBuilder().parse(new InputSource(reader));
    }

    public static void writeDocument(Document doc, Writer writer) throws IOException {
        write(doc, writer, false);
    }

    public static void writeElement(Element element, Writer writer) throws IOException {
        write(element, writer, true);
    }

    private static void write(Node node, Writer writer, boolean omitDeclaration) throws IOException {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            // The writer receives characters, so UTF-8 only sets the declared encoding and the
            // writer decides the actual bytes. Element output omits the declaration.
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, omitDeclaration ? "yes" : "no");
            t.transform(new DOMSource(node), new StreamResult(writer));
        } catch (Exception e) {
            // Every transformer failure is reported as IOException, and the cause is kept.
            throw new IOException(e.getMessage(), e);
        }
    }
}
