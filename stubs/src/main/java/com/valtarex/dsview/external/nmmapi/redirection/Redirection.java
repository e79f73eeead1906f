// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi.redirection;

import java.util.LinkedHashMap;
import java.util.Map;

/** Where the host sends the user when a tool is chosen; toString() tells the host what was asked. */
public abstract class Redirection implements java.io.Serializable {
    protected final Map<String, Object> what = new LinkedHashMap<String, Object>();

    public String toString() {
        return getClass().getSimpleName() + what;
    }
}
