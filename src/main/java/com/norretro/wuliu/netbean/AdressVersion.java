/*
 * Holds a single public version-code string next to the inherited status fields.
 */
package com.norretro.wuliu.netbean;

public class AdressVersion extends DefaultBean {

	private static final long serialVersionUID = 1L;

	public String stVersionCode;
}
