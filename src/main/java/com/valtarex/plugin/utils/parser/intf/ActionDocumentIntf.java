package com.valtarex.plugin.utils.parser.intf;

import org.jdom.Element;

/**
 * A document exchanged with an appliance: an action on a path, with a session and a payload.
 */
public interface ActionDocumentIntf {

  /**
   * Path and payload stay as JDOM elements. Action type and session are plain text.
   */
  Element getActionPath();

  String getActionType();

  String getSession();

  Element getPayload();
}
