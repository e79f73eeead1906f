package com.valtarex.plugin.virtualization.query.keys;

/**
 * Key interface
 * 
 */
public interface Key
{
	/**
	 * Returns the key definition
	 * 
	 * @return the key definition
	 */
	public String getDefinition();

	/**
	 * Returns the key type
	 * 
	 * @return the key type
	 */
	public String getType();
}
