package com.valtarex.plugin.virtualization.common;

import com.valtarex.dsview.external.nmmapi.CachedCredentialService;
import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.LicenseManagerService;
import com.valtarex.dsview.external.nmmapi.NmmAddonContext;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.RepositoryService;
import com.valtarex.dsview.external.nmmapi.UtilityService;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.virtualization.VirtualPlugin;
import com.valtarex.plugin.virtualization.flexhelpers.Detail;
import com.valtarex.plugin.virtualization.util.UnitConverter;
import com.valtarex.protocols.socket.SSHHelper;
import com.valtarex.vsi.collection.PropertyMap;
import com.valtarex.vsi.common.QueryObject;
import com.valtarex.vsi.common.VsiException;
import com.valtarex.vsi.common.VsiPortal;
import com.valtarex.vsi.externals.VSIConstantsInterface;
import com.sshtools.ssh.components.SshRsaPrivateCrtKey;
import com.sshtools.ssh.components.jce.Ssh2RsaPrivateCrtKey;
import com.sshtools.ssh.components.jce.Ssh2RsaPublicKey;
import com.sshtools.ssh.components.SshKeyPair;
import com.sshtools.publickey.SshPrivateKeyFile;
import com.sshtools.publickey.SshPrivateKeyFileFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * Static utility holder for the virtualization plugin: unit-type and protocol codes, query
 * objects, localization, unit conversion and repository lookups.
 */
public class VirtualizationUtils {
    
    /**
     * Localized resource cache keyed by Locale; each value is a HashMap from resource key to
     * string. It is only reached through the synchronized addValue, getValue and
     * clearResourceCache.
     */
    private static HashMap containerMap = new HashMap();
    
    /**
     * getVsiMessage uses this as its trace source. The other methods pass their own literal
     * sources.
     */
    private static final String TRACE_CONTEXT = "VirtualPlugin.VirtualizationUtils::";
    
    /**
     * The list repeats some keys (VM_MEM_USAGE_MB, VM_SUSPEND_TIME), so treat it as a list, not a
     * set, if it is ever iterated.
     */
    private static String[] convertKeys = {
        VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MHZ.getKey(),
        VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey(),
        VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey(),
        VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_LIMIT_MHZ.getKey(),
        VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey(),
        VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey(),
        VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey(),
        VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_USAGE_MB.getKey(),
        VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_RESERVATION_MHZ.getKey(),
        VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_RESERVATION_MB.getKey(),
        VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_LIMIT_MB.getKey(),
        VSIConstantsInterface.KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey(),
        VSIConstantsInterface.KeyNamesEnum.VM_MEM_USAGE_MB.getKey(),
        VSIConstantsInterface.KeyNamesEnum.VM_STORAGE_CAP_KB.getKey(),
        VSIConstantsInterface.KeyNamesEnum.CLUSTER_CPU_RES_MHZ.getKey(),
        VSIConstantsInterface.KeyNamesEnum.CLUSTER_MEMORY_BY.getKey(),
        VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_CPU_USAGE_MHZ.getKey(),
        VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_MAX_CPU_USAGE_MHZ.getKey(),
        VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_MAX_MEM_USAGE_BY.getKey(),
        VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_MEM_USAGE_BY.getKey(),
        VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_RES_CPU_USAGE_MHZ.getKey(),
        VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_RES_MEM_USAGE_BY.getKey(),
        VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_VMRES_CPU_USAGE_MHZ.getKey(),
        VSIConstantsInterface.KeyNamesEnum.HOST_HW_BOOT_TIME.getKey(),
        VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_VMRES_MEM_USAGE_BY.getKey(),
        VSIConstantsInterface.KeyNamesEnum.VM_DISK_CAPACITY_BY.getKey(),
        VSIConstantsInterface.KeyNamesEnum.VM_DISK_FREE_SPACE_BY.getKey(),
        VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey(),
        VSIConstantsInterface.KeyNamesEnum.VM_MEM_USAGE_MB.getKey(),
        VSIConstantsInterface.KeyNamesEnum.VM_MEM_SIZE_MB.getKey(),
        VSIConstantsInterface.KeyNamesEnum.VM_GUEST_MEM_USAGE_MB.getKey(),
        VSIConstantsInterface.KeyNamesEnum.VM_MEM_OVERHEAD.getKey(),
        VSIConstantsInterface.KeyNamesEnum.VM_BOOT_TIME.getKey(),
        VSIConstantsInterface.KeyNamesEnum.TASK_END_TIME.getKey(),
        VSIConstantsInterface.KeyNamesEnum.TASK_QUEUE_TIME.getKey(),
        VSIConstantsInterface.KeyNamesEnum.TASK_START_TIME.getKey(),
        VSIConstantsInterface.KeyNamesEnum.VM_SUSPEND_TIME.getKey(),
        VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey(),
        VSIConstantsInterface.KeyNamesEnum.ALARM_TRIGGERED_TIME.getKey(),
        VSIConstantsInterface.KeyNamesEnum.VM_SUSPEND_TIME.getKey()
    };
    
    /**
     * Creates the per-locale map on first use. Callers only pass non-null values, so a cached null
     * never hides a later lookup.
     */
    private synchronized static void addValue(String key, String value, Locale locale) {
        HashMap localeMap = null;
        // A null locale is a valid HashMap key, so it gets its own map like any other locale.
        if(!containerMap.containsKey(locale)) {
            //If locale does not exist in the cache then create one
            localeMap = new HashMap();
            localeMap.put(key, value);
            containerMap.put(locale, localeMap);
        } else {
            //Retrieve cached keyvalue pairs based on locale and add new entry
            localeMap = (HashMap) containerMap.get(locale);
            localeMap.put(key,value);
        }            
    }
    
    /**
     * Returns null both when the locale has no map and when the key is absent; callers treat
     * either case as a cache miss.
     */
    private synchronized static String getValue(String key, Locale locale) {
        HashMap localeMap = null;
        String value = null;
        localeMap = (HashMap) containerMap.get(locale);
        //Return Value for a given key
        if(localeMap != null) {
            value = (String) localeMap.get(key);
            
        }
        return value;
    }
    
    /**
     * Method to clear containerMap
     */
    public synchronized static void clearResourceCache() {
        // Drops every locale at once, so the next lookup goes back to the utility service.
        containerMap.clear();
    }
    
    /**
     * Replaces Boolean values with localized yes/no strings, in place. A null or empty key means
     * every Boolean entry in each map; otherwise only that key. Non-Boolean values are left as
     * they are.
     */
    public static void convertPropertyMapBooleanValues(List<PropertyMap> listOfPropertyMaps, Locale locale, String key) {
        
        // if key is null replaceAll is true
        boolean replaceAll = (key == null || key.length() == 0);
        
        // The list must not be null. Each map is changed in place, and the list itself is not
        // modified.
        for(int i = 0; i < listOfPropertyMaps.size(); i++) {
            PropertyMap currentMap = listOfPropertyMaps.get(i);
            
            // replace boolean values with string values
            if(replaceAll) {
                // Only values change here, never keys, so writing through setProperty while
                // iterating the key set does not alter the set being walked.
                Set keysSet = currentMap.getKeys();
                Iterator it = keysSet.iterator();
                
                while(it.hasNext()) {
                    String currentKey = it.next().toString();
                    
                    // Only values that are Boolean objects change. A string "true" is left as it
                    // is.
                    if(currentMap.containsKey(currentKey) && (currentMap.get(currentKey) instanceof Boolean)) {
                        // Boolean.toString gives "true" or "false", so parsing it back returns the
                        // same value.
                        if(Boolean.parseBoolean(currentMap.get(currentKey).toString()) == true) {
                            // Both outcomes use the expandable yes and no resource keys, whatever
                            // the property is. When the locale has no resource for the key, the
                            // value becomes "".
                            currentMap.setProperty(currentKey, getResourceValue("virtual.plugin.expandable.yes", locale));
                        } else {
                            currentMap.setProperty(currentKey, getResourceValue("virtual.plugin.expandable.no", locale));
                        }
                    }
                }
                
            } else { // only one key
                if(currentMap.containsKey(key) && (currentMap.get(key) instanceof Boolean)) {
                    if(Boolean.parseBoolean(currentMap.get(key).toString()) == true) {
                        currentMap.setProperty(key, getResourceValue("virtual.plugin.expandable.yes", locale));
                    } else {
                        currentMap.setProperty(key, getResourceValue("virtual.plugin.expandable.no", locale));
                    }
                }
            }
        }
    }
    
    /**
     * Every Detail whose key equals entryKey is updated, not just the first. A Detail with a null
     * key throws here.
     */
    public static void updateDetailProgressBarValues(List<Detail> listOfDetails, String entryKey, String suffix, int currentValue, int min, int max) {
        for(Iterator<Detail> i = listOfDetails.iterator(); i.hasNext();) {
            Detail currentDetail = i.next();
            
            // A null entryKey never matches, because equals(null) is false.
            if(currentDetail.getKey().equals(entryKey)) {
                currentDetail.setCurrentValue(currentValue);
                currentDetail.setMinValue(min);
                currentDetail.setMaxValue(max);
                currentDetail.setLabelSuffix(suffix);
            }
        }
    }
    
    /**
     * Converts each map in place, using the overload below.
     */
    public static void convertPropertyMapUnits(List<PropertyMap> listOfPropertyMaps, UnitConverter uc) {
        // The size is read once. The overload below changes map contents and never this list, so
        // the size stays valid.
        int nSize = listOfPropertyMaps.size();
        
        for(int i = 0; i < nSize; i++) {
            PropertyMap currentMap = listOfPropertyMaps.get(i);
            
            convertPropertyMapUnits(currentMap, uc);
        }
    }
    
