// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi.redirection;

import java.util.*;

public class BrowserRedirection extends Redirection {
    public BrowserRedirection(String url, Map parameters, Map browserOptions) {
        what.put("url", url);
        what.put("parameters", parameters);
        what.put("browserOptions", browserOptions);
    }

    public BrowserRedirection(String protocol, String address, int port, String path, Map parameters, Map browserOptions) {
        this(protocol + "://" + address + ":" + port + (path == null ? "" : path), parameters, browserOptions);
    }
}
