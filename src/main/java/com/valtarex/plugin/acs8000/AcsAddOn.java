/*
 * Builds and holds the set of management objects the host asks this add-on for. setup reads the
 * host interface from the map key "dsviewInterface", then constructs one implementation of each
 * management interface, handing each a reference back to this add-on. When INFO logging is on,
 * each implementation is wrapped in a dynamic proxy whose TimerInvocationHandler times every
 * interface call. The getters return the stored objects, so setup must run first or they return
 * null.
 */
package com.valtarex.plugin.acs8000;

import com.valtarex.dsview.external.nmmapi.ConfigManagementInterface;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.DialupManagementInterface;
import com.valtarex.dsview.external.nmmapi.FaultManagementInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddOnInterface;
import com.valtarex.dsview.external.nmmapi.NmmManagementInterface;
import com.valtarex.dsview.external.nmmapi.OperationInterface;
import com.valtarex.dsview.external.nmmapi.ToolInterface;
import com.valtarex.dsview.external.nmmapi.WebRequestInterface;
import com.valtarex.plugin.common.NmmRepositoryHandler;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.TimerInvocationHandler;
import com.valtarex.plugin.pmhdx000.PmhdFaultManagementImpl;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Root class of the ACS NMM add-on
 */
public class AcsAddOn implements NmmAddOnInterface
{

	// logging attributes
	private static Logger logger = LoggerUtil.getLogger();

	// instance attributes
	private DSViewInterface m_dsview;
	private NmmManagementInterface m_nmmMgmt;
	private FaultManagementInterface m_faultManagement;
	private ConfigManagementInterface m_configManagement;
	private OperationInterface m_operationInterface;
	private ToolInterface m_tool;
	private DialupManagementInterface m_dialupInterface;

	/**
	 * Static, so all instances share one repository handler; each setup call replaces it with one
	 * built from the current host's repository service.
	 */
	private static NmmRepositoryHandler rp;


	public void setup(Map setupMap) throws DSViewException
	{
		m_dsview = (DSViewInterface) setupMap.get("dsviewInterface");
		// Without the host interface nothing else can be built, and the implementations below read
		// it back through getDSViewInterface, so setup stops here with every other field still
		// null.
		if (m_dsview == null)
		{
			throw new DSViewException("no DSView interface provided");
		}

		// The level is checked only once, here: turning INFO on or off later neither adds nor
		// removes the timing proxies.
		if (logger.isLoggable(Level.INFO))
		{
			// wrap implementation objects in an invocation handler that
			// times the interface calls
			m_nmmMgmt =
				(NmmManagementInterface) Proxy.newProxyInstance(this.getClass()
					.getClassLoader(), new Class[] {NmmManagementInterface.class},
					new TimerInvocationHandler(new AcsManagementImpl(this)));
			// Fault management is served by the implementation from the pmhdx000 package, not one
			// from this package.
			m_faultManagement =
				(FaultManagementInterface) Proxy.newProxyInstance(this.getClass()
					.getClassLoader(), new Class[] {FaultManagementInterface.class},
					new TimerInvocationHandler(new PmhdFaultManagementImpl(this)));
			m_configManagement =
				(ConfigManagementInterface) Proxy.newProxyInstance(this.getClass()
					.getClassLoader(), new Class[] {ConfigManagementInterface.class},
					new TimerInvocationHandler(new AcsConfigManagementImpl(this)));
			m_operationInterface =
				(OperationInterface) Proxy.newProxyInstance(this.getClass().getClassLoader(),
					new Class[] {OperationInterface.class}, new TimerInvocationHandler(
						new AcsOperationImpl(this)));
			m_tool =
				(ToolInterface) Proxy.newProxyInstance(this.getClass().getClassLoader(),
					new Class[] {ToolInterface.class}, new TimerInvocationHandler(new AcsToolImpl(
						this)));

			m_dialupInterface =
				(DialupManagementInterface) Proxy.newProxyInstance(this.getClass()
					.getClassLoader(), new Class[] {DialupManagementInterface.class},
					new TimerInvocationHandler(new AcsDialupManagementImpl(this)));

			rp = NmmRepositoryHandler.createHandler(m_dsview.getRepositoryService());
		}
		else
		{
			// otherwise, use regular management objects
			m_nmmMgmt = new AcsManagementImpl(this);
			// The same implementations as the proxied branch, returned directly to the host.
			m_faultManagement = new PmhdFaultManagementImpl(this);
			m_configManagement = new AcsConfigManagementImpl(this);
			m_operationInterface = new AcsOperationImpl(this);
			m_tool = new AcsToolImpl(this);

			m_dialupInterface = new AcsDialupManagementImpl(this);

			rp = NmmRepositoryHandler.createHandler(m_dsview.getRepositoryService());
		}
	}

	public DSViewInterface getDSViewInterface()
	{
		return m_dsview;
	}

	public FaultManagementInterface getFaultManagementInterface()
	{
		return m_faultManagement;
	}

	public ConfigManagementInterface getConfigManagementInterface()
	{
		return m_configManagement;
	}

	public OperationInterface getOperationInterface()
	{
		return m_operationInterface;
	}

	public ToolInterface getToolInterface()
	{
		return m_tool;
	}

	public NmmManagementInterface getNmmManagementInterface()
	{
		return m_nmmMgmt;
	}

	public DialupManagementInterface getDialupManagementInterface() throws DSViewException
	{
		return m_dialupInterface;
	}

	public WebRequestInterface getWebRequestInterface() throws DSViewException
	{
		// Always throws, so callers asking for web requests must handle DSViewException.
		throw new DSViewException("NOT SUPPORTED");
	}
}
