/*
 * Builds a Swing dialog that shows and edits trace logging settings held in the class-wide
 * m_propertiesTrace Properties object. The constructor first calls buildLayout to label and
 * arrange every control, then fills the filter combo and copies each property into its checkbox,
 * text field or combo index, falling back to a default when a key is absent. saveSettings reverses
 * that mapping: it writes every control back into the same Properties, passes them to
 * Trace.startLogging and disposes the dialog, while closeDialog only disposes. Every property key,
 * stored value and resource key is an entry of the strings table, which xorDecodeString builds
 * once during class initialization.
 */
package com.valtarex.lib.debug;

import com.valtarex.lib.util.ResourceManager;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

/**
 * Dialog box used to edit Trace properties.
 */
public class JDialogTraceSettings extends JDialog {
	public JDialogTraceSettings() {
		// Delegates with no owner frame, an empty title and a non-modal dialog.
		this(null, "", false);
	}

	public JDialogTraceSettings(Frame xFrame, String strTitle,
			boolean booModal) {
		// The superclass call must come first, so the instance fields are already initialized by
		// the time buildLayout runs below.
		super(xFrame, strTitle, booModal);

		try {

			buildLayout();

			// The three items go in at indexes 0, 1 and 2 in this order; both the index selection
			// below and the text comparison in saveSettings depend on that order.
			jComboBoxFilter.addItem( res.getString(strings[49]) );
			jComboBoxFilter.addItem( res.getString(strings[19]) );
			jComboBoxFilter.addItem( res.getString(strings[16]) );

			// new Boolean(String) gives true only for text equal to "true" ignoring case, so any
			// other stored text reads as unchecked. A missing key falls back to strings[7], and
			// trim lets a value with surrounding spaces still parse.
			Boolean booOutputConsole = new Boolean( m_propertiesTrace.getProperty( strings[14],
																	   strings[7] ).trim() );

			jCheckBoxOutputConsole.setSelected( booOutputConsole.booleanValue() );

			Boolean booOutputFile = new Boolean( m_propertiesTrace.getProperty( strings[11],
																strings[7] ).trim() );

			jCheckBoxOutputFile.setSelected( booOutputFile.booleanValue() );

			// Unlike the other five flags, the append flag falls back to strings[17] when its key
			// is absent.
			Boolean booAppendFile = new Boolean( m_propertiesTrace.getProperty( strings[8],
																 strings[17] ).trim() );

			jCheckBoxAppendFile.setSelected( booAppendFile.booleanValue() );

			Boolean booInfo = new Boolean( m_propertiesTrace.getProperty( strings[5],
																strings[7] ).trim() );

			jCheckBoxInfo.setSelected( booInfo.booleanValue() );

			Boolean booError = new Boolean( m_propertiesTrace.getProperty( strings[18],
																strings[7] ).trim() );

			jCheckBoxError.setSelected( booError.booleanValue() );

			Boolean booStack = new Boolean( m_propertiesTrace.getProperty( strings[20],
																strings[7] ).trim() );

			jCheckBoxStack.setSelected( booStack.booleanValue() );

			// This runs after buildLayout, so the stored width, or empty text when the key is
			// absent, replaces the placeholder that buildLayout put in the field.
			String strContextWidth = m_propertiesTrace.getProperty( strings[13],
																	"" ).trim();

			String strOutputField = m_propertiesTrace.getProperty( strings[2],
																   strings[44] ).trim();

			jTextFieldContextWidth.setText( strContextWidth );

			// Each output field is found by a substring search in one combined value, so the order
			// of the parts in the stored text does not matter. For example, a value containing the
			// strings[45] text anywhere checks Time.
			if( strOutputField.indexOf( strings[47] ) != -1 ) {
				jCheckBoxDate.setSelected( true );
			}
			else {
				jCheckBoxDate.setSelected( false );
			}

			if( strOutputField.indexOf( strings[45] ) != -1 ) {
				jCheckBoxTime.setSelected( true );
			}
			else {
				jCheckBoxTime.setSelected( false );
			}

			if( strOutputField.indexOf( strings[46] ) != -1 ) {
				jCheckBoxContext.setSelected( true );
			}
			else {
				jCheckBoxContext.setSelected( false );
			}

			String strFilter = m_propertiesTrace.getProperty( strings[1],
															  strings[48] ).trim();

			// The comparison ignores case. A stored strings[15] selects index 1, strings[3]
			// selects index 2, and any other text selects index 0.
			if( strFilter.equalsIgnoreCase( strings[15] ) ) {
				jComboBoxFilter.setSelectedIndex( 1 );
			}
			else {
				if( strFilter.equalsIgnoreCase( strings[3] ) ) {
					jComboBoxFilter.setSelectedIndex( 2 );
				}
				else {
					jComboBoxFilter.setSelectedIndex( 0 );
				}
			}

			jTextFieldContext.setText(m_propertiesTrace.getProperty( strings[10], "" ).trim()  );
				
			jTextFieldMessage.setText( m_propertiesTrace.getProperty( strings[6],	"" ).trim() );

			// pack sizes the dialog to the preferred sizes only after all texts are filled in, so
			// longer stored values are taken into account.
			pack();
		}
		catch(Exception ex) {
			// A failure in layout or loading is only printed. The constructor still returns a
			// dialog, which may be partly filled and is left unpacked.
			ex.printStackTrace();
		}
	}

