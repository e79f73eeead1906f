// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi.redirection;

/** A KVM session through the connection whose oid is the target id. */
public class AvctKvmRedirection extends Redirection {
    public AvctKvmRedirection() { }

    public void setTargetid(String targetId) { what.put("targetId", targetId); }
}
