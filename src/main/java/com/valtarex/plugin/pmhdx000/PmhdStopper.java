package com.valtarex.plugin.pmhdx000;

import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.plugin.acs8000.AcsAddOn;
import com.valtarex.plugin.acs8000.AcsManagementImpl;
import com.valtarex.plugin.acs8000.AcsToolImpl;
import com.valtarex.plugin.common.ssl.ApplianceCommunicationFactory;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.TimerInvocationHandler;

import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Background thread that shuts down appliance communication and leaves the plug-in marked
 * inactive.
 */
public class PmhdStopper extends Thread
{
	private static Logger logger = LoggerUtil.getLogger();
	
	private AcsAddOn m_pmhdNmmAddOn;
	
	private DSViewInterface m_dsviewInterface;
	private AcsManagementImpl m_managementIntf;
	private AcsToolImpl	m_pmhdToolIntf;
	
	/**
	 * Unwrapping happens here, on the thread that creates the stopper, so a failed cast throws to
	 * that caller before run starts.
	 */
	public PmhdStopper( AcsAddOn pmhdNmmAddOn )
	{
		setName( getClass().getName() );
		m_pmhdNmmAddOn = pmhdNmmAddOn;
		m_dsviewInterface = m_pmhdNmmAddOn.getDSViewInterface();
		
		// since one or both of the pmhdNmmAddOn interfaces may be wrapped by a TimerInvocationHandler,
		// dynamically get the management & tool implementations, since we refer to these objects
		// directly to set the operational status
		
		Object obj = m_pmhdNmmAddOn.getNmmManagementInterface();
		if ( obj instanceof AcsManagementImpl )
		{
			m_managementIntf = (AcsManagementImpl)obj;
		}
		else
		{
			// Same proxy unwrapping as the starter; a non-TimerInvocationHandler proxy fails the
			// cast here.
			TimerInvocationHandler ih = (TimerInvocationHandler)Proxy.getInvocationHandler( obj );
			m_managementIntf  = (AcsManagementImpl)ih.getTarget();
		}
		
		obj = m_pmhdNmmAddOn.getToolInterface();
		if ( obj instanceof AcsToolImpl )
		{
			m_pmhdToolIntf = (AcsToolImpl)obj;
		}
		else
		{
			TimerInvocationHandler ih = (TimerInvocationHandler)Proxy.getInvocationHandler( obj );
			m_pmhdToolIntf = (AcsToolImpl)ih.getTarget();
		}
	}

	/**
	 * Status is set to inactive even if the communication shutdown throws, because the exception
	 * is only logged.
	 */
	public void run()
	{
		// Only Exception is caught; an Error from shutdown ends the thread before the final status
		// is set, leaving whatever status the caller last published, such as avctNmmShuttingDown.
		try
		{
			// shut down the appliance communication
			
			ApplianceCommunicationFactory.shutdown();
		}
		catch ( Exception ex )
		{
			// error shutting down, report anyway
			
			logger.log( Level.SEVERE, "error stopping ApplianceCommunication", ex );
		}

		// set the operational status to indicate that the plug-in is inactive.
		
		m_managementIntf.setOperationalStatus( "avctNmmInactive" );
	}
}
