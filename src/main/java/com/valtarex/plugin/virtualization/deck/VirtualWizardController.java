/*
 * Runs a card-by-card wizard that adds a virtualization server and its virtual machines, choosing
 * each next card from the unit type, protocol and discovery results. initialize reads the unit
 * type once into m_sUnitType, and nearly every later method branches on that string. The
 * executeNextOn* handlers validate the submitted card and set the next card id. populateCard fills
 * the card about to be shown through the populate* helpers. Credentials go through
 * validateCredential, which sends a QueryObject built from the deck form fields to VsiPortal, and
 * role state in m_mappedRoles is filled when the roles card is populated and read back when it is
 * submitted.
 */
package com.valtarex.plugin.virtualization.deck;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.dsview.external.nmmapi.controller.WizardController;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.common.VirtualizationConstants;
import com.valtarex.plugin.virtualization.common.VirtualizationUtils;
import com.valtarex.plugin.virtualization.util.VirtualAuthRolesHelper;
import com.valtarex.plugin.virtualization.util.VirtualDiscoverHelper;
import com.valtarex.vsi.common.HostSystem;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VirtualCenter;
import com.valtarex.vsi.common.VirtualMachine;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.common.VsiPortal;
import com.valtarex.vsi.common.XenServer;
import com.valtarex.vsi.utils.PSUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

public class VirtualWizardController extends WizardController 
{
	/**
	 * Host services handle, set in initialize; the base64 and certificate utilities, the role
	 * saving and the duplicate-address checks all go through it, so initialize must run before any
	 * handler that uses them.
	 */
	protected DSViewInterface m_dsview = null;
	
	private static final String TRACE_CONTEXT = "VirtualPlugin.VirtualWizardController::";
	
	//roles mapping
	private VirtualAuthRolesHelper m_virtualAuthRolesHelper = new VirtualAuthRolesHelper();
	/**
	 * Role id to user-group list, built by createRolesMap inside getMappedRoles;
	 * populateVirtualRoles shows it and executeNextOnVirtualRoles reads from it, so the roles card
	 * must be populated before it is submitted.
	 */
	private Map m_mappedRoles = new HashMap();
	/**
	 * Size of the role list last offered for mapping; populateVirtualRoles compares it with the
	 * size of m_mappedRoles to pick the notice text.
	 */
	private int m_sizeListRoles;

	
	/* Reads the unit type from the controller data and, for VMM, loads the
	 * PowerShell module. Unsupported unit types go to the failure card.
	 */
	public void initialize()
	{
		Trace.logInfo(TRACE_CONTEXT + "initialize", " initialize called ");
        // The context factory chain supplies the services handle stored in m_dsview for the rest
        // of the wizard's life.
        m_dsview = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView();
		Map auxMap = getControllerData().getAuxDataMap();
		// The unit type comes only from the AvctUnitType aux entry, and every later branch
		// compares against this value.
		m_sUnitType = (String) auxMap.get("AvctUnitType");
		//Check for PowerShell and load Module on VMM plugin
		if(m_sUnitType.equalsIgnoreCase("virtualVmm")){
			String szPlatform = System.getProperty("os.name");
			String szOsVersion = System.getProperty("os.version");
			Trace.logFine(TRACE_CONTEXT + "initialize()", " Platform Type: " + szPlatform);
			// A platform name without "win" cannot load the module, so the wizard goes straight to
			// the VMM failure card and m_iUnitType stays 0.
			if(szPlatform.toLowerCase().indexOf("win") == -1) {
				getControllerData().setCardId(VirtualizationConstants.CardEnum.VMM_DISCOVERY_FAILED.getCardId());
				return;
			}
			PSUtils psUtils = new PSUtils();
			// The OS version is tested first: a version containing "10" takes the first import
			// path, otherwise a platform name containing "2012" takes the second, and anything
			// else falls back to adding the snap-in.
			if(szOsVersion.indexOf("10") != -1) {
				Trace.logFine(TRACE_CONTEXT + "initialize()", " Importing PowerShell Module for Windows 2016");
				psUtils.executePowerShell(null, "Import-Module \"C:\\Program Files\\Microsoft System Center 2016\\Virtual Machine Manager\\bin\\psModules\\virtualmachinemanager\\virtualmachinemanager.psd1\"", null);
			}else if(szPlatform.indexOf("2012") != -1){
				Trace.logFine(TRACE_CONTEXT + "initialize()", " Importing PowerShell Module for Windows 2012");
				psUtils.executePowerShell(null, "Import-Module \"C:\\Program Files\\Microsoft System Center 2012 R2\\Virtual Machine Manager\\bin\\psModules\\virtualmachinemanager\\virtualmachinemanager.psd1\"", null);
			}else{
				Trace.logFine(TRACE_CONTEXT + "initialize()", " Adding PowerShell Snapin for Windows 2008");
				psUtils.executePowerShell(null, "add-pssnapin Microsoft.SystemCenter.VirtualMachineManager -ErrorAction SilentlyContinue ", null);
			}
			// Success is judged only by the error text PSUtils collected: any non-blank text, even
			// a warning, sends the user to the VMM failure card.
			if(psUtils.getLastErrorMessages().trim().length() > 0){
				getControllerData().setCardId(VirtualizationConstants.CardEnum.VMM_DISCOVERY_FAILED.getCardId());
				return;
			}
		}else if(!m_sUnitType.equalsIgnoreCase ("virtualCenter")
				  && !m_sUnitType.equalsIgnoreCase ("virtualEsx")
				  && !m_sUnitType.equalsIgnoreCase ("virtualXen")
				  && !m_sUnitType.equalsIgnoreCase ("virtualHyperV"))
		{
			// Any type other than the five listed ends here without m_iUnitType being set, so
			// getVSIQueryObject would later see 0.
			getControllerData().setCardId(VirtualizationConstants.CardEnum.VIRTUALMACHINE_DISCOVERY_FAILED.getCardId());
		    return;
		}
		//Cast from String to Integer
		m_iUnitType = VirtualizationUtils.getIntUnitType (m_sUnitType);
		
	}
	
	/**
	 * This method will be used in case of discover Esx/Virtual Center
	 */
	public void executeNextOnIpAddress()
	{
		Trace.logInfo(TRACE_CONTEXT + "executeNextOnIpAddress", " executeNextOnIpAddress called ");
		
		ControllerData cd = getControllerData();
		// get the errors from Deck card.
		cd.performDefaultCardValidation();
		// When default validation reports errors, the handler does nothing more and the card id
		// stays unchanged.
		if (cd.getErrorCount() == 0)
		{
		    // AvctAddress holds whatever host name or address the user typed; isServerInSystem
		    // resolves it to IPs.
		    String serverAddress = cd.getDeckForm().getPropertyValue("AvctAddress");
		    
		    //Check if server address is invalid, fail it
		    boolean bInvalid = VirtualDiscoverHelper.isServerAddressInvalid(serverAddress);
		    if(bInvalid)
		    {
			    // The invalid-address error is attached to the AvctAddress field and keeps the
			    // user on the current card.
			    VirtualDiscoverHelper.createErrorPage(cd,
			            "AvctAddress",
			            "virtual.plugin.error.invalidServerAddress.label",
			            cd.getCardId(),
			            "");
			    return;
		    }
		    
		    //Checks if server exists in DSView system. Throws the exception if exists.
		    try{
                // isServerInSystem reports a registered address by throwing, and a name that will
                // not resolve throws too; either way the exception text is shown, passed with the
                // "nokey" key instead of a resource key.
                isServerInSystem(serverAddress);
            }catch(Exception e) {
                VirtualDiscoverHelper.createErrorPage(cd,
                        "AvctAddress", 
                        "nokey",
                        cd.getCardId(),
                        e.getMessage());
                Trace.logInfo(TRACE_CONTEXT + "::executeNextOnXenIpAddress", "Error: " + e.getMessage());
                return;
            }
		    
		    // Reached only when the address is well-formed and none of its resolved IPs is already
		    // registered for this unit type.
		    cd.performDefaultCardTransition();
		}
	}
	
	
	/**
	 * This method will be used in case of  xen IP address card
	 */
	public void executeNextOnXenIpAddress()
	{
		// Same checks as executeNextOnIpAddress, applied to the Xen address card; only the trace
		// names differ.
		Trace.logInfo(TRACE_CONTEXT + "executeNextOnXenIpAddress", " executeNextOnXenIpAddress called ");
		
		ControllerData cd = getControllerData();
		// get the errors from Deck card.
		cd.performDefaultCardValidation();
		if (cd.getErrorCount() == 0)
		{
		    String serverAddress = cd.getDeckForm().getPropertyValue("AvctAddress");
		    
		    //Check if server address is invalid, fail it
		    boolean bInvalid = VirtualDiscoverHelper.isServerAddressInvalid(serverAddress);
		    if(bInvalid)
		    {
			    VirtualDiscoverHelper.createErrorPage(cd,
			            "AvctAddress",
			            "virtual.plugin.error.invalidServerAddress.label",
			            cd.getCardId(),
			            "");
			    return;
		    }
		    
		    //Checks if server exists in DSView system. Throws the exception if exists.
		    try{
		        isServerInSystem(serverAddress);
		    }catch(Exception e) {
		        VirtualDiscoverHelper.createErrorPage(cd,
		                "AvctAddress", 
		                "nokey",
		                cd.getCardId(),
		                e.getMessage());
		        Trace.logInfo(TRACE_CONTEXT + "::executeNextOnXenIpAddress", "Error: " + e.getMessage());
		        return;
		    }
		    
		    cd.performDefaultCardTransition();
		}
	}
	
