// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi.controller;

import java.util.*;

/**
 * The values of a card or of a whole deck. All forms of one deck session share the same value,
 * option and prompt tables, so a value set on a card is seen on the deck form and the other way
 * round; a card form lists only the fields of its card.
 */
public class FormData {
    private final Map<String, List<String>> values;
    private final Map<String, Map> options;
    private final Map<String, String> prompts;
    private final Set<String> names;
    private final Set<String> deckNames;

    FormData(Map<String, List<String>> values, Map<String, Map> options, Map<String, String> prompts,
            Set<String> names, Set<String> deckNames) {
        this.values = values;
        this.options = options;
        this.prompts = prompts;
        this.names = names;
        this.deckNames = deckNames;
    }

    private void declare(String name) {
        names.add(name);
        deckNames.add(name);
    }

    /** The first value of the field, or null when it has none. */
    public String getPropertyValue(String name) {
        List<String> list = values.get(name);
        return list == null || list.isEmpty() ? null : list.get(0);
    }

    public void setPropertyValue(String name, String value) {
        declare(name);
        values.put(name, new ArrayList<String>(Collections.singletonList(value)));
    }

    /** The selected values of a multi-select field; empty when nothing is selected. */
    public List getPropertyValues(String name) {
        List<String> list = values.get(name);
        return list == null ? new ArrayList() : new ArrayList<String>(list);
    }

    public void setPropertyValues(String name, List values) {
        declare(name);
        this.values.put(name, values == null ? new ArrayList<String>() : new ArrayList<String>(values));
    }

    /** The live option table (key to label) of a field: changes made to it stay on the form. */
    public Map getPropertyOptionsMap(String name) {
        declare(name);
        Map map = options.get(name);
        if (map == null) {
            map = new LinkedHashMap();
            options.put(name, map);
        }
        return map;
    }

    public Set getPropertyNames() {
        return new LinkedHashSet<String>(names);
    }

    /** The prompt class from the card definition, "text" unless it says otherwise. */
    public String getPromptClassification(String name) {
        String prompt = prompts.get(name);
        return prompt == null ? "text" : prompt;
    }
}
