package com.valtarex.lib.debug;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** Opens a window: runs under a display (README: xvfb-run), skipped without one. */
class JDialogTraceSettingsTest {

    @Test
    void dialogOpensTogglesTheDateWithTheTimeAndCancels() throws Exception {
        // A headless run skips the test here instead of failing when the dialog is built.
        assumeFalse(GraphicsEnvironment.isHeadless(), "no display");
        SwingUtilities.invokeAndWait(() -> {
            JDialogTraceSettings dialog = new JDialogTraceSettings();
            dialog.setVisible(true);
            assertTrue(dialog.isShowing());

            // The time box starts ticked, so the first click unticks it and the date box turns
            // off. The second click ticks it again and the date box comes back on.
            dialog.jCheckBoxTime.setSelected(true);
            dialog.jCheckBoxTime.doClick();
            assertFalse(dialog.jCheckBoxDate.isEnabled());
            dialog.jCheckBoxTime.doClick();
            assertTrue(dialog.jCheckBoxDate.isEnabled());

            dialog.jButtonCancel.doClick();
            // Cancel disposes the dialog, so it is no longer displayable.
            assertFalse(dialog.isDisplayable());
        });
    }
}
