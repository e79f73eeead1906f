package com.valtarex.plugin.utils.parser;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.plugin.common.exception.application.ApplicationException;
import com.valtarex.plugin.common.session.ApplianceSession;
import com.valtarex.plugin.common.ssl.TimeoutException;
import com.valtarex.plugin.common.utils.CommonUtil;
import com.valtarex.plugin.utils.parser.exception.ParseException;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The one door to the appliance: a request (path, action, payload) goes out as an avtrans
 * document through the appliance session, and the answer comes back as a map of its payload plus
 * "newCardId", "actionPath" and, when the appliance reports errors, the global error list.
 */
public class AvTransFacade {

  /**
   * One shared instance, created lazily under the class lock in getInstance.
   */
  private static AvTransFacade instance;

  private final AvTransDocumentHelper helper = new AvTransDocumentHelper();

  private AvTransFacade() {
  }

  public static synchronized AvTransFacade getInstance() {
    if (instance == null) {
      instance = new AvTransFacade();
    }
    return instance;
  }

  /**
   * Sends an empty payload element, since the helper turns a null map into one.
   */
  public Map exchangeDocument(Map unit, String path, String action, int timeout) throws DSViewException {
    return exchangeDocument(unit, path, action, null, timeout);
  }

  /**
   * The option lists of the answer are collected into a throwaway map and lost.
   */
  public Map exchangeDocument(Map unit, String path, String action, Map payload, int timeout) throws DSViewException {
    Map paths = new HashMap();
    paths.put("path", path);
    return exchangeDocument(unit, paths, action, payload, timeout, new HashMap());
  }

  /**
   * @param paths "path" (String) and optionally "pathvar" (List)
   * @param options receives the options of the answer's parameters
   */
  public Map exchangeDocument(Map unit, Map paths, String action, Map payload, int timeout, Map options)
      throws DSViewException {
    AvTransProcessor processor = AvTransProcessor.getInstance("avtrans");
    String path = (String) paths.get("path");
    try {
      Map elements = new HashMap();
      // A null "pathvar" entry writes a path element with no variables.
      elements.put("paths", helper.createPath(path, (List) paths.get("pathvar")));
      elements.put("action", action);
      // Every request names "dsview" as its source agent.
      elements.put("src", "dsview");
      elements.put("payload", helper.convert(payload));
      AvTransDocument request = processor.createGetDocument(elements);
      // The timeout goes unchanged to ApplianceSession, and so does its unit.
      AvTransDocument response = ApplianceSession.getInstance().exchangeDocument(unit, request, timeout);
      return processor.parseGetResponse(response, options);
    } catch (IOException ex) {
      // Every failure becomes DSViewException naming the path and the unit's AvctAddress. unit
      // must therefore be non-null even on the error path.
      throw new DSViewException("error exchanging " + path + " with appliance " + unit.get("AvctAddress"), ex);
    } catch (TimeoutException ex) {
      throw new DSViewException("timeout exchanging " + path + " with appliance " + unit.get("AvctAddress"), ex);
    } catch (ParseException ex) {
      throw new DSViewException("bad answer to " + path + " from appliance " + unit.get("AvctAddress"), ex);
    } catch (ApplicationException ex) {
      throw new DSViewException("bad answer to " + path + " from appliance " + unit.get("AvctAddress"), ex);
    }
  }

  /**
   * Reads a saved answer from the add-on's resources instead of asking the appliance.
   */
  public Map getResponseFromFile(String fileName) throws DSViewException {
    // fileName is appended to the resource path as it stands, with no separator added.
    String resource = CommonUtil.getResourcePath() + fileName;
    InputStream in = getClass().getClassLoader().getResourceAsStream(resource);
    if (in == null) {
      throw new DSViewException("no saved answer " + resource);
    }
    try {
      // InputStream.readAllBytes needs Java 9 or later.
      String xml = new String(in.readAllBytes(), "UTF-8");
      in.close();
      // A saved answer is parsed exactly like a live one, and its option lists are discarded.
      return AvTransProcessor.getInstance("avtrans").parseGetResponse(helper.parse(xml), new HashMap());
    } catch (IOException ex) {
      throw new DSViewException("error reading " + resource, ex);
    } catch (ParseException ex) {
      throw new DSViewException("error reading " + resource, ex);
    } catch (ApplicationException ex) {
      throw new DSViewException("error reading " + resource, ex);
    }
  }
}
