/*
 * Carries a list of Bill entries, each a flat set of string fields plus a local selection flag, on
 * top of DefaultBean's status fields. The static getFomatDateStr turns a timestamp string into a
 * short month-day-time label and falls back to the input text when it cannot parse it.
 */
package com.norretro.wuliu.netbean;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class DriverBill extends DefaultBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until the setter runs; the getter returns this same list object.
	 */
	private List<Bill> WayBillListdriver_current;

	public List<Bill> getWayBillListdriver_current() {
		return WayBillListdriver_current;
	}

	public void setWayBillListdriver_current(List<Bill> wayBillListdriver_current) {
		WayBillListdriver_current = wayBillListdriver_current;
	}

	public static class Bill implements Serializable {
		private static final long serialVersionUID = 1L;

		public static long getSerialversionuid() {
			return serialVersionUID;
		}

		private String WayBillNo;
		private String StartPlace;
		private String EndPlace;
		private String currentPlace;
		private String Status;
		private String StatusCode;
		private String Memo;
		private String consigneeName;
		private String consigneeCell;
		private String consigneeCompany;
		private String requiretakedate;
		private String deliveringDateEstimating;
		private String amount;
		private String EventDist;
		private String stPage;
		/**
		 * Starts false and stays so until setSelect is called.
		 */
		private boolean isSelect;

		/**
		 * Parses with pattern yyyy/M/d H:mm:ss and reformats as M月d日  HH:mm, which drops the year
		 * and seconds and pads the hour: month 3, day 5, time 8:07:09 comes out as 3月5日  08:07.
		 * Both formatters are created per call, so no SimpleDateFormat state is shared between
		 * threads. A null or unparseable input throws inside the try and is returned unchanged.
		 */
		public static String getFomatDateStr(String date) {
			try {
				// The parser is lenient by default, so out-of-range fields roll over instead of
				// failing, and parse reads from the start of the string, so trailing text after
				// the seconds is ignored.
				SimpleDateFormat sf = new SimpleDateFormat("yyyy/M/d H:mm:ss");
				Date temp = sf.parse(date);
				// The two spaces between the date part and the time are part of the output.
				SimpleDateFormat sf1 = new SimpleDateFormat("M月d日  HH:mm");
				date = sf1.format(temp);
			} catch (Exception e) {
			}
			return date;
		}

		public String getConsigneeName() {
			return consigneeName;
		}

		public void setConsigneeName(String consigneeName) {
			this.consigneeName = consigneeName;
		}

		public String getConsigneeCell() {
			return consigneeCell;
		}

		public void setConsigneeCell(String consigneeCell) {
			this.consigneeCell = consigneeCell;
		}

		public String getConsigneeCompany() {
			return consigneeCompany;
		}

		public void setConsigneeCompany(String consigneeCompany) {
			this.consigneeCompany = consigneeCompany;
		}

		public String getWayBillNo() {
			return WayBillNo;
		}

		public void setWayBillNo(String wayBillNo) {
			WayBillNo = wayBillNo;
		}

		public String getStartPlace() {
			return StartPlace;
		}

		public void setStartPlace(String startPlace) {
			StartPlace = startPlace;
		}

		public String getEndPlace() {
			return EndPlace;
		}

		public void setEndPlace(String endPlace) {
			EndPlace = endPlace;
		}

		public String getCurrentPlace() {
			return currentPlace;
		}

		public void setCurrentPlace(String currentPlace) {
			this.currentPlace = currentPlace;
		}

		public String getStatus() {
			return Status;
		}

		public void setStatus(String status) {
			Status = status;
		}

		public String getStatusCode() {
			return StatusCode;
		}

		public void setStatusCode(String statusCode) {
			StatusCode = statusCode;
		}

		public String getMemo() {
			return Memo;
		}

		public void setMemo(String memo) {
			Memo = memo;
		}

		public String getRequiretakedate() {
			return requiretakedate;
		}

		public void setRequiretakedate(String requiretakedate) {
			this.requiretakedate = requiretakedate;
		}

		public String getDeliveringDateEstimating() {
			return deliveringDateEstimating;
		}

		public void setDeliveringDateEstimating(String deliveringDateEstimating) {
			this.deliveringDateEstimating = deliveringDateEstimating;
		}

		public String getAmount() {
			return amount;
		}

		public void setAmount(String amount) {
			this.amount = amount;
		}

		public String getStPage() {
			return stPage;
		}

		public void setStPage(String stPage) {
			this.stPage = stPage;
		}

		public String getEventDist() {
			return EventDist;
		}

		public void setEventDist(String eventDist) {
			EventDist = eventDist;
		}

		public boolean isSelect() {
			return isSelect;
		}

		public void setSelect(boolean isSelect) {
			this.isSelect = isSelect;
		}
	}
}
