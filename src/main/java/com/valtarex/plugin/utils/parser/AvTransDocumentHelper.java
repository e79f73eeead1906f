package com.valtarex.plugin.utils.parser;

import com.valtarex.plugin.utils.parser.exception.ParseException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Converts between avtrans XML, AvTransDocument and maps.
 * <p>
 * A payload holds parameters; a parameter holds one of: a value, several values (a list), an
 * array of values or groups (a list), a group of parameters (a map), a configuration template (a
 * stream of its text), an error (a Text) or options (the selected one is the value). A value may carry
 * type="integer" or type="long"; any other value is a String.
 */
public class AvTransDocumentHelper {

  /**
   * A value element carrying one of these type attributes is read back as Integer or Long. Any
   * other value is read back as a String.
   */
  public static final String ATTRIBUTE_TYPE = "type";
  public static final String TYPE_INTEGER = "integer";
  public static final String TYPE_LONG = "long";
  /** payload key whose value is a list of ready-made parameter elements */
  public static final String HIDDEN_PARAMETERS = "com.valtarex.hidden";

  public AvTransDocumentHelper() {
  }

  /**
   * JDOM parse errors and I/O errors both become ParseException, with the file named in the
   * message.
   */
  public Object convert(File file) throws ParseException {
    try {
      return toDocument(new SAXBuilder().build(file));
    } catch (JDOMException ex) {
      throw new ParseException("not an avtrans document: " + file, ex);
    } catch (IOException ex) {
      throw new ParseException("cannot read " + file, ex);
    }
  }

  public AvTransDocument parse(String xml) throws ParseException {
    try {
      return toDocument(new SAXBuilder().build(new StringReader(xml)));
    } catch (JDOMException ex) {
      throw new ParseException("not an avtrans document", ex);
    } catch (IOException ex) {
      throw new ParseException("cannot read the avtrans document", ex);
    }
  }

  /**
   * Only the root's direct children are read, and each one is optional except the root name. The
   * element children are cloned so they have no parent and can be added to another document.
   */
  private AvTransDocument toDocument(Document xml) throws ParseException {
    Element root = xml.getRootElement();
    // The root name must match exactly, or nothing else is read.
    if (!AvTransDocument.ELEMENT_AVTRANS.equals(root.getName())) {
      throw new ParseException("root element is " + root.getName());
    }
    AvTransDocument doc = new AvTransDocument();
    doc.setVersion(root.getAttributeValue(AvTransDocument.ATTRIBUTE_VERSION));
    if (root.getChild(AvTransDocument.ELEMENT_IDENTITY) != null) {
      doc.setIdentity((Element) root.getChild(AvTransDocument.ELEMENT_IDENTITY).clone());
    }
    doc.setSession(root.getChildText(AvTransDocument.ELEMENT_SID));
    doc.setActionType(root.getChildText(AvTransDocument.ELEMENT_ACTION));
    Element paths = root.getChild(AvTransDocument.ELEMENT_PATHS);
    if (paths != null && paths.getChild(AvTransDocument.ELEMENT_PATH) != null) {
      doc.setActionPath((Element) paths.getChild(AvTransDocument.ELEMENT_PATH).clone());
    }
    Element agents = root.getChild(AvTransDocument.ELEMENT_AGENTS);
    if (agents != null) {
      doc.setSource(agents.getChildText(AvTransDocument.ELEMENT_SRC));
    }
    if (root.getChild(AvTransDocument.ELEMENT_PAYLOAD) != null) {
      doc.setPayload((Element) root.getChild(AvTransDocument.ELEMENT_PAYLOAD).clone());
    }
    // Every top-level error element is handed over in document order. Unlike the other parts,
    // these are not cloned.
    Iterator errors = root.getChildren(AvTransDocument.ELEMENT_ERROR).iterator();
    while (errors.hasNext()) {
      doc.setGlobalError((Element) errors.next());
    }
    return doc;
  }

