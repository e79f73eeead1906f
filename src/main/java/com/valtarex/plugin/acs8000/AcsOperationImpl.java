/*
 * Answers a management host's questions about which operations a managed appliance, its PDUs and
 * their outlets support, and carries out those operations. The constructor fills the
 * operation-name sets and two model tables. Support is decided in two ways. isOperationSupported
 * checks one global union of names. isOperationSupportedByElement checks the entity's AvctCategory
 * and, for PDUs and outlets, looks up its AvctType model in pduOperations or outletOperations.
 * performOperationWithStatus handles certificate key-size change and PDU template apply itself.
 * For any other operation it rechecks support and then calls performOperation, which sends
 * appliance requests through AvTransFacade or passes power operations to PowerDataHelper.
 */
package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.OperationInterface;
import com.valtarex.dsview.external.nmmapi.RepositoryService;
import com.valtarex.dsview.external.nmmapi.UtilityService;
import com.valtarex.plugin.common.PowerDataHelper;
import com.valtarex.plugin.common.controller.StandardController;
import com.valtarex.plugin.common.utils.CertUtil;
import com.valtarex.plugin.common.utils.DSViewHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.Utils;
import com.valtarex.plugin.utils.parser.AvTransFacade;
import com.valtarex.plugin.utils.parser.Text;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

/**
 * All lookup tables are per-instance fields, so each instance builds its own copies in the
 * constructor and keeps them for its lifetime.
 */
public class AcsOperationImpl implements OperationInterface
{
	private static Logger logger = LoggerUtil.getLogger();
	private AcsAddOn m_acsAddOn;

