// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi.controller;

public class DeckController extends BaseController {
    public void executeSave() { }
}
