/*
 * Builds an AvTransDocument from a map of parsed parts, and turns a response document into a flat
 * parameter map. parseGetResponse first lets AvTransDocumentHelper convert the payload, then adds
 * the new path, the action-path text and, when present, a list of Text entries for the global
 * error and each chained error. A ParseException from the helper is rethrown as an
 * AvTransParserException.
 */
package com.valtarex.plugin.utils.parser;

import com.valtarex.plugin.common.utils.Utils;
import com.valtarex.plugin.utils.parser.exception.AvTransParserException;
import com.valtarex.plugin.utils.parser.exception.ParseException;
import com.valtarex.plugin.utils.parser.intf.ParserIntf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Element;

public class AvTransParser implements ParserIntf {

  public AvTransParser() {
  }

  /**
   * Reads the keys "paths", "action", "src" and "payload". If "action" or "src" is missing,
   * toString throws NullPointerException, and if "paths" or "payload" is not an Element, the cast
   * throws ClassCastException.
   */
  public AvTransDocument createGetDocument(Map elements) {
    AvTransDocument avtransDoc = new AvTransDocument();
    avtransDoc.setActionPath((Element)elements.get("paths"));
    avtransDoc.setActionType(elements.get("action").toString());
    avtransDoc.setSource(elements.get("src").toString());
    avtransDoc.setPayload((Element)elements.get("payload"));
    return avtransDoc;
  }


  /**
   * Parses the AvTrans Agent returned object into a java
   * map representation.
   * @param AvTransXML AvTrans document containing parsed Agent's XML
   * @param optionMap A map of parameter labels and valid options.
   *
   * @return a java map representation of the Agent process request.
   *
   * @throw AvTransParserException if the Agent's xml could not be parsed.
   */
  public Map parseGetResponse(AvTransDocument AvTransXML, Map optionMap) throws AvTransParserException {
    Map params = new HashMap();
    try {
        Utils.logger.fine("parseGetResponse");
        Element payload = AvTransXML.getPayload();

        AvTransDocumentHelper helper = new AvTransDocumentHelper();
        Utils.logger.fine("about to call helper.convert");
        params = helper.convert(payload, optionMap);
        Utils.logger.fine("got params.");
        String newPath = AvTransXML.getNewPath();
        params.put("newCardId", newPath);
        Utils.logger.fine("put newCardId = " + newPath);
        // Throws NullPointerException if the document has no action path, and this exception is
        // not wrapped.
        String actionPath = AvTransXML.getActionPath().getText();
        params.put("actionPath", actionPath);
        Utils.logger.fine("put actionPath = " + actionPath);
        //Add globalerror if error exists
        if(AvTransXML.hasGlobalError()){
            Element element = AvTransXML.getGlobalError();
            //Extract warnings/errors and append to params
            int numerrors = 1;
            boolean isWarning = false;
            String labelKey, label, severity;
            List errorList = null;

            Element nexterrors = element.getChild(AvTransDocument.ELEMENT_NEXT_ERRORS);

            if(nexterrors != null) {
                errorList = nexterrors.getChildren();
                numerrors += errorList.size();
            }

            ArrayList eList = new ArrayList(numerrors);
            for(int i = 0; i < numerrors; i++) {
                // On later passes element is overwritten with a chained error, so the top error is
                // only read when i is 0.
                if(i > 0) {
                    element = (Element)errorList.get(i-1);
                }

                labelKey = element.getAttributeValue(AvTransDocument.ATTRIBUTE_LABEL_KEY);
                label = element.getAttributeValue(AvTransDocument.ATTRIBUTE_LABEL);
                severity = element.getAttributeValue(AvTransDocument.ATTRIBUTE_SEVERITY);
                // Once any error is a warning the flag stays true, even if other entries carry a
                // different severity.
                if(AvTransDocument.ATTRIBUTE_SEVERITY_WARNING.equals(severity)) {
                    isWarning = true;
                }

                // The Text holds the label and its key, and arguments are attached only when the
                // error element has any.
                Text text = new Text(label, labelKey);
                if(AvTransDocumentHelper.hasArguments(element)) {
                  text.setArgs(AvTransDocumentHelper.extractArgs(element));
                }

                eList.add(text);
            }

            params.put(AvTransDocument.AVTRANS_ERROR, eList);
            if(isWarning){
                params.put(AvTransDocument.AVTRANS_IS_WARNING, new Boolean(true));
            }
        }
    } catch(ParseException ae) {
        throw new AvTransParserException("error in parsing payload", ae);
    }
        return params;
    }
}