    /**
     * Rewrites raw values in place as display strings. The key decides the conversion: MHz keys
     * are scaled by 1000, byte keys and MB keys by 1024, date keys are formatted, and boot or
     * suspend times become elapsed text. Keys that match nothing are left alone.
     */
    public static void convertPropertyMapUnits(PropertyMap propertyMap, UnitConverter uc) {
        
        // As in convertPropertyMapBooleanValues, only values are replaced in this loop, never
        // keys, so the key set being iterated is not altered.
        Iterator it = propertyMap.getKeys().iterator();
        
        while (it.hasNext()) {
            String szValue = "";
            
            String szType = (String)it.next();
            
            // These keys hold MHz as strings. For example, "2400" becomes "2.4 GHz".
            if(
                szType.equals(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_MHZ.getKey()) ||
                szType.equals(VSIConstantsInterface.KeyNamesEnum.HOST_HW_CPU_USAGE_MHZ.getKey()) ||
                szType.equals(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_CPU_RESERVATION_MHZ.getKey()) ||
                
                
                szType.equals(VSIConstantsInterface.KeyNamesEnum.VM_CPU_USAGE_MHZ.getKey()) ||
                
                szType.equals(VSIConstantsInterface.KeyNamesEnum.CLUSTER_CPU_RES_MHZ.getKey()) ||
                
                szType.equals(VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_CPU_USAGE_MHZ.getKey()) ||
                szType.equals(VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_MAX_CPU_USAGE_MHZ.getKey()) ||
                szType.equals(VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_RES_CPU_USAGE_MHZ.getKey()) ||
                szType.equals(VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_VMRES_CPU_USAGE_MHZ.getKey())
                )
            {
                // The value must be a String, or the cast throws ClassCastException.
                szValue = (String)propertyMap.get(szType);
                // The static convertToProcessorUnit is used here, not uc, so the MHz, GHz and THz
                // labels are not localized.
                propertyMap.setProperty(szType, convertToProcessorUnit(szValue, true));
            }
            else if(
                szType.equals(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_TOTAL_BY.getKey()) ||
                
                szType.equals(VSIConstantsInterface.KeyNamesEnum.HOST_HW_PHY_MEM_CONSOLE_BY.getKey()) ||
                szType.equals(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_CAPACITY_BY.getKey()) ||
                szType.equals(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_FREE_SPACE_BY.getKey()) ||
                szType.equals(VSIConstantsInterface.KeyNamesEnum.HOST_HW_DATASTORE_USED_BY.getKey()) ||
                
                szType.equals(VSIConstantsInterface.KeyNamesEnum.CLUSTER_MEMORY_BY.getKey()) ||
                
                szType.equals(VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_MAX_MEM_USAGE_BY.getKey()) ||
                szType.equals(VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_MEM_USAGE_BY.getKey()) ||
                szType.equals(VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_RES_MEM_USAGE_BY.getKey()) ||
                szType.equals(VSIConstantsInterface.KeyNamesEnum.RESOURCE_POOL_VMRES_MEM_USAGE_BY.getKey()) ||
                
                
                szType.equals(VSIConstantsInterface.KeyNamesEnum.VM_DISK_CAPACITY_BY.getKey()) ||
                
                szType.equals(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_FREE_MB.getKey())||
                
                szType.equals(VSIConstantsInterface.KeyNamesEnum.VM_MEM_OVERHEAD.getKey())||
                szType.equals(VSIConstantsInterface.KeyNamesEnum.VM_DISK_FREE_SPACE_BY.getKey())
                )
            {
                szValue = (String)propertyMap.get(szType);
                propertyMap.setProperty(szType, uc.convertToMemoryUnit(szValue,true));
            }
            else if(szType.equals(VSIConstantsInterface.KeyNamesEnum.VM_STORAGE_CAP_KB.getKey()))
            {
                szValue = (String)propertyMap.get(szType);
                propertyMap.setProperty(szType,uc.convertToMemoryUnit(szValue, 0, true));
            }
            else if(szType.equals(VSIConstantsInterface.KeyNamesEnum.HOST_HW_MEM_USAGE_MB.getKey()) ||
                    szType.equals(VSIConstantsInterface.KeyNamesEnum.VM_MEM_USAGE_MB.getKey()) ||
                    szType.equals(VSIConstantsInterface.KeyNamesEnum.VM_MEM_SIZE_MB.getKey()) ||
                    szType.equals(VSIConstantsInterface.KeyNamesEnum.VM_GUEST_MEM_USAGE_MB.getKey()) ||
                    szType.equals(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_MEM_RESERVATION_MB.getKey()))
            {
                szValue = (String)propertyMap.get(szType);
                propertyMap.setProperty(szType,uc.convertToMemoryUnit(szValue, 1, true));
            }
            else if(szType.equals(VSIConstantsInterface.KeyNamesEnum.TASK_QUEUE_TIME.getKey()) ||
                    szType.equals(VSIConstantsInterface.KeyNamesEnum.ALARM_TRIGGERED_TIME.getKey()) ||
                    szType.equals(VSIConstantsInterface.KeyNamesEnum.EVENT_TIME.getKey())||
                    szType.equals(VSIConstantsInterface.KeyNamesEnum.TASK_START_TIME.getKey())||
                    szType.equals(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_INSTALL_DATE.getKey())||
                    szType.equals(VSIConstantsInterface.KeyNamesEnum.HOST_SW_RES_ALLOC_LAST_UPDATED.getKey())||
                    szType.equals(VSIConstantsInterface.KeyNamesEnum.TASK_END_TIME.getKey()))
            {
                // getDateTime takes a list of locales and uses the first one, so the converter's
                // single locale is wrapped in a list.
                ArrayList<Locale> listLocale = new ArrayList<Locale>();
                listLocale.add(uc.getLocale());
                // The value must be a Calendar or absent. An absent value gives "" through
                // getDateTime.
                Calendar dateTime = (Calendar) propertyMap.get(szType);
                szValue = VirtualizationUtils.getDateTime(dateTime, listLocale);
                propertyMap.setProperty(szType, szValue);
            }
            //get the uptime in days, hours or minutes.
            else if(szType.equals(VSIConstantsInterface.KeyNamesEnum.HOST_HW_BOOT_TIME.getKey()) ||
                    szType.equals(VSIConstantsInterface.KeyNamesEnum.VM_BOOT_TIME.getKey()) ||
                    szType.equals(VSIConstantsInterface.KeyNamesEnum.VM_SUSPEND_TIME.getKey()))
            {
                // These labels come from the converter and so follow its locale.
                String szDays = uc.getDays();
                String szMinutes = uc.getMinutes();
                String szHours = uc.getHours();
                
                long lDays = 0;
                long lMinutes = 0;
                
                // The value is either "" or a Calendar. A missing key throws a
                // NullPointerException on equals.
                if(!propertyMap.getProperty(szType).equals("")){ 
                    Calendar upTime = (Calendar) (propertyMap
                                                  .getProperty(szType));
                    if(upTime == null) {
                        szValue = "";
                    } else {
                        lDays = getDaysBetween(upTime);
                        // getDaysBetween truncates, so 47 hours still counts as 1 day and shows as
                        // "24 hours".
                        if(lDays > 0) {
                            if (lDays == 1)
                                szValue = (lDays * 24 + " " + szHours);
                            else
                                szValue = (lDays + " " + szDays);
                        } else {
                            // lDays is reused to hold hours here. Under a day, getMinutesBetween
                            // returns total minutes, so subtracting hours*60 leaves the minute
                            // remainder: 150 minutes minus 2*60 gives 30.
                            lDays = getHoursBetween(upTime);
                            lMinutes = getMinutesBetween(upTime)
                                       - (lDays * 60);
                            if(lMinutes > 0) {
                                // Exactly one hour plus minutes is shown as total minutes instead:
                                // 30 + 1*60 gives "90 minutes".
                                if(lDays > 1)
                                    szValue = (lDays + " " + szHours
                                               + " " + lMinutes + " " + szMinutes);
                                else
                                    szValue = (lMinutes + lDays * 60
                                               + " " + szMinutes);
                            } else {
                                // Exactly 3 hours gives 3 with the hours label. Exactly 1 hour
                                // also takes the hours label.
                                if(lDays > 0)
                                    szValue = (lDays + " " + szHours);
                                else {
                                    // Under one hour, total minutes are shown directly. A future
                                    // start time can give zero or a negative count.
                                    lMinutes = getMinutesBetween(upTime);
                                    szValue = (lMinutes + " " + szMinutes);
                                }
                            }
                        }
                    }
                } else {
                    szValue = "";
                }
                // Every branch ends here, so after conversion the property holds a String even
                // where it held a Calendar.
                propertyMap.setProperty(szType, szValue);
            }
            
        }
    }
    
    /**
     * Constructs a new query object to use when retriving virtualization data
     * 
     * @param controllerMap Map for the VirtualCenter or ESX device
     * @param targetMap Device specific to the unit (virtual machine or esx host)
     * @param useDsview if true, then use a cached credentials stored in dsview, otherwise, use given credentials 
     * rather than using dsview's credentials to connect to the server 
     * @return QueryObject for the specified controller map
     */
    public static QueryObject getQueryObject(VirtualPlugin nmm, Map controllerMap, Map targetMap, boolean useDsview) throws DSViewException {
        Trace.logInfo("virtualizationPlugin:getQueryObject", "controller map unit = " + controllerMap.get("AvctName") + " target map unit = " 
                + targetMap.get("AvctName") + " use dsview credentials = " + useDsview);
        QueryObject qo = new QueryObject();
        
        // Expects AvctExtendedProperties to be present on the controller map; a null here throws a
        // NullPointerException at the first get.
        Map unitExtensionMap = (Map)controllerMap.get("AvctExtendedProperties");
        String parentType = null;
        String parentAddress = (String)unitExtensionMap.get("AvctParentServer");
        boolean isXenMaster = false;
        
        // Only the first repository unit at the parent address is used; its extended properties
        // replace the controller's for protocol, credentials, port and domain.
        if((parentAddress != null) && (parentAddress.trim().length() > 0)) {
            Trace.logInfo("virtualizationPlugin:getQueryObject", "parent address = " + parentAddress);
            Map filterMap = new HashMap();
            filterMap.put("AvctAddress", parentAddress);
            
            Map queryMap = new HashMap();
            queryMap.put("AvctClassification", "avctQueryFilter");
            queryMap.put("AvctQueryClassification", "avctUnit");
            queryMap.put("AvctQueryAttributes", filterMap);
            
            List unitList = nmm.getDSViewInterface().getRepositoryService().getElements(queryMap);
            if((unitList != null) && (unitList.size() > 0)) {
                Map unitMap = (Map)unitList.get(0);
                // The parent unit must carry AvctExtendedProperties. Without them unitExtensionMap
                // becomes null, and the protocol lookup below throws.
                unitExtensionMap = (Map)unitMap.get("AvctExtendedProperties");
                parentType = (String)unitMap.get("AvctType");
            } else {
                Trace.logInfo("virtualizationPlugin:getQueryObject", "no parent unit found in dsview");
            }
        } else {
            // With no parent server, the controller is its own reference. isXenMaster records
            // this, and it later drives pool collection for Xen targets.
            parentAddress = (String)controllerMap.get("AvctAddress");
            parentType = (String)controllerMap.get("AvctType");
            isXenMaster = true;
        }
        
        // A parent server may be given while no unit has that address. Then parentType stays null
        // and maps to 106, and the controller's own extended properties still supply protocol,
        // credentials, port and domain.
        int nParentType = getIntUnitType(parentType);
        Trace.logInfo("virtualizationPlugin:getQueryObject", " parent type = " + nParentType +
                " parent address = " + parentAddress);
        qo.setReferenceType(nParentType);
        qo.setAddress(parentAddress);
        
        // From here on, unitExtensionMap belongs to the parent when one was found, so protocol,
        // system credentials, port and domain all come from the parent unit.
        String protocol = (String) unitExtensionMap.get("AvctUnitProtocol");
        
        Trace.logInfo("virtualizationPlugin:getQueryObject", "protocol = " + 
                (getIntProtocol(protocol)));
        qo.setProtocolType(getIntProtocol(protocol));
        
        String username;
        String password;
        
        // AvctUseDsview chooses the source: cached DSView credentials of the logged-in user, or
        // the username and password stored on the unit.
        if(!useDsview) {
            username = (String)unitExtensionMap.get("AvctUserName");
            password = (String)unitExtensionMap.get("AvctPassword");
        } else {
            username = getUsername(targetMap); 
            // getPassword can return null, and that null is stored in the QueryObject as it is.
            password = getPassword(nmm, username, targetMap);
        }
        Trace.logInfo("virtualizationPlugin:getQueryObject", "username = " + username + 
                (!useDsview ? " using system credentials" : " using logged in credentials"));
        qo.setUserName(username);
        qo.setPassword(password);
        
        String port = (String)unitExtensionMap.get("AvctPort");
        Trace.logInfo("virtualizationPlugin:getQueryObject", " port = " + port);
        // new Integer throws NumberFormatException on a non-numeric port; an empty or null port
        // leaves the QueryObject default.
        if((port != null) && !port.isEmpty()) {
            qo.setPort(new Integer(port));
        }
        
        String domain = (String)unitExtensionMap.get("AvctDomain");
        Trace.logInfo("virtualizationPlugin:getQueryObject", " domain = " + domain);
        if((domain != null) && !domain.isEmpty()) {
            qo.setDomainName(domain);
        }
        
        // The target must have AvctExtendedProperties, or the next line throws a
        // NullPointerException.
        Map targetExtMap = (Map)targetMap.get("AvctExtendedProperties");
        String objectId = (String)targetExtMap.get("AvctUnitGuid");
        Trace.logInfo("virtualizationPlugin:getQueryObject", "object id = " + objectId);
        qo.setObjectId(objectId);
        // unitType must not be null, because equals is called on it directly.
        String unitType = (String)targetMap.get("AvctType");
        int nUnitType = getIntUnitType(unitType);
        // A VM under a Xen parent gets code 201, and a VM under a Hyper-V or VMM parent gets 302.
        // Without these overrides a VM string maps to the default 106.
        if(unitType.equals("virtualMachine") && "virtualXen".equals(parentType)) {
            nUnitType = 201;
        }
        if(unitType.equals("virtualMachine") && ("virtualHyperV".equals(parentType) || "virtualVmm".equals(parentType))) {
            nUnitType = 302;
        }
        // Pool collection is set only for Xen hosts (200), and only when no parent server was
        // given.
        if (nUnitType == 200) {
            qo.setPoolCollect(isXenMaster);
        }
        Trace.logInfo("virtualizationPlugin:getQueryObject", " unit type = " + nUnitType);
        qo.setObjectType(nUnitType);
        
        String unitName = (String)targetMap.get("AvctName");
        Trace.logInfo("virtualizationPlugin:getQueryObject", "setting unit name in query object to " + unitName);
        qo.setUnitName(unitName);
        
        // force a new connection when the target unit belongs to another DSView server
        Map runningServer = getDsviewServerMap();
        Object parentOid=runningServer.get("AvctOid");
        if (parentOid!=null)
        {
        	// A target without AvctServerOid never equals the running server's oid, so its
        	// connection is forced. When no server oid is found, the force flag keeps the
        	// QueryObject default.
        	qo.setForceConnection(!(parentOid.equals(targetMap.get("AvctServerOid"))));
        }
        return qo;
    }
    
    /**
     * This method determines what credentials should be used to authenticate against the target unit
     * @param unitMap contains the extended properties map, which is checked to determine whether or not to use
     * credentials stored in DSView for the logged in user when authenicating.
     * @return true if the DSView credentials of the logged in user should be used
     */
    public static boolean useDsviewCredentials(Map unitMap) {
        boolean useDsviewCredentials = false;
        
        Map unitExtensionMap = (Map)unitMap.get("AvctExtendedProperties");
        
        // new Boolean(String) gives true only for "true" in any case. A missing value or any other
        // text gives false. A unit without AvctExtendedProperties throws here.
        Boolean useDsview = new Boolean((String)unitExtensionMap.get("AvctUseDsview"));
        if(useDsview != null && useDsview.booleanValue()) {
            useDsviewCredentials = true;
        }
        Trace.logInfo("virtualizationPlugin:useDsviewCredentials", "use dsview credentials = " + useDsviewCredentials);
        return useDsviewCredentials;
    }
    
    /*
     * gets currently running DSView
     */
    public static Map getDsviewServerMap() throws DSViewException {
        Map filterMap = new HashMap();
        // The running server is looked up by the address "localhost".
        filterMap.put("AvctAddress", "localhost");
        
        Map queryMap = new HashMap();
        queryMap.put("AvctClassification", "avctQueryFilter");
        queryMap.put("AvctQueryClassification", "avctServer");
        queryMap.put("AvctQueryAttributes", filterMap);
        
        // Without a context factory, an empty map is returned instead of an exception, so callers
        // find no AvctOid.
        if (NmmAddonContextFactory.getNmmAddonContextFactory()==null) return new HashMap();
        return NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView().getRepositoryService().getElement(queryMap);
    }
    
