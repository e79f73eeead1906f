/*
 * Collects the shared keys and numbers of the virtualization plugin in one place: unit,
 * connection, viewer, operation and event type strings, Avct-prefixed unit property keys,
 * resource-key prefixes, role table column positions and tab indexes. Every field of the outer
 * class is a public static final constant, so the class holds no per-instance state. Four nested
 * enums each tie a constant to a string id read through a getter. ServerSettingsTabsEnum also
 * pairs that id with a numeric index from the int constants at the end of the class and turns the
 * id into a localized label through VirtualizationUtils.getResourceValue.
 */
package com.valtarex.plugin.virtualization.common;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The class is only a namespace for constants, since nothing in it needs an instance. Its int and
 * String fields are compile-time constants, so classes that use them compile the values in and
 * must be recompiled if one changes.
 */
public class VirtualizationConstants
{
	public static final String AVCTUNITTYPE = "AvctUnitType";
	public static final String SERVER_URL = "serverUrl";

	// unit types
	public static final String ESX_TYPE = "virtualEsx";
	/**
	 * Together with ESX_TYPE above, the six unit type values are all distinct, so an equals check
	 * against one of them tells the kinds of unit apart.
	 */
	public static final String VC_TYPE = "virtualCenter";
	public static final String XEN_TYPE = "virtualXen";
	public static final String HYPERV_TYPE = "virtualHyperV";
	public static final String VMM_TYPE = "virtualVmm";
	public static final String VM_TYPE = "virtualMachine";

	/**
	 * The Xen and Vmm connection values both contain "Managed", like
	 * VIRTUAL_MANAGED_CONNECTION_TYPE, while VIRTUAL_CONNECTION_TYPE does not; match on the full
	 * value, not on the constant name.
	 */
	public static final String VIRTUAL_CONNECTION_TYPE = "virtualConnection";
	public static final String VIRTUAL_MANAGED_CONNECTION_TYPE = "virtualManagedConnection";
	public static final String VIRTUAL_XEN_CONNECTION_TYPE = "virtualXenManagedConnection";
	public static final String VIRTUAL_VMM_CONNECTION_TYPE = "virtualVmmManagedConnection";

	// client tool and viewer types
	public static final String VI_CLIENT_TOOL_TYPE = "viClient";
	public static final String VMWARE_VIEWER_TYPE = "vmwareViewer";
	public static final String HTML5_VMWARE_VIEWER_TYPE = "html5VmwareViewer";
	public static final String HYPERV_VIEWER_TYPE = "hyperVViewer";


	// operation types
	public static final String ESX_REBOOT_OPERATION = "esxRebootOperation";
	/**
	 * The value has no esx prefix, unlike ESX_REBOOT_OPERATION above, and the VM operation values
	 * below lack a vm prefix except for the two forced ones, so a search by prefix will not find
	 * them all.
	 */
	public static final String ESX_FORCED_REBOOT_OPERATION = "forcedRebootOperation";
	public static final String VM_RESET_OPERATION = "resetOperation";
	public static final String VM_POWERON_OPERATION = "powerOnOperation";
	public static final String VM_POWEROFF_OPERATION = "powerOffOperation";
	public static final String VM_SUSPEND_OPERATION = "suspendOperation";
	public static final String VM_FORCED_SHUTDOWN_OPERATION = "forcedVmShutdownOperation";
	public static final String VM_FORCED_RESET_OPERATION = "forcedVmResetOperation";

	// event types
	public static final String REBOOT_START_EVENT = "rebootStartEvent";
	/**
	 * Reboot and forced reboot each have three stages here: start, request failed and failed.
	 * Power-on, power-off, reset and suspend have only start and request failed in their groups,
	 * and their completion and failure events follow further down.
	 */
	public static final String REBOOT_REQUEST_FAILED_EVENT = "rebootRequestFailedEvent";
	public static final String REBOOT_FAILED_EVENT = "rebootFailedEvent";

	public static final String FORCED_REBOOT_START_EVENT = "forcedRebootStartEvent";
	public static final String FORCED_REBOOT_REQUEST_FAILED_EVENT = "forcedRebootRequestFailedEvent";
	public static final String FORCED_REBOOT_FAILED_EVENT = "forcedRebootFailedEvent";

	public static final String POWERON_START_EVENT = "powerOnStartEvent";
	public static final String POWERON_REQUEST_FAILED_EVENT = "powerOnRequestFailedEvent";

	public static final String POWEROFF_START_EVENT = "powerOffStartEvent";
	public static final String POWEROFF_REQUEST_FAILED_EVENT = "powerOffRequestFailedEvent";

	public static final String RESET_START_EVENT = "resetStartEvent";
	public static final String RESET_REQUEST_FAILED_EVENT = "resetRequestFailedEvent";

	public static final String SUSPEND_START_EVENT = "suspendStartEvent";
	public static final String SUSPEND_REQUEST_FAILED_EVENT = "suspendRequestFailedEvent";

