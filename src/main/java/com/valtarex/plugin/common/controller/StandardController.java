package com.valtarex.plugin.common.controller;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.plugin.common.BaseConfigManagement;
import com.valtarex.plugin.common.LocalizationHelper;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.PropertiesUtil;
import com.valtarex.plugin.utils.parser.AvTransDocument;
import com.valtarex.plugin.utils.parser.Text;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A configuration page of the appliance: the card's fields are read from and saved to the
 * avtrans path that dsviewmetadata.properties gives for the card id. The statics serve the
 * add-on's configuration management (discovery, topology, texts).
 */
public class StandardController extends DeckController
{
    private static Logger logger = LoggerUtil.getLogger();
    /**
     * Static and shared by all controllers. It must be set before doDiscovery, which otherwise
     * throws NullPointerException.
     */
    private static BaseConfigManagement baseConfiguration;

    public static void setBaseConfiguration(BaseConfigManagement configuration)
    {
        baseConfiguration = configuration;
    }

    /**
     * @return the first entity the discovery of the unit finds, or null
     */
    public static Map doDiscovery(Map unit) throws DSViewException
    {
        // discovery must not return null; an empty list gives null here.
        List found = baseConfiguration.discovery(unit, new HashMap());
        return found.isEmpty() ? null : (Map) found.get(0);
    }

    public static void updateTopology(Map discovered) throws DSViewException
    {
        // A null result from doDiscovery is accepted and does nothing.
        if (discovered == null) {
            return;
        }
        Map properties = new HashMap();
        properties.put("AvctClassification", "avctTopologyUpdateProperties");
        DSViewHelper.getInstance().getDSViewInterface().getRepositoryService().updateTopology(discovered, properties);
    }

    public static String getStringFromResources(String key)
    {
        return LocalizationHelper.getInstance().loadKeyFromNNMProperty(key);
    }

    /**
     * @return the texts of the global errors in the error map, one a line, or null when there is
     *         none
     */
    public static String getGlobalErrorMessages(Map errorMap)
    {
        List errors = errorMap == null ? null : (List) errorMap.get(AvTransDocument.AVTRANS_ERROR);
        if (errors == null || errors.isEmpty()) {
            return null;
        }
        StringBuilder messages = new StringBuilder();
        for (Iterator i = errors.iterator(); i.hasNext();) {
            Text text = (Text) i.next();
            // A label key is looked up in the message bundle; without one, the label is used as it
            // is.
            String message = text.getLabel_key() != null ? getStringFromResources(text.getLabel_key()) : text.getLabel();
            if (text.hasArgument()) {
                // MessageFormat fills placeholders: "{0} failed" with argument "x" gives "x
                // failed". Single quotes in the text act as MessageFormat quotes.
                message = MessageFormat.format(message, text.toArrayArgument());
            }
            // Messages are separated by newlines, with none after the last.
            messages.append(message).append(i.hasNext() ? "\n" : "");
        }
        return messages.toString();
    }

    private String getCardPath() throws IOException
    {
        // The card id is the key into the path properties. A missing path throws IOException,
        // which populateCard and execute report as a card error.
        String path = PropertiesUtil.getProperty(getControllerData().getCardId());
        if (path == null) {
            throw new IOException("no avtrans path for card " + getControllerData().getCardId());
        }
        return path;
    }

    public void populateCard()
    {
        ControllerData cd = getControllerData();
        FormData form = cd.getCardForm();
        if (cd.getErrorCount() != 0) {
            // a refused save: the card keeps what the user typed
            return;
        }
        try {
            // Only the form's own property names are requested.
            List names = new ArrayList(form.getPropertyNames());
            Map values = ParserGateway.getValues(cd.getControllerEntityMap(), getCardPath(), names, new HashMap(), new HashMap());
            for (Iterator i = values.entrySet().iterator(); i.hasNext();) {
                Map.Entry e = (Map.Entry) i.next();
                // Non-String values are skipped, so those fields keep their current value.
                if (e.getValue() instanceof String) {
                    form.setPropertyValue((String) e.getKey(), (String) e.getValue());
                }
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error reading card " + cd.getCardId(), ex);
            // The error is added without a field name, so it is shown for the whole card.
            cd.addError(null, ex.getMessage());
        }
    }

    /**
     * The page's save control: the card's default validation, then execute(), which a page's
     * controller may extend.
     */
    public void executeSave()
    {
        // execute runs only when the default validation found no errors.
        getControllerData().performDefaultCardValidation();
        if (getControllerData().getErrorCount() == 0) {
            execute();
        }
    }

    /**
     * Saves the card's fields; the appliance's errors are shown, otherwise the deck moves on.
     */
    public void execute()
    {
        ControllerData cd = getControllerData();
        FormData form = cd.getCardForm();
        try {
            Map values = new HashMap();
            for (Iterator i = form.getPropertyNames().iterator(); i.hasNext();) {
                String name = (String) i.next();
                values.put(name, form.getPropertyValue(name));
            }
            Map errorMap = ParserGateway.actionOnFields(cd.getControllerEntityMap(), getCardPath(), null, values, "save", new HashMap());
            Map fieldErrors = (Map) errorMap.get("error");
            if (fieldErrors != null) {
                for (Iterator i = fieldErrors.entrySet().iterator(); i.hasNext();) {
                    Map.Entry e = (Map.Entry) i.next();
                    // Each field error is keyed by the form field name. Its label key is
                    // translated through the message bundle.
                    cd.addError((String) e.getKey(), getStringFromResources(((Text) e.getValue()).getLabel_key()));
                }
            }
            String global = getGlobalErrorMessages(errorMap);
            if (global != null) {
                cd.addError(null, global);
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "error saving card " + cd.getCardId(), ex);
            cd.addError(null, ex.getMessage());
        }
        // Any error from the appliance or an exception keeps the deck on this card.
        if (cd.getErrorCount() == 0) {
            cd.performDefaultCardTransition();
        }
    }
}