    /**
     * Java runs the field initializers at the bottom of the class before this body, so every set
     * and map below already exists when the add calls run. The order of add calls inside each set
     * does not matter because the sets are hash sets.
     */
    public AcsOperationImpl(AcsAddOn addOn)
    {
        m_acsAddOn = addOn;
        
        // These are the operations granted to entities whose AvctCategory contains
        // avctCategoryAppliance. Only the two secure toggles need extra version checks before they
        // are granted.
        applianceOperations.add("avctReboot");
        applianceOperations.add("avctDelete");
        applianceOperations.add("avctResync");
        applianceOperations.add("avctCertificateKeySizeChange");
        applianceOperations.add("avctEnableFIPS140");
        applianceOperations.add("avctDisableFIPS140");
        applianceOperations.add("pduApplyTemplateOperation");        
        applianceOperations.add("avctSecureEnable");
        applianceOperations.add("avctSecureDisable");
        applianceOperations.add("syncIPChangeTokenOperation");
        applianceOperations.add("clearIPChangeTokenOperation");
        
        // An appliance-category entity asking for a monitoring name gets false, because the name
        // is in neither applianceOperations nor powerOperations. PDUs and outlets can still be
        // granted monitoring through the model tables.
        monitorOperations.add("avctDataMonitoring");
        monitorOperations.add("avctEnvironmentalMonitoring");
        monitorOperations.add("avctPowerMonitoring");
        
        outletMonitorOperations.add("avctDataMonitoring");
        outletMonitorOperations.add("avctPowerMonitoring");
        
        // Membership here does two things. It routes performOperation to PowerDataHelper, and it
        // makes isOperationSupportedByElement demand outlet ports on PDUs and grant the operation
        // outright on appliances.
        powerOperations.add("avctPowerOn");
        powerOperations.add("avctPowerOff");
        powerOperations.add("avctPowerCycle");
        powerOperations.add("avctPowerLock");
        powerOperations.add("avctPowerUnlock");
        powerOperations.add("avctPowerControl");
        
        thirdparty_powerOperations.add("avctPowerOn");
        thirdparty_powerOperations.add("avctPowerOff");
        thirdparty_powerOperations.add("avctPowerCycle");
        thirdparty_powerOperations.add("avctPowerControl");
        
        // The global union covers the appliance, monitor and power sets only, and
        // isOperationSupported checks nothing else.
        supportedOperations.addAll(applianceOperations);
        supportedOperations.addAll(monitorOperations);
        supportedOperations.addAll(powerOperations);

        // Cyclades PDUs get the full power set, including lock and unlock, plus the three
        // monitoring names and template apply.
        cyclades_pdu.add("avctPowerOn");
        cyclades_pdu.add("avctPowerOff");
        cyclades_pdu.add("avctPowerCycle");
        cyclades_pdu.add("avctPowerLock");
        cyclades_pdu.add("avctPowerUnlock");
        cyclades_pdu.add("avctPowerControl");

        cyclades_pdu.add("avctDataMonitoring");
        cyclades_pdu.add("avctEnvironmentalMonitoring");
        cyclades_pdu.add("avctPowerMonitoring");
        cyclades_pdu.add("pduApplyTemplateOperation");
    
        // Cyclades outlets get power control only, with no monitoring names.
        cyclades_outlet.add("avctPowerOn");
        cyclades_outlet.add("avctPowerOff");
        cyclades_outlet.add("avctPowerCycle");
        cyclades_outlet.add("avctPowerLock");
        cyclades_outlet.add("avctPowerUnlock");
        cyclades_outlet.add("avctPowerControl");

        // ServerTech PDUs get no lock, unlock or template apply, so a template request against
        // this model fails the model lookup.
        servertech_pdu.add("avctPowerOn");
        servertech_pdu.add("avctPowerOff");
        servertech_pdu.add("avctPowerCycle");
        servertech_pdu.add("avctPowerControl");

        servertech_pdu.add("avctDataMonitoring");
        servertech_pdu.add("avctEnvironmentalMonitoring");
        servertech_pdu.add("avctPowerMonitoring");
        
        servertech_outlet.add("avctPowerOn");
        servertech_outlet.add("avctPowerOff");
        servertech_outlet.add("avctPowerCycle");
        servertech_outlet.add("avctPowerControl");

        // Raritan PDUs have the same power subset as ServerTech but also accept template apply.
        raritan_pdu.add("avctPowerOn");
        raritan_pdu.add("avctPowerOff");
        raritan_pdu.add("avctPowerCycle");
        raritan_pdu.add("avctPowerControl");

        raritan_pdu.add("avctDataMonitoring");
        raritan_pdu.add("avctEnvironmentalMonitoring");
        raritan_pdu.add("avctPowerMonitoring");
        raritan_pdu.add("pduApplyTemplateOperation");

        raritan_outlet.add("avctPowerOn");
        raritan_outlet.add("avctPowerOff");
        raritan_outlet.add("avctPowerCycle");
        raritan_outlet.add("avctPowerControl");

        // Eaton PDU and outlet sets have the same contents as the Raritan ones.
        eaton_pdu.add("avctPowerOn");
        eaton_pdu.add("avctPowerOff");
        eaton_pdu.add("avctPowerCycle");
        eaton_pdu.add("avctPowerControl");

        eaton_pdu.add("avctDataMonitoring");
        eaton_pdu.add("avctEnvironmentalMonitoring");
        eaton_pdu.add("avctPowerMonitoring");
        eaton_pdu.add("pduApplyTemplateOperation");
        
        eaton_outlet.add("avctPowerOn");
        eaton_outlet.add("avctPowerOff");
        eaton_outlet.add("avctPowerCycle");
        eaton_outlet.add("avctPowerControl");

        // APC PDU and outlet sets have the same contents as the Raritan ones.
        apc_pdu.add("avctPowerOn");
        apc_pdu.add("avctPowerOff");
        apc_pdu.add("avctPowerCycle");
        apc_pdu.add("avctPowerControl");

        apc_pdu.add("avctDataMonitoring");
        apc_pdu.add("avctEnvironmentalMonitoring");
        apc_pdu.add("avctPowerMonitoring");
        apc_pdu.add("pduApplyTemplateOperation");
        
        apc_outlet.add("avctPowerOn");
        apc_outlet.add("avctPowerOff");
        apc_outlet.add("avctPowerCycle");
        apc_outlet.add("avctPowerControl");

        // SPC PDU and outlet sets have the same contents as the Raritan ones. Four model names
        // share them below.
        spc_pdu.add("avctPowerOn");
        spc_pdu.add("avctPowerOff");
        spc_pdu.add("avctPowerCycle");
        spc_pdu.add("avctPowerControl");

        spc_pdu.add("avctDataMonitoring");
        spc_pdu.add("avctEnvironmentalMonitoring");
        spc_pdu.add("avctPowerMonitoring");
        spc_pdu.add("pduApplyTemplateOperation");
        
        spc_outlet.add("avctPowerOn");
        spc_outlet.add("avctPowerOff");
        spc_outlet.add("avctPowerCycle");
        spc_outlet.add("avctPowerControl");

        // PM1000 and PM2000 PDU sets hold monitoring and template apply but no power-control
        // names.
        pm1000_pdu.add("avctDataMonitoring");
        pm1000_pdu.add("avctEnvironmentalMonitoring");
        pm1000_pdu.add("avctPowerMonitoring");

        // PM1000 and PM2000 outlet sets hold only the three monitoring names.
        pm1000_outlet.add("avctDataMonitoring");
        pm1000_outlet.add("avctEnvironmentalMonitoring");
        pm1000_outlet.add("avctPowerMonitoring");
        pm1000_pdu.add("pduApplyTemplateOperation");

        pm2000_pdu.add("avctDataMonitoring");
        pm2000_pdu.add("avctEnvironmentalMonitoring");
        pm2000_pdu.add("avctPowerMonitoring");

        pm2000_outlet.add("avctDataMonitoring");
        pm2000_outlet.add("avctEnvironmentalMonitoring");
        pm2000_outlet.add("avctPowerMonitoring");
        pm2000_pdu.add("pduApplyTemplateOperation");

        // PM3000 is the only PM family whose PDU and outlet sets both hold power control, lock and
        // unlock, and monitoring.
        pm3000_pdu.add("avctPowerOn");
        pm3000_pdu.add("avctPowerOff");
        pm3000_pdu.add("avctPowerCycle");
        pm3000_pdu.add("avctPowerLock");
        pm3000_pdu.add("avctPowerUnlock");
        pm3000_pdu.add("avctPowerControl");

        pm3000_pdu.add("avctDataMonitoring");
        pm3000_pdu.add("avctEnvironmentalMonitoring");
        pm3000_pdu.add("avctPowerMonitoring");
        pm3000_pdu.add("pduApplyTemplateOperation");
        
        pm3000_outlet.add("avctPowerOn");
        pm3000_outlet.add("avctPowerOff");
        pm3000_outlet.add("avctPowerCycle");
        pm3000_outlet.add("avctPowerLock");
        pm3000_outlet.add("avctPowerUnlock");
        pm3000_outlet.add("avctPowerControl");

        pm3000_outlet.add("avctDataMonitoring");
        pm3000_outlet.add("avctEnvironmentalMonitoring");
        pm3000_outlet.add("avctPowerMonitoring");
 
        
        // The ENP sets serve both the Liebert and ENP model names. They include lock and unlock
        // but not template apply.
        enp_pdu.add("avctPowerOn");
        enp_pdu.add("avctPowerOff");
        enp_pdu.add("avctPowerCycle");
        enp_pdu.add("avctPowerLock");
        enp_pdu.add("avctPowerUnlock");
        enp_pdu.add("avctPowerControl");
        
        enp_pdu.add("avctDataMonitoring");
        enp_pdu.add("avctEnvironmentalMonitoring");
        enp_pdu.add("avctPowerMonitoring");
        
        enp_outlet.add("avctPowerOn");
        enp_outlet.add("avctPowerOff");
        enp_outlet.add("avctPowerCycle");
        enp_outlet.add("avctPowerLock");
        enp_outlet.add("avctPowerUnlock");
        enp_outlet.add("avctPowerControl");
        
        enp_outlet.add("avctDataMonitoring");
        enp_outlet.add("avctEnvironmentalMonitoring");
        enp_outlet.add("avctPowerMonitoring");

        // Geist PDU and outlet sets have the same contents as the ENP ones. No model in
        // pduOperations maps a Geist PDU to template apply.
        geist_pdu.add("avctPowerOn");
        geist_pdu.add("avctPowerOff");
        geist_pdu.add("avctPowerCycle");
        geist_pdu.add("avctPowerLock");
        geist_pdu.add("avctPowerUnlock");
        geist_pdu.add("avctPowerControl");
        
        geist_pdu.add("avctDataMonitoring");
        geist_pdu.add("avctEnvironmentalMonitoring");
        geist_pdu.add("avctPowerMonitoring");
        
        geist_outlet.add("avctPowerOn");
        geist_outlet.add("avctPowerOff");
        geist_outlet.add("avctPowerCycle");
        geist_outlet.add("avctPowerLock");
        geist_outlet.add("avctPowerUnlock");
        geist_outlet.add("avctPowerControl");
        
        geist_outlet.add("avctDataMonitoring");
        geist_outlet.add("avctEnvironmentalMonitoring");
        geist_outlet.add("avctPowerMonitoring");
        
        //PDU
        pduOperations.put("avctPm8", cyclades_pdu);
        // The map key is the entity's AvctType string. Several models point at the same set
        // object, so changing one set changes support for every model mapped to it. For example,
        // adding to cyclades_pdu affects avctPm8, avctPm10, avctPm20 and avctPm42 together.
        pduOperations.put("avctPm8", cyclades_pdu);
        pduOperations.put("avctPm10", cyclades_pdu);
        pduOperations.put("avctPm20", cyclades_pdu);
        pduOperations.put("avctPm42", cyclades_pdu);
        
        pduOperations.put("avctPm1010", pm1000_pdu);
        pduOperations.put("avctPm1020", pm1000_pdu);
        pduOperations.put("avctPm1024", pm1000_pdu);
        
        pduOperations.put("avctPm2003", pm2000_pdu);
        pduOperations.put("avctPm2006", pm2000_pdu);
        pduOperations.put("avctPm2010", pm2000_pdu);
        pduOperations.put("avctPm2020", pm2000_pdu);
        pduOperations.put("avctPm2024", pm2000_pdu);
        
        pduOperations.put("avctPm3003", pm3000_pdu);
        pduOperations.put("avctPm3006", pm3000_pdu);
        pduOperations.put("avctPm3010", pm3000_pdu);
        pduOperations.put("avctPm3020", pm3000_pdu);
        pduOperations.put("avctPm3024", pm3000_pdu);
        
        // Four SPC model names, including the generic one, share spc_pdu.
        pduOperations.put("avctSpc400", spc_pdu);
        pduOperations.put("avctSpc800_810", spc_pdu);
        pduOperations.put("avctSpc1600_1610", spc_pdu);
        pduOperations.put("avctGenericSpc", spc_pdu);
       
        pduOperations.put("avctGenericPmdServerTech", servertech_pdu);
        
        pduOperations.put("avctPX25453", raritan_pdu);
        
        pduOperations.put("avctEMA11210", eaton_pdu);
        
        pduOperations.put("avctAP8632", apc_pdu);
        
        // Liebert-named and ENP-named models both resolve to enp_pdu, so they are granted
        // identical operations.
        pduOperations.put("avctLiebertMPHNB", enp_pdu);
        pduOperations.put("avctLiebertMPHNC", enp_pdu);
        pduOperations.put("avctLiebertMPX", enp_pdu);

        pduOperations.put("avctENPMPH2B", enp_pdu);
        pduOperations.put("avctENPMPH2C", enp_pdu);
        pduOperations.put("avctENPMPH2R", enp_pdu);
        pduOperations.put("avctENPMPH2M", enp_pdu);
        pduOperations.put("avctENPMPX2", enp_pdu);
        pduOperations.put("avctENPMPHNB", enp_pdu);
        pduOperations.put("avctENPMPHNC", enp_pdu);
        
        pduOperations.put("avctGeistSwitched", geist_pdu);
        
        //outlet
        outletOperations.put("avctGeistSwitched", geist_outlet);
        
        // outletOperations uses the same AvctType keys, but isOperationSupportedByElement reads it
        // only for target devices, passing the table to
        // PowerDataHelper.isOperationSupportedByTarget.
        outletOperations.put("avctPm8", cyclades_outlet);
        
        outletOperations.put("avctPm10", cyclades_outlet);
        outletOperations.put("avctPm20", cyclades_outlet);
        outletOperations.put("avctPm42", cyclades_outlet);
        
        outletOperations.put("avctPm1010", pm1000_outlet);
        outletOperations.put("avctPm1020", pm1000_outlet);
        outletOperations.put("avctPm1024", pm1000_outlet);

        outletOperations.put("avctPm2003", pm2000_outlet);
        outletOperations.put("avctPm2006", pm2000_outlet);
        outletOperations.put("avctPm2010", pm2000_outlet);
        outletOperations.put("avctPm2020", pm2000_outlet);
        outletOperations.put("avctPm2024", pm2000_outlet);        
        
        outletOperations.put("avctPm3003", pm3000_outlet);
        outletOperations.put("avctPm3006", pm3000_outlet);
        outletOperations.put("avctPm3010", pm3000_outlet);
        outletOperations.put("avctPm3020", pm3000_outlet);
        outletOperations.put("avctPm3024", pm3000_outlet);        
        
        outletOperations.put("avctSpc400", spc_outlet);
        outletOperations.put("avctSpc800_810", spc_outlet);
        outletOperations.put("avctSpc1600_1610", spc_outlet);
        outletOperations.put("avctGenericSpc", spc_outlet);
        
        outletOperations.put("avctGenericPmdServerTech", servertech_outlet);
        
        outletOperations.put("avctPX25453", raritan_outlet);
        
        outletOperations.put("avctEMA11210", eaton_outlet);
        
        outletOperations.put("avctAP8632", apc_outlet);
        
        outletOperations.put("avctLiebertMPHNB", enp_outlet);
        outletOperations.put("avctLiebertMPHNC", enp_outlet);
        outletOperations.put("avctLiebertMPX", enp_outlet);

        outletOperations.put("avctENPMPH2B", enp_outlet);
        outletOperations.put("avctENPMPH2C", enp_outlet);
        outletOperations.put("avctENPMPH2R", enp_outlet);
        outletOperations.put("avctENPMPH2M", enp_outlet);
        outletOperations.put("avctENPMPX2", enp_outlet);
        outletOperations.put("avctENPMPHNB", enp_outlet);
        outletOperations.put("avctENPMPHNC", enp_outlet);
    }

