/*
 * Carries a list of pushed message entries, each with a waybill number, message text, push time, a
 * phone string and a read flag, on top of DefaultBean's status fields.
 */
package com.norretro.wuliu.netbean;

import java.io.Serializable;
import java.util.List;

public class PushMsg extends DefaultBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until setSearchPushMsgList runs; the getter returns this same list object.
	 */
	private List<PushMsgList> SearchPushMsgList;

	public List<PushMsgList> getSearchPushMsgList() {
		return SearchPushMsgList;
	}

	public void setSearchPushMsgList(List<PushMsgList> searchPushMsgList) {
		SearchPushMsgList = searchPushMsgList;
	}

	public static class PushMsgList implements Serializable {
		private static final long serialVersionUID = 1L;

		private String WayBillNo;

		private String stMessage;

		private String pushTime;

		private String stMyPhone;

		/**
		 * Starts false; setReaded is the only method here that changes it, so marking a message
		 * read means calling it on that entry.
		 */
		private boolean isReaded;

		public String getStMyPhone() {
			return stMyPhone;
		}

		public void setStMyPhone(String stMyPhone) {
			this.stMyPhone = stMyPhone;
		}

		public String getStMessage() {
			return stMessage;
		}

		public void setStMessage(String stMessage) {
			this.stMessage = stMessage;
		}

		public String getPushTime() {
			return pushTime;
		}

		public void setPushTime(String pushTime) {
			this.pushTime = pushTime;
		}

		public boolean isReaded() {
			return isReaded;
		}

		public void setReaded(boolean isReaded) {
			this.isReaded = isReaded;
		}

		public String getWayBillNo() {
			return WayBillNo;
		}

		public void setWayBillNo(String wayBillNo) {
			WayBillNo = wayBillNo;
		}

	}

}