	public static final String RESETTING_EVENT = "resettingEvent";
	/**
	 * The value begins with "resetting" rather than "reset", matching RESETTING_EVENT above, so it
	 * does not follow the constant name.
	 */
	public static final String RESET_FAILED_EVENT = "resettingFailedEvent";

	public static final String POWERED_ON_EVENT = "poweredOnEvent";
	/**
	 * Xen has its own powered-on value separate from POWERED_ON_EVENT, and the same split appears
	 * for migration with XEN_MIGRATED_EVENT below.
	 */
	public static final String XEN_POWERED_ON_EVENT = "poweredOnXenEvent";
	public static final String POWER_ON_FAILED_EVENT = "powerOnFailedEvent";

	public static final String POWERED_OFF_EVENT = "poweredOffEvent";
	public static final String POWER_OFF_FAILED_EVENT = "powerOffFailedEvent";

	public static final String SUSPENDED_EVENT = "suspendedEvent";
	public static final String SUSPEND_FAILED_EVENT = "suspendFailedEvent";

	// Esx Acquired Events
	public static final String MIGRATING_EVENT = "migratingEvent";
	public static final String MIGRATED_EVENT = "migratedEvent";
	public static final String XEN_MIGRATED_EVENT = "migratedXenEvent";
	public static final String HOT_MIGRATING_EVENT = "hotMigratingEvent";
	public static final String MIGRATE_FAILED_EVENT = "migrateFailedEvent";

	public static final String RELOCATING_EVENT = "relocatingEvent";
	public static final String RELOCATED_EVENT = "relocatedEvent";
	public static final String RELOCATE_FAILED_EVENT = "relocateFailedEvent";

	public static final String RECONFIGURE_EVENT = "reconfigureEvent";

	public static final String VM_CREATED_EVENT = "vmCreatedEvent";
	public static final String VM_REMOVED_EVENT = "vmRemovedEvent";
	public static final String VM_CLONED_EVENT = "vmCloneEvent";
	public static final String VM_DEPLOYED_EVENT = "vmDeployedEvent";

	public static final String ESX_CREATED_EVENT = "esxCreatedEvent";
	public static final String ESX_CONNECTED_EVENT = "esxConnectedEvent";
	public static final String ESX_REMOVED_EVENT = "esxRemovedEvent";

	public static final String IP_CHANGED_EVENT = "ipAddrChangedEvent";
	public static final String IP_CHANGE_FAILED_EVENT = "ipAddrChangeFailedEvent";
	public static final String SERVICE_ADDRESS_CHANGED_EVENT = "serviceAddrChangedEvent";

	public static final String VM_NAME_CHANGED_EVENT = "vmNameChangedEvent";
	public static final String VM_NAME_CHANGE_FAILED_EVENT = "vmNameChangeFailedEvent";

	public static final String VM_VIEWER_USER_IMPERSONATION_EVENT = "vmImpersonationEvent";
	public static final String VM_VIEWER_OPERATION_USER_IMPERSONATION_EVENT =
			"vmOperationImpersonationEvent";

	public static final String CONNECTION_LOST_EVENT = "connectionLostEvent";
	public static final String CONNECTION_RECOVERED_EVENT = "connectionRecoveredEvent";

	public static final String UNIT_ANOTHER_ZONE_EVENT = "unitInAnotherZoneEvent";
	public static final String UNIT_ANOTHER_ZONE_EVENT_DETAILS = "unitInAnotherZoneSystemEvent";

	// Host Generic Events
	public static final String HOST_SOFT_REBOOT_EVENT = "hostRebootedEvent";
	/**
	 * Soft and hard reboots each have a started and a finished value, and only the hard ones carry
	 * "Force" in the value.
	 */
	public static final String HOST_HARD_REBOOT_EVENT = "hostForceRebootedEvent";
	public static final String HOST_SOFT_REBOOT_STARTED_EVENT = "hostRebootingEvent";
	public static final String HOST_HARD_REBOOT_STARTED_EVENT = "hostForceRebootingEvent";

	public static final String HOST_STARTED_EVENT = "hostStartedEvent";
	public static final String HOST_SHUTDOWN_EVENT = "hostShutdownEvent";

	public static final String VM_INVALID_STATE_EVENT = "vmInvalidOperationEvent";
	public static final String VM_OPERATION_IN_PROGRESS_EVENT = "vmOperationInProgressEvent";

	// VM Generic Events
	public static final String VM_PAUSED_EVENT = "pausedEvent";
	public static final String VM_SAVING_STATE_EVENT = "savingStateEvent";
	public static final String VM_STOPPING_EVENT = "stoppingEvent";
	public static final String VM_PAUSING_EVENT = "pausingEvent";
	public static final String VM_RESUMING_EVENT = "resumingEvent";
	public static final String VM_UNKNOWN_EVENT = "unknownEvent";

	/**
	 * Same string as the id of CardEnum.CERTIFICATE, although nothing in this class links the two
	 * constants.
	 */
	public static final String CERTIFICATE_GROUP = "certificate";
	public static final String VC_NAME = "VC";
	public static final String ESX_NAME = "ESX";
	public static final String VM_NAME = "VirtualMachine";

