package com.valtarex.plugin.common.controller.controllers;

import com.valtarex.plugin.common.controller.StandardController;

import java.util.ArrayList;
import java.util.List;

/**
 * The serial port and power outlet pages of the appliance.
 */
public class SerialPowerController extends StandardController
{
    public SerialPowerController()
    {
    }

    /**
     * The commands that store names set by the entries ("type,connId,port,outlet,name,chain,pdu")
     * of a dsview.pushNames request: one "save,&lt;type&gt;" for each connection type named, in the
     * order the types first appear.
     */
    public List createPushNameSaveList(List<String> nameEntries)
    {
        List saveList = new ArrayList();
        for (int i = 0; i < nameEntries.size(); i++) {
            // Takes the text before the first comma. Example: "serial,3,..." gives "save,serial".
            // An entry without a comma uses the whole entry, and contains() below keeps
            // first-appearance order.
            String save = "save," + nameEntries.get(i).split(",", 2)[0];
            if (!saveList.contains(save)) {
                saveList.add(save);
            }
        }
        return saveList;
    }
}
