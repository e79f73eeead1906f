/*
 * Drives a deck of dial-up cards for one appliance, all backed by a single configuration map read
 * from and written to DialupManagerService. populateCard and executeSave branch on the card id;
 * cards with other ids are left untouched. Each save reloads the current configuration, overlays
 * the card's form values and writes the whole map back, so settings held on other cards are
 * preserved. The saves refuse to combine OTP with modem type 1 (ISDN) or with dialback, and they
 * leave the server unchanged when they refuse. The address actions take session IP addresses from
 * the service's pool and give them back. DSViewException is rethrown wrapped in RuntimeException
 * throughout.
 */
package com.valtarex.plugin.common.controller.controllers;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DialupManagerService;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.plugin.common.LocalizationHelper;
import com.valtarex.plugin.common.utils.DSViewHelper;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * DialUp configuration for the appliance
 */
public class DialUpController extends DeckController
{
   /**
    * This static map is shared by all instances. Every constructor puts the same two entries,
    * which replace the earlier ones, so it always holds exactly "0"→PAP and "1"→CHAP, keyed by the
    * stored integer written as a string.
    */
   private static final Map authMethods = new HashMap();

   public DialUpController()
   {
      authMethods.put("0", "PAP");
      authMethods.put("1", "CHAP");
   }

