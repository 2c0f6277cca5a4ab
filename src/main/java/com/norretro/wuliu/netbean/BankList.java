/*
 * Wraps a list of BankCard entries, each with bank name, bank city, card code and owner as plain
 * strings. It implements Serializable directly instead of extending DefaultBean, so it has no
 * ReturnString or result to check.
 */
package com.norretro.wuliu.netbean;

import java.io.Serializable;
import java.util.List;

public class BankList implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until setBankList is called, so code that iterates it must handle that case.
	 */
	private List<BankCard> BankList;

	public List<BankCard> getBankList() {
		return BankList;
	}

	public void setBankList(List<BankCard> bankList) {
		BankList = bankList;
	}

	public static class BankCard implements Serializable {
		private static final long serialVersionUID = 1L;
		private String Dbank_name;
		private String Dbank_city;
		private String CardCode;
		private String Owner;

		public String getDbank_name() {
			return Dbank_name;
		}

		public void setDbank_name(String dbank_name) {
			Dbank_name = dbank_name;
		}

		public String getDbank_city() {
			return Dbank_city;
		}

		public void setDbank_city(String dbank_city) {
			Dbank_city = dbank_city;
		}

		public String getCardCode() {
			return CardCode;
		}

		public void setCardCode(String cardCode) {
			CardCode = cardCode;
		}

		public String getOwner() {
			return Owner;
		}

		public void setOwner(String owner) {
			Owner = owner;
		}

	}

}
