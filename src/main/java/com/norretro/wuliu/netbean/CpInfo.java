/*
 * Holds one record of five strings, CpCode, CpName, CpAddr, X_code and Y_code, plus the inherited
 * ReturnString and result.
 */
package com.norretro.wuliu.netbean;

public class CpInfo extends DefaultBean {
	private String CpCode;

	private String CpName;

	private String CpAddr;

	/**
	 * X_code and Y_code are kept as text; any numeric use must parse them and handle blank or
	 * malformed values.
	 */
	private String X_code;

	private String Y_code;


	public String getCpCode() {
		return CpCode;
	}

	public void setCpCode(String cpCode) {
		CpCode = cpCode;
	}

	public String getCpName() {
		return CpName;
	}

	public void setCpName(String cpName) {
		CpName = cpName;
	}

	public String getCpAddr() {
		return CpAddr;
	}

	public void setCpAddr(String cpAddr) {
		CpAddr = cpAddr;
	}

	public String getX_code() {
		return X_code;
	}

	public void setX_code(String x_code) {
		X_code = x_code;
	}

	public String getY_code() {
		return Y_code;
	}

	public void setY_code(String y_code) {
		Y_code = y_code;
	}

}
