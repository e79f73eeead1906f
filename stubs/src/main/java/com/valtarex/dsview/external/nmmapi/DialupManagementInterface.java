// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi;

import java.util.*;

/** An add-on's part in dial-up: the host hands it each appliance's settings once it has stored them. */
public interface DialupManagementInterface {
    /** Applies the stored dial-up settings to the appliance (its modem's account and addresses). */
    void setDialConfiguration(Map entity, Map config) throws DSViewException;
}