	// IcmUnit properties
	public final static String PARENT_SERVER = "AvctParentServer";
	/**
	 * Like PARENT_SERVER above, each value from here down to ADD_UNIT_DISVOCER_EXTENSION_ID starts
	 * with "Avct", which keeps these keys apart from the plain type and event strings above.
	 */
	public final static String UPDATE_VM_PRIMARY_IP = "AvctUpdateVMPrimaryIP";
	public final static String USER_NAME = "AvctUserName";
	public final static String USER_PASSWORD = "AvctPassword";
	public final static String USER_CONFIG_PASSWORD = "AvctPasswordConfirm";
	public final static String USE_DSVIEW_CREDENTIALS = "AvctUseDsview";
	public final static String SERVER_PROTOCOL = "AvctUnitProtocol"; // http or https
	public final static String SERVER_PORT = "AvctPort"; // Port (generally 443)
	public final static String SERVER_DOMAIN = "AvctDomain";
	public final static String VIRTUALIZATION_UNIT_GUID = "AvctUnitGuid";
	public final static String VIRTUALIZATION_VM_PARENT_UNIT_TYPE = "AvctVmParentUnitType";
	public final static String VIRTUALIZATION_VM_PARENT_NAME = "AvctVmParentName";

	// store the DSVIEW certificate presented by the virtualization device type.
	public final static String SERVER_CERTIFICATE = "AvctVirtualCert";

	// store the certificate for the server that is shown in the viewer
	public final static String SERVER_VIEW_RECORD_CERTIFICATE = "AvctVirtualRecordCert";

	// store the actual server certificate that needs updating, view latest option
	public static final String SERVER_VIEW_ACTUAL_CERTIFICATE = "AvctVirtualActualCert";

	// store the actual server certificate that needs updating
	public static final String SERVER_NEW_ACTUAL_CERTIFICATE = "AvctVirtualNewActualCert";

	/**
	 * These append "WI" to the SERVER_PROTOCOL and SERVER_PORT values, so client and server
	 * protocol and port are distinct keys.
	 */
	public final static String CLIENT_PROTOCOL = "AvctUnitProtocolWI";
	public final static String CLIENT_PORT = "AvctPortWI";
	public static final String CREDENTIAL_DECK_ID = "AvctCredentialDeck";
	public static final String ADD_UNIT_DISVOCER_EXTENSION_ID = "AvctAddUnitDiscoverExtension";

	/**
	 * PROTOCOL_HTTPS pairs with PORT_HTTPS and PROTOCOL_HTTP with PORT_HTTP, and both protocol
	 * strings are lower case.
	 */
	public final static String PROTOCOL_HTTPS = "https";
	public final static String PROTOCOL_HTTP = "http";

	public final static int PORT_HTTPS = 443; // for https
	public final static int PORT_HTTP = 80; // for http

	/**
	 * The pattern gives a two-digit month and day, a four-digit year, a space, a quoted literal
	 * colon, a space, then 24-hour hours, minutes and seconds and a trailing space, so every
	 * formatted string ends in a blank. The one-argument SimpleDateFormat constructor fixes the
	 * default locale and time zone when the class loads.
	 */
	public static final DateFormat DATE_FORMAT =
			new SimpleDateFormat("MM/dd/yyyy ':' HH:mm:ss ");
	public static final int NUM_FOR_SITE_LICENSE = 100000;
	public static final String UNLIMITED_LICENSES = "Unlimited";

	/**
	 * The prefix ends in a dot, so a suffix can be appended directly to form a key, whereas the
	 * two keys below already end in ".label" and need nothing added.
	 */
	public static final String VSI_ERROR = "virtual.vsi.error.";

	public static final String VIRTUALIZATION_GENERAL_ERROR = "virtual.plugin.error.general.label";

	public static final String VIRTUALIZATION_HYPERV_VM_GENERAL_ERROR =
			"virtual.plugin.error.vmNotPoweredOn.label";

	/**
	 * Like VSI_ERROR, this prefix ends in a dot so that a suffix appended to it forms a complete
	 * resource key.
	 */
	public static final String VMWARE_PRIVILEGE_PREFIX = "virtual.vsi.privilege.";

	/**
	 * Both separators have the same value, so a combined string does not show whether it came from
	 * ESX or Xen. In a regular expression, such as the one String.split takes, "$" is an end
	 * anchor, so there the separator has to be quoted, for example with Pattern.quote.
	 */
	public static final String ESX_VM_SEPERATOR = "$$"; // This delimiter will separate the esx short
															// names and the vmIds.
	public static final String XEN_VM_SEPERATOR = "$$"; // This delimiter will separate the xen
														// short names and the vmIds.

	public static final String ESX_STATUS_NOTRESPONDING = "notResponding";
	/**
	 * Same value as ESX_STATUS_NOTRESPONDING, so a status check against either constant gives the
	 * same result.
	 */
	public static final String XEN_STATUS_NOTRESPONDING = "notResponding";

