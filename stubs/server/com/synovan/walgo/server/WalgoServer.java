package com.synovan.walgo.server;

// Stand-in for the Walgo wallet backend (production.host.url): registration, sync, on-demand items, punches,
// transfers, security questions, dynamic displays, images and a Catchoom-like image search, state in memory.
// What it serves comes from walgo-catalog.json beside this file.

import static com.synovan.walgo.server.Json.bool;
import static com.synovan.walgo.server.Json.list;
import static com.synovan.walgo.server.Json.map;
import static com.synovan.walgo.server.Json.num;
import static com.synovan.walgo.server.Json.obj;
import static com.synovan.walgo.server.Json.str;
import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WalgoServer {
	private static final String CATALOG = "walgo-catalog.json";
	private static final String CATALOG_DIR = "stubs/server/com/synovan/walgo/server/";
	private static final int CAPTCHA_AFTER = 3;
	private static final int MAX_ATTEMPTS = 5;
	private static final int MAX_CARD_AUTH = 3;
	private static final long DAY = 86400000L;
	private static final int QUEUED = 0, SENT = 1, WALLET = 2;
	private static final String[] TYPES = { "mc", "ic", "re", "no", "pi" };
	private static final Map<String, String> LISTS = Map.of("mc", "mock_card_list/mock_cards", "ic", "issued_card_list/issued_cards",
			"re", "reward_list/rewards", "no", "notification_list/notifications", "pi", "photo_item_list/photo_items",
			"secure", "secure_artifact_list/secure_artifacts");
	private static final String[][] CAPTCHA_COLOURS = { { "red", "E53935" }, { "green", "43A047" }, { "blue", "1E88E5" },
			{ "yellow", "FDD835" }, { "black", "212121" } };
	private static final Map<String, String> PAGES = Map.of("/faq", "Frequently asked questions", "/mobi/features", "Features",
			"/contact_us", "Contact us");
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'+00:00'").withZone(ZoneOffset.UTC);

	private final Map<String, Object> cat;
	private final HttpServer http;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<String, Account> accounts = new HashMap<String, Account>();
	private final Map<Long, String> captchas = new HashMap<Long, String>();
	private final SecureRandom random = new SecureRandom();
	private long nextId = 1001;

	private static final class Account {
		final String phone;
		String pwd, token, ddd, eulaAt, seed;
		int failures, resetFailures;
		boolean locked, resetCaptchaOk, external;
		final Map<String, String> demographic = new LinkedHashMap<String, String>();
		final Map<String, String> securityAnswers = new LinkedHashMap<String, String>();
		final List<Item> items = new ArrayList<Item>();
		final List<Map<String, Object>> alerts = new ArrayList<Map<String, Object>>();
		final List<Map<String, String>> cardRequests = new ArrayList<Map<String, String>>();

		Account(String phone) {
			this.phone = phone;
		}
	}

	/** A wallet entry: type is the wire code (mc, ic, re, no, pi); secure cards are ic until authorized. */
	private static final class Item {
		final long id;
		String type, name, account, category, notes;
		Map<String, Object> program;
		boolean secure, accepted, settled, redeliver, autoDiscard;
		long parent;
		int state = QUEUED, punches, authFails;
		Date expiry;
		byte[] front, back;
		final List<Date> transactions = new ArrayList<Date>();
		final Map<String, String> data = new LinkedHashMap<String, String>();

		Item(long id) {
			this.id = id;
		}
	}

	private record Reply(int code, String type, byte[] body, List<String> cookies) {
		Reply(int code, String type, byte[] body) {
			this(code, type, body, List.of());
		}
	}

	/** One request: form fields (query, url-encoded or multipart text; the first of a repeated key wins) and file parts. */
	private static final class Req {
		private static final Pattern PART_NAME = Pattern.compile("(?i)(?:^|[;\\s])name=\"([^\"]*)\"");
		final String path, base;
		final Map<String, String> p = new LinkedHashMap<String, String>();
		final Map<String, byte[]> files = new HashMap<String, byte[]>();
		final byte[] body;

		Req(HttpExchange ex) throws IOException {
			path = ex.getRequestURI().getRawPath();
			String host = ex.getRequestHeaders().getFirst("Host");
			base = "http://" + (host != null ? host : "127.0.0.1:" + ex.getLocalAddress().getPort());
			body = ex.getRequestBody().readAllBytes();
			form(ex.getRequestURI().getRawQuery());
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			String lower = type == null ? "" : type.toLowerCase();
			if (lower.startsWith("application/x-www-form-urlencoded")) form(new String(body, UTF_8));
			else if (lower.startsWith("multipart/form-data")) multipart(type);
		}

		private void form(String s) {
			if (s == null || s.isEmpty()) return;
			for (String kv : s.split("&")) {
				int eq = kv.indexOf('=');
				String key = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), UTF_8);
				p.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), UTF_8));
			}
		}

		private void multipart(String type) {
			Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
			if (!boundary.find()) return;
			// ISO-8859-1 maps bytes to chars one to one, so the parts can be cut as text and turned back into bytes
			for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
				int head = part.indexOf("\r\n\r\n");
				Matcher name = PART_NAME.matcher(head < 0 ? "" : part.substring(0, head));
				if (!name.find()) continue;
				byte[] data = part.substring(head + 4, Math.max(head + 4, part.length() - 2)).getBytes(ISO_8859_1);
				files.putIfAbsent(name.group(1), data);
				p.putIfAbsent(name.group(1), new String(data, UTF_8));
			}
		}

		/** Bracketed keys under prefix: "iw[ic][5]" gives "ic][5" for prefix "iw". */
		Map<String, String> sub(String prefix) {
			Map<String, String> m = new LinkedHashMap<String, String>();
			for (Map.Entry<String, String> e : p.entrySet()) {
				String k = e.getKey();
				if (k.startsWith(prefix + "[") && k.endsWith("]"))
					m.put(k.substring(prefix.length() + 1, k.length() - 1), e.getValue());
			}
			return m;
		}

		/** A binary field: a multipart file part, or Base64 text in a form field. */
		byte[] bytes(String name) {
			if (files.containsKey(name)) return files.get(name);
			String v = p.get(name);
			if (v == null || v.isEmpty()) return null;
			try {
				return Base64.getMimeDecoder().decode(v);
			} catch (IllegalArgumentException e) {
				return new byte[0];
			}
		}

		long num(String name, long def) {
			return longOf(p.get(name), def);
		}
	}

	private WalgoServer(Map<String, Object> catalog, int port) throws IOException {
		cat = catalog;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(executor);
	}

	public static WalgoServer start(int port) throws IOException {
		return start(port, null);
	}

	/** catalogPath null: walgo-catalog.json from the classpath, else from stubs/server in or above the working or class folder. */
	public static WalgoServer start(int port, String catalogPath) throws IOException {
		WalgoServer server = new WalgoServer(loadCatalog(catalogPath), port);
		server.http.start();
		return server;
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException {
		WalgoServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080, args.length > 1 ? args[1] : null);
		System.out.println("Walgo stand-in server on http://127.0.0.1:" + server.port());
	}

	private static Map<String, Object> loadCatalog(String path) throws IOException {
		if (path != null) return Json.parseObject(Files.readString(Paths.get(path)));
		try (InputStream in = WalgoServer.class.getResourceAsStream(CATALOG)) {
			if (in != null) return Json.parseObject(new String(in.readAllBytes(), UTF_8));
		}
		List<Path> starts = new ArrayList<Path>();
		starts.add(Paths.get("").toAbsolutePath());
		try {
			starts.add(Paths.get(WalgoServer.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
		} catch (Exception e) {
			// no class folder to search from
		}
		for (Path start : starts) {
			for (Path dir = start; dir != null; dir = dir.getParent()) {
				Path file = dir.resolve(CATALOG_DIR + CATALOG);
				if (Files.isRegularFile(file)) return Json.parseObject(Files.readString(file));
			}
		}
		throw new FileNotFoundException(CATALOG + " not found; pass its path as the second argument");
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply reply;
		try {
			reply = route(new Req(ex));
		} catch (RuntimeException e) {
			e.printStackTrace();
			reply = json(500, obj("error", String.valueOf(e)));
		}
		ex.getResponseHeaders().set("Content-Type", reply.type());
		for (String cookie : reply.cookies()) ex.getResponseHeaders().add("Set-Cookie", cookie);
		ex.sendResponseHeaders(reply.code(), reply.body().length == 0 ? -1 : reply.body().length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply.body());
		}
	}

	private synchronized Reply route(Req r) {
		String path = r.path;
		if (path.equals("/rp/u.text")) return register(r);
		if (path.equals("/dd")) return dynamicDisplay(r);
		if (path.equals("/ext/register") || path.equals("/ext/auth")) return signIn(r);
		if (path.startsWith("/img/")) return image(r);
		if (path.startsWith("/enum/")) return ok("enum_values", enumValues(path));
		if (path.equals("/catchoom/search")) return search(r);
		if (PAGES.containsKey(path)) {
			String title = PAGES.get(path);
			return new Reply(200, "text/html; charset=utf-8", ("<html><head><title>" + title + "</title></head><body><h1>" + title
					+ "</h1><p>Walgo stand-in server.</p></body></html>").getBytes(UTF_8));
		}
		String[] seg = path.split("/");
		if (seg.length != 4 || !seg[1].equals("phones")) return json(404, obj("error", "no such resource: " + path));
		String op = seg[3];
		if (op.equals("forgot_password")) return forgotPassword(seg[2], r);
		Account a = accounts.get(seg[2]);
		if (a == null || a.token == null || !a.token.equals(r.p.get("token")))
			return json(401, obj("error_code", "invalid_token"));
		// a locked account whose password cannot be reset on the phone (no security answers, see forgot_password)
		if (a.locked && a.securityAnswers.isEmpty()) return json(401, obj("error_code", "call_support"));
		switch (op) {
		case "update": return update(a, r);
		case "sync": return sync(a, r);
		case "photo_item_view": return photoItemView(a, r);
		case "security_questions": return ok("status", "ok", "questions", questions(null), "answers", answers(a), "min_answer_count", minAnswers());
		case "security_answers": return securityAnswers(a, r);
		case "authorize_card": return authorizeCard(a, r);
		case "transfer_card": return send(a, r, true);
		case "copy_card":
		case "share_reward": return send(a, r, false);
		case "card_request": return cardRequest(a, r);
		case "save_photo_item": return savePhotoItem(a, r);
		case "settle_notification": return settle(a, r);
		case "on_demand_card": return onDemand(a, r, "Card");
		case "on_demand_reward": return onDemand(a, r, "Offer");
		case "on_demand_notification": return onDemand(a, r, "Notification");
		case "on_demand_coupon": return onDemand(a, r, "Offer,Notification");
		case "punch": return punch(a, r);
		default: return json(404, obj("error", "no such resource: " + path));
		}
	}

	// ---- registration, update, password reset

	private Reply register(Req r) {
		String phone = r.p.getOrDefault("phone", ""), pwd = r.p.getOrDefault("pwd", "");
		// only an app with external sign-in leaves the phone out: it gets a generated one
		boolean external = phone.isEmpty();
		if (external) phone = Long.toString(900000000000L + nextId++);
		if (!phone.matches("\\d{4,18}")) return json(422, obj("error_code", "invalid_phone_number_format"));
		if (pwd.isEmpty()) return json(422, obj("error_code", "password_blank"));
		Account a = accounts.computeIfAbsent(phone, Account::new);
		boolean fresh = a.pwd == null;
		if (!fresh) {
			if (a.locked) return json(401, obj("error_code", "invalid_password_lockout"));
			if (a.failures >= CAPTCHA_AFTER) {
				Reply captcha = checkCaptcha(r, true);
				if (captcha != null) return captcha;
			}
			if (!a.pwd.equals(pwd)) {
				if (++a.failures >= MAX_ATTEMPTS) {
					a.locked = true;
					return json(401, obj("error_code", "invalid_password_lockout"));
				}
				return json(401, obj("error_code", "invalid_password", "attempts_left", Integer.toString(MAX_ATTEMPTS - a.failures)));
			}
			a.failures = 0;
		}
		Reply invalid = applyAccountFields(a, r);
		if (invalid != null) return invalid;
		if (fresh) {
			a.pwd = pwd;
			a.external = external;
			welcome(a);
		}
		a.token = token();
		if (a.ddd == null) a.ddd = token();
		return ok("settings", settings(a), "security_questions", a.securityAnswers.isEmpty() ? obj() : null,
				"trusted_domain_list", trustedDomains(r),
				"registration_url", a.external ? r.base + "/ext/register?phone=...PHONE_NUMBER..." : null,
				"auth_url", a.external ? r.base + "/ext/auth?phone=...PHONE_NUMBER..." : null);
	}

	/** The external sign-in page (registration or unlock): hands the app an auth token and the account's encryption seed as cookies, then closes the embedded browser. */
	private Reply signIn(Req r) {
		Account a = accounts.get(r.p.getOrDefault("phone", ""));
		if (a == null || !a.external) return json(404, obj("error", "no such account"));
		if (a.seed == null) a.seed = token();
		byte[] page = "<html><body><script>location.href='walgo:close_embedded_browser';</script></body></html>".getBytes(UTF_8);
		return new Reply(200, "text/html; charset=utf-8", page,
				List.of("synovan_auth_token=" + token() + "; Path=/", "synovan_encryption_seed=" + a.seed + "; Path=/"));
	}

	private Reply update(Account a, Req r) {
		Reply invalid = applyAccountFields(a, r);
		if (invalid != null) return invalid;
		String pwd = r.p.get("pwd");
		if (pwd != null && !pwd.isEmpty()) a.pwd = pwd;
		return ok("settings", settings(a));
	}

	/** Keeps the EULA date and valid demographic answers; 422 with the marked form for bad answers. Answers that are all empty are no submission of the form. */
	private Reply applyAccountFields(Account a, Req r) {
		String eula = r.p.get("eula_accepted_at");
		if (eula != null && eula.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d")) a.eulaAt = eula;
		Map<String, String> answers = r.sub("demographic_profile");
		if (answers.values().stream().allMatch(v -> v.trim().isEmpty())) return null;
		Map<String, String> errors = demographicErrors(answers);
		if (!errors.isEmpty()) {
			return json(422, obj("error_code", "unprocessable_entity", "settings",
					obj("demographic_profile", demographicProfile(answers, errors))));
		}
		a.demographic.putAll(answers);
		return null;
	}

	/** Token pair, plus the EULA and the demographic form for as long as the account lacks them. */
	private Map<String, Object> settings(Account a) {
		String eula = str(cat, "eula");
		boolean askDemographic = map(cat, "demographic_profile") != null && a.demographic.isEmpty();
		return obj("token", a.token, "ddd_token", a.ddd, "phone", a.external ? a.phone : null,
				"eula", eula != null && a.eulaAt == null ? Base64.getEncoder().encodeToString(eula.getBytes(UTF_8)) : null,
				"demographic_profile", askDemographic ? demographicProfile(a.demographic, Map.<String, String> of()) : null);
	}

	private Map<String, Object> demographicProfile(Map<String, String> answers, Map<String, String> errors) {
		Map<String, Object> dp = map(cat, "demographic_profile");
		List<Object> fields = new ArrayList<Object>();
		for (Map<String, Object> f : list(dp, "fields")) {
			String name = str(f, "field_name");
			fields.add(obj("type", f.get("type"), "prompt", f.get("prompt"), "field_name", name, "answer", answers.get(name),
					"error_msg", errors.get(name), "enum_values", f.get("enum_values"), "enum_url", f.get("enum_url")));
		}
		return obj("heading", dp.get("heading"), "fields", fields);
	}

	private Map<String, String> demographicErrors(Map<String, String> answers) {
		Map<String, String> errors = new HashMap<String, String>();
		for (Map<String, Object> f : list(map(cat, "demographic_profile"), "fields")) {
			String name = str(f, "field_name"), type = str(f, "type"), v = answers.getOrDefault(name, "").trim();
			if (v.isEmpty()) {
				if (bool(f, "required")) errors.put(name, "Please enter " + str(f, "prompt"));
				continue;
			}
			List<?> values = "Enum".equalsIgnoreCase(type) ? (List<?>) f.get("enum_values")
					: "WS_Enum".equalsIgnoreCase(type) ? enumValues(fillEnumUrl(str(f, "enum_url"), answers)) : null;
			boolean found = values == null;
			for (Object pair : values == null ? List.of() : values)
				found |= pair instanceof List && ((List<?>) pair).size() == 2 && v.equals(String.valueOf(((List<?>) pair).get(1)));
			if (!found) errors.put(name, "Please choose " + str(f, "prompt") + " from the list");
		}
		return errors;
	}

	/** The app replaces the first ...field... in an enum_url with that field's answer; so does the check here. */
	private static String fillEnumUrl(String url, Map<String, String> answers) {
		int s = url.indexOf("..."), e = s < 0 ? -1 : url.indexOf("...", s + 3);
		return e < 0 ? url : url.substring(0, s) + answers.getOrDefault(url.substring(s + 3, e), "") + url.substring(e + 3);
	}

	/** GET /enum/<name>/<key> as a WS_Enum field asks for it. */
	private List<Object> enumValues(String path) {
		String[] parts = path.substring("/enum/".length()).split("/");
		Object values = map(map(cat, "enums"), parts[0]) == null ? null
				: map(map(cat, "enums"), parts[0]).get(parts.length > 1 ? URLDecoder.decode(parts[1], UTF_8) : "");
		return values instanceof List ? new ArrayList<Object>((List<?>) values) : new ArrayList<Object>();
	}

	private void welcome(Account a) {
		for (Object id : (List<?>) cat.getOrDefault("welcome", List.of()))
			newItem(a, program(((Number) id).longValue()), Map.<String, String> of(), 0);
		for (Map<String, Object> al : list(cat, "alerts"))
			alert(a, str(al, "message"), str(al, "severity"), num(al, "valid_days", 7));
	}

	/** Null when the captcha was answered right; otherwise the reply asking for one (401 for registration, status for reset). */
	private Reply checkCaptcha(Req r, boolean register) {
		String id = r.p.get("captcha_id"), answer = r.p.get("captcha_answer");
		if (id == null || answer == null) return captcha("captcha_required", register);
		String expected = captchas.remove(longOf(id, -1));
		if (expected == null || !expected.equalsIgnoreCase(answer.trim())) return captcha("wrong_captcha_answer", register);
		return null;
	}

	/** The captcha picture is one solid colour; its answer is the colour's English name. */
	private Reply captcha(String code, boolean register) {
		String[] colour = CAPTCHA_COLOURS[random.nextInt(CAPTCHA_COLOURS.length)];
		long id = nextId++;
		captchas.put(id, colour[0]);
		Map<String, Object> c = obj("id", id, "image", Images.base64Png(160, 60, colour[1]));
		return register ? json(401, obj("error_code", code, "captcha", c)) : ok("status", code, "captcha", c);
	}

	private Reply forgotPassword(String phone, Req r) {
		Account a = accounts.get(phone);
		if (a == null || a.pwd == null) return ok("status", "phone_not_found");
		if (a.securityAnswers.isEmpty()) return ok("status", "call_support");
		if (a.resetFailures >= MAX_ATTEMPTS) return ok("status", "invalid_password_lockout");
		if (r.p.containsKey("captcha_id")) {
			Reply captcha = checkCaptcha(r, false);
			if (captcha != null) return captcha;
			a.resetCaptchaOk = true;
		}
		if (a.resetFailures >= CAPTCHA_AFTER && !a.resetCaptchaOk) return captcha("captcha_required", false);
		Map<String, String> given = r.sub("answers");
		if (given.isEmpty()) return ok("status", "prompt_for_answers", "questions", questions(a.securityAnswers.keySet()));
		for (Map.Entry<String, String> e : a.securityAnswers.entrySet()) {
			if (!e.getValue().equalsIgnoreCase(given.getOrDefault(e.getKey(), "").trim())) {
				a.resetCaptchaOk = false;
				if (++a.resetFailures >= MAX_ATTEMPTS) {
					a.locked = true;
					return ok("status", "invalid_password_lockout");
				}
				if (a.resetFailures >= CAPTCHA_AFTER) return captcha("captcha_required", false);
				return ok("status", "invalid_answers", "questions", questions(a.securityAnswers.keySet()));
			}
		}
		a.resetFailures = a.failures = 0;
		a.locked = a.resetCaptchaOk = false;
		a.token = token();
		return ok("status", "ok", "settings", settings(a));
	}

	/** The catalogue's questions, or only those with the given ids. */
	private List<Object> questions(Set<String> only) {
		List<Object> out = new ArrayList<Object>();
		for (Map<String, Object> q : list(cat, "security_questions"))
			if (only == null || only.contains(str(q, "id"))) out.add(obj("id", str(q, "id"), "question_text", q.get("text")));
		return out;
	}

	private List<Object> answers(Account a) {
		List<Object> out = new ArrayList<Object>();
		for (Map.Entry<String, String> e : a.securityAnswers.entrySet())
			out.add(obj("security_question_id", e.getKey(), "answer_text", e.getValue()));
		return out;
	}

	private long minAnswers() {
		return num(cat, "min_answer_count", 1);
	}

	private Reply securityAnswers(Account a, Req r) {
		Map<String, String> given = r.sub("answers");
		Set<String> known = new HashSet<String>();
		for (Map<String, Object> q : list(cat, "security_questions")) known.add(str(q, "id"));
		for (Map.Entry<String, String> e : given.entrySet())
			if (!known.contains(e.getKey()) || e.getValue().trim().length() < 2) return ok("status", "bad_answers");
		if (given.size() < minAnswers()) return ok("status", "bad_answers");
		a.securityAnswers.clear();
		for (Map.Entry<String, String> e : given.entrySet()) a.securityAnswers.put(e.getKey(), e.getValue().trim());
		return ok("status", "ok");
	}

	// ---- sync

	private Reply sync(Account a, Req r) {
		Map<String, String> ra = r.sub("ra");
		Set<String> iw = r.sub("iw").keySet(), ad = r.sub("ad").keySet();
		for (Map.Entry<String, String> e : ra.entrySet()) {
			Item it = find(a, e.getKey());
			if (it != null && "ACCEPT".equals(e.getValue())) it.state = WALLET;
			else if (it != null) remove(a, it);
		}
		Map<String, List<String>> deletions = new LinkedHashMap<String, List<String>>();
		for (String t : TYPES) deletions.put(t, new ArrayList<String>());
		for (String key : iw) {
			Item it = find(a, key);
			String[] k = key.split("\\]\\[");
			if (it != null) it.state = WALLET;
			else if (k.length == 2 && deletions.containsKey(k[0])) deletions.get(k[0]).add(k[1]);
		}
		long now = System.currentTimeMillis();
		for (Item it : a.items) it.autoDiscard = it.type.equals("ic") && ad.contains(Long.toString(it.id));
		for (Iterator<Item> i = a.items.iterator(); i.hasNext();) {
			Item it = i.next();
			String key = it.type + "][" + it.id;
			boolean reported = iw.contains(key) || ra.containsKey(key);
			Item parent = it.parent > 0 ? find(a, "ic][" + it.parent) : null;
			if (it.expiry != null && it.expiry.getTime() < now && !reported && it.state != SENT
					|| it.state == QUEUED && !it.accepted && parent != null && parent.autoDiscard) {
				i.remove();
			} else if (it.state == WALLET && !reported) {
				// the app no longer holds it without having discarded it (data wiped): deliver it again
				it.state = QUEUED;
				it.accepted = true;
			}
		}
		int max = (int) r.num("max_additions", 5), sent = 0, remaining = 0;
		Map<String, List<Object>> additions = new LinkedHashMap<String, List<Object>>();
		for (Item it : a.items) {
			if (it.redeliver) {
				it.redeliver = false;
				it.accepted = true;
				deletions.get(it.type).add(Long.toString(it.id));
			} else if (it.state != QUEUED) {
				continue;
			} else if (sent++ >= max) {
				remaining++;
				continue;
			}
			additions.computeIfAbsent(LISTS.get(it.secure ? "secure" : it.type), k -> new ArrayList<Object>()).add(itemJson(it, r));
			it.state = SENT;
		}
		Map<String, Object> artifacts = obj();
		if (deletions.values().stream().anyMatch(ids -> !ids.isEmpty())) artifacts.put("deletion_list", deletions);
		if (!additions.isEmpty() || remaining > 0) {
			Map<String, Object> add = obj("total_available", Integer.toString(remaining));
			for (Map.Entry<String, List<Object>> e : additions.entrySet()) {
				String[] names = e.getKey().split("/");
				add.put(names[0], obj(names[1], e.getValue()));
			}
			artifacts.put("addition_list", add);
		}
		Map<String, Object> out = obj("artifact_list", artifacts, "wallet_version", map(cat, "wallet_version"),
				"trusted_domain_list", trustedDomains(r));
		Map<String, Object> alerts = alerts(a, iw, now);
		if (alerts != null) out.put("alert_list", alerts);
		Map<String, Object> profile = map(cat, "wallet_profile");
		if (profile != null && !str(profile, "ref").equals(r.p.get("wallet_profile_ref")))
			out.put("wallet_profile", profileJson(profile, r.base));
		if (a.securityAnswers.isEmpty() && !list(cat, "security_questions").isEmpty())
			out.put("security_questions", obj("questions", questions(null), "answers", List.of(), "min_answer_count", minAnswers()));
		return json(200, out);
	}

	/** The app fills its token only into URLs on these hosts: this server's own. */
	private static List<String> trustedDomains(Req r) {
		return List.of(java.net.URI.create(r.base).getHost());
	}

	/** Alerts the app lacks, and deletions for those it reports that the server no longer keeps (48 h after expiry). */
	private Map<String, Object> alerts(Account a, Set<String> iw, long now) {
		Set<String> held = new HashSet<String>();
		for (String key : iw)
			if (key.startsWith("al][")) held.add(key.substring(4));
		a.alerts.removeIf(al -> ((Date) al.get("expiry")).getTime() + 2 * DAY < now);
		List<Object> additions = new ArrayList<Object>();
		List<String> deletions = new ArrayList<String>(held);
		for (Map<String, Object> al : a.alerts) {
			String id = String.valueOf(al.get("id"));
			deletions.remove(id);
			if (!held.contains(id) && ((Date) al.get("expiry")).getTime() > now) {
				additions.add(obj("id", al.get("id"), "message", al.get("message"), "severity", al.get("severity"),
						"expiry_date", date((Date) al.get("expiry"))));
			}
		}
		return additions.isEmpty() && deletions.isEmpty() ? null : obj("deletion_list", deletions, "addition_list", additions);
	}

	private void alert(Account a, String message, String severity, long days) {
		Map<String, Object> al = obj("id", nextId++, "message", message, "severity", severity);
		al.put("expiry", new Date(System.currentTimeMillis() + days * DAY));
		a.alerts.add(al);
	}

	// ---- on-demand items and punches

	/** The app tells the request kinds apart only by their fields. kinds: program types this endpoint serves. */
	private Reply onDemand(Account a, Req r, String kinds) {
		if (r.p.containsKey("issuer_id")) return programs(r, kinds);
		if (!r.sub("card_data").isEmpty() || r.p.containsKey("serialization_auto_generate") || r.p.containsKey("scan_height"))
			return create(a, r, kinds);
		if (r.p.containsKey("parent_id")) return childRewards(a, r);
		if (r.p.containsKey("program_id")) return programRewards(a, r);
		return issuers(r, kinds);
	}

	private Reply issuers(Req r, String kinds) {
		String country = r.p.getOrDefault("country", ""), group = r.p.get("group");
		List<Object> issuers = new ArrayList<Object>(), countries = new ArrayList<Object>();
		countries.add(obj("country_name", "All", "country_code", ""));
		Set<String> seen = new HashSet<String>();
		for (Map<String, Object> is : list(cat, "issuers")) {
			boolean serves = false;
			for (Map<String, Object> p : list(cat, "programs"))
				serves |= num(p, "issuer", -1) == num(is, "id", 0) && kinds.contains(str(p, "type"));
			String c = str(is, "country");
			if (!serves) continue;
			if (c != null && seen.add(c)) {
				String name = str(map(cat, "countries"), c);
				countries.add(obj("country_name", name != null ? name : c, "country_code", c));
			}
			if ((country.isEmpty() || country.equalsIgnoreCase("All") || country.equalsIgnoreCase(c))
					&& (group == null || group.equals(str(is, "group"))))
				issuers.add(obj("id", is.get("id"), "name", is.get("name")));
		}
		return ok("status", "ok", "reward_count", 0, "issuers", issuers, "issuer_list_version", str(cat, "version"), "countries", countries);
	}

	private Reply programs(Req r, String kinds) {
		long issuerId = r.num("issuer_id", -1), programId = r.num("program_id", -1);
		Map<String, Object> issuer = byId("issuers", issuerId);
		if (issuer == null) return ok("status", "invalid_issuer_id", "reward_count", 0);
		int w = (int) Math.min(1000, r.num("card_width", 320)), h = (int) Math.min(1000, r.num("card_height", 200));
		List<Object> programs = new ArrayList<Object>();
		for (Map<String, Object> p : list(cat, "programs")) {
			if (num(p, "issuer", -1) == issuerId && kinds.contains(str(p, "type")) && (programId <= 0 || num(p, "id", 0) == programId))
				programs.add(programJson(p, w, h));
		}
		if (programs.isEmpty() && programId > 0) return ok("status", "invalid_program_id", "reward_count", 0);
		return ok("status", "ok", "reward_count", 0, "programs", programs, "logo", Images.base64Png(64, 64, str(issuer, "color")));
	}

	private Reply create(Account a, Req r, String kinds) {
		Map<String, Object> prog = program(r.num("program_id", -1));
		if (prog == null || !kinds.contains(str(prog, "type"))) return ok("status", "invalid_program_id", "reward_count", 0);
		Map<String, String> values = new LinkedHashMap<String, String>();
		Map<String, Object> errors = fieldErrors(prog, r, values);
		if (!errors.isEmpty()) return ok("status", "invalid_data", "reward_count", 0, "card_data_errors", errors);
		if (str(prog, "type").equals("Offer")) {
			Item card = parentCard(a, prog);
			if (card == null && prog.containsKey("parent")) return noParent(program(num(prog, "parent", -1)));
			Item reward = sent(newItem(a, prog, values, card == null ? 0 : card.id));
			return ok("status", "ok", "reward_count", 1, "reward", itemJson(reward, r));
		}
		Item it = sent(newItem(a, prog, values, 0));
		Map<String, Object> reward = null;
		Map<String, Object> rewardProgram = program(r.num("reward_program_id", -1));
		if (rewardProgram != null && num(rewardProgram, "parent", -1) == num(prog, "id", 0))
			reward = itemJson(sent(newItem(a, rewardProgram, Map.<String, String> of(), it.id)), r);
		return ok("status", "ok", "reward_count", reward == null ? 0 : 1, "issued_card", itemJson(it, r), "reward", reward);
	}

	/** Checks card_data[<field id>] against the field types; fills auto-generated fields when the app asks for it. */
	private Map<String, Object> fieldErrors(Map<String, Object> prog, Req r, Map<String, String> values) {
		Map<String, String> given = r.sub("card_data");
		boolean generate = r.p.containsKey("serialization_auto_generate");
		Map<String, Object> errors = new LinkedHashMap<String, Object>();
		for (Map<String, Object> f : list(prog, "fields")) {
			String id = String.valueOf(f.get("id")), v = given.getOrDefault(id, "").trim();
			if (v.isEmpty() && generate && bool(f, "auto_generate")) v = digits((int) num(f, "length", 12));
			String error = fieldError(f, v);
			if (error != null) errors.put(id, List.of(error));
			else values.put(id, v);
		}
		return errors;
	}

	private static String fieldError(Map<String, Object> f, String v) {
		String type = str(f, "type");
		long length = num(f, "length", 0);
		if (v.isEmpty()) return bool(f, "optional") ? null : "Please fill in " + str(f, "prompt");
		if (type.equals("Numeric") && !v.matches("\\d+")) return "Use digits only";
		if (type.equals("Numeric") && length > 0 && v.length() != length) return "Must be " + length + " digits long";
		if (type.equals("Currency") && !v.matches("\\d+([.,]\\d{1,2})?")) return "Enter an amount such as 12.50";
		if (type.equals("Email") && !v.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return "Enter an e-mail address such as name@example.com";
		if (type.equals("Date") && !isDate(v)) return "Enter a date such as 2024-05-31";
		return null;
	}

	private static boolean isDate(String v) {
		for (String pattern : new String[] { "uuuu-MM-dd", "MM/dd/uuuu", "dd.MM.uuuu" }) {
			try {
				LocalDate.parse(v, DateTimeFormatter.ofPattern(pattern).withResolverStyle(ResolverStyle.STRICT));
				return true;
			} catch (RuntimeException e) {
				// try the next form
			}
		}
		return false;
	}

	private Reply noParent(Map<String, Object> parent) {
		return ok("status", "no_parent_card", "reward_count", 0, "card_name", str(parent, "name"), "parent_program", programJson(parent, 320, 200));
	}

	/** parent_id is the program id of the card the rewards belong to. */
	private Reply childRewards(Account a, Req r) {
		long parentProgram = r.num("parent_id", -1);
		Map<String, Object> parent = program(parentProgram);
		if (parent == null || !"Card".equals(str(parent, "type"))) return ok("status", "invalid_parent_id", "reward_count", 0);
		Item card = cardOf(a, parent);
		if (card == null) return noParent(parent);
		int count = 0;
		for (Map<String, Object> p : list(cat, "programs")) {
			if (num(p, "parent", -1) == parentProgram && !has(a, p)) {
				newItem(a, p, Map.<String, String> of(), card.id).accepted = true;
				count++;
			}
		}
		return ok("status", "ok", "reward_count", count);
	}

	private Reply programRewards(Account a, Req r) {
		Map<String, Object> prog = program(r.num("program_id", -1));
		if (prog == null || !"Offer".equals(str(prog, "type"))) return ok("status", "invalid_program_id", "reward_count", 0);
		Item card = parentCard(a, prog);
		if (card == null && prog.containsKey("parent")) return noParent(program(num(prog, "parent", -1)));
		if (has(a, prog)) return ok("status", "ok", "reward_count", 0);
		newItem(a, prog, Map.<String, String> of(), card == null ? 0 : card.id).accepted = true;
		return ok("status", "ok", "reward_count", 1);
	}

	/** One punch on the open punch card of the program whose punch_key is the key; a new card when none is open. */
	private Reply punch(Account a, Req r) {
		Map<String, Object> prog = null;
		for (Map<String, Object> p : list(cat, "programs"))
			if (r.p.containsKey("key") && r.p.get("key").equals(str(p, "punch_key"))) prog = p;
		if (prog == null) return ok("status", "failed", "reward_count", 0, "error", "This punch code is not known");
		Item card = parentCard(a, prog);
		if (card == null && prog.containsKey("parent")) return noParent(program(num(prog, "parent", -1)));
		long needed = num(prog, "punches", 0);
		Item it = null;
		for (Item i : a.items)
			if (i.program == prog && i.punches < needed) it = i;
		boolean send = false;
		if (it == null || it.state != SENT && !r.sub("iw").containsKey("re][" + it.id)) {
			it = sent(it != null ? it : newItem(a, prog, Map.<String, String> of(), card == null ? 0 : card.id));
			send = true;
		}
		Date now = new Date();
		String status = "punch_accepted";
		if (!it.transactions.isEmpty() && now.getTime() - it.transactions.get(0).getTime() < num(prog, "min_interval", 0) * 1000) {
			status = "punch_rejected";
		} else {
			it.punches++;
			it.transactions.add(0, now);
			if (it.punches == needed) alert(a, "Your reward \"" + it.name + "\" is ready to use", "Important", 7);
		}
		return ok("status", status, "reward_count", 0, "earned_reward", earned(it), "reward", send ? itemJson(it, r) : null);
	}

	// ---- other phone operations

	/** transfer_card moves the item to the other phone's wallet, copy_card and share_reward copy it. */
	private Reply send(Account a, Req r, boolean transfer) {
		String id = r.p.containsKey("reward_id") ? r.p.get("reward_id") : r.p.get("card_id");
		Item it = null;
		for (Item i : a.items)
			if (Long.toString(i.id).equals(id) && !i.secure && i.state != QUEUED) it = i;
		if (it == null) return ok("status", "failed", "error", "This card is not in your wallet on the server");
		String flag = transfer ? "transferable" : it.type.equals("re") ? "shareable" : "copyable";
		if (!bool(it.program, flag))
			return ok("status", "failed", "error", "The issuer does not allow this card to be " + (transfer ? "transferred" : "shared"));
		String to = r.p.getOrDefault("to", "");
		if (to.equals(a.phone)) return ok("status", "failed", "error", "This card is already in your wallet");
		Account b = accounts.get(to);
		if (b == null || b.pwd == null) return ok("status", "prompt_for_email", "error", "+" + to + " does not use Walgo yet");
		Item copy = newItem(b, it.program, it.data, 0);
		copy.account = it.account;
		Item parent = parentCard(b, it.program);
		copy.parent = parent == null ? 0 : parent.id;
		if (transfer) {
			copy.punches = it.punches;
			copy.transactions.addAll(it.transactions);
			copy.expiry = it.expiry;
			copy.settled = it.settled;
			remove(a, it);
		}
		alert(b, "\"" + it.name + "\" was " + (transfer ? "transferred" : "sent") + " to you by +" + a.phone, "General", 7);
		return ok("status", "ok");
	}

	private Reply settle(Account a, Req r) {
		Item it = find(a, "no][" + r.p.get("id"));
		if (it == null) return ok("status", "failed", "error", "No such notification");
		it.settled = true;
		it.redeliver = true;
		it.data.putAll(r.sub("fields"));
		return ok("status", "ok");
	}

	private Reply cardRequest(Account a, Req r) {
		Map<String, String> request = r.sub("request");
		List<String> errors = new ArrayList<String>();
		if (request.getOrDefault("issuer_name", "").trim().isEmpty()) errors.add("Please name the issuer");
		if (request.getOrDefault("card_name", "").trim().isEmpty()) errors.add("Please name the card");
		for (String side : new String[] { "front_view", "back_view" }) {
			if (request.containsKey(side) && Images.decode(r.bytes("request[" + side + "]")) == null)
				errors.add("The " + side.replace("_view", "") + " picture is not a PNG or JPEG image");
		}
		if (!errors.isEmpty()) return ok("status", "invalid", "request_data_errors", errors);
		a.cardRequests.add(request);
		return ok("status", "ok");
	}

	private Reply savePhotoItem(Account a, Req r) {
		List<String> errors = new ArrayList<String>();
		Map<String, Object> data = null;
		try {
			data = Json.parseObject(r.p.getOrDefault("item_data", ""));
		} catch (IllegalArgumentException e) {
			errors.add("The item data is not readable");
		}
		Item it = find(a, "pi][" + r.p.get("id"));
		byte[] front = r.bytes("front_view"), back = r.bytes("back_view");
		if (data != null && (str(data, "name") == null || str(data, "name").trim().isEmpty()))
			errors.add("Please give the item a name");
		if (front == null && (it == null || it.front == null)) errors.add("A front picture is needed");
		if (front != null && Images.decode(front) == null) errors.add("The front picture is not a PNG or JPEG image");
		if (back != null && Images.decode(back) == null) errors.add("The back picture is not a PNG or JPEG image");
		if (!errors.isEmpty()) return ok("status", "invalid", "request_data_errors", errors);
		if (it == null) {
			it = new Item(nextId++);
			it.type = "pi";
			it.state = WALLET;
			a.items.add(it);
		}
		it.name = str(data, "name");
		it.category = str(data, "category");
		it.notes = str(data, "notes");
		it.front = front != null ? front : it.front;
		it.back = back != null ? back : it.back;
		return ok("status", "ok", "id", it.id);
	}

	private Reply photoItemView(Account a, Req r) {
		Item it = find(a, "pi][" + r.p.get("id"));
		byte[] picture = it == null ? null : "back".equals(r.p.get("view")) ? it.back : it.front;
		if (picture == null) return json(404, obj("error", "no such picture"));
		return new Reply(200, Images.mimeType(picture), picture);
	}

	/** Answers to a secure card's prompts unlock it as the issued card of its program, under the same id. */
	private Reply authorizeCard(Account a, Req r) {
		Map<String, Object> query;
		try {
			query = Json.parseObject(r.p.getOrDefault("query", ""));
		} catch (IllegalArgumentException e) {
			return ok("status", "failed");
		}
		Item it = find(a, "ic][" + num(query, "id", -1));
		if (it == null || !it.secure) return ok("status", "invalid_state");
		Map<String, String> given = new HashMap<String, String>();
		for (Map<String, Object> answer : list(query, "answers"))
			given.put(str(answer, "name"), String.valueOf(answer.get("value")).trim());
		String account = null;
		for (Map<String, Object> q : list(it.program, "questions")) {
			String v = given.getOrDefault(str(q, "name"), "");
			if (!v.equalsIgnoreCase(str(q, "answer"))) {
				if (++it.authFails < MAX_CARD_AUTH) return ok("status", "failed");
				remove(a, it);
				return ok("status", "invalid_state");
			}
			if (bool(q, "account")) account = v;
		}
		assign(it, program(num(it.program, "program", -1)));
		it.account = account != null ? account : digits(12);
		return ok("status", "ok", "issued_card", itemJson(sent(it), r));
	}

	// ---- dynamic displays, images, image search

	/** Info fields of a card (cid) or of the profile (cid 0); a text field's ref changes with its text. */
	private Reply dynamicDisplay(Req r) {
		Account a = null;
		for (Account x : accounts.values())
			if (x.ddd != null && x.ddd.equals(r.p.get("token"))) a = x;
		if (a == null) return json(401, obj("error_code", "invalid_token"));
		long cid = r.num("cid", 0);
		Item it = null;
		for (Item i : a.items)
			if (i.id == cid) it = i;
		if (cid != 0 && it == null) return json(404, obj("error", "no such card"));
		Map<String, Object> wanted = new LinkedHashMap<String, Object>();
		for (Map<String, Object> d : list(it == null ? map(cat, "wallet_profile") : it.program, "info_fields")) {
			String ref = str(d, "ref");
			Object url = absolute(d.get("more_info_url"), r.base);
			if ("banner_url".equals(str(d, "type"))) {
				wanted.put(ref, obj("type", "banner_url", "ref", ref, "banner_url", r.base + "/img/" + str(d, "color") + ".png?w=480&h=120",
						"more_info_url", url, "more_info_url_tag", d.get("more_info_url_tag")));
			} else {
				String primary = fill(str(d, "primary"), a, it, r), secondary = fill(str(d, "secondary"), a, it, r);
				ref += "-" + Integer.toHexString((primary + "|" + secondary).hashCode());
				wanted.put(ref, obj("type", "text", "ref", ref, "primary_message", primary, "secondary_message", secondary,
						"more_info_url", url, "more_info_url_tag", d.get("more_info_url_tag")));
			}
		}
		List<String> current = Arrays.asList(r.p.getOrDefault("current_displays", "").split(","));
		List<Object> deletions = new ArrayList<Object>(), additions = new ArrayList<Object>();
		for (String ref : current)
			if (!ref.isEmpty() && !wanted.containsKey(ref)) deletions.add(ref);
		for (Map.Entry<String, Object> e : wanted.entrySet())
			if (!current.contains(e.getKey())) additions.add(e.getValue());
		return ok("deletion_list", deletions, "addition_list", additions);
	}

	private String fill(String text, Account a, Item it, Req r) {
		if (text == null) return null;
		long cards = a.items.stream().filter(i -> !i.secure && i.state != QUEUED).count();
		return text.replace("{phone}", "+" + a.phone).replace("{account}", r.p.getOrDefault("account", ""))
				.replace("{name}", it == null ? "" : it.name).replace("{punches}", Integer.toString(it == null ? 0 : it.punches))
				.replace("{needed}", Long.toString(it == null ? 0 : num(it.program, "punches", 0))).replace("{cards}", Long.toString(cards));
	}

	/** /img/<RRGGBB>.png?w=&h= : a solid PNG, for GET and POST alike. */
	private Reply image(Req r) {
		String hex = r.path.substring("/img/".length()).replace(".png", "");
		if (!hex.matches("[0-9A-Fa-f]{6}([0-9A-Fa-f]{2})?")) return json(404, obj("error", "no such image"));
		int w = (int) Math.max(1, Math.min(2000, r.num("w", 100))), h = (int) Math.max(1, Math.min(2000, r.num("h", 100)));
		return new Reply(200, "image/png", Images.png(w, h, hex));
	}

	/** POST /catchoom/search?token=<collection>: the picture (raw body or multipart "image") against the collection. */
	private Reply search(Req r) {
		List<Map<String, Object>> pictures = list(map(cat, "collections"), r.p.getOrDefault("token", ""));
		if (pictures.isEmpty()) return json(404, obj("error", "unknown collection token"));
		BufferedImage img = Images.decode(r.files.containsKey("image") ? r.files.get("image") : r.body);
		if (img == null) return json(400, obj("error", "the request carries no readable image"));
		double[] grid = Images.grid(img);
		List<Map<String, Object>> results = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> picture : pictures) {
			double score = Math.round(Images.similarity(grid, Images.grid(Images.decode(Images.png(8, 8, str(picture, "color"))))) * 1000) / 1000.0;
			results.add(obj("url", absolute(picture.get("url"), r.base), "score", score));
		}
		results.sort((x, y) -> Double.compare((Double) y.get("score"), (Double) x.get("score")));
		return ok("results", results);
	}

	// ---- JSON for the app

	private Map<String, Object> itemJson(Item it, Req r) {
		Map<String, Object> p = it.program;
		if (it.type.equals("pi"))
			return obj("id", it.id, "back_view_present", it.back != null, "item_data", obj("name", it.name, "category", it.category, "notes", it.notes));
		String front = Images.base64Png(320, 200, str(p, "color")), back = Images.base64Png(320, 200, backColour(p));
		if (it.secure) {
			List<Object> questions = new ArrayList<Object>();
			for (Map<String, Object> q : list(p, "questions"))
				questions.add(obj("name", q.get("name"), "prompt", q.get("prompt")));
			return obj("id", it.id, "name", it.name, "artifact_display_message", p.get("message"), "front_view", front, "questions", questions);
		}
		if (it.type.equals("mc"))
			return obj("id", it.id, "name", it.name, "category", it.category, "program_id", p.get("id"), "front_view", front, "back_view", back, "accepted", it.accepted);
		long needed = num(p, "punches", 0);
		int scanWidth = (int) Math.max(100, Math.min(1080, r.num("scan_width", 600)));
		return obj("id", it.id, "name", it.name, "account", it.account, "category", it.category, "program_id", p.get("id"),
				"expiry_date", it.expiry == null ? null : date(it.expiry), "parent_card", it.parent > 0 ? Long.toString(it.parent) : null,
				"single_use", bool(p, "single_use"), "front_view", front, "back_view", back,
				"scan_view", bool(p, "scancode") ? Images.base64Png(scanWidth, scanWidth / 3, "212121") : null,
				"shareable", bool(p, "shareable"), "copyable", bool(p, "copyable"), "transferable", bool(p, "transferable"),
				"share_url", absolute(p.get("share_url"), r.base), "accepted", it.accepted,
				"settled", it.type.equals("no") ? it.settled : null, "earned_reward", needed > 0 ? earned(it) : null,
				"punched_image", needed > 0 ? Images.base64Png(48, 48, str(p, "color")) : null,
				"unpunched_image", needed > 0 ? Images.base64Png(48, 48, "E0E0E0") : null, "supplements", supplements(p, r.base));
	}

	private Map<String, Object> earned(Item it) {
		List<Object> times = new ArrayList<Object>();
		for (Date d : it.transactions) times.add(date(d));
		return obj("id", it.id, "punch_count", it.punches, "earned_reward_count", num(it.program, "punches", 0), "display_punches", true,
				"accepted_transactions", times, "server_time", date(new Date()));
	}

	private Map<String, Object> supplements(Map<String, Object> p, String base) {
		boolean infoFields = !list(p, "info_fields").isEmpty();
		if (!infoFields && p.get("web_links") == null) return null;
		return obj("dynamic_display", infoFields ? obj("url", base + "/dd", "enable_more_info_url", true, "primary_text_color", "FFFFFF",
				"secondary_text_color", "EEEEEE") : null, "web_links", absolute(p.get("web_links"), base));
	}

	private Map<String, Object> programJson(Map<String, Object> p, int w, int h) {
		List<Object> fields = new ArrayList<Object>();
		for (Map<String, Object> f : list(p, "fields")) {
			fields.add(obj("id", f.get("id"), "type", f.get("type"), "prompt", f.get("prompt"), "auto_generate", bool(f, "auto_generate"),
					"scancode", bool(f, "scancode")));
		}
		return obj("id", p.get("id"), "name", p.get("name"), "type", p.get("type"), "front_view", Images.base64Png(w, h, str(p, "color")),
				"back_view", Images.base64Png(w, h, backColour(p)), "fields", fields);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> profileJson(Map<String, Object> profile, String base) {
		Map<String, Object> out = (Map<String, Object>) absolute(profile, base);
		out.remove("info_fields");
		if (!list(profile, "info_fields").isEmpty()) {
			out.put("dynamic_display", obj("url", base + "/dd", "enable_more_info_url", true, "primary_text_color", str(profile, "text_color"),
					"secondary_text_color", str(profile, "text_color")));
		}
		return out;
	}

	private String backColour(Map<String, Object> p) {
		Map<String, Object> issuer = byId("issuers", num(p, "issuer", -1));
		return issuer != null ? str(issuer, "color") : "9E9E9E";
	}

	/** Host-relative URLs ("/faq") in the catalogue become absolute for the app. */
	private static Object absolute(Object v, String base) {
		if (v instanceof Map) {
			Map<String, Object> m = new LinkedHashMap<String, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) m.put(e.getKey().toString(), absolute(e.getValue(), base));
			return m;
		}
		if (v instanceof List) {
			List<Object> l = new ArrayList<Object>();
			for (Object o : (List<?>) v) l.add(absolute(o, base));
			return l;
		}
		return v instanceof String && ((String) v).startsWith("/") ? base + v : v;
	}

	// ---- wallet helpers

	private Item newItem(Account a, Map<String, Object> prog, Map<String, String> values, long parent) {
		Item it = new Item(nextId++);
		assign(it, prog);
		it.parent = parent;
		it.data.putAll(values);
		for (Map<String, Object> f : list(prog, "fields"))
			if (bool(f, "account")) it.account = values.get(String.valueOf(f.get("id")));
		if (it.account == null && (it.type.equals("ic") || it.type.equals("no")) && !it.secure) it.account = digits(12);
		a.items.add(it);
		return it;
	}

	/** Handed to the app in the reply itself, which stores it as accepted; the next sync confirms it. */
	private static Item sent(Item it) {
		it.state = SENT;
		it.accepted = true;
		return it;
	}

	private void assign(Item it, Map<String, Object> prog) {
		String kind = str(prog, "type");
		it.type = kind.equals("Mock") ? "mc" : kind.equals("Offer") ? "re" : kind.equals("Notification") ? "no" : "ic";
		it.secure = kind.equals("Secure");
		it.program = prog;
		it.name = str(prog, "name");
		it.category = str(prog, "category");
		long days = num(prog, "valid_days", 0);
		it.expiry = days > 0 ? new Date(System.currentTimeMillis() + days * DAY) : null;
	}

	/** key as in the app's form keys, "<type>][<id>". */
	private static Item find(Account a, String key) {
		String[] k = key.split("\\]\\[");
		long id = k.length == 2 ? longOf(k[1], -1) : -1;
		for (Item it : a.items)
			if (it.id == id && it.type.equals(k[0])) return it;
		return null;
	}

	private static void remove(Account a, Item it) {
		a.items.remove(it);
		a.items.removeIf(child -> child.parent == it.id);
	}

	private static boolean has(Account a, Map<String, Object> prog) {
		return a.items.stream().anyMatch(it -> it.program == prog);
	}

	/** The phone's card of the program a reward program names as its parent, once the app has it. */
	private Item parentCard(Account a, Map<String, Object> prog) {
		return cardOf(a, program(num(prog, "parent", -1)));
	}

	private static Item cardOf(Account a, Map<String, Object> cardProgram) {
		for (Item it : a.items)
			if (cardProgram != null && it.program == cardProgram && !it.secure && it.state != QUEUED) return it;
		return null;
	}

	private Map<String, Object> program(long id) {
		return byId("programs", id);
	}

	private Map<String, Object> byId(String kind, long id) {
		for (Map<String, Object> m : list(cat, kind))
			if (num(m, "id", 0) == id) return m;
		return null;
	}

	private String token() {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	private String digits(int n) {
		StringBuilder s = new StringBuilder().append(1 + random.nextInt(9));
		while (s.length() < n) s.append(random.nextInt(10));
		return s.toString();
	}

	private static String date(Date d) {
		return DATE.format(d.toInstant());
	}

	private static long longOf(String s, long def) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static Reply json(int code, Object js) {
		return new Reply(code, "application/json; charset=utf-8", Json.write(js).getBytes(UTF_8));
	}

	private static Reply ok(Object... kv) {
		return json(200, obj(kv));
	}
}
