// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi.redirection;

public class AvctSSHRedirection extends Redirection {
    public AvctSSHRedirection(String name) { what.put("name", name); }
}