	/**
	 * This method will be used in case of HyperV IP address card
	 */
	public void executeNextOnHyperVIpAddress()
	{
		// Same checks as executeNextOnIpAddress, applied to the Hyper-V address card.
		Trace.logInfo(TRACE_CONTEXT + "executeNextOnHyperVIpAddress", " executeNextOnHyperVIpAddress called ");
		
		ControllerData cd = getControllerData();
		// get the errors from Deck card.
		cd.performDefaultCardValidation();
		if (cd.getErrorCount() == 0)
		{
		    String serverAddress = cd.getDeckForm().getPropertyValue("AvctAddress");
		    
		    //Check if server address is invalid, fail it
		    boolean bInvalid = VirtualDiscoverHelper.isServerAddressInvalid(serverAddress);
		    if(bInvalid)
		    {
			    VirtualDiscoverHelper.createErrorPage(cd,
			            "AvctAddress",
			            "virtual.plugin.error.invalidServerAddress.label",
			            cd.getCardId(),
			            "");
			    return;
		    }
		    
		    //Checks if server exists in DSView system. Throws the exception if exists.
		    try{
                isServerInSystem(serverAddress);
            }catch(Exception e) {
                VirtualDiscoverHelper.createErrorPage(cd,
                        "AvctAddress", 
                        "nokey",
                        cd.getCardId(),
                        e.getMessage());
                Trace.logInfo(TRACE_CONTEXT + "::executeNextOnHyperVIpAddress", "Error: " + e.getMessage());
                return;
            }
		    
		    cd.performDefaultCardTransition();
		}
	}
	
	/**
     * This method will be used in case of VMM IP address card
     */
    public void executeNextOnVMMIpAddress()
    {
        // Same checks as executeNextOnIpAddress, applied to the VMM address card.
        Trace.logInfo(TRACE_CONTEXT + "executeNextOnVmmIpAddress", " executeNextOnVmmIpAddress called ");
        
        ControllerData cd = getControllerData();
        // get the errors from Deck card.
        cd.performDefaultCardValidation();
        if (cd.getErrorCount() == 0)
        {
            String serverAddress = cd.getDeckForm().getPropertyValue("AvctAddress");
            
            //Check if server address is invalid, fail it
            boolean bInvalid = VirtualDiscoverHelper.isServerAddressInvalid(serverAddress);
            if(bInvalid)
            {
                VirtualDiscoverHelper.createErrorPage(cd,
                        "AvctAddress",
                        "virtual.plugin.error.invalidServerAddress.label",
                        cd.getCardId(),
                        "");
                return;
            }
            
          //Checks if server exists in DSView system. Throws the exception if exists.
            try{
                isServerInSystem(serverAddress);
            }catch(Exception e) {
                VirtualDiscoverHelper.createErrorPage(cd,
                        "AvctAddress", 
                        "nokey",
                        cd.getCardId(),
                        e.getMessage());
                Trace.logInfo(TRACE_CONTEXT + "::executeNextOnVmmIpAddress", "Error: " + e.getMessage());
                return;
            }
            
            cd.performDefaultCardTransition();
        }
    }
    
	/**
	 * This method will be used in case of VC/esx credentials card
	 */
	
	public void executeNextOnCredentials()
	{
		Trace.logInfo(TRACE_CONTEXT + "executeNextOnCredentials", " executeNextOnCredentials called ");
		
		
		ControllerData cd = getControllerData();
		// get the errors from Deck card.
		cd.performDefaultCardValidation();
		
		// The protocol is read before the error check and decides between the certificate path and
		// a direct credential check.
		String unitProtocol = cd.getDeckForm().getPropertyValue("AvctUnitProtocol");
	
		if (cd.getErrorCount() == 0)
		{
            FormData deckFd = cd.getDeckForm();
			// For https the server certificate is fetched now and stored as base64 in
			// AvctVirtualCert; populateCertificateCard then finds the value and skips its own
			// fetch, and an empty result sends the user back to the IPADDRESS card with an error.
			if ("https".equals(unitProtocol))
			{
				String szHost = deckFd.getPropertyValue("AvctAddress");
				String szPort = deckFd.getPropertyValue("AvctPort");
				String szCert = getCertificate(szHost, szPort);
				if(VirtualizationUtils.isStringEmpty(szCert))
				{
					VirtualDiscoverHelper.createErrorPage(cd,null,
					        "virtual.plugin.certificate.invalidAddress.error",
					        VirtualizationConstants.CardEnum.IPADDRESS.getCardId(),
					        "");
					return;
				}
				else
				{
					deckFd.setPropertyValue("AvctVirtualCert", szCert);
					cd.setCardId(VirtualizationConstants.CardEnum.CERTIFICATE.getCardId());
				}
				
			}
			
			// On https the credentials are not checked on this card; executeNextOnCertificate
			// checks them after the certificate is accepted.
			if ("https".equals(unitProtocol))
			{
				cd.setCardId(VirtualizationConstants.CardEnum.CERTIFICATE.getCardId());
			}
			else if("http".equals(unitProtocol) 
			        || m_sUnitType.equalsIgnoreCase ("virtualHyperV")
			        || m_sUnitType.equalsIgnoreCase ("virtualVmm"))
			{
			    // On failure validateCredential has already chosen the card and built the error
			    // page, so the handler only returns.
			    if(!validateCredential())
			    {
			        return;
			    }
			    // Reached for http, or for virtualHyperV or virtualVmm whatever the protocol, but
			    // only when the https branch above did not match; any other protocol and type
			    // leaves the card id unchanged.
			    cd.setCardId(VirtualizationConstants.CardEnum.VIRTUALMACHINES.getCardId());
			}
			
		}
	}
	
	
	/**
	 * This method will be used in case HyperV
	 * credentials card
	 */
	public void executeNextOnHyperVCredentials()
	{
		Trace.logInfo(TRACE_CONTEXT + "executeNextOnHyperVCredentials", " executeNextOnHyperVCredentials called ");
		ControllerData cd = getControllerData();
		// get the errors from Deck card.
		cd.performDefaultCardValidation();
		
		cd.getDeckForm().getPropertyValue("AvctUnitProtocol");
	
		if (cd.getErrorCount() == 0)
		{
            cd.getDeckForm();

			// The handler advances only for virtualHyperV or virtualVmm; for other unit types the
			// card id is left as it is.
			if (m_sUnitType.equalsIgnoreCase ("virtualHyperV")
			        || m_sUnitType.equalsIgnoreCase ("virtualVmm"))
			{
			    if(!validateCredential())
                {
                    return;
                }
				cd.setCardId(VirtualizationConstants.CardEnum.VIRTUALMACHINES.getCardId());
			}
		}
	}
	
	/**
     * This method will be used in case VMM
     * credentials card
     */
    public void executeNextOnVMMCredentials()
    {
        Trace.logInfo(TRACE_CONTEXT + "executeNextOnVmmCredentials", " executeNextOnHyperVCredentials called ");
        ControllerData cd = getControllerData();
        // get the errors from Deck card.
        cd.performDefaultCardValidation();
        
        cd.getDeckForm().getPropertyValue("AvctUnitProtocol");
    
        if (cd.getErrorCount() == 0)
        {
            cd.getDeckForm();

            // Same rule as the Hyper-V handler: only virtualHyperV or virtualVmm advance, after a
            // successful credential check.
            if (m_sUnitType.equalsIgnoreCase ("virtualHyperV")
                    || m_sUnitType.equalsIgnoreCase ("virtualVmm"))
            {
                if(!validateCredential())
                {
                    return;
                }
                cd.setCardId(VirtualizationConstants.CardEnum.VIRTUALMACHINES.getCardId());
            }
        }
    }

