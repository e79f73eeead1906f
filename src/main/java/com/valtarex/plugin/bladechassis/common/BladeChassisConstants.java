/*
 * Holds the string keys, card IDs and tool type names for a blade chassis plugin, plus lookup
 * tables for KVM switch key sequences. getChassisNumberOfBlades maps a chassis model name to a
 * blade count. The static tables chain together: KVM_SWITCH_KEYS maps numbered choices to key
 * labels, CHASSIS_TO_KVMSEQUENCE maps lowercased chassis names to a default label sequence, and
 * KVMSEQUENCE_TO_USBCODE maps each label to a code string. All maps are public and mutable, and
 * they are filled by static blocks that run in textual order when the class loads.
 */
package com.valtarex.plugin.bladechassis.common;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public class BladeChassisConstants
{

    /**
     * Chassis model names; getChassisNumberOfBlades compares against these exactly, case included,
     * while CHASSIS_TO_KVMSEQUENCE is keyed by their lowercased forms.
     */
    public static final String DELL_POWER_EDGE_1855 = "DellPowerEdge1855";

    public static final String DELL_POWER_EDGE_1955 = "DellPowerEdge1955";

    public static final String DELL_M1000E = "DellM1000e";

    public static final String HP_BLADE_SYSTEM = "HPBladeSystem";

    public static final String HP_BLADE_SYSTEM_C_CLASS = "HPBladeSystemcClass";

    public static final String HP_BLADE_SYSTEM_P_CLASS = "HPBladeSystempClass";

    public static final String IBM_BLADE_CENTER = "IBMBladeCenter";

    public static final String IBM_BLADE_CENTER_H = "IBMBladeCenterH";

    public static final String IBM_BLADE_CENTER_T = "IBMBladeCenterT";

    public static final String IBM_BLADE_CENTER_HT = "IBMBladeCenterHT";

    public static final String GENERIC_BLADE_CHASSIS = "GenericBladeChassis";

    public static final String FSC_BLADE_BX600 = "FSCBX600";

    public static final String BLADE_UNIT_TYPE = "Blade";

    /**
     * Lowercase type names, unlike the mixed-case model names above.
     */
    public static final String CHASSIS_TYPE_DELL = "dell";

    public static final String CHASSIS_TYPE_IBM = "ibm";

    /**
     * The default of 10 below equals the fallback count that getChassisNumberOfBlades returns for
     * any unmatched name.
     */
    public static final int GENERIC_CHASSIS_MAX_NUMBER_OF_BLADES = 30;

    public static final int GENERIC_CHASSIES_DEFAULT_NUMBER_OF_BLADES = 10;

    public static final String MANAGEMENT_MODULE_TOOL_TYPE = "managementModule";

    public static final String KVM_CONNECTION_REDIRECT = "KVMConnectionRedirect";

    public static final String MERGE_IBM_CHASSIS_TOOL_TYPE = "mergeIBMChassis";

    public static final String MERGE_DELL_CHASSIS_TOOL_TYPE = "mergeDELLChassis";

    public static final String MERGE_GENERIC_CHASSIS_TOOL_TYPE = "mergeGenericChassis";

    public static final String RESYNC_KVM_TOOL_TYPE = "resyncKvmConnections";

    public static final String KVM_SESSION_TOOL_TYPE = "kvmSession";

    public static final String DISCOVER_BLADES_TOOL_TYPE = "discoveryBlades";

    public static final String BLADES_CONNECTION_TYPE = "BladeKVM";

    public static final String BLADES_KVM_CONN_SCOPE = "avctGlobal";

    public static final String BLADES_KVM_SEQUENCES = "SwitchTargetSequence";

    // card IDs pertaining to the KVM config CardSequence
    public static final String BLADES_KVM_LABEL = "bladeKVMswitches";

    public static final String BLADES_KVM_CARD_ID = "keystrokesManagement";

    /**
     * Same string as DISCOVER_BLADES_TOOL_TYPE, so a value compared against either constant
     * matches both.
     */
    public static final String BLADES_DISCOVERY = "discoveryBlades";

    public static final String BLADES_DISCOVERED_BLADE_CARDS = "discoveredBladeCards";

    public static final String BLADES_ENABLED_BLADE_CARDS = "enabledBladeCards";

    // card IDs pertaining to the Blade Chassis config CardSequence
    public static final String BLADES_CHASSIS_DSR_CARD_ID = "chooseDSR";

    public static final String BLADES_CHASSIS_IBM_TARG_CARD_ID = "chooseTargetsIBM";

    public static final String BLADES_CHASSIS_GENERIC_TARG_CARD_ID = "chooseTargetsGeneric";

    public static final String BLADES_CHASSIS_ENCLOS_CARD_ID = "chooseEnclosure";

    public static final String BLADES_CHASSIS_DSR_UNITS = "dsrUnits";

    public static final String BLADES_CHASSIS_TARG_UNITS = "targetUnits";

    public static final String BLADES_CHASSIS_ENCLOS_UNITS = "enclosureUnits";

    public static final String BLADES_CHASSIS_CONN_ID = "connID";

    public static final String FAILURE_PAGE_CARD_ID = "failed";

    public static final String SELECTED_KEYS = "configuredList";

    public static final String ALL_KEYS = "keyList";

    public static final String BLADES_TOTAL = "bladesTotal";

    /**
     * One string holding two comma-separated category names; a caller needing them separately must
     * split on the comma.
     */
    public static final String BLADES_CATEGORY = "avctCategoryCard,avctCategoryTargetDevice";

    /**
     * Key-step counts for a switch sequence; the IBM and generic counts of 4 match the four
     * entries of DEFAULT_SEQU_IBM, which CHASSIS_TO_KVMSEQUENCE assigns to both of those chassis
     * kinds.
     */
    public static final int DELL_DEFAULT_KVMSEQU_LEN = 5;

    public static final int IBM_DEFAULT_KVMSEQU_LEN = 4;

    public static final int GENERIC_DEFAULT_KVMSEQU_LEN = 4;

    /**
     * Matching uses case-sensitive equals, so "IBMBladeCenterT" gives 8 but "ibmbladecentert"
     * falls through to 10. Every unmatched name, including GENERIC_BLADE_CHASSIS and
     * HP_BLADE_SYSTEM, also gets 10. A null chassis throws NullPointerException at the first
     * equals call.
     */
    public static int getChassisNumberOfBlades(String chassis)
    {
        if ((chassis.equals(DELL_POWER_EDGE_1855))
                || (chassis.equals(DELL_POWER_EDGE_1955)))
        {
            return 10;
        }
        else if (chassis.equals(DELL_M1000E))
        {
            return 16;
        }
        else if (chassis.equals(FSC_BLADE_BX600))
        {
            return 10;
        }
        else if ((chassis.equals(HP_BLADE_SYSTEM_C_CLASS))
                || (chassis.equals(HP_BLADE_SYSTEM_P_CLASS)))
        {
            return 16;
        }
        else if ((chassis.equals(IBM_BLADE_CENTER))
                || (chassis.equals(IBM_BLADE_CENTER_H)))
        {
            return 14;
        }
        else if (chassis.equals(IBM_BLADE_CENTER_T))
        {
            return 8;
        }
        else if (chassis.equals(IBM_BLADE_CENTER_HT))
        {
            return 12;
        }
        else
        {
            return 10;
        }
    }

    /**
     * Each constant carries a form property ID string; BLADES_TOTAL and PROP_DISCOVERED_CARDS hold
     * the same strings as the class constants BLADES_TOTAL and BLADES_DISCOVERED_BLADE_CARDS.
     */
    public enum FormPropEnum
    {
        CONFIGURATION_SETTINGS_LABEL("configSettingsLabel"),

        BLADES_TOTAL("bladesTotal"),

        PROP_DISCOVERED_CARDS("discoveredBladeCards"),

        CARD_INFO("cardInfo");

        private String m_formPropId;

        private FormPropEnum(
                String formPropId)
        {
            setId(formPropId);
        }

        public String getId()
        {
            return m_formPropId;
        }

        /**
         * Public setter on an enum constant: a call changes the ID seen by every user of that
         * constant for the rest of the run.
         */
        public void setId(
                String formPropId)
        {
            m_formPropId = formPropId;
        }
    }

    /**
     * A TreeMap with string keys, so iteration is lexicographic, not numeric: "1", "10", "11"
     * through "19", then "2", "20" and so on. Each of the 28 label values is also a key in
     * KVMSEQUENCE_TO_USBCODE.
     */
    public static final Map<String, String> KVM_SWITCH_KEYS = new TreeMap();

    static
    {

        KVM_SWITCH_KEYS.put("1", "[Switch]");
        KVM_SWITCH_KEYS.put("2", "<NumLock>");
        KVM_SWITCH_KEYS.put("3", "<Enter>");
        KVM_SWITCH_KEYS.put("4", "<Right ALT>");
        KVM_SWITCH_KEYS.put("5", "<Left ALT>");
        KVM_SWITCH_KEYS.put("6", "<Scroll Lock>");
        KVM_SWITCH_KEYS.put("7", "<Left CTRL>");
        KVM_SWITCH_KEYS.put("8", "<Right CTRL>");
        KVM_SWITCH_KEYS.put("9", "<Right SHIFT>");
        KVM_SWITCH_KEYS.put("10", "<Left SHIFT>");
        KVM_SWITCH_KEYS.put("11", "<DEL>");
        KVM_SWITCH_KEYS.put("12", "<ESC>");
        KVM_SWITCH_KEYS.put("13", "<Backspace>");
        KVM_SWITCH_KEYS.put("14", "<Space>");
        KVM_SWITCH_KEYS.put("15", "<Pause>");
        KVM_SWITCH_KEYS.put("16", "<TAB>");
        KVM_SWITCH_KEYS.put("17", "<F1>");
        KVM_SWITCH_KEYS.put("18", "<F2>");
        KVM_SWITCH_KEYS.put("19", "<F3>");
        KVM_SWITCH_KEYS.put("20", "<F4>");
        KVM_SWITCH_KEYS.put("21", "<F5>");
        KVM_SWITCH_KEYS.put("22", "<F6>");
        KVM_SWITCH_KEYS.put("23", "<F7>");
        KVM_SWITCH_KEYS.put("24", "<F8>");
        KVM_SWITCH_KEYS.put("25", "<F9>");
        KVM_SWITCH_KEYS.put("26", "<F10>");
        KVM_SWITCH_KEYS.put("27", "<F11>");
        KVM_SWITCH_KEYS.put("28", "<F12>");
    }

    /**
     * Also TreeMaps keyed by strings, so any entries iterate in the same string order as
     * KVM_SWITCH_KEYS.
     */
    public final static Map<String, String> KVM_SWITCH_SEQUENCES_DELL =
            new TreeMap();

    public final static Map<String, String> KVM_SWITCH_SEQUENCES_IBM =
            new TreeMap();

    public final static Map<String, String> KVM_SWITCH_SEQUENCES_GENERIC =
            new TreeMap();

    /**
     * Values are raw Map, so entries read back have unchecked key and value types and callers must
     * cast them.
     */
    public final static Map<String, Map> CHASSISTYPE_TO_KVMSEQUENCE =
            new HashMap();

    /** This map stores the maps of KVM switch sequences for each type of Blade Chassis. */
    public static final Map<String, Map> CHASSIS_TO_KVMSEQUENCE =
            new HashMap();

    public static final Map<String, String> KVMSEQUENCE_TO_USBCODE =
            new HashMap();

    public static final Map<String, String> DEFAULT_SEQU_IBM =
            new LinkedHashMap();

    /**
     * Order matters here: DEFAULT_SEQU_IBM is declared above this block, so it is non-null when
     * stored. The map holds that reference, so the puts further down still show through every key.
     */
    static
    {
        // Keys are lowercased model names, for example "IBMBladeCenterH" becomes
        // "ibmbladecenterh", so lookups must lowercase first. All five keys share one map
        // instance, so editing the sequence through any one key changes it for all five.
        CHASSIS_TO_KVMSEQUENCE.put(IBM_BLADE_CENTER.toLowerCase(),
                DEFAULT_SEQU_IBM);
        CHASSIS_TO_KVMSEQUENCE.put(IBM_BLADE_CENTER_H.toLowerCase(),
                DEFAULT_SEQU_IBM);
        CHASSIS_TO_KVMSEQUENCE.put(IBM_BLADE_CENTER_T.toLowerCase(),
                DEFAULT_SEQU_IBM);
        CHASSIS_TO_KVMSEQUENCE.put(IBM_BLADE_CENTER_HT.toLowerCase(),
                DEFAULT_SEQU_IBM);
        CHASSIS_TO_KVMSEQUENCE.put(GENERIC_BLADE_CHASSIS.toLowerCase(),
                DEFAULT_SEQU_IBM);

        // LinkedHashMap keeps this insertion order. Traced through KVMSEQUENCE_TO_USBCODE, the
        // sequence yields "83", "83", "SwitchTarget", "40".
        DEFAULT_SEQU_IBM.put("1", "<NumLock>");
        DEFAULT_SEQU_IBM.put("2", "<NumLock>");
        DEFAULT_SEQU_IBM.put("3", "[Switch]");
        DEFAULT_SEQU_IBM.put("4", "<Enter>");
    }

    /**
     * Values are decimal strings except for "[Switch]", which maps to the word "SwitchTarget", so
     * a caller must handle that entry before parsing a number.
     */
    static
    {
        // numlock
        KVMSEQUENCE_TO_USBCODE.put("<NumLock>", "83");
        // switch target
        KVMSEQUENCE_TO_USBCODE.put("[Switch]", "SwitchTarget");
        // enter
        KVMSEQUENCE_TO_USBCODE.put("<Enter>", "40");
        KVMSEQUENCE_TO_USBCODE.put("<Right ALT>", "230");
        KVMSEQUENCE_TO_USBCODE.put("<Left ALT>", "226");
        KVMSEQUENCE_TO_USBCODE.put("<Scroll Lock>", "71");
        KVMSEQUENCE_TO_USBCODE.put("<Left CTRL>", "224");
        KVMSEQUENCE_TO_USBCODE.put("<Right CTRL>", "228");
        KVMSEQUENCE_TO_USBCODE.put("<Left SHIFT>", "225");
        KVMSEQUENCE_TO_USBCODE.put("<Right SHIFT>", "229");

        KVMSEQUENCE_TO_USBCODE.put("<DEL>", "76");
        // ESC
        KVMSEQUENCE_TO_USBCODE.put("<ESC>", "41");
        // Backspace
        KVMSEQUENCE_TO_USBCODE.put("<Backspace>", "42");
        // Space
        KVMSEQUENCE_TO_USBCODE.put("<Space>", "44");

        KVMSEQUENCE_TO_USBCODE.put("<Pause>", "72");

        KVMSEQUENCE_TO_USBCODE.put("<TAB>", "43");

        // Function keys map to consecutive codes, from "58" for <F1> up to "69" for <F12>.
        KVMSEQUENCE_TO_USBCODE.put("<F1>", "58");
        KVMSEQUENCE_TO_USBCODE.put("<F2>", "59");
        KVMSEQUENCE_TO_USBCODE.put("<F3>", "60");
        KVMSEQUENCE_TO_USBCODE.put("<F4>", "61");
        KVMSEQUENCE_TO_USBCODE.put("<F5>", "62");
        KVMSEQUENCE_TO_USBCODE.put("<F6>", "63");
        KVMSEQUENCE_TO_USBCODE.put("<F7>", "64");
        KVMSEQUENCE_TO_USBCODE.put("<F8>", "65");
        KVMSEQUENCE_TO_USBCODE.put("<F9>", "66");
        KVMSEQUENCE_TO_USBCODE.put("<F10>", "67");
        KVMSEQUENCE_TO_USBCODE.put("<F11>", "68");
        KVMSEQUENCE_TO_USBCODE.put("<F12>", "69");

    }
}
