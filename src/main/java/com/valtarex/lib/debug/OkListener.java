package com.valtarex.lib.debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * OK button of the trace settings dialog: saves the settings, restarts logging with them and
 * closes the dialog.
 */
class OkListener implements ActionListener {
	/**
	 * saveSettings disposes the dialog itself, so there is no closeDialog call here.
	 */
	private final JDialogTraceSettings dialog;

	OkListener(JDialogTraceSettings dialog) {
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		dialog.onOk(e);
		dialog.saveSettings(e);
	}
}
