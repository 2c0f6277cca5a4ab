// Stands in for the app's backend (api.freight.example): its state (users, codes, companies, waybills and their steps, bank cards, messages, scan logins, uploads) and the answer of each .aspx endpoint, built from the app's own netbean classes.
package freight.backend;

import com.norretro.wuliu.netbean.AddressBean;
import com.norretro.wuliu.netbean.AppVersion;
import com.norretro.wuliu.netbean.BankList;
import com.norretro.wuliu.netbean.CpInfo;
import com.norretro.wuliu.netbean.DefaultBean;
import com.norretro.wuliu.netbean.DriverBill;
import com.norretro.wuliu.netbean.LoginUser;
import com.norretro.wuliu.netbean.MyTabinfo;
import com.norretro.wuliu.netbean.PushMsg;
import com.norretro.wuliu.netbean.RoleList;
import com.norretro.wuliu.netbean.SearchWayBillDetial;
import com.norretro.wuliu.netbean.WayBillList;
import com.norretro.wuliu.netbean.WayBillProcess;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * State and endpoint logic; BackendServer puts it on HTTP. All public methods lock this object,
 * so tests may call them while the app's requests run.
 */
public class Backend {
	public static final int PAGE_SIZE = 10;
	/** time format of every answer: the one DriverBill.Bill.getFomatDateStr reads */
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy/M/d H:mm:ss");
	/** status codes of a step, as MyTranFragment.SELECT_STATE_CODE / SELECT_STATE name them */
	static final List<String> CODES = Arrays.asList("011", "012", "013", "014", "015", "016", "017");
	static final String[] NAMES = { "下单完成", "中转完成", "中转异常", "中转退回", "签收完成", "签收拒绝", "签收退回" };

	public static class User {
		public String phone, guid, role, name = "", cpCode, city, county, carNo, carLen, carLoad, startTime, endTime, token;
		/** driver verification: 0 未通过 (none yet), 1 通过, 2 待审核, 3 审核未通过 */
		public String verifiedStatus = "0", verifiedInfo, verifiedName, verifiedPic;
		public String avatarUrl;
	}

	public static class Step {
		public String time, place, x, y, status, name, pics, memo, video, maker;
	}

	public static class Waybill {
		public long seq;
		public String no, startPlace, endPlace, x, y, orderTime, memo, assignDate, pics, video, locaLimit, maker, signCode;
		public String ownerName, ownerCell, ownerCity, ownerCpcode;
		public String consignorName, consignorCell, consignorCity, consignorCpcode;
		public String shipperName, shipperCell, shipperCity;
		public String consigneeName, consigneeCell, consigneeCity, consigneeCompany, consigneeAddr;
		public String ownerPush, consignorPush, shipperPush, consigneePush;
		/** fees and goods lines come from outside the app's booking (a test sets them) */
		public String freight = "", amount = "";
		public final List<SearchWayBillDetial.GoodsList> goods = new ArrayList<>();
		public final List<Step> steps = new ArrayList<>();

		public Step last() {
			return steps.get(steps.size() - 1);
		}

		public boolean signed() {
			return CODES.indexOf(last().status) >= 4;
		}

		/** "2" once signed (no further transit or sign), else "1" */
		public String eventDist() {
			return signed() ? "2" : "1";
		}

		/**
		 * WayBillStepStatus: "0" only booked, "1" one transit step (picked up), "2" two or more
		 * transit steps (in transit), "3" signed (015, 016 or 017)
		 */
		public String stepStatus() {
			if (signed())
				return "3";
			int transits = steps.size() - 1;
			return transits == 0 ? "0" : transits == 1 ? "1" : "2";
		}

		boolean involves(String phone) {
			for (String p : new String[] { maker, ownerCell, consignorCell, shipperCell, consigneeCell })
				if (phone.equals(p))
					return true;
			return false;
		}
	}

	public static class Company {
		public String code, name, addr, x, y;
	}

	public static class Message {
		public String phone, wayBillNo, text, time;
		public boolean fetched;
	}

