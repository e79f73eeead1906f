/*
 * Stand-in of the virtualization backend library (VSI): not the maker's code. Runs PowerShell
 * commands (the VMM server is managed through its PowerShell module) and keeps their error output.
 */
package com.valtarex.vsi.utils;

import com.valtarex.vsi.debug.Logging;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PSUtils {

    private String m_lastErrorMessages = "";

    /** Readies the PowerShell components; the stand-in calls the shell as it is, so nothing to do. */
    public void setPSComponents() {
    }

    /**
     * Runs the command in workDir (null: the current one) with the given extra arguments and
     * returns its output; the error output is kept for getLastErrorMessages.
     */
    public String executePowerShell(String workDir, String command, String[] args) {
        List<String> cmd = new ArrayList<String>(Arrays.asList("powershell", "-NoProfile", "-NonInteractive", "-Command", command));
        if (args != null) {
            cmd.addAll(Arrays.asList(args));
        }
        ProcessBuilder pb = new ProcessBuilder(cmd);
        if (workDir != null) {
            pb.directory(new java.io.File(workDir));
        }
        try {
            Process p = pb.start();
            p.getOutputStream().close();
            String[] err = new String[1];
            Thread errReader = new Thread(() -> err[0] = read(p.getErrorStream()));
            errReader.start();
            String out = read(p.getInputStream());
            p.waitFor();
            errReader.join();
            m_lastErrorMessages = err[0];
            return out;
        } catch (IOException | InterruptedException e) {
            Logging.LOG.warning("PowerShell failed: " + e);
            m_lastErrorMessages = String.valueOf(e.getMessage());
            return "";
        }
    }

    public String getLastErrorMessages() {
        return m_lastErrorMessages;
    }

    private static String read(InputStream in) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try {
            in.transferTo(buf);
        } catch (IOException e) {
            return e.toString();
        }
        return buf.toString();
    }
}