    /**
     * Check if the given operation is supported by the ACS plugin
     * @param szOperationId - operation to be checked
     * @return boolean - true if operation is supported by plugin, false o/w.
     * @exception DSViewException
    */
    public boolean isOperationSupported(String szOperationId) throws DSViewException
    {
        // Only the global union matters here, with no entity involved. For example, avctPowerLock
        // returns true even though many models lack it, and a name from a vendor set alone, such
        // as a misspelled one, returns false.
        if (!supportedOperations.contains(szOperationId))
		{
			logger.info("operation '" + szOperationId + "' is NOT supported");
            return false;
		}
		else
		{
			logger.fine("operation '" + szOperationId + "' is supported");
            return true;
		}
    }

    /**
     * Perform the given operation
     * @param controllerMap - Map of entity on which operation is to be performed.(appliance Map)
     * @param targetMap - Map of target entity on which operation is to be performed.(port Map)
     * @param szOperationId - operation to be performed
     * @exception DSViewException
     */
    public void performOperation(Map controllerMap, Map targetMap, String szOperationId) throws DSViewException
    {
    	// The log reads both maps before any branch runs, so a null controllerMap or targetMap
    	// throws NullPointerException here, whatever the operation.
    	logger.info("performOperation " + controllerMap.get("AvctAddress") + " " + szOperationId + " target=" + targetMap.get("AvctName"));

        // Reboot is the only branch that sends an action without a payload. It sends the "reboot"
        // action on the units.overview document, with a 60000 timeout argument.
        if ("avctReboot".equals(szOperationId))
        {
        	AvTransFacade avtf = AvTransFacade.getInstance();
        	avtf.exchangeDocument(controllerMap, "units.overview", "reboot", 60000);
        }
        else if ("avctEnableFIPS140".equals(szOperationId))
        {
        	// The FIPS enable and disable branches differ only in the string value of fipsModeOper
        	// written to the SecurityFIPS document.
        	AvTransFacade avtf = AvTransFacade.getInstance();
        	Map payload = new HashMap();
        	payload.put("fipsModeOper", "true");        	
        	avtf.exchangeDocument(controllerMap, "SecurityFIPS", "save", payload, 60000);
        }
        else if ("avctDisableFIPS140".equals(szOperationId))
        {
        	AvTransFacade avtf = AvTransFacade.getInstance();
        	Map payload = new HashMap();
        	payload.put("fipsModeOper", "false");         	
        	avtf.exchangeDocument(controllerMap, "SecurityFIPS", "save", payload, 60000);
        }
        else if ("syncIPChangeTokenOperation".equals(szOperationId))
        {
            // The map performSyncTokenOperation returns is discarded. Any outcome shows only
            // through the repository update inside that method.
            performSyncTokenOperation(controllerMap);
        }
        else if ("clearIPChangeTokenOperation".equals(szOperationId))
        {
            // performClearTokenOperation catches and prints its own failures, so clearing never
            // throws from here.
            performClearTokenOperation(controllerMap);
        }

        // This test stands apart from the chain above. Power names never match those branches, so
        // a power operation runs only this path, and it uses targetMap for the outlet.
        if (powerOperations.contains(szOperationId))
        {
        	//attempt PM operation.
        	PowerDataHelper.executeIPDUOperations(controllerMap, targetMap, szOperationId);
        }
        	
    }

