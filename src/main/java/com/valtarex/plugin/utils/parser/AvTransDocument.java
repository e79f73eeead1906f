/*
 * Holds the parts of one parsed AvTrans XML message (identity, version, action type, session id,
 * source, action path, payload, new path and a global error) and defines the element, attribute
 * and map-key names that the parser and its helper use to read the XML and fill the result map.
 * Every field has a plain getter and setter except the global error. The first global error is
 * kept as a copy, and each later one is added as a copy under a nested container, so one message
 * can carry several errors in the order they were set.
 */
package com.valtarex.plugin.utils.parser;

import com.valtarex.plugin.utils.parser.intf.ActionDocumentIntf;

import org.jdom.Element;

public class AvTransDocument implements ActionDocumentIntf {
  public static final String ELEMENT_IDENTITY = "identity";
  public static final String ELEMENT_SID = "sid";
  public static final String ELEMENT_PAYLOAD = "payload";
  public static final String ELEMENT_AVTRANS = "avtrans";
  public static final String ELEMENT_PARAMETER = "parameter";
  public static final String ELEMENT_VALUE = "value";
  public static final String ELEMENT_OPTION = "option";
  public static final String ELEMENT_ERROR = "error";
  public static final String ELEMENT_ACTION = "action";
  public static final String ELEMENT_AGENTS = "agents";
  public static final String ELEMENT_SRC = "src";
  public static final String ELEMENT_DEST = "dest";
  public static final String ELEMENT_ARRAY = "array";
  public static final String ELEMENT_GROUP = "group";
  public static final String ELEMENT_SECTION = "section";
  public static final String ELEMENT_TEMPLATE = "configurationtemplate";
  public static final String ELEMENT_PATH = "path";
  public static final String ELEMENT_PATHVAR = "pathvar";
  public static final String ELEMENT_PATHS = "paths";
  public static final String ELEMENT_ARG = "arg";
  /**
   * Name of the container that setGlobalError adds under the first error to hold every error set
   * after it.
   */
  public static final String ELEMENT_NEXT_ERRORS = "nexterrors";

  public static final String ATTRIBUTE_VERSION = "version";
  public static final String ATTRIBUTE_ID = "id";
  public static final String ATTRIBUTE_CODE = "code";
  public static final String ATTRIBUTE_STRUCTURE = "structure";
  public static final String ATTRIBUTE_STRUCTURE_TITLE = "title";
  public static final String ATTRIBUTE_STRUCTURE_HIDDEN = "hidden";
  public static final String ATTRIBUTE_LABEL_KEY = "label_key";
  public static final String ATTRIBUTE_LABEL = "label";
  public static final String ATTRIBUTE_VISIBLE = "visible";
  public static final String ATTRIBUTE_VISIBLE_FALSE = "false";
  public static final String ATTRIBUTE_SEVERITY = "severity";
  /**
   * The parser compares each error's severity attribute against this value, and one match marks
   * the whole error list as a warning.
   */
  public static final String ATTRIBUTE_SEVERITY_WARNING = "warning";
  public static final String OPTION_SELECTED = "selected";

  public static final String PAYLOAD_OPTION = "options";

  public static final String AVCT_APPLIANCE_CLUE = "com.valtarex.clue";

  public static final String HIDE_PROMPT_LIST = "com.valtarex.hidePrompt";

  public static final String HIDE_PROMPT_AND_SECTION_LIST = "com.valtarex.hidePromptAndSection";

  /**
   * Key in the parser's result map that holds the list of error texts.
   */
  public static final String AVTRANS_ERROR = "com.valtarex.gsp.global.error";

  /**
   * Key in the parser's result map that holds Boolean true when at least one error had warning
   * severity; it is absent otherwise.
   */
  public static final String AVTRANS_IS_WARNING = "com.valtarex.gsp.global.isWarning";

  /**
   * Numeric error codes, each reached through getValue; INVALID_SESSION_ID maps to 1.
   */
  public static enum ErrorCodes {
    INVALID_SESSION_ID(1);
    private int value;

    private ErrorCodes(int value) {
      this.value = value;
    }

    public int getValue() {
      return value;
    }
  }

  private Element Identity;

  /**
   * The parser reads this element's text and stores it as "actionPath", so it must be set before
   * parseGetResponse runs.
   */
  private Element path;

  private String version;

  private String action;

  private String sid;

  private String src;

  private Element payload;

  /**
   * The parser stores this value under "newCardId", even when it is null.
   */
  private String newPath;

  /**
   * Null until the first setGlobalError call, and hasGlobalError checks exactly this.
   */
  private Element error;

  public AvTransDocument() {
  }

  public void setActionPath(Element actionPath) {
    this.path = actionPath;
  }

  public Element getActionPath() {
    return this.path;
  }

  public void setActionType(String type) {
    this.action = type;
  }

  public String getActionType() {
    return this.action;
  }

  public void setSession(String sessionId) {
    this.sid = sessionId;
  }

  public String getSession() {
    return this.sid;
  }

  public void setSource(String source) {
    this.src = source;
  }

  public String getSource() {
    return this.src;
  }

  public void setPayload(Element payload) {
    this.payload = payload;
  }

  public Element getPayload() {
    return this.payload;
  }

  public void setNewPath(String path) {
    this.newPath = path;
  }

  public String getNewPath() {
    return this.newPath;
  }

  public Element getGlobalError() {
    return error;
  }

  /**
   * Appends rather than replaces: after errors A, B and C are set, this field is a copy of A with
   * a nexterrors child holding copies of B and C, in that order. A null argument throws
   * NullPointerException on clone.
   */
  public void setGlobalError(Element error) {
    if(this.error == null) {
      // JDOM clone gives a copy with no parent, so the caller's element stays in its own tree and
      // the copy can be given a new parent later.
      this.error = (Element)error.clone();
    }
    else {
      // The existing container is reused, so the error keeps a single nexterrors child however
      // many errors follow.
      Element nextErrors = this.error.getChild(ELEMENT_NEXT_ERRORS);
      if(nextErrors == null) {
        nextErrors = new Element(ELEMENT_NEXT_ERRORS);
        this.error.addContent(nextErrors);
      }
      nextErrors.addContent((Element)error.clone());
    }
  }

  public boolean hasGlobalError() {
    if(error != null) {
        return true;
    }
    return false;
  }

  public Element getIdentity() {
      return this.Identity;
  }

  public void setIdentity(Element identity) {
      this.Identity = identity;
  }

  public String getVersion() {
      return this.version;
  }

  public void setVersion(String version) {
      this.version = version;
  }

}
