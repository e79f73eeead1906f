// The host's part, played by the stand-in host (README "Start"): the management server itself is
// not rebuilt.
package com.valtarex.dsview.host;

import com.valtarex.dsview.external.nmmapi.NmmAddOnInterface;
import com.valtarex.dsview.external.nmmapi.NmmManagementInterface;

import java.util.*;

/**
 * HostMain &lt;add-on class&gt; [&lt;address&gt; [&lt;unit type&gt; [&lt;key&gt;=&lt;value&gt; ...]]]: loads and sets up
 * the add-on, starts it, waits until it is active or inactive and prints that status; given an
 * address, runs the add-on's discovery on that unit and prints what it found. A value in brackets,
 * [a,b] or [], is handed on as a list.
 */
public class HostMain {
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("usage: HostMain <add-on class> [<address> [<unit type> [<key>=<value> ...]]]");
            System.exit(2);
        }
        StandInHost host = new StandInHost();
        NmmAddOnInterface addOn = host.load(args[0]);
        NmmManagementInterface management = addOn.getNmmManagementInterface();
        management.start();
        String status = (String) management.getOperationalStatus().get("AvctNmmOperationalStatus");
        for (int i = 0; i < 600 && !"avctNmmActive".equals(status) && !"avctNmmInactive".equals(status); i++) {
            Thread.sleep(100);
            status = (String) management.getOperationalStatus().get("AvctNmmOperationalStatus");
        }
        System.out.println("operational status: " + status);
        if (args.length > 1) {
            Map entity = new HashMap();
            entity.put("AvctClassification", "avctUnit");
            entity.put("AvctAddress", args[1]);
            entity.put("AvctName", args[1]);
            if (args.length > 2) {
                entity.put("AvctType", args[2]);
            }
            for (int i = 3; i < args.length; i++) {
                String[] pair = args[i].split("=", 2);
                String value = pair.length > 1 ? pair[1] : "";
                if (value.matches("\\[.*]")) {   // a list, as a wizard hands on its selections
                    String items = value.substring(1, value.length() - 1);
                    entity.put(pair[0], new ArrayList(items.isEmpty() ? Collections.emptyList() : Arrays.asList(items.split(","))));
                } else {
                    entity.put(pair[0], value);
                }
            }
            List found = addOn.getConfigManagementInterface().discovery(entity, new HashMap());
            System.out.println("discovery: " + found);
        }
        management.stop();
        System.exit(0);
    }
}
