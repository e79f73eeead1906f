// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi.controller;

public class BaseController {
    private ControllerData controllerData;
    public void setControllerData(ControllerData cd) { controllerData = cd; }
    protected ControllerData getControllerData() { return controllerData; }
    public void initialize() { }
    public void populateCard() { }
    public boolean isStateless() { return true; }
}
