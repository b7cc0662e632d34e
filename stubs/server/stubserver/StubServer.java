// Replaces the app's backend (every API host named in cn.norbelix.protocol: api.voiceapp, app.backend,
// app.service, api.callapp, app.chatapp, app.voiceapp, app.splashhost .example), its file hosts (Qiniu upload
// and the CDN/app hosts that serve GET /KEY), the SMS gateway behind the cn.smssdk stand-in, WeChat's
// /sns/oauth2/access_token and /sns/userinfo, and the UDP heartbeat server on port 12306.
// JDK only (com.sun.net.httpserver). Routes by path alone, whatever the host (proxy-form request lines too);
// params come from the query string and from a form-urlencoded body. State lives in State.
// Start: new StubServer().start() returns the base URL for -Dnorbelix.server; main() does the same and
// keeps running. The UDP port is the system property norbelix.heartbeat.port (default 12306) or the
// constructor's argument; stubs/server/hosts maps the heartbeat hosts to 127.0.0.1.
package stubserver;

import static stubserver.State.obj;
import static stubserver.State.sc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubserver.State.Account;
import stubserver.State.Call;
import stubserver.State.Entry;
import stubserver.State.Halt;
import stubserver.State.StayVoice;
import stubserver.State.SysMessage;
import stubserver.State.Version;

public final class StubServer {

	public final State state = new State();
	private final int udpPortWanted;
	private final Map<String, Route> routes = new HashMap<>();
	private HttpServer http;
	private DatagramSocket udp;
	/** 收到并回声的语音包个数 */
	public volatile int voicePackets;
	private ExecutorService pool;
	private String baseUrl;

	interface Route {
		Object handle(Req r) throws Exception;
	}

	/** 非 JSON 的应答 */
	static final class Raw {
		final int code;
		final String type;
		final byte[] body;

		Raw(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}
	}

	/** 一次请求：路径、参数（查询串 + 表单体）、原始请求体 */
	final class Req {
		final Map<String, String> p;
		final byte[] body;
		final String ip;

		Req(Map<String, String> p, byte[] body, String ip) {
			this.p = p;
			this.body = body;
			this.ip = ip;
		}

		boolean has(String k) {
			return p.containsKey(k);
		}

		String s(String k) {
			String v = p.get(k);
			return v == null ? "" : v;
		}

		int i(String k) {
			try {
				return Integer.parseInt(s(k).trim());
			} catch (NumberFormatException e) {
				throw new Halt(2, "参数错误：" + k);
			}
		}

		int i(String k, int def) {
			return s(k).trim().isEmpty() ? def : i(k);
		}

		/** open_id + secret_code 对应的账号，否则 100/101 */
		Account me() {
			return state.auth(s("open_id"), s("secret_code"));
		}

		Account target(String k) {
			Account a = state.accounts.get(s(k));
			if (a == null) {
				throw new Halt(2, "用户不存在");
			}
			return a;
		}
	}

	public StubServer() {
		this(Integer.getInteger("norbelix.heartbeat.port", 12306));
	}

	/** @param udpPort 心跳端口；0 为任意空闲端口，-1 为不开 */
	public StubServer(int udpPort) {
		udpPortWanted = udpPort;
		routes();
	}

	/** 在 127.0.0.1 的空闲端口启动，返回 http://127.0.0.1:PORT */
	public String start() throws IOException {
		return start(0);
	}