	private final SecureRandom random = new SecureRandom();
	protected final Map<String, User> users = new LinkedHashMap<>();
	protected final Map<String, String> loginCodes = new LinkedHashMap<>(), regCodes = new LinkedHashMap<>(),
			lastCodes = new LinkedHashMap<>();
	protected final Map<String, Company> companies = new LinkedHashMap<>();
	protected final Map<String, String> roles = new LinkedHashMap<>();
	protected final Map<String, Waybill> waybills = new LinkedHashMap<>();
	protected final Map<String, Map<String, BankList.BankCard>> cards = new LinkedHashMap<>();
	protected final List<String> feedback = new ArrayList<>();
	protected final List<Message> messages = new ArrayList<>();
	/** scan-login code -> creation time; a confirmed code moves to loginConfirmed (code -> phone) */
	protected final Map<String, Long> loginStrs = new LinkedHashMap<>();
	protected final Map<String, String> loginConfirmed = new LinkedHashMap<>();
	protected final Map<String, byte[]> files = new LinkedHashMap<>();
	protected int appVersionCode;
	protected String appUrl, cityVersion;
	private long seq;

	public Backend() {
		reset();
	}

	// ---------------------------------------------------------------- test-facing methods

	/** forgets everything and reloads the seeds (backend.properties, companies.csv, regions.csv) */
	public synchronized void reset() {
		users.clear();
		loginCodes.clear();
		regCodes.clear();
		lastCodes.clear();
		companies.clear();
		roles.clear();
		waybills.clear();
		cards.clear();
		feedback.clear();
		messages.clear();
		loginStrs.clear();
		loginConfirmed.clear();
		files.clear();
		Properties p = new Properties();
		try (InputStream in = resource("/backend.properties")) {
			p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		appVersionCode = Integer.parseInt(p.getProperty("app.versionCode", "1"));
		appUrl = p.getProperty("app.url");
		cityVersion = p.getProperty("City_VERSION");
		for (int i = 1; p.getProperty("role." + i) != null; i++)
			roles.put(i + "", p.getProperty("role." + i));
		for (String[] r : csv("/companies.csv")) {
			Company c = new Company();
			c.code = r[0];
			c.name = r[1];
			c.addr = r[2];
			c.x = r[3];
			c.y = r[4];
			companies.put(c.code, c);
		}
	}

	/** the last verification code "sent" to this phone (GetVerificationCode or GetRegCode) */
	public synchronized String lastCode(String phone) {
		return lastCodes.get(phone);
	}

	/** adds a registered user directly and returns its GUID */
	public synchronized String addUser(String phone, String role, String name) {
		User u = new User();
		u.phone = phone;
		u.guid = UUID.randomUUID().toString().toUpperCase();
		u.role = role;
		u.name = name;
		users.put(phone, u);
		return u.guid;
	}

	public synchronized User user(String phone) {
		return users.get(phone);
	}

	public synchronized Waybill waybill(String no) {
		return waybills.get(no);
	}

	/** the sign code booking made for this waybill (also pushed to its consignee) */
	public synchronized String signCode(String no) {
		Waybill w = waybills.get(no);
		return w == null ? null : w.signCode;
	}

	/** a new scan-login code ("LOGIN..."), created ageMillis ago (over 3 minutes = expired) */
	public synchronized String newLoginCode(long ageMillis) {
		String code = "LOGIN" + Long.toHexString(random.nextLong() & Long.MAX_VALUE).toUpperCase();
		loginStrs.put(code, System.currentTimeMillis() - ageMillis);
		return code;
	}

	public String newLoginCode() {
		return newLoginCode(0);
	}

	/** the phone that confirmed this scan-login code, or null */
	public synchronized String loginCodeUser(String code) {
		return loginConfirmed.get(code);
	}

	/** the reviewer's decision on a driver: status 1 通过 or 3 审核未通过 with info */
	public synchronized void setDriverVerified(String phone, String status, String info) {
		User u = users.get(phone);
		u.verifiedStatus = status;
		u.verifiedInfo = info;
	}

	/** queues a push message for this phone, as booking does */
	public synchronized void addPushMsg(String phone, String wayBillNo, String text) {
		push(phone, wayBillNo, text);
	}

	/** feedback received, each as "phone: detail" */
	public synchronized List<String> feedback() {
		return new ArrayList<>(feedback);
	}

	public synchronized void setAppVersion(int versionCode, String url) {
		appVersionCode = versionCode;
		appUrl = url;
	}

	/** bytes of an uploaded file by its name or URL (null if none) */
	public synchronized byte[] file(String nameOrUrl) {
		String name = nameOrUrl.substring(nameOrUrl.lastIndexOf('/') + 1);
		byte[] b = files.get(name);
		int dot = name.lastIndexOf('.');
		if (b == null && dot > 2 && name.startsWith("TM", dot - 2))
			b = files.get(name.substring(0, dot - 2) + name.substring(dot));
		return b;
	}

	// ---------------------------------------------------------------- endpoints

	/**
	 * The answer of one endpoint (path without ".aspx"): a bean for JSON, a String written as is,
	 * or null for HTTP 404.
	 */
	public synchronized Object call(String name, Map<String, String> form) {
		// a missing key reads as empty, as NetUtils leaves empty values out
		Map<String, String> p = new LinkedHashMap<String, String>(form) {
			@Override
			public String get(Object key) {
				String v = super.get(key);
				return v == null ? "" : v;
			}
		};
		switch (name) {
		case "GetVersion": {
			AppVersion v = new AppVersion();
			boolean newer = appVersionCode > toInt(p.get("stVersionCode"), Integer.MAX_VALUE);
			v.setReturnString(newer ? "1" : "0");
			if (newer)
				v.setAppURL(appUrl);
			return v;
		}
		case "GetVersionCode":
			if ("City_VERSION".equals(p.get("stName")))
				return "{\"ReturnString\":\"1\",\"stVersionCode\":\"" + cityVersion + "\"}";
			return "{\"ReturnString\":\"0\"}";
		case "SearchAllCountyList":
			return countyList();
		case "GetVerificationCode": {
			String phone = p.get("stMyPhone");
			if (phone.isEmpty())
				return ret("0");
			if (!users.containsKey(phone))
				return ret("-1");
			loginCodes.put(phone, newCode(phone));
			return ret("1");
		}
		case "GetRegCode": {
			String phone = p.get("stMyPhone");
			if (phone.isEmpty())
				return ret("0");
			regCodes.put(phone, newCode(phone));
			return ret("1");
		}
		case "LoggIn": {
			User u = users.get(p.get("stPhone"));
			String code = p.get("stVerCode");
			if (u == null)
				return loginUser(null, "2");
			if (code.isEmpty() || !(code.equals(u.guid) || code.equals(loginCodes.get(u.phone))))
				return loginUser(null, "0");
			if (!p.get("stTokenCode").isEmpty())
				u.token = p.get("stTokenCode");
			return loginUser(u, "1");
		}
		case "GetUserInfo": {
			User u = users.get(p.get("stQPhone"));
			return loginUser(u, u == null ? "0" : "1");
		}
		case "Register":
		case "Register_driver": {
			String phone = p.get("stPhone");
			if (phone.isEmpty() || p.get("smsCode").isEmpty() || !p.get("smsCode").equals(regCodes.get(phone)))
				return ret("0");
			if (users.containsKey(phone))
				return ret("-1");
			boolean driver = name.equals("Register_driver");
			String role = driver ? "3" : p.get("Role").isEmpty() ? "1" : p.get("Role");
			addUser(phone, role, p.get("UserName"));
			User u = users.get(phone);
			setInfo(u, p);
			return ret(u.guid);
		}
		case "UpdateUserInfo": {
			User u = users.get(p.get("stMyPhone"));
			String code = p.get("stVerCode");
			if (u == null || !code.isEmpty() && !code.equals(loginCodes.get(u.phone)))
				return ret("0");
			u.name = p.get("UserName");
			if (!p.get("Role").isEmpty())
				u.role = p.get("Role");
			setInfo(u, p);
			u.startTime = p.get("StartTime");
			u.endTime = p.get("EndTime");
			return ret("1");
		}
		case "GetUserRoleList": {
			RoleList list = new RoleList();
			list.setRoleList(new ArrayList<>());
			for (Map.Entry<String, String> e : roles.entrySet()) {
				RoleList.Role r = new RoleList.Role();
				r.setRoleCode(e.getKey());
				r.setRoleName(e.getValue());
				list.getRoleList().add(r);
			}
			list.setReturnString("1");
			return list;
		}
		case "GetCpInfo": {
			Company c = companies.get(p.get("CpCode"));
			CpInfo info = new CpInfo();
			info.setReturnString(c == null ? "0" : "1");
			if (c != null) {
				info.setCpCode(c.code);
				info.setCpName(c.name);
				info.setCpAddr(c.addr);
				info.setX_code(c.x);
				info.setY_code(c.y);
			}
			return info;
		}
		case "VerifyUserCp": {
			User u = users.get(p.get("stMyPhone"));
			if (u == null || !companies.containsKey(p.get("CpCode")))
				return ret("0");
			u.cpCode = p.get("CpCode");
			return ret("1");
		}
		case "RemoveUserCp": {
			User u = users.get(p.get("stMyPhone"));
			if (u == null)
				return ret("0");
			u.cpCode = null;
			return ret("1");
		}
		case "InsertWayBill":
			return ret(insertWayBill(p));
		case "TransitWayBill":
		case "SignforWayBill":
			return ret(addStep(name.equals("SignforWayBill"), p));
		case "SearchWayBillList": {
			String key = p.get("wayBillNo");
			List<Waybill> found = select(w -> w.no.contains(key), "0");
			int pages = pages(found.size());
			WayBillList list = new WayBillList();
			list.setWayBillList(new ArrayList<>());
			for (Waybill w : page(found, p.get("stPage")))
				list.getWayBillList().add(wayBill(w, pages));
			list.setReturnString("1");
			return list;
		}
		case "SearchWayBillProcess":
			return process(waybills.get(p.get("wayBillNo")));
		case "SearchWayBillDetial":
			return detail(waybills.get(p.get("wayBillNo")));
		case "SearchMyWayBilldriver_current": {
			String phone = p.get("stPhone");
			return bills(select(w -> phone.equals(w.shipperCell) && !w.signed(), p.get("stOrderBy")), p);
		}
		case "SearchMyWayBill_driver": {
			String phone = p.get("stPhone"), key = p.get("wayBillNo"), status = p.get("stStatus");
			return bills(select(w -> phone.equals(w.shipperCell) && w.no.contains(key)
					&& (status.equals("1") ? w.signed() : status.equals("2") ? !w.signed() : true), p.get("stOrderBy")), p);
		}
		case "SearchMyWayBill_New": {
			String phone = p.get("stPhone"), key = p.get("wayBillNo");
			Set<String> codes = new HashSet<>();
			for (String c : p.get("stStatusCode").split(","))
				if (!c.replace("'", "").trim().isEmpty())
					codes.add(c.replace("'", "").trim());
			return bills(select(w -> w.involves(phone) && w.no.contains(key)
					&& (codes.isEmpty() || codes.contains(w.last().status)), p.get("stOrderBy")), p);
		}
		case "RefreshMyTabinfo": {
			User u = users.get(p.get("stMyPhone"));
			MyTabinfo info = new MyTabinfo();
			info.setReturnString(u == null ? "0" : "1");
			if (u != null) {
				info.setCountBill(select(w -> u.phone.equals(w.shipperCell), "0").size() + "");
				info.setCountCard(cardsOf(u.phone).size() + "");
				info.setFacePicurl(u.avatarUrl);
				info.setVerifiedStatus(u.verifiedStatus);
				info.setUserName(u.verifiedName != null ? u.verifiedName : u.name);
				info.setVerifiedInfo(u.verifiedInfo);
			}
			return info;
		}
		case "VerifyDriverInfo": {
			User u = byGuid(p.get("GUID"));
			if (u == null)
				u = users.get(p.get("cell"));
			if (u == null || p.get("drivername").isEmpty())
				return ret("0");
			u.verifiedStatus = "2";
			u.verifiedInfo = null;
			u.verifiedName = p.get("drivername");
			u.verifiedPic = p.get("picurl");
			if (!p.get("carno").isEmpty())
				u.carNo = p.get("carno");
			if (!p.get("carlen").isEmpty())
				u.carLen = p.get("carlen");
			return ret("1");
		}
		case "SearchMyBankList": {
			BankList list = new BankList();
			list.setBankList(new ArrayList<>(cardsOf(p.get("stPhone")).values()));
			return list;
		}
		case "InsertBankCard":
		case "UpdateBankCard":
		case "DeleteBankCard": {
			String phone = p.get("stPhone"), code = p.get("cardcode");
			if (phone.isEmpty() || code.isEmpty() || !users.containsKey(phone))
				return ret("0");
			Map<String, BankList.BankCard> mine = cardsOf(phone);
			boolean has = mine.containsKey(code);
			if (name.equals("DeleteBankCard")) {
				mine.remove(code);
				return ret(has ? "1" : "0");
			}
			if (has != name.equals("UpdateBankCard"))
				return ret("0");
			BankList.BankCard c = new BankList.BankCard();
			c.setDbank_name(p.get("bankname"));
			c.setDbank_city(p.get("bankcity"));
			c.setCardCode(code);
			c.setOwner(p.get("owner"));
			mine.put(code, c);
			return ret("1");
		}
		case "InsertSuggest":
			if (p.get("stDetail").trim().isEmpty())
				return ret("0");
			feedback.add(p.get("stPhone") + ": " + p.get("stDetail"));
			return ret("1");
		case "SearchPushMsg": {
			PushMsg msg = new PushMsg();
			msg.setSearchPushMsgList(new ArrayList<>());
			for (Message m : messages) {
				if (m.fetched || !m.phone.equals(p.get("stPhone")))
					continue;
				m.fetched = true;
				PushMsg.PushMsgList item = new PushMsg.PushMsgList();
				item.setWayBillNo(m.wayBillNo);
				item.setStMessage(m.text);
				item.setPushTime(m.time);
				item.setStMyPhone(m.phone);
				msg.getSearchPushMsgList().add(item);
			}
			msg.setReturnString(msg.getSearchPushMsgList().isEmpty() ? "0" : "1");
			return msg;
		}
		case "mobileLogin": {
			User u = users.get(p.get("cell"));
			if (u == null || !u.guid.equals(p.get("userGUID")))
				return ret("1");
			Long made = loginStrs.get(p.get("loginStr"));
			if (made == null || System.currentTimeMillis() - made > 3 * 60 * 1000)
				return ret("3");
			loginStrs.remove(p.get("loginStr"));
			loginConfirmed.put(p.get("loginStr"), u.phone);
			return ret("0");
		}
		default:
			return null;
		}
	}

	/** stores an upload under a new name and returns that name */
	synchronized String storeFile(byte[] data, String ext) {
		String name = "u" + Long.toHexString(++seq) + Integer.toHexString(random.nextInt(0x10000)) + ext;
		files.put(name, data);
		return name;
	}

	synchronized void setAvatar(String phone, String url) {
		User u = users.get(phone);
		if (u != null)
			u.avatarUrl = url;
	}

	// ---------------------------------------------------------------- helpers

	private String insertWayBill(Map<String, String> p) {
		String no = p.get("wayBillNo").trim();
		if (no.isEmpty() || p.get("StartPlace").isEmpty() || p.get("EndPlace").isEmpty())
			return "0";
		if (waybills.containsKey(no))
			return "-1";
		Waybill w = new Waybill();
		w.seq = ++seq;
		w.no = no;
		w.startPlace = p.get("StartPlace");
		w.endPlace = p.get("EndPlace");
		w.x = p.get("X_code");
		w.y = p.get("Y_code");
		w.orderTime = now();
		w.memo = p.get("Memo");
		w.assignDate = p.get("Assign_Date");
		w.pics = p.get("PicURL");
		w.video = p.get("videoURL");
		w.locaLimit = p.get("locaLimit");
		w.maker = p.get("makerCell");
		w.signCode = String.format("%06d", random.nextInt(1000000));
		w.ownerName = p.get("ownerName");
		w.ownerCell = p.get("ownerCell");
		w.ownerCity = p.get("ownerCity");
		w.ownerCpcode = p.get("ownerCpcode");
		w.consignorName = p.get("Consignor_Contacts");
		w.consignorCell = p.get("Consignor_Phone");
		w.consignorCity = p.get("Consignor_City");
		w.consignorCpcode = p.get("Consignor_Cpcode");
		w.shipperName = p.get("Shipper_Contacts");
		w.shipperCell = p.get("Shipper_Phone");
		w.shipperCity = p.get("Shipper_City");
		w.consigneeName = p.get("consigneeName");
		w.consigneeCell = p.get("consigneeCell");
		w.consigneeCity = p.get("consigneeCity");
		w.consigneeCompany = p.get("consigneeCompany");
		w.consigneeAddr = p.get("consigneeAddr");
		w.ownerPush = p.get("ownerPush");
		w.consignorPush = p.get("ConsignorPush");
		w.shipperPush = p.get("ShipperPush");
		w.consigneePush = p.get("consigneePush");
		Step s = new Step();
		s.time = w.orderTime;
		s.place = w.startPlace;
		s.x = w.x;
		s.y = w.y;
		s.status = "011";
		s.name = NAMES[0];
		s.pics = w.pics;
		s.memo = w.memo;
		s.video = w.video;
		s.maker = w.maker;
		w.steps.add(s);
		waybills.put(no, w);
		String route = "：" + w.startPlace + " 至 " + w.endPlace;
		if ("1".equals(w.ownerPush))
			push(w.ownerCell, no, "您有一张新运单" + no + route);
		if ("1".equals(w.consignorPush))
			push(w.consignorCell, no, "您托运的运单" + no + "已下单" + route);
		if ("1".equals(w.shipperPush))
			push(w.shipperCell, no, "您有一张待承运的运单" + no + route);
		if ("1".equals(w.consigneePush))
			push(w.consigneeCell, no, "您有一张运单" + no + "正在发往您处" + route + "，签收码：" + w.signCode);
		return "1";
	}

	/** one step on each number of "A;B"; all numbers must exist, be unsigned and (sign) match the sign code */
	private String addStep(boolean sign, Map<String, String> p) {
		int code = CODES.indexOf(p.get("wayBillStatus"));
		if (sign ? code < 4 : code < 1 || code > 3)
			return "0";
		List<Waybill> list = new ArrayList<>();
		for (String no : p.get("wayBillNo").split(";")) {
			Waybill w = waybills.get(no.trim());
			if (w == null || w.signed() || sign && !w.signCode.equals(p.get("reachcode")))
				return "0";
			list.add(w);
		}
		for (Waybill w : list) {
			Step s = new Step();
			s.time = now();
			s.place = p.get("PlaceCity");
			s.x = p.get("X_code");
			s.y = p.get("Y_code");
			s.status = CODES.get(code);
			s.name = NAMES[code];
			s.pics = p.get("PicURL");
			s.memo = p.get("Memo");
			s.video = p.get("videoURL");
			s.maker = p.get("makerCell");
			w.steps.add(s);
		}
		return "1";
	}

	private List<Waybill> select(Predicate<Waybill> which, String orderBy) {
		List<Waybill> found = new ArrayList<>();
		for (Waybill w : waybills.values())
			if (which.test(w))
				found.add(w);
		// stOrderBy "1" oldest first, anything else newest first
		if (!"1".equals(orderBy))
			Collections.reverse(found);
		return found;
	}

	private static int pages(int count) {
		return (count + PAGE_SIZE - 1) / PAGE_SIZE;
	}

	/** page stPage (from 1) of the list; past the end: empty */
	private static List<Waybill> page(List<Waybill> all, String stPage) {
		int from = (Math.max(1, toInt(stPage, 1)) - 1) * PAGE_SIZE;
		return from >= all.size() ? new ArrayList<>() : all.subList(from, Math.min(all.size(), from + PAGE_SIZE));
	}

	/**
	 * DriverBill lists: each Bill's StPage is the number of pages, so the callers stop paging when
	 * it equals the page they asked; ReturnString "2" on the last page (or past it), else "1";
	 * "-1" without stPhone.
	 */
	private DriverBill bills(List<Waybill> found, Map<String, String> p) {
		DriverBill list = new DriverBill();
		if (p.get("stPhone").isEmpty()) {
			list.setReturnString("-1");
			return list;
		}
		int pages = pages(found.size());
		list.setWayBillListdriver_current(new ArrayList<>());
		for (Waybill w : page(found, p.get("stPage"))) {
			DriverBill.Bill b = new DriverBill.Bill();
			b.setWayBillNo(w.no);
			b.setStartPlace(w.startPlace);
			b.setEndPlace(w.endPlace);
			b.setCurrentPlace(w.last().place);
			b.setStatus(w.last().name);
			b.setStatusCode(w.last().status);
			b.setMemo(w.memo);
			b.setConsigneeName(w.consigneeName);
			b.setConsigneeCell(w.consigneeCell);
			b.setConsigneeCompany(w.consigneeCompany);
			b.setRequiretakedate(w.orderTime);
			b.setDeliveringDateEstimating(w.assignDate);
			b.setAmount("");
			b.setEventDist(w.eventDist());
			b.setStPage(pages + "");
			list.getWayBillListdriver_current().add(b);
		}
		list.setReturnString(Math.max(1, toInt(p.get("stPage"), 1)) >= pages ? "2" : "1");
		return list;
	}

	private static WayBillList.WayBill wayBill(Waybill w, int pages) {
		WayBillList.WayBill b = new WayBillList.WayBill();
		b.setWayBillNo(w.no);
		b.setStartPlace(w.startPlace);
		b.setEndPlace(w.endPlace);
		b.setStatus(w.last().name);
		b.setStatusName(w.last().name);
		b.setStatusCode(w.last().status);
		b.setIsMemo(w.memo.isEmpty() ? "0" : "1");
		b.setIsPic(w.pics.isEmpty() ? "0" : "1");
		b.setWayBillTime(w.orderTime);
		b.setEventDist(w.eventDist());
		b.setCurrentPlace(w.last().place);
		b.setConsigneeName(w.consigneeName);
		b.setConsigneeCell(w.consigneeCell);
		b.setConsigneeCompany(w.consigneeCompany);
		b.setMemo(w.memo);
		b.setRequiretakedate(w.orderTime);
		b.setDeliveringDateEstimating(w.assignDate);
		b.setAmount("");
		b.setStPage(pages + "");
		return b;
	}

	/** unknown number: "0" and no steps (the callers show their "加载运单详情失败" toast) */
	private static WayBillProcess process(Waybill w) {
		WayBillProcess r = new WayBillProcess();
		r.setWayBillProcess(new ArrayList<>());
		r.setReturnString(w == null ? "0" : "1");
		if (w == null)
			return r;
		r.setStartPlace(w.startPlace);
		r.setEndPlace(w.endPlace);
		r.setEventDist(w.eventDist());
		boolean signed = false;
		for (Step s : w.steps) {
			signed |= CODES.indexOf(s.status) >= 4;
			WayBillProcess.BillProcess b = new WayBillProcess.BillProcess();
			b.setHappenTime(s.time);
			b.setHappenPlace(s.place);
			b.setX_code(s.x);
			b.setY_code(s.y);
			b.setEventID(r.getWayBillProcess().size() + 1 + "");
			b.setEventName(s.name);
			b.setEventStatus(s.status);
			b.setAttachUrl(s.pics);
			b.setMemo(s.memo);
			b.setLocaLimit(w.locaLimit);
			b.setEventDist(signed ? "2" : "1");
			b.setVideoURL(s.video);
			r.getWayBillProcess().add(b);
		}
		return r;
	}

	/** unknown number: null, i.e. HTTP 404, the only answer OrderDetailActivityV2 reports as not found */
	private SearchWayBillDetial detail(Waybill w) {
		if (w == null)
			return null;
		SearchWayBillDetial d = new SearchWayBillDetial();
		d.setReturnString("1");
		d.setOwnerName(w.ownerName);
		d.setOwnerCell(w.ownerCell);
		d.setOwnerCpCode(w.ownerCpcode);
		d.setOwnerCpName(cpName(w.ownerCpcode));
		d.setConsignorName(w.consignorName);
		d.setConsignorCell(w.consignorCell);
		d.setConsignorCpCode(w.consignorCpcode);
		d.setConsignorCpName(cpName(w.consignorCpcode));
		d.setShipperName(w.shipperName);
		d.setShipperCell(w.shipperCell);
		User carrier = users.get(w.shipperCell);
		if (carrier != null && carrier.cpCode != null) {
			d.setShipperCpCode(carrier.cpCode);
			d.setShipperCpName(cpName(carrier.cpCode));
		}
		d.setConsigneeName(w.consigneeName);
		d.setConsigneeCell(w.consigneeCell);
		d.setConsigneeCompany(w.consigneeCompany);
		d.setConsigneeAddr(w.consigneeAddr);
		d.setFreight(w.freight);
		d.setAmount(w.amount);
		d.setOrderTime(w.orderTime);
		d.setWayBillStepStatus(w.stepStatus());
		d.setWayBillOGoodsDetial(new ArrayList<>(w.goods));
		return d;
	}

	private AddressBean countyList() {
		Map<String, List<AddressBean.Address>> byCity = new LinkedHashMap<>();
		for (String[] r : csv("/regions.csv")) {
			AddressBean.Address a = new AddressBean.Address();
			a.setCityName(r[1]);
			a.setCountyName(r[2]);
			a.setCountyCode(r[3]);
			byCity.computeIfAbsent(r[1], k -> new ArrayList<>()).add(a);
		}
		AddressBean b = new AddressBean();
		b.setAllCountyList(new ArrayList<>());
		for (List<AddressBean.Address> l : byCity.values())
			b.getAllCountyList().addAll(l);
		b.setReturnString("1");
		return b;
	}

	private LoginUser loginUser(User u, String ret) {
		LoginUser l = new LoginUser();
		l.setReturnString(ret);
		if (u == null)
			return l;
		l.setUserGUID(u.guid);
		l.setUserName(u.name);
		l.setCpCode(u.cpCode);
		Company c = u.cpCode == null ? null : companies.get(u.cpCode);
		if (c != null) {
			l.setCpName(c.name);
			l.setCpAddr(c.addr);
		}
		l.setCityCode(u.city);
		l.setCountyCode(u.county);
		l.setRole(u.role);
		l.setPicUrl(u.avatarUrl);
		l.setStartTime(u.startTime);
		l.setEndTime(u.endTime);
		l.setCarNo(u.carNo);
		l.setCarLen(u.carLen);
		l.setCarLoad(u.carLoad);
		return l;
	}

	private static void setInfo(User u, Map<String, String> p) {
		if (!p.get("CpCode").isEmpty())
			u.cpCode = p.get("CpCode");
		u.city = p.get("CityCode");
		u.county = p.get("CountyCode");
		u.carNo = p.get("CarNo");
		u.carLen = p.get("CarLen");
		u.carLoad = p.get("CarLoad");
	}

	private User byGuid(String guid) {
		for (User u : users.values())
			if (u.guid.equals(guid))
				return u;
		return null;
	}

	private Map<String, BankList.BankCard> cardsOf(String phone) {
		return cards.computeIfAbsent(phone, k -> new LinkedHashMap<>());
	}

	private String cpName(String code) {
		Company c = code == null ? null : companies.get(code);
		return c == null ? "" : c.name;
	}

	private void push(String phone, String no, String text) {
		if (phone == null || phone.isEmpty())
			return;
		Message m = new Message();
		m.phone = phone;
		m.wayBillNo = no;
		m.text = text;
		m.time = now();
		messages.add(m);
	}

	private String newCode(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		lastCodes.put(phone, code);
		System.out.println("[backend] 验证码 " + phone + ": " + code);
		return code;
	}

	private static DefaultBean ret(String s) {
		DefaultBean b = new DefaultBean();
		b.setReturnString(s);
		return b;
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	private static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return def;
		}
	}

	private static InputStream resource(String name) {
		InputStream in = Backend.class.getResourceAsStream(name);
		if (in == null)
			throw new IllegalStateException(name + " is not on the classpath (stubs/data)");
		return in;
	}

	/** rows of a UTF-8 CSV seed file, without '#' comment lines and the header line */
	private static List<String[]> csv(String name) {
		List<String[]> rows = new ArrayList<>();
		try (BufferedReader r = new BufferedReader(new InputStreamReader(resource(name), StandardCharsets.UTF_8))) {
			boolean header = true;
			for (String line; (line = r.readLine()) != null;) {
				if (line.trim().isEmpty() || line.startsWith("#"))
					continue;
				if (!header)
					rows.add(line.split(",", -1));
				header = false;
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return rows;
	}
}
