/*
 * Stand-in for the ship's and the shore's JSON web service that the app calls through
 * CostaApp.getUrl/getBoardUrl/getShoreUrl, WsCallTask and backend/WebService (the real one can't be
 * had). Plain HTTP on 127.0.0.1, bases http://127.0.0.1:8779/board/ and http://127.0.0.1:8779/shore/
 * over one in-memory state (users, tokens, profiles, privacy, friends, missed calls, notifications,
 * purchases). It also serves the service contacts' images and the web-view pages named in the
 * configuration, and creates each user's chat account on the local XMPP server (prosody, domain
 * "localhost"). App: main(); tests: start(port)/stop() and the hooks at the bottom.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smackx.packet.VCard;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;

public class WebServiceStandIn implements HttpHandler {

	static final String XMPP_HOST = "127.0.0.1", XMPP_DOMAIN = "localhost", PLANNER = "http://127.0.0.1:8780/";
	static final int XMPP_PORT = 5222;
	static final String LOCALIZATION = "src/main/assets/localization.json"; // relative to /work/main
	static final String SHIP = "DEMO", PRODUCT = "VOIP_CRUISE", GENERIC = "registration_page_virtualplaza_error_2";
	static final double PRICE = 19.90;
	static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	// CountryCode, Culture, InternationalPrefix, DisplayName
	static final String[][] COUNTRIES = { { "IT", "it-IT", "+39", "Italia" }, { "DE", "de-DE", "+49", "Deutschland" },
			{ "FR", "fr-FR", "+33", "France" }, { "ES", "es-ES", "+34", "Espa\u00f1a" },
			{ "GB", "en-GB", "+44", "United Kingdom" }, { "US", "en-US", "+1", "United States" } };
	// CountryCode, CountyCode, DisplayName
	static final String[][] COUNTIES = { { "IT", "GE", "Genova" }, { "IT", "MI", "Milano" }, { "IT", "NA", "Napoli" },
			{ "IT", "RM", "Roma" }, { "IT", "VE", "Venezia" }, { "DE", "BY", "Bayern" }, { "DE", "BE", "Berlin" },
			{ "DE", "HH", "Hamburg" }, { "FR", "IDF", "\u00cele-de-France" }, { "FR", "PAC", "Provence-Alpes-C\u00f4te d'Azur" },
			{ "ES", "B", "Barcelona" }, { "ES", "M", "Madrid" }, { "GB", "ENG", "England" }, { "GB", "SCT", "Scotland" },
			{ "US", "CA", "California" }, { "US", "FL", "Florida" }, { "US", "NY", "New York" } };
	// phoneNumber, key, English name, Italian name, English description, Italian description, image colour
	static final String[][] SERVICES = {
			{ "100", "Reception", "Reception", "Reception", "Open 24 hours a day", "Aperta 24 ore su 24", "1565c0" },
			{ "200", "GuestService", "Guest Service", "Servizio Ospiti", "Excursions and bookings", "Escursioni e prenotazioni", "2e7d32" } };

	static class User {
		boolean board, profile, isPublic, privacySaved, paid, enabled;
		String login, password, cabin = "", email = "", firstname = "", lastname = "", disembark = "", expiry = "";
		String id = "", voicePassword, chatPassword = "", nickname = "", prefix = "", phone = "", gender = "";
		String deviceId, model, notificationToken;
		List<String> beacons = new ArrayList<String>(); // ProximityNotification: regionId+major+minor
		boolean[] privacy = new boolean[5]; // TDP, IM, DAA, EMail, Phone
		List<String> friends = new ArrayList<String>();
		List<String[]> missedCalls = new ArrayList<String[]>(); // Caller, UTC time
		List<String[]> notifications = new ArrayList<String[]>(); // Id, service phone, text
	}

	private static WebServiceStandIn instance;

	private final HttpServer server;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final String root;
	private final List<User> users = new ArrayList<User>();
	private final Map<String, User> tokens = new HashMap<String, User>();
	private final List<String> logs = new ArrayList<String>();
	private final SecureRandom random = new SecureRandom();
	private boolean shipOnline = true, sendLogs;
	private int nextMessage = 1, appUpdate;
	private Map<String, String> q; // the current request's parameters, names in lower case

	private WebServiceStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		root = "http://127.0.0.1:" + port + "/";
		server.createContext("/", this);
		server.setExecutor(pool);
		server.start();
	}

	public static synchronized void start(int port) throws IOException {
		if (instance == null)
			instance = new WebServiceStandIn(port);
	}

	public static synchronized void stop() {
		if (instance != null) {
			instance.server.stop(0);
			instance.pool.shutdown();
			instance = null;
		}
	}

	public static void main(String[] args) throws IOException {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8779);
		System.out.println("web service stand-in on " + instance.root + "board/ and " + instance.root + "shore/");
	}

	public void handle(HttpExchange x) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body;
		try {
			byte[] in = x.getRequestBody().readAllBytes();
			String[] path = x.getRequestURI().getRawPath().split("/");
			String base = path.length > 1 ? path[1] : "", m = path.length > 2 ? path[2].toLowerCase() : "";
			Object r;
			synchronized (WebServiceStandIn.class) {
				q = params(x.getRequestURI().getRawQuery());
				String ctype = x.getRequestHeaders().getFirst("Content-Type");
				if (ctype != null && ctype.startsWith("application/x-www-form-urlencoded"))
					q.putAll(params(new String(in, StandardCharsets.UTF_8)));
				if (base.equals("images") && path.length > 2)
					r = image(path[2]);
				else if (!base.equals("board") && !base.equals("shore"))
					r = null;
				else if (base.equals("board") && !shipOnline)
					r = Integer.valueOf(503);
				else if (m.equals("vcardimageresizer"))
					r = resize(in, x.getRequestHeaders().getFirst("Content-Type"));
				else
					r = call(base.equals("board"), m);
			}
			if (r == null)
				r = Integer.valueOf(404);
			if (r instanceof Integer) {
				status = (Integer) r;
				body = new byte[0];
			} else if (r instanceof byte[]) {
				type = "image/png";
				body = (byte[]) r;
			} else {
				if (r instanceof String)
					type = ((String) r).startsWith("<") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8";
				body = r.toString().getBytes(StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			type = "text/plain";
			body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			x.getResponseBody().write(body);
		x.close();
	}

	private Object call(boolean board, String m) throws Exception {
		if (m.equals("check"))
			return check(board);
		if (m.equals("getmobileconfiguration"))
			return ok(configuration(board));
		if (m.equals("getmobilelocalization")) {
			JSONArray languages = languages();
			return languages == null ? err("ConfigurationError", GENERIC) : ok(languages);
		}
		if (m.equals("getcountrylist")) {
			JSONArray a = new JSONArray();
			for (String[] c : COUNTRIES)
				a.put(new JSONObject().put("CountryCode", c[0]).put("Culture", c[1]).put("InternationalPrefix", c[2]).put("DisplayName", c[3]));
			return ok(a);
		}
		if (m.equals("getcountylistforcountry")) {
			JSONArray a = new JSONArray();
			for (String[] c : COUNTIES)
				if (c[0].equalsIgnoreCase(p("countrycode")))
					a.put(new JSONObject().put("CountyCode", c[1]).put("DisplayName", c[2]));
			return ok(a);
		}
		if (m.equals("register"))
			return board ? registerOnBoard() : registerAshore();
		if (m.equals("login")) {
			User u = find(p("username"), false);
			if (u == null || !u.password.equals(p("password")))
				return err("AuthFailed", "authorization_failed_error");
			u.deviceId = p("deviceid");
			u.model = p("model");
			return ok(userData(u, token(u)));
		}
		if (m.equals("loginaida")) {
			// No passenger list here: a board user may have no last name, so cabin and PIN (the password) decide
			for (User u : users)
				if (u.board && u.cabin.equals(p("cabinnumber")) && u.password.equals(p("pincode"))
						&& (u.lastname.isEmpty() || u.lastname.equalsIgnoreCase(p("lastname")))) {
					u.deviceId = p("deviceid");
					return ok(userData(u, token(u)));
				}
			return err("AuthFailed", "authorization_failed_error");
		}
		if (m.equals("getregistereduserslist")) {
			JSONArray a = new JSONArray();
			for (User u : users)
				if (u.profile)
					a.put(new JSONObject().put("CountryCode", u.prefix).put("PhoneNumber", u.phone));
			return ok(a);
		}
		if (m.equals("getpubliccontactsvcards")) {
			JSONArray a = new JSONArray();
			String part = p("partialnickname").toLowerCase();
			for (User u : users)
				if (u.profile && u.isPublic && u.nickname.toLowerCase().contains(part))
					a.put(new JSONObject().put("Username", u.id).put("Nickname", u.nickname)
							.put("StringBinaryPhoto", p("includephoto").equalsIgnoreCase("true") ? photo(u) : "null"));
			return ok(a);
		}
		if (m.equals("getuservcard")) {
			for (User u : users)
				if (u.profile && u.id.equals(p("username")))
					return ok(new JSONObject().put("Nickname", u.nickname).put("StringBinaryPhoto", photo(u)));
			return err("InvalidAccountId", GENERIC);
		}
		if (m.equals("infocruise") || m.equals("findyourway"))
			return page(board, m);
		if (m.equals("logcollector")) {
			logs.add("account=" + p("account") + " id=" + p("id") + " model=" + p("model") + "\n" + p("data"));
			System.out.println("stand-in LogCollector: account=" + p("account") + ", " + p("data").length() + " chars");
			return ok(null);
		}

		// everything below needs a valid token
		User u = tokens.get(p("authtoken"));
		if (u == null)
			return err("AuthFailed", "authorization_failed_error");
		if (m.equals("retrieveprofile")) {
			if (!u.profile)
				return err("GenericError", "login_retrive_profile_error");
			u.deviceId = p("deviceid");
			return ok(profile(u, new JSONObject()).put("StringBinaryPhoto", photo(u)));
		}
		if (m.equals("createprofile"))
			return createProfile(u);
		if (m.equals("updateprofile")) {
			u.isPublic = bool(p("ispublic"));
			return ok(null);
		}
		if (m.equals("getprivacysettings"))
			return ok(privacy(u));
		if (m.equals("setprivacysettings")) {
			String[] names = { "privacytdp", "privacyim", "privacydaa", "contactbyemail", "contactbyphone" };
			for (int i = 0; i < names.length; i++)
				u.privacy[i] = p(names[i]).equalsIgnoreCase("Y");
			u.privacySaved = true;
			return ok(null);
		}
		if (m.equals("setfriendslist")) {
			u.friends.clear();
			for (String f : p("idlist").split(","))
				if (!f.trim().isEmpty())
					u.friends.add(f.trim());
			return ok(null);
		}
		if (m.equals("getfriendslist"))
			return ok(new JSONArray(u.friends));
		if (m.equals("getincomingcallslist")) {
			JSONArray a = new JSONArray();
			for (String[] c : u.missedCalls)
				a.put(new JSONObject().put("Caller", c[0]).put("TimestampDateTimeString", c[1]));
			u.missedCalls.clear(); // each missed call is told once
			return ok(a);
		}
		if (m.equals("getpendingnotifications")) {
			JSONArray a = new JSONArray();
			for (String[] n : u.notifications)
				a.put(new JSONObject().put("Id", n[0]).put("Sender", "service_" + n[1]).put("MessageTypeString", "TextOnly")
						.put("PayloadUrl", "").put("PayloadLength", 0).put("TextMessage", n[2]));
			return ok(a);
		}
		if (m.equals("marknotificationasread")) {
			for (String[] n : u.notifications)
				if (n[0].equals(p("msgid"))) {
					u.notifications.remove(n);
					return ok(null);
				}
			return err("InvalidMessageId", GENERIC);
		}
		if (m.equals("setnotificationtoken")) {
			u.notificationToken = p("notificationtoken");
			u.deviceId = p("deviceid");
			u.model = p("devicemodel");
			return ok(null);
		}
		if (m.equals("proximitynotification")) {
			u.beacons.add(p("regionid") + "+" + p("major") + "+" + p("minor"));
			return ok(null);
		}
		if (m.equals("getproductslist"))
			return ok(new JSONArray().put(new JSONObject().put("Id", PRODUCT).put("Description", "Chat and calls for the whole cruise")
					.put("Currency", "EUR").put("TotalPrice", PRICE)));
		if (m.equals("buyvoip")) {
			if (!p("productid").equals(PRODUCT))
				return err("UnknownProduct", GENERIC);
			if (Math.abs(Double.parseDouble(p("price")) - PRICE) > 0.005)
				return err("PriceHasChanged", "price_has_changed_error");
			if (!u.board)
				return err("UserIsNotOnACruise", "user_is_not_on_a_cruise_error");
			if (u.enabled)
				return err("AlreadyPurchased", "already_purchased_error");
			if (!u.paid) // no payment without a test's markPaid
				return err("GenericError", "registration_page_virtualplaza_buyservice_err_text_1");
			u.enabled = true;
			u.expiry = u.disembark + " 23:59:59";
			return ok(Boolean.TRUE);
		}
		return null;
	}

	// Board answers "Onboard"; shore answers "Onboard" only to an embarked user while the ship is reachable.
	private JSONObject check(boolean board) throws JSONException {
		String token = p("authtoken");
		User u = tokens.get(token);
		boolean embarked = u != null && u.board;
		boolean onboard = board || (embarked && shipOnline);
		JSONObject c = new JSONObject().put("ExpectedStatusString", onboard ? "Onboard" : "Shore").put("ExpectedStatus", onboard ? 0 : 1)
				.put("ExpectedShipCode", onboard ? SHIP : "").put("ShipCode", board ? SHIP : "").put("IsEmbarked", embarked)
				.put("MinProtocolVersion", 1).put("ServiceIsEnabled", u != null && u.enabled)
				.put("ShowPrivacyReminder", u != null && !u.privacySaved).put("DisembarkingDateString", u == null ? "" : u.disembark)
				.put("ServiceExpirationDateTimeString", u == null ? "" : u.expiry);
		return u == null && !token.isEmpty() ? env(1, "AuthFailed", "authorization_failed_error", c) : ok(c);
	}

	private JSONObject registerOnBoard() throws Exception {
		String badge = p("badgenumber"), email = p("email").trim();
		if (!badge.matches("[A-Za-z0-9]+"))
			return err("InvalidBadgeNumber", "invalid_badge_number_error");
		if (find(badge, false) != null || (!email.isEmpty() && find(email, false) != null))
			return err("UserAlreadyRegistered", "user_already_registered_error");
		if (p("cabinnumber").isEmpty())
			return err("CabinNumberMismatch", "registration_page_register_error_field_2");
		if (!date(p("birthdate")))
			return err("BirthDateMismatch", GENERIC);
		if (!email.isEmpty() && !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return err("InvalidEMailAddress", "form_invalid_email_address");
		if (p("password").length() < 6)
			return err("InvalidPasswordOnRegister", "form_bad_password_length");
		User u = newUser(badge, email);
		u.board = true;
		u.cabin = p("cabinnumber");
		u.firstname = p("firstname").trim(); // optional: the ship's passenger names, for the cruise planner
		u.lastname = p("lastname").trim();
		u.disembark = LocalDate.now().plusDays(7).toString();
		u.deviceId = p("macaddress");
		u.model = p("model");
		return ok(userData(u, token(u)));
	}

	private JSONObject registerAshore() throws Exception {
		String email = p("email").trim(), country = p("country");
		if (!p("gender").equals("M") && !p("gender").equals("F"))
			return err("InvalidGenderValue", GENERIC);
		if (p("firstname").trim().isEmpty())
			return err("InvalidFirstNameValue", "form_firstname_required");
		if (p("lastname").trim().isEmpty())
			return err("InvalidLastNameValue", "form_surname_required");
		boolean known = false, county = false;
		for (String[] c : COUNTRIES)
			known |= c[0].equals(country);
		for (String[] c : COUNTIES)
			county |= c[0].equals(country) && c[1].equals(p("province"));
		if (!known)
			return err("InvalidCountryValue", "form_country_required");
		if (!county)
			return err("InvalidProvinceValue", "form_province_required");
		if (!date(p("birthdate")))
			return err("BirthDateMismatch", GENERIC);
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
			return err("InvalidEMailAddress", "form_invalid_email_address");
		if (find(email, false) != null)
			return err("EMailAlreadyUsed", "user_already_registered_error");
		if (p("password").length() < 6)
			return err("InvalidPasswordOnRegister", "form_bad_password_length");
		User u = newUser(email, email);
		u.firstname = p("firstname").trim();
		u.lastname = p("lastname").trim();
		u.gender = p("gender");
		return ok(userData(u, token(u)));
	}

	private User newUser(String login, String email) {
		User u = new User();
		u.login = login;
		u.email = email;
		u.password = p("password");
		u.voicePassword = secret();
		users.add(u);
		return u;
	}

	// The Id is the phone uid (prefix digits + number) that the contacts code uses as SIP/XMPP user,
	// so the chat account is made here, when the phone number becomes known.
	private JSONObject createProfile(User u) throws Exception {
		String prefix = p("internationalphoneprefix").replaceAll("[^0-9]", ""), phone = p("phonenumber"), nick = p("nickname").trim();
		if (nick.isEmpty())
			return err("GenericError", "registration_page_login_error_field_3");
		if (prefix.isEmpty() || !phone.matches("[0-9]{5,15}"))
			return err("InvalidPhoneNumber", "invalid_phone_number");
		String id = prefix + phone;
		for (User o : users)
			if (o != u && o.id.equals(id))
				return err("InvalidPhoneNumber", "invalid_phone_number");
		if (!id.equals(u.id)) {
			u.id = id;
			u.chatPassword = chatPassword(id);
			xmppRegister(id, u.chatPassword);
		}
		u.prefix = prefix;
		u.phone = phone;
		u.nickname = nick;
		u.isPublic = bool(p("ispublic"));
		u.profile = true;
		u.deviceId = p("deviceid");
		u.model = p("model");
		return ok(userData(u, p("authtoken")));
	}

	private JSONObject userData(User u, String token) throws JSONException {
		return profile(u, new JSONObject()).put("AccountType", "Guest").put("AuthToken", token).put("CanRetrieveProfile", u.profile)
				.put("DisembarkingDateString", u.disembark).put("ServiceExpirationDateTimeString", u.expiry)
				.put("Firstname", u.firstname).put("Lastname", u.lastname).put("Friends", new JSONArray(u.friends))
				.put("Id", u.id).put("ShipCode", u.board ? SHIP : "").put("CabinNumber", u.cabin);
	}

	private static JSONObject profile(User u, JSONObject o) throws JSONException {
		return o.put("VoicePassword", u.voicePassword).put("ChatPassword", u.chatPassword).put("Nickname", u.nickname)
				.put("InternationalPhonePrefix", u.prefix.isEmpty() ? "" : "+" + u.prefix).put("PhoneNumber", u.phone)
				.put("CompletePhoneNumber", u.prefix.isEmpty() ? "" : "+" + u.prefix + u.phone).put("IsPublic", u.isPublic);
	}

	private static JSONObject privacy(User u) throws JSONException {
		String[] flags = { "TDP", "IM", "DAA" }, channels = { "EMail", "Phone" };
		JSONObject d = new JSONObject().put("SkipPrivacyView", u.privacySaved);
		JSONObject[] f = new JSONObject[4], c = new JSONObject[4];
		String[] groups = { "Visible", "Mandatory", "Enabled", "NotSpecified" };
		for (int g = 0; g < 4; g++) {
			d.put(groups[g] + "Flags", f[g] = new JSONObject());
			d.put(groups[g] + "Channels", c[g] = new JSONObject());
		}
		for (int i = 0; i < 5; i++) {
			JSONObject[] o = i < 3 ? f : c;
			String name = i < 3 ? flags[i] : channels[i - 3];
			o[0].put(name, true);
			o[1].put(name, i == 0); // consent to data processing is mandatory
			o[2].put(name, u.privacy[i]);
			o[3].put(name, !u.privacySaved);
		}
		return d;
	}

	private JSONObject configuration(boolean board) throws Exception {
		JSONArray services = new JSONArray();
		List<String> cultures = new ArrayList<String>();
		JSONArray languages = languages();
		for (int i = 0; languages != null && i < languages.length(); i++)
			cultures.add(languages.getJSONObject(i).getString("culture"));
		if (cultures.isEmpty())
			cultures.add("en-US");
		for (String[] s : SERVICES) {
			JSONArray details = new JSONArray();
			for (String c : cultures) {
				boolean it = c.startsWith("it");
				details.put(new JSONObject().put("Culture", c).put("Name", s[it ? 3 : 2]).put("Description", s[it ? 5 : 4]));
			}
			services.put(new JSONObject().put("phoneNumber", s[0]).put("key", s[1]).put("imageUrl", root + "images/" + s[0] + ".png")
					.put("Details", details));
		}
		String base = root + (board ? "board/" : "shore/");
		return new JSONObject().put("sipServerAddress", "127.0.0.1:5060").put("xmppServerAddress", XMPP_DOMAIN + ":" + XMPP_PORT)
				.put("serviceContacts", services).put("externalCallPrefix", "ext")
				.put("iBeaconRegionString", "e2c56db5-dffb-48d2-b060-d0f5a71096e0+1").put("BeaconMaximumDistance", "10")
				.put("sendLogsToServer", sendLogs).put("CruisePlannerShoreSideUrl", PLANNER).put("CruisePlannerOnBoardUrl", PLANNER)
				.put("AppUpdateAndroidVersion", appUpdate).put("PhoneNumberMaxThreshold", 9).put("PhoneNumberMinThreshold", 6)
				.put("MaxChatMessages", 100).put("InfoCruiseWebViewUrl", base + "InfoCruise?")
				.put("FindYourWayWebViewUrl", board ? base + "FindYourWay?" : ""); // finding the way is for on board only
	}

	private static JSONArray languages() {
		try {
			String s = new String(Files.readAllBytes(Paths.get(LOCALIZATION)), StandardCharsets.UTF_8);
			return new JSONObject(s).getJSONObject("d").getJSONArray("Data");
		} catch (Exception e) {
			System.err.println("stand-in: no localization: " + e);
			return null;
		}
	}

	private Object page(boolean board, String m) {
		User u = tokens.get(p("authenticationtoken"));
		if (m.equals("findyourway"))
			return board ? "<html><body><h2>Find your way</h2><ul><li>Deck 3: Reception, Guest Service</li>"
					+ "<li>Deck 5: Restaurants</li><li>Deck 9: Pools</li>" + (u != null && u.board ? "<li>Your cabin: " + u.cabin + "</li>" : "")
					+ "</ul></body></html>" : null;
		String s = u == null ? "<p>Please sign in.</p>" : !u.board ? "<p>You are not on a cruise.</p>"
				: "<p>Ship: " + SHIP + "</p><p>Cabin: " + u.cabin + "</p><p>Disembarking: " + u.disembark + "</p>";
		return "<html><body><h2>Your cruise</h2>" + s + "</body></html>";
	}

	private static Object image(String name) throws IOException {
		for (String[] s : SERVICES)
			if (name.equals(s[0] + ".png")) {
				BufferedImage img = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
				Graphics2D g = img.createGraphics();
				g.setColor(new Color(Integer.parseInt(s[6], 16)));
				g.fillRect(0, 0, 96, 96);
				g.dispose();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(img, "png", out);
				return out.toByteArray();
			}
		return null;
	}

	// multipart part "uploaded" (a JPEG) scaled to fit 128x128, answered as base64 JPEG text
	private static Object resize(byte[] body, String ctype) throws IOException {
		if (ctype == null || !ctype.contains("boundary="))
			return Integer.valueOf(400);
		String boundary = "--" + ctype.substring(ctype.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
		String s = new String(body, StandardCharsets.ISO_8859_1);
		int part = s.indexOf("name=\"uploaded\"");
		if (part < 0)
			return Integer.valueOf(400);
		int start = s.indexOf("\r\n\r\n", part) + 4, end = s.indexOf("\r\n" + boundary, start);
		BufferedImage src = ImageIO.read(new ByteArrayInputStream(s.substring(start, end).getBytes(StandardCharsets.ISO_8859_1)));
		if (src == null)
			return Integer.valueOf(400);
		double f = Math.min(1, 128.0 / Math.max(src.getWidth(), src.getHeight()));
		int w = Math.max(1, (int) Math.round(src.getWidth() * f)), h = Math.max(1, (int) Math.round(src.getHeight() * f));
		BufferedImage dst = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = dst.createGraphics();
		g.drawImage(src.getScaledInstance(w, h, java.awt.Image.SCALE_SMOOTH), 0, 0, null);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(dst, "jpg", out);
		return Base64.getEncoder().encodeToString(out.toByteArray());
	}

	// ---- XMPP (prosody): account creation and the user's vCard photo

	private static XMPPConnection xmpp() {
		ConnectionConfiguration c = new ConnectionConfiguration(XMPP_HOST, XMPP_PORT, XMPP_DOMAIN);
		c.setSendPresence(false);
		c.setRosterLoadedAtLogin(false);
		return new XMPPConnection(c);
	}

	private static void xmppRegister(String id, String password) {
		XMPPConnection c = xmpp();
		try {
			c.connect();
			c.getAccountManager().createAccount(id, password);
			System.out.println("stand-in: chat account " + id + "@" + XMPP_DOMAIN + " created");
		} catch (Exception e) {
			System.err.println("stand-in: chat account " + id + " not created: " + e);
		} finally {
			c.disconnect();
		}
	}

	private static String photo(User u) {
		if (u.id.isEmpty())
			return "null";
		XMPPConnection c = xmpp();
		try {
			c.connect();
			c.login(u.id, u.chatPassword, "standin");
			VCard v = new VCard();
			v.load(c);
			if (v.getAvatar() != null)
				return Base64.getEncoder().encodeToString(v.getAvatar());
		} catch (Exception e) {
			// no chat server or no vCard yet
		} finally {
			c.disconnect();
		}
		return "null";
	}

	// Same id, same password: an account left on prosody by an earlier run of the stand-in still works.
	private static String chatPassword(String id) throws Exception {
		byte[] h = MessageDigest.getInstance("SHA-256").digest(("standin-chat:" + id).getBytes(StandardCharsets.UTF_8));
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 8; i++)
			s.append(String.format("%02x", h[i]));
		return s.toString();
	}

	// ---- helpers

	private String token(User u) {
		String t = secret() + secret();
		tokens.put(t, u);
		return t;
	}

	private String secret() {
		return String.format("%016x", random.nextLong());
	}

	private User find(String name, boolean byId) {
		for (User u : users)
			if (u.login.equalsIgnoreCase(name) || (!u.email.isEmpty() && u.email.equalsIgnoreCase(name)) || (byId && u.id.equals(name)))
				return u;
		return null;
	}

	private String p(String name) {
		String v = q.get(name);
		return v == null ? "" : v;
	}

	private static Map<String, String> params(String raw) {
		Map<String, String> m = new HashMap<String, String>();
		if (raw != null)
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (!kv.isEmpty())
					m.put(decode(i < 0 ? kv : kv.substring(0, i)).toLowerCase(), i < 0 ? "" : decode(kv.substring(i + 1)));
			}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	private static boolean bool(String s) {
		return s.equals("1") || s.equalsIgnoreCase("true");
	}

	private static boolean date(String s) {
		try {
			return LocalDate.parse(s).isBefore(LocalDate.now());
		} catch (Exception e) {
			return false;
		}
	}

	private static JSONObject ok(Object data) throws JSONException {
		return env(0, "Success", "", data);
	}

	private static JSONObject err(String code, String key) throws JSONException {
		return env(1, code, key, null);
	}

	private static JSONObject env(int n, String code, String key, Object data) throws JSONException {
		return new JSONObject().put("d", new JSONObject().put("DebugMessage", "").put("ErrorCode", n).put("ErrorCodeString", code)
				.put("ErrorMessageKey", key).put("Data", data == null ? JSONObject.NULL : data));
	}

	// ---- hooks for tests (user = badge number, e-mail or Id)

	private static User user(String name) {
		User u = instance.find(name, true);
		if (u == null)
			throw new IllegalArgumentException("no user " + name);
		return u;
	}

	/** The payment for this user went through: BuyVoip may now enable the service. */
	public static synchronized void markPaid(String user) {
		user(user).paid = true;
	}

	/** false: the ship's network is gone, every /board/ call answers 503 (tries the board/shore switch). */
	public static synchronized void setShipOnline(boolean online) {
		instance.shipOnline = online;
	}

	/** The configuration's AppUpdateAndroidVersion (0 at start). */
	public static synchronized void setAppUpdateVersion(int versionCode) {
		instance.appUpdate = versionCode;
	}

	public static synchronized String gender(String user) {
		return user(user).gender;
	}

	/** The user's privacy choices fall due again: Check asks for the reminder. */
	public static synchronized void remindPrivacy(String user) {
		user(user).privacySaved = false;
	}

	public static synchronized void addMissedCall(String user, String caller) {
		user(user).missedCalls.add(new String[] { caller, LocalDateTime.now(ZoneOffset.UTC).format(STAMP) });
	}

	/** A text message from a service contact (SERVICES phone number, e.g. "100"); returns its Id. */
	public static synchronized String addNotification(String user, String servicePhone, String text) {
		String id = String.valueOf(instance.nextMessage++);
		user(user).notifications.add(new String[] { id, servicePhone, text });
		return id;
	}

	public static synchronized List<String> collectedLogs() {
		return new ArrayList<String>(instance.logs);
	}

	/** The configuration's sendLogsToServer (false at start). */
	public static synchronized void setSendLogsToServer(boolean on) {
		instance.sendLogs = on;
	}

	public static synchronized String notificationToken(String user) {
		return user(user).notificationToken;
	}

	/** The beacons ProximityNotification reported for this user, oldest first. */
	public static synchronized List<String> beacons(String user) {
		return new ArrayList<String>(user(user).beacons);
	}
}