	/**
	 * Also ends in a dot, so a role name appended to it forms a full resource key.
	 */
	public static final String VIRTUAL_ROLES_BUILT_IN_PREFIX =
			"usergroups.virtual.built-in.";

	/**
	 * Avct-prefixed like the unit property keys above.
	 */
	public static final String VIRTUAL_ROLE_ID = "AvctRoleId";
	public static final String VIRTUAL_ROLE_PREEMPT_LEVEL = "AvctRolePreemptLevel";
	public static final String VIRTUAL_ROLE_USER_GROUP_LIST = "AvctRoleUserGroupList";

	/**
	 * Zero-based column positions for a role table in the order name, type, preempt level, mapped
	 * user groups. They are consecutive, so inserting a column means shifting every later index.
	 */
	public static final int ROLE_NAME_COL_IDX = 0;
	public static final int ROLE_TYPE_COL_IDX = 1;
	public static final int ROLE_PREEMPT_LEVEL_COL_IDX = 2;
	public static final int ROLE_MAPPED_USER_GROUPS_COL_IDX = 3;
	
	/**
	 * Each constant carries a card id read through getCardId. Ids are not unique:
	 * UPDATE_CREDENTIAL and FORM_UPDATECREDENTIAL both carry "updateCredential",
	 * UPDATE_ACCESS_METHODS and FORM_UPDATEACCESSMETHODS both carry "updateAccessMethods", and
	 * SERVER_RESOURCE_POOL_ALLOC_DETAILS and SYS_RESOURCE_POOLS_ALLOC_DETAILS both carry
	 * "sysResourcePoolAllocDetails". A search by id that stops at the first match returns
	 * whichever constant is declared first.
	 */
	public enum CardEnum
	{
		ENTRY("entry"), FAILED("failed"), EXIT("exit"), XEN_IPADDRESS("xenIpAddress"), HYPERV_IPADDRESS("hyperVIpAddress"), VMM_IPADDRESS("vMMIpAddress"), IPADDRESS("ipAddress"), CREDENTIALS("credentials"), HYPERV_CREDENTIALS(
				"hyperVCredentials"), VMM_CREDENTIALS("vMMCredentials"), CERTIFICATE("certificate"), VIRTUALMACHINES("virtualMachines"), VIRTUAL_ROLES("virtualRoles"), VIRTUALMACHINE_DISCOVERY_FAILED(
				"virtualMachineDiscoveryFailed"), VMM_DISCOVERY_FAILED("vmmDiscoveryFailed"), AUTH_ROLES("cardAuthRoles"), AUTH_CREDENTIALS(
				"cardAuthCredentials"), ROLE_PRIVILEGES("cardRolePrivileges"), HOSTED_VMS("hostedVMs"), HOSTED_VMS_IN_ESX("hostedVMsInEsx"), HOSTED_ESXS(
				"hostedESXs"), UPDATE_CREDENTIAL("updateCredential"), UPDATE_ACCESS_METHODS("updateAccessMethods"),
		// window info
				AVCTVIEWCERTIFICATE("AvctViewCertificate"), AVCTVIEWCERTIFICATEDIFF("AvctViewCertificateDiff"), AVCTVIEWNEWCERTIFICATE(
				"AvctViewNewCertificate"), AVCTNOHTTPSREQUEST("AvctNotHttpsRequest"), AVCTVIEWSERVERDOWNCERTIFICATE(
				"AvctViewServerDownCertificate"), AVCTNOCERTINFOAVAILABLE("AvctNoCertInfoAvailable"), UPDATE_SECURITY_VC_ESX("updateSecurityVC_ESX"), UPDATE_ACCESSMETHODS_VC_ESX(
				"updateAccessMethods_VC_ESX"), UPDATE_ACCESSMETHODS_XEN("updateAccessMethods_XEN"), UPDATE_SECURITY_XEN("updateSecurityXEN"), DATACENTERS(
				"dataCenters"), RESOURCE_POOLS("resourcePools"), CLUSTERS("clusters"), SERVER_PROPS_GENERAL("serverPropsGeneral"), SERVER_CONFIG_PROCESSORS(
				"serverConfigProcessors"), SERVER_CONFIG_MEMORY("serverConfigMemory"), SERVER_CONFIG_STORAGE("serverConfigStorage"), SERVER_CONFIG_NETWORKING(
				"serverConfigNetworking"), SERVER_CONFIG_STORAGE_ADAPTERS("serverConfigStorageAdapters"), SERVER_CONFIG_NETWORK_ADAPTERS(
				"serverConfigNetworkAdapters"), SERVER_CONFIG_LICENSED_FEATURES("serverConfigLicensedFeatures"), SERVER_CONFIG_LICENSED_FEATURES_ADDONS(
				"licAddOns"), SERVER_CONFIG_DNS_ROUTING("serverConfigDNS_Routing"), SERVER_CONFIG_VM_STARTUP_SHUTDOWN(
				"serverConfigVMStartShutdown"), SERVER_CONFIG_SECURITY_PROFILE("serverConfigSecurityProfile"), SERVER_CONFIG_SYS_RESOURCE_ALLOC(
				"serverConfigSysResourceAlloc"), SERVER_RESOURCE_POOL_ALLOC_DETAILS("sysResourcePoolAllocDetails"), VM_SUMMARY(
				"vmSummary"), VM_GUEST_DISK_INFO("vmGuestDiskInfo"), VM_DATASTORE("dataStore"), DATE_FILTER("dateFilter"), VIRTUAL_EVENTS(
				"virtualEvents"), TRIGGERED_ALARMS("triggeredAlarms"), DEFINITIONS_ALARMS("definitionsAlarms"), VIRTUAL_TASKS(
				"tasks"), SERVICES_ADDRESS_CONFIGURATION("servicesAddressConfiguration"), DATA_LOG_PORTS_CONFIGURATION(
				"dataLogPortsConfiguration"), VSWITCH_DRILL_VSWITCH_ADAPTERS("vSwitchDrillVSwitchAdapters"), VSWITCH_DRILL_VSWITCH_PORT_GROUPS(
				"vSwitchDrillVSwitchPortGroups"), VSWITCH_DRILL_VSWITCH_VIRTUAL_MACHINES("vSwitchDrillVSwitchVirtualMachines"), SYS_RESOURCE_POOLS_ALLOC_DETAILS(
				"sysResourcePoolAllocDetails"), FORM_UPDATECREDENTIAL("updateCredential"), FORM_UPDATEACCESSMETHODS(
				"updateAccessMethods"), FORM_CERTIFICATE("serverCertificates");