  /**
   * Children are written in a fixed order: identity, sid, action, paths, agents, payload, then
   * errors. Every element is cloned, so the AvTransDocument keeps its own elements.
   */
  public String serialize(AvTransDocument doc) {
    Element root = new Element(AvTransDocument.ELEMENT_AVTRANS);
    // A document without a version is written as version "1.0".
    root.setAttribute(AvTransDocument.ATTRIBUTE_VERSION, doc.getVersion() == null ? "1.0" : doc.getVersion());
    if (doc.getIdentity() != null) {
      root.addContent((Element) doc.getIdentity().clone());
    }
    if (doc.getSession() != null) {
      root.addContent(new Element(AvTransDocument.ELEMENT_SID).setText(doc.getSession()));
    }
    if (doc.getActionType() != null) {
      root.addContent(new Element(AvTransDocument.ELEMENT_ACTION).setText(doc.getActionType()));
    }
    if (doc.getActionPath() != null) {
      root.addContent(new Element(AvTransDocument.ELEMENT_PATHS).addContent((Element) doc.getActionPath().clone()));
    }
    if (doc.getSource() != null) {
      root.addContent(new Element(AvTransDocument.ELEMENT_AGENTS)
          .addContent(new Element(AvTransDocument.ELEMENT_SRC).setText(doc.getSource())));
    }
    if (doc.getPayload() != null) {
      root.addContent((Element) doc.getPayload().clone());
    }
    if (doc.hasGlobalError()) {
      Element error = (Element) doc.getGlobalError().clone();
      Element next = error.getChild(AvTransDocument.ELEMENT_NEXT_ERRORS);
      error.removeChild(AvTransDocument.ELEMENT_NEXT_ERRORS);
      root.addContent(error);
      if (next != null) {
        // Copied first because detach() changes the live children list being walked.
        List rest = new ArrayList(next.getChildren());
        for (int i = 0; i < rest.size(); i++) {
          root.addContent((Element) ((Element) rest.get(i)).detach());
        }
      }
    }
    // Raw format adds no indentation or line breaks to the output.
    return new XMLOutputter(Format.getRawFormat()).outputString(new Document(root));
  }

  /**
   * Builds the path element: the path is its own text, each path variable a child.
   */
  public Element createPath(String path, List pathVars) {
    // Path variables are written through String.valueOf, so a null variable becomes the text
    // "null". A null list writes no variables.
    Element element = new Element(AvTransDocument.ELEMENT_PATH).setText(path);
    if (pathVars != null) {
      for (int i = 0; i < pathVars.size(); i++) {
        element.addContent(new Element(AvTransDocument.ELEMENT_PATHVAR).setText(String.valueOf(pathVars.get(i))));
      }
    }
    return element;
  }

  /**
   * Builds a payload element from a map of parameter ids to values.
   */
  public Element convert(Map values) throws ParseException {
    // A null map gives an empty payload element rather than null.
    Element payload = new Element(AvTransDocument.ELEMENT_PAYLOAD);
    if (values == null) {
      return payload;
    }
    Iterator i = values.entrySet().iterator();
    while (i.hasNext()) {
      Map.Entry e = (Map.Entry) i.next();
      // The hidden key is special only when its value is a List. Any other value under that key is
      // written as an ordinary parameter.
      if (HIDDEN_PARAMETERS.equals(e.getKey()) && e.getValue() instanceof List) {
        List hidden = (List) e.getValue();
        for (int j = 0; j < hidden.size(); j++) {
          // Every item of the hidden list must be a JDOM Element or the cast throws. Each item is
          // cloned so the caller's elements keep their parents.
          payload.addContent((Element) ((Element) hidden.get(j)).clone());
        }
      } else {
        payload.addContent(toParameter(String.valueOf(e.getKey()), e.getValue()));
      }
    }
    return payload;
  }