    /**
     * Checks if the specified operation is supported by the specified unit type
     * @param szOperationId - operation to be checked.
     * @param szUnitType - unit type
     * @exception DSViewException
     * @return boolean - always false.
    */
    public boolean isOperationSupportedByUnitType(String szOperationId, String szUnitType) throws DSViewException
    {
        // Every operation and unit type gets false, so support is decided only by the global and
        // per-element checks.
        return false;
    }

    /**
     * Checks if the specified operation is supported on the specified element.
     * @param szOperationId - operation to be checked.
     * @param entityMap - Map of the entity to be checked
     * @exception DSViewException
     * @return boolean - true if the operation is support on the element, false o/w.
    */
    public boolean isOperationSupportedByElement(String szOperationId, Map entityMap) throws DSViewException
    {
        // Unlike performOperation, this log guards against a null entityMap, so a null entity
        // falls through to the final false.
        logger.info("isOperationSupportedByElement " + (entityMap != null ? entityMap.get("AvctAddress") : null) + " " + szOperationId);

        if (null != entityMap)
        {
        	// The cast requires AvctCategory to be an ArrayList. Any other List implementation
        	// stored there throws ClassCastException.
        	ArrayList<String> categoryArray = (ArrayList<String>)entityMap.get("AvctCategory");
        	if (null != categoryArray)
        	{
        		// Categories are tested in a fixed order: appliance, then cascade device or PDU,
        		// then target device. An entity tagged with several categories is judged only by
        		// the first that matches.
        		if (categoryArray.contains("avctCategoryAppliance"))
        		{
        			if (applianceOperations.contains(szOperationId))
        			{
                        // The host's DSView version is read for every appliance operation, but
                        // only the two secure toggles use it.
                        String dsverStr = DSViewHelper.getInstance().getDSViewVersion();
                        int verNum = DSViewHelper.getInstance().getDSViewVersionNumber(dsverStr);
                        
                        // Secure enable has two gates. The host version number must reach the 2048
                        // minimum constant. Then a live dsview.addUnit get, with a 10000 timeout
                        // argument, must report an appliance version that compareVersion ranks
                        // strictly above 2.6.0.0.
                        if ("avctSecureEnable".compareTo(szOperationId) == 0)
                        {
                        	if (verNum < AcsDsviewConstants.DSVIEW_MIN_VERSION_2048_SUPPORT.intValue())
                        	{
                        		return false;
                        	}

                        	AvTransFacade avtf = AvTransFacade.getInstance();
                             Map rspMap = avtf.exchangeDocument(entityMap, "dsview.addUnit", "get", 10000);
                             String appVersion = (String)rspMap.get("applianceVersion");
                            logger.info("AcsOperationImpl() Appliance support Toggle enable feature..appVersion" + appVersion);
                             
                            if ((appVersion != null) && (Utils.compareVersion(appVersion, "2.6.0.0") > 0) )
                            {
                                    logger.info("AcsOperationImpl() Appliance support Toggle enable feature");
                                 return true;
                            }
                            else
                            {
                                logger.info("AcsOperationImpl() Appliance does not support Toggle enable feature");
                            	return false;
                            }                        	
                        }
                        
                        // Secure disable applies the same host-version and appliance-version gates
                        // as secure enable. Its else branch covers every other appliance
                        // operation, since the enable case has already returned.
                        if ("avctSecureDisable".compareTo(szOperationId) == 0)
                        {
                        	if (verNum < AcsDsviewConstants.DSVIEW_MIN_VERSION_2048_SUPPORT.intValue())
                        	{
                        		return false;
                        	}
                        	
                          	AvTransFacade avtf = AvTransFacade.getInstance();
                            Map rspMap = avtf.exchangeDocument(entityMap, "dsview.addUnit", "get", 10000);
                            String appVersion = (String)rspMap.get("applianceVersion");
                            logger.info("AcsOperationImpl() Appliance support Toggle disable feature..appVersion" + appVersion);
                            
                            if ((appVersion != null) && (Utils.compareVersion(appVersion, "2.6.0.0") > 0) )
                            {
                                    logger.info("AcsOperationImpl() Appliance support Toggle disable feature");
                                    return true;               
                            }
                            else
                            {
                                logger.info("AcsOperationImpl() Appliance does not support Toggle disable feature");
                            	return false;
                            }                        
                        }
                        else
                        {
                            logger.info("isOperationSupportedByElement applianceOperations" + entityMap.get("AvctAddress") + " " + szOperationId);
                        	// Asking whether key-size change is supported has a side effect: the
                        	// shared DSViewHelper flag is written on every call.
                        	if ("avctCertificateKeySizeChange".compareTo(szOperationId) == 0)
                        	{
                            	acsFlag = DSViewHelper.getInstance().getACSKeySizeChangeFlag();
                                logger.info("OPERATION_CERTIFICATE_KEY_SIZE_CHANGE " + szOperationId + "..acsFLag." + acsFlag );
                            
                                // The flag read just above is only logged. The value written back
                                // is always true, whatever was stored before.
                                acsFlag = true; 
                        		DSViewHelper.getInstance().setACSKeySizeChangeFlag(acsFlag);
                                logger.info("OPERATION_CERTIFICATE_KEY_SIZE_CHANGE " + szOperationId + "..acsFLag." + acsFlag );
                        	}                            
                        	
                        	
                        	// Appliance operations other than the two secure toggles are granted
                        	// without contacting the appliance.
                        	return true;
                        }
        			}
        			else if (powerOperations.contains(szOperationId))
        			{
        				// Power operations on an appliance are granted without the port check that
        				// PDUs get.
        				return true;
        			}
        		}
        		else if (categoryArray.contains("avctCategoryCascadeDevice")||categoryArray.contains("avctCategoryPdu"))
        		{
                    // A PDU or cascade device without an AvctType is refused, because the code
                    // falls through to the final false.
                    String pduModel = (String)entityMap.get("AvctType");
                    if (null != pduModel)
                    {
                    	// Power operations need both outlet ports and a model entry. If the PDU
                    	// has no ports, the answer is false before the model table is consulted.
                    	if (powerOperations.contains(szOperationId))
                    	{
                        	//check if operation supported and if PM has ports.
                    		if (PowerDataHelper.doesPduHavePorts(entityMap))
                    		{
                    			return PowerDataHelper.isOperationSupportedByPdu(szOperationId, pduModel, pduOperations);
                    		}
                    		return false;
                    	}
                        
                        // Monitoring and template names skip the port check and depend on the
                        // model table alone.
                        return PowerDataHelper.isOperationSupportedByPdu(szOperationId, pduModel, pduOperations);
                    }
        		}
        		else if (categoryArray.contains("avctCategoryTargetDevice"))
        		{
        			// Target devices are checked against the outlet table, keyed by model inside
        			// PowerDataHelper.
        			return PowerDataHelper.isOperationSupportedByTarget(szOperationId, entityMap, outletOperations);
        		}
        	}
        }

        // A null entity, a missing category list, an unknown category, or an appliance asking for
        // an unlisted name all end here.
        return false;
    }

