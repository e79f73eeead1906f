/*
 * Fills and saves two cards of a chassis deck: an ordered list of switch keystrokes, and a choice
 * of which discovered blade cards are managed. populateCard reads the chassis record's extended
 * properties through BladesHelper and falls back to a per-type default keystroke list or to a
 * fresh discovery query. executeSave writes the edited data back through m_dsview, which
 * initialize must set first. Keystroke entries live in the form's "configuredList" options as "N"
 * -> "N. key", a shape every editing method keeps so the list can be re-sorted by its number.
 * Stored sequences are comma-separated USB codes, translated both ways via KVMSEQUENCE_TO_USBCODE.
 */
package com.valtarex.plugin.bladechassis;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.DSViewInterface;
import com.valtarex.dsview.external.nmmapi.NmmAddonContextFactory;
import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.dsview.external.nmmapi.controller.FormData;
import com.valtarex.lib.debug.Trace;
import com.valtarex.plugin.bladechassis.common.BladeChassisConstants;
import com.valtarex.plugin.bladechassis.utils.BladesHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BladeNmmDeckController extends DeckController 
{
    private static final String TRACE_CONTEXT = "BladesPlugin.BladeNmmDeckController::";
    /**
     * Separates the position number from the key name in each list entry; because "." is a regex
     * metacharacter, the parsing loops split on "\\" + DELIMITER.
     */
    private static String DELIMITER = ".";
    /**
     * Set by initialize and left null if the add-on context lookup fails; every repository read or
     * write below goes through it.
     */
    protected DSViewInterface m_dsview = null;
    protected List m_selectedKeyList = new ArrayList();
    /**
     * Set once the keystroke card has been populated; after that, populateCard no longer reloads
     * an empty configured list from the stored sequence.
     */
    protected boolean m_beenHereBefore = false;
    /**
     * Unit type read from the target entity map, refreshed on each populateCard call;
     * displayDefaultSequence reads its own local copy instead.
     */
    String szUnitType = null;
    
    /**
     * Reports false; m_dsview and m_beenHereBefore carry over from one call to the next.
     */
    @Override
    public boolean isStateless() 
    {
        return false;
    }
    
    @Override
    public void initialize()
    {
        // If the context cannot be obtained, the error is recorded on the card and m_dsview stays
        // null; the initialized message below is logged in both cases.
        try
        {
            m_dsview = NmmAddonContextFactory.getNmmAddonContextFactory().
                    getNmmAddonContext().getDSView();
        }
        catch (Exception ex)
        {
            getControllerData().addError(null, BladesHelper.getResourceValue("wizard.mesg.initialized.fail"));
            Trace.logInfo(TRACE_CONTEXT + "initialize()",
                    BladesHelper.getResourceValue("wizard.mesg.initialized.fail"));            
        }
        
        Trace.logInfo(TRACE_CONTEXT + "initialize()", 
        BladesHelper.getResourceValue("wizard.mesg.chassisdeck.initialized"));
    }

    /**
     * Reads the current user's active zone OID; populateDiscoveredCards uses it to keep only the
     * blades in that zone.
     */
    public static long getUserActiveZone()
    {
        long userZoneOid = NmmAddonContextFactory.getNmmAddonContextFactory().
        		getNmmAddonContext().getUserActiveZoneOid();
        return userZoneOid;
    }
    
    @Override
    public void executeSave()
    {
        ControllerData cd = getControllerData();
        // Saving only goes ahead when the framework's default validation leaves no errors on the
        // card.
        cd.performDefaultCardValidation();

        if (cd.getErrorCount() == 0)
        {
            Map values = new HashMap();
            FormData fd = cd.getCardForm();

            Iterator iter = fd.getPropertyNames().iterator();

            while (iter.hasNext())
            {
                String szProperty = (String)iter.next();
                values.put(szProperty, fd.getPropertyValues(szProperty));
            }

            Map controllerData = cd.getControllerEntityMap();
            if (controllerData == null)
            {
                cd.addError(null, BladesHelper.getResourceValue("wizard.mesg.nullcontroller"));                
                Trace.logInfo(TRACE_CONTEXT + "executeSave()",
                    BladesHelper.getResourceValue("wizard.mesg.nullcontroller"));
                return;
            }
          
            // The chassis OID comes from the controller entity map under "AvctOid"; without it
            // there is no record to update, so an error is added and nothing is saved.
            Long unitOid = (Long)controllerData.get("AvctOid");
            if (unitOid == null)
            {
                cd.addError(null, BladesHelper.getResourceValue("wizard.mesg.unitoid.notfound"));                
                Trace.logInfo(TRACE_CONTEXT + "executeSave()",
                        BladesHelper.getResourceValue("wizard.mesg.unitoid.notfound"));
                return;
            }

            String szCardID = cd.getCardId();

            // Dispatches on the card being saved; any other card id saves nothing.
            if ("keystrokesManagement".equals(szCardID))
            {
                saveKVMSequence(fd, cd, unitOid);
            }
            else if ("discoveryBlades".equals(szCardID))
            {
                saveBladeCards(cd);
            }

        }
  
    }

    @Override
    public void populateCard()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        Set propertyNames = fd.getPropertyNames();

        // A form with no property set has nothing to fill.
        if (propertyNames == null)
        {
            return ;
        }

        szUnitType = (String) cd.getTargetEntityMap().get("AvctType");
        String szCardID = cd.getCardId();
        Map controllerMap = cd.getControllerEntityMap();

        if (controllerMap == null || controllerMap.isEmpty())
        {
            Trace.logInfo(TRACE_CONTEXT + "populateCard()",
                    BladesHelper.getResourceValue("wizard.mesg.unit.noinfo"));
            return;
        }

        Long lUnitOid = (Long) controllerMap.get("AvctOid");
        if (lUnitOid == null)
        {
            cd.addError(null, BladesHelper.getResourceValue("wizard.mesg.unitoid.invalid"));
            Trace.logInfo(TRACE_CONTEXT + "populateCard()",
                    BladesHelper.getResourceValue("wizard.mesg.unitoid.invalid"));
            return;
        }

        // Loads the stored chassis record; its "AvctExtendedProperties" map holds the saved
        // keystroke sequence and the blade lists.
        Map unitMap = BladesHelper.getCurrentUnitMap(lUnitOid);

        if ("keystrokesManagement".equals(szCardID))
        { 
            // The selectable keys are refilled on every call.
            fd.getPropertyOptionsMap("keyList").putAll(BladeChassisConstants.KVM_SWITCH_KEYS);

            Map configuredMap = fd.getPropertyOptionsMap("configuredList");

            // A non-empty configured list already holds the user's edits, so it is left as it is.
            if (!BladesHelper.isMapEmpty(configuredMap))
            {
                return;
            }

            Map unitExtensionsMap = null;

            if (unitMap == null || unitMap.isEmpty())
            {
                displayDefaultSequence(cd, fd);
                return;
            }

            unitExtensionsMap = (Map) unitMap.get("AvctExtendedProperties");
            if (unitExtensionsMap == null || unitExtensionsMap.isEmpty())
            {
                displayDefaultSequence(cd, fd);
                return;
            }

            // After the first visit, an emptied list is not reloaded from the stored sequence, so
            // a list the user cleared stays empty.
            if (m_beenHereBefore)
            {
                return;
            }
            
            // The stored value is comma-separated USB codes; each is mapped back to its key name
            // and shown as "N. key", so two codes give entries "1" -> "1. first" and "2" -> "2.
            // second".
            String szUSBsequence = (String)unitExtensionsMap.get("SwitchTargetSequence");
            if (szUSBsequence != null)
            {
                List<String> kvmSequence = convertUSBtoKVMkeys(szUSBsequence, cd); 

                // Cleared before refilling so that positions restart at 1.
                configuredMap.clear();

                int idx = 0;
                for(String keystroke : kvmSequence)
                {
                    idx++;
                    keystroke = idx + DELIMITER + " " + keystroke;
                    configuredMap.put(Integer.toString(idx), keystroke);
                }

                fd.getPropertyOptionsMap("configuredList").putAll(configuredMap);

            }
            else
            {
                // sequence not found so display default
                displayDefaultSequence(cd, fd);
            }
        }
        else if ("discoveryBlades".equals(szCardID))
        { 
            // Get card list from repository
            // if this is a new chassis, then the extended properties will
            // not be present
            Map unitExtensionsMap = null;

            // Every branch first rediscovers the blades, which also rewrites the chassis's
            // "discoveredBladeCards" property; with the flag false, only blades outside the
            // unmanaged category are preselected.
            if (unitMap == null || unitMap.isEmpty())
            {
                populateDiscoveredCards(fd, cd, false);
                // no associated blades found
                return;
            }

            unitExtensionsMap = (Map) unitMap.get("AvctExtendedProperties");
            if (unitExtensionsMap == null || unitExtensionsMap.isEmpty())
            {
                // no associated blades found
                populateDiscoveredCards(fd, cd, false);
                return;
            }

            // blades discovered previously
            populateDiscoveredCards(fd, cd, false);

            // When "enabledBladeCards" exists, even as an empty string, its OIDs replace the
            // preselection, and an empty string selects no blade; when it is absent, the call with
            // true preselects every discovered blade.
            String szManagedBlades = (String)unitExtensionsMap.get("enabledBladeCards");
            
            if (szManagedBlades != null)
            {
                List<String> managedBladeCardsList = convertStringToList(szManagedBlades);

                //mark the values in the database as managed blades
                fd.setPropertyValues("discoveredBladeCards", managedBladeCardsList);                    
            }
            else
            {
                //mark all blades discovered as being managed
                populateDiscoveredCards(fd, cd, true);
            }
            
        }        

        // Only the keystroke card sets the flag, and once set it stays set.
        m_beenHereBefore = m_beenHereBefore || "keystrokesManagement".equals(szCardID);
      
    }

    /**
     * Maps each letter through kvmMap to a key name and then to its USB code, joining the codes
     * with commas; the trailing comma is deleted, so two letters give "c1,c2" and an empty
     * collection gives "".
     */
    public static String fetchUSBvalues(Collection<String> kvmSequences, TreeMap<String, String> kvmMap)
    {
        StringBuffer sbCommaSeparated = new StringBuffer();

        for (String letters : kvmSequences)
        {
            String keystroke = kvmMap.get(letters);
            sbCommaSeparated.append(BladeChassisConstants.KVMSEQUENCE_TO_USBCODE.get(keystroke)+",");
        }

        if(sbCommaSeparated.length() > 0)
        {
            sbCommaSeparated.deleteCharAt(sbCommaSeparated.length()-1);
        }

        return sbCommaSeparated.toString();
    }
    
    /**
     * Same join as fetchUSBvalues, but the collection already holds key names, in the form
     * extractSortedValues returns them.
     */
    public static String fetchUSBvaluesNew(Collection<String> kvmSequences)
    {
        StringBuffer sbCommaSeparated = new StringBuffer();

        for (String szkey : kvmSequences)
        {
            sbCommaSeparated.append(BladeChassisConstants.KVMSEQUENCE_TO_USBCODE.get(szkey)+",");
        }

        if(sbCommaSeparated.length() > 0)
        {
            sbCommaSeparated.deleteCharAt(sbCommaSeparated.length()-1);
        }

        return sbCommaSeparated.toString();
    }
    
    
    /**
     * Fills configuredList with the default sequence for the target's type, looked up by its
     * lower-cased, trimmed AvctType; an entry already in the map under the same position is
     * overwritten.
     */
    private void displayDefaultSequence(ControllerData cd, FormData fd)
    {
        Map entityMap = cd.getTargetEntityMap();
        String szUnitType = (String) entityMap.get("AvctType");        
        
        if (szUnitType != null)
        {   
            LinkedHashMap<String,String> kvmMap = 
                    (LinkedHashMap) BladeChassisConstants.CHASSIS_TO_KVMSEQUENCE.get(szUnitType.toLowerCase().trim());

            // Types without a default sequence start with an empty list; each entry is written as
            // "N. key", the form executeAddKey writes and extractSortedValues reads.
            if (kvmMap != null)
            {
                for (Map.Entry<String, String> entry : kvmMap.entrySet())
                {
                    fd.getPropertyOptionsMap("configuredList").put(entry.getKey(),
                            entry.getKey() + DELIMITER + " " + entry.getValue());
                }
            }
        }        
    }
    
    
    /**
     * Splits the stored comma-separated codes and maps each back to a key name with fetchKVMvalue,
     * keeping their order; a null or blank string yields an empty list.
     */
    private List<String> convertUSBtoKVMkeys(String szdatastring, ControllerData cd)
    {
        String szdelimiter = ",";
        String[] strArray = null;
        
        if ((szdatastring == null) || (szdatastring.trim().length() == 0))
        {
            return new ArrayList<String>();   
        }
    
        strArray = szdatastring.split(szdelimiter);
        ArrayList<String> arrayList = new ArrayList<String>();
        for (String szdata : strArray)
        {
            arrayList.add(szdata);
        }
       
        List<String> kvmSequenceList = new ArrayList<String>();
        
        for (String szUSBstr : arrayList)
        {
            kvmSequenceList.add(fetchKVMvalue(szUSBstr));
        }
        
        return kvmSequenceList;
    }
            
    
    /**
     * Splits on commas, and a null or blank string yields an empty list; for example, "12,34"
     * gives ["12", "34"].
     */
    private List<String> convertStringToList(String szdatastring)
    {
        String szdelimiter = ",";
        String[] strArray = null;
        
        if ((szdatastring == null) || (szdatastring.trim().length() == 0))
        {
            return new ArrayList<String>();   
        }
    
        strArray = szdatastring.split(szdelimiter);
        ArrayList<String> arrayList = new ArrayList<String>();
        for (String szdata : strArray)
        {
            arrayList.add(szdata);
        }
       
        return arrayList;
    }
    
    /**
     * Joins with commas and then deletes the last one; for example, ["12", "34"] gives "12,34",
     * and an empty collection gives "".
     */
    public static String convertCollectionToString(Collection<String> stringCollection)
    {
        StringBuffer sbCommaSeparated = new StringBuffer();

        for (String szSubString : stringCollection)
        {
            sbCommaSeparated.append(szSubString+",");
        }

        if(sbCommaSeparated.length() > 0)
        {
            sbCommaSeparated.deleteCharAt(sbCommaSeparated.length()-1);
        }

        return sbCommaSeparated.toString();
    }
    
    /**
     * Reverse lookup that scans KVMSEQUENCE_TO_USBCODE for the first entry whose code equals
     * usbValue and returns its key; returns null when no code matches.
     */
    private String fetchKVMvalue(String usbValue)
    {
        String szKvm = null;
        Set<Map.Entry<String, String>> kvmUsbSet = BladeChassisConstants.KVMSEQUENCE_TO_USBCODE.entrySet();

        for (Map.Entry<String, String> entry : kvmUsbSet)
        {
            if (entry.getValue().equals(usbValue))
            {
                szKvm = entry.getKey();
                break;
            }
        }

        return szKvm;
    }
    
    /**
     * Queries connections whose A end is the chassis and keeps each connected Z-end unit whose
     * zone is unset or equals the user's active zone. Each kept unit is listed in the options
     * under its OID, labelled with its AvctName.
     */
    private void populateDiscoveredCards(FormData deckFd, ControllerData cd, boolean isNewUnit)
    {
        Map controllerMap = cd.getControllerEntityMap();

        if (controllerMap == null || controllerMap.isEmpty())
        {
            return;
        }

        Long lUnitOid = (Long) controllerMap.get("AvctOid");
        if (lUnitOid == null)
        {
            String szInvalidUnitIdError = BladesHelper.getResourceValue("form.populateDiscoveredCards.invalidunitid.error");
            // No avctOid to fetch list of available categories
            cd.addError(null, szInvalidUnitIdError);
            return;
        }

        Map unitMap = BladesHelper.getCurrentUnitMap(lUnitOid);
        List<Map> connectionList = null;
        Map filterMap = new HashMap();
        // The filter matches connections by the whole chassis record as their "AvctAEnd".
        filterMap.put("AvctAEnd", unitMap);

        Map queryMap = new HashMap();
        queryMap.put("AvctClassification", "avctQueryFilter");
        queryMap.put("AvctQueryClassification", "avctConnection");
        queryMap.put("AvctQueryAttributes", filterMap);

        try
        {
            long userZoneOid = getUserActiveZone();
            Map<String, String> discoveredMap = new HashMap<String, String>();
            List<String> managedBladeCardsList = new ArrayList<String>();
            
            connectionList = m_dsview.getRepositoryService().getElements(queryMap);
            
            for (int i = 0; i < connectionList.size(); i++)
            {
                String szCardId = null;
                Long lUnitKey = -1L;
                Object unitData = connectionList.get(i).get("AvctZEnd");
                // A connection without a Z end keeps the user's zone here but is still skipped
                // below, because null is not a Map.
                Long unitZone = userZoneOid;

                if (unitData !=  null)
                {
                    unitZone = (Long) ((Map)unitData).get("AvctUnitZoneOid");
                }

                if (((unitZone == null) ||
                    ((long)unitZone == userZoneOid)) && (unitData instanceof Map))
                {
                    List categoryList = (List) ((Map)unitData).get("AvctCategory");
                    szCardId = (String) ((Map)unitData).get("AvctName");
                    lUnitKey = (Long) ((Map)unitData).get("AvctOid");
                    discoveredMap.put(lUnitKey.toString(), szCardId);

                    // A unit counts as managed unless its category list holds
                    // "avctCategoryUnmanaged".
                    boolean isManaged = true;
                    
                    Iterator iter = categoryList.iterator();
                    while (iter.hasNext())
                    {
                        String szCategory = (String)iter.next();
                        
                        if ("avctCategoryUnmanaged".equals(szCategory))
                        {
                            isManaged = false;
                            break;
                        }
                    }
                    
                    if (isManaged)
                    {
                        managedBladeCardsList.add(lUnitKey.toString());
                    }
                }
            }
            
            Map<String, String> bladesDataMap = new HashMap<String, String>();
            // The full discovered set is stored on the chassis as "discoveredBladeCards";
            // saveBladeCards reads it back to know which blades to reset to unmanaged.
            bladesDataMap.put("discoveredBladeCards", convertCollectionToString(discoveredMap.keySet()) );
            unitMap = new HashMap();
            unitMap.put("AvctClassification", "avctUnit");
            unitMap.put("AvctOid", lUnitOid);            
            unitMap.put("AvctExtendedProperties", bladesDataMap);
            m_dsview.getRepositoryService().updateElement(unitMap);

            deckFd.getPropertyOptionsMap(BladeChassisConstants.FormPropEnum.PROP_DISCOVERED_CARDS.getId()).putAll(discoveredMap);
            
            // With isNewUnit every discovered blade is selected, otherwise only the managed ones;
            // for example, three discovered units with one unmanaged leave two selected.
            if (isNewUnit)
            {
                deckFd.setPropertyValues("discoveredBladeCards",
                   convertStringToList(convertCollectionToString(discoveredMap.keySet())));
            }
            else
            {
                deckFd.setPropertyValues("discoveredBladeCards",
                   managedBladeCardsList);
            }

        }
        catch (DSViewException ex)
        {
            // The options are filled only after both repository calls succeed, so on this error
            // the card's options and selection stay as they were.
            String szError = BladesHelper.getResourceValue("form.populateDiscoveredCards.error");
            cd.addError(null, szError);
            return;
        }

        if (!m_beenHereBefore)
        {

        }

        return;

    }   
    
    /**
     * Reads the configured entries in position order, converts the key names to USB codes and
     * stores them as the chassis's "SwitchTargetSequence", the value that populateCard later
     * decodes.
     */
    private void saveKVMSequence(FormData fd, ControllerData cd, Long unitOid)
    {        
        Map<String, String> kvmDataMap = new HashMap<String, String>();

        Map configuredMap = fd.getPropertyOptionsMap("configuredList");

        List<String> sortedKVMKeys = extractSortedValues(configuredMap);
        //Re-build the list of values
        String usbSequence = fetchUSBvaluesNew(sortedKVMKeys);
        kvmDataMap.put("SwitchTargetSequence", usbSequence);

        try
        {
            Map unitMap = new HashMap();
            unitMap.put("AvctClassification", "avctUnit");
            unitMap.put("AvctOid", unitOid);            
            unitMap.put("AvctExtendedProperties", kvmDataMap);

            m_dsview.getRepositoryService().updateElement(unitMap);
        }
        catch (DSViewException ds)
        {
            cd.addError(null, BladesHelper.getResourceValue("wizard.mesg.dbdata.nosave"));                
            Trace.logInfo(TRACE_CONTEXT + "saveKVMSequence()",
            BladesHelper.getResourceValue("wizard.mesg.dbdata.nosave"));
        }
    }
    
    /**
     * Builds one batch: each blade in the stored "discoveredBladeCards" is set to the unmanaged
     * categories, then each selected blade is appended with only the card and target-device
     * categories. Last comes the chassis record with "enabledBladeCards". A selected blade appears
     * twice in the batch, unmanaged first and managed second.
     */
    private void saveBladeCards(ControllerData cd)
    {
        new ArrayList();
        FormData fd = cd.getCardForm();
        //if it's null, just return as we cannot do anything
        Map entityMap = cd.getControllerEntityMap();

        if (entityMap == null || entityMap.isEmpty())
        {
            return;
        }

        Map<String, String> bladesDataMap = new HashMap<String, String>();
        List<String> unitOidsEnabled = null;
        List<String> unitOidsDisabled = null;
          
        // Iterate and get the property data.
        Iterator iter = fd.getPropertyNames().iterator();

        while (iter.hasNext())
        {
            String szProperty = (String)iter.next();

            // Only a non-empty selection is recorded, and the loop stops once it is found.
            if ("discoveredBladeCards".equals(szProperty))
            {
                unitOidsEnabled = fd.getPropertyValues(szProperty);
                if (unitOidsEnabled != null && unitOidsEnabled.size() > 0)
                {
                    bladesDataMap.put("enabledBladeCards", convertCollectionToString(unitOidsEnabled));
                    break;
                }
            }
        }   

    	try
        {
            List updateList = new LinkedList();
            Long chassisOid = (Long) entityMap.get("AvctOid");
            Map map = null;
            Map unitMap = BladesHelper.getCurrentUnitMap(chassisOid);
            Map unitExtensionsMap = null;
              
            if (unitMap != null && !unitMap.isEmpty())
            {
                unitExtensionsMap = (Map) unitMap.get("AvctExtendedProperties");
                String szDiscoveredBlades = (String)unitExtensionsMap.get("discoveredBladeCards");

                if (szDiscoveredBlades != null)
                {
                    unitOidsDisabled = convertStringToList(szDiscoveredBlades);

                    //mark blades discovered as unmanaged
                    List<String> categories = new ArrayList<String>();
                    
                    for (String szUnitOid : unitOidsDisabled)
                    {
                        map = new HashMap();
                        map.put("AvctClassification", "avctUnit");
                        map.put("AvctOid", Long.valueOf(szUnitOid));

                        // One categories list is shared by all the maps built in this loop; it is
                        // refilled with the same three entries each time.
                        categories.clear();
                        categories.add("avctCategoryCard"); 
                        categories.add("avctCategoryTargetDevice"); 
                        categories.add("avctCategoryUnmanaged"); 

                        map.put("AvctCategory", categories);
                        updateList.add(map);                       
                    }
                }            
            }
            
            //Mark blades that are enabled as managed
            if (unitOidsEnabled != null)
            {
                for (String szUnitOid : unitOidsEnabled)
                {
                    map = new HashMap();
                    map.put("AvctClassification", "avctUnit");
                    map.put("AvctOid", Long.valueOf(szUnitOid));

                    List<String> categories = new ArrayList<String>();
                    categories.add("avctCategoryCard"); 
                    categories.add("avctCategoryTargetDevice"); 

                    map.put("AvctCategory", categories);
                    updateList.add(map);     
                }
            }
            
            // With nothing selected, "enabledBladeCards" is stored as "", which populateCard reads
            // as an empty selection rather than selecting every blade.
            if (bladesDataMap != null && bladesDataMap.isEmpty())
            {
                bladesDataMap.put("enabledBladeCards", "");
            }
            
            //create an extended property with comma delimited string of managed blades
            unitMap = new HashMap();
            unitMap.put("AvctClassification", "avctUnit");
            unitMap.put("AvctOid", chassisOid);            
            unitMap.put("AvctExtendedProperties", bladesDataMap);
            
            updateList.add(unitMap);            
            
            m_dsview.getRepositoryService().updateElements(Collections.unmodifiableList(updateList));
        }
        catch (DSViewException ds)
        {
            cd.addError(null, BladesHelper.getResourceValue("wizard.mesg.dbdata.nosave"));                
            Trace.logInfo(TRACE_CONTEXT + "saveBladeCards()",
            BladesHelper.getResourceValue("wizard.mesg.dbdata.nosave") + ": " + ds.getMessage());
        }
    }
    
    /**
     * Always returns an empty string; the map argument is not read.
     */
    private String getUnmanagedCardList(Map entityMap)
    {
        return "";
        
    }
    
    /**
     * Appends the key chosen in keyList at the next position, with its name taken from
     * KVM_SWITCH_KEYS; with entries 1 to 3 present, the new entry is "4" -> "4. name".
     */
    public void executeAddKey()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        String szSelectedKey = fd.getPropertyValue("keyList");
        Map configuredMap = fd.getPropertyOptionsMap("configuredList");
        String key = Integer.toString(getNextIndex(configuredMap));
        String spacer = DELIMITER + " ";
        configuredMap.put(key, key + spacer +
                BladeChassisConstants.KVM_SWITCH_KEYS.get(szSelectedKey));
        fd.getPropertyOptionsMap("configuredList").putAll(configuredMap);
    }

    /**
     * Removes the selected entries by their keys, then renumbers the rest from 1 in their old
     * order; removing "2" from "1. A", "2. B", "3. C" leaves "1. A" and "2. C".
     */
    public void executeRemoveKey()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        List selectedList = fd.getPropertyValues("configuredList");
        
        Map configuredMap = fd.getPropertyOptionsMap("configuredList");

        if (selectedList.isEmpty())
        {
            return;
        }
        
        //remove the entries
        for (int i = 0; i < selectedList.size(); i++)
        {
            configuredMap.remove((String) selectedList.get(i));
        }

        //renumber the remaining entries in their current order
        HashMap tmpMap = new HashMap();
        
        tmpMap.putAll(configuredMap);
        configuredMap.clear();        

        int idx = 0;
        
        // Each pass picks the entry with the lowest number prefix, adds it at the next position
        // and drops it from the temporary map, until none are left.
        while (!tmpMap.isEmpty())
        {
            Collection<String> values = tmpMap.values();
            int min = -1;
            int pos = 0;
            String[] datapair = null;
            String str = null;

            for (String szVal : values)
            {
                datapair = szVal.split("\\" + DELIMITER);
                pos = Integer.parseInt(datapair[0]);

                if (min == -1)
                {
                    min = pos;
                    // datapair[1] keeps the space that follows the delimiter, which the value
                    // match further down depends on.
                    str = datapair[1];
                }
                else if (pos < min)
                {
                    min = pos;
                    str = datapair[1];
                }               
            }

            String spacer = DELIMITER + " ";
            idx++;
            configuredMap.put(Integer.toString(idx), idx + spacer + str.trim());

            //remove entry from list when found
            String szMapData = min + DELIMITER + str;

            // The entry to drop is found by comparing against min, the delimiter and the untrimmed
            // name, which rebuilds the stored value, such as "1. A".
            Set<Map.Entry> kvmSet = tmpMap.entrySet();
            for (Map.Entry entry : kvmSet)
            {
                if (szMapData.equals(entry.getValue()))
                {
                    tmpMap.remove(entry.getKey());
                    break;
                }
            }
        }

        fd.getPropertyOptionsMap("configuredList").putAll(configuredMap);
    }

    /**
     * Positions stay 1 to n because removal renumbers them, so the next position is size + 1; an
     * empty map gives 1.
     */
    private int getNextIndex(Map configuredMap)
    {
        if (configuredMap.isEmpty())
        {
            return 1;
        }

        return configuredMap.size() + 1;
    }
    
    /**
     * Returns the trimmed key names ordered by their number prefix, using the same selection as
     * executeRemoveKey; values "2. X" and "1. Y" give ["Y", "X"].
     */
    private List<String> extractSortedValues(Map configuredMap)
    {        
        List<String> sortedValues = new ArrayList<String>();
        Map tmpMap = new HashMap();
        tmpMap.putAll(configuredMap);
        
        //extract the data and sort
        while (!tmpMap.isEmpty())
        {
            Collection<String> values = tmpMap.values();
            int min = -1;
            int pos = 0;
            String[] datapair = null;
            String str = null;

            for (String szVal : values)
            {
                datapair = szVal.split("\\" + DELIMITER);
                pos = Integer.parseInt(datapair[0]);

                if (min == -1)
                {
                    min = pos;
                    str = datapair[1];
                }
                else if (pos < min)
                {
                    min = pos;
                    str = datapair[1];
                }                
            }

            sortedValues.add(str.trim());

            //remove entry from list when found
            String szMapData = min + DELIMITER + str;

            // The same rebuilt value, number plus delimiter plus the untrimmed name, identifies
            // the entry to drop after each pick.
            Set<Map.Entry> kvmSet = tmpMap.entrySet();
            for (Map.Entry entry : kvmSet)
            {
                if (szMapData.equals(entry.getValue()))
                {
                    tmpMap.remove(entry.getKey());
                    break;
                }
            }
        }
        
        return sortedValues;
    }

    /**
     * Empties the configured keystroke list in the form; nothing is written to the repository
     * until a save.
     */
    public void executeClearAll()
    {
        ControllerData cd = getControllerData();
        FormData fd = cd.getCardForm();
        Map configuredMap = fd.getPropertyOptionsMap("configuredList");

        configuredMap.clear();

        fd.getPropertyOptionsMap("configuredList").putAll(configuredMap);
    }

}
