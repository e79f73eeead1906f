// Part of the appliance stand-in (README "Appliance stand-in"): the appliance is a device and is
// not rebuilt.
package com.valtarex.standin.appliance;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * An error the stand-in appliance answers with: its avtrans error code, the resource key and text
 * of its message and the message's arguments.
 */
public class StandInError extends Exception {
    public static final int GENERAL = 2;

    final int code;
    final String labelKey;
    final List<String> args;
    /** the payload answered along with the error, if any */
    Map answer;

    public StandInError(int code, String labelKey, String label, String... args) {
        super(label);
        this.code = code;
        this.labelKey = labelKey;
        this.args = Arrays.asList(args);
    }

    public StandInError(String label) {
        this(GENERAL, null, label);
    }

    public StandInError answering(Map payload) {
        answer = payload;
        return this;
    }
}
