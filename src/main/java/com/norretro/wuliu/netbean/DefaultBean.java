/*
 * Base response bean: it keeps the raw ReturnString and an int result derived from it.
 */
package com.norretro.wuliu.netbean;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class DefaultBean implements Serializable {

	private static final long serialVersionUID = 1L;
	@JsonProperty("ReturnString")
	private String ReturnString;
	
    private int result = 0;
	public String getReturnString() {
		return ReturnString;
	}

	public void setReturnString(String returnString) {
		ReturnString = returnString;
		try {
			// "1" makes result 1; a null or non-numeric string throws here, the exception is
			// swallowed, and result keeps its previous value, which is 0 if it was never set.
			result = Integer.parseInt(returnString);
		} catch (Exception e) {
		}
	}

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

}
