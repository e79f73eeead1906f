/*
 * Runs a dial-up session test for the appliance when the wizard leaves its welcome card. On
 * success the wizard moves to its next card by the default transition. On failure it switches to
 * the testDialUpConnectionError card and fills in a notice naming the appliance and its dial
 * number. testDialupSession returns null on success and a reason string on failure. Exceptions
 * also lead to the error card, after which they are rethrown, with DSViewException wrapped in
 * RuntimeException.
 */
package com.valtarex.plugin.common.controller.controllers;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.WizardController;
import com.valtarex.plugin.common.LocalizationHelper;
import com.valtarex.plugin.common.dialup.DialUpManager;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.text.MessageFormat;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Tests the dial-up connection of the appliance
 */
public class DialUpTestController extends WizardController
{
   private static Logger logger = LoggerUtil.getLogger();

   /**
    * The wizard cards need no preset values, so this is empty.
    */
   @Override
   public void populateCard()
   {
   }

   public void executeNextOnTestDialUpConnectionWelcome()
   {
      logger.info("executeNextOnTestDialUpConnectionWelcome");
      ControllerData cd = getControllerData();
      Map entity = cd.getControllerEntityMap();

      try {
         String failReason = DialUpManager.getInstance().testDialupSession(entity);

         // A non-null reason ends the step before the default transition, so the wizard stays on
         // the error card set here.
         if (failReason != null) {
            logger.severe("error in testDialupSession - " + failReason);
            cd.setCardId("testDialUpConnectionError");
            showErrorMessage(cd);
            return;
         }
      } catch (DSViewException ex) {
         logger.log(Level.SEVERE, "error in testDialupSession", ex);
         cd.setCardId("testDialUpConnectionError");
         showErrorMessage(cd);

         throw new RuntimeException("error in testDialupSession", ex);
      } catch (RuntimeException ex) {
         logger.log(Level.SEVERE, "error in testDialupSession", ex);
         cd.setCardId("testDialUpConnectionError");
         showErrorMessage(cd);

         throw ex;
      }

      cd.performDefaultCardTransition();
   }

   private void showErrorMessage(ControllerData cd)
   {
      Map entity = cd.getControllerEntityMap();
      LocalizationHelper lh = LocalizationHelper.getInstance();
      MessageFormat notice = new MessageFormat(lh.loadKeyFromNNMProperty("form.dialUp.failed.notice"));
      String applianceName = (String) entity.get("AvctName");
      // A missing AvctName falls back to the localized word "appliance".
      applianceName = applianceName == null ? lh.loadKeyFromNNMProperty("appliance") : applianceName;
      String phone = getAppliancePhoneNumber(entity);
      // The name fills placeholder {0} of the notice and the phone number fills {1}.
      Object[] applianceNameAndPhone = new Object[] { applianceName,
                                                      phone };
      cd.getCardForm().setPropertyValue("failNotice", notice.format(applianceNameAndPhone));
   }

   private String getAppliancePhoneNumber(Map map)
   {
      Map dialConfig = DialUpManager.getInstance().loadDialUpConfiguration(map);
      String prefix = (String) dialConfig.get("AvctServerDialupPrefix");
      String number = (String) dialConfig.get("AvctUnitModemNumber1");

      // A prefix is joined to the number with a space, so prefix "9" and number "5551234" give "9
      // 5551234". Without a prefix the number is returned alone, and that number may be null.
      if (prefix != null) {
         number = prefix + " " + number;
      }

      return number;
   }
}