    /**
     * Perform the specified operation on an element and report the operation status.
     * @param entityMap - Map of the entity on which operation is to be performed.(appliance Map)
     * @param targetMap - Map of the target entity on which operation is to be performed.(port Map)
     * @param configMap - Configuration Map for the operation
     * @param szOperationId - operation to be performed
     * @exception DSViewException
     * @return Map - Map representing operation status/result.
     * */
    public Map performOperationWithStatus(Map entityMap, Map targetMap, Map configMap, String szOperationId) throws DSViewException
    {
    	// Only the key-size and template branches fill this variable. Any other operation returns
    	// null, even when it is performed.
    	Map returnMap = null;
    	
    	// Key-size change runs entirely here, not in performOperation. It needs secure mode and a
    	// size different from the current one. It then issues a new key pair and signed
    	// certificate and pushes them to the appliance.
    	if ("avctCertificateKeySizeChange".equals(szOperationId))
        {
            // avctOperationData must hold an Integer new key size and a Boolean secure flag. A
            // missing value throws NullPointerException on unboxing, and another type throws
            // ClassCastException.
            Map dataMap = (Map)configMap.get("avctOperationData");
            int currentKeySize = CertUtil.getCertificateKeySize(entityMap);
            int newKeySize = ((Integer)dataMap.get("avctUnitCertificateNewKeySize")).intValue();
            boolean secureMode = ((Boolean)dataMap.get("avctSecureMode")).booleanValue();
                        
            // The secure check comes before the size comparison. A non-secure request is refused
            // even when the sizes already match.
            if (!secureMode)
            {
                throw new DSViewException("Non secure mode change not change key size");
            }
            
            // For example, a certificate of 2048 and a requested 2048 throws, while 2048 to 4096
            // proceeds.
            if (currentKeySize == newKeySize)
            {
                throw new DSViewException("Key size are equal, no need to do anything");
            }

            DSViewHelper dsvh = DSViewHelper.getInstance();

            X509Certificate cert = null;
            X509Certificate oldCert = (X509Certificate) entityMap.get("AvctUnitCertificate");
            PrivateKey key = null;
            KeyPair keyPair = null;  
            
			// The key pair is generated at newKeySize by the DSView utility service. The
			// certificate is issued for the appliance's AvctAddress and carries an extension built
			// from generateKnownHostsKey.
			if (secureMode)
			{
				UtilityService utilityService = dsvh.getDSViewInterface().getUtilityService();

				//create a new key size and signed certificate
				keyPair = utilityService.generateKeyPair(newKeySize);
				key = keyPair.getPrivate();
				Map extensions = new HashMap();
				extensions.put("1.2.3", dsvh.generateKnownHostsKey(entityMap));
				cert = utilityService.generateSignedCertificate(
						(String) entityMap.get("AvctAddress"), keyPair, extensions);
				
	            // The new size is written into entityMap before the reset call, so
	            // resetCertificatesInAppliance receives it with the entity.
	            entityMap.put("avctUnitCertificateNewKeySize", newKeySize);
	            
	            // reseting certificate into unit along with the operation status
	            dsvh.resetCertificatesInAppliance(entityMap, cert, key, oldCert);
			}

            // The returned map tags the result as a unit and hands the new certificate and private
            // key back to the caller.
            returnMap = new HashMap();
            returnMap.put("AvctClassification", "avctUnit");
            if (cert != null)
            {
                returnMap.put("AvctUnitCertificate", cert);
                returnMap.put("AvctUnitCertificatePrivateKey", key);
            }
            return returnMap;
        }
    	else if ("pduApplyTemplateOperation".equals(szOperationId))
    	{
    		// Template apply returns its own status map, with AvctStatus and avctFailureMessage
    		// set on most paths.
    		return performPduApplyTemplateOperation(entityMap, targetMap, configMap);
    	}
    	else
    	{
    		// Other operations are checked per element again before running. An unsupported
    		// request is ignored without an error and returns null.
    		if (isOperationSupportedByElement(szOperationId, entityMap))
    		{
    			performOperation(entityMap, targetMap, szOperationId);
    		}
    			
    	}

        return returnMap;
    }
    
