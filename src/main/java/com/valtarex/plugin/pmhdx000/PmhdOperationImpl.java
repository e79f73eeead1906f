/*
 * Decides which management operations the plug-in offers for a given appliance, PDU or outlet, and
 * carries out reboot and power requests. The constructor fills fixed sets of operation ID strings:
 * appliance, monitoring and power groups, plus per-model PDU and outlet sets. It then indexes
 * those per-model sets by model type string in two maps. isOperationSupported checks only the
 * combined set, while isOperationSupportedByElement picks a group from the entity's category list
 * and hands the model maps to PowerDataHelper. performOperation sends a reboot document or passes
 * power IDs to PowerDataHelper. The sets and maps are written only in the constructor and only
 * read afterwards.
 */
package com.valtarex.plugin.pmhdx000;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.OperationInterface;
import com.valtarex.plugin.acs8000.AcsAddOn;
import com.valtarex.plugin.common.PowerDataHelper;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class PmhdOperationImpl implements OperationInterface
{
	private static Logger logger = LoggerUtil.getLogger();
	
	private AcsAddOn		m_pmhdAddOn;
	
	/**
	 * Union of the appliance, monitoring and power groups: 3 + 3 + 6 = 12 distinct IDs, since the
	 * groups do not overlap.
	 */
	private Set supportedOperations 		= new HashSet();	
	private Set applianceOperations 		= new HashSet();
	private Set monitorOperations			= new HashSet();
	private Set outletMonitorOperations		= new HashSet();
	private Set powerOperations				= new HashSet();
	private Set thirdparty_powerOperations	= new HashSet();
	
	/**
	 * Keyed by a PDU's AvctType string; the value is the set of operation IDs that model allows,
	 * and several keys share one Set instance, so changing a set changes it for every model mapped
	 * to it.
	 */
	private HashMap pduOperations			= new HashMap();
	/**
	 * Same idea for outlets, keyed by model type; it is passed whole with the outlet's entity map
	 * to PowerDataHelper.isOperationSupportedByTarget.
	 */
	private HashMap outletOperations		= new HashMap();
	
	private Set cyclades_pdu				= new HashSet();
	private Set cyclades_outlet				= new HashSet();
	private Set servertech_pdu				= new HashSet();
	private Set servertech_outlet			= new HashSet();
	private Set spc_pdu						= new HashSet();
	private Set spc_outlet					= new HashSet();
	private Set pm1000_pdu					= new HashSet();
	private Set pm2000_pdu					= new HashSet();	
	private Set pm2000_outlet				= new HashSet();
	private Set pm3000_pdu					= new HashSet();	
	private Set pm3000_outlet				= new HashSet();
	
	public PmhdOperationImpl( AcsAddOn pmhdAddOn )
	{
		m_pmhdAddOn = pmhdAddOn;
		
	    applianceOperations.add( "avctReboot" );
	    applianceOperations.add( "avctDelete" );
	    applianceOperations.add( "avctResync" );
	
	    monitorOperations.add( "avctDataMonitoring" );
	    monitorOperations.add( "avctEnvironmentalMonitoring" );
	    monitorOperations.add( "avctPowerMonitoring" );

	    outletMonitorOperations.add( "avctDataMonitoring" );
	    outletMonitorOperations.add( "avctPowerMonitoring" );
	    
	    powerOperations.add( "avctPowerOn" );
	    powerOperations.add( "avctPowerOff" );
	    powerOperations.add( "avctPowerCycle" );
	    powerOperations.add( "avctPowerLock" );
	    powerOperations.add( "avctPowerUnlock" );
	    powerOperations.add( "avctPowerControl" );
	    
	    thirdparty_powerOperations.add( "avctPowerOn" );
	    thirdparty_powerOperations.add( "avctPowerOff" );
	    thirdparty_powerOperations.add( "avctPowerCycle" );	    
	    thirdparty_powerOperations.add( "avctPowerControl" );
	    
	    // addAll copies the elements present at this moment, so the three groups must be complete
	    // before this point; anything added to them later would not appear in supportedOperations.
	    supportedOperations.addAll( applianceOperations );
	    supportedOperations.addAll( monitorOperations );
	    supportedOperations.addAll( powerOperations );
	
	    cyclades_pdu.add( "avctPowerOn" );
	    cyclades_pdu.add( "avctPowerOff" );
	    cyclades_pdu.add( "avctPowerCycle" );
	    cyclades_pdu.add( "avctPowerLock" );
	    cyclades_pdu.add( "avctPowerUnlock" );
	    cyclades_pdu.add( "avctPowerControl" );
	    cyclades_pdu.add( "avctDataMonitoring" );
	    cyclades_pdu.add( "avctEnvironmentalMonitoring" );
	    cyclades_pdu.add( "avctPowerMonitoring" );
	    
	    cyclades_outlet.add( "avctPowerOn" );
	    cyclades_outlet.add( "avctPowerOff" );
	    cyclades_outlet.add( "avctPowerCycle" );
	    cyclades_outlet.add( "avctPowerLock" );
	    cyclades_outlet.add( "avctPowerUnlock" );
	    cyclades_outlet.add( "avctPowerControl" );
	    
	    servertech_pdu.add( "avctPowerOn" );
	    servertech_pdu.add( "avctPowerOff" );
	    servertech_pdu.add( "avctPowerCycle" );	    
	    servertech_pdu.add( "avctPowerControl" );	    
	    servertech_pdu.add( "avctDataMonitoring" );
	    servertech_pdu.add( "avctEnvironmentalMonitoring" );
	    servertech_pdu.add( "avctPowerMonitoring" );
	    
	    servertech_outlet.add( "avctPowerOn" );
	    servertech_outlet.add( "avctPowerOff" );
	    servertech_outlet.add( "avctPowerCycle" ); 
	    servertech_outlet.add( "avctPowerControl" );
	    
	    spc_pdu.add( "avctPowerOn" );
	    spc_pdu.add( "avctPowerOff" );
	    spc_pdu.add( "avctPowerCycle" );
	    spc_pdu.add( "avctPowerControl" );
	    spc_pdu.add( "avctDataMonitoring" );
	    spc_pdu.add( "avctEnvironmentalMonitoring" );
	    spc_pdu.add( "avctPowerMonitoring" );
	    
	    spc_outlet.add( "avctPowerOn" );
	    spc_outlet.add( "avctPowerOff" );
	    spc_outlet.add( "avctPowerCycle" );
	    spc_outlet.add( "avctPowerControl" );
	    
	    pm1000_pdu.add( "avctDataMonitoring" );
	    pm1000_pdu.add( "avctEnvironmentalMonitoring" );
	    pm1000_pdu.add( "avctPowerMonitoring" );
	    
	    pm2000_pdu.add( "avctDataMonitoring" );
	    pm2000_pdu.add( "avctEnvironmentalMonitoring" );
	    pm2000_pdu.add( "avctPowerMonitoring" );
	    
	    pm2000_outlet.add( "avctDataMonitoring" );
	    pm2000_outlet.add( "avctEnvironmentalMonitoring" );
	    pm2000_outlet.add( "avctPowerMonitoring" );

	    pm3000_pdu.add( "avctPowerOn" );
	    pm3000_pdu.add( "avctPowerOff" );
	    pm3000_pdu.add( "avctPowerCycle" );
	    pm3000_pdu.add( "avctPowerLock" );
	    pm3000_pdu.add( "avctPowerUnlock" );
	    pm3000_pdu.add( "avctPowerControl" );
	    pm3000_pdu.add( "avctDataMonitoring" );
	    pm3000_pdu.add( "avctEnvironmentalMonitoring" );
	    pm3000_pdu.add( "avctPowerMonitoring" );

	    pm3000_outlet.add( "avctPowerOn" );
	    pm3000_outlet.add( "avctPowerOff" );
	    pm3000_outlet.add( "avctPowerCycle" );
	    pm3000_outlet.add( "avctPowerLock" );
	    pm3000_outlet.add( "avctPowerUnlock" );
	    pm3000_outlet.add( "avctPowerControl" );
	    pm3000_outlet.add( "avctDataMonitoring" );
	    pm3000_outlet.add( "avctEnvironmentalMonitoring" );
	    pm3000_outlet.add( "avctPowerMonitoring" );
	    
	    // The 1010, 1020 and 1024 models map to a set holding only the three monitoring IDs, so
	    // power requests on those PDUs are not offered.
	    pduOperations.put( "avctPm8", cyclades_pdu );					
	    pduOperations.put( "avctPm10", cyclades_pdu );					
	    pduOperations.put( "avctPm20", cyclades_pdu );					
	    pduOperations.put( "avctPm42", cyclades_pdu );					
	    pduOperations.put( "avctPm1010", pm1000_pdu );					
	    pduOperations.put( "avctPm1020", pm1000_pdu );					
	    pduOperations.put( "avctPm1024", pm1000_pdu );					
	    pduOperations.put( "avctPm2003", pm2000_pdu );					
	    pduOperations.put( "avctPm2006", pm2000_pdu );					
	    pduOperations.put( "avctPm2010", pm2000_pdu );					
	    pduOperations.put( "avctPm2020", pm2000_pdu );					
	    pduOperations.put( "avctPm2024", pm2000_pdu );					
	    pduOperations.put( "avctPm3003", pm3000_pdu );					
	    pduOperations.put( "avctPm3006", pm3000_pdu );					
	    pduOperations.put( "avctPm3010", pm3000_pdu );					
	    pduOperations.put( "avctPm3020", pm3000_pdu );					
	    pduOperations.put( "avctPm3024", pm3000_pdu );					
	    pduOperations.put( "avctSpc400", spc_pdu );						
	    pduOperations.put( "avctSpc800_810", spc_pdu );					
	    pduOperations.put( "avctSpc1600_1610", spc_pdu );				
	    pduOperations.put( "avctGenericSpc", spc_pdu );					
	    pduOperations.put( "avctGenericPmdServerTech", servertech_pdu );

	    // No outlet entries exist for the 1010, 1020 and 1024 models, so HashMap.get returns null
	    // for those keys.
	    outletOperations.put( "avctPm8", cyclades_outlet );				
	    outletOperations.put( "avctPm10", cyclades_outlet );			
	    outletOperations.put( "avctPm20", cyclades_outlet );			
	    outletOperations.put( "avctPm42", cyclades_outlet );			
	    outletOperations.put( "avctPm2003", pm2000_outlet );			
	    outletOperations.put( "avctPm2006", pm2000_outlet );			
	    outletOperations.put( "avctPm2010", pm2000_outlet );			
	    outletOperations.put( "avctPm2020", pm2000_outlet );			
	    outletOperations.put( "avctPm2024", pm2000_outlet );			
	    outletOperations.put( "avctPm3003", pm3000_outlet );			
	    outletOperations.put( "avctPm3006", pm3000_outlet );			
	    outletOperations.put( "avctPm3010", pm3000_outlet );			
	    outletOperations.put( "avctPm3020", pm3000_outlet );			
	    outletOperations.put( "avctPm3024", pm3000_outlet );			
	    outletOperations.put( "avctSpc400", spc_outlet );				
	    outletOperations.put( "avctSpc800_810", spc_outlet );			
	    outletOperations.put( "avctSpc1600_1610", spc_outlet );			
	    outletOperations.put( "avctGenericSpc", spc_outlet );			
	    outletOperations.put( "avctGenericPmdServerTech", servertech_outlet );	
	}
	
	// OperationInterface
	public boolean isOperationSupported(String szOperationId) throws DSViewException
	{
		// Exact, case-sensitive match; a null ID is not in the set, so it is logged and rejected
		// like any unknown ID.
		if ( !supportedOperations.contains( szOperationId ) )
		{
			logger.info( "operation '" + szOperationId + "' is NOT supported" );
			return false;
		}
		
		// Accepted IDs are logged at FINE and rejected ones at INFO, so routine checks stay quiet
		// at the default level.
		logger.fine( "operation '" + szOperationId + "' is supported" );
	    return true;
	}
	
	public void performOperation( Map controllerMap, Map targetMap, String szOperationId) throws DSViewException
	{
		// Both maps must be non-null: get is called on them before anything else.
		logger.info( "performOperation " + controllerMap.get( "AvctAddress" ) + " " + 
			szOperationId + " target=" + targetMap.get( "AvctName" ) );
		
	    // The two checks are independent, but "avctReboot" is not a power ID, so at most one
	    // branch runs; IDs in neither group, such as "avctDelete" or the monitoring IDs, do
	    // nothing here.
	    if ( "avctReboot".equals( szOperationId ) )
	    {
	    	AvTransFacade facade = AvTransFacade.getInstance();
	    	// Sends "reboot" against "units.overview" to the controller through the shared
	    	// AvTransFacade instance, passing 60000 as the wait value.
	    	facade.exchangeDocument( controllerMap, "units.overview", "reboot", 60000 );
	    }

	    // Per-model limits are not checked here, so any of the six power IDs is forwarded whatever
	    // the target's model.
	    if ( powerOperations.contains( szOperationId ) )
	    {	
	    	 PowerDataHelper.executeIPDUOperations( controllerMap, targetMap, szOperationId );   	
	    }
	}
	
	public boolean isOperationSupportedByUnitType(String szOperationId, String unitType) throws DSViewException
	{
		return false;
	}
	
	public boolean isOperationSupportedByElement(String szOperationId, Map entityMap) throws DSViewException
	{
		// only operations found in the operation sets (within the constructor) are supported
		// for a given entity
		
		logger.info( "isOperationSupportedByElement " + ( entityMap != null ? entityMap.get( "AvctAddress" ) : null ) + " " + szOperationId );
		
		// Categories are tested in a fixed order: an entity listing both the appliance and the PDU
		// category is handled as an appliance only.
		if ( entityMap != null )
		{
			// The value must be an ArrayList (or subclass); a missing key gives null and falls
			// through to false.
			ArrayList categoryArray = (ArrayList)entityMap.get( "AvctCategory" );
			if ( categoryArray != null )
			{
				if ( categoryArray.contains( "avctCategoryAppliance" ) )
				{
			        // Appliances accept appliance and power IDs but not monitoring ones, e.g.
			        // "avctDataMonitoring" on an appliance returns false.
			        if ( applianceOperations.contains( szOperationId ) )
			        {
			        	return true;
			        }
			        
			        if ( powerOperations.contains( szOperationId ) )
			        {
			        	return true;
			        }
				}
				else if ( categoryArray.contains( "avctCategoryCascadeDevice" ) || 
					categoryArray.contains( "avctCategoryPdu" ) )
				{
					// pdu
					
				    String pduModel = (String)entityMap.get( "AvctType" );
				    // A PDU or cascade device with no AvctType falls through to the final false.
				    if ( pduModel != null )
				    {
				    	return PowerDataHelper.isOperationSupportedByPdu( szOperationId, pduModel, pduOperations );
				    }
				}
				else if ( categoryArray.contains( "avctCategoryTargetDevice" ) )
				{
					// outlet
					
					return PowerDataHelper.isOperationSupportedByTarget( szOperationId, entityMap, outletOperations ); 
				}
			}
		}

		// Reached for a null map, missing categories, an unrecognised category, or an appliance
		// asked about an ID outside its two groups.
		return false;
	}
	
	@Override
	public Map performOperationWithStatus(Map controllerMap, Map targetMap, Map params, String szOperationId)
			throws DSViewException {
		return null;
	}

}
