package com.valtarex.lib.debug;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Filter combo box of the trace settings dialog: the context and message filter fields are
 * editable only while a filter (inclusive or exclusive, not the first entry "none") is chosen.
 */
class FilterListener implements ActionListener {
	private final JDialogTraceSettings dialog;

	FilterListener(JDialogTraceSettings dialog) {
		this.dialog = dialog;
	}

	public void actionPerformed(ActionEvent e) {
		// Index 0 is the first item added in the dialog constructor. Indexes 1 and 2 are the two
		// filters.
		boolean filtered = dialog.jComboBoxFilter.getSelectedIndex() > 0;
		dialog.jTextFieldContext.setEnabled(filtered);
		dialog.jTextFieldMessage.setEnabled(filtered);
	}
}