    /**
     * Prunes the template payload, sends it to the appliance for the chosen PDU and turns the
     * reply into a status map. Communication failures become failure entries rather than
     * exceptions, except for the version lookup on a short reply.
     */
    private Map performPduApplyTemplateOperation(Map entityMap, Map targetMap, Map configMap) throws DSViewException
    {
       // The payload is the caller's own map inside configMap, so the pdu_id addition and the key
       // removals below change configMap itself.
       Map payload = (Map)configMap.get("avctOperationData");
       // The PDU identifier is the target entity's AvctName.
       String pdu_id = (String)targetMap.get("AvctName");
       
       Map returnMap = new HashMap();
       String errorMsgs = "";    
       
       payload.put("pdu_id", pdu_id);
       
       // An "N/A" display value means nothing was chosen, so the key is dropped rather than sent.
       if ("N/A".equals(payload.get("cyclades_pdu_display")))
       {
           payload.remove("cyclades_pdu_display");
       }
       
       // A predefined voltage choice with an "N/A" value removes both the choice and its value.
       if ("cyclades_predefined".equals(payload.get("cyclades_nominal_voltage")) && "N/A".equals(payload.get("cyclades_predefined_nominal")))
       {
           payload.remove("cyclades_nominal_voltage");
           payload.remove("cyclades_predefined_nominal");
       }
       
       // A custom voltage choice with no custom value removes only the choice key.
       if ("cyclades_custom".equals(payload.get("cyclades_nominal_voltage")) && null == payload.get("cyclades_custom_nominal"))
       {
           payload.remove("cyclades_nominal_voltage");
       }
       
       // only pdu_id left, nothing to apply
       if (payload.size()==1)
       {
           // When only pdu_id is left, nothing is sent. The returned map is empty and has no
           // AvctStatus entry.
           return returnMap;
       }
       
       AvTransFacade avtf = AvTransFacade.getInstance();
       Map rspMap = null;
       try{
           rspMap = avtf.exchangeDocument(entityMap,"dsview.pduApplyTemplateOperation.valtarex_template", "save", payload, 60000);
       }catch(DSViewException dsve){
           dsve.printStackTrace();
           errorMsgs = "Failed to communicate with the appliance, caught a DSViewException:"+ dsve.getMessage();
           returnMap.put("AvctStatus", "avctFailure");
           returnMap.put("avctFailureMessage", errorMsgs);
           return returnMap;
       }catch(Exception e){
           errorMsgs = "Failed to communicate with the appliance, caught an Exception:"+ e.toString();
           returnMap.put("AvctStatus", "avctFailure");
           returnMap.put("avctFailureMessage", errorMsgs);
           return returnMap;
       }
       
       ArrayList errors = null;

       if (rspMap != null)
       {
           // The error list sits under the gsp global error key. It is read before the size test,
           // but is used only when the reply is large enough.
           errors = (ArrayList) rspMap.get("com.valtarex.gsp.global.error");
           // A reply with three or fewer entries counts as failure. The method then fetches the
           // appliance version, over 60000, to explain why.
           if (rspMap.size() <= 3) 
           {
               rspMap = avtf.exchangeDocument(entityMap, "dsview.addUnit", "get", 60000);
               String appVersion = (String)rspMap.get("applianceVersion");
               if(appVersion != null && Utils.compareVersion(appVersion, "0.22.0.0") < 0 ){
                 errorMsgs = "This appliance should be upgraded to verson 0.22.0.0 or after. Current firmware verson:" + appVersion;          
               }               
               returnMap.put("AvctStatus", "avctFailure");
               returnMap.put("avctFailureMessage", errorMsgs);
               return returnMap;
           }
           
           // Success means a large-enough reply with no error list. An empty but present list
           // still takes the failure branch.
           if (errors == null)
           {
               returnMap.put("AvctStatus", "avctSuccess");
           }
           else
           {
               returnMap.put("AvctStatus", "avctFailure");
               for (int i=0; i<errors.size(); i++) 
               {
                   // Each entry must be a Text. Its label key is looked up in the
                   // StandardController resources to get the localized message.
                   Text text = (Text) errors.get(i);
                   String errorLocalizedString = StandardController.getStringFromResources(text.getLabel_key());
                   if (text.hasArgument())
                   {
                       // Arguments are filled into the localized pattern by MessageFormat, so
                       // placeholders such as {0} in the resource text take the Text's arguments.
                       errorLocalizedString = MessageFormat.format(errorLocalizedString, text.toArrayArgument());
                   }
                   // Messages are joined with a trailing newline after each, including the last.
                   errorMsgs += errorLocalizedString+"\n";
               }
    
               if(errorMsgs.equals(""))
               {
                   // This generic message covers an error list that produced no text, such as an
                   // empty list.
                   errorMsgs = "This operation has one or more errors";
               }
               else
               {
                   // The appliance's page-oriented wording is rewritten so the message reads as an
                   // operation error.
                   errorMsgs = errorMsgs.replace("This page contains one or more errors", "This operation contains one or more errors");
               }
           }
           // avctFailureMessage is set on success too, where it holds an empty string.
           returnMap.put("avctFailureMessage", errorMsgs);
       }
       else
       {
           returnMap.put("AvctStatus", "avctFailure");
           returnMap.put("avctFailureMessage", "Response map is null");
       }
       
       return returnMap;
    }
    
