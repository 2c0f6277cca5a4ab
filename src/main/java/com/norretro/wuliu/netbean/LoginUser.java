/*
 * Holds the profile of a logged-in user as strings: a user GUID and name, company code, name and
 * address, city and county codes, role, picture URL, start and end times, and car number, length
 * and load. It extends DefaultBean, so the login outcome comes through ReturnString and result. It
 * declares no serialVersionUID, so the default one computed from the class shape applies.
 */
package com.norretro.wuliu.netbean;

public class LoginUser extends DefaultBean {

	private String UserGUID;

	private String UserName;

	private String CpCode;

	private String CpName;

	private String CpAddr;

	private String CityCode;

	private String CountyCode;

	private String Role;

	private String PicUrl;

	/**
	 * StartTime and EndTime are raw text; nothing here parses or validates them.
	 */
	private String StartTime;

	private String EndTime;

	private String CarNo;
	
	/**
	 * CarLen and CarLoad are strings too; numeric use must parse them and handle blank or
	 * malformed values.
	 */
	private String CarLen;
	
	private String CarLoad;
	
	public String getUserName() {
		return UserName;
	}

	public void setUserName(String userName) {
		UserName = userName;
	}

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

	public String getCityCode() {
		return CityCode;
	}

	public void setCityCode(String cityCode) {
		CityCode = cityCode;
	}

	public String getCountyCode() {
		return CountyCode;
	}

	public void setCountyCode(String countyCode) {
		CountyCode = countyCode;
	}

	public String getRole() {
		return Role;
	}

	public void setRole(String role) {
		Role = role;
	}

	public String getPicUrl() {
		return PicUrl;
	}

	public void setPicUrl(String picUrl) {
		PicUrl = picUrl;
	}

	public String getStartTime() {
		return StartTime;
	}

	public void setStartTime(String startTime) {
		StartTime = startTime;
	}

	public String getEndTime() {
		return EndTime;
	}

	public void setEndTime(String endTime) {
		EndTime = endTime;
	}

	public String getCarNo() {
		return CarNo;
	}

	public void setCarNo(String carNo) {
		CarNo = carNo;
	}

	public String getCarLen() {
		return CarLen;
	}

	public void setCarLen(String carLen) {
		CarLen = carLen;
	}

	public String getCarLoad() {
		return CarLoad;
	}

	public void setCarLoad(String carLoad) {
		CarLoad = carLoad;
	}

	public String getUserGUID() {
		return UserGUID;
	}

	public void setUserGUID(String userGUID) {
		UserGUID = userGUID;
	}

}