    /**
     * This method will attempt to add two events (a userside event and a systemside event)
     * with the error "can't add unit in another zone" type of error
     * @param unitName name of the unit user is trying to add
     * @param unitNameInDsview name of the unit that exists in DSView
     * @param parentUnit name of unit currently trying to add
     * @param userZoneOid zone of the user, the userside event is only logged if this is not null
     * @param unitZoneName name of the zone the unit exists in
     */
    public static void logAddUnitFailEvents(String unitName, String unitNameInDsview,
            String parentUnit, Long userZoneOid, String unitZoneName) {
        try {
            // Without a user zone oid, only the system-side event is logged.
            if(userZoneOid != null) {
                // log user side event
                String[] arrayOfArgs = new String[2];
                arrayOfArgs[0] = parentUnit;
                arrayOfArgs[1] = unitName;
                // User-side event arguments: the parent name, then the unit name.
                logEvent("unitInAnotherZoneEvent", getUsername(null), userZoneOid, null, arrayOfArgs);
            }
            // log system side event
            Map filterMap = new HashMap(1);
            filterMap.put("AvctType", "virtualEsx");
            String[] arrayOfArgs = new String[4];
            // A null parent falls back to the unit name, so argument 0 is never null from this
            // path.
            if(parentUnit == null) {
                arrayOfArgs[0] = unitName;
            } else {
                arrayOfArgs[0] = parentUnit;
            }
            // The system-side arguments run in this order: the parent or unit name, the unit name,
            // the unit's zone name, then its name in DSView.
            arrayOfArgs[1] = unitName;
            arrayOfArgs[2] = unitZoneName;
            arrayOfArgs[3] = unitNameInDsview;
            // Unlike the user-side event, the system event carries no zone oid.
            logEvent("unitInAnotherZoneSystemEvent",
                    getUsername(null), null, null, arrayOfArgs);
            
        } catch(Exception e) {
            // Every exception is traced and dropped, so callers are never told that an event was
            // not logged.
            Trace.logError("virtualizationPlugin:logAddUnitFailEvents", "got error logging add unit events = " + e); 
        }
        
    }
    
    /** 
     * Method to log an event for Virtualization unit.
     * @param eventName 
     * @param eventUser 
     * @param unitMap 
     * @param arrayOfArgs 
     */
    public static void logEvent(String eventName, String eventUser, Map unitMap, String[] arrayOfArgs) throws Exception {
        // This short form logs with no domain oid.
        logEvent(eventName, eventUser, null, unitMap, arrayOfArgs);
    }
    
    /**
     * Adds an avctEvent element. Null optional parts are left out of the map instead of stored as
     * null. A null event name throws before anything is written, and a null repository service
     * only traces.
     */
    public static void logEvent(String eventName, String eventUser, Long userDomainOid, Map unitMap, String[] arrayOfArgs) throws Exception {
        Trace.logInfo("virtualizationPlugin:logEvent START", "event name = " + eventName);
        // The repository service is fetched before the event-name check, so a missing context
        // factory throws here first.
        RepositoryService repositorySvc = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView().getRepositoryService();
        if (eventName == null) {
            Trace.logError("virtualizationPlugin:logEvent", "event name is null");
            throw new Exception("Event name is missing");
        }
        
        Map eventMap = new HashMap();
        eventMap.put("AvctClassification", "avctEvent");
        eventMap.put("AvctEventName", eventName);
        
        if(userDomainOid != null) {
            eventMap.put("AvctEventDomainOid", userDomainOid);
        }
        
        if(eventUser != null) {
            eventMap.put("AvctEventUser", eventUser);
        }
        
        if (unitMap != null) {
            eventMap.put("AvctEventUnit", unitMap);
        }
        
        if (arrayOfArgs != null) {
            eventMap.put("AvctEventArgs", arrayOfArgs);
        }
        
        Trace.logInfo("virtualizationPlugin:logEvent", "Logging the event into repository , event map is :" + eventMap);				
        if(repositorySvc == null) {
            Trace.logError("virtualizationPlugin:logEvent", "repository service is null, event will not be logged");
        } else {
            //logging the event to repository
            repositorySvc.addElement(eventMap);
        }
        
        Trace.logInfo("virtualizationPlugin:logEvent END", "event name = " + eventName);
    }
    
    /**
     * Method to get the numeric unit type constant 
     * from a string passed to this method 
     * @param    sUnitType String   unit type from remote server
     * @return   integer   resulting unit type from given string
     */
    public static int getIntUnitType(String sUnitType) {
        int nUnitType;
        
        if( isStringEmpty(sUnitType) )
        {
            sUnitType = "";
        }
        
        // These codes must stay in step with getResourceKeyFromUnitType, which maps them back to
        // label keys. Matching ignores case. "virtualMachine", null and any other text all fall
        // through to 106.
        if ( "virtualCenter".equalsIgnoreCase(sUnitType) ) {
            nUnitType = 101;
        } else if ( "virtualEsx".equalsIgnoreCase(sUnitType) ) {
            nUnitType = 100;
        } else if ( "virtualXen".equalsIgnoreCase(sUnitType) ) {
            nUnitType = 200;
        } else if ( "virtualHyperV".equalsIgnoreCase(sUnitType) ) {
            nUnitType = 301;
        } else if ( "virtualVmm".equalsIgnoreCase(sUnitType) ) {
            nUnitType = 300;
        } else {
            // use default instead end up with an error
            nUnitType = 106;
        }
        Trace.logInfo("virtualizationPlugin:getIntUnitType", "returning = " + nUnitType);
        
        return nUnitType;
    }
    
    /**
     * Given a unit type (such as virtualVmm os virtualEsx) get localized version of the unit type
     * @param sUnitType unit type as a string
     * @return localized version of unit type
     */
    public static String getLocalizedStringUnitType(String sUnitType) {
        // if sUnitType is already localized just return it back, otherwise get localization
        if((sUnitType != null) && (sUnitType.trim().length() > 0)) {
            // The type is lower-cased for the key, so "virtualEsx" looks up
            // "virtual.unit.virtualesx.label". When that key is missing, the unit type itself
            // comes back.
            return getResourceValue("virtual.unit."+sUnitType.toLowerCase()+".label", sUnitType);
        } else {
            return sUnitType;
        }
    } 
    
    /**
     * Method to get the numeric remote protocol constant 
     * from a string passed to this method 
     * @param    sProtocol String   protocol from remote server
     * @return   integer   resulting protocol type from given string
     */
    public static int getIntProtocol(String sProtocol) {
        // The default 1 covers null, "https" and every other value. Only "http", in any case,
        // gives 2.
        int nProtocol = 1;
        if(sProtocol != null && sProtocol.equalsIgnoreCase("http")) {
            nProtocol = 2;
        }
        
        Trace.logInfo("virtualizationPlugin:getIntProtocol", "returning = " + nProtocol);
        return nProtocol;
    }
    
    
    /**
     * This method returns the URL to use for getting information from the virtualization server
     * @param unitMap unit to get URL for (expected to be a center or esx unit)
     * @return url for given map 
     */
    public static String getVirtualizationURL(Map unitMap) {
        Map unitExtensionMap = (Map)unitMap.get("AvctExtendedProperties");
        
        // These WI keys are separate from the AvctUnitProtocol and AvctPort keys that
        // getQueryObject reads, so the two pairs are set independently on a unit.
        String protocol = (String)unitExtensionMap.get("AvctUnitProtocolWI");
        String serverAddress = (String)unitMap.get("AvctAddress");
        String port = (String)unitExtensionMap.get("AvctPortWI");
        
        String url = getVirtualizationURL(protocol, serverAddress, port);
        Trace.logInfo("virtualizationPlugin:getVirtualizationURL", "returning = " + url);
        return url;
    }
    
    /**
     * This method returns a string URL to use when connecting to the server 
     */
    public static String getVirtualizationURL(String protocol, String serverAddress, String port) {
        // if protocol is not valid, set it to https
        String url = null;
        
        Trace.logInfo("virtualizationPlugin:getVirtualizationURL", 
                "protocol = " + protocol + 
                " server addr = " + serverAddress + 
                " port = " + port);
        
        if(isStringEmpty(protocol)) {
            Trace.logInfo("virtualizationPlugin:getVirtualizationURL", "protocol is empty");
            protocol = "https";
        }
        
        // The 443 default applies whatever the protocol, so an http URL with no port also gets
        // :443.
        if(isStringEmpty(port)) {
            Trace.logInfo("virtualizationPlugin:getVirtualizationURL", "port is empty");
            port =  Integer.toString(443);
        }
        
        // The default above means protocol is never null here. "HTTP" keeps its case in the URL,
        // and any other value, such as "ftp", becomes https.
        if((protocol != null) && (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https"))) {
            url = protocol;
        } else {
            url = "https";
        }
        
        //add symbols to URL
        url = url + "://";
        try{
            // InetAddress.getByName may do a DNS lookup and block. Its toString is "name/address",
            // or "/address" for a literal IP, so the text after the slash is the numeric address.
            // A null serverAddress resolves to the loopback address.
            String sIP = InetAddress.getByName(serverAddress).toString();
            // Remove the host name and '/' from the resolved address
            sIP=sIP.substring(sIP.indexOf("/") + 1);
            url = url + sIP;
        }catch(Exception ex){
            // Unable to get IP, which means possible DNS issue
            // Adding instead the actual string and let the api handle this
            Trace.logError("virtualizationPlugin:getVirtualizationURL", "got exception: " + ex.getMessage());
            // The name is used as given here, so the URL holds a host name instead of an address.
            url = url + serverAddress;
        }
        
        
        // only add port if it's not an empty string
        if(!isStringEmpty(port)) {
            url = url + ":" + port;
        }
        
        return url;
    }
    
    /**
     * Check if list is empty or null
     */
    public static boolean isListEmpty(List aList) {
        if (aList == null || aList.isEmpty())
            return true;
        return false;
    }
    
    /**
     * Check if Vector is empty or null
     */
    public static boolean isVectorEmpty(Vector aVector) {
        if (aVector == null || aVector.isEmpty())
            return true;
        return false;
    }
    
    /**
     * Check if Map is empty or null
     */
    public static boolean isMapEmpty(Map aMap) {
        if (aMap == null || aMap.isEmpty())
            return true;
        return false;
    }
    
    /**
     * Check if PropertyMap is empty or null
     */
    public static boolean isPropertyMapEmpty(PropertyMap aPropMap) {
        if (aPropMap == null || aPropMap.isEmpty())
            return true;
        return false;
    }
    
    /**
     * Check if String is empty or null
     */
    public static boolean isStringEmpty(String aString) {
        if (aString == null || aString.length() == 0)
            return true;
        return false;
    }
    
    /**
     * Get the plugin error message corresponding to the VSI error code.
     * 
     * @param vsiException
     * @return localized error message
     */
    public static String getErrorMessage(VsiException vsiException) {
        
        int errorCode = vsiException.getErrorCode();

        Trace.logInfo("virtualizationPlugin:getErrorMessage",
        		"error code = " + errorCode);

        String unknownMessage = getResourceValue(
        		"virtual.vsi.error.unknown");

        // The key is built from the numeric code, so code 5 looks up "virtual.vsi.error.5". A
        // missing key gives the unknown-error text, and "" if that is missing too.
        String errorMessage = getResourceValue(
        		"virtual.vsi.error." + errorCode, unknownMessage);
        
        return errorMessage;
    }
    
    /**
     * Get plugin message from message code
     * 
     * @param code
     * @return localized message
     */
    public static String getVsiMessage(String code)
    {
        Trace.logInfo(TRACE_CONTEXT, "getErrorMessage() get message for code = " + code);
        String unknownMessage = getResourceValue("virtual.vsi.message.unknown");
        // Code "x" looks up "virtual.vsi.message.x", with the unknown-message text as the
        // fallback.
        String message = getResourceValue("virtual.vsi.message." + code, unknownMessage);
        return message;
    }

    public static long getUserActiveZone() {
        long userZoneOid = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getUserActiveZoneOid();
        Trace.logInfo("virtualizationPlugin:getUserActiveZone", "returning = " + userZoneOid);
        return userZoneOid;
    }
    
    
    /**
     * This method attempts to get the username that is used to connect to the virtual machine
     * @param targetMap map for the target unit (virtual machine or esx host or virtual center)
     * @return current user's username
     */
    public static String getUsername(Map targetMap) {
        // The context's user name wins. The target map's AvctUnitOperationUser is read only when
        // that name is null, and a null targetMap skips the fallback.
        String userName = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getUsername();
        if(userName == null && targetMap != null) {
            Trace.logInfo("virtualizationPlugin:getUsername", "user name is null, trying to get from target map");
            userName = (String)targetMap.get("AvctUnitOperationUser");
        }
        
        Trace.logInfo("virtualizationPlugin:getUsername", "returning = " + userName);
        return userName;
    }
    
    /**
     * Method to get user Password from DS View Server
     * @param nmm a VirtualPlugin which is needed for getting the DSViewInterface object
     * @param szUserName current user's name
     * @param targetMap map for the target unit (virtual machine or esx host or virtual center)
     * @return user password
     * @throws DSViewException in an error occurs when trying to get the password from DSView
     */
    public static String getPassword(VirtualPlugin nmm, String szUserName, Map targetMap) throws DSViewException {
        String password = null;
        
        NmmAddonContext context = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext();
        long lUserOid = context.getUserOid();  
        // A user oid of -1 in the context means no logged-in user, so the oid falls back to the
        // target's AvctUnitOperationUserOid. That field must be a non-null Long, or the cast and
        // unboxing throw.
        if ( lUserOid == -1 )
        {
            Trace.logInfo("virtualizationPlugin:getPassword", "password is -1, trying to get from target map");
            lUserOid = ((Long)targetMap.get("AvctUnitOperationUserOid")).longValue();
            if ( lUserOid == -1 )
            {
                // When both sources give -1, no user can be identified, and the method stops
                // before any key exchange.
                throw new DSViewException("Cannot get password, user oid is -1");
            }
        }
        Trace.logInfo("virtualizationPlugin:getPassword", " szUserName = " + szUserName + " lUserOid = " + lUserOid);
        
        // The credential service comes from the plugin's own DSView interface, while the user oid
        // above comes from the add-on context.
        DSViewInterface dsview = nmm.getDSViewInterface();
        CachedCredentialService service = dsview.getCachedCredentialService();
        
        // Without a credential service, null is returned and nothing is thrown, so callers must
        // handle a null password.
        if (null != service) {
            try {
                
                // Order matters: the DH parameters and token come first, then a local key pair is
                // built from them. The local public key is sent with the credential request, and
                // the secret key is derived from the server's public key and the local private
                // key.
                Map dhSpecMap = service.getDHSpec(lUserOid);
                Long lToken = (Long) dhSpecMap.get("avctCachedCredentialToken");
                
                BigInteger G = (BigInteger) dhSpecMap.get("avctCachedCredentialG");
                BigInteger P = (BigInteger) dhSpecMap.get("avctCachedCredentialP");
                Integer L = (Integer) dhSpecMap.get("avctCachedCredentialL");
                
                KeyPair keyPair = service.generateDHKeyPair(G, P, L);
                
                byte[] abyPublicKey = service.getPublicKey(lToken, lUserOid);
                PublicKey pk = service.generatePublicKey(abyPublicKey);
                
                Map credentialMap = service.getCredential(lToken, keyPair.getPublic()
                                                          .getEncoded(), szUserName, lUserOid);
                SecretKey sk = service.generateDESSecretKeyByDHKeys(pk, keyPair.getPrivate());
                
                Iterator iter = credentialMap.keySet().iterator();
                // If the map holds no password entry, password stays null.
                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    
                    byte[] encryptedData = null;
                    
                    // Only the password entry is decrypted; other credential entries are ignored.
                    if (key.equals("avctCachedCredentialPassword")) {
                        encryptedData = (byte[]) credentialMap.get(key);
                        password = service.decryptDataToString(sk, encryptedData);
                    }
                }
            } catch (DSViewException dsve) {
                Trace.logInfo("virtualizationPlugin:getPassword", "Failed to get user credentials for User = "
                              + szUserName + " lUserOid = " + lUserOid + ".Error: " + dsve.getMessage());
                // The service error is replaced with a localized message, so the original cause
                // appears only in the trace.
                throw new DSViewException(getResourceValue("virtual.error.vmviewer.usercredentials.error"));
            }
        } else {
            Trace.logInfo("virtualizationPlugin:getPassword", "Enable Credential Caching is not enabled in DSView, unable to get user's password");
        }
        
        return password;
    }
    