		/**
		 * Not final: the constructor fills it through setCardId, and that public setter can
		 * replace it later.
		 */
		private String m_cardId;

		CardEnum(String cardId)
		{
			this.setCardId(cardId);
		}

		public String getCardId()
		{
			return m_cardId;
		}

		/**
		 * Enum constants are single shared instances, so a call here changes the id that every
		 * caller sees for that constant until the JVM ends.
		 */
		public void setCardId(String cardId)
		{
			this.m_cardId = cardId;
		}
	}

	/**
	 * Follows the CardEnum pattern with a single constant whose id is read through getDeckId.
	 */
	public enum DeckPropEnum
	{
		DECK_AUTH_ROLES("authRoles");

		private String m_DeckId;

		DeckPropEnum(String deckId)
		{
			this.setDeckId(deckId);
		}

		public String getDeckId()
		{
			return m_DeckId;
		}

		/**
		 * Changes the id of the shared constant for all callers, just as CardEnum.setCardId does.
		 */
		public void setDeckId(String DeckId)
		{
			this.m_DeckId = DeckId;
		}
	}

	/**
	 * Each constant carries a form property id read through getId. HOSTED_VMS_LIST and
	 * PROP_HOSTED_VM_TABLE both carry "hostedVMs", so the id alone does not tell them apart. The
	 * list ends with a comma before the semicolon, which Java allows after the last enum constant.
	 */
	public enum FormPropEnum
	{
		// window info
		ESX_DETECTED("esxDetected"), ESX_VC_NOTICE("esxVCNotice"), ESX_VC_CREDENTIALS(
				"esxVCCredentials"), GUEST_OS("guestOS"), GUEST_OS_STATUS("guestOSStatus"), CPU("cpu"), MEMORY(
				"memory"), VIRTUAL_DISK_SIZE("virtualDiskSize"), VMWARE_TOOLS("vmWareTool"), VMWARE_TOOLS_VERSION(
				"vmWareToolsVersion"), IPADDRESS("ipAddress"), DNS_NAME("dnsName"), STATE("state"), HOST(
				"host"), ACTIVE_MKS_CONNECTION("activeMKSConn"), BOOT_TIME("bootTime"), SUSPEND_TIME(
				"suspendTime"), ACTIVE_TASKS("activeTasks"), CPU_USAGE("cpuUsage"), HOST_MEMORY_USAGE(
				"hostMemoryUsage"), GUEST_MEMORY_USAGE("guestMemoryUsage"), VERSION("version"), MODEL(
				"model"), MANUFACTURER("manufacturer"), PROCESSORS("processors"), PROCESSOR_TYPE(
				"processorType"), HYPERTHREADING("hyperthreading"), NO_OF_NICS("noOfNics"), NO_OF_VMS(
				"noOfVMs"), VMOTION_ENABLED("vmotionEnabled"), DATASTORES("dataStores"), PROCESSOR_SPEED(
				"processorSpeed"), PHYSICAL_PROCESSORS("physicalProcessors"), PCS("pcs"), LOGICAL_PROCESSORS(
				"logicalProcessors"), SYS_MODEL("sysModel"), SYS_MANUFACTURER("sysManufacturer"), MEMORY_TOTAL(
				"total"), MEMORY_SYSTEM("system"), VIRTUALMACHINES("virtualMachines"), ROLE_NOTICE(
				"roleNotice"),
		// add/optional card
		SYS_CONSOLE("sysConsole"), DF_MONTH("dfMonth"), DF_DAY("dfDay"), DF_YEAR("dfYear"), DF_HOUR(
				"dfHour"), DF_MINUTES("dfMinutes"), DF_AM_PM("dfAMPM"), DATE_FILTER_INFO("dateFilterInfo"), NAME(
				"name"), DOMAIN("domain"), METHOD("method"), PREFERRED_DNS("preferredDNS"), ALTERNATE_DNS(
				"alternateDNS"), SERVICE_CONSOLE("serviceConsole"), VM_KERNEL("vmKernel"), VM_START_SHUTDOWN(
				"startShutVMs"), VM_START_DELAY("startDelay"), VM_SHUTDOWN_DELAY("shutDelay"), VM_SHUTDOWN_ACTION(
				"shutdownAction"), CPU_RESERVATION("cpuReservation"), CPU_LIMIT("cpuLimit"), CPU_SHARED(
				"cpuShared"), CPU_EXPANDABLE("cpuExpandable"), MEMORY_RESERVATION("memoryReservation"), MEMORY_LIMIT(
				"memoryLimit"), MEMORY_SHARED("memoryShared"), MEMORY_EXPANDABLE("memoryExpandable"), CERT_EDIT_NEW(
				"editNewCertificate"), CERT_EDIT("editCertificate"), CERT_SERVER_DOWN(
				"AvctVirtualDownRecordCert"), NETWORK_LIST("networkList"), DATASTORE_LIST("dataStoreList"), STORAGE_LIST(
				"storageList"), PORT_LIST("portList"), ADAPTER_LIST("adapterList"), VIRTUALMACHINE_LIST(
				"virtualMachineList"), STORAGE_ADAPTER_LIST("storageAdapterList"), NETWORK_ADAPTER_LIST(
				"networkAdaptersList"), HOSTED_VMS_LIST("hostedVMs"), DATACENTERS_LIST("dataCentersList"), CLUSTERS_LIST(
				"clustersList"), HOSTES_ESXS_LIST("hostedESXsList"), RESOURCE_POOLS_LIST(
				"resourcePoolsList"), VIRTUAL_EVENTS_LIST("virtualEventsList"), TASKS_LIST(
				"tasksList"), TRIGGERED_LIST("triggeredList"), DEFINITIONS_LIST("definitionsList"), LICENSE_TYPE_LIST(
				"licenseTypeValues"), VM_STARTUP_LIST("startupOrderList"), FIREWALL_LIST("firewallList"), POOL_LIST(
				"poolList"), VM_IP_ADDRESS_LIST(
				"virtualMachineipAddressesList"), SELECT_ALL("selectAll"),
		// info and filter
				VM_INFO("vmInfo"), LICENSED_USED("licenseUsed"), LICENSE_AVAILABLE("licenseAvailable"), PROP_DISCOVERED_VMS(
				"discoveredVirtualMachines"), CANCEL_FILTER_TASKS("CancelFilterTasks"), CANCEL_FILTER_EVENTS(
				"cancelFilterEvents"), LIC_SERVER("licServer"), HOST_LIC_FILE("hostLicFile"),
		// update credential form fields
				SERVER_TYPE("serverType"), UPDATE_CREDENTIAL_NOTE("updateCredentialNote"),
		// date filter fields
				DATE_FIELD("dateField"), TIME_FIELD("timeField"),
		// role form fields
				PROP_VIRTUAL_ROLES("virtualRoles"), PROP_VIRTUAL_AUTH_CREDENTIAL_NOTE(
				"authCredentialNote"), PROP_DSVIEW_GROUPS("dsviewGroups"), PROP_PREEMPTION_LEVEL(
				"preemptionLevel"), PROP_ROLES_LIST("rolesList"), PROP_ADD_ROLES_LIST("addRolesList"), PROP_IMPORTED_ROLE_NAME(
				"importedRoleName"), PROP_PRIVILEGE_LIST("privilegeList"), PROP_VIRTUAL_ROLE_INFO("virtualRoleInfo"),

