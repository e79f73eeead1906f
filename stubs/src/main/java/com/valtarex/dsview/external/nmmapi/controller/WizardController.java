// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi.controller;

public class WizardController extends BaseController {
    /** A wizard keeps its controller from its first card to its last. */
    public boolean isStateless() { return false; }
}
