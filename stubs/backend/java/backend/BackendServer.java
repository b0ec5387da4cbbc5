// A small working replacement of the app's REST backend for runs and tests; it is not the real service.
// State lives in memory, seeded from /seed.json (stubs/backend/data); every answer is computed from that
// state and the request. Run: java -cp <classes>:stubs/backend/data:<gson.jar> backend.BackendServer [port]
// Places service (shapes PlaceJSONParser reads; bare JSON, no envelope), GET on the same address:
//   /places/geocode/json?latlng=LAT,LNG                                        -> results[], nearest first
//   /places/autocomplete/json?input=TEXT[&components=country:CC][&types=(cities)] -> predictions[]
//   /places/details/json?reference=REF  (or placeid=REF)                       -> result
//   /places/textsearch/json?query=TEXT                                         -> results[]
// Files: /files/badge/{id}.png (icon), /files/badge/{id}/{n}, /files/geek/{fileId} (text).
package backend;

import com.google.gson.*;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	static final DateTimeFormatter FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss").withZone(ZoneOffset.UTC);
	/** Orders the client still sees through Pending; WORKING = a geek is busy with it; PAST = history. */
	static final List<Integer> ACTIVE = List.of(1, 2, 3, 9, 4, 6, 13, 5, 11), WORKING = List.of(2, 4, 6, 13),
			PAST = List.of(5, 7, 8, 11, 12);
	static final String[] STATUS = {"You are not available", "Available on demand", "Available for hiring", "Available"};

	// ---- state (seed shapes) ----
	static class Conf { String CurVersion, MinVersion; int AcceptTimeoutSec, SearchTimeoutSec, DefaultRadiusKm; double SpeedKmh; }
	static class Company { long Id; String Name; }
	static class MP { double Lat, Lng; String Address; MP() {} MP(double a, double o, String s) { Lat = a; Lng = o; Address = s; } }
	static class GeekFile { long Id; String Name, Description; int Type; }
	static class Link { long Id; int LinkType; String Url; }
	static class Node { long Id; String Name; Long ParentId; boolean IsSubGroup; int Status = 1; }
	static class BadgeDef { int Id; String Description, Color; List<Map<String, Object>> Files = new ArrayList<>(); }
	static class Place { String Id, Name, City, Country = "Israel", CountryCode = "IL"; double Lat, Lng; }
	static class Social { String Provider, Token; long UserId; }
	static class User {
		long Id, CompanyId; Long InvitedBy; Double LastLat, LastLng;
		int RoleId = 3, Status, WorkPlace = 3, PeopleRated;
		String Email, Password, FirstName = "", LastName = "", Title, Phone, Address, Description, InviteCode, PushId, ImageHash, VideoUrl;
		boolean IsPhoneMobile, MailList = true, IsActive = true, Locked, Approved = true, IsCertified, IsDeveloper, IsReferences,
				IsVideoPublic, HasExternalLogin;
		float PriceRate, Rate; double Lat, Lng, Direction;
		Map<Long, Integer> Skills = new HashMap<>(), Certs = new HashMap<>(); // id -> GeekStatus (0 waiting, 1 approved)
		List<Integer> Badges = new ArrayList<>(); List<GeekFile> Files = new ArrayList<>(); List<Link> Links = new ArrayList<>();
		List<MP> Recent = new ArrayList<>(); transient byte[] image;
	}
	static class Order {
		long Id, CustomerId, Created, Pickup, Reviewed, SpentMs, RunningSince; Long GeekId, ChosenGeekId;
		int Status, WorkPlace = 3, Timeout, Price; MP PickupLocation; String Description, CancelReason, Notes, CreationDate, ReviewDate;
		double MaxPriceRate; float GeekRating, CustomerRating; boolean CompletedWithinOneIteration;
		List<Long> SkillIds = new ArrayList<>(), CertificateIds = new ArrayList<>(), RatedSkills = new ArrayList<>();
		Set<Long> Offered = new LinkedHashSet<>(), Declined = new HashSet<>();
	}
	static class Seed { Conf Settings; List<Company> Companies; List<User> Users; List<Social> Social; List<Node> Skills, Certificates;
		List<BadgeDef> Badges; List<Place> Places; List<Order> Orders; }

	Conf conf; List<Node> skills, certs; List<Place> places;
	final Map<Long, User> users = new LinkedHashMap<>(); final Map<Long, Company> companies = new LinkedHashMap<>();
	final Map<Integer, BadgeDef> badges = new LinkedHashMap<>(); final Map<Long, Order> orders = new LinkedHashMap<>();
	final Map<String, Long> tokens = new HashMap<>(), social = new HashMap<>();
	final List<Map<String, Object>> pushLog = new ArrayList<>(), mailLog = new ArrayList<>();
	final Map<String, Deque<String[]>> failures = new HashMap<>();
	long clockShiftMs, nextId = 1000; // new users, orders, companies and catalogue nodes; seed ids stay below
	HttpServer server; ExecutorService pool; int lastPort;

	// ---- public API for runs and tests ----
	public static BackendServer start(int port) { return new BackendServer().listen(port); }
	/** After stop(): serves again on the same port with the state it had (a backend that was down and is back). */
	public BackendServer restart() { return listen(lastPort); }
	BackendServer listen(int port) {
		try {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
			server.createContext("/", this::handle);
			pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
			server.setExecutor(pool);
			server.start();
			lastPort = port();
			return this;
		} catch (IOException e) { throw new UncheckedIOException(e); }
	}
	public int port() { return server.getAddress().getPort(); }
	public String url() { return "http://127.0.0.1:" + port(); }
	public void stop() { server.stop(0); pool.shutdownNow(); }
	/** Pushes the server would send through GCM: UserId, PushId (from SetPushId; may be null), Id, and the string
	 *  extras NotificationType, NotificationMessage, OrderId, Sound (deliver these as the RECEIVE broadcast). */
	public synchronized List<Map<String, Object>> pushes() { return new ArrayList<>(pushLog); }
	/** The push id the user last sent through SetPushId (null before any). */
	public synchronized String pushId(long userId) { User u = users.get(userId); return u == null ? null : u.PushId; }
	/** Mails, invites, SMS, interview requests and contact messages: Type, From, To, Subject, Body, ... */
	public synchronized List<Map<String, Object>> outbox() { return new ArrayList<>(mailLog); }
	/** The next call to this path (case-insensitive, no query) answers this error code and message. */
	public synchronized void failNext(String path, String code, String message) {
		failures.computeIfAbsent(path.toLowerCase(), k -> new ArrayDeque<>()).add(new String[]{code, message});
	}
	/** A release: clients below minVersion (their Api-Client-Version header) get 426 on every /api call but GetVersions. */
	public synchronized void release(String curVersion, String minVersion) { conf.CurVersion = curVersion; conf.MinVersion = minVersion; }
	/** Moves the server clock forward (order timeouts, work time). */
	public synchronized void shiftClock(long seconds) { clockShiftMs += seconds * 1000; }
	/** Records a push; type 16 is the manual push the client shows as a dialog. */
	public synchronized Map<String, Object> push(long userId, int type, long orderId, String message) {
		User u = users.get(userId);
		Map<String, Object> p = m("Id", pushLog.size() + 1L, "UserId", userId, "PushId", u == null ? null : u.PushId,
				"NotificationType", String.valueOf(type), "NotificationMessage", message, "OrderId", String.valueOf(orderId),
				"Sound", type == 1 ? "order_request.mp3" : "default");
		pushLog.add(p);
		return p;
	}

	public static void main(String[] args) {
		BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("Backend replacement running at " + b.url());
	}

	// ---- plumbing ----
	interface H { Object run(Call c) throws Exception; }
	record Route(Pattern p, boolean auth, Object err, H h) {}
	record Raw(int code, String type, byte[] body) {}
	static class Fail extends RuntimeException { final String code; Fail(Object code, String msg) { super(msg); this.code = String.valueOf(code); } }
	static Fail fail(int code, String msg) { return new Fail(code, msg); }
	static void need(boolean ok, int code, String msg) { if (!ok) throw fail(code, msg); }
	final List<Route> routes = new ArrayList<>();
	/** err = the Data sent with an error on this call (false / [] / null, as the client unboxes it). */
	void on(String path, boolean auth, Object err, H h) { routes.add(new Route(Pattern.compile(path, Pattern.CASE_INSENSITIVE), auth, err, h)); }

	class Call {
		Matcher m; Map<String, String> q; JsonObject b; User u; String token, base, version;
		String q(String k) { return q.get(k.toLowerCase()); }
		double qd(String k) { try { return Double.parseDouble(q(k)); } catch (Exception x) { throw fail(210, "Parameter " + k + " is missing"); } }
		long id() { return Long.parseLong(m.group(m.groupCount())); }
		JsonElement e(String k) {
			for (Map.Entry<String, JsonElement> en : b.entrySet()) if (en.getKey().equalsIgnoreCase(k) && !en.getValue().isJsonNull()) return en.getValue();
			return null;
		}
		boolean has(String k) { return e(k) != null; }
		String s(String k) { JsonElement v = e(k); return v == null || !v.isJsonPrimitive() ? null : v.getAsString(); }
		String s(String k, String def) { String v = s(k); return v == null ? def : v; }
		double d(String k, double def) { try { return e(k).getAsDouble(); } catch (Exception x) { return def; } }
		int i(String k, int def) { return (int) d(k, def); }
		boolean bool(String k) { JsonElement v = e(k); return v != null && v.isJsonPrimitive() && v.getAsBoolean(); }
		JsonObject obj(String k) { JsonElement v = e(k); return v != null && v.isJsonObject() ? v.getAsJsonObject() : null; }
		List<Long> ids(String k) {
			List<Long> r = new ArrayList<>(); JsonElement v = e(k);
			if (v != null && v.isJsonArray()) v.getAsJsonArray().forEach(x -> r.add(x.getAsLong()));
			return r;
		}
	}

	void handle(HttpExchange ex) throws IOException {
		Raw out;
		try {
			Call c = new Call();
			c.q = query(ex.getRequestURI().getRawQuery());
			String host = ex.getRequestHeaders().getFirst("Host");
			c.base = host != null ? "http://" + host : url();
			c.version = ex.getRequestHeaders().getFirst("Api-Client-Version");
			String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
			JsonElement je = body.isBlank() ? null : JsonParser.parseString(body); // lenient: raw newlines in the photo
			c.b = je != null && je.isJsonObject() ? je.getAsJsonObject() : new JsonObject();
			synchronized (this) { out = dispatch(ex.getRequestURI().getPath(), c); }
		} catch (Exception e) {
			out = json(500, m("ErrorCode", "500", "ErrorMessage", "Server error: " + e));
		}
		ex.getResponseHeaders().set("Content-Type", out.type());
		ex.sendResponseHeaders(out.code(), out.body().length == 0 ? -1 : out.body().length);
		try (OutputStream os = ex.getResponseBody()) { os.write(out.body()); }
	}

	Raw dispatch(String path, Call c) throws Exception {
		expire();
		for (Route r : routes) {
			c.m = r.p().matcher(path);
			if (!c.m.matches()) continue;
			try {
				Deque<String[]> f = failures.get(path.toLowerCase());
				if (f != null && !f.isEmpty()) { String[] e = f.poll(); throw new Fail(e[0], e[1]); }
				need(c.version == null || !path.toLowerCase().startsWith("/api/") || path.equalsIgnoreCase("/api/action/getversions")
						|| compareVersions(c.version, conf.MinVersion) >= 0, 426, "Version " + c.version + " is no longer supported: please install version "
						+ conf.CurVersion + " (" + conf.MinVersion + " or later is needed)");
				if (r.auth()) {
					c.token = c.q("token");
					Long id = c.token == null ? null : tokens.get(c.token);
					c.u = id == null ? null : users.get(id);
					need(c.u != null, 421, "Invalid authentication token");
					need(!c.u.Locked, 414, "This account is locked");
				}
				Object res = r.h().run(c);
				return res instanceof Raw raw ? raw : json(200, m("Data", res));
			} catch (Fail e) {
				return json(200, m("ErrorCode", e.code, "ErrorMessage", e.getMessage(), "Data", r.err()));
			}
		}
		return json(404, m("ErrorCode", "404", "ErrorMessage", "No such call: " + path));
	}

	static Raw json(int code, Object o) { return new Raw(code, "application/json; charset=utf-8", GSON.toJson(o).getBytes(UTF_8)); }
	static Raw text(int code, String s) { return new Raw(code, "text/plain; charset=utf-8", s.getBytes(UTF_8)); }
	static Map<String, Object> m(Object... kv) {
		Map<String, Object> r = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
		return r;
	}
	static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) for (String kv : raw.split("&")) if (!kv.isEmpty()) {
			int i = kv.indexOf('=');
			q.put(dec(i < 0 ? kv : kv.substring(0, i)).toLowerCase(), i < 0 ? "" : dec(kv.substring(i + 1)));
		}
		return q;
	}
	static String dec(String s) { try { return URLDecoder.decode(s, UTF_8); } catch (Exception e) { return s; } }
	static String rnd() { return UUID.randomUUID().toString().replace("-", ""); }
	static String fmt(long ms) { return FMT.format(Instant.ofEpochMilli(ms)); }
	static long parseTime(String s, long def) {
		if (s == null) return def;
		try { return OffsetDateTime.parse(s, DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")).toInstant().toEpochMilli(); } catch (Exception e) { /* next */ }
		try { return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC).toEpochMilli(); } catch (Exception e) { return def; }
	}
	static double km(double a1, double o1, double a2, double o2) {
		double da = Math.toRadians(a2 - a1), dO = Math.toRadians(o2 - o1);
		double h = Math.pow(Math.sin(da / 2), 2) + Math.cos(Math.toRadians(a1)) * Math.cos(Math.toRadians(a2)) * Math.pow(Math.sin(dO / 2), 2);
		return 12742 * Math.asin(Math.sqrt(h));
	}
	/** Compares dotted versions part by part as numbers: below 0 when a is older than b. */
	static int compareVersions(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = Integer.compare(i < x.length ? Integer.parseInt(x[i].trim()) : 0, i < y.length ? Integer.parseInt(y[i].trim()) : 0);
			if (d != 0) return d;
		}
		return 0;
	}
	long now() { return System.currentTimeMillis() + clockShiftMs; }
	long eta(double km) { return Math.round(km / conf.SpeedKmh * 3600); }

	// ---- seed ----
	BackendServer() {
		Seed s = GSON.fromJson(new InputStreamReader(BackendServer.class.getResourceAsStream("/seed.json"), UTF_8), Seed.class);
		conf = s.Settings; skills = s.Skills; certs = s.Certificates; places = s.Places;
		s.Companies.forEach(c -> companies.put(c.Id, c));
		s.Users.forEach(u -> users.put(u.Id, u));
		s.Social.forEach(x -> social.put(account(x.Provider, x.Token), x.UserId));
		s.Badges.forEach(b -> badges.put(b.Id, b));
		for (Order o : s.Orders) {
			o.Created = o.Pickup = parseTime(o.CreationDate, now());
			o.Reviewed = parseTime(o.ReviewDate, 0);
			orders.put(o.Id, o);
			remember(users.get(o.CustomerId), o.PickupLocation);
		}
		routes();
	}

	// ---- helpers over state ----
	User byEmail(String e) { return e == null ? null : users.values().stream().filter(u -> u.Email.equalsIgnoreCase(e.trim())).findFirst().orElse(null); }
	User user(long id) { User u = users.get(id); need(u != null, 410, "No such user"); return u; }
	User geek(long id) { User u = users.get(id); need(u != null && u.RoleId == 4, 410, "No such geek"); return u; }
	User geekSelf(Call c) { need(c.u.RoleId == 4, 412, "This user is not a geek"); return c.u; }
	Order order(Call c) { Order o = orders.get(c.id()); need(o != null, 400, "No such order"); return o; }
	String company(User u) { Company co = u == null ? null : companies.get(u.CompanyId); return co == null ? "" : co.Name; }
	String shortName(User u) { return u.FirstName + (u.LastName.isEmpty() ? "" : " " + u.LastName.charAt(0) + "."); }
	String avatar(User u, String base) { return u == null || u.image == null ? "" : base + "/api/images/thumbnails/users/" + u.Id + "/" + u.ImageHash; }
	List<Order> mine(User u) { return orders.values().stream().filter(o -> o.CustomerId == u.Id || Objects.equals(o.GeekId, u.Id)).toList(); }
	static long count(List<Order> l, Integer... st) { return l.stream().filter(o -> List.of(st).contains(o.Status)).count(); }
	static Set<Long> approved(Map<Long, Integer> m) { Set<Long> r = new HashSet<>(); m.forEach((k, v) -> { if (v == 1) r.add(k); }); return r; }
	boolean busy(User g) { return orders.values().stream().anyMatch(o -> Objects.equals(o.GeekId, g.Id) && WORKING.contains(o.Status)); }
	void remember(User u, MP p) {
		u.Recent.removeIf(r -> Objects.equals(r.Address, p.Address));
		u.Recent.add(0, p);
		if (u.Recent.size() > 10) u.Recent.remove(10);
	}
	void mail(String type, User from, String to, String subject, String body, Object... extra) {
		Map<String, Object> e = m("Type", type, "From", from == null ? null : from.Email, "To", to, "Subject", subject, "Body", body);
		e.putAll(m(extra));
		mailLog.add(e);
	}
	Map<String, Object> login(User u, int app) {
		need(!u.Locked, 414, "This account is locked");
		need(app != 1 || u.RoleId == 3, 427, "This e-mail is registered as a geek");
		need(app != 2 || u.RoleId == 4, 412, "This user is not a geek");
		String t = rnd();
		tokens.put(t, u.Id);
		return m("AuthenticationToken", t, "TwilioToken", "tw-" + rnd().substring(0, 12));
	}
	/** The provider account a token names: the sign-in stand-ins mint "fb:<email or id>" and "google:<email>"
	 *  (the same account on every sign-in); other tokens (seeded, LinkedIn's) name themselves. */
	static String account(String provider, String token) {
		String p = provider.toLowerCase(), mint = p.equals("facebook") ? "fb:" : p + ":";
		return p + ":" + (token != null && token.startsWith(mint) ? token.substring(mint.length()).toLowerCase() : token);
	}
	void checkEmail(String email, int role, User self) {
		need(email != null && email.trim().matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"), 210, "The e-mail address is not valid");
		User u = byEmail(email);
		if (u != null && u != self)
			throw u.RoleId == role ? fail(409, "A user with this e-mail already exists") : fail(427, "This e-mail is registered with another role");
	}

	/** Orders that time out without a geek's acceptance (checked before every call). */
	void expire() {
		for (Order o : orders.values()) if (o.Status == 1 && now() > o.Created + o.Timeout * 1000L) {
			o.Status = 12;
			if (o.ChosenGeekId != null) push(o.CustomerId, 13, o.Id, users.get(o.ChosenGeekId).FirstName + " did not answer your request in time");
			else push(o.CustomerId, 10, o.Id, "Sorry, no geek accepted your request");
		}
	}

	record Filter(double lat, double lng, double radiusKm, double maxRate, Integer workPlace, List<Long> skills, List<Long> certs, boolean onDemand) {}
	Filter near(double lat, double lng, double km) { return new Filter(lat, lng, km, 0, null, List.of(), List.of(), false); }
	Filter filter(Order o) {
		return new Filter(o.PickupLocation.Lat, o.PickupLocation.Lng, 0, o.MaxPriceRate, o.WorkPlace, o.SkillIds, o.CertificateIds, true);
	}
	boolean matches(User g, Filter f) {
		if (g.RoleId != 4 || g.Locked || !g.Approved || g.Status == 0 || f.onDemand() && g.Status == 2 || busy(g)) return false;
		boolean remote = f.workPlace() != null && f.workPlace() == 1;
		if (!remote && km(g.Lat, g.Lng, f.lat(), f.lng()) > (f.radiusKm() > 0 ? f.radiusKm() : conf.DefaultRadiusKm)) return false;
		if (f.maxRate() > 0 && g.PriceRate > f.maxRate()) return false;
		if (f.workPlace() != null && f.workPlace() != 3 && g.WorkPlace != 3 && g.WorkPlace != f.workPlace()) return false;
		Set<Long> s = approved(g.Skills), c = approved(g.Certs);
		return f.skills().stream().allMatch(id -> covers(skills, s, id)) && f.certs().stream().allMatch(id -> covers(certs, c, id));
	}
	List<User> find(Filter f) {
		return users.values().stream().filter(g -> matches(g, f)).sorted(Comparator.comparingDouble(g -> km(g.Lat, g.Lng, f.lat(), f.lng()))).toList();
	}
	boolean offered(Order o, User g) {
		return o.ChosenGeekId != null ? o.ChosenGeekId == g.Id : !o.Declined.contains(g.Id) && matches(g, filter(o));
	}
	void done(Order o) { if (o.RunningSince > 0) { o.SpentMs += now() - o.RunningSince; o.RunningSince = 0; } }
	void move(User g, double lat, double lng) {
		if (km(g.Lat, g.Lng, lat, lng) > 0) g.Direction = (Math.toDegrees(Math.atan2((lng - g.Lng) * Math.cos(Math.toRadians(lat)), lat - g.Lat)) + 360) % 360;
		g.Lat = lat; g.Lng = lng;
	}

	// catalogue trees: keep == null keeps all, else nodes in keep and their ancestors
	boolean covers(List<Node> cat, Set<Long> have, long id) {
		return have.contains(id) || cat.stream().anyMatch(n -> n.ParentId != null && n.ParentId == id && covers(cat, have, n.Id));
	}
	List<Map<String, Object>> tree(List<Node> cat, Long parent, Set<Long> keep, Map<Long, Integer> geek, Set<Long> selected) {
		List<Map<String, Object>> r = new ArrayList<>();
		for (Node n : cat) if (Objects.equals(n.ParentId, parent) && (keep == null || covers(cat, keep, n.Id)))
			r.add(m("Id", n.Id, "Name", n.Name, "Status", n.Status, "GeekStatus", geek.getOrDefault(n.Id, 2), "ParentId", n.ParentId,
					"IsSubGroup", n.IsSubGroup, "IsSelected", selected.contains(n.Id), "Children", tree(cat, n.Id, keep, geek, selected)));
		return r;
	}
	List<Node> cat(Call c) { return c.m.group(1).toLowerCase().startsWith("geekskills") ? skills : certs; }
	Map<Long, Integer> links(Call c, User u) { return cat(c) == skills ? u.Skills : u.Certs; }
	String nodeName(List<Node> cat, long id) { return cat.stream().filter(n -> n.Id == id).map(n -> n.Name).findFirst().orElse("?"); }
	boolean link(Map<Long, Integer> have, List<Node> cat, List<Long> ids) {
		for (long id : ids) need(cat.stream().anyMatch(n -> n.Id == id), 210, "Unknown id " + id);
		have.keySet().retainAll(ids);
		for (long id : ids) have.putIfAbsent(id, 0); // new links wait for approval
		return true;
	}
	long add(Map<Long, Integer> have, List<Node> cat, Call c) {
		Node n = new Node();
		n.Name = c.s("Name", "").trim();
		n.ParentId = c.has("ParentId") ? (long) c.d("ParentId", 0) : null;
		need(!n.Name.isEmpty(), 210, "The name is empty");
		need(n.ParentId == null || cat.stream().anyMatch(p -> p.Id == n.ParentId && p.IsSubGroup), 210, "No such group");
		n.Id = ++nextId; n.IsSubGroup = c.bool("IsSubGroup"); n.Status = 0;
		cat.add(n);
		have.put(n.Id, 0);
		return n.Id;
	}

	// ---- answer shapes ----
	Map<String, Object> badge(BadgeDef b, String base) {
		List<Map<String, Object>> files = new ArrayList<>();
		for (int i = 0; i < b.Files.size(); i++)
			files.add(m("Url", base + "/files/badge/" + b.Id + "/" + i, "Description", b.Files.get(i).get("Description"),
					"IsDownloadable", b.Files.get(i).get("IsDownloadable")));
		return m("Id", b.Id, "Description", b.Description, "Icon", base + "/files/badge/" + b.Id + ".png", "Files", files);
	}
	List<Map<String, Object>> badgesOf(User g, String base) { return g.Badges.stream().map(id -> badge(badges.get(id), base)).toList(); }
	List<Map<String, Object>> files(User g, String base) {
		return g.Files.stream().map(f -> m("Id", f.Id, "Name", f.Name, "Description", f.Description, "Type", f.Type, "GeekId", g.Id,
				"FileUrl", base + "/files/geek/" + f.Id)).toList();
	}
	Map<String, Object> gom(User g, Double lat, Double lng, String base) {
		double d = lat == null ? 0 : km(g.Lat, g.Lng, lat, lng);
		List<Order> jobs = mine(g);
		return m("Id", g.Id, "FirstName", g.FirstName, "LastName", g.LastName, "Email", g.Email, "Phone", g.Phone,
				"IsPhoneMobile", g.IsPhoneMobile, "IsDeveloper", g.IsDeveloper, "IsReferences", g.IsReferences, "IsCertified", g.IsCertified,
				"WorkPlace", g.WorkPlace, "PriceRate", g.PriceRate, "ArriveTimeSeconds", eta(d), "ArriveDistanceMeters", Math.round(d * 1000),
				"Rate", g.Rate, "PeopleRated", g.PeopleRated, "VideoUrl", g.IsVideoPublic ? g.VideoUrl : null, "IsVideoPublic", g.IsVideoPublic,
				"Location", new MP(g.Lat, g.Lng, nearest(g.Lat, g.Lng)), "NumberOfCompletedJobs", count(jobs, 5, 7),
				"NumberOfCancelledJobs", count(jobs, 3, 11), "NumberOfGeekCertificates", approved(g.Certs).size(),
				"NumberOfGeekSkils", approved(g.Skills).size(), "GeekFiles", files(g, base), "Badges", badgesOf(g, base));
	}
	Map<String, Object> profile(User u, String base) {
		List<Order> mine = mine(u);
		Map<String, Object> p = m("Id", u.Id, "Title", u.Title, "FirstName", u.FirstName, "LastName", u.LastName, "Email", u.Email,
				"Phone", u.Phone, "ImageHash", u.ImageHash, "IsPhoneMobile", u.IsPhoneMobile, "Address", u.Address, "Description", u.Description,
				"MailList", u.MailList, "CompanyId", u.CompanyId, "CompanyName", company(u), "PriceRate", Math.round(u.PriceRate),
				"IsActive", u.IsActive, "RoleId", u.RoleId, "CompletedRidesCount", count(mine, 5, 7), "CanceledRidesCount", count(mine, 8),
				"HasExternalLogin", u.HasExternalLogin, "Rate", u.Rate, "Links", u.Links, "PeopleRated", u.PeopleRated,
				"WorkPlace", u.WorkPlace, "InviteCode", u.InviteCode);
		if (u.RoleId == 4)
			p.putAll(m("IsCertified", u.IsCertified, "IsDeveloper", u.IsDeveloper, "IsReferences", u.IsReferences, "GeekFiles", files(u, base),
					"AvatarExists", u.image != null, "CertificatesExists", !u.Certs.isEmpty(), "SkillsExists", !u.Skills.isEmpty(),
					"IsVideoPublic", u.IsVideoPublic, "VideoUrl", u.VideoUrl, "Badges", badgesOf(u, base)));
		return p;
	}
	Map<String, Object> req(Order o, String base) {
		User c = users.get(o.CustomerId), g = users.get(o.GeekId != null ? o.GeekId : o.ChosenGeekId != null ? o.ChosenGeekId : -1L);
		MP pl = o.PickupLocation;
		long spent = o.SpentMs + (o.RunningSince > 0 ? now() - o.RunningSince : 0);
		Map<String, Object> r = m("Id", o.Id, "Status", o.Status, "PickupLocation", pl, "PickupTime", fmt(o.Pickup),
				"OrderAvailabilityTimeoutInSec", o.Status == 1 ? Math.max(0, (o.Created + o.Timeout * 1000L - now()) / 1000) : 0,
				"PriceEstimate", (g != null ? g.PriceRate : o.MaxPriceRate) * Math.max(1, Math.ceil(spent / 3600000.0)),
				"Skills", tree(skills, null, new HashSet<>(o.SkillIds), g == null ? Map.of() : g.Skills, new HashSet<>(o.SkillIds)),
				"Certificates", tree(certs, null, new HashSet<>(o.CertificateIds), g == null ? Map.of() : g.Certs, new HashSet<>(o.CertificateIds)),
				"SkillIds", o.SkillIds, "CertificateIds", o.CertificateIds, "MaxPriceRate", o.MaxPriceRate, "Description", o.Description,
				"WorkPlace", o.WorkPlace, "CustomerId", c.Id,
				"CustomerDetails", m("Rate", c.Rate, "PeopleRated", c.PeopleRated, "CompanyName", company(c), "Email", c.Email,
						"Phone", c.Phone, "IsPhoneMobile", c.IsPhoneMobile, "ShortName", shortName(c)));
		if (g != null) r.putAll(m("GeekId", g.Id, "GeekDetails", gom(g, pl.Lat, pl.Lng, base),
				"GeekCoordinates", m("UserId", g.Id, "Latitude", g.Lat, "Longitude", g.Lng, "Direction", g.Direction),
				"ArriveTimeSeconds", o.WorkPlace == 1 ? 0 : eta(km(g.Lat, g.Lng, pl.Lat, pl.Lng))));
		return r;
	}
	List<Map<String, Object>> reviews(User g, String base) {
		return orders.values().stream().filter(o -> Objects.equals(o.GeekId, g.Id) && o.Reviewed > 0)
				.sorted(Comparator.comparingLong(o -> -o.Reviewed)).map(o -> {
					User cu = users.get(o.CustomerId);
					return m("Date", fmt(o.Reviewed), "GeekFirstName", g.FirstName, "GeekLastName", g.LastName, "Company", company(cu),
							"ReviewComments", o.Notes, "Stars", o.GeekRating, "ReviewerImageUrl", avatar(cu, base), "JobDescription", o.Description,
							"Skills", o.RatedSkills.stream().map(id -> m("Id", String.valueOf(id), "Name", nodeName(skills, id))).toList());
				}).toList();
	}
	Map<String, Object> hist(Order o, String base) {
		User g = o.GeekId == null ? null : users.get(o.GeekId), cu = users.get(o.CustomerId);
		return m("Id", o.Id, "Status", o.Status, "CreationDate", fmt(o.Created), "TargetAddress", o.PickupLocation.Address,
				"CustomerRating", o.CustomerRating, "GeekRating", o.GeekRating, "Description", o.Description, "IsRemoteWork", o.WorkPlace == 1,
				"Geek", g == null ? null : m("Id", g.Id, "FirstName", g.FirstName, "LastName", g.LastName, "Email", g.Email, "ImageUrl", avatar(g, base)),
				"Customer", m("Id", cu.Id, "FirstName", cu.FirstName, "LastName", cu.LastName, "Email", cu.Email,
						"CompanyName", company(cu), "ImageUrl", avatar(cu, base)));
	}

	// ---- users ----
	/** Sign-up fields shared with UpdateProfile; absent keys keep the old values. */
	void edit(User u, Call c) {
		u.Title = c.s("Title", u.Title); u.FirstName = c.s("FirstName", u.FirstName).trim(); u.LastName = c.s("LastName", u.LastName).trim();
		u.Phone = c.s("Phone", u.Phone); u.Address = c.s("Address", u.Address); u.Description = c.s("Description", u.Description);
		u.VideoUrl = c.s("VideoUrl", u.VideoUrl);
		if (c.has("IsPhoneMobile")) u.IsPhoneMobile = c.bool("IsPhoneMobile");
		if (c.has("MailList")) u.MailList = c.bool("MailList");
		if (c.has("IsVideoPublic")) u.IsVideoPublic = c.bool("IsVideoPublic");
		if (u.RoleId == 4 && c.d("PriceRate", 0) > 0) u.PriceRate = (float) c.d("PriceRate", 0);
		if (u.RoleId == 4 && c.has("WorkPlace")) u.WorkPlace = c.i("WorkPlace", 3);
		need(!u.FirstName.isEmpty() && !u.LastName.isEmpty(), 210, "First and last name are required");
		Company co = companies.get((long) c.d("CompanyId", 0));
		String cn = c.s("CompanyName");
		if (cn != null && !cn.isBlank() && co == null) { // a known CompanyId wins; only without one is the name looked up or added
			co = companies.values().stream().filter(x -> x.Name.equalsIgnoreCase(cn.trim())).findFirst().orElse(null);
			if (co == null) { co = new Company(); co.Id = ++nextId; co.Name = cn.trim(); companies.put(co.Id, co); }
		}
		if (co != null) u.CompanyId = co.Id;
	}
	Object signUp(Call c, String provider) {
		String email = c.s("Email"), pw = c.s("Password"), token = c.s("Token"), invite = c.s("InviteCode");
		int role = provider == null ? c.i("RoleId", 3) : "Geek".equalsIgnoreCase(c.s("Role")) ? 4 : 3;
		need(role == 3 || role == 4, 210, "Unknown role");
		checkEmail(email, role, null);
		if (provider == null) {
			need(pw != null && !pw.isEmpty(), 101, "E-mail and password are required");
			need(pw.equals(c.s("ConfirmPassword")), 210, "The passwords do not match");
		} else need(token != null && !token.isEmpty(), 420, "The " + provider + " token is missing");
		User inviter = invite == null || invite.isBlank() ? null
				: users.values().stream().filter(x -> invite.trim().equalsIgnoreCase(x.InviteCode)).findFirst().orElse(null);
		need(invite == null || invite.isBlank() || inviter != null, 210, "The invite code is not valid");
		User u = new User();
		u.RoleId = role; u.Email = email.trim(); u.Password = provider == null ? pw : null; u.HasExternalLogin = provider != null;
		u.InvitedBy = inviter == null ? null : inviter.Id; u.Approved = role == 3;
		edit(u, c);
		u.Id = ++nextId;
		u.InviteCode = (u.FirstName.replaceAll("[^A-Za-z]", "") + u.Id).toUpperCase();
		users.put(u.Id, u);
		if (provider != null) social.put(account(provider, token), u.Id);
		return login(u, role == 4 ? 2 : 1);
	}

	// ---- places ----
	String addr(Place p) { return p.Name + (p.City != null ? ", " + p.City : "") + ", " + p.Country; }
	String nearest(double lat, double lng) {
		return places.stream().filter(p -> km(p.Lat, p.Lng, lat, lng) < 3).min(Comparator.comparingDouble(p -> km(p.Lat, p.Lng, lat, lng)))
				.map(this::addr).orElse(String.format(Locale.US, "%.5f, %.5f", lat, lng));
	}
	Map<String, Object> placeJson(Place p) {
		List<Object> comps = new ArrayList<>(List.of(m("long_name", p.Name, "short_name", p.Name, "types", List.of(p.City != null ? "route" : "locality", "political"))));
		if (p.City != null) comps.add(m("long_name", p.City, "short_name", p.City, "types", List.of("locality", "political")));
		comps.add(m("long_name", p.Country, "short_name", p.CountryCode, "types", List.of("country", "political")));
		return m("name", p.Name, "formatted_address", addr(p), "reference", p.Id, "place_id", p.Id, "id", p.Id,
				"types", List.of(p.City == null ? "locality" : "street_address"), "geometry", m("location", m("lat", p.Lat, "lng", p.Lng)),
				"address_components", comps);
	}
	/**
	 * These Places calls read no API key, unlike the Google Places web service, which answers
	 * status REQUEST_DENIED when the request has no valid key.
	 */
	Object places(Call c) {
		String kind = c.m.group(1).toLowerCase();
		if (kind.equals("details")) {
			String ref = c.q("reference") != null ? c.q("reference") : c.q("placeid");
			Place p = places.stream().filter(x -> x.Id.equals(ref)).findFirst().orElse(null);
			return json(200, p == null ? m("status", "NOT_FOUND") : m("status", "OK", "result", placeJson(p)));
		}
		List<Object> out = new ArrayList<>();
		if (kind.equals("geocode")) {
			String[] ll = c.q("latlng") == null ? new String[0] : c.q("latlng").split(",");
			// A latlng without exactly two parts gets this backend's ErrorCode envelope, and a
			// part that is not a number gets the 500 answer from handle. The Google Geocoding
			// service answers both with status INVALID_REQUEST.
			need(ll.length == 2, 210, "latlng=LAT,LNG is required");
			double a = Double.parseDouble(ll[0].trim()), o = Double.parseDouble(ll[1].trim());
			places.stream().filter(p -> km(p.Lat, p.Lng, a, o) < 3).sorted(Comparator.comparingDouble(p -> km(p.Lat, p.Lng, a, o)))
					.forEach(p -> out.add(placeJson(p)));
			// When no seeded place lies within 3 km, one result is returned with only an address,
			// a location and empty components. It has no place_id or types, which the Geocoding
			// service includes in each result.
			if (out.isEmpty()) out.add(m("formatted_address", nearest(a, o), "geometry", m("location", m("lat", a, "lng", o)), "address_components", List.of()));
			return json(200, m("status", "OK", "results", out));
		}
		boolean auto = kind.equals("autocomplete");
		String text = (auto ? c.q("input") : c.q("query")), comp = c.q("components"), types = c.q("types");
		List<String> words = text == null ? List.of() : List.of(text.toLowerCase().trim().split("[\\s,]+"));
		for (Place p : places) {
			List<String> have = List.of(addr(p).toLowerCase().split("[\\s,]+"));
			if (!words.stream().allMatch(w -> have.stream().anyMatch(x -> x.startsWith(w)))) continue;
			// Only one country is compared against the whole text after "country:". The Places
			// service accepts several countries joined by '|', and such a value never matches
			// here.
			if (auto && comp != null && comp.toLowerCase().startsWith("country:") && !comp.substring(8).equalsIgnoreCase(p.CountryCode)) continue;
			// (cities) is approximated by dropping every place that has a City. The Places service
			// instead restricts predictions to localities.
			if (auto && types != null && types.contains("cities") && p.City != null) continue;
			// Predictions carry only description and the ids, while the Places autocomplete
			// service also sends fields such as terms, matched_substrings and types.
			out.add(auto ? m("description", addr(p), "id", p.Id, "reference", p.Id, "place_id", p.Id) : placeJson(p));
		}
		return json(200, m("status", out.isEmpty() ? "ZERO_RESULTS" : "OK", auto ? "predictions" : "results", out));
	}

	// ---- files ----
	static byte[] icon(String hex) throws IOException {
		BufferedImage b = new BufferedImage(48, 48, BufferedImage.TYPE_INT_ARGB);
		for (int x = 0; x < 48; x++) for (int y = 0; y < 48; y++)
			if ((x - 23.5) * (x - 23.5) + (y - 23.5) * (y - 23.5) < 576) b.setRGB(x, y, 0xFF000000 | Integer.parseInt(hex, 16));
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(b, "png", o);
		return o.toByteArray();
	}
	Object file(Call c) throws IOException {
		long id = Long.parseLong(c.m.group(2));
		String tail = c.m.group(3);
		if (c.m.group(1).equalsIgnoreCase("badge")) {
			BadgeDef b = badges.get((int) id);
			if (b != null && ".png".equals(tail)) return new Raw(200, "image/png", icon(b.Color));
			int i = tail == null || !tail.startsWith("/") ? -1 : Integer.parseInt(tail.substring(1));
			if (b != null && i >= 0 && i < b.Files.size()) return text(200, b.Description + "\n" + b.Files.get(i).get("Description") + "\n");
		} else if (tail == null) {
			for (User u : users.values()) for (GeekFile f : u.Files)
				if (f.Id == id) return text(200, f.Name + "\n" + f.Description + "\n" + u.FirstName + " " + u.LastName + "\n");
		}
		return text(404, "Not found");
	}

	// ---- routes ----
	void routes() {
		on("/", false, null, c -> text(200, "Backend replacement (not the real service) is running.\n"));
		on("/api/action/getversions", false, null, c -> json(200, m("CurVersion", conf.CurVersion, "MinVersion", conf.MinVersion)));
		on("/places/(geocode|autocomplete|details|textsearch)/json", false, null, this::places);
		on("/files/(badge|geek)/(\\d+)(\\.png|/\\d+)?", false, null, this::file);

		// accounts
		on("/api/user/autorizated", true, false, c -> true);
		on("/api/user/login", false, null, c -> {
			User u = byEmail(c.s("email"));
			need(u != null, 410, "No user with this e-mail");
			need(u.Password != null && u.Password.equals(c.s("password")), 411, "Incorrect password");
			return login(u, c.i("Application", 1));
		});
		on("/api/user/(facebook|google|linkedin)login", false, null, c -> {
			String p = c.m.group(1).toLowerCase(), who = account(p, c.s("token"));
			Long id = social.get(who);
			// a stand-in's account with no link yet: the provider vouches for its e-mail, so that customer is logged in
			User known = id == null && !who.equals(p + ":" + c.s("token")) ? byEmail(who.substring(p.length() + 1)) : null;
			if (known != null) social.put(who, id = known.Id);
			need(id != null, 410, "No account is linked to this " + c.m.group(1) + " login");
			return login(users.get(id), c.i("Application", 1));
		});
		on("/api/user/signup", false, null, c -> signUp(c, null));
		on("/api/user/(facebook|google|linkedin)signup", false, null, c -> signUp(c, c.m.group(1)));
		on("/api/user/isemailvalid", false, false, c -> { checkEmail(c.q("email"), (int) c.qd("role"), null); return true; });
		on("/api/user/isinvitecodevalid", false, false, c -> users.values().stream().anyMatch(u -> u.InviteCode != null && u.InviteCode.equalsIgnoreCase(c.q("inviteCode"))));
		on("/api/user/passwordremind", false, false, c -> {
			User u = byEmail(c.q("email"));
			need(u != null, 410, "No user with this e-mail");
			mail("PasswordRemind", null, u.Email, "Password reminder", "Hello " + u.FirstName + ", set a new password with code " + rnd().substring(0, 6));
			return true;
		});
		on("/api/company/getcompaniesbyfilter", false, List.of(), c -> {
			String s = c.q("search") == null ? "" : c.q("search").toLowerCase();
			return companies.values().stream().filter(co -> co.Name.toLowerCase().contains(s)).sorted(Comparator.comparing(co -> co.Name)).toList();
		});
		on("/api/user/setpushid", true, false, c -> {
			need(c.q("pushId") != null && !c.q("pushId").isBlank(), 210, "pushId is missing");
			c.u.PushId = c.q("pushId");
			return true;
		});
		on("/api/user/getprofile", true, null, c -> profile(c.u, c.base));
		on("/api/user/updateprofile", true, false, c -> {
			String email = c.s("Email");
			if (email != null && !email.trim().equalsIgnoreCase(c.u.Email)) { checkEmail(email, c.u.RoleId, c.u); c.u.Email = email.trim(); }
			if (c.bool("ChangePassword")) {
				String pw = c.s("Password");
				need(pw != null && !pw.isEmpty() && pw.equals(c.s("ConfirmPassword")), 210, "The passwords do not match");
				c.u.Password = pw;
			}
			edit(c.u, c);
			return true;
		});
		on("/api/image/updateuserphoto", true, false, c -> {
			byte[] img;
			try { img = Base64.getMimeDecoder().decode(c.s("ImageBase64String", "")); } catch (IllegalArgumentException e) { img = new byte[0]; }
			need(img.length > 0, 210, "The image is empty or not Base64");
			c.u.image = img;
			c.u.ImageHash = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(img)).substring(0, 20);
			return true;
		});
		on("/api/user/logout", true, false, c -> tokens.remove(c.token) != null);
		on("/api/user/getimagehash/(\\d+)", false, null, c -> user(c.id()).ImageHash);
		on("/api/images(/thumbnails)?/users/(\\d+)/[^/]*", false, null, c -> {
			User u = users.get(Long.parseLong(c.m.group(2)));
			if (u == null || u.image == null) return text(404, "No image");
			return new Raw(200, "image/jpeg", u.image); // thumbnails: the same bytes
		});
		on("/api/user/getinviteduserscount", true, null, c -> m(
				"NumberOfGeeks", users.values().stream().filter(u -> Objects.equals(u.InvitedBy, c.u.Id) && u.RoleId == 4).count(),
				"NumberOfClients", users.values().stream().filter(u -> Objects.equals(u.InvitedBy, c.u.Id) && u.RoleId == 3).count()));
		on("/api/user/getrefferalcode", true, null, c -> c.u.InviteCode);
		on("/api/action/sendinvite", true, false, c -> {
			String to = c.s("EmailTo");
			need(to != null && to.contains("@"), 210, "The e-mail address is not valid");
			mail("Invite", c.u, to, "Invitation", c.s("Body"), "InviteCode", c.u.InviteCode);
			return true;
		});
		on("/api/action/sendemail", true, false, c -> { mail("Email", c.u, user(c.i("UserId", 0)).Email, c.s("Subject"), c.s("Body")); return true; });
		on("/api/contactus/sendemail", true, false, c -> {
			JsonObject loc = c.obj("Location");
			mail("ContactUs", c.u, "support", c.s("Subject"), c.s("Body"), "Location", loc == null ? null : GSON.fromJson(loc, MP.class));
			return true;
		});
		on("/api/contactus/geeknotfound", true, false, c -> { mail("GeekNotFound", c.u, "support", "No geek found", String.valueOf(c.obj("GeekSearchFilter"))); return true; });

		// geeks, skills, badges
		on("/api/action/findgeeks", true, List.of(), c -> {
			Filter f = new Filter(c.d("Lat", 0), c.d("Lng", 0), c.d("MaxRadius", 0), c.d("MaxPriceRate", 0),
					c.has("WorkPlace") ? c.i("WorkPlace", 3) : null, c.ids("SkillIds"), c.ids("CertIds"), false);
			c.u.LastLat = f.lat(); c.u.LastLng = f.lng();
			return find(f).stream().map(g -> gom(g, f.lat(), f.lng(), c.base)).toList();
		});
		on("/api/action/timetonearestgeek", true, null, c -> {
			double a = c.qd("lat"), o = c.qd("lng");
			c.u.LastLat = a; c.u.LastLng = o;
			return find(near(a, o, 0)).stream()
					.mapToLong(g -> Math.round(eta(km(g.Lat, g.Lng, a, o)) / 60.0)).min().orElse(0);
		});
		on("/api/action/timetoconcretegeek", true, null, c -> {
			User g = geek((long) c.qd("geekId"));
			return Math.round(eta(km(g.Lat, g.Lng, c.qd("lat"), c.qd("lng"))) / 60.0);
		});
		on("/api/action/findothergeeks", true, List.of(), c -> {
			double a = c.qd("lat"), o = c.qd("lng");
			return find(near(a, o, c.qd("radius"))).stream()
					.filter(g -> g.Id != c.u.Id).map(g -> gom(g, a, o, c.base)).toList();
		});
		on("/api/geek/details", true, null, c -> gom(geek((long) c.qd("id")), c.u.LastLat, c.u.LastLng, c.base));
		on("/api/geek/review", true, List.of(), c -> reviews(geek((long) c.qd("id")), c.base));
		on("/api/badge/badgedetailsfromgeek", true, null, c -> {
			BadgeDef b = badges.get((int) c.qd("badgeId"));
			need(b != null, 400, "No such badge");
			need(c.q("geekId") == null || geek((long) c.qd("geekId")).Badges.contains(b.Id), 400, "The geek has no such badge");
			return badge(b, c.base);
		});
		// the same calls on the two catalogues (group 1 tells which)
		on("/api/(geekskills/getallskills|geekcertificate/getallcertificates)", true, List.of(), c -> tree(cat(c), null, null, links(c, c.u), Set.of()));
		on("/api/(geekskills/getskillsbygeekid|geekcertificate/getcertsbygeekid)", true, List.of(), c -> {
			Map<Long, Integer> l = links(c, geek((long) c.qd("geekId")));
			return tree(cat(c), null, l.keySet(), l, Set.of());
		});
		on("/api/(geekskills/setskillsforgeek|geekcertificate/selectsertificatesforgeek)", true, false,
				c -> link(links(c, geekSelf(c)), cat(c), c.ids(cat(c) == skills ? "Skills" : "Certificates")));
		on("/api/(geekskills/addskill|geekcertificate/addcertificate)", true, null, c -> add(links(c, geekSelf(c)), cat(c), c));
		on("/api/interview/new", true, false, c -> {
			User g = geek(c.i("GeekId", 0));
			mail("Interview", c.u, g.Email, "Interview request", c.s("Notes", ""), "GeekId", g.Id, "SkillIds", c.ids("SkillIds"),
					"CertificateIds", c.ids("CertificateIds"), "MaxPriceRate", c.i("MaxPriceRate", 0), "Status", c.i("Status", 1));
			return true;
		});
		on("/api/geek/getstatus", true, null, c -> {
			User g = geekSelf(c);
			return m("Message", STATUS[g.Status], "Status", g.Status, "IsReadyState", !g.Approved ? 2 : g.Skills.isEmpty() ? 1 : 0);
		});
		on("/api/geek/setstatus", true, false, c -> {
			int s = c.i("Status", -1);
			need(s >= 0 && s <= 3, 210, "Unknown status");
			geekSelf(c).Status = s;
			return true;
		});
		on("/api/geek/getprofile", true, null, c -> profile(geekSelf(c), c.base));
		on("/api/action/setlocation", true, false, c -> {
			need(c.has("Lat") && c.has("Lng"), 210, "Lat and Lng are required");
			move(geekSelf(c), c.d("Lat", 0), c.d("Lng", 0));
			return true;
		});

		// orders
		on("/api/order/new", true, null, c -> {
			User u = c.u;
			JsonObject pl = c.obj("PickupLocation");
			need(u.RoleId == 3, 444, "Only clients can order a geek");
			need(pl != null, 444, "The pickup location is missing");
			need(orders.values().stream().noneMatch(o -> o.CustomerId == u.Id && ACTIVE.contains(o.Status)), 444, "You already have an active order");
			Order o = new Order();
			o.CustomerId = u.Id; o.PickupLocation = GSON.fromJson(pl, MP.class); o.Created = now(); o.Pickup = parseTime(c.s("PickupTime"), now());
			if (o.PickupLocation.Address == null || o.PickupLocation.Address.isBlank()) o.PickupLocation.Address = nearest(o.PickupLocation.Lat, o.PickupLocation.Lng);
			o.WorkPlace = c.i("WorkPlace", 3); o.MaxPriceRate = c.d("MaxPriceRate", 0); o.Description = c.s("Description");
			o.SkillIds = c.ids("SkillIds"); o.CertificateIds = c.ids("CertificateIds");
			if (c.has("GeekId")) {
				User g = geek(c.i("GeekId", 0));
				need(matches(g, new Filter(o.PickupLocation.Lat, o.PickupLocation.Lng, 0, 0, o.WorkPlace, List.of(), List.of(), true)), 444,
						g.FirstName + " is not available now");
				o.ChosenGeekId = g.Id;
				o.Offered.add(g.Id);
			} else find(filter(o)).forEach(g -> o.Offered.add(g.Id));
			o.Timeout = o.ChosenGeekId != null ? conf.AcceptTimeoutSec : conf.SearchTimeoutSec;
			o.Id = ++nextId; o.Status = 1;
			orders.put(o.Id, o);
			remember(u, o.PickupLocation);
			for (long g : o.Offered) push(g, 1, o.Id, "New job request from " + shortName(u) + " at " + o.PickupLocation.Address);
			return o.Id;
		});
		on("/api/order/pending", true, null, c -> {
			User u = c.u;
			for (Order o : orders.values())
				if (u.RoleId == 3 ? o.CustomerId == u.Id && ACTIVE.contains(o.Status) : Objects.equals(o.GeekId, u.Id) && WORKING.contains(o.Status)) return req(o, c.base);
			if (u.RoleId == 4) for (Order o : orders.values()) if (o.Status == 1 && offered(o, u)) return req(o, c.base);
			return null;
		});
		on("/api/order/scheduled", true, List.of(), c -> orders.values().stream()
				.filter(o -> (o.Status == 1 || o.Status == 2) && o.Pickup > now()
						&& (o.CustomerId == c.u.Id || Objects.equals(o.GeekId, c.u.Id) || o.Status == 1 && c.u.RoleId == 4 && offered(o, c.u)))
				.map(o -> req(o, c.base)).toList());
		on("/api/order/cancel/(\\d+)", true, false, c -> {
			Order o = order(c);
			need(o.CustomerId == c.u.Id, 103, "Not your order");
			need(List.of(1, 2, 3, 9).contains(o.Status), 432, "The order can't be cancelled at this stage");
			if (o.Status != 3) for (long g : o.GeekId != null ? Set.of(o.GeekId) : o.Offered) push(g, 3, o.Id, shortName(c.u) + " cancelled the request" + (c.q("reason") == null || c.q("reason").isBlank() ? "" : ": " + c.q("reason")));
			o.Status = 8; o.CancelReason = c.q("reason");
			return true;
		});
		on("/api/order/(accept|reject|start|start-v2|finish|pause|resume|fail)/(\\d+)", true, false, c -> {
			User g = geekSelf(c);
			Order o = order(c);
			String act = c.m.group(1).toLowerCase(), who = g.FirstName;
			long cu = o.CustomerId;
			boolean mine = Objects.equals(o.GeekId, g.Id), open = o.Status == 1 && offered(o, g);
			need(mine || open, 103, "This order is not yours");
			switch (act) {
				case "accept" -> {
					need(open, 400, "The order can't be accepted now");
					o.GeekId = g.Id; o.Status = 2;
					push(cu, 2, o.Id, who + " accepted your request" + (o.WorkPlace == 1 ? "" : " and is on the way"));
				}
				case "reject" -> {
					need(open || o.Status == 2, 400, "The order can't be rejected now");
					if (open && o.ChosenGeekId == null) o.Declined.add(g.Id);
					else { o.Status = 3; push(cu, 7, o.Id, who + " can't take your request: " + Objects.requireNonNullElse(c.q("reason"), "no reason given")); }
				}
				case "start", "start-v2" -> {
					need(mine && o.Status == 2, 400, "Only an accepted order can be started");
					if (act.equals("start-v2")) move(g, c.d("Lat", g.Lat), c.d("Lng", g.Lng));
					o.Status = 4; o.RunningSince = now();
					push(cu, 4, o.Id, who + " has arrived and started working");
				}
				case "pause" -> {
					need(mine && (o.Status == 4 || o.Status == 13), 442, "Cannot pause an order that is not started");
					done(o); o.Status = 6;
					push(cu, 12, o.Id, who + " paused the work");
				}
				case "resume" -> {
					need(mine && o.Status == 6, 441, "Cannot resume an order that is not paused");
					o.Status = 13; o.RunningSince = now();
					push(cu, 4, o.Id, who + " resumed the work");
				}
				case "finish" -> {
					need(mine && List.of(4, 6, 13).contains(o.Status), 400, "Only a started order can be finished");
					done(o); o.Status = 5;
					push(cu, 5, o.Id, who + " finished the job");
				}
				default -> {
					need(mine && WORKING.contains(o.Status), 400, "Only an order in progress can fail");
					done(o); o.Status = 11;
					push(cu, 11, o.Id, who + " could not complete the job");
				}
			}
			return true;
		});
		on("/api/order/setordercompletionparameters", true, false, c -> {
			Order o = orders.get((long) c.d("Id", 0));
			need(o != null && Objects.equals(o.GeekId, c.u.Id), 400, "No such order of yours");
			o.CompletedWithinOneIteration = c.bool("CompletedWithinoneIteration"); o.Price = c.i("Price", 0);
			return true;
		});
		on("/api/order/totaltimespentorder/(\\d+)", true, null, c -> {
			Order o = order(c);
			need(o.CustomerId == c.u.Id || Objects.equals(o.GeekId, c.u.Id), 103, "Not your order");
			long run = o.RunningSince > 0 ? now() - o.RunningSince : 0;
			return m("TimeSpent", (o.SpentMs + run) / 1000, "StartPending", o.RunningSince > 0 ? fmt(o.RunningSince) : null);
		});
		on("/api/order/review/(\\d+)", true, false, c -> {
			Order o = order(c);
			need(o.CustomerId == c.u.Id, 103, "Not your order");
			need(o.Status == 5 || o.Status == 11, 400, "The order can't be reviewed now");
			float r = (float) Math.max(0, Math.min(5, c.d("Rate", 0)));
			User g = users.get(o.GeekId);
			o.Status = 7; o.GeekRating = r; o.Notes = c.s("Notes"); o.RatedSkills = c.ids("Skills"); o.Reviewed = now();
			if (r > 0) { g.Rate = (g.Rate * g.PeopleRated + r) / (g.PeopleRated + 1); g.PeopleRated++; }
			return true;
		});
		on("/api/order/history", true, null, c -> {
			List<Order> mine = mine(c.u);
			return m("Orders", mine.stream().filter(o -> PAST.contains(o.Status)).sorted(Comparator.comparingLong(o -> -o.Created)).map(o -> hist(o, c.base)).toList(),
					"CanceledRidesCount", count(mine, 8), "CompletedRidesCount", count(mine, 5, 7));
		});
		on("/api/order/recentplaces", true, List.of(), c -> c.u.Recent);
	}
}
