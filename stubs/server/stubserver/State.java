// Replaces the app's backend data store (the servers behind api.voiceapp / app.backend / app.service /
// api.callapp / app.chatapp / app.voiceapp / app.splashhost .example): the in-memory state of the
// replacement server. StubServer's routes work on it under its lock; tests read and seed it directly.
// Units: 1 gold coin = 0.01 yuan (RechargeActivity), 100 credits = 1 yuan (CreditsExchangeActivity), so a
// callee earns one credit per coin the caller pays. Charm: +1 per new fan, -1 per lost fan, +1 per answered
// call minute.
package stubserver;

import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class State {

	/** 新账号的起始金币（注册后的欢迎通知里显示这个数） */
	public static int START_GOLD = 100;
	/** 收到心跳后多久内算在线 */
	public static final long ONLINE_MS = 60 * 1000L;
	/** 关闭免打扰的小时值 */
	public static final int DND_OFF = 25;
	public static final int SHARE_GOLD = 20;

	public static final class Account {
		public int id;
		public String openId, phone = "", password = "", secret, thirdKey;
		public String name = "", description = "", birthday = "", picUrl = "", city = "", voiceSrc = "";
		public int sex, talkPrice;
		public boolean sexChanged;
		public int dndStart = DND_OFF, dndEnd = DND_OFF;
		public int gold, credit, charm, spent;
		public long lastLogin, lastBeat, lastExchange;
		public String lastLoginIp = "", imei = "", clientId = "";
		public String sid, sidToken, subId, subToken;
		/** 必杀技 typeId -> 每分钟加价 */
		public final Map<Integer, Integer> abilities = new LinkedHashMap<>();
		/** 头像 key -> 上传（或设为默认）时间 ms */
		public final Map<String, Long> photos = new LinkedHashMap<>();
		/** 我关注的人、我拉黑的人（openId，按加入顺序） */
		public final Set<String> follows = new LinkedHashSet<>();
		public final Set<String> blacks = new LinkedHashSet<>();
		/** 已领过分享奖励的方式（1微信 2朋友圈 3微博 5QQ空间） */
		public final Set<Integer> shares = new LinkedHashSet<>();
		/** 积分清单、魅力值记录 */
		public final List<Entry> cash = new ArrayList<>();
		public final List<Entry> charms = new ArrayList<>();
	}

	/** 积分清单 / 魅力值记录的一条；cash 里 action -1 为支出，charms 里 action 1 为减少 */
	public static final class Entry {
		public int id, action, num;
		public String description;
		public long time;
	}

	public static final class StayVoice {
		public int id;
		public String from, to, url;
		public long seconds, time;
		public int status; // 1 已听
	}

	public static final class Call {
		public int id;
		public String caller, callee;
		public int abilityId, abilityPrice, basePrice;
		public long start;
		public int paid, earned, talkTime;
		public boolean ended;
	}

	public static final class SysMessage {
		public int id;
		public String title, content;
		public long time;
	}

	public static final class Version {
		public int id;
		public String number, title, description, src;
		public int force;
		public long time;
	}

	// 省、市、必杀技、通话价格：服务端的配置表
	static final Object[][] PROVINCES = { { 1, "北京" }, { 2, "上海" }, { 3, "广东省" }, { 4, "浙江省" }, { 5, "四川省" } };
	static final Object[][] CITIES = { { 101, "北京市", 1 }, { 201, "上海市", 2 }, { 301, "广州市", 3 }, { 302, "深圳市", 3 },
			{ 303, "东莞市", 3 }, { 401, "杭州市", 4 }, { 402, "宁波市", 4 }, { 501, "成都市", 5 }, { 502, "绵阳市", 5 } };
	static final Object[][] ABILITIES = { { 1, "唱歌" }, { 2, "讲故事" }, { 3, "情感咨询" }, { 4, "英语陪练" }, { 5, "哄睡" },
			{ 6, "讲笑话" } };
	static final int ABILITY_MIN = 1, ABILITY_MAX = 20;
	static final int[] PRICES = { 0, 2, 5, 10, 20 };
	static final String PRICE_TIME = "2015-01-01 00:00:00";

	public final Map<String, Account> accounts = new LinkedHashMap<>();
	/** 发过的每个 secret_code -> openId（旧的也留着，用来答 101） */
	final Map<String, String> secrets = new HashMap<>();
	/** 手机号 -> 最近一条短信验证码；手机号 -> 校验通过后发的 ccd */
	public final Map<String, String> smsCodes = new HashMap<>();
	final Map<String, String> ccds = new HashMap<>();
	/** 上传 token -> 持有者 openId（注册前为预分配的 prefix） */
	final Map<String, String> uploadTokens = new HashMap<>();
	final Set<String> prefixes = new LinkedHashSet<>();
	/** 七牛替身存的文件 key -> 内容 */
	public final Map<String, byte[]> files = new ConcurrentHashMap<>();
	/** 微信 access_token -> 微信 openid */
	final Map<String, String> wxTokens = new HashMap<>();
	public final List<StayVoice> stayVoices = new ArrayList<>();
	public final List<Call> calls = new ArrayList<>();
	public final List<SysMessage> sysMessages = new ArrayList<>();
	public final List<Map<String, Object>> reports = new ArrayList<>(), feedbacks = new ArrayList<>(),
			crashLogs = new ArrayList<>(), orders = new ArrayList<>(), exchanges = new ArrayList<>();
	public Version version;
	public String splashPic;
	private int nextId = 1;
	private final SecureRandom random = new SecureRandom();

	/** 出错时中断路由，把 body 作为应答 */
	static final class Halt extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final Map<String, Object> body;

		Halt(int code, String msg) {
			super(msg, null, false, false);
			body = sc(code, msg);
		}
	}

	static Map<String, Object> sc(int code, String msg, Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("status_code", code);
		m.put("msg", msg);
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < kv.length; i += 2) {
			m.put((String) kv[i], kv[i + 1]);
		}
		return m;
	}

	int nextId() {
		return nextId++;
	}

	String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b) {
			sb.append(String.format("%02x", x));
		}
		return sb.toString();
	}

	String newOpenId() {
		String id;
		do {
			id = hex(8);
		} while (accounts.containsKey(id) || prefixes.contains(id));
		return id;
	}

	// ---- accounts ----

	/** 建账号（注册、第三方首次登录；测试也可直接用来准备别的用户） */
	public synchronized Account addAccount(String openId, String phone, String password, String name, int sex) {
		Account a = new Account();
		a.id = nextId();
		a.openId = openId != null ? openId : newOpenId();
		a.phone = phone == null ? "" : phone;
		a.password = password == null ? "" : password;
		a.name = name == null ? "" : name;
		a.sex = sex;
		a.gold = START_GOLD;
		a.sid = "voip" + a.openId;
		a.sidToken = hex(16);
		a.subId = "sub" + a.openId;
		a.subToken = hex(16);
		a.lastLogin = System.currentTimeMillis();
		accounts.put(a.openId, a);
		return a;
	}

	public synchronized Account account(String openId) {
		return openId == null ? null : accounts.get(openId);
	}

	public synchronized Account accountByPhone(String phone) {
		for (Account a : accounts.values()) {
			if (!a.phone.isEmpty() && a.phone.equals(phone)) {
				return a;
			}
		}
		return null;
	}

	Account accountBy(String thirdKey) {
		for (Account a : accounts.values()) {
			if (thirdKey.equals(a.thirdKey)) {
				return a;
			}
		}
		return null;
	}

	Account accountBySid(String sid) {
		for (Account a : accounts.values()) {
			if (a.sid.equals(sid)) {
				return a;
			}
		}
		return null;
	}

	/** 新登录：换一个 secret_code，旧的此后答 101（测试可用来让准备好的账号登录） */
	public synchronized String login(Account a) {
		a.secret = hex(16);
		secrets.put(a.secret, a.openId);
		a.lastLogin = System.currentTimeMillis();
		return a.secret;
	}

	/** 校验 open_id + secret_code：当前的通过，同账号旧的 101，其他 100 */
	Account auth(String openId, String secret) {
		Account a = accounts.get(openId);
		if (a != null && secret.equals(a.secret)) {
			return a;
		}
		if (a != null && a.openId.equals(secrets.get(secret))) {
			throw new Halt(101, "账号已在其他设备登录，请重新登录");
		}
		throw new Halt(100, "请重新登录");
	}

	// ---- online state (UDP heartbeat) ----

	/** 收到 openId 的心跳；不是已知账号时返回 false */
	public synchronized boolean heartbeat(String openId) {
		Account a = accounts.get(openId);
		if (a == null) {
			return false;
		}
		a.lastBeat = System.currentTimeMillis();
		return true;
	}

	public synchronized boolean isOnline(Account a) {
		return a.lastBeat > 0 && System.currentTimeMillis() - a.lastBeat < ONLINE_MS;
	}

	/** 当前本地小时落在 [start, end) 内（start > end 时跨过零点）；25 为关闭 */
	static boolean inDnd(Account a) {
		int s = a.dndStart, e = a.dndEnd;
		if (s == DND_OFF || e == DND_OFF || s == e) {
			return false;
		}
		int h = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		return s < e ? h >= s && h < e : h >= s || h < e;
	}

	// ---- records ----

	void addCash(Account a, int action, int num, String description) {
		a.cash.add(entry(action, num, description));
	}

	void addCharm(Account a, int delta, String description) {
		a.charm += delta;
		a.charms.add(entry(delta < 0 ? 1 : 0, Math.abs(delta), description));
	}

	private Entry entry(int action, int num, String description) {
		Entry e = new Entry();
		e.id = nextId();
		e.action = action;
		e.num = num;
		e.description = description;
		e.time = System.currentTimeMillis();
		return e;
	}

	/** 系统消息（listSystemMessages 列出的） */
	public synchronized SysMessage addSystemMessage(String title, String content) {
		SysMessage m = new SysMessage();
		m.id = nextId();
		m.title = title;
		m.content = content;
		m.time = System.currentTimeMillis();
		sysMessages.add(m);
		return m;
	}

	/** 发布新版本：checkUpdate 对低于 number 的客户端答 0，安装包以 src 为 key 提供下载 */
	public synchronized Version setVersion(String number, String title, String description, boolean force,
			String src, byte[] apk) {
		Version v = new Version();
		v.id = nextId();
		v.number = number;
		v.title = title;
		v.description = description;
		v.force = force ? 1 : 0;
		v.src = src;
		v.time = System.currentTimeMillis();
		version = v;
		if (apk != null) {
			files.put(src, apk);
		}
		return v;
	}

	/** 闪屏图：pic_src 为 key，内容以该 key 提供下载 */
	public synchronized void setSplashPic(String key, byte[] data) {
		splashPic = key;
		if (data != null) {
			files.put(key, data);
		}
	}

	/** 按段比较版本号，如 1.10 > 1.9 */
	static int compareVersion(String a, String b) {
		String[] x = a.split("\\D+"), y = b.split("\\D+");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			long p = i < x.length && !x[i].isEmpty() ? Long.parseLong(x[i]) : 0;
			long q = i < y.length && !y[i].isEmpty() ? Long.parseLong(y[i]) : 0;
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	// ---- JSON shapes ----

	static String time(long ms) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(ms));
	}

	static int age(String birthday) {
		try {
			Calendar b = Calendar.getInstance();
			b.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(birthday));
			Calendar now = Calendar.getInstance();
			int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
			if (now.get(Calendar.MONTH) < b.get(Calendar.MONTH) || now.get(Calendar.MONTH) == b.get(Calendar.MONTH)
					&& now.get(Calendar.DAY_OF_MONTH) < b.get(Calendar.DAY_OF_MONTH)) {
				age--;
			}
			return Math.max(age, 0);
		} catch (ParseException e) {
			return 0;
		}
	}

	static String abilityName(int typeId) {
		for (Object[] t : ABILITIES) {
			if ((Integer) t[0] == typeId) {
				return (String) t[1];
			}
		}
		return null;
	}

	int fans(Account a) {
		int n = 0;
		for (Account o : accounts.values()) {
			if (o.follows.contains(a.openId)) {
				n++;
			}
		}
		return n;
	}

	/** 已结算通话的总时长（主叫和被叫都算） */
	int talkTime(Account a) {
		int n = 0;
		for (Call c : calls) {
			if (c.ended && (a.openId.equals(c.caller) || a.openId.equals(c.callee))) {
				n += c.talkTime;
			}
		}
		return n;
	}

	/** User.parseJson 读的用户对象；本人另带 VoIP 凭据、金币和积分 */
	Map<String, Object> user(Account u, Account viewer) {
		List<Object> abilities = new ArrayList<>();
		for (Map.Entry<Integer, Integer> e : u.abilities.entrySet()) {
			abilities.add(obj("typeId", e.getKey(), "typeName", abilityName(e.getKey()), "typePrice", e.getValue()));
		}
		Map<String, Object> m = obj("uOpenId", u.openId, "userId", u.id, "uName", u.name, "uSex", u.sex,
				"uPicUrl", u.picUrl, "uCityName", u.city, "age", age(u.birthday), "uLastLoginTime", time(u.lastLogin),
				"uTalkPrice", u.talkPrice, "uTalkTime", talkTime(u), "uForceNum", String.valueOf(u.follows.size()),
				"uFansNum", String.valueOf(fans(u)), "uRecord", String.valueOf(u.charm), "uFlag", "0",
				"uDescription", u.description, "uBirthday", u.birthday, "uVoiceIntroduceSrc", u.voiceSrc,
				"sid", u.sid, "isOnline", isOnline(u) ? 0 : 1, "superAbilitys", abilities);
		if (u == viewer) {
			m.put("sidToken", u.sidToken);
			m.put("subId", u.subId);
			m.put("subToken", u.subToken);
			m.put("lastLoginIp", u.lastLoginIp);
			m.put("money", u.gold);
			m.put("point", u.credit);
		} else if (viewer != null) {
			m.put("isOtherBlack", u.blacks.contains(viewer.openId) ? 1 : 0);
		}
		return m;
	}

	/** 关注、粉丝列表的一项 */
	Map<String, Object> attention(Account u) {
		return obj("uOpenId", u.openId, "uName", u.name, "uPicUrl", u.picUrl, "age", age(u.birthday),
				"uCityName", u.city, "uDescription", u.description, "uSex", u.sex,
				"uLastLoginTime", time(u.lastLogin));
	}

	/** 头像 key 按时间从新到旧 */
	static List<String> photoKeys(Account a) {
		List<Map.Entry<String, Long>> l = new ArrayList<>(a.photos.entrySet());
		l.sort((x, y) -> Long.compare(y.getValue(), x.getValue()));
		List<String> keys = new ArrayList<>();
		for (Map.Entry<String, Long> e : l) {
			keys.add(e.getKey());
		}
		return keys;
	}

	static <T> List<T> page(List<T> l, int pageSize, int pageCount) {
		if (pageSize <= 0) {
			return l;
		}
		int from = Math.max(pageCount - 1, 0) * pageSize;
		if (from >= l.size()) {
			return Collections.emptyList();
		}
		return l.subList(from, Math.min(from + pageSize, l.size()));
	}
}
