/*
 * Holds lists of waybills as plain data. The outer bean carries three separate lists of WayBill
 * records. Each WayBill is a flat set of string fields with matching getters and setters. Nothing
 * here parses, validates or converts values: setters store whatever reference they receive, null
 * included, and getters return it unchanged. Both classes implement Serializable, so the outer
 * bean can be serialized together with its lists.
 */
package com.norretro.wuliu.netbean;

import java.io.Serializable;
import java.util.List;

/**
 * 运单列表
 * 
 */
public class WayBillList extends DefaultBean implements Serializable  {

	/**
	 * Fixed at 1L so that streams written earlier still deserialize after compatible field
	 * changes; changing this value makes previously written streams fail with
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	// -------------------------------bean-------------------------------

	private List<WayBill> WayBillList; // 有效运单列表

	/**
	 * Each of the three lists is independent and may be null when the response omits it.
	 */
	private List<WayBill> WayBillList_New;

	private List<WayBill> WayBillListdriver_current; // 已装货未到达目的地运单列表

	/**
	 * Returns the stored list itself, not a copy, so adding or removing entries through the result
	 * changes this bean.
	 */
	public List<WayBill> getWayBillList() {
		return WayBillList;
	}

	public void setWayBillList(List<WayBill> wayBillList) {
		// The parameter differs from the field only in letter case, which is why the assignment
		// needs no this prefix; renaming the parameter to match the field would turn this into a
		// self-assignment and leave the field unset.
		WayBillList = wayBillList;
	}

	public List<WayBill> getWayBillList_New() {
		return WayBillList_New;
	}

	public void setWayBillList_New(List<WayBill> wayBillList_New) {
		WayBillList_New = wayBillList_New;
	}

	public List<WayBill> getWayBillListdriver_current() {
		return WayBillListdriver_current;
	}

	public void setWayBillListdriver_current(List<WayBill> wayBillListdriver_current) {
		WayBillListdriver_current = wayBillListdriver_current;
	}

	// -------------------------------bean-------------------------------

	public static class WayBill implements Serializable{
		
		/**
		 * WayBill must stay Serializable because serializing the outer bean writes every list
		 * element; a non-serializable element would throw NotSerializableException.
		 */
		private static final long serialVersionUID = 1L;
		

		private String WayBillNo; // 运单号

		private String StartPlace; // 起始地

		private String EndPlace; // 目的地

		/**
		 * Status, StatusCode and StatusName are independent strings; nothing here keeps them
		 * consistent, so setting one leaves the others unchanged.
		 */
		private String Status;

		/**
		 * IsMemo and IsPic are kept as strings rather than booleans, so this class gives them no
		 * true or false meaning.
		 */
		private String IsMemo;

		private String IsPic;

		private String StatusName; // 事件状态

		private String WayBillTime; // 运单日期

		private String EventDist;
		
		private String CurrentPlace;

		private String consigneeName; // 收货人

		private String consigneeCell; // 联系电话

		private String consigneeCompany; // 收货公司
		
		private String StatusCode;
		
		private String Memo;
		
		private String requiretakedate;
		
		private String deliveringDateEstimating;
		
		/**
		 * The amount and the date fields are raw text with no numeric or date parsing, so
		 * malformed values pass through unchecked.
		 */
		private String amount;
		
		private String stPage;

		public String getCurrentPlace() {
			return CurrentPlace;
		}

		public void setCurrentPlace(String currentPlace) {
			CurrentPlace = currentPlace;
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

		/**
		 * Static accessor that reads no instance state and always returns the constant 1L.
		 */
		public static long getSerialversionuid() {
			return serialVersionUID;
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

		public String getStatus() {
			return Status;
		}

		public void setStatus(String status) {
			Status = status;
		}

		public String getIsMemo() {
			return IsMemo;
		}

		public void setIsMemo(String isMemo) {
			IsMemo = isMemo;
		}

		public String getIsPic() {
			return IsPic;
		}

		public void setIsPic(String isPic) {
			IsPic = isPic;
		}

		public String getStatusName() {
			return StatusName;
		}

		public void setStatusName(String statusName) {
			StatusName = statusName;
		}

		public String getWayBillTime() {
			return WayBillTime;
		}

		public void setWayBillTime(String wayBillTime) {
			WayBillTime = wayBillTime;
		}

		public String getEventDist() {
			return EventDist;
		}

		public void setEventDist(String eventDist) {
			EventDist = eventDist;
		}
	}
}
