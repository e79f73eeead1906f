// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi.controller;

import java.util.*;

public class FormData {
    public String getPropertyValue(String name) { return null; }
    public void setPropertyValue(String name, String value) { }
    public List getPropertyValues(String name) { return null; }
    public void setPropertyValues(String name, List values) { }
    public Map getPropertyOptionsMap(String name) { return null; }
    public Set getPropertyNames() { return null; }
    public String getPromptClassification(String name) { return null; }
}
