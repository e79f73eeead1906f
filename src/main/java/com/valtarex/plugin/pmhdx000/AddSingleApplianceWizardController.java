/*
 * Runs a multi-card wizard that adds one appliance, choosing the next card from the current deck
 * and card ids. On the direct-address path, checkConnection resolves the address, rejects
 * addresses already in the repository, pre-discovers the unit, compares plug-in version and model,
 * and checks the appliance clock. On the AIDP path, executeNextOnConfigureAppliance validates the
 * IP settings and discovers appliances, the user picks one by MAC address, and configureAppliance
 * pushes the IP settings to it. Two fields carry state between cards: listOfAppliances links
 * discovery to selection, and unitAddress links the connection check to clock synchronization.
 */
package com.valtarex.plugin.pmhdx000;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.RepositoryService;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.dsview.external.nmmapi.controller.WizardController;
import com.valtarex.plugin.common.AidpException;
import com.valtarex.plugin.common.AidpHelper;
import com.valtarex.plugin.common.DuplicateAddressException;
import com.valtarex.plugin.common.controller.StandardController;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationFactory;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationInterface;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.DiscoveryHelper;
import com.valtarex.plugin.common.utils.IPAddressUsable;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.Utils;
import com.valtarex.plugin.utils.parser.AvTransFacade;
import com.valtarex.protocols.aidp.AidpDiscoverInfo;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AddSingleApplianceWizardController extends WizardController
{
    private static Logger logger = LoggerUtil.getLogger();  
    /**
     * Resource keys for the four scope labels; their localized text fills the options of the
     * "scope" combo in populateConfigureAppliance.
     */
    private static final String SCOPE_LOCAL = "form.addUnit.configureAppliance.settings.scope.local";
    private static final String SCOPE_SITE = "form.addUnit.configureAppliance.settings.scope.site";
    private static final String SCOPE_ORGANIZATION = "form.addUnit.configureAppliance.settings.scope.organization";
    private static final String SCOPE_GLOBAL = "form.addUnit.configureAppliance.settings.scope.global";

    /**
     * Key under which DiscoveryHelper.preDiscovery is expected to leave the appliance's model in
     * infoMap, read back in checkConnection.
     */
    private static final String GSP_MODEL = "com.valtarex.gsp.model";

    /**
     * Version string returned by getPmhdPluginVersion and compared with the appliance's minimum
     * required plug-in version.
     */
    private static final String pluginVersion = "2.0.1";

    /**
     * AidpDiscoverInfo results of the last discovery, written by executeNextOnConfigureAppliance
     * and searched by executeNextOnSelectAppliance, so discovery must run before selection on the
     * same controller instance.
     */
    private List listOfAppliances = null;

    /**
     * Address typed on the ipAddress card, saved by checkConnection so that
     * executeNextOnClockCheckSynchronize, called on a later request, can reach the same unit.
     */
    private String unitAddress = null;

    public AddSingleApplianceWizardController() 
    {
        logger.info("AddSingleApplianceWizardController");
    }

    /**
     * Dispatches on deck id plus card id: the enroll deck's port card, and the discover deck's
     * ipAddress and configureAppliance cards, get custom setup, and every other card falls back to
     * the superclass.
     */
    public void populateCard()
    {
        ControllerData cd = getControllerData();

        if (logger.isLoggable(Level.FINE))
        {
            logger.log(Level.FINE, "populateCard " + cd.getCardId() + " - " + cd.getControlId());
        }

        if ("avctAddUnitEnrollExtension".equals(cd.getDeckId()) &&
            "portConfiguration".equals(cd.getCardId()))
        {
            populateSerialPortConfiguration();
        }
        else if ("avctAddUnitDiscoverExtension".equals(cd.getDeckId()) &&
                 "ipAddress".equals(cd.getCardId()))
        {
            String str = cd.getCardForm().getPropertyValue("addressMode");
            // Defaults the address mode to "on" only when empty, so a value the user already chose
            // survives re-display; "on" later routes executeNextOnIpAddress to the direct
            // connection check.
            if (str == null || str.length() == 0)
            {
                cd.getCardForm().setPropertyValue("addressMode", "on");
            }
        }
        else if ("avctAddUnitDiscoverExtension".equals(cd.getDeckId()) &&
                 "configureAppliance".equals(cd.getCardId()))
        {
            populateConfigureAppliance();
        }
        else
        {
            super.populateCard();
        }
    }

    /**
     * Fills the scope combo with localized labels keyed by the values the rest of the wizard reads
     * ("local", "site", "organization", "global"), then seeds scope, protocol and the IPv4 and
     * IPv6 address modes with defaults only where they are still empty.
     */
    private void populateConfigureAppliance()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        Map<String, String> map = new HashMap<String, String>();
        map.put("local", StandardController.getStringFromResources(SCOPE_LOCAL));
        map.put("site", StandardController.getStringFromResources(SCOPE_SITE));
        map.put("organization", StandardController.getStringFromResources(SCOPE_ORGANIZATION));
        map.put("global", StandardController.getStringFromResources(SCOPE_GLOBAL));
        // putAll adds to the existing options map rather than replacing it; the keys are fixed, so
        // repeated population overwrites the same four entries instead of adding more.
        fd.getPropertyOptionsMap("scope").putAll(map);

        if (fd.getPropertyValue("scope") == null ||
            fd.getPropertyValue("scope").length() == 0)
        {
            fd.setPropertyValue("scope", "local");
        }

        String str = fd.getPropertyValue("protocol");
        if (str == null || str.length() == 0)
        {
            fd.setPropertyValue("protocol", "ipv4");
        }

        str = fd.getPropertyValue("mode4");
        if (str == null || str.length() == 0)
        {
            fd.setPropertyValue("mode4", "dynamic4");
        }

        str = fd.getPropertyValue("mode6");
        if (str == null || str.length() == 0)
        {
            fd.setPropertyValue("mode6", "dynamic6");
        }
    }


    /**
     * With address mode "on", a failed default validation leaves the card in place with its
     * errors; otherwise the user gave no address and the wizard jumps to the configuration card
     * for discovery.
     */
    public void executeNextOnIpAddress()
    {
        ControllerData cd = getControllerData();
        if (logger.isLoggable(Level.FINE))
        {
            logger.log(Level.FINE, "execute " + cd.getCardId() + " - " + cd.getControlId());
        }

        String addressMode = cd.getCardForm().getPropertyValue("addressMode");
        if ("on".equals(addressMode))
        {
            cd.performDefaultCardValidation();
            if (cd.getErrorCount() > 0)
            {
                return;
            }

            checkConnection(cd);
        }
        else
        {
            cd.setCardId("configureAppliance"); // aidp
        }
    }

    /**
     * Maps the MAC chosen on the selectAppliance card back to its discovery record and hands that
     * record to configureAppliance, which decides the next card.
     */
    public void executeNextOnSelectAppliance()
    {
        ControllerData cd = getControllerData();

        String macAddress = cd.getCardForm().getPropertyValue("macAddressList");
        // An empty selection is only logged; no card id is set and no transition runs.
        if (macAddress.length() == 0)
        {
            logger.log(Level.SEVERE, "No MAC address selected in AIDP wizard.");
            return;
        }

        Iterator i = listOfAppliances.iterator();
        while (i.hasNext())
        {
            AidpDiscoverInfo di = (AidpDiscoverInfo) i.next();
            if (macAddress.equals(di.getMacAddress().getString()))
            {
                configureAppliance(di);
                return;
            }
        }

        // Reached only when the submitted MAC matches none of the entries discovered earlier,
        // since the options offered were built from this same list.
        throw new IllegalStateException("the selected address " + macAddress +
                                        " was not found in the list of options");
    }


    /**
     * Validates the IP settings for the chosen protocol, collects every field error before
     * returning, and only then probes and discovers, so the user sees all problems at once.
     */
    public void executeNextOnConfigureAppliance()
    {
        ControllerData cd = getControllerData();
        String modelType = (String) cd.getAuxDataMap().get("AvctUnitType");

        AidpHelper.Mode mode;
        String applianceAddress;
        String searchAddress;
        String mask;

        FormData form = cd.getCardForm();
        String protocol = form.getPropertyValue("protocol");

        // Any protocol other than "ipv4" takes the IPv6 branch.
        if (protocol.equals("ipv4"))
        {
            String modeStr = form.getPropertyValue("mode4");
            mode = modeStr.equals("static4") ? AidpHelper.Mode.STATIC : AidpHelper.Mode.DYNAMIC;
            // For IPv4 the entered address is both the address to assign and the address discovery
            // searches; address and mask are checked in either mode, the gateway only in static
            // mode and only when filled in.
            applianceAddress = searchAddress = form.getPropertyValue("AvctAddress");
            mask = form.getPropertyValue("AvctSubnetMask");

            if (applianceAddress == null || applianceAddress.length() == 0 ||
                !IPAddressUsable.isIPAddressUsable(applianceAddress, false))
            {
                 cd.addError("AvctAddress", StandardController.getStringFromResources("form.addUnit.configureAppliance.settings.ipAddress.error"));
            }

            if (mask == null || mask.length() == 0 ||
                !IPAddressUsable.isIPAddressUsable(mask, false))
            {
                 cd.addError("AvctSubnetMask", StandardController.getStringFromResources("form.addUnit.configureAppliance.settings.mask4.error"));
            }

            String gw = form.getPropertyValue("AvctGateway");
            if (mode == AidpHelper.Mode.STATIC)
            {
                if (null != gw && gw.length() > 0 &&
                    !IPAddressUsable.isIPAddressUsable(gw, false))
                {
                    cd.addError("AvctGateway", StandardController.getStringFromResources("form.addUnit.configureAppliance.settings.gateway.error"));
                }
            }
        }
        else
        {
            String modeStr = form.getPropertyValue("mode6");
            mode = modeStr.equals("static6") ? AidpHelper.Mode.STATIC : AidpHelper.Mode.DYNAMIC;
            applianceAddress = form.getPropertyValue("AvctAddress6");
            // For IPv6 discovery searches the AIDP multicast address derived from the chosen
            // scope, and no mask is passed to discover.
            searchAddress = AidpHelper.getAIDPMulticastAddress(form.getPropertyValue("scope"));
            mask = null;

            String prefix = form.getPropertyValue("AvctPrefixLength6");
            // In dynamic IPv6 mode none of the address, prefix or gateway fields are validated.
            if (mode == AidpHelper.Mode.STATIC)
            {
                if (applianceAddress == null || applianceAddress.length() == 0 ||
                    !IPAddressUsable.isIPv6AddressUsable(applianceAddress))
                {
                     cd.addError("AvctAddress6", StandardController.getStringFromResources("form.addUnit.configureAppliance.settings.ipAddress.error"));
                }

                // -1 stands for an unparseable prefix, so a non-numeric entry falls outside 1..128
                // and gets the same error as an out-of-range number; for example "64" passes,
                // while "0", "129" or "abc" fail.
                int prefixNum = -1;
                try
                {
                    prefixNum = Integer.parseInt(prefix);
                }
                catch (NumberFormatException ex)
                {
                    // handled below
                }

                if (prefixNum < 1 || prefixNum > 128)
                {
                    cd.addError("AvctPrefixLength6",
                                StandardController.getStringFromResources("form.addUnit.configureAppliance.settings.prefix6.error"));
                }

                String gw = form.getPropertyValue("AvctGateway6");
                if (null != gw && gw.length() > 0)
                {
                    if (!IPAddressUsable.isIPv6AddressUsable(gw))
                    {
                        cd.addError("AvctGateway6",
                                    StandardController.getStringFromResources("form.addUnit.configureAppliance.settings.gateway.error"));
                    }
                    else if (!IPAddressUsable.isLinkLocal(gw))
                    {
                        // the IPv6 gateway must be a link-local address
                        cd.addError("AvctGateway6",
                                    StandardController.getStringFromResources("form.addUnit.configureAppliance.settings.gateway.linklocal.error"));
                    }
                }
            }
        }


        if (cd.getErrorCount() != 0)
        {
            return;
        }


        // A static address that already answers is treated as taken, and the wizard shows
        // addressAlreadyInUse instead of discovering.
        if (mode == AidpHelper.Mode.STATIC)
        {
            if (AidpHelper.isIpAlive(applianceAddress, 1, "(This is OK. Just making sure this IP is not already in use.)"))
            {
                cd.setCardId("addressAlreadyInUse");
                return;
            }
        }

        logger.info("executeNextOnConfigureAppliance");

        try
        {
            // The result replaces any earlier list, and executeNextOnSelectAppliance later
            // searches it.
            listOfAppliances = AidpHelper.discover(searchAddress, mask, modelType);
        }
        catch (AidpException ex)
        {
            logger.log(Level.SEVERE, "AIDP discover error", ex);
            cd.setCardId("aidpError");
            return;
        }

        if (listOfAppliances.size() == 0)
        {
            cd.setCardId("noApplianceFound");
        }
        else
        {
            // Options map MAC to the same MAC as label, so two results with the same MAC collapse
            // into one entry.
            Map options = new HashMap();
            Iterator i = listOfAppliances.iterator();
            while (i.hasNext())
            {
                AidpDiscoverInfo di = (AidpDiscoverInfo) i.next();
                options.put(di.getMacAddress().getString(), di.getMacAddress().getString());
            }

            // Clearing first drops options from an earlier discovery run that might no longer
            // exist.
            cd.getDeckForm().getPropertyOptionsMap("macAddressList").clear();
            cd.getDeckForm().getPropertyOptionsMap("macAddressList").putAll(options);
            cd.setCardId("selectAppliance");
        }
    }


    /**
     * Chains the checks for a directly entered address; each failure sets an error card and
     * returns, and only when all pass does performDefaultCardTransition run.
     */
    private void checkConnection(ControllerData cd)
    {
        ApplianceCommunicationInterface ac = ApplianceCommunicationFactory.getInstance();

        Map unitMap = new HashMap();
        unitMap.put("AvctClassification", "avctUnit");
        String address = cd.getCardForm().getPropertyValue("AvctAddress");
        // Stored for executeNextOnClockCheckSynchronize, which rebuilds its own unit map from this
        // field.
        unitAddress = address;
        unitMap.put("AvctAddress", address);

        String realAddress;

        try
        {
            // Any exception while resolving the address sends the user to dsviewError rather than
            // continuing with an unknown address.
            realAddress = ac.getRemoteIPAddress(unitMap);
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "error checking ip address", ex);
            cd.setCardId("dsviewError");
            return;
        }
        try
        {
            // Both the typed address and the resolved one are checked against the repository; a
            // query failure and a real duplicate lead to different cards.
            checkExistingAddress(address, realAddress);
        }
        catch (DSViewException ex)
        {
            logger.log(Level.SEVERE, "this ip address is already in use", ex);
            cd.setCardId("dsviewError");
            return;
        }
        catch (DuplicateAddressException ex)
        {
            logger.log(Level.SEVERE, "this ip address is already in use", ex);
            cd.setCardId("duplicateAddress");
            return;
        }

        DiscoveryHelper dh = new DiscoveryHelper();
        // Drops the first four characters of the unit type; the remainder is used both as the
        // model filter for pre-discovery and as the expected value in the model comparison below.
        String modelType = ((String) cd.getAuxDataMap().get("AvctUnitType")).substring(4);
        // The same map is reused with a new classification, so the later exchangeDocument calls
        // carry the configured-discovery classification along with the address.
        unitMap.put("AvctClassification", "avctConfiguredDiscovery");
        Map infoMap = new HashMap();
        // The handshake error is checked only when preDiscovery returns true; a false result
        // continues to the version request.
        if (dh.preDiscovery(unitMap, new String[]{modelType}, infoMap))
        {
            if (dh.isApplianceHandShakeError())
            {
                cd.setCardId("errorMessage");
                return;
            }
        }

        String version = null;
        try
        {
            AvTransFacade avtf = AvTransFacade.getInstance();
            Map rspMap = avtf.exchangeDocument(unitMap, "dsview.addUnit", "get", 60000);

            version = (String) rspMap.get("minPluginRequired");
        }
        catch (Throwable ex)
        {
            logger.log(Level.SEVERE, "error checking PMHD plug-in version: " + ex.getMessage());


            cd.setCardId("errorMessage");
            return;
        }

        if (null != version)
        {
            // Any non-null result of the comparison sends the user to versionWarning before model
            // or clock are checked.
            if (Utils.comparePluginVersion(getPmhdPluginVersion(), version) != null)
            {
                cd.setCardId("versionWarning");
                return;
            }

            String appModel = (String) infoMap.get(GSP_MODEL);
            // The model from pre-discovery must equal the stripped unit type exactly.
            if (!appModel.equals(modelType))
            {
                logger.log(Level.SEVERE, "selected wrong model");

                cd.setCardId("errorMessage");
                cd.addError(null, "Wrong model. (" + modelType + " != " + appModel + ")");

                return;
            }

            // check PMHD's date and time, giving the user the option to synchronize
            try
            {
              // On false the clock card has already been chosen and filled in, so this only stops
              // the transition.
              if (!applianceClockIsSynchronized(unitMap))
              {
                return;
              }
            }
            // oops, unable to check appliance date and time
            catch (DSViewException dsve)
            {
              logger.log(Level.SEVERE, "DSViewException while checking PMHD date and time: " + dsve.getMessage());
              cd.addError(null, "Wrong date: " + dsve.getMessage());
              cd.setCardId("errorMessage");
              return;
            }

            cd.performDefaultCardTransition();
        }
        else
        {
            logger.log(Level.SEVERE, "minimum required plug-in version is empty");
            cd.addError(null, "No minimum required plug-in version is found.");
            cd.setCardId("errorMessage");
        }
    }


    /**
     * Seeds the map with the fixed authentication keys and null labels, then replaces each value
     * with the resource text under "auth." plus the key.
     */
    private void fillAuthenticationTypeCombo(Map authOptions)
    {
        authOptions.put("none", null);
        authOptions.put("dsviewdownlocal", null);
        authOptions.put("dsview", null);
        authOptions.put("dsviewlocal", null);
        authOptions.put("kerberosdownlocal", null);
        authOptions.put("kerberos", null);
        authOptions.put("kerberoslocal", null);
        authOptions.put("ldapdownlocal", null);
        authOptions.put("ldapdownlocal-radius", null);
        authOptions.put("ldap", null);
        authOptions.put("ldaplocal", null);
        authOptions.put("local", null);
        authOptions.put("localradius", null);
        authOptions.put("localtacplus", null);
        authOptions.put("localnis", null);
        authOptions.put("otp", null);
        authOptions.put("otplocal", null);
        authOptions.put("radiusdownlocal", null);
        authOptions.put("radius", null);
        authOptions.put("radiuslocal", null);
        authOptions.put("tacplusdownlocal", null);
        authOptions.put("tacplus", null);
        authOptions.put("tacpluslocal", null);
        authOptions.put("nis", null);
        authOptions.put("nislocal", null);
        authOptions.put("nisdownlocal", null);

        Iterator it = authOptions.keySet().iterator();
        while (it.hasNext())
        {
            String key = (String) it.next();
            String comboUiString = StandardController.getStringFromResources("auth." + key);

            logger.info("putting {" + key + "," + comboUiString + "} in combo");

            // Replacing the value of a key already present is not a structural change to a
            // HashMap, so the iteration in progress continues without
            // ConcurrentModificationException.
            authOptions.put(key, comboUiString);
        }
    }


    /**
     * Unlike the configuration card's defaults, these values are set every time the card is
     * populated, so returning to the card resets ports, authentication and the auth type
     * selection.
     */
    private void populateSerialPortConfiguration()
    {
    ControllerData cd = getControllerData();
    FormData fd = cd.getCardForm();
    Map authOptions = new HashMap();
    logger.info("populateSerialPortConfiguration");

        fd.setPropertyValue("enableAllPorts", "on");
        fd.setPropertyValue("portAuthentication", "on");

    fillAuthenticationTypeCombo(authOptions);

        fd.getPropertyOptionsMap("authtype").putAll(authOptions);

    fd.setPropertyValue("authtype", "dsviewlocal");
    }


  /* Checks PMHD's date and time against system date and time.
   *
   *    - Returns true if the clock is synchronized.
   *
   *    - Returns false if the card has been set to display the date and time dialog.
   *
   * @throws DSViewException If the GET request to the appliance failed
   */
    private boolean applianceClockIsSynchronized(Map unitMap)
            throws DSViewException
    {
      // The appliance passes when its clock is strictly inside the window from 30 seconds behind
      // to 60 seconds ahead of the server; with a server value of 1000, 971 and 1059 pass, while
      // 970 and 1060 fail.
      ControllerData cd = getControllerData();

      // get server's date and time
      SimpleDateFormat unixDateFormat = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy");
      Date serverDate = new Date();
      long serverSecondsSinceEpoch = serverDate.getTime() / 1000;
      String serverTime = unixDateFormat.format(serverDate);

      // get PMHD's date and time
      AvTransFacade avtf = AvTransFacade.getInstance();
      Map rspMap = avtf.exchangeDocument(unitMap, "dsview.clockCheck", "get", 60000);
      String applianceSecondsSinceEpochText = (String) rspMap.get("secondsSinceEpoch");
      // Only the whole-second part is kept, so a reply of "1234.75" becomes 1234.
      String[] applianceSecondsArray = applianceSecondsSinceEpochText.split("\\.", 2);
      long applianceSecondsSinceEpoch = Integer.parseInt(applianceSecondsArray[0]);

      // tolerance bounds when comparing appliance time and server time
      long secondsSinceEpochPastLowerBound = serverSecondsSinceEpoch - 30L;
      long secondsSinceEpochBeforeUpperBound = serverSecondsSinceEpoch + 60L;

      // determine if appliance's clock is synchronized
      if ((applianceSecondsSinceEpoch > secondsSinceEpochPastLowerBound) &&
          (applianceSecondsSinceEpoch < secondsSinceEpochBeforeUpperBound))
      {
        return true;
      }

      // get appliance's ability to have its clock synchronized by DSView
      boolean canPushTimeToAppliance = Boolean.parseBoolean((String) rspMap.get("canPushTimeToAppliance"));
      cd.setCardId(canPushTimeToAppliance ? "clockCheckSynchronize" : "clockCheckError");

      // get appliance's date and time
      String dateReportedByAppliance = (String) rspMap.get("date");
      // The appliance time is reformatted in the server's pattern, and the appliance's own date
      // text is appended in parentheses when the two strings differ, so both readings appear on
      // the card.
      String applianceTime = unixDateFormat.format(new Date(applianceSecondsSinceEpoch * 1000L));
      if (!applianceTime.equals(dateReportedByAppliance))
      {
        applianceTime = applianceTime + " (" + dateReportedByAppliance + ")";
      }

      // fill in form fields with date and time values
      FormData fd = cd.getCardForm();
      fd.setPropertyValue("serverTime", serverTime);
      fd.setPropertyValue("applianceTime", applianceTime);

      return false;
    }


  /* Synchronize PMHD's clock with DSView's date and time by sending seconds since epoch
   * with a six-digit fractional part.
   */
    private void synchronizeClock(Map unitMap)
            throws DSViewException
    {
      AvTransFacade avtf = AvTransFacade.getInstance();

      // get DSView's date and time
      long millisecondsSinceEpoch = new Date().getTime();
      // The fraction is milliseconds times 1000, padded to six digits; 1234005 ms gives 1234
      // seconds and 5000, so the string is "1234.005000".
      String secondsSinceEpoch = Long.toString(millisecondsSinceEpoch / 1000L) + '.' +
                                 (new DecimalFormat("000000")).format(1000L * (millisecondsSinceEpoch % 1000L));

      // push DSView's date and time to PMHD
      Map mapToSend = new HashMap();
      mapToSend.put("secondsSinceEpoch", secondsSinceEpoch);
      avtf.exchangeDocument(unitMap, "dsview.clockCheck", "save", mapToSend, 60000);
    }


    // Handler for the synchronize button on the clock check synchronize card. This callback function does these actions:
    //
    //   - sets up the unit map for the PMHD,
    //   - calls the synchronizeClock function, which pushes the date and time to PMHD, and
    //   - performs the default transition if the synchronization succeeded
    //     or sets the card to display an error message if it failed.
    //
    public void executeNextOnClockCheckSynchronize()
    {
      ControllerData cd = getControllerData();

      // set up unit map for the PMHD
      Map unitMap = new HashMap();
      unitMap.put("AvctClassification", "avctUnit");
      unitMap.put("AvctAddress", unitAddress);
      // Unlike the map built in checkConnection, this one carries the "avctUnit" classification
      // and an AvctOid of 0.
      unitMap.put("AvctOid", new Long(0L));

      // synchronize PMHD's date and time with DSView's date and time
      try
      {
        synchronizeClock(unitMap);
        cd.performDefaultCardTransition();
      }
      // oops, unable to synchronize appliance date and time
      catch (DSViewException dsve)
      {
        logger.log(Level.SEVERE, "DSViewException while synchronizing PMHD date and time: " + dsve.getMessage());
        cd.addError(null, "Wrong date: " + dsve.getMessage());
        cd.setCardId("errorMessage");
      }
    }


    /**
     * After default validation passes, an empty authtype on the deck form sends the user to
     * errorMessage instead of the next card.
     */
    public void executeNextOnPortConfiguration()
    {
        ControllerData cd = getControllerData();
        if (logger.isLoggable(Level.FINE))
        {
            logger.log(Level.FINE, "execute " + cd.getCardId() + " - " + cd.getControlId());
        }

        cd.performDefaultCardValidation();
        if (cd.getErrorCount() == 0)
        {
            String val = cd.getDeckForm().getPropertyValue("authtype");
            if (val == null || val.length() == 0)
            {
                cd.setCardId("errorMessage");
            }
            else
            {
                cd.performDefaultCardTransition();
            }
        }
    }


    /**
     * Returns the pluginVersion constant; checkConnection compares it with the appliance's minimum
     * required version.
     */
    public String getPmhdPluginVersion()
    {
        final String dsPluginVersion = pluginVersion;
        return dsPluginVersion;
    }


    private void checkExistingAddress(String address, String ipAddress)
        throws DSViewException, DuplicateAddressException
    {
        boolean isName = !address.equals(ipAddress);
        RepositoryService rs =
            DSViewHelper.getInstance().getDSViewInterface().getRepositoryService();

        if (isName)
        {
            checkExistingAddress(rs, address);
        }

        checkExistingAddress(rs, ipAddress);
    }


    /**
     * Queries units whose AvctAddress equals the given value and throws DuplicateAddressException
     * if any match; a repository failure surfaces as DSViewException.
     */
    private void checkExistingAddress(RepositoryService rs, String ipAddress)
        throws DSViewException, DuplicateAddressException
    {
        Map filterMap = new HashMap();
        filterMap.put("AvctAddress", ipAddress);

        Map queryMap = new HashMap();
        queryMap.put("AvctClassification", "avctQueryFilter");
        queryMap.put("AvctQueryClassification", "avctUnit");
        queryMap.put("AvctQueryAttributes", filterMap);


        List list = rs.getElements(queryMap);

        if (list.size() != 0)
        {
            throw new DuplicateAddressException(ipAddress);
        }
    }


    /**
     * Reads the settings from the deck form, sends a test request to the selected appliance, then
     * a set request, and chooses the next card by which step fails.
     */
    private void configureAppliance(AidpDiscoverInfo di)
    {
        AidpHelper.Mode mode;
        ControllerData cd = getControllerData();
        FormData form = cd.getDeckForm();
        String protocol = form.getPropertyValue("protocol");

        String ipAddress;
        String mask;
        String gateway;
        String searchAddress;

        if (protocol.equals("ipv4"))
        {
            String modeStr = form.getPropertyValue("mode4");
            mode = modeStr.equals("static4") ? AidpHelper.Mode.STATIC : AidpHelper.Mode.DYNAMIC;
            // IPv4 requests pass a null search address, while IPv6 requests go to the scope's
            // multicast address.
            searchAddress = null;
            ipAddress = form.getPropertyValue("AvctAddress");
            mask = form.getPropertyValue("AvctSubnetMask");
            gateway = form.getPropertyValue("AvctGateway");
        }
        else
        {
            String modeStr = form.getPropertyValue("mode6");
            mode = modeStr.equals("static6") ? AidpHelper.Mode.STATIC : AidpHelper.Mode.DYNAMIC;
            searchAddress = AidpHelper.getAIDPMulticastAddress(form.getPropertyValue("scope"));
            ipAddress = form.getPropertyValue("AvctAddress6");
            // For IPv6 the prefix length is passed in the mask position.
            mask = form.getPropertyValue("AvctPrefixLength6");
            gateway = form.getPropertyValue("AvctGateway6");
        }

        try
        {
        // A failed test request ends on aidpError before any settings are sent.
        AidpHelper.testIpConfiguration(searchAddress, di.getModel(), di.getMacAddress().getString(), ipAddress, mask, gateway, mode);
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "error in test ip configuration request", ex);
            cd.setCardId("aidpError");
            return;
        }

        try
        {
            String newIpAddress = AidpHelper.setIpConfiguration(searchAddress, di.getModel(), di.getMacAddress().getString(), ipAddress, mask, gateway, mode);
            if (mode == AidpHelper.Mode.DYNAMIC)
            {
                // In dynamic mode the address returned by the set request replaces the entered
                // one, and a null result ends on dhcpError.
                ipAddress = newIpAddress; // the DHCP assigned IP address
                if (newIpAddress == null)
                {
                    logger.log(Level.SEVERE, "unable to find the IP address assigned by DHCP - MAC = " + di.getMacAddress().getString());
                    cd.setCardId("dhcpError");
                    return;
                }
            }

            cd.performDefaultCardTransition();
        }
        catch (AidpException ex)
        {
            logger.log(Level.SEVERE, "error in set ip configuration request", ex);
            cd.setCardId("aidpError");
            return;
        }

        // for IPv6 or DHCP, copy the address into the field the rest of the wizard uses
        if (protocol.equals("ipv6") || mode == AidpHelper.Mode.DYNAMIC)
        {
            // The copy runs after the transition call and only when no AIDP error returned early.
            form.setPropertyValue("AvctAddress", ipAddress);
        }
    }
}
