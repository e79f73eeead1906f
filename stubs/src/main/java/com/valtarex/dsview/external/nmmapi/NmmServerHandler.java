// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

/** An add-on's handler of changes of the server's address and SSH (data capture) and syslog ports. */
public interface NmmServerHandler {
    void pushServerPropertiesIfServerMatches(Map unit, String dsviewIp, String sshPort, String syslogPort)
            throws DSViewException;
}
