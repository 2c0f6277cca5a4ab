/*
 * Central holder of the server URL strings, the option lists and a few app-wide flags. Each URL
 * field is first built at class load from the initial SERVER value, and refreshURL later reassigns
 * SERVER and the two upload URLs according to DEBUG, then rebuilds every SERVER-based URL. Because
 * the fields are plain mutable statics, code sees the new URLs only when it reads a field after
 * refreshURL has run.
 */
package com.norretro.wuliu;

import java.util.HashMap;
import java.util.Map;

public class Constant {
	public static final String CLEAR_HISTORY= "清除历史记录";
	/**
	 * Initialized before every URL field below, since Java runs static initializers in textual
	 * order, so those fields start from this value.
	 */
	public static String SERVER= "http://api.freight.example:13501/";
	/**
	 * Thirty-one one-character entries separated by commas with no spaces, so splitting on ","
	 * yields them directly.
	 */
	public static String PROVINCE= "京,津,冀,晋,蒙,辽,吉,黑,沪,苏,浙,皖,闽,赣,鲁,豫,鄂,湘,粤,桂,琼,渝,川,贵,云,藏,陕,甘,青,宁,新";
	
	/**
	 * With java.text.SimpleDateFormat, kk counts hours 1 to 24, so midnight would print as 24.
	 */
	public static final String DATE_TIME_FORMAT_zCH_ANDROID = "yyyy年MM月dd日 kk:mm";
	
	/**
	 * These type keys index options; TYPE_SEE and TYPE_BOOKING have no entry there, so options.get
	 * returns null for them.
	 */
	public static final String TYPE_TRAN="TRAN";
	public static final String TYPE_SIGN="SIGN";
	public static final String TYPE_TRAN_v="TRAN_v";
	public static final String TYPE_SIGN_v="SIGN_v";
	public static final String TYPE_SEE="TYPE_SEE";
	public static final String TYPE_BOOKING="TYPE_BOOKING";
	
	/**
	 * Starts true, so a refreshURL call with no earlier change selects the first branch; changing
	 * it alone moves no URL until refreshURL runs again.
	 */
	public static boolean DEBUG = true;
	
	public static boolean DEBUG_MODE = false;
	
	
	public static final Map<String, String[]> options=new HashMap<String, String[]>();
	static{
		options.put(TYPE_TRAN, new String[]{/*0*/"正常",/*1*/"异常"});
		options.put(TYPE_SIGN, new String[]{/*0*/"同意",/*1*/"拒绝"});
		options.put(TYPE_TRAN_v, new String[]{/*0*/"012",/*1*/"013"});
		options.put(TYPE_SIGN_v, new String[]{/*0*/"015",/*1*/"016"});
	}
	/** 按DEBUG切换服务器地址，并重建所有接口地址 */
	public static void refreshURL(){
		// SERVER and both upload URLs are set here first, because every assignment below
		// concatenates the SERVER value current at that moment.
		if (DEBUG) {
			SERVER= "http://api.freight.example:13508/";
			UploadPicture="http://api.freight.example:17456/Default.aspx";
			UploadPictureV2="http://api.freight.example:17456/UploadMediaFile.aspx"; 
		}else {
			SERVER= "http://api.freight.example:13502/";
			UploadPicture="http://api.freight.example:7456/Default.aspx";
			UploadPictureV2="http://api.freight.example:7456/UploadMediaFile.aspx";
		}
		// Adding an endpoint means adding it both here and as a field below; a field left out of
		// this list keeps the base from class load.
		queryGroup=SERVER+"queryGroup.aspx";
		SearchWayBillDetial=SERVER+"SearchWayBillDetial.aspx"; //列单详情
		SearchPushMsg=SERVER+"SearchPushMsg.aspx";						//推送消息
		mobileLogin=SERVER+"mobileLogin.aspx";							//货主登录
		SearchCityList=SERVER+"SearchCityList.aspx";					//省市县列表
		GetVersion=SERVER+"GetVersion.aspx";							//获取版本号
		isNewWB=SERVER+"isNewWB.aspx";									//是否生成新运单
		SearchCountyList=SERVER+"SearchCountyList.aspx";				//地区列表
		LoggIn=SERVER+"LoggIn.aspx";									//用户登录
		Register=SERVER+"Register.aspx";								//用户注册
		UpdateUserInfo=SERVER+"UpdateUserInfo.aspx";					//修改用户信息
		GetVerificationCode=SERVER+"GetVerificationCode.aspx";			//获取验证码
		GetToday=SERVER+"GetToday.aspx";								//获取服务器当前时间
		GetUserInfo=SERVER+"GetUserInfo.aspx";							//获取用户基本信息
		GetUserRoleList=SERVER+"GetUserRoleList.aspx";					//获取用户角色列表
		VerifyUserCp=SERVER+"VerifyUserCp.aspx";						//绑定角色（企业）
		VerifyRegister=SERVER+"VerifyRegister.aspx";					//角色（企业）进行审核
		RemoveUserCp=SERVER+"RemoveUserCp.aspx";						//解绑角色（企业）
		SearchWayBillList=SERVER+"SearchWayBillList.aspx";				//列单
		SearchWayBillProcess=SERVER+"SearchWayBillProcess.aspx";		//查询运单流程信息
		SearchWayBillInfo=SERVER+"SearchWayBillInfo.aspx";				//输入条形码运单号，获取运单详情
		InsertWayBill=SERVER+"InsertWayBill.aspx";						//生成运单
		OperateWayBill=SERVER+"OperateWayBill.aspx";					//操作运单
		// The field name and the page name differ here, as with SearchMyWayBilldriver, which
		// points to the _current page.
		SearchMyWayBill=SERVER+"SearchMyWayBill_New.aspx";
		GetCpInfo=SERVER+"GetCpInfo.aspx";
		GetRegCode=SERVER+"GetRegCode.aspx";
		SearchAllCountyList=SERVER+"SearchAllCountyList.aspx";
		GetVersionCode=SERVER+"GetVersionCode.aspx";
		DRIVER_REGISTER =SERVER+"Register_driver.aspx";
		SearchMyWayBilldriver=SERVER+"SearchMyWayBilldriver_current.aspx";
		TransitWayBill=SERVER+"TransitWayBill.aspx";
		SignforWayBill=SERVER+"SignforWayBill.aspx";
		VerifyDriverInfo=SERVER+"VerifyDriverInfo.aspx";
		DeleteBankCard=SERVER+"DeleteBankCard.aspx";
		SearchMyBankList=SERVER+"SearchMyBankList.aspx";
		InsertBankCard=SERVER+"InsertBankCard.aspx";
		UpdateBankCard=SERVER+"UpdateBankCard.aspx";
		InsertSuggest=SERVER+"InsertSuggest.aspx";
		RefreshMyTabinfo=SERVER+"RefreshMyTabinfo.aspx";
		SearchMyWayBill_driver=SERVER+"SearchMyWayBill_driver.aspx";//查询当前用户的司机的运单列表
	}