		// hosted VMs in auth form fields
				PROP_HOSTED_VM_INFO("hostedVMsNotice"), PROP_HOSTED_VM_TABLE("hostedVMs"),

		// vmware privilege notice field
				PROP_VIRTUAL_AUTH_PRIVILEGE_NOTICE("authPrivilegeNotice"),

		// exit bar
				EXIT("exit"), ;

		private String m_formPropId;

		FormPropEnum(String formPropId)
		{
			this.setId(formPropId);
		}

		public String getId()
		{
			return m_formPropId;
		}

		/**
		 * As with the other enums, this rewrites the id of a shared constant for every user of it.
		 */
		public void setId(String Id)
		{
			this.m_formPropId = Id;
		}
	}

	/**
	 * Each tab pairs a resource id with a numeric index taken from the int constants at the end of
	 * the outer class. Those ints are constant variables, so their values are compiled into the
	 * enum even though they are declared after it. DISKS_TAB and VM_RESOURCES_DISKS_TAB share the
	 * id "plugin.navigation.vmGuestDiskInfo" but have the indexes 14 and 302, so only the index
	 * tells them apart.
	 */
	public enum ServerSettingsTabsEnum
	{
		GENERAL_TAB("plugin.general", GENERAL_TAB_INDEX), HARDWARE_TAB(
				"navnode.management.serverConfig.hardware", HARDWARE_TAB_INDEX), SOFTWARE_TAB(
				"navnode.management.serverConfig.software", SOFTWARE_TAB_INDEX), HOSTED_VM_TAB(
				"navnode.management.serverSettings.hostedVMs", HOSTED_VM_TAB_INDEX), EVENTS_TAB(
				"plugin.virtualEvents", EVENTS_TAB_INDEX), TASKS_TAB("plugin.tasks", TASKS_TAB_INDEX), ALARMS_TAB(
				"plugin.alarms", ALARMS_TAB_INDEX), DATACENTERS_TAB(
				"navnode.management.serverSettings.dataCenters", DATACENTERS_TAB_INDEX), CLUSTERS_TAB(
				"navnode.management.serverSettings.clusters", CLUSTERS_TAB_INDEX), HOSTED_ESX_TAB(
				"navnode.management.serverSettings.hostedESXs", HOSTED_ESX_TAB_INDEX), RESOURCE_POOLS_TAB(
				"navnode.management.serverSettings.resourcePools", RESOURCE_POOLS_TAB_INDEX), DATA_LOGGING_TAB(
				"plugin.datalogging", DATA_LOGGING_TAB_INDEX), RESOURCES_TAB("plugin.resources",
				RESOURCES_TAB_INDEX), VM_SUMMARY_TAB("plugin.summary", VM_SUMMARY_TAB_INDEX), DISKS_TAB(
				"plugin.navigation.vmGuestDiskInfo", DISKS_TAB_INDEX), HOSTED_HOSTS_TAB(
				"plugin.navigation.serverConfig.members", HOSTED_HOSTS_TAB_INDEX),HOSTED_HYPERV_TAB("plugin.navigation.serverConfig.hostedHyperV", HOSTED_HYPERV_TAB_INDEX),
		// sub tabs in Hardware Tab
				HARDWARE_PROCESSORS_TAB("navnode.management.serverconfig.hardware.processors",
						HARDWARE_PROCESSORS_INDEX), HARDWARE_MEMORY_TAB("plugin.memory",
						HARDWARE_MEMORY_INDEX), HARDWARE_STORAGE_TAB(
						"navnode.management.serverConfig.hardware.storage", HARDWARE_STORAGE_INDEX), HARDWARE_NETWORK_TAB(
						"navnode.management.serverConfig.hardware.networking",
						HARDWARE_NETWORKING_INDEX), HARDWARE_STORAGE_ADAPTERS_TAB(
						"navnode.management.serverConfig.hardware.storageAdapters",
						HARDWARE_STORAGE_ADAPTERS_INDEX), HARDWARE_NETWORK_ADAPTERS_TAB(
						"navnode.management.serverConfig.hardware.networkAdapters",
						HARDWARE_NETWORK_ADAPTERS_INDEX),
		// sub tabs in Software Tab
				SOFTWARE_LICENSED_TAB("navnode.management.serverConfig.licensed",
						SOFTWARE_LICENSED_INDEX), SOFTWARE_ADDONS_TAB(
						"navnode.management.serverConfig.software.licensedFeatures.licAddOns",
						SOFTWARE_ADDONS_INDEX), SOFTWARE_DNS_ROUTING_TAB(
						"navnode.management.serverConfig.software.dns_routing",
						SOFTWARE_DNS_ROUTING_INDEX), SOFTWARE_VM_START_STOP_TAB(
						"navnode.management.serverConfig.software.vmStartShutdown",
						SOFTWARE_VM_START_STOP_INDEX), SOFTWARE_SECURITY_PROFILE_TAB(
						"navnode.management.serverConfig.securityProfile",
						SOFTWARE_SECURITY_PROFILE_INDEX), SOFTWARE_SYSTEM_RESOURCE_TAB(
						"navnode.management.serverConfig.software.sysResourceAlloc",
						SOFTWARE_SYSTEM_RESOURCE_INDEX), SOFTWARE_SYSTEM_RESOURCE_TYPE_TAB(
						"virtual.form.serverConfigSysResourceAlloc.sysResourcePoolType.label",
						SOFTWARE_SYSTEM_RESOURCE_TYPE_INDEX), SOFTWARE_VIRTUAL_SERVICE_TAB(
						"navnode.management.serverConfig.software.virtualService",
						SOFTWARE_SYSTEM_VIRTUAL_SERVICE_INDEX), SOFTWARE_UPDATE_TAB(
						"control.update", SOFTWARE_UPDATE_INDEX),

