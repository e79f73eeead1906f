// Stand-in of the management server's (host's) API: the host is not rebuilt; see README "Host stand-in".
package com.valtarex.dsview.external.nmmapi;

public class NmmAddonContextFactory {
    private static NmmAddonContextFactory instance;
    public static NmmAddonContextFactory getNmmAddonContextFactory() { return instance; }
    public static void setNmmAddonContextFactory(NmmAddonContextFactory f) { instance = f; }
    public NmmAddonContext getNmmAddonContext() { return null; }
}
