/*
 * Holds the progress of one waybill: its start and end places, a link string, its own EventDist
 * text and a list of BillProcess steps. Each BillProcess is a flat record of strings for one
 * event. Its getters and setters store and return references unchanged, null included. Both
 * classes are Serializable, so the step list is serialized along with the outer bean.
 */
package com.norretro.wuliu.netbean;

import java.io.Serializable;
import java.util.List;

/**
 * 运单过程信息
 * 
 */
public class WayBillProcess extends DefaultBean implements Serializable {

	private static final long serialVersionUID = 1L;

	// -------------------------------bean-------------------------------

	private String startPlace; // 起始地

	private String endPlace; // 目的地

	private String wbURL; // 出纳运单(电子版)

	private List<BillProcess> WayBillProcess; // 运单过程列表

	/**
	 * This EventDist is separate from the EventDist of each BillProcess; setting one never updates
	 * the others.
	 */
	private String EventDist; // 事件内容

	public String getStartPlace() {
		return startPlace;
	}

	public void setStartPlace(String startPlace) {
		this.startPlace = startPlace;
	}

	public String getEndPlace() {
		return endPlace;
	}

	public void setEndPlace(String endPlace) {
		this.endPlace = endPlace;
	}

	public String getWbURL() {
		return wbURL;
	}

	public void setWbURL(String wbURL) {
		this.wbURL = wbURL;
	}

	/**
	 * Returns the list itself, not a copy, and null if it was never set, so callers should check
	 * before iterating.
	 */
	public List<BillProcess> getWayBillProcess() {
		return WayBillProcess;
	}

	public void setWayBillProcess(List<BillProcess> wayBillProcess) {
		// Assigns without this because the field and parameter names differ only in case; matching
		// the two names would make the line a self-assignment.
		WayBillProcess = wayBillProcess;
	}

	public String getEventDist() {
		return EventDist;
	}

	public void setEventDist(String eventDist) {
		EventDist = eventDist;
	}

	// -------------------------------bean-------------------------------

	public static class BillProcess implements Serializable {

		/**
		 * BillProcess must remain Serializable because the outer bean's list holds these objects;
		 * keeping this constant fixed lets streams written earlier still load.
		 */
		private static final long serialVersionUID = 1L;

		private String HappenTime;// 发生时间

		private String HappenPlace; // 发生地点

		/**
		 * Coordinates are stored as strings with no numeric parsing or range check, so any text,
		 * including an empty string, is accepted.
		 */
		private String X_code; // 纬度

		private String Y_code; // 经度

		private String EventID; // 事件id

		private String EventName; // 事件名称

		private String EventStatus; // 事件状态

		private String AttachUrl; // 事件图片

		private String Memo; // 事件备注

		private String locaLimit; // 是否扫描地点

		private String EventDist; // 事件内容
		
		private String videoURL;

		public String getHappenTime() {
			return HappenTime;
		}

		public void setHappenTime(String happenTime) {
			HappenTime = happenTime;
		}

		public String getHappenPlace() {
			return HappenPlace;
		}

		public void setHappenPlace(String happenPlace) {
			HappenPlace = happenPlace;
		}

		public String getX_code() {
			return X_code;
		}

		/**
		 * Static accessor returning the fixed constant 1L; it does not depend on any instance.
		 */
		public static long getSerialversionuid() {
			return serialVersionUID;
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

		public String getEventID() {
			return EventID;
		}

		public void setEventID(String eventID) {
			EventID = eventID;
		}

		public String getEventName() {
			return EventName;
		}

		public void setEventName(String eventName) {
			EventName = eventName;
		}

		public String getEventStatus() {
			return EventStatus;
		}

		public void setEventStatus(String eventStatus) {
			EventStatus = eventStatus;
		}

		public String getAttachUrl() {
			return AttachUrl;
		}

		public void setAttachUrl(String attachUrl) {
			AttachUrl = attachUrl;
		}

		public String getMemo() {
			return Memo;
		}

		public void setMemo(String memo) {
			Memo = memo;
		}

		public String getLocaLimit() {
			return locaLimit;
		}

		public void setLocaLimit(String locaLimit) {
			this.locaLimit = locaLimit;
		}

		public String getEventDist() {
			return EventDist;
		}

		public void setEventDist(String eventDist) {
			EventDist = eventDist;
		}

		public String getVideoURL() {
			return videoURL;
		}

		public void setVideoURL(String videoURL) {
			this.videoURL = videoURL;
		}
	}
}
