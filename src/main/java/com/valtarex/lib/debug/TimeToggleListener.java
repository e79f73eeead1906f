package com.valtarex.lib.debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Time check box of the trace settings dialog: the date is only offered beside the time.
 */
class TimeToggleListener implements ActionListener {
	private final JDialogTraceSettings dialog;

	TimeToggleListener(JDialogTraceSettings dialog) {
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		// Fires only on user clicks. Disabling the date box keeps its checked state, and
		// saveSettings still writes that state.
		dialog.jCheckBoxDate.setEnabled(dialog.jCheckBoxTime.isSelected());
	}
}