   /**
    * The service is looked up afresh on every call. Its checked exception is wrapped so that
    * callers need no throws clause.
    */
   private DialupManagerService getDialupService()
   {
      try {
         DialupManagerService dialService = DSViewHelper.getInstance().getDSViewInterface().
             getDialupManagerService();
         return dialService;
      } catch (DSViewException ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * This writes the complete map for the entity. Callers pass a map first obtained from
    * loadDialConfiguration, so keys they did not touch keep their stored values.
    */
   private void saveDialConfiguration(Map entity, Map config)
   {
      try {
         getDialupService().setDialConfiguration(entity, config);
      } catch (DSViewException ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * The configuration is loaded before the branch, even for the password and passphrase cards,
    * which do not read it.
    */
   public void populateCard()
   {
      ControllerData cd = getControllerData();
      Map entity = cd.getControllerEntityMap();
      Map dialupConfigMap = loadDialConfiguration(entity);
      String cardId = cd.getCardId();
      FormData fd = cd.getCardForm();

      if ("dsviewDialup".equals(cardId)) {
         populateDSViewDialUpCard(entity, dialupConfigMap, fd);
      } else if ("dsviewDialupPassword".equals(cardId)) {
         populateDSViewDialupPassword();
      } else if ("dsviewDialupAddresses".equals(cardId)) {
         populateDSViewDialupAddresses(entity, dialupConfigMap, fd);
      } else if ("dsviewDialupOtp".equals(cardId)) {
         populateDSViewDialupOtp(entity, dialupConfigMap, fd);
      } else if ("dsviewDialupOtpPassphrase".equals(cardId)) {
         populateDSViewDialupOtpPassphrase();
      }
   }

   private Map loadDialConfiguration(Map entity) throws RuntimeException
   {
      try {
         Map dialupConfigMap = getDialupService().getDialConfiguration(entity);
         return dialupConfigMap;
      } catch (DSViewException ex) {
         throw new RuntimeException(ex);
      }
   }

   /**
    * The default is returned only when the key is absent or mapped to null. A value of another
    * type throws ClassCastException. The String and boolean overloads below follow the same rule.
    */
   private int get(Map config, String key, int defaultValue)
   {
      Integer val = (Integer) config.get(key);

      if (val == null) {
         return defaultValue;
      } else {
         return val.intValue();
      }
   }

   private String get(Map config, String key, String defaultValue)
   {
      String val = (String) config.get(key);

      if (val == null) {
         return defaultValue;
      } else {
         return val;
      }
   }

   private boolean get(Map config, String key, boolean defaultValue)
   {
      Boolean val = (Boolean) config.get(key);

      if (val == null) {
         return defaultValue;
      } else {
         return val.booleanValue();
      }
   }

   private void populateDSViewDialUpCard(Map entity, Map config, FormData form)
   {
      //Mode
      int mode = get(config, "AvctUnitModemMode", 0);
      // Only mode 1 shows the enabled text. Any other value, including a missing mode (default 0),
      // shows disabled. This matches executeEnable writing 1 and executeDisable writing 0.
      String value = mode == 1 ? "form.dialup.enabled" : "form.dialup.disabled";
      value = LocalizationHelper.getInstance().loadKeyFromNNMProperty(value);
      form.setPropertyValue("dialUpStatus", value);

      //modem type
      int modemType = get(config, "AvctUnitModemType", -1);

      // -1 marks an absent type. In that case the modemType field keeps whatever value the form
      // already had.
      if (modemType != -1) {
         form.setPropertyValue("modemType", Integer.toString(modemType));
      }

      //phone number
      value = get(config, "AvctUnitModemNumber1", "");
      form.setPropertyValue("pppPhoneNumber", value);

      //username
      value = get(config, "AvctUnitModemPPPUsername", "");
      form.setPropertyValue("pppUser", value);
      // The one stored PPP username fills both the PPP user field and the dialback user field.
      form.setPropertyValue("dialbackUserName", value);

      //authentication
      form.getPropertyOptionsMap("pppAuth").clear();
      // The options were just cleared, so the dropdown ends up holding exactly the two methods in
      // authMethods.
      form.getPropertyOptionsMap("pppAuth").putAll(authMethods);

      int authMethod = get(config, "AvctUnitModemPPPAuth", 0);
      // A missing method defaults to 0, which selects "0", shown as PAP.
      form.setPropertyValue("pppAuth", Integer.toString(authMethod));

      //dialback
      boolean dialBack = get(config, "AvctUnitModemDialbackEnable", false);
      form.setPropertyValue("enableDialback", Boolean.toString(dialBack));

      //hidden field holding the appliance oid
      form.setPropertyValue("pppUserDSViewSideAuth", entity.get("AvctOid").toString());
   }

   private void populateDSViewDialupOtpPassphrase()
   {

      //nothing to init
   }

   private void populateDSViewDialupOtp(Map entity, Map config, FormData form)
   {
      //otp enable
      boolean otp = get(config, "AvctUnitModemOtpEnable", false);
      form.setPropertyValue("enableOTP", Boolean.toString(otp));

      //otp username
      String value = get(config, "AvctUnitModemOtpUsername", "");
      form.setPropertyValue("otpUser", value);

      //auto-refresh
      boolean autoRefresh = get(config, "AvctUnitModemOtpAutoRefresh", false);
      form.setPropertyValue("otpAutoRefresh", Boolean.toString(autoRefresh));
   }

   private void populateDSViewDialupAddresses(Map entity, Map config, FormData form)
   {
      // Missing addresses are shown as empty fields.
      String value = get(config, "AvctUnitModemSessionIp", "");
      form.setPropertyValue("localAddressInfo", value);
      value = get(config, "AvctUnitModemSessionRemoteIp", "");
      form.setPropertyValue("remoteAddressInfo", value);
   }

   private void populateDSViewDialupPassword()
   {

      //password fields are never initialized
   }

   /**
    * Default validation runs before the card-specific save. The save methods report their own
    * problems through addError.
    */
   public void executeSave()
   {
      ControllerData cd = getControllerData();
      Map entity = cd.getControllerEntityMap();
      FormData form = cd.getCardForm();

      //default validation
      cd.performDefaultCardValidation();

      String cardId = cd.getCardId();

      if ("dsviewDialup".equals(cardId)) {
         executeSaveOnDSViewDialup(entity, form);
      } else if ("dsviewDialupPassword".equals(cardId)) {
         executeSaveOnDSViewDialupPassword(entity, form);
      } else if ("dsviewDialupAddresses".equals(cardId)) {
         executeSaveOnDSViewDialupAddresses(entity, form);
      } else if ("dsviewDialupOtp".equals(cardId)) {
         executeSaveOnDSViewDialupOtp(entity, form);
      } else if ("dsviewDialupOtpPassphrase".equals(cardId)) {
         executeSaveOnDSViewDialupOtpPassphrase(entity, form);
      }
   }

   /**
    * Starting from the stored map keeps the mode, the OTP settings and the addresses, none of
    * which appear on this card.
    */
   private void executeSaveOnDSViewDialup(Map entity, FormData form)
   {
      Map config = loadDialConfiguration(entity);

      //modem type
      String value = form.getPropertyValue("modemType");

      //otp and ISDN check
      if ("1".equals(value)) {
         // Modem type "1" is the ISDN case. The check reads the stored OTP flag, because OTP is
         // set on a different card.
         boolean otp = get(config, "AvctUnitModemOtpEnable", false);

         if (otp) {
            //cannot set modem type to ISDN when OTP is enabled
            ControllerData cd = getControllerData();
            cd.addError("modemType",
                LocalizationHelper.getInstance().loadKeyFromNNMProperty("error.dialup.validation.noOtpWithISDN"));
            // Returning before saveDialConfiguration discards the values already copied into the
            // local map, so nothing on the server changes.
            return;
         }
      }

      // A non-numeric or empty modemType value makes parseInt throw NumberFormatException. The
      // same holds for pppAuth below.
      config.put("AvctUnitModemType", Integer.parseInt(value));

      //phone number
      value = form.getPropertyValue("pppPhoneNumber");
      config.put("AvctUnitModemNumber1", value);

      //username
      value = form.getPropertyValue("pppUser");
      config.put("AvctUnitModemPPPUsername", value);

      //authentication method
      value = form.getPropertyValue("pppAuth");
      config.put("AvctUnitModemPPPAuth", Integer.parseInt(value));

      //dialback check
      value = form.getPropertyValue("enableDialback");

      // The OTP check runs only when dialback is being turned on. Turning dialback off is always
      // allowed.
      if ("true".equals(value)) {
         boolean otp = get(config, "AvctUnitModemOtpEnable", false);

         if (otp) {
            //cannot turn on dialback when OTP is enabled
            ControllerData cd = getControllerData();
            cd.addError("enableDialback",
                LocalizationHelper.getInstance().loadKeyFromNNMProperty("error.dialup.validation.noOtpWithDialback"));
            return;
         }
      }

      //dialback enable
      config.put("AvctUnitModemDialbackEnable", Boolean.parseBoolean(value));

      //save to server
      saveDialConfiguration(entity, config);
   }

   /**
    * Only the mode changes: the map is read, its mode is set to 1, and it is written back.
    */
   public void executeEnable()
   {
      ControllerData cd = getControllerData();
      Map entity = cd.getControllerEntityMap();
      Map config = loadDialConfiguration(entity);
      config.put("AvctUnitModemMode", Integer.valueOf(1));
      saveDialConfiguration(entity, config);
   }

   /**
    * This mirrors executeEnable, writing mode 0.
    */
   public void executeDisable()
   {
      ControllerData cd = getControllerData();
      Map entity = cd.getControllerEntityMap();
      Map config = loadDialConfiguration(entity);
      config.put("AvctUnitModemMode", Integer.valueOf(0));
      saveDialConfiguration(entity, config);
   }

   /**
    * Both fields are blanked before the comparison, so the entered password is not sent back to
    * the form, whether or not the save succeeds.
    */
   private void executeSaveOnDSViewDialupPassword(Map entity, FormData form)
   {
      Map config = loadDialConfiguration(entity);
      String password = form.getPropertyValue("pppPassword");
      String passwordConfirm = form.getPropertyValue("pppPasswordConfirm");

      //reset passwords fields
      form.setPropertyValue("pppPassword", "");
      form.setPropertyValue("pppPasswordConfirm", "");

      // Two equal values are stored, including two empty ones. On a mismatch an error is added and
      // nothing is saved.
      if (!password.equals(passwordConfirm)) {
         ControllerData cd = getControllerData();
         cd.addError("pppPassword",
             LocalizationHelper.getInstance().loadKeyFromNNMProperty("erorr.dialup.validation.password.doesNotmatch"));
      } else {
         config.put("AvctUnitModemPPPPassword", password);
         saveDialConfiguration(entity, config);
      }
   }

   /**
    * This follows the same rules as the PPP password card: the fields are blanked first, and the
    * mismatch error uses the same message key. The value is stored as AvctUnitModemOtpPassword.
    */
   private void executeSaveOnDSViewDialupOtpPassphrase(Map entity, FormData form)
   {
      Map config = loadDialConfiguration(entity);
      String passphrase = form.getPropertyValue("otpPassphrase");
      String passphraseConfirm = form.getPropertyValue("otpPassphraseConfirm");

      //reset passphrase fields
      form.setPropertyValue("otpPassphrase", "");
      form.setPropertyValue("otpPassphraseConfirm", "");

      if (!passphrase.equals(passphraseConfirm)) {
         ControllerData cd = getControllerData();
         cd.addError("otpPassphrase",
             LocalizationHelper.getInstance().loadKeyFromNNMProperty("erorr.dialup.validation.password.doesNotmatch"));
      } else {
         config.put("AvctUnitModemOtpPassword", passphrase);
         saveDialConfiguration(entity, config);
      }
   }

   /**
    * The local and remote addresses are handled one after the other and independently. If one is
    * rejected, its error is added, but the other can still change, and the map is saved at the end
    * in either case. For example, swapping local A and remote B releases nothing. B passes the
    * check because it equals the old remote, and A is kept because it is the new remote. Then A
    * passes because it equals the old local, and B is kept because config now holds B as the local
    * address.
    */
   private void executeSaveOnDSViewDialupAddresses(Map entity, FormData form)
   {
      Map config = loadDialConfiguration(entity);
      String newLocalIP = form.getPropertyValue("localAddressInfo");
      String oldLocalIP = (String) config.get("AvctUnitModemSessionIp");
      String oldRemoteIP = (String) config.get("AvctUnitModemSessionRemoteIp");

      // An unchanged local address skips the availability check, the release and the update.
      if (!newLocalIP.equals(oldLocalIP)) {
         if (isIpAddressAvailable(newLocalIP, oldRemoteIP, oldLocalIP)) {
            // The old local address goes back to the pool unless the form is reusing it as the
            // remote address.
            if (oldLocalIP != null && !oldLocalIP.equals(form.getPropertyValue("remoteAddressInfo"))) {
               releaseIPAddress(oldLocalIP);
            }

            //add new local IP;
            config.put("AvctUnitModemSessionIp", newLocalIP);
         } else {
            String msg = LocalizationHelper.getInstance().loadKeyFromNNMProperty(
                "error.dialup.validation.ipAddressAlreadyInUse");
            // The rejected address fills the {0} placeholder of the localized message.
            msg = MessageFormat.format(msg, newLocalIP);
            getControllerData().addError("localAddressInfo", msg);
         }
      }

      String newRemoteIP = form.getPropertyValue("remoteAddressInfo");

      if (!newRemoteIP.equals(oldRemoteIP)) {
         if (isIpAddressAvailable(newRemoteIP, oldRemoteIP, oldLocalIP)) {
            // This compares against the map, which may already hold the new local address set
            // above, so an address that moved into the local slot is not released.
            if (oldRemoteIP != null && !oldRemoteIP.equals(config.get("AvctUnitModemSessionIp"))) {
               releaseIPAddress(oldRemoteIP);
            }

            //new remote ip
            config.put("AvctUnitModemSessionRemoteIp", newRemoteIP);
         } else {
            String msg = LocalizationHelper.getInstance().loadKeyFromNNMProperty(
                "error.dialup.validation.ipAddressAlreadyInUse");
            msg = MessageFormat.format(msg, newRemoteIP);
            getControllerData().addError("remoteAddressInfo", msg);
         }
      }

      saveDialConfiguration(entity, config);
   }

   /**
    * The address goes back to the service's pool through addIpAddress.
    */
   private void releaseIPAddress(String ipAddress)
   {
      try {
         getDialupService().addIpAddress(ipAddress);
      } catch (DSViewException ex) {
         throw new RuntimeException("error returning IP address to DSView", ex);
      }
   }

   /**
    * Either address may be passed as newRemoteIP. An address that this appliance already holds in
    * either slot counts as available without asking the service, so swapping or re-entering its
    * own addresses passes.
    */
   private boolean isIpAddressAvailable(String newRemoteIP, String oldRemoteIP, String oldLocalIP)
   {

      //an address already assigned to this appliance counts as available
      if (newRemoteIP.equals(oldRemoteIP) || newRemoteIP.equals(oldLocalIP)) {
         //don't treat this as an error
         return true;
      }

      //test whether the ip address is already in use
      try {
         return getDialupService().isIpAddressAvailable(newRemoteIP);
      } catch (DSViewException ex) {
         throw new RuntimeException("error returning IP address to DSView", ex);
      }

   }

   /**
    * The enable flag is put into the map before the checks, but an early return skips the save. If
    * any check fails, the stored flag stays as it was.
    */
   private void executeSaveOnDSViewDialupOtp(Map entity, FormData form)
   {
      Map config = loadDialConfiguration(entity);

      //otp enable
      String value = form.getPropertyValue("enableOTP");
      config.put("AvctUnitModemOtpEnable", Boolean.parseBoolean(value));

      // The checks and the username and auto-refresh fields apply only when enabling. Disabling
      // OTP keeps the stored username and auto-refresh values.
      if ("true".equals(value)) {
         //dialback check
         boolean dialBack = get(config, "AvctUnitModemDialbackEnable", false);

         // This reads the stored dialback flag, which is set on the main dial-up card.
         if (dialBack) {
            ControllerData cd = getControllerData();
            cd.addError("enableOTP",
                LocalizationHelper.getInstance()
                                  .loadKeyFromNNMProperty("error.dialup.validation.noOtpWithDialback"));
            return;
         }

         //ISDN check
         int modemType = get(config, "AvctUnitModemType", -1);

         // A missing modem type defaults to -1 and passes this ISDN check.
         if (modemType == 1) {
            ControllerData cd = getControllerData();
            cd.addError("enableOTP",
                LocalizationHelper.getInstance().loadKeyFromNNMProperty("error.dialup.validation.noOtpWithISDN"));
            return;
         }

         //OTP username
         value = form.getPropertyValue("otpUser");
         config.put("AvctUnitModemOtpUsername", value);

         //auto-refresh
         value = form.getPropertyValue("otpAutoRefresh");
         config.put("AvctUnitModemOtpAutoRefresh", Boolean.parseBoolean(value));
      }

      saveDialConfiguration(entity, config);
   }

   /**
    * Two fresh addresses are taken from the service. A null result means no address was obtained.
    * If either is null, the one that was obtained is returned to the pool so that it is not held,
    * and an error is attached to the failing field.
    */
   public void executeGenerateAddresses()
   {
      ControllerData cd = getControllerData();
      Map entity = cd.getControllerEntityMap();
      Map config = loadDialConfiguration(entity);

      //generate both addresses
      String newLocalIP = generateIPAddress();
      String newRemoteIP = generateIPAddress();

      if (newLocalIP == null) {
         //release remote IP if allocated
         if (newRemoteIP != null) {
            releaseIPAddress(newRemoteIP);
         }

         String msg = LocalizationHelper.getInstance().loadKeyFromNNMProperty(
             "error.dialup.validation.unableToGenerateAddress");
         cd.addError("localAddressInfo", msg);

         return;
      }

      if (newRemoteIP == null) {
         //release local IP
         if (newLocalIP != null) {
            releaseIPAddress(newLocalIP);
         }

         String msg = LocalizationHelper.getInstance().loadKeyFromNNMProperty(
             "error.dialup.validation.unableToGenerateAddress");
         cd.addError("remoteAddressInfo", msg);

         return;
      }

      //save both addresses
      //release old values
      String oldLocalIP = (String) config.get("AvctUnitModemSessionIp");
      String oldRemoteIP = (String) config.get("AvctUnitModemSessionRemoteIp");

      // The old pair is released only after both new addresses are secured, so a failed generation
      // leaves the existing addresses in place.
      if (oldLocalIP != null) {
         releaseIPAddress(oldLocalIP);
      }

      if (oldRemoteIP != null) {
         releaseIPAddress(oldRemoteIP);
      }

      //set new IP address values
      config.put("AvctUnitModemSessionIp", newLocalIP);
      config.put("AvctUnitModemSessionRemoteIp", newRemoteIP);
      saveDialConfiguration(entity, config);
   }

   /**
    * A null from the service is passed through unchanged. executeGenerateAddresses treats null as
    * a failure to obtain an address.
    */
   private String generateIPAddress()
   {
      try {
         String ip = getDialupService().getIpAddress();
         return ip;
      } catch (DSViewException ex) {
         throw new RuntimeException("error getting new IP address", ex);
      }
   }
}