    /**
     * Looks up the appliance's IP-change token in the repository, pushes it to the appliance, and
     * stores it back only when the push succeeds. The returned map is always empty.
     */
    private Map performSyncTokenOperation(Map entityMap) throws DSViewException
    {
      DSViewInterface dsviewInterface = null;
      dsviewInterface = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView();
      RepositoryService repositoryService = null;
      repositoryService =  dsviewInterface.getRepositoryService();
      Map elementMap = new HashMap();
     
        // AvctOid must be a Long and present. Otherwise the unboxing cast throws before any
        // request is made.
        long oid = ((Long)entityMap.get("AvctOid")).longValue();
        String app_ipaddr = (String)entityMap.get("AvctAddress");
        elementMap.put("avctUnitOid", oid);
        elementMap.put("avctUnitIP", app_ipaddr);
        
       // The repository lookup is keyed by the unit's OID and IP. Its result must contain a Long
       // avctUnitOid, or the cast below throws.
       Map tokenMap = repositoryService.getApplianceIPChangeInfo(elementMap);
       String token = (String)tokenMap.get("avctUnitIPChangeToken"); 
       long app_oid = ((Long)tokenMap.get("avctUnitOid")).longValue(); 
       String server_type = (String)tokenMap.get("avctIPChangeServerType"); 
       String server_list = (String)tokenMap.get("avctIPChangeServerIPList"); 

       AvTransFacade avtf = AvTransFacade.getInstance();
       Map rspMap = null;
      
       Map payload = new HashMap();
       payload.put("token", token);
       // The OID is sent as its decimal string, for example 42L becomes "42".
       payload.put("oid", ""+app_oid);
       payload.put("servertype", server_type);
       payload.put("serverlist", server_list);
       // Exchange failures are swallowed. A failed request leaves rspMap null, and the token is
       // then not written to the repository below.
       try{
        rspMap = avtf.exchangeDocument(entityMap,"dsview.ipchange", "synctoken", payload, 60000);
       }catch(DSViewException dsve){
           dsve.printStackTrace();
       }catch(Exception e){
       }
       ArrayList errors = null;
       if (rspMap != null)
          errors = (ArrayList) rspMap.get("com.valtarex.gsp.global.error");
       // The token is stored only when the appliance answered and reported no errors.
       if (rspMap != null && (errors==null || errors.size()==0))   
       {
          elementMap.put("avctUnitIPChangeToken", token);
          // The same elementMap used for the lookup, now holding the token, is passed to the
          // repository update.
          repositoryService.updateApplianceIPchangeToken(elementMap);
       }
          
       Map returnMap = new HashMap();
       
       return returnMap;
    }
    /**
     * Sends a cleartoken request whose four fields all hold the literal "unknown". A failure is
     * only printed, so callers get no sign of it.
     */
    private void performClearTokenOperation(Map entityMap) throws DSViewException
    {
        AvTransFacade avtf = AvTransFacade.getInstance();
       
        Map payload = new HashMap();
        payload.put("token", "unknown");
        payload.put("oid", "unknown");
        payload.put("servertype", "unknown");
        payload.put("serverlist", "unknown");
 
        // Both catch blocks print the stack trace and return normally.
        try{
         avtf.exchangeDocument(entityMap,"dsview.ipchange", "cleartoken", payload, 60000);
        }catch(DSViewException dsve){
                dsve.printStackTrace();
        }catch(Exception e){
                e.printStackTrace();
        }
    }    
	/**
	 * Holds the last key-size-change flag value that isOperationSupportedByElement pushed to
	 * DSViewHelper.
	 */
	private boolean acsFlag = false;     
    /**
     * The global set that isOperationSupported checks; it is filled only in the constructor.
     */
    private Set supportedOperations = new HashSet();    
    private Set applianceOperations = new HashSet();
    private Set monitorOperations = new HashSet();
    private Set outletMonitorOperations = new HashSet();
    /**
     * The power names that route performOperation to PowerDataHelper and trigger the PDU port
     * check.
     */
    private Set powerOperations = new HashSet();
    private Set thirdparty_powerOperations = new HashSet();
    
