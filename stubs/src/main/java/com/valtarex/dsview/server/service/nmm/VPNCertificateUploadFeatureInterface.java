// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.server.service.nmm;

import java.util.*;

public interface VPNCertificateUploadFeatureInterface {
    void init(Nmm nmm, org.w3c.dom.Element interfaceElement) throws com.valtarex.lib.exceptions.ExceptionRequestFailed;
    boolean isUploadSupported(com.valtarex.dsview.server.model.Unit unit);
    Map upload(com.valtarex.dsview.server.model.Unit unit, com.valtarex.dsview.server.model.User user, java.io.InputStream is) throws NmmOperationException;
}
