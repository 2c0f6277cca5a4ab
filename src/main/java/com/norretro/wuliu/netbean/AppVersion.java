/*
 * Holds one URL string next to the status fields inherited from DefaultBean.
 */
package com.norretro.wuliu.netbean;

public class AppVersion extends DefaultBean {

	private String AppURL;

	public String getAppURL() {
		return AppURL;
	}

	public void setAppURL(String appURL) {
		AppURL = appURL;
	}

}