		// sub tabs in VM Resources Tab
				VM_RESOURCES_DATASTORE_TAB("plugin.datastore", VM_RESOURCES_DATASTORE_INDEX), VM_RESOURCES_DISKS_TAB(
						"plugin.navigation.vmGuestDiskInfo", VM_RESOURCES_DISKS_INDEX),

		// sub tabs in Alarms
				ALARMS_TRIGGERED_TAB("plugin.alarms.triggered", ALARMS_TRIGGERED_INDEX), ALARMS_DEFINITIONS_TAB(
						"plugin.alarms.definitions", ALARMS_DEFINITIONS_INDEX);

		private String m_TabId;
		private int m_TabValue;

		/**
		 * Both fields are set through their public setters, which can also change them after the
		 * enum is loaded.
		 */
		ServerSettingsTabsEnum(String id, int value)
		{
			this.setTabId(id);
			this.setTabValue(value);
		}

		public String getTabId()
		{
			return m_TabId;
		}

		/**
		 * Returns the fixed index, not ordinal(). For example, SOFTWARE_UPDATE_TAB is declared
		 * after the tabs with 208 and 209 yet returns 207, so sorting by one does not give the
		 * order of the other.
		 */
		public int getTabValue()
		{
			return m_TabValue;
		}

		/**
		 * Gives the decimal form of the index, so HARDWARE_MEMORY_TAB gives "102" and GENERAL_TAB
		 * gives "0".
		 */
		public String getTabValueStr()
		{
			return Integer.toString(m_TabValue);
		}

