/*
 * Holds a set of strings, bill and card counts, a face picture URL, a verification status and its
 * info text, and a user name, plus the inherited status fields.
 */
package com.norretro.wuliu.netbean;

public class MyTabinfo extends DefaultBean {

	private static final long serialVersionUID = 1L;
	/**
	 * The counts are text, so a caller doing arithmetic must parse them and treat null or blank as
	 * its own case.
	 */
	private String CountBill;
	private String CountCard;
	private String FacePicurl;
	private String VerifiedStatus;
	private String userName;
	private String VerifiedInfo;

	public String getCountBill() {
		return CountBill;
	}

	public void setCountBill(String countBill) {
		CountBill = countBill;
	}

	public String getCountCard() {
		return CountCard;
	}

	public void setCountCard(String countCard) {
		CountCard = countCard;
	}

	public String getFacePicurl() {
		return FacePicurl;
	}

	public void setFacePicurl(String facePicurl) {
		FacePicurl = facePicurl;
	}

	public String getVerifiedStatus() {
		return VerifiedStatus;
	}

	public void setVerifiedStatus(String verifiedStatus) {
		VerifiedStatus = verifiedStatus;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getVerifiedInfo() {
		return VerifiedInfo;
	}

	public void setVerifiedInfo(String verifiedInfo) {
		VerifiedInfo = verifiedInfo;
	}

}
