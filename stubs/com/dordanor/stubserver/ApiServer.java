// Stand-in for the app's own API server (the server behind Cloud/Grease; not reachable here). A small working
// server on 127.0.0.1 that keeps its data in memory and answers the commands the app sends:
//   api/v2/user: CreateUser, GetTemporaryCredentials, UpdateUser, RegisterGoogleToken, SyncUserStats,
//                CheckEmailExists, RequestPasswordReset, CreateAccessToken, UpdateNotifs
//   api/user: VerifySubscription, RequestOtp, FormatPhoneNumber      api/push: RegisterFCMToken
//   api/coupons: CheckCoupon, RedeemCoupon      api/portal-link: SendPortalLink
//   api/fs/v2/user: CreateFamilyShareAccessToken, CreateFamilyShare      zip: ZipKeys
//   api/slideshows: CreateSlideshow      api/share: CreateShare      api/remotevar: GetRemoteVariables
//   api/topcard: PullTopCardFeed, PullNotifs      api/places: search      api/colorize (a JPEG in, a JPEG out)
// and serves the pages its links point to (shares, photo website, portal, zips). Photos on those pages come from
// S3Server when it runs in the same process. The app reaches it when the system property "dordanor.api.url"
// holds the URL that start() returns. It verifies no store purchase: a user is never marked as paid.
package com.dordanor.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Local replacement of the app's API server. Start it with {@link #start(int)} (or from the
 * command line: {@code ApiServer [port] [s3Port] [s3Folder]}, which also starts {@link S3Server})
 * and stop it with {@link #stop()}.
 */
public final class ApiServer {
    // Answer codes, as the app reads them
    static final int OK = 0;
    static final int ERR_UNKNOWN_COMMAND = 2;
    static final int ERR_BAD_REQUEST = 100;
    static final int ERR_BAD_TOKEN = 101;
    static final int ERR_LOGIN = 102;
    static final int ERR_NOT_FOUND = 103;
    static final int ERR_MAIL_IN_USE = 104;
    static final int ERR_NO_PLAN = 106;
    static final int ERR_EXPIRED = 107;
    static final int ERR_BAD_PASSWORD = 108;
    static final int ERR_COUPON = 110;
    static final int ERR_BAD_PHONE = 111;
    static final int ERR_PHONE_IN_USE = 112;

    private static final int MAX_FAILED_LOGINS = 5;
    private static final long CREDENTIALS_LIFETIME_MS = 12 * 3600 * 1000L;
    private static final long OTP_LIFETIME_MS = 10 * 60 * 1000L;
    private static final int MAX_PLACES = 20;

    private static HttpServer sServer;
    private static ExecutorService sExecutor;
    private static String sBaseUrl;
    private static State sState = new State();
    private static final SecureRandom sRandom = new SecureRandom();

    private ApiServer() {}

    /**
     * Starts the server on 127.0.0.1 with no data.
     * @param port the port, or 0 for any free one
     * @return the base URL, e.g. "http://127.0.0.1:8080/", for the setting "dordanor.api.url"
     */
    public static synchronized String start(int port) throws IOException {
        if (sServer != null) throw new IllegalStateException("ApiServer is already running at " + sBaseUrl);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", ApiServer::handle);
        sExecutor = Executors.newCachedThreadPool();
        server.setExecutor(sExecutor);
        sState = new State();
        server.start();
        sServer = server;
        sBaseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return sBaseUrl;
    }

    /** Stops the server and forgets its data. */
    public static synchronized void stop() {
        if (sServer == null) return;
        sServer.stop(0);
        sExecutor.shutdownNow();
        sServer = null;
        sExecutor = null;
        sBaseUrl = null;
        sState = new State();
    }

    /** {@code ApiServer [port] [s3Port] [s3Folder]}: runs both servers until the process is stopped. */
    public static void main(String[] args) throws IOException {
        String api = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        int s3Port = args.length > 1 ? Integer.parseInt(args[1]) : 9000;
        String s3 = args.length > 2 ? S3Server.start(s3Port, new File(args[2])) : S3Server.start(s3Port);
        System.out.println("API server at " + api + "  (-Ddordanor.api.url=" + api + ")");
        System.out.println("S3 server at " + s3 + "  (-Ddordanor.s3.url=" + s3 + ")");
    }

    // Setup for tests: things the server's operators would create

    /** Adds a coupon that can be redeemed {@code uses} times; {@code type} as the app knows it (e.g. "UNLOCK_ONCE"). */
    public static void addCoupon(String code, String type, int uses) {
        synchronized (sState) {
            sState.coupons.put(code.toUpperCase(Locale.US), new Coupon(type, uses));
        }
    }

    /** Adds the partner logo that the app fetches after redeeming the coupon {@code code}. */
    public static void addLogo(String code, byte[] png) {
        synchronized (sState) {
            sState.logos.put(code.toLowerCase(Locale.US), png);
        }
    }

    /** Adds a card to the top card feed (it needs at least "Identifier" and "Icon"). */
    public static void addTopCard(JSONObject card) {
        synchronized (sState) {
            sState.topCards.add(card);
        }
    }

    /** Adds a notification for every user (with "NotifType" and its "id" or "Identifier"). */
    public static void addNotification(JSONObject notification) {
        synchronized (sState) {
            sState.notifications.add(notification);
        }
    }

    /** Sets a remote variable (A/B test value) that every user gets. */
    public static void setRemoteVariable(String name, Object value) {
        synchronized (sState) {
            try {
                sState.remoteVariables.put(name, value);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }
    }

    /** The one-time code last sent by "SMS" to {@code phoneNumber} (as formatted by the server), or null. */
    public static String getOtp(String phoneNumber) {
        synchronized (sState) {
            Otp otp = sState.otps.get(phoneNumber);
            return otp != null ? otp.code : null;
        }
    }

    // DATA
    ///////

    private static final class Account {
        final String id;
        final JSONObject user = new JSONObject();
        String passwordHash;
        String passwordSalt;
        String fbToken;
        String googleToken;
        String fcmToken;
        int failedLogins;
        String familyPin;
        final Set<String> readNotifications = new HashSet<>();
        final Set<String> usedCoupons = new HashSet<>();

        Account(String id) {
            this.id = id;
        }

        String mail() {
            return user.optString("UserMail", "");
        }

        String phone() {
            return user.optString("PhoneNumber", "");
        }

        JSONArray loginMethods() {
            JSONArray methods = new JSONArray();
            if (passwordHash != null) methods.put("Password");
            if (!mail().isEmpty()) methods.put("UserMail");
            if (!phone().isEmpty()) methods.put("PhoneNumber");
            if (fbToken != null) methods.put("FBBusinessToken");
            if (googleToken != null) methods.put("GoogleIDToken");
            return methods;
        }

        boolean hasActivePlan() {
            return !user.isNull("BackupPlan") && user.optInt("BackupExpired", 0) == 0;
        }
    }

    /** An access token: the account it opens, and whether it is a read-only photo website visitor. */
    private static final class Session {
        final Account account;
        final boolean familyVisitor;

        Session(Account account, boolean familyVisitor) {
            this.account = account;
            this.familyVisitor = familyVisitor;
        }
    }

    private static final class Coupon {
        final String type;
        int usesLeft;

        Coupon(String type, int uses) {
            this.type = type;
            this.usesLeft = uses;
        }
    }

    private static final class Otp {
        final String code;
        final long expires;

        Otp(String code, long expires) {
            this.code = code;
            this.expires = expires;
        }
    }

    private static final class Share {
        final Account account;
        final JSONArray photos;
        final JSONObject metadata;

        Share(Account account, JSONArray photos, JSONObject metadata) {
            this.account = account;
            this.photos = photos;
            this.metadata = metadata;
        }
    }

    private static final class State {
        final Map<String, Account> accounts = new HashMap<>();
        final Map<String, Session> sessions = new HashMap<>();
        final Map<String, Otp> otps = new HashMap<>();
        final Map<String, Coupon> coupons = new HashMap<>();
        final List<JSONObject> topCards = new ArrayList<>();
        final List<JSONObject> notifications = new ArrayList<>();
        final JSONObject remoteVariables = new JSONObject();
        final Map<String, Share> shares = new HashMap<>();
        final Map<String, byte[]> logos = new HashMap<>();
        final Map<String, JSONArray> slideshows = new HashMap<>();
        final Map<String, byte[]> zips = new HashMap<>();

        Account findBy(String field, String value) {
            if (value == null || value.isEmpty()) return null;
            for (Account a : accounts.values()) {
                if (value.equalsIgnoreCase(a.user.optString(field, null))) return a;
            }
            return null;
        }
    }

    /** An error answer: {"Code": code, "Message": message, "Details": details}. */
    private static final class ApiError extends Exception {
        final int code;
        final JSONObject details;

        ApiError(int code, String message) {
            this(code, message, null);
        }

        ApiError(int code, String message, JSONObject details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    // HTTP
    ///////

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String endpoint = path.replaceAll("^/+|/+$", "");
            if (exchange.getRequestMethod().equals("GET")) {
                servePage(exchange, endpoint);
            } else if (!exchange.getRequestMethod().equals("POST")) {
                sendJson(exchange, 405, error(ERR_BAD_REQUEST, "Use POST", null));
            } else if (endpoint.equals("api/colorize")) {
                colorize(exchange);
            } else {
                runCommand(exchange, endpoint);
            }
        } catch (Exception e) {
            sendJson(exchange, 500, error(1, "Server error: " + e, null));
        } finally {
            exchange.close();
        }
    }

    private static void runCommand(HttpExchange exchange, String endpoint) throws IOException {
        JSONObject request;
        try {
            request = new JSONObject(new String(S3Server.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            sendJson(exchange, 400, error(ERR_BAD_REQUEST, "The body must be a JSON object", null));
            return;
        }
        String command = request.optString("Command", "");
        String token = bearerToken(exchange);
        JSONObject answer;
        try {
            synchronized (sState) {
                answer = dispatch(endpoint, command, request, token);
            }
            answer.put("Code", OK);
        } catch (ApiError e) {
            answer = error(e.code, e.getMessage(), e.details);
        } catch (JSONException e) {
            answer = error(ERR_BAD_REQUEST, "Bad argument: " + e.getMessage(), null);
        }
        sendJson(exchange, answer.optInt("Code") == ERR_UNKNOWN_COMMAND ? 404 : 200, answer);
    }

    private static JSONObject dispatch(String endpoint, String command, JSONObject request, String token) throws ApiError, JSONException {
        switch (endpoint + ":" + command) {
            case "api/v2/user:CreateUser": return createUser();
            case "api/v2/user:GetTemporaryCredentials": return getTemporaryCredentials(token);
            case "api/v2/user:UpdateUser": return updateUser(account(token), request.getJSONObject("User"));
            case "api/v2/user:RegisterGoogleToken": return registerGoogleToken(account(token), request.getString("GoogleIDToken"));
            case "api/v2/user:SyncUserStats": account(token); return new JSONObject();
            case "api/v2/user:CheckEmailExists": return checkEmailExists(request.getString("UserMail"));
            case "api/v2/user:RequestPasswordReset": return requestPasswordReset(request.getString("UserMail"));
            case "api/v2/user:CreateAccessToken": return createAccessToken(request.getJSONObject("Credentials"));
            case "api/v2/user:UpdateNotifs": return updateNotifications(account(token), request.getJSONArray("Notifs"));
            case "api/user:VerifySubscription": return new JSONObject().put("User", userJson(account(token)));
            case "api/user:RequestOtp": return requestOtp(request.getString("PhoneNumber"), request.optString("CountryCode"), request.optString("Text"));
            case "api/user:FormatPhoneNumber": return new JSONObject().put("PhoneNumber", formatPhone(request.getString("PhoneNumber"), request.optString("CountryCode")));
            case "api/push:RegisterFCMToken": account(token).fcmToken = request.getString("Token"); return new JSONObject();
            case "api/coupons:CheckCoupon": return checkCoupon(account(token), request.getString("Code"));
            case "api/coupons:RedeemCoupon": return redeemCoupon(account(token), request.getString("Code"));
            case "api/portal-link:SendPortalLink": return sendPortalLink(account(token));
            case "api/fs/v2/user:CreateFamilyShareAccessToken": return createFamilyShareAccessToken(request.getString("FamilySharePin"));
            case "api/fs/v2/user:CreateFamilyShare": return createFamilyShare(account(token), request.getString("FamilyShareTitle"));
            case "zip:ZipKeys": return zipKeys(account(request.optString("Token", token)), request.getJSONArray("Keys"), request.optString("UserMail"));
            case "api/slideshows:CreateSlideshow": return createSlideshow(account(token), request.getJSONArray("Photos"));
            case "api/share:CreateShare": return createShare(session(token).account, request.getJSONArray("Photos"), request.optJSONObject("Metadata"));
            case "api/remotevar:GetRemoteVariables": return new JSONObject().put("Values", new JSONObject(sState.remoteVariables.toString())).put("Events", new JSONArray());
            case "api/topcard:PullTopCardFeed": account(token); return new JSONObject().put("TopCards", new JSONArray(sState.topCards));
            case "api/topcard:PullNotifs": return pullNotifications(account(token));
            case "api/places:search": return searchPlaces(request.getString("query"));
            default: throw new ApiError(ERR_UNKNOWN_COMMAND, "Unknown command " + command + " on " + endpoint);
        }
    }

    // Accounts

    private static Session session(String token) throws ApiError {
        Session session = token != null ? sState.sessions.get(token) : null;
        if (session == null) throw new ApiError(ERR_BAD_TOKEN, "Invalid access token");
        return session;
    }

    /** The account of a user's own token (a photo website visitor's token opens nothing here). */
    private static Account account(String token) throws ApiError {
        Session session = session(token);
        if (session.familyVisitor) throw new ApiError(ERR_BAD_TOKEN, "Not allowed with a photo website token");
        return session.account;
    }

    private static String newToken(Account account, boolean familyVisitor) {
        String token = randomString(40, "abcdefghijklmnopqrstuvwxyz0123456789");
        sState.sessions.put(token, new Session(account, familyVisitor));
        return token;
    }

    private static JSONObject userJson(Account account) throws JSONException {
        return new JSONObject(account.user.toString());
    }

    /** Temporary storage credentials, shaped like the ones of AWS STS. */
    private static JSONObject credentials() throws JSONException {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        // The keys are random characters rather than ones issued by AWS STS, so any AWS service
        // would refuse them; only the field names and the "ASIA" prefix that STS gives temporary
        // access key IDs follow STS.
        return new JSONObject()
                .put("AccessKeyId", "ASIA" + randomString(16, "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567"))
                .put("SecretAccessKey", randomString(40, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"))
                .put("SessionToken", randomString(64, "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"))
                .put("Expiration", format.format(new Date(System.currentTimeMillis() + CREDENTIALS_LIFETIME_MS)) + "GMT");
    }

    private static JSONObject loginAnswer(Account account, String token) throws JSONException {
        return new JSONObject()
                .put("AccessToken", new JSONObject().put("Token", token))
                .put("User", userJson(account))
                .put("Credentials", credentials());
    }

    private static JSONObject createUser() throws JSONException {
        Account account = new Account(randomString(24, "0123456789abcdef"));
        account.user.put("UserId", account.id);
        sState.accounts.put(account.id, account);
        log("new user " + account.id);
        return loginAnswer(account, newToken(account, false));
    }

    private static JSONObject getTemporaryCredentials(String token) throws ApiError, JSONException {
        Session session = session(token);
        if (session.familyVisitor && (session.account.familyPin == null || !session.account.hasActivePlan())) {
            throw new ApiError(ERR_BAD_TOKEN, "The photo website is closed");
        }
        return new JSONObject().put("User", userJson(session.account)).put("Credentials", credentials());
    }

    /** Merges the user's details; the login keys are kept apart and the payment state is the server's own. */
    private static JSONObject updateUser(Account account, JSONObject info) throws ApiError, JSONException {
        if (info.has("UserMail")) {
            String mail = info.getString("UserMail").trim().toLowerCase(Locale.US);
            Account other = sState.findBy("UserMail", mail);
            if (other != null && other != account) {
                throw new ApiError(ERR_MAIL_IN_USE, "This e-mail address is already registered",
                        new JSONObject().put("LoginMethods", other.loginMethods()));
            }
            info.put("UserMail", mail);
        }
        if (info.has("PhoneNumber")) {
            Account other = sState.findBy("PhoneNumber", info.getString("PhoneNumber"));
            if (other != null && other != account) {
                throw new ApiError(ERR_PHONE_IN_USE, "This phone number is already registered",
                        new JSONObject().put("LoginMethods", other.loginMethods()));
            }
        }
        if (info.has("FBBusinessToken")) {
            String fbToken = info.getString("FBBusinessToken");
            for (Account other : sState.accounts.values()) {
                if (other != account && fbToken.equals(other.fbToken)) {
                    throw new ApiError(ERR_MAIL_IN_USE, "This Facebook account is already registered",
                            new JSONObject().put("LoginMethods", other.loginMethods()));
                }
            }
            account.fbToken = fbToken;
        }
        if (info.has("Password")) {
            account.passwordSalt = randomString(16, "0123456789abcdef");
            account.passwordHash = hash(account.passwordSalt, info.getString("Password"));
        }
        Iterator<String> keys = info.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals("Password") || key.equals("FBBusinessToken") || key.equals("UserId") || key.equals("BackupPayed")) continue;
            account.user.put(key, info.get(key));
        }
        return new JSONObject().put("User", userJson(account));
    }

    private static JSONObject registerGoogleToken(Account account, String googleToken) throws ApiError, JSONException {
        for (Account other : sState.accounts.values()) {
            if (other != account && googleToken.equals(other.googleToken)) {
                throw new ApiError(ERR_MAIL_IN_USE, "This Google account is already registered",
                        new JSONObject().put("LoginMethods", other.loginMethods()));
            }
        }
        account.googleToken = googleToken;
        return new JSONObject();
    }

    private static JSONObject checkEmailExists(String mail) throws ApiError {
        if (sState.findBy("UserMail", mail.trim()) == null) throw new ApiError(ERR_NOT_FOUND, "No user with this e-mail address");
        return new JSONObject();
    }

    private static JSONObject requestPasswordReset(String mail) throws ApiError {
        Account account = sState.findBy("UserMail", mail.trim());
        if (account == null) throw new ApiError(ERR_NOT_FOUND, "No user with this e-mail address");
        log("password reset mail to " + account.mail());
        return new JSONObject();
    }

    private static JSONObject createAccessToken(JSONObject credentials) throws ApiError, JSONException {
        Account account;
        if (credentials.has("UserMail") && credentials.has("Password")) {
            account = sState.findBy("UserMail", credentials.getString("UserMail").trim());
            if (account == null || account.passwordHash == null) throw new ApiError(ERR_BAD_PASSWORD, "Incorrect e-mail or password");
            if (account.failedLogins >= MAX_FAILED_LOGINS) throw blocked();
            if (!account.passwordHash.equals(hash(account.passwordSalt, credentials.getString("Password")))) {
                account.failedLogins++;
                if (account.failedLogins >= MAX_FAILED_LOGINS) throw blocked();
                throw new ApiError(ERR_BAD_PASSWORD, "Incorrect e-mail or password");
            }
            account.failedLogins = 0;
        } else if (credentials.has("PhoneNumber") && credentials.has("OTP")) {
            String phone = credentials.getString("PhoneNumber");
            Otp otp = sState.otps.get(phone);
            account = sState.findBy("PhoneNumber", phone);
            if (account == null || otp == null || otp.expires < System.currentTimeMillis()
                    || !otp.code.equals(credentials.getString("OTP").trim())) {
                throw new ApiError(ERR_LOGIN, "Wrong code", new JSONObject().put("Status", "BAD_OTP"));
            }
            sState.otps.remove(phone);
        } else if (credentials.has("FBBusinessToken") || credentials.has("GoogleIDToken")) {
            account = null;
            for (Account a : sState.accounts.values()) {
                if (credentials.optString("FBBusinessToken", "\0").equals(a.fbToken)
                        || credentials.optString("GoogleIDToken", "\0").equals(a.googleToken)) {
                    account = a;
                }
            }
            if (account == null) throw new ApiError(ERR_NOT_FOUND, "Unknown business token");
        } else {
            throw new ApiError(ERR_BAD_REQUEST, "No credentials");
        }
        log("login of " + account.id);
        return loginAnswer(account, newToken(account, false));
    }

    private static ApiError blocked() throws JSONException {
        return new ApiError(ERR_LOGIN, "Too many failed logins", new JSONObject().put("Status", "USER_BLOCKED"));
    }

    private static JSONObject requestOtp(String phoneNumber, String countryCode, String text) throws ApiError, JSONException {
        String phone = formatPhone(phoneNumber, countryCode);
        if (sState.findBy("PhoneNumber", phone) == null) throw new ApiError(ERR_NOT_FOUND, "No user with this phone number");
        String code = randomString(6, "0123456789");
        sState.otps.put(phone, new Otp(code, System.currentTimeMillis() + OTP_LIFETIME_MS));
        String sms = (text == null || text.isEmpty() ? "Your code: %d" : text).replace("%d", code);
        log("SMS to " + phone + ": " + sms);
        return new JSONObject().put("PhoneNumber", phone);
    }

    private static JSONObject updateNotifications(Account account, JSONArray ids) throws JSONException {
        for (int i = 0; i < ids.length(); i++) {
            account.readNotifications.add(ids.getString(i));
        }
        return new JSONObject();
    }

    private static JSONObject pullNotifications(Account account) throws JSONException {
        JSONArray notifications = new JSONArray();
        for (JSONObject n : sState.notifications) {
            String id = n.has("id") ? n.optString("id") : n.optString("Identifier");
            if (!account.readNotifications.contains(id)) notifications.put(n);
        }
        return new JSONObject().put("Notifs", notifications);
    }

    // Coupons

    private static Coupon findCoupon(String code) throws ApiError, JSONException {
        Coupon coupon = sState.coupons.get(code.trim().toUpperCase(Locale.US));
        if (coupon == null) throw couponError("INVALID_COUPON", "Invalid code");
        if (coupon.usesLeft <= 0) throw couponError("COUPON_FINISHED", "This code has run out");
        return coupon;
    }

    private static ApiError couponError(String reason, String message) throws JSONException {
        return new ApiError(ERR_COUPON, message, new JSONObject().put("Reason", reason));
    }

    private static JSONObject checkCoupon(Account account, String code) throws ApiError, JSONException {
        Coupon coupon = findCoupon(code);
        return new JSONObject().put("Coupon", new JSONObject().put("Code", code.trim().toUpperCase(Locale.US)).put("Type", coupon.type));
    }

    /** Uses up one redemption and gives the account what the coupon grants. */
    private static JSONObject redeemCoupon(Account account, String code) throws ApiError, JSONException {
        String upper = code.trim().toUpperCase(Locale.US);
        Coupon coupon = findCoupon(upper);
        if (account.usedCoupons.contains(upper)) throw couponError("ALREADY_USED_BY_USER", "Already used");
        coupon.usesLeft--;
        account.usedCoupons.add(upper);
        if (coupon.type.toUpperCase(Locale.US).contains("FREE_SUBSCRIPTION")) {
            account.user.put("BackupPlan", "PREMIUM_TIER");
            account.user.put("BackupSKU", "COUPON_" + upper);
            account.user.put("BackupExpired", 0);
        } else if (coupon.type.equalsIgnoreCase("UNLOCK_FOREVER")) {
            account.user.put("Upgraded", 1);
        }
        log("coupon " + upper + " (" + coupon.type + ") redeemed by " + account.id);
        return new JSONObject().put("Coupon", new JSONObject().put("Code", upper).put("Type", coupon.type));
    }

    // Photo website, shares, zips

    private static JSONObject createFamilyShare(Account account, String title) throws ApiError, JSONException {
        if (!account.hasActivePlan()) throw new ApiError(ERR_NO_PLAN, "A photo website needs an active plan");
        if (account.familyPin == null) {
            String pin;
            do {
                pin = randomString(6, "0123456789");
            } while (findByPin(pin) != null);
            account.familyPin = pin;
        }
        String url = sBaseUrl + "family/" + account.familyPin;
        account.user.put("FamilyShareTitle", title);
        return new JSONObject().put("FamilySharePin", account.familyPin).put("FamilyShareURL", url).put("FamilyShareTitle", title);
    }

    private static Account findByPin(String pin) {
        for (Account a : sState.accounts.values()) {
            if (pin.equals(a.familyPin)) return a;
        }
        return null;
    }

    private static JSONObject createFamilyShareAccessToken(String pin) throws ApiError, JSONException {
        Account account = findByPin(pin.trim());
        if (account == null) throw new ApiError(ERR_BAD_PASSWORD, "Wrong PIN");
        if (!account.hasActivePlan()) throw new ApiError(ERR_EXPIRED, "The photo website has expired");
        return loginAnswer(account, newToken(account, true));
    }

    private static JSONObject createShare(Account account, JSONArray photos, JSONObject metadata) throws JSONException {
        String id = randomString(10, "abcdefghijkmnpqrstuvwxyz23456789");
        sState.shares.put(id, new Share(account, photos, metadata != null ? metadata : new JSONObject()));
        String url = sBaseUrl + "s/" + id;
        String title = metadata != null ? metadata.optString("TITLE", "Photos") : "Photos";
        return new JSONObject().put("URL", url).put("ShareId", id)
                .put("HTML", "<p>" + S3Server.xml(title) + "</p><p><a href=\"" + url + "\">" + url + "</a></p>");
    }

    private static JSONObject createSlideshow(Account account, JSONArray photos) throws JSONException {
        String id = randomString(10, "abcdefghijkmnpqrstuvwxyz23456789");
        sState.slideshows.put(id, photos);
        return new JSONObject().put("Status", "OK").put("SlideshowId", id);
    }

    private static JSONObject sendPortalLink(Account account) throws ApiError, JSONException {
        if (account.mail().isEmpty()) throw new ApiError(ERR_NOT_FOUND, "No e-mail address to send the link to");
        String url = sBaseUrl + "portal/" + account.id;
        log("portal link mail to " + account.mail() + ": " + url);
        return new JSONObject().put("Status", "OK").put("URL", url);
    }

    /** Zips the user's photos with the given keys ("album/file.jpg") and answers the zip's address. */
    private static JSONObject zipKeys(Account account, JSONArray keys, String mail) throws JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < keys.length(); i++) {
                S3Server.StoredObject object = S3Server.findInAnyBucket(account.id + "/" + keys.getString(i));
                if (object == null) continue;
                zip.putNextEntry(new ZipEntry(keys.getString(i)));
                zip.write(Files.readAllBytes(object.data.toPath()));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new JSONException("Can't build the zip: " + e.getMessage());
        }
        String id = randomString(12, "abcdefghijkmnpqrstuvwxyz23456789");
        sState.zips.put(id, bytes.toByteArray());
        String url = sBaseUrl + "zip/" + id + ".zip";
        if (mail != null && !mail.isEmpty()) log("zip link mail to " + mail + ": " + url);
        return new JSONObject().put("Status", "OK").put("URL", url);
    }

    private static void servePage(HttpExchange exchange, String path) throws IOException {
        String[] parts = path.split("/");
        byte[] body = null;
        String type = "text/html; charset=utf-8";
        synchronized (sState) {
            if (parts.length == 2 && parts[0].equals("s") && sState.shares.containsKey(parts[1])) {
                Share share = sState.shares.get(parts[1]);
                List<String> keys = new ArrayList<>();
                for (int i = 0; i < share.photos.length(); i++) {
                    JSONObject photo = share.photos.optJSONObject(i);
                    if (photo != null && photo.has("Key")) keys.add(share.account.id + "/" + photo.optString("Key"));
                }
                String title = share.metadata.optString("TITLE", "Photos");
                if (share.metadata.has("YEAR")) title += " (" + share.metadata.optInt("YEAR") + ")";
                body = photoPage(title, keys);
            } else if (parts.length == 2 && parts[0].equals("family") && findByPin(parts[1]) != null) {
                Account account = findByPin(parts[1]);
                body = photoPage(account.user.optString("FamilyShareTitle", "Photos"), userPhotos(account));
            } else if (parts.length == 2 && parts[0].equals("portal") && sState.accounts.containsKey(parts[1])) {
                Account account = sState.accounts.get(parts[1]);
                body = photoPage("Your photos", userPhotos(account));
            } else if (parts.length == 2 && parts[0].equals("logos") && sState.logos.containsKey(parts[1].replace(".png", ""))) {
                body = sState.logos.get(parts[1].replace(".png", ""));
                type = "image/png";
            } else if (parts.length == 2 && parts[0].equals("zip") && sState.zips.containsKey(parts[1].replace(".zip", ""))) {
                body = sState.zips.get(parts[1].replace(".zip", ""));
                type = "application/zip";
            }
        }
        if (body == null) {
            sendJson(exchange, 404, error(ERR_NOT_FOUND, "Not found", null));
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The user's photos in storage: album pictures, without thumbnails or side files. */
    private static List<String> userPhotos(Account account) {
        List<String> photos = new ArrayList<>();
        for (List<String> keys : S3Server.allKeys(account.id + "/").values()) {
            for (String key : keys) {
                String name = key.toLowerCase(Locale.US);
                if (name.endsWith(".jpg") && !name.contains("thumb")) photos.add(key);
            }
        }
        return photos;
    }

    private static byte[] photoPage(String title, List<String> keys) throws IOException {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(S3Server.xml(title)).append("</title></head><body><h1>").append(S3Server.xml(title)).append("</h1>");
        String s3 = S3Server.getUrl();
        for (String key : keys) {
            S3Server.StoredObject object = S3Server.findInAnyBucket(key);
            if (object != null && s3 != null) {
                html.append("<img style=\"max-width:100%\" src=\"").append(S3Server.xml(s3 + "/" + object.bucket + "/" + key)).append("\"><br>");
            } else {
                html.append("<p>").append(S3Server.xml(key.substring(key.indexOf('/') + 1))).append("</p>");
            }
        }
        return html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8);
    }

    // Colorization

    /**
     * Colorizes a black and white JPEG. There is no trained network here: each pixel's brightness
     * is mapped onto a warm photographic palette (cool shadows, skin-toned midtones, cream highlights).
     */
    private static void colorize(HttpExchange exchange) throws IOException {
        byte[] photo = S3Server.readAll(exchange.getRequestBody());
        try {
            synchronized (sState) {
                account(bearerToken(exchange));
            }
        } catch (ApiError e) {
            sendJson(exchange, 200, error(e.code, e.getMessage(), null));
            return;
        }
        BufferedImage gray = ImageIO.read(new ByteArrayInputStream(photo));
        if (gray == null) {
            sendJson(exchange, 200, error(ERR_BAD_REQUEST, "Not a JPEG image", null));
            return;
        }
        float[][] stops = {{0f, 0.05f, 0.05f, 0.08f}, {0.35f, 0.36f, 0.28f, 0.24f}, {0.7f, 0.86f, 0.70f, 0.57f}, {1f, 1f, 0.98f, 0.94f}};
        BufferedImage color = new BufferedImage(gray.getWidth(), gray.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < gray.getHeight(); y++) {
            for (int x = 0; x < gray.getWidth(); x++) {
                int rgb = gray.getRGB(x, y);
                float l = (0.299f * ((rgb >> 16) & 0xff) + 0.587f * ((rgb >> 8) & 0xff) + 0.114f * (rgb & 0xff)) / 255f;
                int s = 1;
                while (s < stops.length - 1 && l > stops[s][0]) s++;
                float t = (l - stops[s - 1][0]) / (stops[s][0] - stops[s - 1][0]);
                int r = Math.round(255 * (stops[s - 1][1] + t * (stops[s][1] - stops[s - 1][1])));
                int g = Math.round(255 * (stops[s - 1][2] + t * (stops[s][2] - stops[s - 1][2])));
                int b = Math.round(255 * (stops[s - 1][3] + t * (stops[s][3] - stops[s - 1][3])));
                color.setRGB(x, y, (r << 16) | (g << 8) | b);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(color, "jpg", out);
        byte[] body = out.toByteArray();
        exchange.getResponseHeaders().set("Content-Type", "image/jpeg");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream o = exchange.getResponseBody()) {
            o.write(body);
        }
    }

    // Places

    /**
     * Finds countries and cities whose name starts with (or else holds) the query, from the
     * country names and time zone cities the JVM knows.
     */
    private static JSONObject searchPlaces(String query) throws JSONException {
        String q = query.trim().toLowerCase(Locale.US);
        List<JSONObject> starts = new ArrayList<>();
        List<JSONObject> contains = new ArrayList<>();
        if (!q.isEmpty()) {
            for (String country : Locale.getISOCountries()) {
                String name = new Locale("", country).getDisplayCountry(Locale.ENGLISH);
                addPlace(q, name, name, "country:" + country, new JSONArray().put("country").put("political"), starts, contains);
            }
            Set<String> seen = new HashSet<>();
            for (String zone : TimeZone.getAvailableIDs()) {
                String[] p = zone.split("/");
                if (p.length < 2 || !p[0].matches("Africa|America|Antarctica|Asia|Atlantic|Australia|Europe|Indian|Pacific")) continue;
                String city = p[p.length - 1].replace('_', ' ');
                if (!seen.add(city)) continue;
                String area = p.length > 2 ? p[1].replace('_', ' ') + ", " + p[0] : p[0];
                addPlace(q, city, city + ", " + area, "city:" + zone, new JSONArray().put("locality").put("political"), starts, contains);
            }
        }
        JSONArray results = new JSONArray();
        starts.addAll(contains);
        for (JSONObject place : starts) {
            if (results.length() >= MAX_PLACES) break;
            results.put(place);
        }
        return new JSONObject().put("results", results);
    }

    private static void addPlace(String query, String name, String address, String id, JSONArray types,
                                 List<JSONObject> starts, List<JSONObject> contains) throws JSONException {
        String lower = name.toLowerCase(Locale.US);
        if (!lower.contains(query)) return;
        JSONObject place = new JSONObject().put("name", name).put("address", address).put("place_id", id).put("types", types);
        (lower.startsWith(query) ? starts : contains).add(place);
    }

    // Phone numbers

    /** ISO country code -> calling code. */
    private static final String CALLING_CODES = "US1 CA1 PR1 DO1 JM1 BS1 GB44 IE353 IL972 PS970 FR33 DE49 IT39 ES34 PT351 NL31 BE32 LU352 CH41 "
            + "LI423 AT43 DK45 SE46 NO47 FI358 IS354 PL48 CZ420 SK421 HU36 RO40 BG359 GR30 CY357 MT356 MC377 AD376 SM378 "
            + "TR90 RU7 KZ7 UA380 BY375 LT370 LV371 EE372 SI386 HR385 BA387 RS381 ME382 MK389 AL355 MD373 GE995 AM374 "
            + "AZ994 UZ998 TM993 KG996 TJ992 IN91 PK92 BD880 LK94 NP977 AF93 CN86 HK852 MO853 TW886 JP81 KR82 MN976 "
            + "SG65 MY60 TH66 VN84 PH63 ID62 KH855 LA856 MM95 AU61 NZ64 FJ679 ZA27 EG20 MA212 DZ213 TN216 LY218 NG234 "
            + "KE254 GH233 ET251 TZ255 UG256 RW250 SN221 CI225 CM237 AO244 ZM260 ZW263 MZ258 NA264 BW267 MU230 AE971 "
            + "SA966 QA974 KW965 BH973 OM968 YE967 JO962 LB961 SY963 IQ964 IR98 MX52 GT502 SV503 HN504 NI505 CR506 "
            + "PA507 CU53 HT509 BR55 AR54 CL56 CO57 PE51 VE58 EC593 UY598 PY595 BO591";

    private static String formatPhone(String number, String countryCode) throws ApiError {
        String raw = number.trim();
        String digits = raw.replaceAll("[^0-9]", "");
        String international;
        if (raw.startsWith("+")) {
            international = digits;
        } else if (digits.startsWith("00")) {
            international = digits.substring(2);
        } else {
            String code = callingCode(countryCode);
            if (code == null) throw new ApiError(ERR_BAD_PHONE, "Unknown country " + countryCode);
            String national = digits.replaceFirst("^0+", "");
            international = national.startsWith(code) && national.length() > 10 ? national : code + national;
        }
        if (international.length() < 7 || international.length() > 15) throw new ApiError(ERR_BAD_PHONE, "Invalid phone number");
        return "+" + international;
    }

    private static String callingCode(String countryCode) {
        if (countryCode == null) return null;
        String c = countryCode.trim().toUpperCase(Locale.US);
        if (c.matches("\\+?[0-9]{1,4}")) return c.replace("+", "");
        if (c.length() != 2) return null;
        for (String entry : CALLING_CODES.split(" ")) {
            if (entry.startsWith(c)) return entry.substring(2);
        }
        return null;
    }

    // Helpers

    private static String bearerToken(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        return authorization.substring("Bearer ".length()).trim();
    }

    private static JSONObject error(int code, String message, JSONObject details) {
        try {
            JSONObject answer = new JSONObject().put("Code", code).put("Message", message);
            if (details != null) answer.put("Details", details);
            return answer;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject answer) throws IOException {
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String randomString(int length, String alphabet) {
        StringBuilder s = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            s.append(alphabet.charAt(sRandom.nextInt(alphabet.length())));
        }
        return s.toString();
    }

    private static String hash(String salt, String password) {
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            return S3Server.toHex(sha.digest((salt + password).getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void log(String message) {
        System.out.println("[ApiServer] " + message);
    }
}