    /**
     * Gets default resource for Virtual Plugin if key does not exist
     * @param key
     * @return resource value for key or zero length string 
     */
    public static String getResourceValue( String key ) {
        return getResourceValue( key, "" );
    }
    
    /**
     * Gets resource value for Virtual Plugin and return default value if key does not exist  
     * @param key string
     * @param defaultValue string
     * @return localized string value
     */
    public static String getResourceValue( String key, String defaultValue ) {
        // Any Throwable, including a missing context factory, yields defaultValue. This lookup
        // does not touch the per-locale cache.
        try {        
            Object value = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView().getUtilityService().getResource(key);
            if( value == null ) {
                return defaultValue;
            } else {
                return value.toString();
            }
        } catch( Throwable t ) {
            Trace.logError("Virtualization.VirtualizationUtils::getResourceValue", "Failed to find key: " + key + ". Returning defaultValue:" + defaultValue);
            return defaultValue;
        }
    }
    
    /**
     * Gets default resource for Virtual Plugin if key does not exist
     * @param key
     * @return resource value for key or zero length string 
     */
    public static String getResourceValue( String key, Locale locale) {
        // A missing key gives "" through the locale-cached lookup below.
        return getResourceValue( key, "", locale);
    }
    
    /**
     * Gets resource value for Virtual Plugin and return default value if key does not exist  
     * @param key string
     * @param defaultValue string
     * @return localized string value
     */
    public static String getResourceValue( String key, String defaultValue, Locale locale ) {
        String value=null;
        try {
            value=getValue( key,locale);
            // Only resolved values go into the cache, so a key the service cannot resolve goes
            // back to the service on every call for that locale.
            if (null==value){
                value = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView().getUtilityService().getResource(key, locale);
                if( null!=value ) {
                    addValue(key,value,locale);
                }
            }
        } catch( Throwable t ) {
            // A null locale makes this trace line throw again inside the catch.
            Trace.logError("Virtualization.VirtualizationUtils::getResourceValue", "Failed to find key: " + key + ". Returning defaultValue:" + defaultValue + "Locale: " + locale.toString());
        }
        
        // A cache hit returns without calling the service. Text that changes in the service after
        // the first lookup is not seen until clearResourceCache runs.
        return (value!=null)?value:defaultValue;
    }
    
    
        /**
         * Formats with a short date and long time in the first given locale, or in the JVM default
         * locale for an empty list. The time zone is always the JVM default. On failure it falls
         * back to MM/dd/yyyy, for example "03/07/2021". A null Calendar gives "".
         */
        public static String getDateTime(Calendar dateTime, List locales)
        {
            if (dateTime==null) return "";
            try
            {
                Locale locale = Locale.getDefault();
                // A null list throws inside the try and so ends in the fallback date. An element
                // that is not a Locale ends there too.
                if (locales.size() > 0)
                    locale = (Locale) locales.get(0);
                Trace.logInfo("virtualizationPlugin:getDateTime:getDateTimeShortMed", "Enter method.");
                DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG, locale);
                // The output uses the JVM default zone, so the Calendar's own zone affects only
                // the fallback below.
                df.setTimeZone(TimeZone.getDefault());
                return df.format(dateTime.getTime());
            }
            catch (Exception ex)
            {
                Trace.logError("VirtualizationPlugin.VirtualizationUtils::getDateTime", ex.getMessage());
                // Calendar.MONTH counts from 0, hence the +1. This path reads the Calendar's own
                // fields, so it uses that Calendar's zone, not the JVM default used above.
                int month=dateTime.get(Calendar.MONTH)+1;
                int day=dateTime.get(Calendar.DATE);
                String szday=Integer.toString(day);
                String szmonth=Integer.toString(month);
                if (month<10)
                {
                    szmonth="0"+month;
                }
                if (day<10)
                {
                    szday="0"+day;
                }
                String date=szmonth+"/"+szday+"/"+dateTime.get(Calendar.YEAR);
                return date;
            }
        }
    
    /** 
     * Returns number of total licenses
     */
    public static String getTotalNumLicenses() throws Exception {
        Map licenseMap = getLicenseMap();
        Integer nTotal = (Integer)licenseMap.get("AvctLicenseCount");
        // A count of 100000 is shown as the text "Unlimited", and any other count as its digits. A
        // missing count throws a NullPointerException.
        if( 100000 == nTotal.intValue() ) {
            return "Unlimited";
        } else {
            return ((Integer)licenseMap.get("AvctLicenseCount")).toString();
        }
    }
    
    /** 
     * Returns total number of licenses in use
     */
    public static String getNumLicensesInUse() throws Exception {
        Map licenseMap = getLicenseMap();
        // The license service must return an Integer here. A missing reserved count throws a
        // NullPointerException.
        return ((Integer)licenseMap.get("AvctLicenseReservedCount")).toString(); 
    }
    
    /**
     * Queries license info for the virtual add-on license type.
     */
    public static Map getLicenseMap() throws Exception {
        LicenseManagerService lms = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView().getLicenseManagerService();
        Map licenseMap = new HashMap();
        licenseMap.put("AvctClassification", "avctLicense");
        licenseMap.put("AvctLicenseType", "avctLicenseTypeAddonVirtual");
        return lms.licenseInfo(licenseMap);
    }
    
    /**
     * exports the private key to file (which can then be use in SSH related activities)
     * @param unitMap
     */
    public static String writeDeviceSSHKey(Map unitMap,DSViewInterface m_dsview)
    {
        String szPrivateKeyFile = "";
        FileOutputStream fos = null;
        
        try{
            // Get Device IP Address
            Object szAddress = unitMap.get("AvctAddress");
            Object szName = unitMap.get("AvctName");
            
            // Both values are needed: the address becomes the certificate subject, and the name
            // goes into the key file name. Without either, "" is returned and nothing is written.
            if (szAddress==null || szName==null)
            {
            	return szPrivateKeyFile;
            }else{  
                
                /* Get the public key and private key off the certificate */
                X509Certificate x509Cert = (X509Certificate) unitMap.get("AvctUnitCertificate");
                PrivateKey pk = (PrivateKey) unitMap.get("AvctUnitCertificatePrivateKey");
                
                // A unit missing either the certificate or the key gets a new pair of both. An
                // existing certificate is therefore replaced when only the key is missing.
                if(x509Cert == null || pk == null) {
                    UtilityService us = m_dsview.getUtilityService();
                    KeyPair kp = us.generateKeyPair();
                    x509Cert = us.generateSignedCertificate(
                                                            szAddress.toString(), kp, new HashMap());
                    pk = kp.getPrivate();
                    // The new certificate must be saved to the unit first, or later calls would
                    // generate a different key.
                    if(!updateUnitCertAndKey(unitMap, x509Cert, pk)) {
                        throw new DSViewException("Failed to update unit with new certificate.");
                    }
                }
                
                // The keys must be RSA. The casts below throw ClassCastException for other key
                // types, and this method's handlers do not catch it, so it reaches the caller.
                PublicKey pubKey = x509Cert.getPublicKey();
                
                /* Get the private key from the certificate */
                SshRsaPrivateCrtKey sshPrivCrtKey = new Ssh2RsaPrivateCrtKey((RSAPrivateCrtKey)pk);
                
                /* Get the public key from the certificate */
                Ssh2RsaPublicKey sshPublicKey = new Ssh2RsaPublicKey((RSAPublicKey)pubKey);
                
                /* Create a key pair */
                SshKeyPair skp = SshKeyPair.getKeyPair(sshPrivCrtKey, sshPublicKey);
                
                /* Create a private key file in OpenSSH format containing the key pair */
                SshPrivateKeyFile prvFile = SshPrivateKeyFileFactory.create(skp, "", "", 0);
                
                // Write OpenSSH key file to the user's home directory
                String szKeyFilePath = System.getProperty("user.home") + File.separatorChar + "id_rsa_" + szName;
                // Canonical paths are compared so that a unit name containing separators or ".."
                // cannot place the file outside the home directory itself.
                File homeDir = new File(System.getProperty("user.home")).getCanonicalFile();
                File keyFile = new File(szKeyFilePath).getCanonicalFile();
                if (!homeDir.equals(keyFile.getParentFile())) {
                    throw new IOException("Key file for device " + szName + " does not resolve to a file in the user's home directory");
                }
                // The path is recorded only after it passes the check above. For a unit named
                // esx01 the file is id_rsa_esx01 in the home directory.
                szPrivateKeyFile = szKeyFilePath;
                // FileOutputStream replaces any existing file with this name, so a second export
                // for the same unit overwrites the first.
                fos = new FileOutputStream(szPrivateKeyFile);
                fos.write(prvFile.getFormattedKey());
            }            
        }catch(DSViewException de)
        {
            Trace.logError("VirtualizationUtils::writeDeviceSSHKey()", "Failed to export dls info to file for device "
                           + (unitMap.get("AvctName") != null ? unitMap.get("AvctName").toString() : "")
                           + ".Error: " + de.getMessage());
        }
        catch(IOException ioe)
        {
            Trace.logError("VirtualizationUtils::writeDeviceSSHKey()", "Failed to export dls info to file for device "
                           + (unitMap.get("AvctName") != null ? unitMap.get("AvctName").toString() : "")
                           + ". IO Error: " + ioe.getMessage());
        }finally
        {
        	if (fos!=null){
        		try{
                    // The stream is closed on every path that opened it, including a failed write.
                    fos.close();
        		    
        		}catch (IOException ioe2)
                    {
                        Trace.logError("VirtualizationUtils::writeDeviceSSHKey()", "Failed to close fos object for device "
                                       + (unitMap.get("AvctName") != null ? unitMap.get("AvctName").toString() : "")
                                       + ". IO Error: " + ioe2.getMessage());
                    }
        	}
        }        
        return szPrivateKeyFile;        
    }
    
    /**
     * Input is in bytes. For example, "1536" gives "1.5 KB" and "1048576" gives "1 MB": the first
     * division already reaches KB, so the count is lowered by one before a label is chosen. Empty,
     * zero or negative input gives "0".
     */
    public static String convertToMemoryUnit(String sUnitValue, boolean bWithUnit, Locale locale)
    {
        if( isStringEmpty(sUnitValue) ){
            return "0";
        }
        
        // Parsing through Float keeps only about seven significant digits and then truncates
        // toward zero; "0.9" becomes 0 and returns "0". A non-numeric string throws
        // NumberFormatException.
        long lUnitValue = Float.valueOf(sUnitValue).longValue(); 
        if(lUnitValue <=0) { 
            return "0";
        }
        
        String finalValue = "";
        
        // The locale argument only selects these labels. The number is formatted below with a
        // DecimalFormat built from a pattern, so its decimal separator follows the JVM default
        // locale. Its rounding is half-even, so 1.125 gives "1.12".
        String[] byteUnits = new String[]{
                getResourceValue( "virtual.plugin.Kilobyte.label", "KB", locale ),
                getResourceValue( "virtual.plugin.Megabyte.label", "MB", locale ),
                getResourceValue( "virtual.plugin.Gigabyte.label", "GB", locale ),
                getResourceValue( "virtual.plugin.Terrabyte.label", "TB", locale ),
                getResourceValue( "virtual.plugin.Pettabyte.label", "PB", locale ),
                getResourceValue( "virtual.plugin.Exabyte.label", "EB", locale ),
                getResourceValue( "virtual.plugin.Zettabyte.label", "ZB", locale ),
                getResourceValue( "virtual.plugin.Yottabyte.label", "YB", locale ),
        };
        int uCount=0;
        double dKB=1024;
        try{
            //till 1024 keep dividing by 1024 and change the unit after each division
            double dValue = lUnitValue;
            // A long is below 1024 to the seventh power, so the loop divides at most six times,
            // and the index after the decrement stays within the eight labels.
            while ( dValue >= 1024 ) // 1024 = double 1024
            {
                dValue/=dKB;
                uCount++;
            }
            
            if(uCount!=0) {
                //decrease the unit count by 1, since the first division of the
                //byte value gives kilobytes, the first entry of byteUnits
                uCount--;
            }
            //round the final result to 2 digits after the decimal
            DecimalFormat format=new DecimalFormat("#.##");
            // Without bWithUnit the result keeps a trailing space.
            finalValue = format.format(dValue) + " " + (bWithUnit ? byteUnits[uCount] : ""); 
        }catch(Exception exp)
        {
            finalValue=lUnitValue+" "+(bWithUnit? byteUnits[0]:"");
            Trace.logError("VirtualizationUtils::convertToMemoryUnit()", exp.getMessage());
        }
        return finalValue;
    }
    
    
    /**
     * iStartUnit picks the label of the undivided input, in label order: 0 for KB, 1 for MB.
     * Values below 0 count as 0. There is no decrement here, so "2048" with start 1 gives "2 GB",
     * and "512" with start 0 gives "512 KB".
     */
    public static String convertToMemoryUnit(String sUnitValue, int iStartUnit, boolean bWithUnit, Locale locale)
    {
        if( isStringEmpty(sUnitValue) )
        {
            return "0";
        }
        
        long lUnitValue = Float.valueOf(sUnitValue).longValue(); 
        if(lUnitValue <=0) 
        { 
            return "0";
        }
        
        String finalValue = "";
        String[] byteUnits = new String[]{
                getResourceValue( "virtual.plugin.Kilobyte.label", "KB", locale ),
                getResourceValue( "virtual.plugin.Megabyte.label", "MB", locale ),
                getResourceValue( "virtual.plugin.Gigabyte.label", "GB", locale ),
                getResourceValue( "virtual.plugin.Terrabyte.label", "TB", locale ),
                getResourceValue( "virtual.plugin.Pettabyte.label", "PB", locale ),
                getResourceValue( "virtual.plugin.Exabyte.label", "EB", locale ),
                getResourceValue( "virtual.plugin.Zettabyte.label", "ZB", locale ),
                getResourceValue( "virtual.plugin.Yottabyte.label", "YB", locale ),
        };
        // The start index plus the number of divisions must stay below 8. Past the last label, the
        // catch returns the whole number with the first label; for example, "1024" with start 7
        // gives "1024 KB".
        int uCount=(iStartUnit>=1)?iStartUnit:0;
        double dKB = 1024;
        try{
            //till 1024 keep dividing by 1024 and change the unit after each division
            double dValue = lUnitValue;
            while ( dValue >= 1024 ) // 1024 = double 1024
            {
                dValue/=dKB;
                uCount++;
            }
            
            //round the final result to 2 digits after the decimal
            DecimalFormat format=new DecimalFormat("#.##");
            finalValue = format.format(dValue) + " " + (bWithUnit? byteUnits[uCount]:""); 
        }catch(Exception exp)
        {
            finalValue=lUnitValue+" "+(bWithUnit? byteUnits[0]:"");
            Trace.logError("VirtualizationUtils::convertToMemoryUnit()", exp.getMessage());
        }
        return finalValue;
    }
    
    /**
     * Input is MHz, scaled by 1000. For example, 2400 gives "2.4 GHz" and 999 gives "999 MHz".
     * Values of 1000000000 MHz or more overflow the unit table into the catch. The result is
     * trimmed, so there is no trailing space without a unit.
     */
    public static String convertToProcessorUnit(String sUnitValue, boolean bWithUnit)
    {
        if( isStringEmpty(sUnitValue) )
        {
            return "0";
        }
        
        long lUnitValue = Float.valueOf(sUnitValue).longValue(); 
        if(lUnitValue <=0) { return "0";}
        
        String finalValue = "";
        
        String[] byteUnits = new String[]{
                "MHz","GHz","THz"
        };
        int uCount=0;
        double dKB=1000;
        try{
            //till 1000 keep dividing by 1000 and change the unit after each division
            double dValue = lUnitValue;
            // For example, 1500000 divides twice to 1.5 and takes THz.
            while (dValue >= dKB)
            {
                dValue/=dKB;
                uCount++;
            }
            //round the final result to 2 digits after the decimal
            DecimalFormat format=new DecimalFormat("#.##");
            finalValue = format.format(dValue) + " " + (bWithUnit? byteUnits[uCount]:""); 
        }catch(Exception exp)
        {
            finalValue=lUnitValue+" "+(bWithUnit? byteUnits[0]:"");
            Trace.logError("VirtualizationUtils::convertToMemoryUnit()", exp.getMessage());
        }
        return finalValue.trim();
    }
    
    /**
     * This method will return the localized string for the passed in power status
     * @param szPowerStatus English power status
     * @return localized power status
     */
    public static String getVMPowerStatus(String szPowerStatus)
    {
        // A null status throws a NullPointerException. Matching ignores case, and any status not
        // listed comes back unchanged.
        if(szPowerStatus.equalsIgnoreCase( "poweredOn" ))
        {
            return getResourceValue( "virtual.plugin.vmPowerStatus.poweredOn" );
        }
        else if(szPowerStatus.equalsIgnoreCase( "poweredOff" ))
        {
            return getResourceValue( "virtual.plugin.vmPowerStatus.poweredOff" );
        }
        else if(szPowerStatus.equalsIgnoreCase( "suspended" ))
        {
            return getResourceValue( "virtual.plugin.vmPowerStatus.suspended" );
        }
        else if(szPowerStatus.equalsIgnoreCase( "powerOn" ))
        {
            return getResourceValue( "virtual.plugin.vmPowerStatus.powerOn" );
        }
        else if(szPowerStatus.equalsIgnoreCase( "powerOff" ))
        {
            return getResourceValue( "virtual.plugin.vmPowerStatus.powerOff" );
        }
        else  
            return szPowerStatus;
    }
    
    /**
     * This method will return the localized string for the passed in tools status
     * @param szToolStatus English tools status
     * @return localized tools status
     */
    public static String getVMwareToolStatus(String szToolStatus)
    {
        // Same rules as getVMPowerStatus: null throws, and unlisted values come back as given.
        if(szToolStatus.equalsIgnoreCase( "toolsOk" ))
        {
            return getResourceValue( "virtual.plugin.vmToolStatus.toolsOk" );
        }
        else if(szToolStatus.equalsIgnoreCase( "toolsOld" ))
        {
            return getResourceValue( "virtual.plugin.vmToolStatus.toolsOld" );
        }
        else if(szToolStatus.equalsIgnoreCase( "toolsNotRunning" ))
        {
            return getResourceValue( "virtual.plugin.vmToolStatus.toolsNotRunning" );
        }
        else if(szToolStatus.equalsIgnoreCase( "toolsNotInstalled" ))
        {
            return getResourceValue( "virtual.plugin.vmToolStatus.toolsNotInstalled" );
        }
        else  
            return szToolStatus;
    }
    /**
     * This method will return the localized string for the passed in guest OS status
     * @param szOSStatus English guest OS status
     * @return localized guest OS status
     */
    public static String getVMOSStatus(String szOSStatus)
    {
        // Same rules as getVMPowerStatus: null throws, and unlisted values come back as given.
        if(szOSStatus.equalsIgnoreCase( "running" ))
        {
            return getResourceValue( "virtual.plugin.vmOSStatus.running" );
        }
        else if(szOSStatus.equalsIgnoreCase( "shuttingdown" ))
        {
            return getResourceValue( "virtual.plugin.vmOSStatus.shuttingdown" );
        }
        else if(szOSStatus.equalsIgnoreCase( "standby" ))
        {
            return getResourceValue( "virtual.plugin.vmOSStatus.standby" );
        }
        else if(szOSStatus.equalsIgnoreCase( "notrunning" ))
        {
            return getResourceValue( "virtual.plugin.vmOSStatus.notrunning" );
        }
        else if(szOSStatus.equalsIgnoreCase( "unknown" ))
        {
            return getResourceValue( "virtual.plugin.vmOSStatus.unknown" );
        }
        
        else  
            return szOSStatus;
    }
    
    /**
     * This method will return the localized string for the passed in ESX state
     * @param szEsxState, can be connected, disconnected or not responding,
     * @return localized state
     */
    public static String getESXState(String szEsxState)
    {
        // An empty state reuses the guest OS "unknown" label rather than an ESX key.
        if(VirtualizationUtils.isStringEmpty(szEsxState))
        {
            return getResourceValue( "virtual.plugin.vmOSStatus.unknown" );
        }
        if(szEsxState.equalsIgnoreCase( "connected"))
        {
            return getResourceValue( "virtual.plugin.esxState.connected");
        }
        else if(szEsxState.equalsIgnoreCase( "disconnected"))
        {
            return getResourceValue( "virtual.plugin.esxState.disconnected");
        }
        else if(szEsxState.equalsIgnoreCase( "notResponding" ))
        {
            return getResourceValue( "virtual.plugin.esxState.notResponding");
        }
        else  
            return szEsxState;
    }
    
    /**
     * Method to localize role privilege summary values
     * @param key - key for privilege
     * @param defaultValue - string containint default value to use
     * @return String containing localized value
     */
    public static String getRolePrivilegeSummary(String key, String defaultValue) {
        // The key is embedded as given, so "abc" looks up "virtual.vsi.privilege.abc.description".
        return getResourceValue( "virtual.vsi.privilege." + key + 
                                 ".description", defaultValue);
    }
    
    /**
     * Method to localize role privilege label values
     * @param key - key for privilege
     * @param defaultValue - string containint default value to use
     * @return String containing localized value
     */
    public static String getRolePrivilegeLabel(String key, String defaultValue) {
        return getResourceValue( "virtual.vsi.privilege." + key + 
                                 ".label", defaultValue);
    }
    
    /**
     * Uses one unit map as both controller and target. It returns null on a DSView error. An
     * unknown oid returns an empty map, which then fails inside getQueryObject.
     */
    public static QueryObject getVSIQueryObject(long unitOid) {
        Map unitMap = getCurrentUnitMap(unitOid) ;
        Map unitExtMap = (Map)unitMap.get("AvctExtendedProperties");
        boolean useDSViewCredentials = false;
        
        if (unitExtMap == null) {
            unitExtMap = new HashMap();
        }
        
        // The value is read through toString, so a Boolean true and the string "TRUE" both turn
        // DSView credentials on. A missing value means off.
        useDSViewCredentials = Boolean.parseBoolean(unitExtMap.get("AvctUseDsview")==null ? "false":unitExtMap.get("AvctUseDsview").toString());
        
        try {
            // The same map is passed as controller and target, so the unit's own AvctParentServer
            // and extended properties drive the parent lookup in getQueryObject.
            return getQueryObject(VirtualPlugin.getInstance(), unitMap, unitMap, useDSViewCredentials);
        } catch(DSViewException dsie) {
            Trace.logError("VirtualizationUtils::getVSIQueryObject", " Failed to get current VSI object for " + unitOid + ".Error:" + dsie.getMessage());
            return null;
        }
        
    }
    
    /**
     * Queries dsview to find the unit map for current virtualization unit.
     * @param lUnitOid
     * @return the Map object of this unit
     */
    public static Map getCurrentUnitMap(Long lUnitOid)
    {
        try
        {
            Map filterMap = new HashMap();
            filterMap.put("AvctOid", lUnitOid);
            
            Map queryMap = new HashMap();
            queryMap.put("AvctClassification", "avctQueryFilter");
            queryMap.put("AvctQueryClassification", "avctUnit");
            queryMap.put("AvctQueryAttributes", filterMap);
            DSViewInterface m_dsview = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView();
            
            return m_dsview.getRepositoryService().getElement(queryMap);
        }
        catch(DSViewException dse)
        {
            Trace.logInfo("VirtualizationUtils::getCurrentUnitMap" , "getCurrentUnitMap DSView Exception caught.");
        }
        // Collections.EMPTY_MAP is immutable. A caller that puts into the returned map gets an
        // UnsupportedOperationException.
        return Collections.EMPTY_MAP;
    }
    
    /**
     * Any colour other than green, red or gray, including yellow, maps to the yellow label. A null
     * argument throws.
     */
    private static String getConnectionStatus(String barValue)
    {
        if(barValue.equalsIgnoreCase("green"))
        {
            return getResourceValue( "virtual.plugin.connectionStatus.green");
        }
        else if(barValue.equalsIgnoreCase("red"))
        {
            return getResourceValue( "virtual.plugin.connectionStatus.red");
        }
        else if(barValue.equalsIgnoreCase("gray"))
        {
            return getResourceValue( "virtual.plugin.connectionStatus.gray");
        }
        else if(barValue.equalsIgnoreCase("yellow"))
        {
            return getResourceValue( "virtual.plugin.connectionStatus.yellow");
        }
        else
            return getResourceValue( "virtual.plugin.connectionStatus.yellow");    
    }
    
    
    /**
     * Stores the certificate and private key on the unit, keyed by its oid and classification.
     * Returns false when DSView is unavailable or the update fails.
     */
    private static boolean updateUnitCertAndKey(Map unitMap, X509Certificate x509Cert, PrivateKey pk)
    {
        try
        {
            // A false result here makes writeDeviceSSHKey throw its "Failed to update unit"
            // exception.
            DSViewInterface m_dsview = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView();
            if (m_dsview == null)
            {
                return false;
            }
            
            Map updateMap = new HashMap();
            // The update map carries only the oid, the classification and the two certificate
            // fields.
            updateMap.put("AvctOid", unitMap.get("AvctOid"));
            updateMap.put("AvctClassification", unitMap.get("AvctClassification"));
            updateMap.put("AvctUnitCertificate", x509Cert);
            updateMap.put("AvctUnitCertificatePrivateKey", pk);        
            m_dsview.getRepositoryService().updateElement(updateMap);
            
            return true;
        }
        catch(DSViewException dex)
        {
            // The trace source names writeDeviceSSHKey, the only caller of this method.
            Trace.logError("VirtualizationUtils::writeDeviceSSHKey()", 
                           "Failed to update unit cert info for device " 
                           + (unitMap.get("AvctName") != null ? unitMap.get("AvctName").toString() : "")
                           + ".Error: "  + dex.getMessage() );
        }
        return false;
    }
    
    
    /**
     * Formats the pattern with the given arguments using MessageFormat.
     * If the pattern cannot be formatted, the pattern itself is returned.
     * 
     * @param pattern MessageFormat pattern
     * @param arguments values to put into the pattern
     * @return String the formatted message
     */
    public static String getFormattedMessage( String pattern, Object[] arguments ) {
        
        try {
        	// In MessageFormat a single quote starts quoted text, so a pattern such as "can't open
        	// {0}" leaves {0} unreplaced. A literal quote must be written as two quotes.
        	return MessageFormat.format(pattern, arguments);
        } catch( IllegalArgumentException iae ) {
            Trace.logError( "Virtualization.VirtualizationUtils.getFormattedMessage() ", "Failed to replaced arguments in pattern. Returning: " + pattern );
        	return pattern;
        }
    }
    
    
    /**
     * Empty or null input gives "". "enabled" or any case of "true" gives the enabled label,
     * "optional" the optional label; every other value gives the disabled label.
     */
    public static String getEnabledDisabledString( String szValue)
    {
        String returnValue = szValue;
        
        if( VirtualizationUtils.isStringEmpty(szValue) )
        {
            return "";
        }
        // In the second condition && binds tighter than ||, so it reads as "disabled", or as
        // neither true nor "optional". Any value that is not enabled and not "optional" gets the
        // disabled label: "yes" and "on" give disabled, while "OPTIONAL" reaches the optional
        // label.
        if(szValue.equalsIgnoreCase("enabled") || 
           Boolean.parseBoolean(szValue) )
        {
            returnValue = VirtualizationUtils.getResourceValue( 
                                                               "virtual.plugin.processor.hyperthreading.enabled");
        }
        else if(szValue.equalsIgnoreCase("disabled") || 
                !Boolean.parseBoolean(szValue) && !szValue.equalsIgnoreCase("optional") )         
        {
            returnValue = VirtualizationUtils.getResourceValue( 
                                                               "virtual.plugin.processor.hyperthreading.disabled");
        }
        else if(szValue.equalsIgnoreCase("optional") )
        {
            returnValue = VirtualizationUtils.getResourceValue( 
                                                               "virtual.plugin.featureState.optional");
        }
        return returnValue;
    }
    
    
    /**
     * Unknown states are returned unchanged; a null argument throws.
     */
    public static String getLicenseReservationInfoState(String szLicValue)
    {
        String returnValue = szLicValue;
        
        if(szLicValue.equalsIgnoreCase("licensed") )
        {
            returnValue = VirtualizationUtils.getResourceValue( 
                                                               "virtual.plugin.license.licensed");
        }
        else if(szLicValue.equalsIgnoreCase("notLicense") )
        {
            returnValue = VirtualizationUtils.getResourceValue( 
                                                               "virtual.plugin.license.notLicense");
        }
        else if(szLicValue.equalsIgnoreCase("notUsed") )
        {
            returnValue = VirtualizationUtils.getResourceValue( 
                                                               "virtual.plugin.license.notUsed");
        }
        else if(szLicValue.equalsIgnoreCase("unlicensedUse") )
        {
            returnValue = VirtualizationUtils.getResourceValue( 
                                                               "virtual.plugin.license.unlicensedUse");
        }        
        return returnValue;
    }
    
    
    
    /**
     * Returns usage/max as a percentage with at most two decimals; for example, 750 of 2000 gives
     * "37.5%". Empty input, a max of 0 or less, or unparsable numbers give "0%".
     */
    public static String getUsagePercentValue( String szCpuUsage, String szCpuMax)
    {
        String finalValue="0%";
        
        try{
            if( VirtualizationUtils.isStringEmpty(szCpuUsage) || 
                VirtualizationUtils.isStringEmpty(szCpuMax) )
            {
                return finalValue;
            }
            
            // parseDouble accepts forms such as "1e3", and the result is not capped: 3000 of 2000
            // gives "150%".
            double dCpuUsage = Double.parseDouble(szCpuUsage);
            double dCpuMax = Double.parseDouble(szCpuMax);
            
            if(dCpuMax>0)
            {
                double dPercentage = dCpuUsage*100/dCpuMax;
                
                //round the final result to 2 digits after the decimal
                DecimalFormat format=new DecimalFormat("#.##");
                finalValue = format.format(dPercentage) + "%"; 
            }
        }
        catch(Exception ex)
        {   
            Trace.logError("VirtualizationPlugin.VirtualizationUtils.getUsagePercentValue()", 
                           "Could not calculate the percentage value for Cpu Usage:" + szCpuUsage +
                           "CPU Max:" + szCpuMax + "\nError Message:" + ex.getMessage()  );
        }
        return finalValue;
    }
    
    /**
     * @param filterMap Map filter to do query on virtual units in db
     * @return List of Map objects found from passed in filter map from dsview
     * @throws Throwable thrown if there's an error getting data from the db
     */
    public static List getUnitsFromDb(Map filterMap) throws Throwable {
        RepositoryService repositorySvc = null;
        
        try {
            repositorySvc = NmmAddonContextFactory.getNmmAddonContextFactory().
            getNmmAddonContext().getDSView().getRepositoryService();
        } catch(Throwable t) {
            Trace.logError("VirtualizationUtils:getUnitsFromDb",
                           "got error getting repository service : " + t);
            // The empty list returned here is immutable. A query that fails after the service is
            // found is not caught and reaches the caller.
            return Collections.EMPTY_LIST;
        }
        
        Map queryMap = new HashMap();
        queryMap.put("AvctClassification", "avctQueryFilter");
        queryMap.put("AvctQueryClassification", "avctUnit");
        queryMap.put("AvctQueryAttributes", filterMap);
        
        return repositorySvc.getElements(queryMap);
    }
    
    /**
     * This method will return a list that contains VM map objects that are hosted on the parent unit by traversing
     * the connections to the parent unit.  VMs of child units (such as hosts) are gathered as well.
     * @param parentOid - the parent Oid
     * @return List conatining Unit objects of type vm, this will return VMs attached to children such as ESX host
     * @throws Exception
     */
    public static List getHostedVirtualMachines(String parentOid) throws Exception {
        Trace.logInfo("Virtual-Plugin:VirtualizationUtils","::getHostedVirtualMachines() Entering to get hosted VMs for " + parentOid);
        List listOfHostedVMs = new ArrayList();
        
        // getCurrentUnitMap returns an empty map, not null, for an unknown oid. That empty map
        // then queries connections whose A end is an empty map.
        Map parentMap = VirtualizationUtils.getCurrentUnitMap(Long.parseLong(parentOid));
        
        if (parentMap != null)
        {
            // false selects connections whose A end is this unit, so the Z ends are the units it
            // contains.
            List connectionList = getUnitConnections(parentMap, false);
            Iterator connIter = connectionList.listIterator();
            while(connIter.hasNext())
            {
                Map connectionMap = (Map) connIter.next();
                if (connectionMap != null)
                {
                    Object zEndMap = connectionMap.get("AvctZEnd");
                    
                    if (zEndMap == null) continue;
                    
                    // A connection without AvctType throws here. Each non-VM child is searched
                    // again from scratch, so VMs under a unit reachable along two paths appear
                    // twice in the result.
                    if("virtualConnection".equalsIgnoreCase(connectionMap.get("AvctType").toString()))
                    {
                        listOfHostedVMs.add((zEndMap));
                    }
                    else
                    {
                        //this is a "parent" of a VM (such as host, hyper v, etc.) so get the child VMs
                        listOfHostedVMs.addAll(VirtualizationUtils.getHostedVirtualMachines(((Map)zEndMap).get("AvctOid").toString()));
                    }
                }
            }
        }
        Trace.logInfo("Virtual-Plugin:VirtualizationUtils","::getHostedVirtualMachines() Exiting get hosted VMs for " + parentOid );
        
        return listOfHostedVMs;
    }
    
    /**
     * This method will get the virtual machine units attached to the passed in esx unit for dsview
     * @param esxMap Map of esx unit
     * @return List of Map items of virtual machine units attached to ESX unit passed in
     * @throws Exception
     */
    public static List getVirtualMachines(Map esxMap) throws Exception {
        List listOfVms = new ArrayList();
        
        // now get list of virtual machines
        Map filterMap = new HashMap();
        filterMap.put("AvctAEnd", esxMap);
        
        Map queryMap = new HashMap();
        queryMap.put("AvctClassification", "avctQueryFilter");
        queryMap.put("AvctQueryClassification", "avctConnection");
        queryMap.put("AvctQueryAttributes", filterMap);
        
        DSViewInterface m_dsview = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView();
        List listOfConnections = m_dsview.getRepositoryService().getElements(queryMap);
        Trace.logInfo("virtualizationPlugin:getVirtualMachines", "number of connections to esx = " + listOfConnections.size());
        
        
        Iterator iter = listOfConnections.iterator();
        while(iter.hasNext()) {
            Map connectionMap = (Map)iter.next();
            String connType = (String)connectionMap.get("AvctType");
            // A connection with no AvctType throws a NullPointerException here.
            if(connType.equals("virtualConnection")) {
                // A virtualConnection without AvctZEnd adds a null entry to the result.
                Map vmMap = (Map)connectionMap.get("AvctZEnd");
                listOfVms.add(vmMap);
            }
        }
        
        Trace.logInfo("virtualizationPlugin:getVirtualMachines", "number of virtual machines = " + listOfVms.size());
        return listOfVms;
    }
    
    /**
     * This method will return the localized Event Type for an event from the repository.
     * Error, info, user and warning types are translated, any other type is returned as passed.
     * @return localized string
     */
    public static String getEventType(String szValue)
    {
        String returnValue = szValue;
        
        // Null or empty input gives "", not null, so callers always get a string to display.
        if( VirtualizationUtils.isStringEmpty(szValue) )
        {
            return "";
        }
        
        if(szValue.equalsIgnoreCase("error"))
        {
            returnValue = VirtualizationUtils.getResourceValue( 
                                                              "virtual.plugin.eventType.error");
        }
        else if(szValue.equalsIgnoreCase("info"))
        {
            returnValue = VirtualizationUtils.getResourceValue( 
                                                               "virtual.plugin.eventType.info");
        }
        else if(szValue.equalsIgnoreCase("user"))
        {
            returnValue = VirtualizationUtils.getResourceValue( 
                                                               "virtual.plugin.eventType.user");
        }
        else if(szValue.equalsIgnoreCase("warning"))
        {
            returnValue = VirtualizationUtils.getResourceValue( 
                                                               "virtual.plugin.eventType.warning");
        }
        return returnValue;
    }
    
    /**
     * This method will return x509 certificate of ssh server for given target
     * @param hostname
     * @param address
     * @param port
     * @return x509 certificate of ssh server
     */
    public static X509Certificate getSshServerCertificate(String hostname, String address, int port)
    {
        return SSHHelper.getSshServerPubKeyCertificate(hostname, address, port);
    }
    
    
    /**
     * This method will query the db for all hosted VMs and return the hosted VMs.
     * @return List of VM unit maps, or null if the database query failed
     */
    public static List getHostedVmsFromDb() {
        // On a failed query this returns null. getUnitsFromDb returns an empty list when it cannot
        // reach the repository service, so null here means the query itself failed.
        List vmList = null;
        try
        {
            Map filterMap = new HashMap(1);
            filterMap.put("AvctType", "virtualMachine");
            vmList = VirtualizationUtils.getUnitsFromDb(filterMap);
        }
        catch(Throwable t)
        {
            Trace.logInfo("VirtualPlugin.VirtualizationUtils::getHostVmsFromDb","Database error retrieving virtual machines. Error: "+t.toString() );
            vmList = null;
        }        
        
        return vmList;
    }
    
    /**
     * This method will check if there is a hosted VM in DSView that has the given name.
     * @param szVmName 
     * @param vmList List containing the hosted VM unit maps from the db
     * @return szRetVal Status containing "No", "Yes", "N/A"
     *         Status "No" if there is a hosted VM with the same name
     *         and it has the "AvctCategory" of "Unmanaged Device" in db
     *         Status "Yes" if there is a hosted VM with the same name
     *         and it does not have the "AvctCategory" of "Unmanaged Device" in db
     *         Status "N/A" if there is no hosted VM with the same name
     */
    public static String getHostedVmStatus(String szVmName, List vmList) {
        // The whole list is scanned, and the last VM with the name decides the status. Each entry
        // must be a HashMap with a non-null AvctName and a non-null AvctCategory list, or the cast
        // or the call throws.
        String szRetVal = getResourceValue( "virtual.plugin.hostedVms.available.na" );
        
        if (vmList != null)
        {
            for(int i = 0; i < vmList.size(); i++) {
                HashMap vmMap = (HashMap) vmList.get(i);
                
                //Get the VM name from the unit map
                String szName = (String) vmMap.get("AvctName");
                
                if (szName.equals(szVmName))
                {
                    // If the VM name matches and the AvctCategory is "Unmanaged Device",
                    // return status NO, otherwise, return status YES. 
                    List categoryList = (List) vmMap.get("AvctCategory");
                    
                    if (categoryList.contains("avctCategoryUnmanaged")) {
                        szRetVal = getResourceValue( "virtual.plugin.hostedVms.available.no" );
                    }
                    else {
                        szRetVal = getResourceValue( "virtual.plugin.hostedVms.available.yes" );
                    }
                }
            }
        }
        return szRetVal;
    }
    /**
     * Same as getHostedVmStatus, but matches on AvctOid. A key that is no oid (a VM not added has
     * its backend id) matches none, and each entry needs a non-null AvctOid.
     */
    public static String getHostedVmStatusfromOID(String szVmOID, List vmList) {
        String szRetVal = getResourceValue( "virtual.plugin.hostedVms.available.na" );
        
        if (vmList != null)
        {
            for(int i = 0; i < vmList.size(); i++) {
                HashMap vmMap = (HashMap) vmList.get(i);
                
                //Get the VM oid from the unit map
                Long OID = (Long) vmMap.get("AvctOid");
                
                // As in getHostedVmStatus, the last matching entry decides the status.
                if (OID.toString().equals(szVmOID))
                {
                    // If the VM oid matches and the AvctCategory is "Unmanaged Device",
                    // return status NO, otherwise, return status YES. 
                    List categoryList = (List) vmMap.get("AvctCategory");
                    
                    if (categoryList.contains("avctCategoryUnmanaged")) {
                        szRetVal = getResourceValue( "virtual.plugin.hostedVms.available.no" );
                    }
                    else {
                        szRetVal = getResourceValue( "virtual.plugin.hostedVms.available.yes" );
                    }
                }
            }
        }
        return szRetVal;
    }
    /**
     * Runs a VSI collection for the given topics. VsiException is rethrown with its message and
     * code. Any other exception is traced and yields null, so callers must handle a null map.
     */
    public static PropertyMap getPropertyMap(QueryObject queryObject, ArrayList<VSIConstantsInterface.CollectionTopicsEnum> propList) throws VsiException
    {
        PropertyMap propMap = null;
        Trace.logInfo("VirtualPlugin.VirtualizationUtils::", "Start getPropertyMap");
        Trace.logFine("VirtualPlugin.VirtualizationUtils::", "getPropertyMap topics="+propList.toString());
        
        try{
            propMap =	VsiPortal
            .collectData(queryObject, propList)
            .getPropertyMap();
        } catch(VsiException vsiEx) {
            Trace.logError("VirtualizationUtils::getPropertyMap", vsiEx.getMessage() + "\n" + vsiEx.getErrorCode());
            // The new exception keeps the message and error code, so callers can still pass it to
            // getErrorMessage for a localized text.
            throw new VsiException(vsiEx.getMessage(), vsiEx.getErrorCode());
        }             
        catch(Exception ex)
        {	
            Trace.logError("VirtualizationUtils::getPropertyMap", ex.getMessage());	
            
        }	
        Trace.logInfo("VirtualPlugin.VirtualizationUtils::", "Finish getPropertyMap");
        return propMap;
    }
    
    
    
    /**
     * This method will return a vector of tab ids for the given unit type (used for Flex)
     * @param sUnitType virtual unit type
     * @return a vector of tab ids for the given unit type
     */
    public static Vector<String> getUnitFlexMovieTabs(String sUnitType) {
        Vector<String> vTabsIds = new Vector<String>();
        
        // Matching ignores case, and the order of the adds is the order of the returned ids.
        if("virtualCenter".equalsIgnoreCase(sUnitType)) {
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.DATACENTERS_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.CLUSTERS_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.HOSTED_ESX_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.RESOURCE_POOLS_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.HOSTED_VM_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.EVENTS_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.TASKS_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.ALARMS_TAB.getTabValue()));
            
        } else if("virtualEsx".equalsIgnoreCase(sUnitType)) {
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.GENERAL_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.HOSTED_VM_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.DATA_LOGGING_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.EVENTS_TAB.getTabValue()));
            
        } else if("virtualXen".equalsIgnoreCase(sUnitType)) {
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.GENERAL_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.HOSTED_VM_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.HOSTED_HOSTS_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.DATA_LOGGING_TAB.getTabValue()));
            
        } else if("virtualHyperV".equalsIgnoreCase(sUnitType)) {
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.GENERAL_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.HARDWARE_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.SOFTWARE_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.HOSTED_VM_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.DATA_LOGGING_TAB.getTabValue()));
            
        } else if("virtualVmm".equalsIgnoreCase(sUnitType)) {
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.DATACENTERS_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.CLUSTERS_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.HOSTED_HYPERV_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.HOSTED_VM_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.TASKS_TAB.getTabValue()));            
        } else if("virtualMachine".equalsIgnoreCase(sUnitType)) {
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.VM_SUMMARY_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.RESOURCES_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.DATA_LOGGING_TAB.getTabValue()));
            vTabsIds.add(Integer.toString(VirtualizationConstants.ServerSettingsTabsEnum.EVENTS_TAB.getTabValue()));
        } else {
            // Any other type, including null, gets these four ids in this order.
            vTabsIds.add("3");
            vTabsIds.add("2");
            vTabsIds.add("1");
            vTabsIds.add("0");
        }
        
        Trace.logInfo("virtualizationPlugin:getFlexMovieTabs", "returning = " + vTabsIds.toString());
        
        return vTabsIds;
    }
    
    /**
     * This method will get the unit map of the parent unit for the passed in unit.  If this a virtual center or esx host
     * the parent is the controller unit.  If this is a virtual machine, the parent unit may be a HyperV host or ESX host.<br>
     * If there is no parent, an enmpty map object will be returned (NOT NULL).
     * @param unitMap - unit map
     * @return the unit map of the parent unit (if parent does not exist, an empty map will be returned)
     * @throws Exception 
     */
    public static Map getUnitParentMap(Map unitMap)throws Exception {
        Map unitExtMap = (Map)unitMap.get("AvctExtendedProperties");
        
        // A unit without extended properties, or with an empty extended map, has no parent under
        // this method.
        if (!isMapEmpty(unitExtMap))
        {
            DSViewInterface m_dsview = VirtualizationUtils.getDSViewInterface();
            
            // Having the key decides the route, even with a blank value; a blank value then skips
            // both routes and returns the empty map.
            if(unitExtMap.containsKey("AvctParentServer"))
            {
                String parentAddress = (String)unitExtMap.get("AvctParentServer");
                if((parentAddress != null) && (parentAddress.trim().length() > 0) ) {
                    Trace.logInfo("virtualizationUtils::", "getUnitParentMap()parent address = " + parentAddress);
                    Map filterMap = new HashMap();
                    filterMap.put("AvctAddress", parentAddress);
                    
                    Map queryMap = new HashMap();
                    queryMap.put("AvctClassification", "avctQueryFilter");
                    queryMap.put("AvctQueryClassification", "avctUnit");
                    queryMap.put("AvctQueryAttributes", filterMap);
                    // A null DSView interface skips the query and falls through to the empty map.
                    if(m_dsview != null)
                    {
                        List unitList = m_dsview.getRepositoryService().getElements(queryMap);
                        if((unitList != null) && (unitList.size() > 0)) {
                            return (Map)unitList.get(0);
                        } else {
                            Trace.logInfo("virtualizationPlugin:getUnitParentMap", 
                            "could not retrieve parent unit found in dsview");
                        }
                    }
                }
            }
            else  // no parent map found in the extended properties so try to get it from the connections
            {
                // true selects connections ending at this unit. The A end of the first
                // virtualConnection is taken as the parent, and a connection without AvctType
                // throws.
                List unitConnections = getUnitConnections(unitMap, true);
                Trace.logInfo("virtualizationUtils:getUnitParentMap", "number of connections to unit = " + unitConnections.size());
                
                Iterator iter = unitConnections.iterator();
                while(iter.hasNext()) {
                    Map connectionMap = (Map)iter.next();
                    String connType = (String)connectionMap.get("AvctType");
                    if(connType.equals("virtualConnection")) {
                        return (Map)connectionMap.get("AvctAEnd");
                    }
                }
            }
        }
        
        //if we cannot find the parent unit, return empty map
        return Collections.EMPTY_MAP;
    }
    
    /**
     * This method will get the number of days between a java.util.Calendar and now
     * @param d1 calendar item
     * @return days between calendar passed in and "today"
     */
    public static long getDaysBetween(Calendar d1) {
        Calendar d2 = Calendar.getInstance();
        // Setting GMT changes only how d2's fields read. getTimeInMillis is an instant, so the
        // difference does not depend on either calendar's time zone.
        d2.setTimeZone(TimeZone.getTimeZone("GMT"));
        d2.setTime(new Date());
        
        long d1Time = d1.getTimeInMillis();
        long d2Time = d2.getTimeInMillis();
        
        // For example, 36 hours ago gives 1 and 23 hours ago gives 0. A future time gives 0 or a
        // negative count, because division truncates toward zero.
        long d1d2Diff = d2Time - d1Time;
        
        // The int cast limits the result to about 24.8 days' worth of milliseconds before division
        // wraps... no: the division happens first on a long, so only the day count is narrowed to
        // int.
        long days = ((int)(d1d2Diff/(24*60*60*1000)));
        
        return days;
    }
    
    
    /**
     * This method will get the number of minutes between a java.util.Calendar and now.
     * Differences of a day or more are returned in days.
     * @param d1 calendar item
     * @return minutes between calendar passed in and "today"
     */
    public static long getMinutesBetween(Calendar d1) {
        Calendar d2 = Calendar.getInstance();
        d2.setTimeZone(TimeZone.getTimeZone("GMT"));
        d2.setTime(new Date());
        
        long d1Time = d1.getTimeInMillis();
        long d2Time = d2.getTimeInMillis();
        
        // This is the same instant difference as in getDaysBetween. For example, 90 minutes gives
        // 90, 5 hours gives 300 and 30 hours gives 1 (a day). A future time less than a day ahead
        // gives 0.
        long d1d2Diff = d2Time - d1Time;    
        // get the number in days
        long minutes = d1d2Diff/(24*60*60*1000); 
        
        if(minutes == 0 && d1d2Diff > 0) {
            // less then a day then get the hours
            minutes = (int)(d1d2Diff/(60*60*1000));
            // less then a day, so convert to minutes
            if(minutes < 60)
                minutes = (int)(d1d2Diff/(60*1000));
            
        }
        return minutes;     
    }
    
    /**
     * Formats a number of seconds as localized minutes and seconds
     * @param seconds number of seconds as a string
     * @return localized minutes and seconds string
     */
    public static String getMinuteString(String seconds) {
        // Integer.parseInt throws NumberFormatException on anything but a plain integer. For
        // example, "125" gives 2 with the minutes label, then 5 with the seconds label; "60" gives
        // 1 with the singular label; "0" and negative input give "".
        Trace.logInfo("VirtualPlugin.VirtualizationUtils::getMinuteString", " getMinuteString called ");
        int iSeconds = Integer.parseInt(seconds);
        int iMinutes = iSeconds / 60;
        String szValue;
        if(iMinutes == 1) {
            szValue = iMinutes + " " + getResourceValue("virtual.plugin.time.minute");
        } else if(iMinutes > 1) {
            szValue = iMinutes + " " + getResourceValue("virtual.plugin.time.minutes");
        } else {
            szValue = "";
        }
        iSeconds -= iMinutes * 60;
        if(iSeconds > 0) {
            szValue = szValue + " " + iSeconds + (iSeconds == 1 ? " " + getResourceValue("virtual.plugin.time.second")
                    : " " + getResourceValue("virtual.plugin.time.seconds"));
        }
        return szValue;
    }
    
    /**
     * This method will get the number of hours between a java.util.Calendar and now.
     * Differences of a day or more are returned in days.
     * @param d1 calendar item
     * @return hours between calendar passed in and "today"
     */
    public static long getHoursBetween(Calendar d1) {
        Calendar d2 = Calendar.getInstance();
        d2.setTimeZone(TimeZone.getTimeZone("GMT"));
        d2.setTime(new Date());
        
        long d1Time = d1.getTimeInMillis();
        long d2Time = d2.getTimeInMillis();
        
        // For example, 3 hours 40 minutes gives 3, 30 hours gives 1 (a day) and anything under an
        // hour gives 0.
        long d1d2Diff = d2Time - d1Time;    
        long hours = d1d2Diff/(24*60*60*1000);  
        if(hours == 0 && d1d2Diff > 0) {
            hours = (int)(d1d2Diff/(60*60*1000));   
        }
        return hours;
    }
    
    
    /** 
     * Return DSView Interface
     */
    public static DSViewInterface getDSViewInterface()
    {
        return NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView();
    } 
    
    /** 
     * Return String of Map values
     * @param map to parse
     */
    public static String getMapValuesAsString(Object map)
    {
        // A null or non-Map argument gives "null map". Entries follow the map's iteration order:
        // a=1 then b=2 gives "[a=1,b=2]", and an empty map gives "[]".
        if( null != map && map instanceof Map)
        {
            StringBuilder mapData= new StringBuilder("[");
            Iterator iter = ((Map)map).entrySet().iterator();
            while (iter.hasNext()) 
            {
                Map.Entry element = (Map.Entry) iter.next();
                mapData.append(element.getKey()).append("=").append(element.getValue()).append(",");
            }
            // The trailing comma is replaced by the closing bracket. With no entries only "[" is
            // present, so the bracket is appended instead.
            if (mapData.length() > 1) {
                mapData.replace( mapData.length()-1, mapData.length(), "]" );
            } else {
                mapData.append("]");
            }
            return mapData.toString();
        }
        else
        {
            return "null map";
        }
    }
    
    /** 
     * Return connection list on a give end of the map.
     * @param unitMap the unit who's connections we want to find, and targetConn indicates which end of the connection map to look at
     */
    public static List getUnitConnections(Map unitMap, boolean targetConn)
    {
    	List connectionList = new ArrayList();
    	Trace.logInfo("Virtual-Plugin:VirtualizationUtils", "::getUnitConnections() Getting " + (targetConn? "userSide" : "targetSide") + " connections for " + unitMap.get("AvctName"));
    	Map filterMap = new HashMap();
    	// true matches connections whose Z end is this unit, and false those whose A end is this
    	// unit. The trace labels them userSide and targetSide.
    	if(targetConn) { 
    		filterMap.put("AvctZEnd", unitMap);
    	} else {
    		filterMap.put("AvctAEnd", unitMap);
    	}
    	Map queryMap = new HashMap();
    	queryMap.put("AvctClassification", "avctQueryFilter");
    	queryMap.put("AvctQueryClassification", "avctConnection");
    	queryMap.put("AvctQueryAttributes", filterMap);

    	try {
    		connectionList = VirtualizationUtils.getDSViewInterface().getRepositoryService().getElements(queryMap);
    		Trace.logInfo("Virtual-Plugin:VirtualizationUtils", "::getUnitConnections() Connection List of size " + connectionList.size());    		
    	} catch (DSViewException ioe) {
    		Trace.logError("Virtual-Plugin:VirtualizationUtils", "::getUnitConnections() Could not retrieve the connections list from DSView for unit " + unitMap.get("AvctName")); 
    	}
    	Trace.logInfo("Virtual-Plugin:VirtualizationUtils", "::getUnitConnections() Got " + (targetConn? "userSide " : "targetSide ") + connectionList.size() + " connections for " + unitMap.get("AvctName"));
    	return connectionList;
    }
    
    /**
     * Get resource key for virtual plugin from unit type
     * @param unitType
     * @return resource key, or the unit type as a string if it is unknown
     */
    public static String getResourceKeyFromUnitType(int unitType) {
    	// Besides the codes from getIntUnitType, 201 and 302 are the virtual machine codes that
    	// getQueryObject sets for Xen parents and for Hyper-V or VMM parents. An unknown code
    	// comes back as its digits; for example, 999 gives "999".
    	switch(unitType) {
    	case 100:
    		return "virtual.unit.virtualesx.label";
    	case 101:
    		return "virtual.unit.virtualcenter.label";
    	case 106:
    	case 201:
    	case 302:    	
    		return "virtual.unit.virtualmachine.label";
    	case 200:
    		return "virtual.unit.virtualxen.label";
    	case 300:
    		return "virtual.unit.virtualVmm.label";
    	case 301:
    		return "virtual.unit.virtualHyperV.label";
    	}
    	
    	return "" + unitType;
    }
    
    /**
     * This method gets localized value for a key
     * @param szvalue - String value to localize
     * @param locale default local
     * @return localized string
     */
    public static String getTranslatedResourceValue(String szvalue, Locale locale)
    {
    	String szRetVal = "";
    	
    	// For example, "ram" looks up "virtual.plugin.ram.label", and a missing key gives "".
    	szRetVal = getResourceValue( "virtual.plugin." + szvalue + ".label", locale);
    	
    	return szRetVal;
    	
    }
    
    
    /**
     * Get the root unit map (i.e. a map that has no parent)
     * for a given unit map (Like Xen master node).  This code traverses
     * up until it finds a unit for which no parent map can be found.
     * 
     * @param unitMap the map in which the user picked for which we will find the controller unit map for this unit
     * @return the map of the controller for the passed in unit map.
     */
    public static Map getRootUnitMap(Map unitMap) throws Exception
    {
    	Map rootMap = getUnitParentMap(unitMap);
    	
    	if(rootMap == null || rootMap.size() == 0)
    	{
    		return unitMap;
    	}
    	else
    	{
    		// The parent chain must end at a unit with no parent. Two units that name each other
    		// as parent would recurse until the stack overflows.
    		return getRootUnitMap(rootMap);
    	}
    }
    /**
     * remove any units that have the same IP address and the same UUID
     * @param entityMap
     */
    public static void removeOrphansVMs(Map entityMap)
    {
        String ipAddress = (String)entityMap.get("AvctAddress");
        String unitUUID = null;
        Map entityProps = (Map)entityMap.get("AvctExtendedProperties");
        if(entityProps != null)
        {
        	unitUUID = (String)entityProps.get("AvctUnitGuid");
        }
        Trace.logFine("Virtual-Plugin::", "removeOrphansVMs() remove any orphans with IP  " + ipAddress);
        List listOfUnitNames = new ArrayList();
        // Both the address and the GUID are required. Without either, nothing is searched or
        // deleted.
        if(ipAddress != null && unitUUID != null)
        {
        	Trace.logInfo("Virtual-Plugin::", "removeOrphansVMs() remove any orphans with IP  " + ipAddress);
        	// This is a text search on AvctAddress, so it may return units whose address only
        	// contains this IP; the GUID check below narrows the results.
        	List unitsFound = getUnitsByIp(ipAddress);
	
	        Iterator iter = unitsFound.iterator();
	        while(iter.hasNext()) {
	            Map vm = (Map)iter.next();
	            
	            Map vmProps = (Map)vm.get("AvctExtendedProperties");
	            if(vmProps == null)
	            {
	            	continue;
	            }
	            // The GUID comparison ignores case, so "ABC-1" and "abc-1" count as the same unit.
	            String uuid = (String)vmProps.get("AvctUnitGuid");
	            // if the uuid matches then remove from dsview
	            if(unitUUID.equalsIgnoreCase(uuid))
	            {
	                listOfUnitNames.add((String)vm.get("AvctName"));            
	            }
	        }
	        if(listOfUnitNames.size() > 0)
	        {
                Map deleteMap = new HashMap();
                deleteMap.put("AvctClassification", "avctUnit");
                // Deletion is by name, so any other unit sharing one of these names is removed as
                // well.
                deleteMap.put("avctDeleteType", "avctDeleteByName");
                // Every stored unit with this address text and a matching GUID is listed. If
                // entityMap's own unit is already in the repository with the same address and
                // GUID, its name is in the list as well.
                deleteMap.put("avctDeleteList", listOfUnitNames);
                try
                {
                	Trace.logInfo("VirtualPlugin.VirtualizationUtils::removeOrphansVMs"," The DELETE MAP =  size is :"+deleteMap.size()+" values "+deleteMap.values());
                    RepositoryService repositorySvc = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView().getRepositoryService();
                    repositorySvc.deleteElements(deleteMap);
                }
                catch(DSViewException ex)
                {
                    Trace.logError("Virtual-Plugin::", "removeOrphansVMs() error while attempting to delete any orphans with IP  " + ipAddress + ".Error: " + ex.getMessage());
                }
            }
        }
        // The count is the number of names collected, whether or not the delete succeeded.
        Trace.logInfo("Virtual-Plugin::", "removeOrphansVMs() removed "+ listOfUnitNames.size() + " orphans with IP  " + ipAddress);
        
    }

    /**
     * Find the list of units in repository given an IP address
     * @param ipAddress
     * @return the resulting list - will be empty if no units with the given ip are found
     */
    public static List getUnitsByIp(String ipAddress)
    {
        try
        {
            // A null or empty address returns an empty list without querying the repository.
            if(ipAddress != null && ipAddress.length() > 0)
            {
	            List searchFieldList = new ArrayList();
	            searchFieldList.add("AvctAddress");
	
	            Map searchMap = new HashMap();
	            searchMap.put("AvctClassification", "avctSearchFilter");
	            searchMap.put("AvctSearchClassification", "avctUnit");
	            searchMap.put("AvctSearchFields", searchFieldList);
	            searchMap.put("AvctSearchString", ipAddress);
	            return NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView().getRepositoryService().getElements(searchMap);
            }
        }
        catch(DSViewException dse)
        {
        	Trace.logInfo("VirtualPlugin.VirtualizationUtils::","getUnitsByIp() failed to query db for units with ip "+ipAddress+".Error: "+dse.getMessage() );  
        }
        return new ArrayList();
    }
    /**
     * remove any VMs that have the same name and the same UUID
     * @param entityMap
     */
    public static void removeOrphansVMNames(Map entityMap)
    {
        String vmName = (String)entityMap.get("AvctName");
        String unitUUID = null;
        Map entityProps = (Map)entityMap.get("AvctExtendedProperties");
        if(entityProps != null)
        {
        	unitUUID = (String)entityProps.get("AvctUnitGuid");
        }
        Trace.logFine("Virtual-Plugin::", "removeOrphansVMNames() remove any orphans with name  " + vmName);
        
        List listOfUnitNames = new ArrayList();
        // Both the name and the GUID are required. Without either, nothing is searched or deleted.
        if(vmName != null && unitUUID != null)
        {
        	Trace.logInfo("Virtual-Plugin::", "removeOrphansVMNames() remove any orphans with name  " + vmName);
        	List unitsFound = getUnitsByName(vmName);
	
	        Iterator iter = unitsFound.iterator();
	        while(iter.hasNext()) {
	            Map vm = (Map)iter.next();
	            
	            Map vmProps = (Map)vm.get("AvctExtendedProperties");
	            if(vmProps == null)
	            {
	            	continue;
	            }
	            // Besides a matching GUID, the unit must have AvctType "virtualMachine". A found
	            // unit without AvctType throws on the check below.
	            String uuid = (String)vmProps.get("AvctUnitGuid");
	            // if the uuid matches and the unit is a VM then remove from dsview
	            if(unitUUID.equalsIgnoreCase(uuid) && vm.get("AvctType").equals("virtualMachine"))
	            {
	                listOfUnitNames.add((String)vm.get("AvctName"));            
	            }
	        }
	        if(listOfUnitNames.size() > 0)
	        {
                Map deleteMap = new HashMap();
                deleteMap.put("AvctClassification", "avctUnit");
                deleteMap.put("avctDeleteType", "avctDeleteByName");
                deleteMap.put("avctDeleteList", listOfUnitNames);
                try
                {
                    RepositoryService repositorySvc = NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView().getRepositoryService();
                    repositorySvc.deleteElements(deleteMap);
                }
                catch(DSViewException ex)
                {
                    Trace.logError("Virtual-Plugin::", "removeOrphansVMs() error while attempting to delete any orphans with name  " + vmName + ".Error: " + ex.getMessage());
                }
            }
        }
        Trace.logInfo("Virtual-Plugin::", "removeOrphansVMs() removed "+ listOfUnitNames.size() + " orphans with name  " + vmName);
    	
    }
    /**
     * Find the list of units in repository given a name
     * @param vmName
     * @return the resulting list - will be empty if no units with the given name are found
     */
    public static List getUnitsByName(String vmName)
    {
        // Unlike getUnitsByIp, this method does not check vmName, so a null or empty name goes to
        // the search as given.
        try
        {
            List searchFieldList = new ArrayList();
            searchFieldList.add("AvctName");

            Map searchMap = new HashMap();
            searchMap.put("AvctClassification", "avctSearchFilter");
            searchMap.put("AvctSearchClassification", "avctUnit");
            searchMap.put("AvctSearchFields", searchFieldList);
            searchMap.put("AvctSearchString", vmName);
            return NmmAddonContextFactory.getNmmAddonContextFactory().getNmmAddonContext().getDSView().getRepositoryService().getElements(searchMap);
        }
        catch(DSViewException dse)
        {
        	Trace.logInfo("VirtualPlugin.VirtualizationUtils::","getUnitsByName() failed to query db for units with name "+vmName+".Error: "+dse.getMessage() );  
            return new ArrayList();
        }
    }
    
    /** Returns the oid of the currently running DSView server, or -1 on error **/
    public static Long getCurrentDSViewOid()
    {
        try{
            Map currentServer = VirtualizationUtils.getDsviewServerMap();
            // A server map without AvctOid returns null here, not -1. That includes the empty map
            // getDsviewServerMap gives when there is no context factory. Only a DSViewException
            // gives -1.
            return (Long) currentServer.get("AvctOid");
        }catch(DSViewException ex)
        {
            Trace.logInfo("VirtualPlugin.VirtualizationUtils::","getCurrentDSViewOid() failed to query db for current server map."+
                          "Error: "+ex.getMessage());  
            
        }
        return new Long(-1);
    }
}
