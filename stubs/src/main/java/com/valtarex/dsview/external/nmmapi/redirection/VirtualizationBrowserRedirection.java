// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi.redirection;

import java.util.*;

public class VirtualizationBrowserRedirection extends Redirection {
    public VirtualizationBrowserRedirection(Map browserOptions) { what.put("browserOptions", browserOptions); }
}