	/*
	 * This method will be used in case of back button
	 */
	public void executeBack()
	{
		Trace.logInfo (TRACE_CONTEXT + "executeBack",
		        "Executing back control");
		ControllerData cd = getControllerData ( );
		String cardId = cd.getCardId();
		// For virtualHyperV and virtualVmm, populateIpAddressCard sets no protocol default, and
		// those types are matched before unitProtocol is compared.
		String unitProtocol = cd.getDeckForm().getPropertyValue("AvctUnitProtocol");
	
		// From the machines card the back target depends on the unit type first, then on the
		// protocol. For example, virtualCenter on https goes back to CERTIFICATE, and
		// virtualHyperV goes to HYPERV_CREDENTIALS whatever the protocol.
		if (cardId.equalsIgnoreCase(VirtualizationConstants.CardEnum.VIRTUALMACHINES.getCardId()))
        {
			if( m_sUnitType.equalsIgnoreCase ("virtualHyperV") )
            {
                cd.setCardId(VirtualizationConstants.CardEnum.HYPERV_CREDENTIALS.getCardId());
            }
            else if( m_sUnitType.equalsIgnoreCase ("virtualVmm") )
            {
                cd.setCardId(VirtualizationConstants.CardEnum.VMM_CREDENTIALS.getCardId());
            }
			else if( unitProtocol.equals("https") )
            {
                cd.setCardId(VirtualizationConstants.CardEnum.CERTIFICATE.getCardId());
            }
			else if (unitProtocol.equals("http"))
            {
                cd.setCardId(VirtualizationConstants.CardEnum.CREDENTIALS.getCardId());
            }
            
        }
		else if (cardId.equalsIgnoreCase(VirtualizationConstants.CardEnum.EXIT.getCardId()))
		{	
			// Going back from EXIT always returns to the machines card.
			cd.setCardId(VirtualizationConstants.CardEnum.VIRTUALMACHINES.getCardId());
		}
		else if (cardId.equalsIgnoreCase(VirtualizationConstants.CardEnum.CREDENTIALS.getCardId()))
		{
			// Xen credentials go back to the Xen address card explicitly; other types use the
			// framework's default transition.
			if( m_sUnitType.equalsIgnoreCase( "virtualXen" ) )
			{
			    cd.setCardId(VirtualizationConstants.CardEnum.XEN_IPADDRESS.getCardId());
			}
			else
			{
			    cd.performDefaultCardTransition();
			}
		}
		else if( cardId.equalsIgnoreCase(VirtualizationConstants.CardEnum.HYPERV_CREDENTIALS.getCardId()) )
		{
		    cd.setCardId(VirtualizationConstants.CardEnum.HYPERV_IPADDRESS.getCardId());
		}	
		else if( cardId.equalsIgnoreCase(VirtualizationConstants.CardEnum.VMM_CREDENTIALS.getCardId()) )
        {
            cd.setCardId(VirtualizationConstants.CardEnum.VMM_IPADDRESS.getCardId());
        }
		else
			cd.performDefaultCardTransition ( );	
	}

	/*
	 * This method will be used in case of processing the certificate
	 */
	public void executeNextOnCertificate()
	{
		Trace.logInfo(TRACE_CONTEXT, " executeNextOnCertificate called ");
		ControllerData cd = getControllerData();
        FormData deckFd = cd.getDeckForm();
		
		// AvctVirtualCert holds the base64 text set by executeNextOnCredentials or
		// populateCertificateCard.
		String szCertString = deckFd.getPropertyValue("AvctVirtualCert");
		String  szHost = deckFd.getPropertyValue("AvctAddress");
		X509Certificate x509Cert = null;
		try
		{		
			// When decoding yields null, nothing is stored, but the credential check below still
			// runs.
			byte[] byteCert = m_dsview.getUtilityService().decodeBase64(szCertString);
			if(byteCert != null)
				 x509Cert = m_dsview.getUtilityService().getAX509Certificate(byteCert);
			
			
			if(x509Cert != null)
			{
				// Stores the accepted certificate against szHost before the credentials are
				// checked below.
				VirtualDiscoverHelper.setCertificateToPropertyTable(x509Cert, szHost, m_dsview);
			}
		}
		catch (DSViewException dse)
		{
			Trace.logError(TRACE_CONTEXT + "executeNextOnCertificate()", "CardId: "
                    + cd.getCardId() + " Error Message: " + dse.getMessage());

			// A failure to save sends the user back to the certificate card with a field error on
			// AvctVirtualCert, and the credentials are not checked.
			VirtualDiscoverHelper.createErrorPage(cd,
			        "AvctVirtualCert",
			        "virtual.plugin.form.addUserCertificateSaveToDatabaseFailed.label",
			        VirtualizationConstants.CardEnum.CERTIFICATE.getCardId(),
			        "");
			return;
		}
		// The credentials are checked only after the certificate step succeeds; a failure
		// redirects through validateCredential's own card choice.
		if(!validateCredential())
        {
            return;
        }
		cd.performDefaultCardTransition();	
	}