    /**
     * Maps an AvctType model name to that model's PDU operation set. The raw type leaves the value
     * type unchecked.
     */
    private HashMap pduOperations = new HashMap();
    /**
     * Maps an AvctType model name to that model's outlet operation set, read only for target
     * devices.
     */
    private HashMap outletOperations = new HashMap();
    
    /**
     * Per-vendor or per-family operation sets. Each is filled once in the constructor and may be
     * shared by several model keys.
     */
    private Set cyclades_pdu = new HashSet();
    private Set cyclades_outlet = new HashSet();
    
    private Set servertech_pdu = new HashSet();
    private Set servertech_outlet = new HashSet();    

    private Set raritan_pdu = new HashSet();
    private Set raritan_outlet = new HashSet();    

    private Set eaton_pdu = new HashSet();
    private Set eaton_outlet = new HashSet(); 
    
    private Set apc_pdu = new HashSet();
    private Set apc_outlet = new HashSet();    
    
    private Set spc_pdu = new HashSet();
    private Set spc_outlet = new HashSet();  
    
    private Set pm1000_pdu = new HashSet();
    private Set pm1000_outlet = new HashSet();
    private Set pm2000_pdu = new HashSet();
    private Set pm2000_outlet = new HashSet();
    private Set pm3000_pdu = new HashSet();
    private Set pm3000_outlet = new HashSet();
    
    private Set enp_pdu = new HashSet ();
    private Set enp_outlet = new HashSet ();

    private Set geist_pdu = new HashSet ();
    private Set geist_outlet = new HashSet ();
}
