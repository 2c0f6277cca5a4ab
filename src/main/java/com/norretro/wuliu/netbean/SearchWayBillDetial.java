/*
 * Holds the detail of one waybill: four parties, owner, consignor, shipper and consignee, each
 * with a name and cell string, company code and name for the first three and company plus address
 * for the consignee, then freight, amount, order time and a step status, plus a list of GoodsList
 * lines. Every value is kept as a string, so no field is parsed or checked here. DefaultBean
 * already makes the class Serializable and supplies ReturnString and result for the request
 * outcome.
 */
package com.norretro.wuliu.netbean;

import java.io.Serializable;
import java.util.List;

public class SearchWayBillDetial extends DefaultBean implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The owner, consignor and shipper groups share one layout of name, cell, CpCode and CpName;
	 * the consignee group differs, with company and addr in place of the two Cp fields.
	 */
	private String ownerName;
	private String ownerCell;
	private String ownerCpCode;
	private String ownerCpName;
	private String consignorName;
	private String consignorCell;
	private String consignorCpCode;
	private String consignorCpName;
	private String shipperName;
	private String shipperCell;
	private String shipperCpCode;
	private String shipperCpName;
	private String consigneeName;
	private String consigneeCell;
	private String consigneeCompany;
	private String consigneeAddr;
	/**
	 * freight and amount are separate text values; this class derives neither from the other nor
	 * from the goods lines.
	 */
	private String freight;
	private String amount;
	private String orderTime;
	/**
	 * Kept as raw text with no parsing, so any test on it is a string comparison.
	 */
	private String wayBillStepStatus;
	
	
	
	public String getWayBillStepStatus() {
		return wayBillStepStatus;
	}

	public void setWayBillStepStatus(String wayBillStepStatus) {
		this.wayBillStepStatus = wayBillStepStatus;
	}

	public String getOwnerName() {
		return ownerName;
	}

	public void setOwnerName(String ownerName) {
		this.ownerName = ownerName;
	}

	public String getOwnerCell() {
		return ownerCell;
	}

	public void setOwnerCell(String ownerCell) {
		this.ownerCell = ownerCell;
	}

	public String getOwnerCpCode() {
		return ownerCpCode;
	}

	public void setOwnerCpCode(String ownerCpCode) {
		this.ownerCpCode = ownerCpCode;
	}

	public String getOwnerCpName() {
		return ownerCpName;
	}

	public void setOwnerCpName(String ownerCpName) {
		this.ownerCpName = ownerCpName;
	}

	public String getConsignorName() {
		return consignorName;
	}

	public void setConsignorName(String consignorName) {
		this.consignorName = consignorName;
	}

	public String getConsignorCell() {
		return consignorCell;
	}

	public void setConsignorCell(String consignorCell) {
		this.consignorCell = consignorCell;
	}

	public String getConsignorCpCode() {
		return consignorCpCode;
	}

	public void setConsignorCpCode(String consignorCpCode) {
		this.consignorCpCode = consignorCpCode;
	}

	public String getConsignorCpName() {
		return consignorCpName;
	}

	public void setConsignorCpName(String consignorCpName) {
		this.consignorCpName = consignorCpName;
	}

	public String getShipperName() {
		return shipperName;
	}

	public void setShipperName(String shipperName) {
		this.shipperName = shipperName;
	}

	public String getShipperCell() {
		return shipperCell;
	}

	public void setShipperCell(String shipperCell) {
		this.shipperCell = shipperCell;
	}

	public String getShipperCpCode() {
		return shipperCpCode;
	}

	public void setShipperCpCode(String shipperCpCode) {
		this.shipperCpCode = shipperCpCode;
	}

	public String getShipperCpName() {
		return shipperCpName;
	}

	public void setShipperCpName(String shipperCpName) {
		this.shipperCpName = shipperCpName;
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

	public String getConsigneeAddr() {
		return consigneeAddr;
	}

	public void setConsigneeAddr(String consigneeAddr) {
		this.consigneeAddr = consigneeAddr;
	}

	public String getFreight() {
		return freight;
	}

	public void setFreight(String freight) {
		this.freight = freight;
	}

	public String getAmount() {
		return amount;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public String getOrderTime() {
		return orderTime;
	}

	public void setOrderTime(String orderTime) {
		this.orderTime = orderTime;
	}

	/**
	 * Returns the field itself, so changes made to the list are seen through this bean.
	 */
	public List<GoodsList> getWayBillOGoodsDetial() {
		return WayBillOGoodsDetial;
	}

	public void setWayBillOGoodsDetial(List<GoodsList> wayBillOGoodsDetial) {
		WayBillOGoodsDetial = wayBillOGoodsDetial;
	}

	/**
	 * Declared below its accessors, which Java allows; null until the setter runs.
	 */
	private List<GoodsList> WayBillOGoodsDetial;

	/**
	 * One goods line in the order; Serializable like the outer bean that holds a list of them.
	 */
	public static class GoodsList implements Serializable {
		/**
		 * GoodsList declares no serialVersionUID, so the default computed from its shape applies,
		 * and changing its fields changes that value for Java serialization.
		 */
		private String goodsname;
		private String goodsspec;
		private String goodssize;
		/**
		 * price, qty and amount are stored as given; nothing here checks that amount equals price
		 * times qty, and a caller doing that math must parse each and handle null or malformed
		 * text.
		 */
		private String price;
		private String qty;
		private String amount;
		private String pictureURL;

		public String getGoodsname() {
			return goodsname;
		}

		public void setGoodsname(String goodsname) {
			this.goodsname = goodsname;
		}

		public String getGoodsspec() {
			return goodsspec;
		}

		public void setGoodsspec(String goodsspec) {
			this.goodsspec = goodsspec;
		}

		public String getGoodssize() {
			return goodssize;
		}

		public void setGoodssize(String goodssize) {
			this.goodssize = goodssize;
		}

		public String getPrice() {
			return price;
		}

		public void setPrice(String price) {
			this.price = price;
		}

		public String getQty() {
			return qty;
		}

		public void setQty(String qty) {
			this.qty = qty;
		}

		public String getAmount() {
			return amount;
		}

		public void setAmount(String amount) {
			this.amount = amount;
		}

		public String getPictureURL() {
			return pictureURL;
		}

		public void setPictureURL(String pictureURL) {
			this.pictureURL = pictureURL;
		}
	}
}
