/*
 * Runs the HTTPS certificate wizard cards for an appliance. Showing the info card fetches the
 * "httpsCertsInfo" text through ParserGateway, while any other card is filled by the base
 * WizardController. Next on the fill card checks the form fields, sends them to
 * "dsview.httpsCertsGenerate" with the "next" action, and turns returned errors into card errors.
 * It moves to the next card only when no global error comes back. Next and Cancel on the info card
 * send "apply" or "cancel" through AvTransFacade and then always move on.
 */
package com.valtarex.plugin.common.controller;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.dsview.external.nmmapi.controller.WizardController;
import com.valtarex.plugin.common.LocalizationHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.Utils;
import com.valtarex.plugin.utils.parser.AvTransFacade;
import com.valtarex.plugin.utils.parser.Text;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All per-call state comes from getControllerData(), so methods keep nothing between calls beyond
 * the shared logger.
 */
public class httpsCertsGenerateController extends WizardController
{
	private static Logger logger = LoggerUtil.getLogger();
	
	public httpsCertsGenerateController() {
		logger.info("httpsCertsGenerateController");
	}

	
	@Override
	public void populateCard()
	{
		ControllerData cd = getControllerData();
		String cardId = cd.getCardId();
		FormData fd = cd.getCardForm();

        Map unitMap = cd.getControllerEntityMap();

        // Starts as the empty map so that if getValues throws, values.get below returns null and
        // the field is set to null instead of failing on a null map.
        Map values = Collections.EMPTY_MAP;
        String value = null;
        String propertyName = "httpsCertsInfo";
        List propertyList = null;
        // The same empty options map is passed for both option arguments of getValues.
        Map options = new HashMap();

        if ("httpsCertsInfo".equals(cardId)) {
		
            logger.info("EXECUTING populateCard for httpCertsInfo");

            //get the certificate info from the appliance
            propertyList = new LinkedList();
            propertyList.add(propertyName);
            try {
                // Asks the appliance for only the one property; any failure is logged and
                // swallowed, leaving values empty.
                values = ParserGateway.getValues(unitMap, "dsview.httpsCertsGenerate", propertyList, options, options);
            } catch(Throwable ex) {
                logger.log(Level.SEVERE, "error exchanging document: " + ex.getMessage());
            }
            
            
            //populate info field
            Object obj = values.get(propertyName);
            value = (String)obj;
            logger.info("EXECUTING populateCard for httpCertsInfo --> get Info from appliance");
            Utils.logger.fine("setting ui field [httpsCertsInfo] to "+value);
            fd.setPropertyValue(propertyName, value);

            // Returning here keeps super.populateCard from running for the info card; every other
            // card id falls through to it.
            return;
        }

        logger.info("EXECUTING populateCard for httpCertsFill");
        
		super.populateCard();
	}
	
	
	public void executeNextOnHttpsCertsFill()
	{
		ControllerData cd = getControllerData();
		cd.getCardId();
		FormData fd = cd.getCardForm();
        Iterator iter = null;
		String fieldName = null;
		List valueList = null;
		String fieldValue = null;
		// Chooses which set of fields counts as required in the loop below.
		Boolean operdownl = false;
	    Map values = new HashMap();
	    String errorMsg = null;
	    
        Map unitMap = cd.getControllerEntityMap();
        AvTransFacade.getInstance();
        List keyValues = cd.getTargetResourceList();

        Map errorMap = Collections.EMPTY_MAP;
        Map options = new HashMap();
        Boolean haserror = false;

        logger.info("EXECUTING executeNextOnhttpsCertsFill");
        
		//get operation
		valueList = fd.getPropertyValues("operation");
		// A missing or empty "operation" skips validation and ends in a single form-level error.
		if ((valueList != null) && !(valueList.isEmpty())) {

			// Only the exact value "download" sets the flag; any other value is handled as the
			// non-download case.
			if ("download".equals((String)valueList.get(0))) {
				operdownl = true;
			}
			
		    //loop of the field names
	        iter = fd.getPropertyNames().iterator();
	        while (iter.hasNext()) {
	            fieldName = (String)iter.next();
	            valueList = null;
				valueList = fd.getPropertyValues(fieldName);
		        	
	            // Only the first value of a field is used; a null or empty list becomes "", which
	            // is stored unless the field is required.
	            if ( (valueList != null) && !(valueList.isEmpty()) ) {
	            	fieldValue = (String)valueList.get(0);
	            }
	            else {
	            	fieldValue = "";
	            }
	            
	            //check required fields if empty
	            if (fieldValue.length() == 0) {
	            	if (operdownl) {
						//for ftp download -- all fields must be set
	            		if ("ftpsite".equals(fieldName) ||
							"username".equals(fieldName) ||
							"directory".equals(fieldName) ||
							"filename".equals(fieldName)
	            		) {
    						cd.addError(fieldName, LocalizationHelper.getInstance().loadKeyFromNNMProperty("error.empty"));
    						haserror=true;
    						continue;
	            		}
		        	}
	            	else {
	            		//otherwise country must be chosen
	            		if ("country".equals(fieldName)) {
	    					cd.addError(fieldName, LocalizationHelper.getInstance().loadKeyFromNNMProperty("error.empty"));
	    					haserror=true;
	    					continue;
	            		}
	            	}
	            }

	            //store value
	            values.put(fieldName, fieldValue);
				Utils.logger.fine("fill form name=["+fieldName+"] value=["+fieldValue+"]");
	        }
	        
	        // Stops before anything is sent, so a form with a missing required field never reaches
	        // the appliance.
	        if (haserror) return;
	        
		} else {
            //operation empty, error
   			cd.addError(null, LocalizationHelper.getInstance().loadKeyFromNNMProperty("error.empty"));
            return;			
		}

        //apply transformation and set data
        try {
            // On an exception the error is only logged and errorMap stays the empty map.
            errorMap = ParserGateway.actionOnFields(unitMap, "dsview.httpsCertsGenerate", keyValues, values, "next", options);
        } catch(Throwable ex) {
            logger.log(Level.SEVERE, "error exchanging document: " + ex.getMessage());
        }

        // A non-null global message is taken as failure.
        String globalErrorMsg = StandardController.getGlobalErrorMessages(errorMap);
        if (globalErrorMsg != null) {
        	
            if ((errorMap != null) && 
            	(errorMap.get("error") != null)) {
	            		
            	// Prefers the localized text for the "httpsError" label key; an empty or null key
            	// falls back to the global message, e.g. a label key of "" shows globalErrorMsg.
            	Map retErrors = (Map)errorMap.get("error");
            	Text text = (Text)retErrors.get("httpsError");
            	errorMsg =	text.getLabel_key();
            	if ((errorMsg != null) && (errorMsg.compareTo("") != 0))
            		 cd.addError(null, LocalizationHelper.getInstance().loadKeyFromNNMProperty(errorMsg));
            	else
            		cd.addError(null, globalErrorMsg);
            	
            }else
            	cd.addError(null, globalErrorMsg);
        }
        
        
        // The card changes only on success; on failure the user stays on the card with the errors
        // added above.
        if (globalErrorMsg == null) {
        	cd.performDefaultCardTransition();
        }
	}

	
	public void executeNextOnHttpsCertsInfo()
	{
        logger.info("EXECUTING executeNextOnhttpsCertsInfo");
        executeCommand("dsview.httpsCertsGenerate", "apply");
	}

	public void executeCancelOnHttpsCertsInfo()
	{
        logger.info("EXECUTING executeCancelOnhttpsCertsInfo");
        executeCommand("dsview.httpsCertsGenerate", "cancel");
	}	

	/**
	 * Sends the command with a 60000 ms timeout; an exchange failure is only logged, and the card
	 * transition still happens.
	 */
	private void executeCommand(String avrelPath, String avrelCommand)
	{
		ControllerData cd = getControllerData();
        
        try {
            Map unitMap = cd.getControllerEntityMap();
            AvTransFacade avtf = AvTransFacade.getInstance();
            avtf.exchangeDocument(unitMap, avrelPath, avrelCommand, 60000); 
        } catch(Throwable ex) {
            logger.log(Level.SEVERE, "error exchanging document: " + ex.getMessage());
        }

        cd.performDefaultCardTransition();
	}
	
}