	/*
	 * This method will be used in case of Discovered virtual machines card
	 */
	public void executeNextOnVirtualMachines()
	{
		Trace.logInfo(TRACE_CONTEXT + "executeNextOnVirtualMachines", " executeNextOnVirtualMachines called ");
		ControllerData cd = getControllerData();
		FormData deckFd = cd.getDeckForm();
		cd.performDefaultCardValidation();
		
		// A missing select-all value parses as false, so the user's individual checks are used.
		boolean vmSelectAll = Boolean.parseBoolean(cd.getDeckForm().getPropertyValue(
		        VirtualizationConstants.FormPropEnum.SELECT_ALL.getId()));
		
        //get list of selected vms
        Map vmMap = null;
        List vmList = null;
        if(cd.getErrorCount() == 0)
        {
        	// Options map from "hostId$$vmId" keys to VM names, filled by populateVirtualMachines.
        	vmMap = deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.PROP_DISCOVERED_VMS.getId());
	    	if (!VirtualizationUtils.isMapEmpty(vmMap))
	    	{
	    		//check to see if select all was selected, and set authvms list for saving
	    		if(vmSelectAll)
	    		{
	    			// With select-all on, the property values are replaced by every option key, so
	    			// the stored selection covers every listed VM.
	    			vmList = new ArrayList();
		    		Iterator iter = vmMap.keySet().iterator();
		    		while (iter.hasNext()) 
		    			{
		    				String propName = (String)iter.next();
		    				vmList.add(propName);
		    			}
		    		deckFd.setPropertyValues (VirtualizationConstants.FormPropEnum.PROP_DISCOVERED_VMS.getId(), vmList);
	    		}
	    		else
	    		{
	    			// Otherwise the keys the user checked are taken as they are.
	    			vmList = deckFd.getPropertyValues(VirtualizationConstants.FormPropEnum.PROP_DISCOVERED_VMS.getId());
	    		}   		
	    	
	    	}
         }
		// Xen and Hyper-V set EXIT as the current card before the default transition runs; other
		// types transition from the machines card.
		if (m_sUnitType.equals("virtualXen")|| m_sUnitType.equalsIgnoreCase ("virtualHyperV"))
		{
			cd.setCardId(VirtualizationConstants.CardEnum.EXIT.getCardId());
		}
		cd.performDefaultCardTransition();
	}
	
	/*
	 * This method process and saves the roles to map to.
	 */
	public void executeNextOnVirtualRoles()
	{
		Trace.logInfo(TRACE_CONTEXT + "executeNextOnVirtualRoles", " executeNextOnVirtualRoles called ");
		ControllerData cd = getControllerData();
		FormData deckFd = cd.getDeckForm();

		// The role keys the user ticked on the roles card.
		List saveList = deckFd.getPropertyValues(VirtualizationConstants.FormPropEnum.PROP_ADD_ROLES_LIST.getId());
		Trace.logInfo(TRACE_CONTEXT + "executeNextOnVirtualRoles", " number of roles selected = " + saveList.size() );
		
		Map saveMap = new HashMap();

		for(int i = 0; i < saveList.size(); i++)
		{
			String key = (String)saveList.get(i);
			// The value comes from the map built by the last getMappedRoles call; a ticked key
			// missing from it is saved with a null value.
			List value = (List)m_mappedRoles.get(key);
			saveMap.put(key, value);
		}

		//save the roles map.
		m_virtualAuthRolesHelper.saveRolesMap(saveMap, m_dsview);
		
		// Advances only after saveRolesMap returns.
		cd.performDefaultCardTransition();
	}
	
	// populate card arrays and or properties for respective cards
	public void populateCard ()
	{
		Trace.logInfo(TRACE_CONTEXT + "populateCard", " populateCard called ");
		
	    ControllerData cd = getControllerData ();
        FormData fd = cd.getDeckForm ();     
        String cardID = cd.getCardId ();
		
		// not displaying 'add to database' 
		if( m_sUnitType.equalsIgnoreCase ("virtualXen")
		        || m_sUnitType.equalsIgnoreCase ("virtualHyperV")
		        || m_sUnitType.equalsIgnoreCase ("virtualVmm") )
		{
			// For these three types the prompt is hidden on every card, even one shown with
			// errors.
			hidePrompt(fd, "AvctUseDsview");		
		}

	    // Cards are filled only when there are no errors, so a card shown again with errors keeps
	    // the user's entries.
	    if (cd.getErrorCount() == 0) 
	    {
		    // The generic address card id is swapped for the type-specific one, while
		    // populateIpAddressCard still fills the same form data.
		    if (cardID.equals(VirtualizationConstants.CardEnum.IPADDRESS.getCardId()))
		    {
		    	if( m_sUnitType.equalsIgnoreCase ( "virtualXen" ) )
		    	{
		    	    cd.setCardId(VirtualizationConstants.CardEnum.XEN_IPADDRESS.getCardId());
		    	}
		    	else if( m_sUnitType.equalsIgnoreCase ( "virtualHyperV" ) )
		        {
		            cd.setCardId(VirtualizationConstants.CardEnum.HYPERV_IPADDRESS.getCardId());
		        }
		    	else if( m_sUnitType.equalsIgnoreCase ( "virtualVmm" ) )
                {
                    cd.setCardId(VirtualizationConstants.CardEnum.VMM_IPADDRESS.getCardId());
                }
		    	
		        populateIpAddressCard (fd);    		        
	        }
		    else if (cardID.equals(VirtualizationConstants.CardEnum.CERTIFICATE.getCardId()))
		    	populateCertificateCard(fd);
		    else if (cardID.equals(VirtualizationConstants.CardEnum.VIRTUALMACHINES.getCardId()))
		    	populateVirtualMachines  (fd);
		    else if (cardID.equals(VirtualizationConstants.CardEnum.CREDENTIALS.getCardId()) 
		            || cardID.equals(VirtualizationConstants.CardEnum.HYPERV_CREDENTIALS.getCardId())
		            || cardID.equals(VirtualizationConstants.CardEnum.VMM_CREDENTIALS.getCardId()))
		    {
		    	// The credentials cards are normalised to the Hyper-V or VMM variant; other types
		    	// keep the card requested.
		    	if( m_sUnitType.equalsIgnoreCase ( "virtualHyperV" ) )
                {
                    cd.setCardId(VirtualizationConstants.CardEnum.HYPERV_CREDENTIALS.getCardId());
                }
		    	else if( m_sUnitType.equalsIgnoreCase ( "virtualVmm" ) )
                {
                    cd.setCardId(VirtualizationConstants.CardEnum.VMM_CREDENTIALS.getCardId());
                }
		    	
				populateCredentials ( fd );
		    }
		    else if (cardID.equals(VirtualizationConstants.CardEnum.VIRTUAL_ROLES.getCardId()))
		    {	    	
		    	populateVirtualRoles (fd);
		    }
	    }
	}
	
	/*
	 * populates virtual roles card with the map of roles
	 */
	public void populateVirtualRoles (FormData deckFd)
	{
		// getMappedRoles rebuilds m_mappedRoles and m_sizeListRoles, so the counts below are
		// current. With the five static roles: 0 mapped shows the rolesmapped notice, 3 mapped the
		// some-mapped notice, and 5 the empty label.
		Map mappedRoles = getMappedRoles();
		String szRoleNotice;
		
		if(m_mappedRoles.size() == 0)
			szRoleNotice = VirtualizationUtils.getResourceValue("virtual.deck.addRoles.rolesmapped.label");
		else if(m_mappedRoles.size() != m_sizeListRoles)
			szRoleNotice = VirtualizationUtils.getResourceValue("virtual.deck.addRoles.some.rolesmapped.label");
		else
			szRoleNotice = VirtualizationUtils.getResourceValue("virtual.form.empty.label");
		
		
		deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.ROLE_NOTICE.getId(),
				szRoleNotice);		
	    // The role options are keyed by role id and merged into the form's options map.
	    deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.PROP_ADD_ROLES_LIST.getId()).putAll (mappedRoles);
	}
	
	// populates the Credentials card with Esx/VC credential label(notice) message
	public void populateCredentials (FormData deckFd)
	{
		// The vCenter notice is the default; each following check overrides it for one type, and
		// at most one can match because the type strings differ.
		String sCredentialsNotice = VirtualizationUtils.getResourceValue("virtual.form.addUnitVirtualizationCredentials.vc.notice");
		if( m_sUnitType.equalsIgnoreCase ( "virtualEsx" ) )
			sCredentialsNotice = VirtualizationUtils.getResourceValue("virtual.form.addUnitVirtualizationCredentials.esx.notice");
		if( m_sUnitType.equalsIgnoreCase ( "virtualXen" ) )
			sCredentialsNotice = VirtualizationUtils.getResourceValue("virtual.form.addUnitVirtualizationCredentials.xen.notice");	
		if( m_sUnitType.equalsIgnoreCase ( "virtualHyperV" ) )
            sCredentialsNotice = VirtualizationUtils.getResourceValue("virtual.form.addUnitVirtualizationCredentials.hyperV.notice");
		if( m_sUnitType.equalsIgnoreCase ( "virtualVmm" ) )
            sCredentialsNotice = VirtualizationUtils.getResourceValue("virtual.form.addUnitVirtualizationCredentials.vmm.notice");
		
        deckFd.setPropertyValue (VirtualizationConstants.FormPropEnum.ESX_VC_CREDENTIALS.getId(),
        		sCredentialsNotice);		
	}
	
	// populates the IP Address card with the Esx/Vc notice message and a default protocol of https on port 443
	public void populateIpAddressCard (FormData deckFd)
	{
		Trace.logInfo(TRACE_CONTEXT + "populateIpAddressCard", " populateIpAddressCard called ");
		
        // The https default on port 443 is applied only while no protocol is set, so a user
        // returning to the card keeps their own choice.
        String szProtocol = deckFd.getPropertyValue("AvctUnitProtocol");
        // virtualHyperV and virtualVmm get no default, since their QueryObject is built from a
        // domain rather than a port and protocol.
        if ((szProtocol == null) && !(m_sUnitType.equalsIgnoreCase ("virtualHyperV"))
                && !(m_sUnitType.equalsIgnoreCase ("virtualVmm")))
        {
            deckFd.setPropertyValue("AvctUnitProtocol",
                    "https");
            deckFd.setPropertyValue("AvctPort",
                    String.valueOf(443));
        }
        
		// The vCenter title is the default, replaced per unit type as in populateCredentials.
		String szTitle = VirtualizationUtils.getResourceValue("virtual.form.addUnitVirtualizationIpAddress.vc.notice");
		if( m_sUnitType.equalsIgnoreCase ( "virtualEsx" ) )
			szTitle = VirtualizationUtils.getResourceValue("virtual.form.addUnitVirtualizationIpAddress.esx.notice");
		if( m_sUnitType.equalsIgnoreCase ( "virtualXen" ) )
			szTitle = VirtualizationUtils.getResourceValue("virtual.form.addUnitVirtualizationIpAddress.xen.notice");
		if( m_sUnitType.equalsIgnoreCase ( "virtualHyperV" ) )
            szTitle = VirtualizationUtils.getResourceValue("virtual.form.addUnitVirtualizationIpAddress.hyperV.notice");
		if( m_sUnitType.equalsIgnoreCase ( "virtualVmm" ) )
            szTitle = VirtualizationUtils.getResourceValue("virtual.form.addUnitVirtualizationIpAddress.vmm.notice");
		
		deckFd.setPropertyValue (VirtualizationConstants.FormPropEnum.ESX_VC_NOTICE.getId(),
				szTitle);

	}
	
	// populates the virtual machines card with all virtual machines dicovered from Esx/Vc/XEN or hyperv
	public void populateVirtualMachines (FormData deckFd)
	{
		Trace.logInfo(TRACE_CONTEXT + "populateVirtualMachines", " populateVirtualMachines called ");
		try{
			Trace.logInfo(TRACE_CONTEXT + "populateVirtualMachines", " set the licenses values ");
		    // The query carries the address, user name and password from the form, plus either
		    // port and protocol or a domain.
		    QueryObject qo = getVSIQueryObject();
	
		    // esxMap collects vCenter, VMM and ESX results, xenMap the Xen pool.
		    Map esxMap = new HashMap();
		    Map xenMap = new HashMap();
		    
		    HostSystem hostSystem = null;
	
		    String sVC_EsxNotResponding = VirtualizationUtils.getResourceValue("virtual.form.addVirtualMachines.vc_EsxNotResponding.prompt.label");
		    String sXEN_MemNotResponding = VirtualizationUtils.getResourceValue("virtual.form.addVirtualMachines.xen_MemNotResponding.prompt.label");
		    VirtualizationUtils.getResourceValue("virtual.form.addVirtualMachines.esxNotResponding.prompt.label");
		    String sXenNotResponding = VirtualizationUtils.getResourceValue("virtual.form.addVirtualMachines.xenNotResponding.prompt.label");
		    String sHyperV_NotResponding = VirtualizationUtils.getResourceValue("virtual.form.addVirtualMachines.vc_HyperVNotResponding.prompt.label");
		    VirtualizationUtils.getResourceValue("virtual.form.addVirtualMachines.vmm_HyperVNotResponding.prompt.label");
		    
		    // virtualCenter and virtualVmm are both discovered as a VirtualCenter holding several
		    // hosts.
		    if(m_sUnitType.equals("virtualCenter") || m_sUnitType.equals("virtualVmm"))
		    {
		        Trace.logInfo(TRACE_CONTEXT + "populateVirtualMachines", " discover method called for VirtualCenter ");
		        VirtualCenter vc = (VirtualCenter)VsiPortal.discoverSystem(qo);
		        
		        if (vc != null)	
		        {	        
		            Vector vHosts = vc.getHosts();
                    boolean areAnyEsxsInAnotherZone = false;
                    if(m_sUnitType.equals("virtualCenter"))
                    {
                        // The zone check compares the discovered hosts only with stored units of
                        // the matching host type: virtualEsx under virtualCenter, virtualHyperV
                        // under virtualVmm.
                        areAnyEsxsInAnotherZone = isAnyEsxInAnotherZone(vHosts, vc.getName(), "virtualEsx");
                    }
                    else
                    {
                        areAnyEsxsInAnotherZone = isAnyEsxInAnotherZone(vHosts, vc.getName(), "virtualHyperV");
                    }
                    
                    // If any host belongs to another zone, the wizard shows an error and moves to
                    // the "failed" card before any VM is listed.
                    if(areAnyEsxsInAnotherZone)
                    {
                        VirtualDiscoverHelper.createErrorPage(getControllerData(),null,
                                "virtual.plugin.error.esx.label",
                                getControllerData().getCardId(),
                                "virtual.plugin.error.esx.label");
                        getControllerData().setCardId("failed");
                        return;
                    }
                    
		            // Loops to the count from vc.hosts(); for these types the helper leaves the
		            // options map alone, so the merged map is added once afterwards.
		            for(int i=0; i < vc.hosts(); i++)
		    	    {
		    	        hostSystem = (HostSystem) vHosts.get(i);
                        esxMap.putAll(getHostVirtualMachines(deckFd , hostSystem,sVC_EsxNotResponding));
		    	    }
		            deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.PROP_DISCOVERED_VMS.getId()).putAll(esxMap);
		            vc.cleanup();
		        }
		    }
		    else if(m_sUnitType.equals("virtualEsx"))
		    {
		    	Trace.logInfo(TRACE_CONTEXT + "populateVirtualMachines", "ESX Discovery called" );		        
		    	// A single host is discovered; for virtualEsx getHostVirtualMachines replaces the
		    	// options map itself.
		    	hostSystem = (HostSystem)VsiPortal.discoverSystem(qo);

		    	// A null discovery result shows the not-responding notice in VM_INFO.
		    	if (hostSystem != null)
	    	        esxMap = getHostVirtualMachines(deckFd , hostSystem,sVC_EsxNotResponding);
	    	else
	    	    deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.VM_INFO.getId(),
		    			sVC_EsxNotResponding);
		    }
            else if(m_sUnitType.equals("virtualXen"))
		    {
		    	Trace.logInfo(TRACE_CONTEXT + "populateVirtualMachines", " discover method called for Xen Server " );		        
		    	XenServer xs =(XenServer)VsiPortal.discoverSystem(qo);
		    	// The pool master is taken only when discovery returned a server.
		    	hostSystem = xs == null ? null : xs.getMaster();
		    	Map xenMemMap = new HashMap();
		    	
		    	if (hostSystem != null)
	    	    {
            	    // The master's VMs are collected on their own, labelled with the Xen
            	    // not-responding text.
            	    xenMemMap = getHostVirtualMachines(deckFd,hostSystem,sXenNotResponding);
            	    Trace.logInfo(TRACE_CONTEXT + "populateVirtualMachines", "No. of Master VirtualMachines :" + Integer.toString(xenMemMap.size()));
            	}
            
		    	if(xs != null)
		    	{
        	        Vector xHosts = xs.getHosts();
        	        
		    	    // Each pool host is read with the member not-responding label, and its entries
		    	    // are merged into xenMap.
		    	    for(int i=0; i < xs.hosts(); i++)
		    	    {
            	        hostSystem = (HostSystem) xHosts.get(i);
            	        xenMap.putAll(getHostVirtualMachines(deckFd,hostSystem,sXEN_MemNotResponding));
            	        Trace.logInfo(TRACE_CONTEXT + "populateVirtualMachines", "No. of Host VirtualMachines :" + Integer.toString(xenMap.size()));
            	    }
		    	    
            	    // The master's entries are merged last, so on identical keys the master's
            	    // names win. The helper clears the options map whenever it handles a master
            	    // host, so the putAll below restores every collected entry.
            	    xenMap.putAll(xenMemMap);  
            	    Trace.logInfo(TRACE_CONTEXT + "populateVirtualMachines", "No. of final VirtualMachines: " + Integer.toString(xenMap.size()));
            	    
            	    deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.PROP_DISCOVERED_VMS.getId()).putAll(xenMap);
            	    xs.cleanup();
            	}
            }
            else if(m_sUnitType.equals("virtualHyperV"))
            {
                Trace.logInfo(TRACE_CONTEXT + "populateVirtualMachines", "HyperV Discovery called" );         
                hostSystem = (HostSystem)VsiPortal.discoverSystem(qo);

                // For a reachable host, getHostVirtualMachines fills the options map itself.
                if (hostSystem != null)
                    getHostVirtualMachines(deckFd , hostSystem,sHyperV_NotResponding);
                else
                    deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.PROP_DISCOVERED_VMS.getId(),
                            sHyperV_NotResponding);
            }
		    // The query is cleaned only when no exception was raised.
		    qo.clean();
		}
		catch(VsiException vsiEx)	
		{
            // A VSI failure builds its message key from the error code; for example, code 25 gives
            // "virtual.vsi.error.25".
            String vsiErrorMsg = VirtualizationUtils.getErrorMessage(vsiEx);

            VirtualDiscoverHelper.createErrorPage(getControllerData(),
                      null,
                      "virtual.vsi.error." + vsiEx.getErrorCode(),
                      getControllerData().getCardId(),
                      vsiErrorMsg);
            Trace.logError(TRACE_CONTEXT + "::populateVirtualMachines", "VSI Error Code: " + vsiEx.getErrorCode() 
                    + " " + vsiErrorMsg);
        }
	 	catch(Exception ex) 
	 	{
            // For any other exception the message serves as both the lookup key and the shown
            // text.
            String errorMsg = ex.getMessage();
            VirtualDiscoverHelper.createErrorPage(getControllerData(),
                    null,
                    errorMsg,
                    getControllerData().getCardId(),
                    errorMsg);
            Trace.logError(TRACE_CONTEXT + "::populateVirtualMachines", errorMsg);
	    }
	}
	
	// populates Virtual Machines based on the unit type.
	private Map getHostVirtualMachines(FormData deckFd, 
	        HostSystem hostSystem,
	        String sUnitNotResponding)
	{
		Map esxMap = new HashMap();

		// The not-found text is chosen per unit type; virtualVmm shares the Hyper-V text.
		String sVmNotFound = VirtualizationUtils.getResourceValue("virtual.plugin.form.discoveryWizard.vmNotFound");
		if( m_sUnitType.equalsIgnoreCase ( "virtualXen" ) )
			sVmNotFound = VirtualizationUtils.getResourceValue("virtual.plugin.form.discoveryWizard.xenVmNotFound");
		if( m_sUnitType.equalsIgnoreCase ( "virtualHyperV" ) || m_sUnitType.equalsIgnoreCase ( "virtualVmm" ) )
            sVmNotFound = VirtualizationUtils.getResourceValue("virtual.plugin.form.discoveryWizard.hyperVVmNotFound");
        
		// State is compared trimmed and case-insensitive; a host that is not responding returns an
		// empty map and only sets the VM_INFO notice.
		if(!hostSystem.getState().trim().equalsIgnoreCase("notResponding"))
	    {
		    Trace.logInfo(TRACE_CONTEXT + "getHostVirtualMachines", " HostSystem= " + hostSystem.getIP());		
	        Vector vVm = hostSystem.getVirtualMachines();
	        Trace.logInfo(TRACE_CONTEXT + "getHostVirtualMachines", " HostSystem VMs= " + vVm.size());
		
	        // A host with no VMs sets the not-found notice and returns an empty map.
	        if( VirtualizationUtils.isVectorEmpty(vVm) )
	        {
	        	deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.VM_INFO.getId(),
		    			sVmNotFound);       	
	        }
	        else
	        {
	        	//VC Card uses this card
	        	deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.VM_INFO.getId(),
            			"");
	            // Loops to the count from hostSystem.virtualMachines() while indexing into vVm.
	            for(int k=0; k < hostSystem.virtualMachines(); k++)
	            {
	                VirtualMachine vm = (VirtualMachine) vVm.get(k);
	                Trace.logInfo(TRACE_CONTEXT + "getHostVirtualMachines", " Virtual Machine= " + vm.getName());	            
	                // VMs with an empty id are left out of the map but still cleaned up.
	                if( VirtualizationUtils.isStringEmpty (vm.getID()) == false )
	                {	  
	                    // The key joins the host id and the VM id, so host "h1" with VM "v9" gives
	                    // "h1$$v9"; VMs on different hosts cannot clash unless the host ids match.
	                    String key = hostSystem.getID() + "$$" + vm.getID();
	                    esxMap.put(key, vm.getName());
	                }
	                vm.cleanup();
	            }
	            
	            // For these types the options map is replaced by this host's VMs; for
	            // virtualCenter, virtualVmm and non-master Xen hosts the caller merges the
	            // returned map instead.
	            if (m_sUnitType.equalsIgnoreCase ( "virtualEsx" )
	            		|| m_sUnitType.equalsIgnoreCase ( "virtualHyperV" )
	            		|| (m_sUnitType.equalsIgnoreCase ( "virtualXen" ) && hostSystem.isMaster()) ) // esx card
	            {
	            	deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.PROP_DISCOVERED_VMS.getId()).clear();
	            	deckFd.getPropertyOptionsMap(VirtualizationConstants.FormPropEnum.PROP_DISCOVERED_VMS.getId()).putAll(esxMap);
	            }
	        }
	        hostSystem.cleanup ();
        }
        else
        	deckFd.setPropertyValue(VirtualizationConstants.FormPropEnum.VM_INFO.getId() ,
	    			sUnitNotResponding);

		return esxMap;
	}
	
	/**
     * Find if any ESXs discovered via vCenter or an added ESX are assigned to another zone
     * @param esxsDiscovered
     * @param virtualCenterName
     * @param unitType
     */
    private boolean isAnyEsxInAnotherZone(Vector esxsDiscovered, String virtualCenterName, String unitType)
    {
        // Discovered hosts are compared against the zone active for the current user.
        long userZoneOid = VirtualizationUtils.getUserActiveZone();
        Trace.logInfo(TRACE_CONTEXT + "::isAnyEsxInAnotherZone", "active zone id for user = " + userZoneOid);
        
        boolean isAnyEsxInAnotherZone = false;
        
        //filter the list of esxs for only this unit type
        Map filterMap = new HashMap(1);
        
        // Only stored units of the given type are loaded for comparison.
        filterMap.put("AvctType", unitType);
        
        List esxsInDsview;
        try
        {
            esxsInDsview = VirtualizationUtils.getUnitsFromDb(filterMap);
            
            Iterator iter = esxsDiscovered.iterator();
            while(iter.hasNext())
            {
                HostSystem esx = (HostSystem)iter.next();
                String esxIp = esx.getIP();
                Trace.logInfo(TRACE_CONTEXT + "::isAnyEsxInAnotherZone", "discovered esx name = " 
                        + esx.getName() + " ip = " + esxIp);
                Iterator iter1 = esxsInDsview.iterator();
                while(iter1.hasNext())
                {
                    Map esxMap = (Map)iter1.next();
                    
                    String esxInDsviewIp = (String) esxMap.get("AvctAddress");
                    // Addresses are matched as trimmed strings, so a stored host name does not
                    // match a discovered IP.
                    if(!(esxIp.trim().equals(esxInDsviewIp.trim())))
                        continue;
                    
                    Long esxZone = (Long) esxMap.get("AvctUnitZoneOid");
                    Trace.logInfo(TRACE_CONTEXT + "::isAnyEsxInAnotherZone", "esx zone = " 
                            + esxZone + " ip = " + esxInDsviewIp);
                    // For each discovered host, the first stored match in another zone logs a
                    // failure event and ends the inner loop; the outer loop goes on, so two such
                    // hosts log two events and the result is still true.
                    if(esxZone.longValue() != userZoneOid)
                    {
                        isAnyEsxInAnotherZone = true;
                        VirtualizationUtils.logAddUnitFailEvents(esx.getName(), 
                                (String) esxMap.get("AvctName"),
                                virtualCenterName,
                                new Long(userZoneOid),
                                (String) esxMap.get("AvctUnitZoneName"));
                        Trace.logInfo(TRACE_CONTEXT + "::isAnyEsxInAnotherZone", "found esx in another zone = " + esxMap.get("AvctName"));
                        break;
                    }
                }
            }
        } catch(Throwable t)
        {
            // Any Throwable, from the database read, a cast or a missing field, is logged and the
            // flag found so far is returned, false if no mismatch was seen before it.
            Trace.logError(TRACE_CONTEXT + "::isAnyEsxInAnotherZone", "Got exception getting esxs from dsview: " + t);
        }
        
        return isAnyEsxInAnotherZone;
    }
	
	// populates the SSL certificate card.  If the card exists already, it checks to see if there is a new certificate.
	private void populateCertificateCard(FormData deckFd)
	{
		// An existing value means the certificate was already fetched, usually by
		// executeNextOnCredentials, so no new connection is made.
		String certValue = deckFd.getPropertyValue("AvctVirtualCert");
	
		if (certValue != null)
		{
			Trace.logInfo(TRACE_CONTEXT + "populateCertificateCard", "populateCertificateCard no new value");	
			return;
		}

		X509Certificate cert = null;			
	    String szHost = deckFd.getPropertyValue("AvctAddress");
		String szPort = deckFd.getPropertyValue("AvctPort");

		try
		{
			// Opens an https connection to szHost on szPort to read the server certificate.
			cert = VirtualDiscoverHelper.getAHttpsCert(szHost, 
                    szPort, 
                    TRACE_CONTEXT);
		}
		catch (Exception e)
		{
			Trace.logError(TRACE_CONTEXT, " failed to get certificate form host " + szHost + " prot " + szPort);
			// A failed fetch shows the invalid-address error and leaves the certificate property
			// unset.
			VirtualDiscoverHelper.createErrorPage(getControllerData(),null,
					"virtual.plugin.certificate.invalidAddress.error",
					VirtualizationConstants.FormPropEnum.IPADDRESS.getId(),
					"");
			return;
		}
		
		String szCert = VirtualDiscoverHelper.encodeBase64X509CertificateToString(cert,
                m_dsview,
                TRACE_CONTEXT);
		// A null encoding leaves AvctVirtualCert unset, so the next population of this card tries
		// the fetch again.
		if (szCert != null)
		{
			deckFd.setPropertyValue("AvctVirtualCert", szCert);
		}

	}
	
	// Utility function to create a VSI QueryObject from the values in the deck form.
	private QueryObject getVSIQueryObject()
	{
		// The query is built from the deck form as it stands now, so it reflects the latest
		// address and credentials.
		FormData deckFd = getControllerData().getDeckForm();
        String ip = deckFd.getPropertyValue("AvctAddress");
		String userName = deckFd.getPropertyValue("AvctUserName");
		String password = deckFd.getPropertyValue("AvctPassword");
		String domain = "";
		
		int iPort = 0;
		int iProtocol = 0;
		// A missing domain becomes the empty string.
		if (deckFd.getPropertyValue(
		        "AvctDomain") != null)
			domain = deckFd.getPropertyValue(
			        "AvctDomain");
		// A missing port stays 0, and a non-numeric port makes Integer.parseInt throw
		// NumberFormatException.
		if (deckFd.getPropertyValue("AvctPort") != null)
			iPort = Integer.parseInt(deckFd.getPropertyValue("AvctPort"));

		if( deckFd.getPropertyValue("AvctUnitProtocol") != null )
			iProtocol = VirtualizationUtils.getIntProtocol(deckFd.getPropertyValue("AvctUnitProtocol"));

		// Hyper-V and VMM queries take a domain and no port or protocol.
		if( m_sUnitType.equalsIgnoreCase ( "virtualHyperV" ) || m_sUnitType.equalsIgnoreCase ( "virtualVmm" ) )
            return new QueryObject(m_iUnitType, ip, userName, password, domain);
		
	    return new QueryObject(m_iUnitType, iPort, ip, iProtocol, userName, password);
	}
	
	/* Utility function to determine if the user credentials are valid. On failure it redirects to a
	 * specific card based on the credential problem and shows an error page.
	 */
	private boolean validateCredential()
	{
	    QueryObject qo = getVSIQueryObject();
	    ControllerData cd = getControllerData();
	    
	    try 
	    {
	    	// Any system already known for this query is removed first, and success is declared
	    	// only when confirmSystem returns without a VsiException.
	    	if (VsiPortal.isSystemAvailable(qo))
	    		VsiPortal.removeSystem(qo);	    	
	    	VsiPortal.confirmSystem(qo, true);	    
	    	qo.clean();
	    	return true;
	    } 
	    catch (VsiException vsiEx) 
	    {
	    	String cardId = null;
	    	int errorCode = vsiEx.getErrorCode();
	    	String errorMessage = vsiEx.getMessage();
	    	
	        // Codes 1, 14, 15 and 17 return to the credentials card for the unit type, and every
	        // other code returns to its address card. For example, 15 with virtualVmm gives
	        // VMM_CREDENTIALS, 3 with virtualXen gives XEN_IPADDRESS, and an unlisted code such as
	        // 99 with virtualCenter gives IPADDRESS.
	        switch(errorCode)
	        {	    
	            // These error codes are related to Password related errors
	            case 1:
	            case 14:
	            case 15:
	            case 17:
	                cardId = VirtualizationConstants.CardEnum.CREDENTIALS.getCardId();
	                if( m_sUnitType.equalsIgnoreCase ( "virtualHyperV" ) )
                    {
                        cardId = VirtualizationConstants.CardEnum.HYPERV_CREDENTIALS.getCardId();
                    }
                    else if( m_sUnitType.equalsIgnoreCase ( "virtualVmm" ) )
                    {
                        cardId = VirtualizationConstants.CardEnum.VMM_CREDENTIALS.getCardId();
                    }
	                break;
	            case 2:
	            case 3:
	            case 4:
	            case 5:
	            case 7:
	            	cardId = VirtualizationConstants.CardEnum.IPADDRESS.getCardId();
	            	if( m_sUnitType.equalsIgnoreCase ( "virtualXen" ) )
                    {
                        cardId = VirtualizationConstants.CardEnum.XEN_IPADDRESS.getCardId();
                    }
                    else if( m_sUnitType.equalsIgnoreCase ( "virtualHyperV" ) )
                    {
                        cardId = VirtualizationConstants.CardEnum.HYPERV_IPADDRESS.getCardId();
                    }
                    else if( m_sUnitType.equalsIgnoreCase ( "virtualVmm" ) )
                    {
                        cardId = VirtualizationConstants.CardEnum.VMM_IPADDRESS.getCardId();
                    }
	                break;        
                case 25:
                    cardId = VirtualizationConstants.CardEnum.IPADDRESS.getCardId();
                    if( m_sUnitType.equalsIgnoreCase ( "virtualXen" ) )
                    {
                        cardId = VirtualizationConstants.CardEnum.XEN_IPADDRESS.getCardId();
                    }
                    else if( m_sUnitType.equalsIgnoreCase ( "virtualHyperV" ) )
                    {
                        cardId = VirtualizationConstants.CardEnum.HYPERV_IPADDRESS.getCardId();
                    }
                    else if( m_sUnitType.equalsIgnoreCase ( "virtualVmm" ) )
                    {
                        cardId = VirtualizationConstants.CardEnum.VMM_IPADDRESS.getCardId();
                    }
                    String errorDetails = vsiEx.getErrorDetails();
                    // Only code 25 appends the exception's error details to the shown message.
                    errorMessage = errorMessage + " Connect to the Xen Master http::" + errorDetails;
                    break;
                default:
                    cardId = VirtualizationConstants.CardEnum.IPADDRESS.getCardId();
                    if( m_sUnitType.equalsIgnoreCase ( "virtualXen" ) )
                    {
                        cardId = VirtualizationConstants.CardEnum.XEN_IPADDRESS.getCardId();
                    }
                    else if( m_sUnitType.equalsIgnoreCase ( "virtualHyperV" ) )
                    {
                        cardId = VirtualizationConstants.CardEnum.HYPERV_IPADDRESS.getCardId();
                    }
                    else if( m_sUnitType.equalsIgnoreCase ( "virtualVmm" ) )
                    {
                        cardId = VirtualizationConstants.CardEnum.VMM_IPADDRESS.getCardId();
                    }
                    break;
	        }
	        Trace.logError(TRACE_CONTEXT + "validateCredential()",
	                   VirtualizationUtils.getErrorMessage(vsiEx));
	
	        // The card id changes only when a non-empty id was chosen.
	        if (!VirtualizationUtils.isStringEmpty(cardId))
	            cd.setCardId(cardId);
	    	
	    	Trace.logError(TRACE_CONTEXT + "validateCredential()", 
	    			"error message is :" + vsiEx.getMessage() + "error details :" + vsiEx.getErrorDetails());
	        // The error page goes on the card just chosen, because cd.getCardId now returns the
	        // updated id.
	        VirtualDiscoverHelper.createErrorPage(cd,null,
                    "virtual.vsi.error." + errorCode,
                    cd.getCardId(),
                    errorMessage);	        
	        return false;
	    }
	}
	
	/*
	 * Uses VirtualAuthRolesHelper to get the map of roles for the form.
	 * It will first look for roles.properties file, otherwise will be the default. 
	 */
	private Map getMappedRoles()
	{
		//get list to map
		ArrayList rolesList = new ArrayList();
		// The path is relative, so it resolves against the process working directory.
		File file = new File ("../etc/roles.properties");
		
		//roles.properties file in etc, retrieve values
		if(file.exists())
		{	
			Trace.logInfo(TRACE_CONTEXT + "::getMappedRoles", "roles.properties file in etc, get list of roles from file");
			try
			{
				// A read failure on an existing file falls back to the static list instead of
				// failing the card.
				rolesList = getFromFileRolesList(file);
			}catch(IOException ioe){
				Trace.logError(TRACE_CONTEXT + "::getMappedRoles", "Got IOException: " + ioe);
				rolesList = getFromStaticRolesList();
			}
		}//otherwise use static list of roles
		else
		{ 
			Trace.logInfo(TRACE_CONTEXT + "::getMappedRoles", "roles.properties file not in etc, get static roles list");
			rolesList = getFromStaticRolesList();
		}
		
		//create the map
		try{
			// If createRolesMap throws, the previous m_mappedRoles stays, which starts as an empty
			// map.
			m_mappedRoles = m_virtualAuthRolesHelper.createRolesMap(getVSIQueryObject(), m_dsview, rolesList);
		}catch (VsiException vsi){
			Trace.logError(TRACE_CONTEXT + "getMappedRoles()", "Got vsi exception: " + vsi);
		}
		// The list size is recorded even when mapping failed, so populateVirtualRoles then
		// compares it with the older map.
		m_sizeListRoles = rolesList.size();
		Trace.logInfo(TRACE_CONTEXT + "::getMappedRoles", "number of roles in list = " 
				+ m_sizeListRoles + " number of roles map = " + m_mappedRoles);
	
		return m_mappedRoles;
	}

	private ArrayList getFromFileRolesList(File file) throws IOException
	{
		// Each property key becomes a role id and its value the single user group; the order
		// follows the Properties key set, not the file. For example,
		// "Admin=usergroups.built-in.dsview.admin" gives preempt level "3".
		ArrayList rolesList = new ArrayList();
		//create properties file
		Properties roles = new Properties();
		FileInputStream fis = null;
		try{
			fis = new FileInputStream(file);
			roles.load(fis);
			
			//gets all virtual role keys
			Iterator iter = roles.keySet().iterator();
			//loops through keys get value and create map entry
			while(iter.hasNext())
			{
				String virtualRole = (String)iter.next();
				String dsviewRole = roles.getProperty(virtualRole);

				Map roleMap = new HashMap();
				roleMap.put("AvctRoleId", virtualRole);
				roleMap.put("AvctRolePreemptLevel", getPreemptionLevel(dsviewRole));
				List dsViewRoleList = new ArrayList();
				dsViewRoleList.add(dsviewRole);
				roleMap.put("AvctRoleUserGroupList", dsViewRoleList);

				rolesList.add(roleMap);
			}
		}finally{
			try{
				// Errors from closing the stream are ignored, so they never replace the result or
				// a read exception.
				fis.close();
			}catch(Exception e){
			}
		}
		return rolesList;
	}

	private ArrayList getFromStaticRolesList()
	{
		// Builds five fixed roles: Admin is tied to the built-in admin group, and Anonymous,
		// NoAccess, ReadOnly and View all point to the Everyone group.
		Trace.logInfo(TRACE_CONTEXT + "::getStaticMappedRoles", "getting static mapped roles");
		
		ArrayList rolesList = new ArrayList();
		//DSView administrators user group
		String dsviewGroupDsviewAdmin = "usergroups.built-in.dsview.admin";
		
		//Everyone user group
		String dsviewGroupEveryone = VirtualizationUtils.getResourceValue("usergroups.name.everyone", "Everyone");
		//get preemptlevel for everyone
		String everyonePreempt = getPreemptionLevel(dsviewGroupEveryone);
		
		//Administrator map
		Map adminMap = new HashMap();
		adminMap.put("AvctRoleId", "usergroups.virtual.built-in.Admin");
		// The admin group key maps to preempt level "3" in getPreemptionLevel.
		adminMap.put("AvctRolePreemptLevel", getPreemptionLevel(dsviewGroupDsviewAdmin));
		List dsViewRoleList = new ArrayList();
		dsViewRoleList.add(dsviewGroupDsviewAdmin);
		adminMap.put("AvctRoleUserGroupList", dsViewRoleList);
		rolesList.add(adminMap);
		
		//Anonymous map
		Map anonymousMap = new HashMap();
		anonymousMap.put("AvctRoleId", "usergroups.virtual.built-in.Anonymous");
		// The four Everyone-based roles share one level, which is "1" unless the resolved Everyone
		// name equals one of the admin group keys.
		anonymousMap.put("AvctRolePreemptLevel", everyonePreempt);
		dsViewRoleList = new ArrayList();
		dsViewRoleList.add(dsviewGroupEveryone);
		anonymousMap.put("AvctRoleUserGroupList", dsViewRoleList);
		rolesList.add(anonymousMap);
		
		//NoAccess map
		Map noAccessMap = new HashMap();
		noAccessMap.put("AvctRoleId", "usergroups.virtual.built-in.NoAccess");
		noAccessMap.put("AvctRolePreemptLevel", everyonePreempt);
		dsViewRoleList = new ArrayList();
		dsViewRoleList.add(dsviewGroupEveryone);
		noAccessMap.put("AvctRoleUserGroupList", dsViewRoleList);
		rolesList.add(noAccessMap);
		
		//ReadOnly map
		Map readOnlyMap = new HashMap();
		readOnlyMap.put("AvctRoleId", "usergroups.virtual.built-in.ReadOnly");
		readOnlyMap.put("AvctRolePreemptLevel", everyonePreempt);
		dsViewRoleList = new ArrayList();
		dsViewRoleList.add(dsviewGroupEveryone);
		readOnlyMap.put("AvctRoleUserGroupList", dsViewRoleList);
		rolesList.add(readOnlyMap);
		
		//View map
		Map viewMap = new HashMap();
		viewMap.put("AvctRoleId", "usergroups.virtual.built-in.View");
		viewMap.put("AvctRolePreemptLevel", everyonePreempt);
		dsViewRoleList = new ArrayList();
		dsViewRoleList.add(dsviewGroupEveryone);
		viewMap.put("AvctRoleUserGroupList", dsViewRoleList);
		rolesList.add(viewMap);
		
		return rolesList;
	}

	private String getPreemptionLevel(String dsviewRole)
	{
		// Exact, case-sensitive match: the two admin group keys give "3", the user admin key gives
		// "2", and every other name gives "1".
		String preempt = "1";		
		if (dsviewRole.equals("usergroups.built-in.user.admin")) {
            preempt = "2";
        }
		if (dsviewRole.equals("usergroups.built-in.dsview.admin") 
                || dsviewRole.equals("usergroups.built-in.appliance.admin")) {
            preempt = "3";
        }
		Trace.logInfo(TRACE_CONTEXT + "::getPreemptionLevel", "preemption level returned = " + preempt);
		return preempt;
	}
	
	private String getCertificate(String szHost, String szPort)
	{
		// Fetches the server certificate from host and port and returns it base64-encoded;
		// executeNextOnCredentials treats an empty result as an unreachable address.
		X509Certificate cert = VirtualDiscoverHelper.getAHttpsCert(szHost, 
                szPort, 
                TRACE_CONTEXT);
		String szCert = VirtualDiscoverHelper.encodeBase64X509CertificateToString(cert,
                m_dsview,
                TRACE_CONTEXT);
		return szCert;
	}
	
	
	private void hidePrompt(FormData fd, String szProperty)
	{	
		// Uses the options map when the property has one and otherwise sets the marker as the
		// property's value.
		String szHidePrompt = "HIDE_PROMPT";
		Map mapOptions = fd.getPropertyOptionsMap(szProperty);
		if(mapOptions != null )
			mapOptions.put(szHidePrompt, szHidePrompt);
		else
			fd.setPropertyValue(szProperty, szHidePrompt);
	}
    
	/**
	 * Read all IP address and checks if server name of IP exists in DSView system.
	 * @param serverNameorIP
	 * @throws Exception
	 */
	private boolean isServerInSystem(String serverNameorIP) throws Exception {
        Trace.logInfo(TRACE_CONTEXT + "::isServerInSystem", "check server '" + serverNameorIP + "' in system.");
        
        // A name that does not resolve throws UnknownHostException, which the address handlers
        // show as an error.
        InetAddress[] ipAddresses = InetAddress.getAllByName(serverNameorIP);
        
        // When the input is a single literal address, the host name is looked up and resolved
        // again, so every IP of that host is checked, not just the one typed.
        if(ipAddresses.length == 1 && serverNameorIP.equalsIgnoreCase(ipAddresses[0].getHostAddress())){
            ipAddresses = InetAddress.getAllByName(ipAddresses[0].getHostName());
        }
        
        
        boolean ipExists = false;
        for(int i=0; i<ipAddresses.length; i++){
            Trace.logInfo(TRACE_CONTEXT + "::isServerInSystem", "checking server '" + serverNameorIP + "' for IP " 
                    + ipAddresses[i].getHostAddress() + " in system.");
            // Each resolved IP is checked against stored units of the current unit type.
            ipExists = VirtualDiscoverHelper.isIpExistsInDSView(ipAddresses[i].getHostAddress(),
                    m_sUnitType,
                    m_dsview);
            if(ipExists){
                Object arguments[] = new Object[1];
                arguments[0] = ipAddresses[i].getHostAddress();
                Trace.logInfo(TRACE_CONTEXT + "::isServerInSystem", "found server " + serverNameorIP 
                      + "  in system with IP" + arguments[0]);
                // Throws on the first registered IP, with that IP formatted into the message.
                throw new Exception (VirtualizationUtils.getFormattedMessage(
                       VirtualizationUtils.getResourceValue("virtual.error.form.wizard.ipAddressExists.label"),arguments)
                   );
            }
        }
        
        Trace.logInfo(TRACE_CONTEXT + "::isServerInSystem", "checked server '" + serverNameorIP 
                + "' and its not in the system.");
        
        // Reached only when none of the resolved IPs is registered.
        return false;
	}
	
	/**
	 * Set by initialize from the controller data and compared by almost every method.
	 */
	String m_sUnitType = null;	
	/**
	 * Numeric unit type from VirtualizationUtils.getIntUnitType, passed into every QueryObject.
	 */
	int m_iUnitType = 0;

	/**
	 * Same resource key that getFromStaticRolesList looks up for the Everyone group name.
	 */
	public static final String EVERYONE_DISPLAY_NAME = "usergroups.name.everyone";
}