		public void setTabId(String TabId)
		{
			this.m_TabId = TabId;
		}

		/**
		 * Changes the index of the shared constant for every caller, which also changes what
		 * getTabValueStr returns.
		 */
		public void setTabValue(int TabValue)
		{
			this.m_TabValue = TabValue;
		}
    
    /**
     * Builds the resource key by wrapping the tab id in "virtual." and ".label", so GENERAL_TAB
     * looks up "virtual.plugin.general.label". The bare tab id is the second argument, alongside
     * the caller's locale. An id that already has these parts, such as that of
     * SOFTWARE_SYSTEM_RESOURCE_TYPE_TAB, gets them twice.
     */
    public String getTabLabel(Locale locale)
    {
      return VirtualizationUtils.getResourceValue("virtual." + getTabId() + ".label", getTabId(), locale);
    }
	}

	/**
	 * Top-level tab indexes run from 0 to 16 without gaps, so a new top-level tab would take 17,
	 * still below the first sub tab range.
	 */
	public static final int GENERAL_TAB_INDEX = 0;
	public static final int HARDWARE_TAB_INDEX = 1;
	public static final int SOFTWARE_TAB_INDEX = 2;
	public static final int HOSTED_VM_TAB_INDEX = 3;
	public static final int EVENTS_TAB_INDEX = 4;
	public static final int TASKS_TAB_INDEX = 5;
	public static final int ALARMS_TAB_INDEX = 6;
	public static final int DATACENTERS_TAB_INDEX = 7;
	public static final int CLUSTERS_TAB_INDEX = 8;
	public static final int HOSTED_ESX_TAB_INDEX = 9;
	public static final int RESOURCE_POOLS_TAB_INDEX = 10;
	public static final int DATA_LOGGING_TAB_INDEX = 11;
	public static final int RESOURCES_TAB_INDEX = 12;
	public static final int VM_SUMMARY_TAB_INDEX = 13;
	public static final int DISKS_TAB_INDEX = 14;
	public static final int HOSTED_HOSTS_TAB_INDEX = 15;
	public static final int HOSTED_HYPERV_TAB_INDEX=16;
	// sub tabs in Hardware Tab
	public static final int HARDWARE_PROCESSORS_INDEX = 101;
	public static final int HARDWARE_MEMORY_INDEX = 102;
	public static final int HARDWARE_STORAGE_INDEX = 103;
	public static final int HARDWARE_NETWORKING_INDEX = 104;
	public static final int HARDWARE_STORAGE_ADAPTERS_INDEX = 105;
	public static final int HARDWARE_NETWORK_ADAPTERS_INDEX = 106;
	// sub tabs in Software Tab
	public static final int SOFTWARE_LICENSED_INDEX = 201;
	public static final int SOFTWARE_ADDONS_INDEX = 202;
	public static final int SOFTWARE_DNS_ROUTING_INDEX = 203;
	public static final int SOFTWARE_VM_START_STOP_INDEX = 204;
	public static final int SOFTWARE_SECURITY_PROFILE_INDEX = 205;
	public static final int SOFTWARE_SYSTEM_RESOURCE_INDEX = 206;
	public static final int SOFTWARE_UPDATE_INDEX = 207;
	public static final int SOFTWARE_SYSTEM_RESOURCE_TYPE_INDEX = 208;
	public static final int SOFTWARE_SYSTEM_VIRTUAL_SERVICE_INDEX = 209;
	// sub tabs in VM Resources Tab
	public static final int VM_RESOURCES_DATASTORE_INDEX = 301;
	public static final int VM_RESOURCES_DISKS_INDEX = 302;
	// sub tabs in Alarms
	public static final int ALARMS_TRIGGERED_INDEX = 401;
	public static final int ALARMS_DEFINITIONS_INDEX = 402;



}
