/*
 * Holds a waybill's tracking record: start, end and current place strings and a list of WayProcess
 * steps, each with a happen time, happen place, X_code and Y_code, plus the inherited status
 * fields.
 */
package com.norretro.wuliu.netbean;

import java.util.List;

public class WayBillDetial extends DefaultBean {
	private static final long serialVersionUID = 1L;

	/** 订单详细信息 */
	private List<WayProcess> WayBillDetial;

	/**
	 * These three places are plain strings set on their own; nothing here keeps currentPlace in
	 * step with the last WayProcess entry.
	 */
	private String startPlace;

	private String endPlace;

	private String currentPlace;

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

	public String getCurrentPlace() {
		return currentPlace;
	}

	public void setCurrentPlace(String currentPlace) {
		this.currentPlace = currentPlace;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}

	public List<WayProcess> getWayBillDetial() {
		return WayBillDetial;
	}

	public void setWayBillDetial(List<WayProcess> wayBillDetial) {
		WayBillDetial = wayBillDetial;
	}

	public static class WayProcess {
		/**
		 * All four values are raw text; HappenTime is not parsed here, so the order of steps is
		 * the order of the list as set.
		 */
		private String HappenTime;
		private String HappenPlace;
		private String X_code;
		private String Y_code;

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

}
