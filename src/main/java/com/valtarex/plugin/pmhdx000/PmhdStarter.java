/*
 * Runs plug-in start-up on its own thread and records the outcome as the management object's
 * operational status. The constructor unwraps the management and tool objects from possible timing
 * proxies. doStart then enables dial-up, registers the event and server handlers and the
 * notification listeners for the configured models. Any failed step marks the plug-in inactive. In
 * that case it also reports shutting down and launches a PmhdStopper.
 */
package com.valtarex.plugin.pmhdx000;

import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.plugin.acs8000.AcsAddOn;
import com.valtarex.plugin.acs8000.AcsManagementImpl;
import com.valtarex.plugin.acs8000.AcsToolImpl;
import com.valtarex.plugin.common.ListenerHelper;
import com.valtarex.plugin.common.NMMProperties;
import com.valtarex.plugin.common.NmmServerPropertiesHandler;
import com.valtarex.plugin.common.PlugInEventHandler;
import com.valtarex.plugin.common.dialup.DialUpManager;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.TimerInvocationHandler;

import java.lang.reflect.Proxy;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PmhdStarter extends Thread
{
	private static Logger logger = LoggerUtil.getLogger();
	
	private DSViewInterface m_dsviewInterface;
	private AcsAddOn		m_addOnIntf;
	private AcsToolImpl	m_pmhdToolIntf;
	private AcsManagementImpl m_managementIntf;
	
	public PmhdStarter( AcsAddOn addOnIntf )
	{
		// The class name becomes the thread name, which identifies this thread in logs and dumps.
		setName( getClass().getName() );
		m_addOnIntf = addOnIntf;
		m_dsviewInterface = m_addOnIntf.getDSViewInterface();
		
		// since one or both of the addOnIntf interfaces may be wrapped by a TimerInvocationHandler,
		// dynamically get the management & tool implementations, since we refer to these objects
		// directly to set the operational status
		
		Object obj = m_addOnIntf.getNmmManagementInterface();
		// Anything that is not the implementation itself must be a Proxy whose handler is a
		// TimerInvocationHandler targeting an AcsManagementImpl; otherwise the cast or
		// Proxy.getInvocationHandler throws here.
		if ( obj instanceof AcsManagementImpl )
		{
			m_managementIntf = (AcsManagementImpl)obj;
		}
		else
		{
			TimerInvocationHandler ih = (TimerInvocationHandler)Proxy.getInvocationHandler( obj );
			m_managementIntf = (AcsManagementImpl)ih.getTarget();
		}
		
		obj = m_addOnIntf.getToolInterface();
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

	private void doStart() throws Exception 
	{
		// Starts as active and is downgraded by any failing step; later steps still run after an
		// earlier failure, so a dial-up error still registers listeners but ends inactive.
		String finalStatus = "avctNmmActive";
				
		if ( m_dsviewInterface == null )
		{
			logger.severe( "No DSViewInterface provided. The PMHDx000 plug-in is inactive." );
		    finalStatus = "avctNmmInactive";
		}
		else
		{
			try
			{
				// Catching Throwable turns errors as well as exceptions into an inactive status
				// instead of ending the thread.
				DialUpManager.getInstance().setUseDialUp( true );
			}
			catch ( Throwable ex )
			{
				logger.log( Level.SEVERE, "error initializing ApplianceCommunication class", ex );
				finalStatus = "avctNmmInactive";
			}

		    // register to listen to the OnSite NMM events
		    
		    try
		    {
		    	PlugInEventHandler.getInstance().initialize();
		    	ListenerHelper.getInstance().setNmmEventHandler( PlugInEventHandler.getInstance() );
		    	ListenerHelper.getInstance().setNmmServerHandler( NmmServerPropertiesHandler.getInstance() );
		      
		    	// The "models.codes" property is a comma separated list of pairs. The first element
		    	// of each pair is collected into a separate array and registered.
		    	
		    	String[] modelProp = NMMProperties.getInstance().getProperty( "models.codes" ).split( "," );
		        // The property needs an even number of entries: with five, models has length 2 but
		        // the loop writes index 2 and throws, which the catch below turns into inactive.
		        String[] models = new String[modelProp.length/2];
		    	
		        // Takes every other entry, e.g. "M1,c1,M2,c2" gives models {"M1","M2"}.
		        for ( int i=0, j=0; i < modelProp.length; i+=2, j++ )
		        {
		        	models[j] = modelProp[i];
		        }
		        
		        m_managementIntf.getNotifications().registerListeners( "pmEvent", models );
		    }
		    catch ( Exception ex )
		    {
		    	logger.log( Level.SEVERE, "Error initializing the OnSite notification listeners. ", ex );
		    	finalStatus = "avctNmmInactive";
		    }
		}

		m_managementIntf.setOperationalStatus( finalStatus );
		
		// On failure the stopper runs on its own thread and this one returns without waiting for
		// it.
		if ( "avctNmmInactive".equals( finalStatus ) )
		{
			// shut down since there was an error during start-up
			
			m_managementIntf.setOperationalStatus( "avctNmmShuttingDown" );
			PmhdStopper stopper = new PmhdStopper( m_addOnIntf );
			stopper.start();
		}
	}
	
	public void run() 
	{
	    try
	    {
	    	doStart();
	    }
	    catch ( Exception ex )
	    {
			logger.log( Level.SEVERE, "error starting PmhdNmm", ex );

			// No stopper is started on this path, only the inactive status is set.
			m_managementIntf.setOperationalStatus( "avctNmmInactive" );
	    }
	    finally
	    {
	    	logger.exiting( logger.getName(), "start-up finished" );
	    }
	}
}
