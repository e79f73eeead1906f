package com.valtarex.lib.debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Cancel button of the trace settings dialog: closes it without saving.
 */
class CancelListener implements ActionListener {
	private final JDialogTraceSettings dialog;

	CancelListener(JDialogTraceSettings dialog) {
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		// Nothing is written to the shared trace properties, so any edits made in the dialog are
		// lost.
		dialog.onCancel(e);
		dialog.closeDialog(e);
	}
}
