package com.valtarex.plugin.utils.parser;

import java.util.List;

/**
 * A message from the appliance: its label, the resource key of the label and the arguments that
 * fill the label's placeholders.
 */
public class Text {

  private String label;

  private String labelKey;

  private List args;

  /**
   * Either part may be null.
   */
  public Text(String label, String labelKey) {
    this.label = label;
    this.labelKey = labelKey;
  }

  public String getLabel() {
    return label;
  }

  public String getLabel_key() {
    return labelKey;
  }

  /**
   * The list is kept as given, so later changes to it show up here.
   */
  public void setArgs(List args) {
    this.args = args;
  }

  public boolean hasArgument() {
    return args != null && !args.isEmpty();
  }

  /**
   * Never returns null: without arguments it gives an empty array, ready for message formatting.
   */
  public Object[] toArrayArgument() {
    return args == null ? new Object[0] : args.toArray();
  }

  /**
   * Prefers the label and falls back to the key. It returns null when both are null.
   */
  public String toString() {
    return label != null ? label : labelKey;
  }
}
