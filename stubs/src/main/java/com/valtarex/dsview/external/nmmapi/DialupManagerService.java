// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi;

import java.util.*;

public interface DialupManagerService {
    void setDialConfiguration(Map entity, Map config) throws DSViewException;
    Map getDialConfiguration(Map entity) throws DSViewException;
    void addIpAddress(String ip) throws DSViewException;
    String getIpAddress() throws DSViewException;
    boolean isIpAddressAvailable(String ip) throws DSViewException;
}