	void buildLayout() throws Exception {
		// Each etched border uses a white highlight and a (134,134,134) gray shadow. Its title
		// comes from the resource manager.
		titledBorder1 = new TitledBorder( BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134)),res.getString(strings[25]));
		titledBorder2 = new TitledBorder( BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134)),res.getString(strings[27]));
		titledBorder3 = new TitledBorder( BorderFactory.createEtchedBorder(Color.white,new Color(134, 134, 134)),res.getString(strings[24]));
		// This border starts with an empty title and gets its real title after it has been set on
		// jPanelDebugLevel.
		titledBorder4 = new TitledBorder( "" );
		jPanelButtons.setLayout( gridBagLayout1 );
		jPanelFilters.setLayout( gridBagLayout2 );
		jPanelFilters.setBorder(titledBorder3);
		jPanelOutputFields.setBorder(titledBorder2);
		jPanelOutputFields.setLayout( gridBagLayout4 );
		jPanelDestination.setBorder(titledBorder1);
		jPanelDestination.setLayout( gridBagLayout3 );
		jButtonCancel.setText(res.getString(strings[26]));
		jButtonCancel.addActionListener( new CancelListener(this) );
		jButtonOK.setText( res.getString(strings[29]));
		jButtonOK.addActionListener( new OkListener(this) );

		jCheckBoxContext.setText( res.getString(strings[40]));
		jCheckBoxTime.setText( res.getString(strings[39]));
		jCheckBoxTime.addActionListener(new TimeToggleListener(this) );
		panel1.setLayout( gridBagLayout5 );
		jCheckBoxDate.setText( res.getString(strings[34]));
		jCheckBoxAppendFile.setText(res.getString(strings[23]));
		jCheckBoxOutputFile.setText( res.getString(strings[31]));
		jCheckBoxOutputConsole.setText( res.getString(strings[42]));
		jLabelMessage.setText(res.getString(strings[22]));
		jLabelContext.setText( res.getString(strings[36]));
		jLabelFilter.setText( res.getString(strings[32]));
		jLabelContextWidth.setText( res.getString(strings[38]));
		jComboBoxFilter.addActionListener( new FilterListener( this ) );
		jPanelDebugLevel.setLayout( gridBagLayout6 );
		setResizable( false );
		setTitle( res.getString(strings[35]));
		jTextFieldContextWidth.setPreferredSize( new Dimension(25, 21) );
		// This is placeholder text only; the constructor overwrites it with the stored context
		// width.
		jTextFieldContextWidth.setText(strings[41]);
		jPanelDebugLevel.setBorder( titledBorder4 );
		titledBorder4.setTitle( res.getString(strings[37]));
		jCheckBoxInfo.setText( res.getString(strings[33]));
		jCheckBoxError.setText( res.getString(strings[21]));
		jCheckBoxStack.setText( res.getString(strings[28]));

		// The filter panel has labels in column 0 and fields in column 1, with rows for filter,
		// context and message. Only the message field has a nonzero weightx, so it decides how
		// column 1 shares extra width.
		jPanelFilters.add(jTextFieldMessage,
			new GridBagConstraints(1, 2, 1, 1, 0.5, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL, new Insets(12, 12, 7, 11), 0, 0));
		jPanelFilters.add(jLabelFilter, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(7, 12, 0, 0), 0, 0));
		jPanelFilters.add(jComboBoxFilter, new GridBagConstraints(1, 0, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
				new Insets(7, 12, 0, 11), 0, 0));
		jPanelFilters.add(jTextFieldContext, new GridBagConstraints(1, 1, 1, 1,
				0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(12, 12, 0, 11), 0, 0));
		jPanelFilters.add(jLabelContext, new GridBagConstraints(0, 1, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(12, 12, 0, 0), 0, 0));
		jPanelFilters.add(jLabelMessage, new GridBagConstraints(0, 2, 1, 1, 0.0,
				0.0, GridBagConstraints.WEST, GridBagConstraints.NONE,
				new Insets(12, 12, 7, 0), 0, 0));
		// panel1 uses four rows. Row 0 holds destination and output fields side by side, row 1 the
		// debug levels, row 2 the filters (spanning both columns, weighty 0.5) and row 3 the
		// buttons.
		panel1.add(jPanelDestination,
			new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(12, 12, 0, 0), 0, 0));
		panel1.add(jPanelOutputFields,
			new GridBagConstraints(1, 0, 1, 1, 0.5, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(12, 12, 0, 11), 0, 0));
		panel1.add(jPanelDebugLevel,
			new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.BOTH, new Insets(12, 12, 0, 11), 0, 0));
		jPanelDebugLevel.add(jCheckBoxInfo,
			new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 0, 0));
		jPanelDebugLevel.add(jCheckBoxError,
			new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 0, 0));
		jPanelDebugLevel.add(jCheckBoxStack,
			new GridBagConstraints(2, 0, 1, 1, 0.5, 0.0, GridBagConstraints.NORTHWEST,
				GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 0, 0));
		jPanelOutputFields.add(jCheckBoxDate,
			new GridBagConstraints(0, 0, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(7, 7, 0, 0), 0, 0));
		jPanelOutputFields.add(jCheckBoxTime,
			new GridBagConstraints(0, 1, 2, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 0, 0));
		jPanelOutputFields.add(jTextFieldContextWidth,
			new GridBagConstraints(1, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.HORIZONTAL,
				new Insets(0, 12, 11, 11), 0, 0));
		// The left inset of 24 indents the width label under the context checkbox, and ipadx 10
		// widens it.
		jPanelOutputFields.add(jLabelContextWidth,
			new GridBagConstraints(0, 3, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 24, 11, 0), 10, 0));
		jPanelOutputFields.add(jCheckBoxContext,
			new GridBagConstraints(0, 2, 2, 1, 1.0, 0.0, GridBagConstraints.WEST,
				GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 0, 0));
		jPanelDestination.add(jCheckBoxOutputConsole,
			new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(7, 7, 0, 0), 0, 0));
		jPanelDestination.add(jCheckBoxOutputFile,
			new GridBagConstraints(0, 1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
					GridBagConstraints.NONE, new Insets(0, 7, 0, 0), 0, 0));
		// The append checkbox is indented 24 under the file-output checkbox, and its weighty of
		// 0.5 pushes spare height below it.
		jPanelDestination.add(jCheckBoxAppendFile,
			new GridBagConstraints(0, 2, 1, 1, 0.0, 0.5, GridBagConstraints.NORTHWEST,
					GridBagConstraints.NONE, new Insets(0, 24, 7, 0), 0, 0));
		// OK carries weightx 0.5 and is anchored EAST, which pushes both buttons toward the right
		// edge.
		jPanelButtons.add(jButtonOK,
			new GridBagConstraints(0, 0, 1, 1, 0.5, 0.0, GridBagConstraints.EAST,
				GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		jPanelButtons.add(jButtonCancel,
			new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.NONE, new Insets(0, 12, 0, 0), 0, 0));
		panel1.add(jPanelFilters, new GridBagConstraints(0, 2, 2, 1, 0.0, 0.5,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(12, 12, 0, 11), 0, 0));
		panel1.add(jPanelButtons, new GridBagConstraints(0, 3, 2, 1, 0.0, 0.0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(12, 12, 11, 11), 0, 0));
		// The constraint goes to the layout manager of the content pane, which for a JDialog is a
		// BorderLayout by default.
		getContentPane().add( panel1, strings[30]);
	}

	/**
	 * This procedure is used to test the JDialogTraceSettings class
	 * independently
	 * 
	 * @param xArgs
	 *            The command line arguments. Not used in this procedure
	 */
	public static void main(String xArgs[]) {
		// The dialog is modal here, so setVisible blocks until it is hidden or disposed, and the
		// process exits only after that.
		JDialogTraceSettings xTraceSettings = new JDialogTraceSettings(null,
				strings[43], true);

		xTraceSettings.setVisible( true );
		System.exit( 0 );
	}

	void onCancel(ActionEvent e) {
	}

	void onOk(ActionEvent e) {
	}

	void saveSettings(ActionEvent e) {
		// Each flag is stored as strings[17] when checked and strings[7] when not. These are the
		// same two values the constructor uses as defaults when it reads the flags back.
		m_propertiesTrace.setProperty( strings[14],
									   jCheckBoxOutputConsole.isSelected() ? strings[17]
																		   : strings[7] );

		m_propertiesTrace.setProperty( strings[11], jCheckBoxOutputFile.isSelected() ? strings[17]
																				: strings[7] );
		m_propertiesTrace.setProperty( strings[8], jCheckBoxAppendFile.isSelected() ? strings[17]
																			   : strings[7] );
		m_propertiesTrace.setProperty( strings[5], jCheckBoxInfo.isSelected() ? strings[17]
																			 : strings[7] );
		m_propertiesTrace.setProperty( strings[18], jCheckBoxError.isSelected() ? strings[17]
																			   : strings[7] );
		m_propertiesTrace.setProperty( strings[20], jCheckBoxStack.isSelected() ? strings[17]
																			: strings[7] );

		// The parts are appended in the order time, date, context. Loading tests each part by
		// substring, so this order does not affect how the value is read back; with nothing
		// checked, the result is empty text.
		String strOutputField = "";

		if( jCheckBoxTime.isSelected() ) {
			strOutputField += strings[9];
		}

		if( jCheckBoxDate.isSelected() ) {
			strOutputField += strings[4];
		}

		if( jCheckBoxContext.isSelected() ) {
			strOutputField += strings[12];
		}

		m_propertiesTrace.setProperty( strings[2], strOutputField.trim() );
		// The width is stored exactly as typed, with no trimming or numeric check.
		m_propertiesTrace.setProperty( strings[13], jTextFieldContextWidth.getText() );

		String strFilter = (String) jComboBoxFilter.getSelectedItem();

		// The selected text is compared against the same resource lookups that filled the combo.
		// Index 1 maps to strings[15], index 2 to strings[3], and anything else to strings[0].
		if( strFilter.equalsIgnoreCase(res.getString(strings[19]) ) ) {
			m_propertiesTrace.setProperty( strings[1], strings[15] );
		}
		else {
			if( strFilter.equalsIgnoreCase(res.getString(strings[16]) ) ) {
				m_propertiesTrace.setProperty( strings[1], strings[3] );
			}
			else {
				m_propertiesTrace.setProperty( strings[1],strings[0] );
			}
		}

		m_propertiesTrace.setProperty( strings[10], jTextFieldContext.getText() );
		m_propertiesTrace.setProperty( strings[6], jTextFieldMessage.getText() );
		// All properties are written before this call, so the trace setup receives the complete
		// updated set. Only then is the dialog released.
		Trace.startLogging( m_propertiesTrace );
		dispose();
	}

	void closeDialog(ActionEvent e) {
		// This disposes without touching m_propertiesTrace, so edits made in the controls are
		// discarded.
		dispose();
	}

	// Variables
	GridBagLayout gridBagLayout5 = new GridBagLayout();
	GridBagLayout gridBagLayout4 = new GridBagLayout();
	GridBagLayout gridBagLayout3 = new GridBagLayout();
	GridBagLayout gridBagLayout2 = new GridBagLayout();
	GridBagLayout gridBagLayout1 = new GridBagLayout();
	JPanel jPanelButtons = new JPanel();
	JPanel jPanelFilters = new JPanel();
	JPanel jPanelOutputFields = new JPanel();
	JPanel jPanelDestination = new JPanel();
	JButton jButtonCancel = new JButton();
	JButton jButtonOK = new JButton();
	JCheckBox jCheckBoxContext = new JCheckBox();
	JCheckBox jCheckBoxTime = new JCheckBox();
	JPanel panel1 = new JPanel();
	JCheckBox jCheckBoxDate = new JCheckBox();
	JCheckBox jCheckBoxAppendFile = new JCheckBox();
	JCheckBox jCheckBoxOutputFile = new JCheckBox();
	JCheckBox jCheckBoxOutputConsole = new JCheckBox();
	JTextField jTextFieldMessage = new JTextField();
	JTextField jTextFieldContext = new JTextField();
	JTextField jTextFieldContextWidth = new JTextField();
	JLabel jLabelMessage = new JLabel();
	JLabel jLabelContext = new JLabel();
	JLabel jLabelFilter = new JLabel();
	JLabel jLabelContextWidth = new JLabel();
	/**
	 * Holds exactly three items after construction. The position of an item is its meaning when
	 * loading, and its display text is its meaning when saving.
	 */
	JComboBox<String> jComboBoxFilter = new JComboBox<String>();
	JPanel jPanelDebugLevel = new JPanel();
	GridBagLayout gridBagLayout6 = new GridBagLayout();
	TitledBorder titledBorder1;
	TitledBorder titledBorder2;
	TitledBorder titledBorder3;
	TitledBorder titledBorder4;
	JCheckBox jCheckBoxInfo = new JCheckBox();
	JCheckBox jCheckBoxError = new JCheckBox();
	JCheckBox jCheckBoxStack = new JCheckBox();

	/**
	 * This public constant is built by the same two helpers as the strings table.
	 */
	public final static String CNAME = xorDecodeString( toCharsAndMask("") );

    /**
     * Every lookup in this class uses a fixed position in this table, so inserting or reordering
     * entries shifts every key, value and label. The table is built during static initialization,
     * before main or any constructor runs.
     */
    private static final String[] strings = {
    	xorDecodeString( toCharsAndMask("") ) // 0
    	, xorDecodeString( toCharsAndMask("") ) // 1
    	, xorDecodeString( toCharsAndMask("") ) // 2
    	, xorDecodeString( toCharsAndMask("") ) // 3
    	, xorDecodeString( toCharsAndMask("") ) // 4
    	, xorDecodeString( toCharsAndMask("") ) // 5
    	, xorDecodeString( toCharsAndMask("") ) // 6
    	, xorDecodeString( toCharsAndMask("") ) // 7
    	, xorDecodeString( toCharsAndMask("") ) // 8
    	, xorDecodeString( toCharsAndMask("") ) // 9
    	, xorDecodeString( toCharsAndMask("") ) // 10
    	, xorDecodeString( toCharsAndMask("") ) // 11
    	, xorDecodeString( toCharsAndMask("") ) // 12
    	, xorDecodeString( toCharsAndMask("") ) // 13
    	, xorDecodeString( toCharsAndMask("") ) // 14
    	, xorDecodeString( toCharsAndMask("") ) // 15
    	, xorDecodeString( toCharsAndMask("") ) // 16
    	, xorDecodeString( toCharsAndMask("") ) // 17
    	, xorDecodeString( toCharsAndMask("") ) // 18
    	, xorDecodeString( toCharsAndMask("") ) // 19
    	, xorDecodeString( toCharsAndMask("") ) // 20
    	, xorDecodeString( toCharsAndMask("") ) // 21
    	, xorDecodeString( toCharsAndMask("") ) // 22
    	, xorDecodeString( toCharsAndMask("") ) // 23
    	, xorDecodeString( toCharsAndMask("") ) // 24
    	, xorDecodeString( toCharsAndMask("") ) // 25
    	, xorDecodeString( toCharsAndMask("") ) // 26
    	, xorDecodeString( toCharsAndMask("") ) // 27
    	, xorDecodeString( toCharsAndMask("") ) // 28
    	, xorDecodeString( toCharsAndMask("") ) // 29
    	, xorDecodeString( toCharsAndMask("") ) // 30
    	, xorDecodeString( toCharsAndMask("") ) // 31
    	, xorDecodeString( toCharsAndMask("") ) // 32
    	, xorDecodeString( toCharsAndMask("") ) // 33
    	, xorDecodeString( toCharsAndMask("") ) // 34
    	, xorDecodeString( toCharsAndMask("") ) // 35
    	, xorDecodeString( toCharsAndMask("") ) // 36
    	, xorDecodeString( toCharsAndMask("") ) // 37
    	, xorDecodeString( toCharsAndMask("") ) // 38
    	, xorDecodeString( toCharsAndMask("") ) // 39
    	, xorDecodeString( toCharsAndMask("") ) // 40
    	, xorDecodeString( toCharsAndMask("") ) // 41
    	, xorDecodeString( toCharsAndMask("") ) // 42
    	, xorDecodeString( toCharsAndMask("") ) // 43
    	, xorDecodeString( toCharsAndMask("") ) // 44
    	, xorDecodeString( toCharsAndMask("") ) // 45
    	, xorDecodeString( toCharsAndMask("") ) // 46
    	, xorDecodeString( toCharsAndMask("") ) // 47
    	, xorDecodeString( toCharsAndMask("") ) // 48
    	, xorDecodeString( toCharsAndMask("") ) // 49
    };

	/**
	 * All dialog labels and combo items come from this manager through res.getString with an entry
	 * of the strings table as the key.
	 */
	static ResourceManager res = ResourceManager.getManager(xorDecodeString( toCharsAndMask("") )); //$NON-NLS-1$

	/**
	 * Because this field is static, every dialog instance shares one Properties object. Values
	 * saved by one dialog appear as the initial state of the next one.
	 */
	static Properties m_propertiesTrace = new Properties();

	// Single-character strings get an extra XOR on their only character.
	private static char[] toCharsAndMask(String str)
	{
		// toCharArray returns a new array, so the in-place XOR here and in xorDecodeString leaves
		// the argument String unchanged.
		char[] chars = str.toCharArray();
		if (chars.length == 1)
		{
			// A one-character input is later XORed with 0x45 at position 0 as well, so its net
			// change is 0x45 ^ 0x63 = 0x26.
			chars[0] = (char)(chars[0] ^ 0x0063);
		}
		return chars;
	}


	// XORs each character with a five-value repeating key and interns the result.
	private static String xorDecodeString(char[] chars)
	{
		int nLen = chars.length;

		for (int i = 0; i < nLen; i++)
		{
			// The key cycles by position modulo 5. For example, index 7 gives 7 % 5 = 2, so the
			// character is XORed with 0x6b. Because XOR undoes itself, applying the same key twice
			// restores the input.
			switch (i % 5)
			{
				case 0:
					chars[i] = (char)(chars[i] ^ 0x0045);
					break;
				case 1:
					chars[i] = (char)(chars[i] ^ 0x000A);
					break;
				case 2:
					chars[i] = (char)(chars[i] ^ 0x006b);
					break;
				case 3:
					chars[i] = (char)(chars[i] ^ 0x0062);
					break;
				case 4:
					chars[i] = (char)(chars[i] ^ 0x0063);
					break;
			}
		}
		String str = new String(chars);
		// Interning makes equal results share one String instance across the table and the other
		// static fields.
		return str.intern();
	}

}