	public synchronized String start(int httpPort) throws IOException {
		pool = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stubserver");
			t.setDaemon(true);
			return t;
		});
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
		baseUrl = "http://127.0.0.1:" + http.getAddress().getPort();
		if (udpPortWanted >= 0) {
			try {
				udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", udpPortWanted));
				pool.execute(this::heartbeatLoop);
			} catch (SocketException e) {
				// 端口被别的实例占着时只少了心跳，测试可用 state.heartbeat(openId)
				System.err.println("stubserver: heartbeat port " + udpPortWanted + " unavailable: " + e);
				udp = null;
			}
		}
		return baseUrl;
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			http = null;
		}
		if (udp != null) {
			udp.close();
			udp = null;
		}
		if (pool != null) {
			pool.shutdownNow();
			pool = null;
		}
	}

	public String baseUrl() {
		return baseUrl;
	}

	/** 心跳实际绑定的端口，没开时为 -1 */
	public int udpPort() {
		DatagramSocket s = udp;
		return s == null ? -1 : s.getLocalPort();
	}

	/** 该手机号收到的最近一条验证码，没有时为 null */
	public String inbox(String phone) {
		synchronized (state) {
			return state.smsCodes.get(phone);
		}
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("norbelix.port", 0);
		StubServer server = new StubServer();
		System.out.println(server.start(port));
		Thread.currentThread().join();
	}

	// ---- UDP heartbeat: the client sends its open_id as a bare UTF-8 datagram (MinaClient, no codec) ----

	private void heartbeatLoop() {
		DatagramSocket s = udp;
		byte[] buf = new byte[2048];
		while (s != null && !s.isClosed()) {
			DatagramPacket in = new DatagramPacket(buf, buf.length);
			try {
				s.receive(in);
				String openId = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8).trim();
				if (state.heartbeat(openId)) {
					s.send(new DatagramPacket(new byte[] { '2' }, 1, in.getSocketAddress()));
				} else if (in.getLength() == 110 || in.getLength() == 320) {
					// 语音包（TalkActivity 的录音，Speex 110 字节或 PCM 320 字节）：没有对方，原样发回本人
					voicePackets++;
					s.send(new DatagramPacket(in.getData(), in.getLength(), in.getSocketAddress()));
				}
			} catch (IOException e) {
				if (s.isClosed()) {
					break;
				}
			}
		}
	}

	// ---- HTTP plumbing ----

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			Map<String, String> p = new HashMap<>();
			parse(ex.getRequestURI().getRawQuery(), p);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type == null || type.startsWith("application/x-www-form-urlencoded")) {
				parse(new String(body, StandardCharsets.UTF_8), p);
			}
			Route route = routes.get(path);
			Object out;
			if (route == null) {
				out = serveFile(path);
			} else {
				Req req = new Req(p, body, ex.getRemoteAddress().getAddress().getHostAddress());
				synchronized (state) {
					try {
						out = route.handle(req);
					} catch (Halt h) {
						out = h.body;
					}
				}
			}
			if (out instanceof Raw) {
				Raw raw = (Raw) out;
				send(ex, raw.code, raw.type, raw.body);
			} else {
				send(ex, 200, "application/json; charset=utf-8", json(out).getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	private static void parse(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** GET /KEY：七牛替身存下的文件（缩略图参数在查询串里，不影响） */
	private Raw serveFile(String path) {
		String key = path.startsWith("/") ? path.substring(1) : path;
		byte[] data = key.isEmpty() ? null : state.files.get(key);
		if (data == null) {
			return new Raw(404, "text/plain", new byte[0]);
		}
		String k = key.toLowerCase();
		String type = k.endsWith(".jpg") || k.endsWith(".jpeg") ? "image/jpeg" : k.endsWith(".png") ? "image/png"
				: k.endsWith(".3gp") ? "audio/3gpp" : k.endsWith(".apk") ? "application/vnd.android.package-archive"
						: "application/octet-stream";
		return new Raw(200, type, data);
	}

	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		json(sb, o);
		return sb.toString();
	}

	private static void json(StringBuilder sb, Object o) {
		if (o == null) {
			sb.append("null");
		} else if (o instanceof Map) {
			sb.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				json(sb, String.valueOf(e.getKey()));
				sb.append(':');
				json(sb, e.getValue());
			}
			sb.append('}');
		} else if (o instanceof Collection) {
			sb.append('[');
			boolean first = true;
			for (Object v : (Collection<?>) o) {
				if (!first) {
					sb.append(',');
				}
				first = false;
				json(sb, v);
			}
			sb.append(']');
		} else if (o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else {
			String s = o.toString();
			sb.append('"');
			for (int i = 0; i < s.length(); i++) {
				char c = s.charAt(i);
				switch (c) {
				case '"':
					sb.append("\\\"");
					break;
				case '\\':
					sb.append("\\\\");
					break;
				case '\n':
					sb.append("\\n");
					break;
				case '\r':
					sb.append("\\r");
					break;
				case '\t':
					sb.append("\\t");
					break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
				}
			}
			sb.append('"');
		}
	}

	// ---- helpers used by the routes ----

	private static Map<String, Object> ok() {
		return sc(0, "ok");
	}

	private static String enc(String s) {
		return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
	}

	/** 登录、注册、重设密码成功后的应答：新的 secret_code 和本人资料 */
	private Map<String, Object> loggedIn(Account a, Req r) {
		a.imei = r.s("imei");
		a.clientId = r.s("clientId");
		a.lastLoginIp = r.ip;
		String secret = state.login(a);
		return sc(0, "ok", "open_id", a.openId, "secret_code", secret, "user", state.user(a, a));
	}

	private Account checkCode(String phone, String code) {
		String sent = state.smsCodes.get(phone);
		if (sent == null || !sent.equals(code)) {
			throw new Halt(2, "验证码错误");
		}
		return state.accountByPhone(phone);
	}

	/** 两人都没拉黑对方、且不是自己 */
	private static boolean visible(Account me, Account u) {
		return u != me && !me.blacks.contains(u.openId) && !u.blacks.contains(me.openId);
	}

	private List<Object> users(List<Account> l, Account me) {
		List<Object> out = new ArrayList<>();
		for (Account u : l) {
			out.add(state.user(u, me));
		}
		return out;
	}

	private List<Account> others(Account me, Comparator<Account> order) {
		List<Account> l = new ArrayList<>();
		for (Account u : state.accounts.values()) {
			if (visible(me, u)) {
				l.add(u);
			}
		}
		l.sort(order);
		return l;
	}

	private static final Comparator<Account> BY_LOGIN = (a, b) -> a.lastLogin != b.lastLogin
			? Long.compare(b.lastLogin, a.lastLogin) : Integer.compare(b.id, a.id);
	private static final int TOP = 50;

	/** 主叫 -> 被叫尚未结束的最近一次呼叫 */
	private Call openCall(Account caller, Account callee) {
		for (int i = state.calls.size() - 1; i >= 0; i--) {
			Call c = state.calls.get(i);
			if (!c.ended && c.caller.equals(caller.openId) && c.callee.equals(callee.openId)) {
				return c;
			}
		}
		return null;
	}

	/** 挂断：结束呼叫、记下时长，被叫按分钟加魅力值（只结算一次） */
	private void settle(Call c, int talkTime) {
		if (c == null || c.ended) {
			return;
		}
		c.ended = true;
		c.talkTime = talkTime;
		Account callee = state.accounts.get(c.callee);
		if (talkTime > 0) {
			state.addCharm(callee, talkTime, "接听通话" + talkTime + "分钟");
		}
	}

	private StayVoice myStayVoice(Account me, Req r) {
		int id = r.i("voiceId");
		for (StayVoice v : state.stayVoices) {
			if (v.id == id && v.to.equals(me.openId)) {
				return v;
			}
		}
		throw new Halt(2, "留言不存在");
	}

	private static List<Object> entries(List<Entry> l, Req r, boolean charm) {
		List<Entry> rev = new ArrayList<>(l);
		Collections.reverse(rev);
		List<Object> out = new ArrayList<>();
		for (Entry e : State.page(rev, r.i("pageSize", 10), r.i("pageCount", 1))) {
			out.add(charm
					? obj("id", e.id, "action", e.action, "charmNum", e.num, "description", e.description, "createTime",
							State.time(e.time))
					: obj("id", e.id, "action", e.action, "num", e.num, "description", e.description, "time", e.time));
		}
		return out;
	}

	private Map<String, Object> versionReply(Req r, String clientVersion, boolean camel) {
		Version v = state.version;
		if (v == null || State.compareVersion(v.number, clientVersion) <= 0) {
			return sc(1, "已是最新版本");
		}
		if (camel) {
			return sc(0, "有新版本", "result", obj("versionDescription", enc(v.description), "versionTitle", v.title,
					"versionNum", v.number, "versionSrc", v.src, "versionId", v.id, "isForceUpdate", v.force,
					"versionLastModifyTime", State.time(v.time)));
		}
		return sc(0, "有新版本", "result", obj("version_description", enc(v.description), "version_title", v.title,
				"version_number", v.number, "version_src", v.src, "is_force_update", v.force));
	}

	// ---- the routing table ----

	private void route(String path, Route r) {
		routes.put(path, r);
	}

	private void routes() {
		// SMS gateway behind the cn.smssdk stand-in
		route("/sms/send", r -> {
			if (r.s("phone").isEmpty()) {
				return sc(2, "手机号为空");
			}
			state.smsCodes.put(r.s("phone"), String.valueOf(1000 + (int) (Math.random() * 9000)));
			return ok();
		});
		route("/sms/inbox", r -> {
			String code = state.smsCodes.get(r.s("phone"));
			return code == null ? new Raw(404, "text/plain", new byte[0])
					: new Raw(200, "text/plain; charset=utf-8", code.getBytes(StandardCharsets.UTF_8));
		});

		// WeChat OAuth
		route("/sns/oauth2/access_token", r -> {
			// WeChat's access_token endpoint also requires appid, secret and grant_type, but only
			// code is read here. The openid is a name-based UUID of the code, so every call with
			// the same code gives the same openid. The stored token never expires, although the
			// reply says expires_in 7200, and WeChat's tokens expire after that time.
			if (r.s("code").isEmpty()) {
				return obj("errcode", 40029, "errmsg", "invalid code");
			}
			String openid = "o" + UUID.nameUUIDFromBytes(r.s("code").getBytes(StandardCharsets.UTF_8)).toString()
					.replace("-", "");
			String token = state.hex(16);
			state.wxTokens.put(token, openid);
			return obj("access_token", token, "expires_in", 7200, "refresh_token", state.hex(16), "openid", openid,
					"scope", "snsapi_userinfo");
		});
		route("/sns/userinfo", r -> {
			// Unlike WeChat's userinfo, which returns the authorised user's own profile, every
			// valid token here gets the same fixed sex, province, city and country and an empty
			// headimgurl. Only the nickname changes, taking the last four characters of the
			// openid.
			String openid = state.wxTokens.get(r.s("access_token"));
			if (openid == null || !openid.equals(r.s("openid"))) {
				return obj("errcode", 40001, "errmsg", "invalid credential, access_token is invalid or not latest");
			}
			return obj("openid", openid, "nickname", "微信用户" + openid.substring(openid.length() - 4), "sex", 1,
					"province", "广东", "city", "深圳", "country", "中国", "headimgurl", "", "privilege",
					new ArrayList<>());
		});

		// accounts
		route("/user/checkAuthCode", r -> {
			String phone = r.s("phone");
			if (checkCode(phone, r.s("code")) != null) {
				return sc(3, "该手机号已注册");
			}
			String ccd = state.hex(8);
			state.ccds.put(phone, ccd);
			return sc(0, "ok", "ccd", ccd);
		});
		route("/user/registerUser", r -> {
			String phone = r.s("uMobilePhone");
			Account old = checkCode(phone, r.s("code"));
			if (!r.s("ccd").equals(state.ccds.get(phone))) {
				return sc(2, "验证已失效，请重新获取验证码");
			}
			if (old != null) {
				return sc(3, "该手机号已注册");
			}
			if (!state.prefixes.remove(r.s("prefix"))) {
				return sc(4, "注册信息无效，请重试");
			}
			state.ccds.remove(phone);
			Account a = state.addAccount(r.s("prefix"), phone, r.s("password"), r.s("uName"), r.i("sex", 0));
			a.birthday = r.s("uBirthday");
			a.city = r.s("city");
			if (!r.s("headerPath").isEmpty()) {
				a.picUrl = r.s("headerPath");
				a.photos.put(a.picUrl, System.currentTimeMillis());
			}
			return loggedIn(a, r);
		});
		route("/user/login", r -> {
			int type = r.i("loginType");
			String account = r.s("account");
			Account a;
			if (type == 4) {
				a = state.accountByPhone(account);
				if (a == null) {
					return sc(3, "unregistered");
				}
				if (!a.password.equals(r.s("password"))) {
					return sc(-1, "手机号或密码错误");
				}
			} else {
				if (account.isEmpty() || r.s("token").isEmpty()) {
					return sc(2, "授权失败");
				}
				String key = type + ":" + account;
				a = state.accountBy(key);
				if (a == null) {
					a = state.addAccount(null, "", "", r.s("uName"), r.i("uSex", 0));
					a.thirdKey = key;
					a.picUrl = r.s("uPicUrl");
					a.city = r.s("uCity");
				}
			}
			return loggedIn(a, r);
		});
		route("/user/setNewPassword", r -> {
			Account a = checkCode(r.s("phone"), r.s("code"));
			if (a == null) {
				return sc(3, "该手机号未注册");
			}
			a.password = r.s("newPassword");
			return loggedIn(a, r);
		});
		route("/user/loginOut", r -> {
			Account me = r.me();
			state.secrets.remove(me.secret); // 退出后旧的 secret_code 答 100，不是 101
			me.secret = null;
			return ok();
		});

		// profile
		route("/user/showUserInfo", r -> {
			Account me = r.me();
			Account u = r.has("a_open_id") ? r.target("a_open_id") : me;
			Map<String, Object> m = state.user(u, me);
			List<Object> headers = new ArrayList<>();
			for (String key : State.photoKeys(u)) {
				headers.add(obj("url", key));
			}
			m.put("headerUrls", headers);
			m.put("isBlack", me.blacks.contains(u.openId) ? 1 : 0);
			m.put("isOtherBlack", u.blacks.contains(me.openId) ? 1 : 0);
			return sc(0, "ok", "result", m);
		});
		route("/user/updateUserInfo", r -> {
			Account me = r.me();
			String v = r.s("value");
			switch (r.s("key")) {
			case "u_name":
				me.name = v;
				break;
			case "u_description":
				me.description = v;
				break;
			case "u_birthday":
				me.birthday = v;
				break;
			case "u_pic_url":
				// 设为默认的头像排到最前
				me.picUrl = v;
				me.photos.put(v, System.currentTimeMillis());
				break;
			case "city_id":
				String name = null;
				for (Object[] c : State.CITIES) {
					if (String.valueOf(c[0]).equals(v)) {
						name = (String) c[1];
					}
				}
				if (name == null) {
					return sc(2, "城市不存在");
				}
				me.city = name;
				break;
			default:
				return sc(2, "不支持的资料项");
			}
			return ok();
		});
		route("/user/updateUsex", r -> {
			Account me = r.me();
			if (me.sexChanged) {
				return sc(1, "性别只能修改一次");
			}
			me.sex = r.i("newSex");
			me.sexChanged = true;
			return ok();
		});
		route("/user/setBaseCallPrice", r -> {
			r.me().talkPrice = r.i("price");
			return ok();
		});
		route("/user/setUserUdndId", r -> {
			Account me = r.me();
			me.dndStart = r.i("startTime");
			me.dndEnd = r.i("endTime");
			return ok();
		});
		route("/user/getUserUdndId", r -> {
			Account me = r.me();
			return sc(0, "ok", "startTime", me.dndStart, "endTime", me.dndEnd);
		});

		// uploads and files (Qiniu stand-in)
		route("/qiniu/getUploadTokenAndOpenid", r -> {
			String prefix = state.newOpenId();
			state.prefixes.add(prefix);
			String token = state.hex(16);
			state.uploadTokens.put(token, prefix);
			return sc(0, "ok", "token", token, "prefix", prefix);
		});
		route("/qiniu/getUploadToken", r -> {
			Account me = r.me();
			String token = state.hex(16);
			state.uploadTokens.put(token, me.openId);
			return sc(0, "ok", "token", token);
		});
		route("/qiniu/upload", r -> {
			// The token is only looked up in uploadTokens, so it carries no signed scope or
			// deadline as Qiniu's upload tokens do, and a token issued once is accepted for any
			// key with no time limit. The raw request body is stored as the file, while Qiniu
			// takes only the file part of a multipart form. A multipart body is also not parsed by
			// handle, so key and token must come from the query string or a form-urlencoded body.
			// The reply carries only key, with no hash field as Qiniu's does.
			if (!state.uploadTokens.containsKey(r.s("token"))) {
				return new Raw(401, "application/json", json(obj("error", "bad token")).getBytes(StandardCharsets.UTF_8));
			}
			if (r.s("key").isEmpty()) {
				return new Raw(400, "application/json", json(obj("error", "no key")).getBytes(StandardCharsets.UTF_8));
			}
			state.files.put(r.s("key"), r.body);
			return new Raw(200, "application/json", json(obj("key", r.s("key"))).getBytes(StandardCharsets.UTF_8));
		});
		route("/qiniu/uploadNewHeader", r -> {
			Account me = r.me();
			me.picUrl = r.s("path");
			me.photos.put(me.picUrl, System.currentTimeMillis());
			return ok();
		});
		route("/qiniu/getUserHeaders", r -> {
			Account me = r.me();
			List<Object> thumb = new ArrayList<>();
			for (String key : State.photoKeys(me)) {
				thumb.add(obj("loadTime", String.valueOf(me.photos.get(key)), "url", key));
			}
			return sc(0, "ok", "thumb", thumb);
		});
		route("/qiniu/delUserHeader", r -> {
			Account me = r.me();
			String key = r.s("picUrl");
			if (me.photos.remove(key) == null) {
				return sc(2, "头像不存在");
			}
			state.files.remove(key);
			if (me.picUrl.equals(key)) {
				List<String> left = State.photoKeys(me);
				me.picUrl = left.isEmpty() ? "" : left.get(0);
			}
			return ok();
		});
		route("/qiniu/uploadVoiceSignature", r -> {
			r.me().voiceSrc = r.s("voiceUrl");
			return ok();
		});
		route("/user/deleteVoiceIntroduce", r -> {
			Account me = r.me();
			if (me.voiceSrc.isEmpty() || !me.voiceSrc.equals(r.s("voiceUrl"))) {
				return sc(2, "语音介绍不存在");
			}
			state.files.remove(me.voiceSrc);
			me.voiceSrc = "";
			return ok();
		});

		// relationships
		route("/userRelationship/addForce", r -> {
			Account me = r.me(), t = r.target("a_open_id");
			if (t == me) {
				return sc(2, "不能关注自己");
			}
			if (me.follows.add(t.openId)) {
				state.addCharm(t, 1, "新增粉丝：" + me.name);
			}
			return ok();
		});
		route("/userRelationship/cancelForce", r -> {
			Account me = r.me(), t = r.target("a_open_id");
			if (me.follows.remove(t.openId)) {
				state.addCharm(t, -1, "失去粉丝：" + me.name);
			}
			return ok();
		});
		route("/userRelationship/removeFansFromFanslist", r -> {
			Account me = r.me(), t = r.target("a_open_id");
			if (t.follows.remove(me.openId)) {
				state.addCharm(me, -1, "移除粉丝：" + t.name);
			}
			return ok();
		});
		route("/userRelationship/checkUserForce", r -> {
			Account me = r.me(), t = r.target("a_open_id");
			if (!me.follows.contains(t.openId)) {
				return sc(0, "未关注");
			}
			return t.follows.contains(me.openId) ? sc(2, "互相关注") : sc(1, "已关注");
		});
		route("/userRelationship/addUserToBlacklist", r -> {
			Account me = r.me(), t = r.target("a_open_id");
			if (t == me) {
				return sc(2, "不能拉黑自己");
			}
			me.blacks.add(t.openId);
			return ok();
		});
		route("/userRelationship/removeBlacklist", r -> {
			Account me = r.me(), t = r.target("a_open_id");
			me.blacks.remove(t.openId);
			return ok();
		});
		route("/userRelationship/getAllBlackListName", r -> {
			Account me = r.me();
			List<Object> l = new ArrayList<>();
			for (String id : me.blacks) {
				Account u = state.accounts.get(id);
				l.add(0, obj("uName", u.name, "uOpenId", u.openId, "uPicUrl", u.picUrl, "uCityName", u.city, "uSex",
						u.sex, "age", State.age(u.birthday)));
			}
			return sc(0, "ok", "result", l);
		});
		route("/userRelationship/getAllForceName", r -> {
			Account me = r.me();
			List<String> ids = new ArrayList<>(me.follows);
			Collections.reverse(ids);
			List<Object> l = new ArrayList<>();
			for (String id : State.page(ids, r.i("pageSize", 10), r.i("pageCount", 1))) {
				Account u = state.accounts.get(id);
				Map<String, Object> m = state.attention(u);
				m.put("flag", u.follows.contains(me.openId) ? 1 : 0);
				l.add(m);
			}
			return sc(0, "ok", "result", l);
		});
		route("/userRelationship/getAllFansName", r -> {
			Account me = r.me();
			List<Account> fans = new ArrayList<>();
			for (Account u : state.accounts.values()) {
				if (u.follows.contains(me.openId)) {
					fans.add(0, u);
				}
			}
			List<Object> l = new ArrayList<>();
			for (Account u : State.page(fans, r.i("pageSize", 10), r.i("pageCount", 1))) {
				l.add(state.attention(u));
			}
			return sc(0, "ok", "result", l);
		});
		route("/reportList/addReportList", r -> {
			Account me = r.me(), t = r.target("aid");
			state.reports.add(obj("from", me.openId, "to", t.openId, "typeId", r.i("typeId"), "time",
					System.currentTimeMillis()));
			return ok();
		});

		// user lists
		route("/user/getIndexUsers", r -> {
			Account me = r.me();
			int sex = r.i("uSex", -1);
			String city = r.s("city");
			long cursor = 0;
			String start = r.s("startTime").trim();
			if (!start.isEmpty()) {
				try {
					cursor = new SimpleDateFormat(start.contains(" ") ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-ddHH:mm:ss")
							.parse(start).getTime();
				} catch (ParseException e) {
					return sc(2, "参数错误：startTime");
				}
			}
			List<Account> l = others(me, BY_LOGIN);
			// 先按性别、城市筛选，再分页（页的起点数的是符合条件的人）
			l.removeIf(u -> (sex >= 0 && u.sex != sex) || (!city.isEmpty() && !city.equals(u.city)));
			int pageSize = r.i("pageSize", 20), from = Math.max(r.i("pageCount", 1) - 1, 0) * pageSize;
			List<Account> page = new ArrayList<>();
			// 按最后登录从新到旧分页；带 startTime 时，页是最后登录早于它的前 pageSize 人
			for (int i = cursor == 0 ? from : 0; i < l.size() && page.size() < pageSize; i++) {
				Account u = l.get(i);
				if (cursor == 0 || u.lastLogin / 1000 * 1000 < cursor) {
					page.add(u);
				}
			}
			return sc(0, "ok", "result", users(page, me));
		});
		route("/user/getGlamourList", r -> {
			Account me = r.me();
			List<Account> l = others(me, (a, b) -> a.charm != b.charm ? b.charm - a.charm : BY_LOGIN.compare(a, b));
			return sc(0, "ok", "result", users(l.subList(0, Math.min(TOP, l.size())), me));
		});
		route("/user/getRicherList", r -> {
			Account me = r.me();
			List<Account> l = others(me, (a, b) -> a.spent != b.spent ? b.spent - a.spent : BY_LOGIN.compare(a, b));
			return sc(0, "ok", "result", users(l.subList(0, Math.min(TOP, l.size())), me));
		});
		route("/user/getRecommendList", r -> {
			Account me = r.me();
			List<Account> l = others(me, BY_LOGIN);
			l.removeIf(u -> !state.isOnline(u));
			return sc(0, "ok", "result", users(l.subList(0, Math.min(TOP, l.size())), me));
		});

		// super abilities
		route("/superAbilityPerson/getUserSuperAbilityTag", r -> {
			Account me = r.me();
			List<Object> l = new ArrayList<>();
			for (Object[] t : State.ABILITIES) {
				Integer price = me.abilities.get(t[0]);
				l.add(obj("typeId", t[0], "typeName", t[1], "typePrice", price == null ? 0 : price, "minPrice",
						State.ABILITY_MIN, "maxPrice", State.ABILITY_MAX, "isHave", price == null ? 1 : 0));
			}
			return sc(0, "ok", "result", l);
		});
		route("/superAbilityPerson/updateUserSuperAbility", r -> {
			Account me = r.me();
			String[] ids = r.s("idList").isEmpty() ? new String[0] : r.s("idList").split(",");
			String[] prices = r.s("priceList").isEmpty() ? new String[0] : r.s("priceList").split(",");
			if (ids.length != prices.length) {
				return sc(2, "参数错误");
			}
			Map<Integer, Integer> chosen = new LinkedHashMap<>();
			for (int i = 0; i < ids.length; i++) {
				try {
					int id = Integer.parseInt(ids[i].trim()), price = Integer.parseInt(prices[i].trim());
					if (State.abilityName(id) == null || price < 0 || price > State.ABILITY_MAX) {
						return sc(2, "必杀技或价格无效");
					}
					chosen.put(id, price);
				} catch (NumberFormatException e) {
					return sc(2, "参数错误");
				}
			}
			me.abilities.clear();
			me.abilities.putAll(chosen);
			return ok();
		});

		// voice messages left on a profile
		route("/qiniu/uploadStayVoice", r -> {
			Account me = r.me(), t = r.target("a_open_id");
			StayVoice v = new StayVoice();
			v.id = state.nextId();
			v.from = me.openId;
			v.to = t.openId;
			v.url = r.s("voiceUrl");
			v.seconds = r.i("voiceTime", 0);
			v.time = System.currentTimeMillis();
			state.stayVoices.add(v);
			return ok();
		});
		route("/stayVoiceList/listStayVoiceByAcceptId", r -> {
			Account me = r.me();
			List<Object> l = new ArrayList<>();
			for (StayVoice v : state.stayVoices) {
				if (v.to.equals(me.openId)) {
					Account u = state.accounts.get(v.from);
					l.add(0, obj("voiceId", v.id, "voiceUrl", v.url, "voiceSendDate", State.time(v.time), "voiceTime",
							(int) v.seconds, "voiceStatus", v.status, "uOpenId", u.openId, "uName", u.name, "uSex", u.sex,
							"uPicUrl", u.picUrl, "age", State.age(u.birthday)));
				}
			}
			return sc(0, "ok", "result", l);
		});
		route("/stayVoiceList/playStayVoice", r -> {
			myStayVoice(r.me(), r).status = 1;
			return ok();
		});
		route("/qiniu/deleteStayVoice", r -> {
			StayVoice v = myStayVoice(r.me(), r);
			state.stayVoices.remove(v);
			state.files.remove(v.url);
			return ok();
		});

		route("/systemMessage/listSystemMessages", r -> {
			r.me();
			List<Object> l = new ArrayList<>();
			for (SysMessage m : state.sysMessages) {
				l.add(0, obj("MessageId", m.id, "MessageTitle", m.title, "MessageContent", m.content,
						"MessageLastModifyTime", State.time(m.time)));
			}
			return sc(0, "ok", "result", l);
		});

		// wallet: gold, credits, charm, prices, sharing, payment
		route("/user/getUserGoldCoins", r -> sc(0, "ok", "result", obj("goldCoins", r.me().gold)));
		route("/user/getUserCredit", r -> sc(0, "ok", "creditRecord", r.me().credit));
		route("/credit/applyExchangeCreditToCash", r -> {
			Account me = r.me();
			int yuan = r.i("exchangeCashMark");
			if (yuan < 30) {
				return sc(2, "提现最小额度为30元");
			}
			if (yuan * 100 > me.credit) {
				return sc(3, "积分不足");
			}
			long now = System.currentTimeMillis();
			if (me.lastExchange > 0 && now - me.lastExchange < 7 * 24 * 3600 * 1000L) {
				return sc(-1, "7天内只能提现一次");
			}
			me.credit -= yuan * 100;
			me.lastExchange = now;
			state.addCash(me, -1, yuan * 100, "提现" + yuan + "元到支付宝" + r.s("alipayAccount"));
			state.exchanges.add(obj("openId", me.openId, "yuan", yuan, "alipayAccount", r.s("alipayAccount"), "time", now));
			return ok();
		});
		route("/credit/getCashList", r -> sc(0, "ok", "result", entries(r.me().cash, r, false)));
		route("/charm/getCharmValue", r -> sc(0, "ok", "value", r.me().charm));
		route("/charm/getCharmRecordList", r -> sc(0, "ok", "result", entries(r.me().charms, r, true)));
		route("/priceList/getAllPriceList", r -> {
			r.me();
			List<Object> l = new ArrayList<>();
			for (int i = 0; i < State.PRICES.length; i++) {
				int p = State.PRICES[i];
				l.add(obj("priceId", i + 1, "price_money", p, "priceRemark", p == 0 ? "免费" : p + "金币/分钟",
						"price_last_modify_time", State.PRICE_TIME));
			}
			return sc(0, "ok", "result", l);
		});
		route("/consumeRecord/checkUserShare", r -> {
			Account me = r.me();
			// 1 = 该方式已领过奖励
			return obj("status_code", 0, "msg", obj("WeChat", me.shares.contains(1) ? 1 : 0, "FriendZone",
					me.shares.contains(2) ? 1 : 0, "Weibo", me.shares.contains(3) ? 1 : 0, "QQZone",
					me.shares.contains(5) ? 1 : 0));
		});
		route("/consumeRecord/shareApp", r -> {
			Account me = r.me();
			int way = r.i("way");
			if (way != 1 && way != 2 && way != 3 && way != 5) {
				return sc(2, "未知的分享方式");
			}
			if (!me.shares.add(way)) {
				return sc(1, "已领取过该分享奖励");
			}
			me.gold += State.SHARE_GOLD;
			return sc(0, "获得" + State.SHARE_GOLD + "个奖励金币");
		});
		route("/alipay/alipayto", r -> {
			Account me = r.me();
			BigDecimal price;
			try {
				price = new BigDecimal(r.s("price").trim());
			} catch (NumberFormatException e) {
				return sc(2, "金额错误");
			}
			if (price.signum() <= 0) {
				return sc(2, "金额错误");
			}
			int gold = price.movePointRight(2).intValue();
			String tradeNo = new SimpleDateFormat("yyyyMMddHHmmss").format(new java.util.Date()) + state.nextId();
			// The order string has no partner, seller_id or sign, which Alipay's
			// mobile.securitypay.pay needs, so the real Alipay SDK cannot pay this order. gold is
			// the price in hundredths, for example 6.5 gives 650.
			String order = "out_trade_no=\"" + tradeNo + "\"&subject=\"金币充值\"&body=\"" + gold + "金币\"&total_fee=\""
					+ price.toPlainString() + "\"&service=\"mobile.securitypay.pay\"&payment_type=\"1\"&_input_charset=\"utf-8\"";
			// 没有付款确认的接口，订单不加金币
			state.orders.add(obj("openId", me.openId, "tradeNo", tradeNo, "price", price.toPlainString(), "gold", gold,
					"paid", false));
			return sc(0, "ok", "result", enc(order));
		});

		// calls and billing
		route("/record/launchCall", r -> {
			Account me = r.me(), t = r.target("be_call_open_id");
			if (State.inDnd(t)) {
				return sc(1, "对方处于免打扰时段");
			}
			if (!state.isOnline(t)) {
				return sc(2, "对方不在线");
			}
			int abilityId = r.i("beCallSuperId", 0);
			Integer abilityPrice = t.abilities.get(abilityId);
			int perMinute = t.talkPrice + (abilityPrice == null ? 0 : abilityPrice);
			if (me.gold < perMinute) {
				return sc(-1, "余额不足");
			}
			Call c = new Call();
			c.id = state.nextId();
			c.caller = me.openId;
			c.callee = t.openId;
			c.abilityId = abilityPrice == null ? 0 : abilityId;
			c.abilityPrice = abilityPrice == null ? 0 : abilityPrice;
			c.basePrice = t.talkPrice;
			c.start = System.currentTimeMillis();
			state.calls.add(c);
			return ok();
		});
		route("/record/checkAnswerCall", r -> {
			Account me = r.me();
			Account caller = state.accountBySid(r.s("voipAccount"));
			if (caller == null) {
				return sc(2, "呼叫方不存在");
			}
			Map<String, Object> m = sc(0, "ok", "result", state.user(caller, me));
			Call c = openCall(caller, me);
			if (c != null && c.abilityId != 0) {
				m.put("ability", obj("id", c.abilityId, "name", State.abilityName(c.abilityId), "price", c.abilityPrice));
			}
			return m;
		});
		route("/record/deductUserGoldCoins", r -> {
			Account me = r.me(), t = r.target("be_call_open_id");
			int amount = r.i("basePrice", 0) + r.i("superAbilityPrice", 0);
			if (me.gold < amount) {
				return sc(-2, "余额不足");
			}
			me.gold -= amount;
			me.spent += amount;
			Call c = openCall(me, t);
			if (c != null) {
				c.paid += amount;
			}
			return ok();
		});
		route("/record/addUserCredit", r -> {
			Account me = r.me(), caller = r.target("call_table_open_id");
			int amount = r.i("basePrice", 0) + r.i("superAbilityPrice", 0);
			me.credit += amount;
			state.addCash(me, 1, amount, "与" + caller.name + "通话");
			Call c = openCall(caller, me);
			if (c != null) {
				c.earned += amount;
			}
			return ok();
		});
		route("/record/hangingUp", r -> {
			Account me = r.me(), t = r.target("be_call_open_id");
			settle(openCall(me, t), r.i("talkTime", 0));
			return ok();
		});
		route("/record/hangingUpByAnswer", r -> {
			Account me = r.me(), caller = r.target("call_table_open_id");
			Call c = openCall(caller, me);
			settle(c, r.i("talkTime", 0));
			if (c == null) {
				// 主叫已先挂断结算过，取他们之间最近的一次
				for (Call x : state.calls) {
					if (x.caller.equals(caller.openId) && x.callee.equals(me.openId)) {
						c = x;
					}
				}
			}
			return c == null ? ok()
					: sc(0, "ok", "call_notice", "本次通话" + c.talkTime + "分钟，获得" + c.earned + "积分");
		});

		// versions, feedback, regions, splash, crash logs
		route("/update/checkUpdate", r -> {
			if (r.has("open_id") || r.has("secret_code")) {
				r.me();
			}
			return versionReply(r, r.s("version"), false);
		});
		route("/update/getVersionInfo", r -> {
			r.me();
			return versionReply(r, r.s("versionNum"), true);
		});
		route("/suguest/submitSuguest", r -> {
			Account me = r.me();
			state.feedbacks.add(obj("openId", me.openId, "suguestion", r.s("suguestion"), "time",
					System.currentTimeMillis()));
			return ok();
		});
		route("/province/listProvince", r -> {
			r.me();
			List<Object> l = new ArrayList<>();
			for (Object[] p : State.PROVINCES) {
				l.add(obj("province_id", p[0], "province_name", p[1]));
			}
			return sc(0, "ok", "result", l);
		});
		route("/city/listCity", r -> {
			r.me();
			int pid = r.i("provinceId");
			List<Object> l = new ArrayList<>();
			for (Object[] c : State.CITIES) {
				if ((Integer) c[2] == pid) {
					l.add(obj("city_id", c[0], "city_name", c[1], "province_id", c[2]));
				}
			}
			return sc(0, "ok", "result", l);
		});
		route("/initPic/getInitPic", r -> {
			if (r.has("open_id") || r.has("secret_code")) {
				r.me();
			}
			return state.splashPic == null ? sc(1, "暂无闪屏图") : sc(0, "ok", "result", obj("pic_src", state.splashPic));
		});
		route("/user/logResult", r -> {
			state.crashLogs.add(obj("imei", r.s("imei"), "phoneType", r.s("phoneType"), "versionNum", r.s("versionNum"),
					"errorLog", r.s("errorLog"), "time", System.currentTimeMillis()));
			return ok();
		});
	}
}
