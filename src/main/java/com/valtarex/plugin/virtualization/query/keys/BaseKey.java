package com.valtarex.plugin.virtualization.query.keys;

import com.valtarex.lib.debug.Trace;
import com.valtarex.vsi.externals.VSIConstantsInterface;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for definitions that order the indices for parsing diverse data.
 * "What script description is for the Unit",
 * "Where the Unit needs to look for the description, for example Config",
 * "what topics things"
 *
 */
public abstract class BaseKey implements Key {

    /**
     * The Master List of DSView key names by controller type.
     *
     */
    public static HashMap<Key,HashMap<String,String>> KEYNAMES = new HashMap<Key,HashMap<String,String>>();

    /**
     * The Master List of command keys per controller type.
     *
     */
    public static HashMap<Key,String> KEYS = new HashMap<Key,String>();

    /**
     * The Master List of collection topics.
     */
    public static HashMap<Key,VSIConstantsInterface.CollectionTopicsEnum> TOPICS = new HashMap<Key,VSIConstantsInterface.CollectionTopicsEnum>();
    
    
    /**
     * The Key Definition.
     */
    protected String mDefinition;

    /**
     * The set of definitions mapped with the key types used to reference them.
     */
    protected static Map<String,Map<String,Key>> mInstances = new HashMap();
    
    
    protected static final String TRACE_CONTEXT = "VirtualPlugin.BaseKey::";
    

    /**
     * Seeks the Key instances after applying the domain specific Key type.
     *
     * @param szDefinition The script text 'key' that can be found in the runtime
     * @param keyType The Key Designation used to organize the current runtime
     * @return The Key instance of the requested key or null if none.
     */
    protected static Key find(String szDefinition, String keyType) {

        Trace.logInfo(TRACE_CONTEXT + "find()", "Entering find method.");
        
        Key keyInstance = null;

        // An empty registry, or a keyType that has not been mapped, gives null rather than an
        // error.
        if (mInstances.size() > 0) {

            //Need to get into the type specific instance list first
            Map<String,Key> keys = mInstances.get(keyType);

            if ( null != keys ) {
             keyInstance = keys.get(szDefinition);
            }
        }
        
        Trace.logInfo(TRACE_CONTEXT + "find()", "Returning keyInstance" + keyInstance);
        
        return keyInstance;
    }

    /**
     * Get the key's definition
     *
     * @return The definition
     */
    public String getDefinition() {
        
        Trace.logInfo(TRACE_CONTEXT + "getDefinition()", "Entering getDefinition method returning" + mDefinition);
        
        return mDefinition;
    }

    /**
     * Some parser marking to family order the keys
     *
     * @return The Key Type
     */
    public abstract String getType();

    /**
     * Compares the equality of two keys.
     *
     * @param key The key to compare
     * @return True if equal; False if not.
     */
    public boolean equals(Key key) {
        
        Trace.logInfo(TRACE_CONTEXT + "equals()", "Entering equals method.");
        
        // This overloads equals(Key) instead of overriding equals(Object), so HashMap lookups in
        // KEYS, TOPICS and KEYNAMES do not call it. A key whose definition is null throws
        // NullPointerException here.
        if (getDefinition().equals(key.getDefinition())) {
            // Equality also requires this key's class to accept the other key, so an ESX and a VC
            // key with the same definition differ. This check is one-directional: a subclass
            // instance passes when compared from a superclass key.
            return getClass().isInstance(key);
        }else {
           return false;
        }
    }

    /*
     * Retrieves a list of keys supported by a unit type.
     *
     * @param szUnitType The type of unit for which to obtain the keys.
     * @return A list of supported keys.
     * @throws Exception If the unit type is not supported
     */
  
    public static Collection<Key> getSupportedKeys(String szUnitType) throws Exception {

        Trace.logInfo(TRACE_CONTEXT + "getSupportedKeys()", "Entering getSupportedKeys method.");
        
        String keyType = "";
        
        //UnitType names take the form of their legacy names, typically:ESX_UNIT_TYPE = "virtualEsx";
        if (szUnitType.endsWith("virtualEsx")) {
            keyType = "ESXKey";
        } else if (szUnitType.endsWith("virtualCenter")) {
            keyType = "VCKey";
        } else if (szUnitType.endsWith("virtualXen")) {
            keyType = "XENKey";
        } else if (szUnitType.endsWith("virtualHyperV")) {
            keyType = "HYPERVKey";
        } else if (szUnitType.endsWith("virtualVmm")) {
            keyType = "VMMKey";
        } else if (szUnitType.endsWith("virtualMachine")) {
            keyType = "VMKey";
        } else {

            String errMsg = "Can not create Definition Key for unit type:"+
                    szUnitType + ". Unsupported Unit Type";
            Trace.logError(TRACE_CONTEXT, errMsg);
            throw new Exception(errMsg);
        }
        
        Trace.logInfo(TRACE_CONTEXT + "getSupportedKeys()", "Entering getSupportedKeys method. Returning = " + keyType );
        
        // If this key family's map() has not run, for example because no QueryFactory exists yet,
        // get returns null and this line throws NullPointerException. The returned values are a
        // live view of the registry.
        return mInstances.get(keyType).values();
    }

}