	/**
	 * These initializers run at class load, after the static block, and use the initial SERVER;
	 * e.g. LoggIn starts as that base plus LoggIn.aspx.
	 */
	public static String RefreshMyTabinfo = SERVER+"RefreshMyTabinfo.aspx";

	public static String InsertSuggest = SERVER+"InsertSuggest.aspx";

	public static String SearchMyBankList = SERVER+"SearchMyBankList.aspx";

	public static String InsertBankCard = SERVER+"InsertBankCard.aspx";

	public static String UpdateBankCard = SERVER+"UpdateBankCard.aspx";

	public static String DeleteBankCard = SERVER+"DeleteBankCard.aspx";

	public static String SearchMyWayBilldriver = SERVER+"SearchMyWayBilldriver_current.aspx";

	public static String queryGroup = SERVER+"queryGroup.aspx";

	public static String SearchWayBillDetial = SERVER+"SearchWayBillDetial.aspx";

	public static String SearchPushMsg = SERVER+"SearchPushMsg.aspx";

	public static String mobileLogin = SERVER+"mobileLogin.aspx";

	public static String SearchAllCountyList = SERVER+"SearchAllCountyList.aspx";
	public static String GetVersionCode = SERVER+"GetVersionCode.aspx";

	public static String SearchCityList = SERVER+"SearchCityList.aspx";

	public static String GetVersion = SERVER+"GetVersion.aspx";

	public static String isNewWB = SERVER+"isNewWB.aspx";

	public static String SearchCountyList = SERVER+"SearchCountyList.aspx";

	public static String LoggIn = SERVER+"LoggIn.aspx";

	public static String DRIVER_REGISTER =SERVER+"Register_driver.aspx";
	public static String Register = SERVER+"Register.aspx";

	public static String UpdateUserInfo = SERVER+"UpdateUserInfo.aspx";

	public static String GetVerificationCode = SERVER+"GetVerificationCode.aspx";

	public static String GetToday = SERVER+"GetToday.aspx";

	public static String GetUserInfo = SERVER+"GetUserInfo.aspx";

	public static String GetUserRoleList = SERVER+"GetUserRoleList.aspx";

	public static String VerifyUserCp = SERVER+"VerifyUserCp.aspx";

	public static String VerifyRegister = SERVER+"VerifyRegister.aspx";

	public static String RemoveUserCp = SERVER+"RemoveUserCp.aspx";

	 
	public static String SearchWayBillList = SERVER+"SearchWayBillList.aspx";

	public static String SearchWayBillProcess = SERVER+"SearchWayBillProcess.aspx";

	public static String SearchWayBillInfo = SERVER+"SearchWayBillInfo.aspx";

	/**
	 * The upload URLs are not derived from SERVER; their initial values match the non-DEBUG branch
	 * of refreshURL, so only a refresh with DEBUG true changes them.
	 */
	public static String UploadPictureV2 = "http://api.freight.example:7456/UploadMediaFile.aspx";

	public static String UploadPicture = "http://api.freight.example:7456/Default.aspx";

	public static String InsertWayBill = SERVER+"InsertWayBill.aspx";

	public static String OperateWayBill = SERVER+"OperateWayBill.aspx";

	public static String TransitWayBill = SERVER+"TransitWayBill.aspx";

	public static String SignforWayBill = SERVER+"SignforWayBill.aspx";

	public static String SearchMyWayBill = SERVER+"SearchMyWayBill_New.aspx";

	public static String SearchMyWayBill_driver = SERVER+"SearchMyWayBill_driver.aspx";

	public static String GetCpInfo = SERVER+"GetCpInfo.aspx";

	public static String GetRegCode = SERVER+"GetRegCode.aspx";

	public static String VerifyDriverInfo = SERVER+"VerifyDriverInfo.aspx";

}
