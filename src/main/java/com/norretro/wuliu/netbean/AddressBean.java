/*
 * Carries a response whose payload is a flat list of Address records, each pairing a city name
 * with a county name and code, on top of the status fields inherited from DefaultBean. City and
 * County are a separate nested shape: a City owns a list of County objects, and both return only
 * their name from toString, so any code that renders them by toString shows just that name.
 */
package com.norretro.wuliu.netbean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AddressBean extends DefaultBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Null until setAllCountyList is called; the getter hands back this same list object.
	 */
	private List<Address> AllCountyList;
	
	public List<Address> getAllCountyList() {
		return AllCountyList;
	}

	public void setAllCountyList(List<Address> allCountyList) {
		AllCountyList = allCountyList;
	}


	/** 行政区（县） */
	public static class Address implements Serializable {
		private static final long serialVersionUID = 1L;
		private String CityName;
		private String CountyName;
		private String CountyCode;

		public String getCityName() {
			return CityName;
		}

		public void setCityName(String cityName) {
			CityName = cityName;
		}

		public String getCountyName() {
			return CountyName;
		}

		public void setCountyName(String countyName) {
			CountyName = countyName;
		}

		public String getCountyCode() {
			return CountyCode;
		}

		public void setCountyCode(String countyCode) {
			CountyCode = countyCode;
		}

		public static long getSerialversionuid() {
			return serialVersionUID;
		}
	}

	/** 城市 */
	public static class City implements Serializable {
		private static final long serialVersionUID = 1L;
		
		public List<County> counties = new ArrayList<>();// 该城市下所有的行政区

		public String CityName;

		public String getCityName() {
			return CityName;
		}
        @Override
        public String toString() {
        	return CityName;
        }
	}

	/** 行政区 */
	public static class County implements Serializable {
		private static final long serialVersionUID = 1L;
		public String CountyName;

		public String toString() {
			return CountyName;
		}
		public String getCountyName() {
			return CountyName;
		}

	}

}