  /**
   * A null value gives a parameter with no content, which convert(Element, Map) reads back as
   * null.
   */
  private Element toParameter(String id, Object value) throws ParseException {
    Element parameter = new Element(AvTransDocument.ELEMENT_PARAMETER);
    parameter.setAttribute(AvTransDocument.ATTRIBUTE_ID, id);
    if (value != null) {
      parameter.addContent(toContent(value));
    }
    return parameter;
  }

  /**
   * Map is tested before List, so a map nested in a list becomes a group inside the array. A list
   * must not hold null, since the value branch calls toString on it.
   */
  private Element toContent(Object value) throws ParseException {
    if (value instanceof Map) {
      Element group = new Element(AvTransDocument.ELEMENT_GROUP);
      Iterator i = ((Map) value).entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry e = (Map.Entry) i.next();
        group.addContent(toParameter(String.valueOf(e.getKey()), e.getValue()));
      }
      return group;
    }
    // Lists become arrays even with one item, but a parameter whose array holds plain values reads
    // back as a list of Strings or numbers.
    if (value instanceof List) {
      Element array = new Element(AvTransDocument.ELEMENT_ARRAY);
      List list = (List) value;
      for (int i = 0; i < list.size(); i++) {
        array.addContent(toContent(list.get(i)));
      }
      return array;
    }
    if (value instanceof InputStream) {
      return new Element(AvTransDocument.ELEMENT_TEMPLATE).setText(readText((InputStream) value));
    }
    // Only Integer and Long get a type attribute. A Short, Double or Boolean is written with
    // toString and reads back as a String.
    Element element = new Element(AvTransDocument.ELEMENT_VALUE).setText(value.toString());
    if (value instanceof Integer) {
      element.setAttribute(ATTRIBUTE_TYPE, TYPE_INTEGER);
    } else if (value instanceof Long) {
      element.setAttribute(ATTRIBUTE_TYPE, TYPE_LONG);
    }
    return element;
  }

  /**
   * The stream is read to its end and closed. The text is decoded as UTF-8, matching the UTF-8
   * bytes that toValue produces for a template.
   */
  private String readText(InputStream in) throws ParseException {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buffer = new byte[8192];
      // InputStream.read returns at least one byte or -1 for a non-empty buffer, so the > 0 test
      // ends only at end of stream.
      for (int n; (n = in.read(buffer)) > 0;) {
        out.write(buffer, 0, n);
      }
      in.close();
      return out.toString("UTF-8");
    } catch (IOException ex) {
      throw new ParseException("cannot read the template", ex);
    }
  }

  /**
   * Reads a payload into a map of parameter ids to values. The options of each parameter that
   * has any are put in optionMap under the parameter id, when optionMap is given.
   */
  public Map convert(Element payload, Map optionMap) throws ParseException {
    // A null payload gives an empty map. Only direct parameter children are read, and a repeated
    // id keeps the last value.
    HashMap map = new HashMap();
    if (payload == null) {
      return map;
    }
    Iterator i = payload.getChildren(AvTransDocument.ELEMENT_PARAMETER).iterator();
    while (i.hasNext()) {
      Element parameter = (Element) i.next();
      String id = parameter.getAttributeValue(AvTransDocument.ATTRIBUTE_ID);
      if (id == null) {
        throw new ParseException("parameter without id");
      }
      map.put(id, toValue(id, parameter, optionMap));
    }
    return map;
  }

  /**
   * Content is tested in a fixed order: value, array, group, template, error, options. The first
   * kind found wins, and any other children of the parameter are ignored.
   */
  private Object toValue(String id, Element parameter, Map optionMap) throws ParseException {
    List values = parameter.getChildren(AvTransDocument.ELEMENT_VALUE);
    // Several values give a list, but one value is returned bare. Callers must therefore accept
    // both shapes for the same parameter.
    if (values.size() > 1) {
      ArrayList list = new ArrayList();
      for (int i = 0; i < values.size(); i++) {
        list.add(toValue((Element) values.get(i)));
      }
      return list;
    }
    if (values.size() == 1) {
      return toValue((Element) values.get(0));
    }
    Element child = parameter.getChild(AvTransDocument.ELEMENT_ARRAY);
    if (child != null) {
      ArrayList list = new ArrayList();
      Iterator i = child.getChildren().iterator();
      while (i.hasNext()) {
        Element item = (Element) i.next();
        // Groups inside an array are read as maps with the same optionMap. Any other array child
        // is read as a value, whatever its element name.
        list.add(AvTransDocument.ELEMENT_GROUP.equals(item.getName()) ? convert(item, optionMap) : toValue(item));
      }
      return list;
    }
    child = parameter.getChild(AvTransDocument.ELEMENT_GROUP);
    if (child != null) {
      // Options inside a group are put in optionMap under the inner parameter id, so an inner id
      // can replace an outer entry with the same id.
      return convert(child, optionMap);
    }
    child = parameter.getChild(AvTransDocument.ELEMENT_TEMPLATE);
    if (child != null) {
      try {
        // Each read gives a new stream over the template text. The IOException here can only be an
        // unsupported encoding, and UTF-8 is always supported.
        return new ByteArrayInputStream(child.getText().getBytes("UTF-8"));
      } catch (IOException ex) {
        throw new ParseException("cannot read the template", ex);
      }
    }
    child = parameter.getChild(AvTransDocument.ELEMENT_ERROR);
    if (child != null) {
      // Either attribute may be missing and is then null. Text.toString falls back from the label
      // to the key.
      Text text = new Text(child.getAttributeValue(AvTransDocument.ATTRIBUTE_LABEL),
          child.getAttributeValue(AvTransDocument.ATTRIBUTE_LABEL_KEY));
      // Arguments are set only when arg children exist, so Text.hasArgument stays false otherwise.
      if (hasArguments(child)) {
        text.setArgs(extractArgs(child));
      }
      return text;
    }
    List options = parameter.getChildren(AvTransDocument.ELEMENT_OPTION);
    if (options.isEmpty()) {
      return null;
    }
    // The value is the text of the last option marked selected. With none marked, null is
    // returned, though the option texts are still recorded.
    String selected = null;
    ArrayList texts = new ArrayList();
    for (int i = 0; i < options.size(); i++) {
      Element option = (Element) options.get(i);
      texts.add(option.getText());
      if ("true".equals(option.getAttributeValue(AvTransDocument.OPTION_SELECTED))) {
        selected = option.getText();
      }
    }
    // All option texts are recorded in document order, selected or not.
    if (optionMap != null) {
      optionMap.put(id, texts);
    }
    return selected;
  }

  /**
   * A bad number in an integer or long value fails the whole read with ParseException. Values
   * without a type keep their text untrimmed.
   */
  private Object toValue(Element value) throws ParseException {
    String type = value.getAttributeValue(ATTRIBUTE_TYPE);
    try {
      if (TYPE_INTEGER.equals(type)) {
        // The text is trimmed before parsing, so " 42 " reads as 42.
        return Integer.valueOf(value.getText().trim());
      }
      if (TYPE_LONG.equals(type)) {
        return Long.valueOf(value.getText().trim());
      }
    } catch (NumberFormatException ex) {
      throw new ParseException("not a number: " + value.getText(), ex);
    }
    return value.getText();
  }

  public static boolean hasArguments(Element error) {
    return !error.getChildren(AvTransDocument.ELEMENT_ARG).isEmpty();
  }

  /**
   * Arguments keep document order, matching the order of the label's placeholders.
   */
  public static List extractArgs(Element error) {
    List args = new ArrayList();
    Iterator i = error.getChildren(AvTransDocument.ELEMENT_ARG).iterator();
    while (i.hasNext()) {
      args.add(((Element) i.next()).getText());
    }
    return args;
  }
}
