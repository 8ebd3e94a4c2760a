/*
 * Stand-in for the IPTV service's login centre and AAA server (the "*.ashx" paths: user centre,
 * login-domain list, model check, sign-in, sign-in heartbeat, program rights, orders, user info and
 * packages; the phone-number registration parameters GetParaRequest and GetMSISDNRequest), the
 * operator's header-enrichment endpoint and the phone register server. Part of StandInServer. Sign-in is not rebuilt: it accepts the one user of the data file
 * and refuses everyone else with the codes the app checks.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import crypto.CryptoUtil;

import standin.StandInServer.Call;
import standin.StandInServer.Reply;

import static standin.StandInData.num;
import static standin.StandInData.str;
import static standin.StandInData.strings;

/**
 * Computes the login and AAA answers, and keeps the user tokens it hands out.
 */
final class StandInAaa {

    private static final DateTimeFormatter ISO_DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd", Locale.ENGLISH);
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);

    private final StandInServer server;
    private final StandInData data;
    /** Tokens handed out by sign-in, with their end in seconds. */
    private final Map<String, Long> tokens = new HashMap<>();
    /** Registration transactions handed out by GetParaRequest. */
    private final Set<String> tids = new HashSet<>();

    StandInAaa(StandInServer server) {
        this.server = server;
        this.data = server.data;
    }

    Reply answer(String name, Call call) {
        switch (name) {
            case "HUserCenterController.ashx":
                return Reply.json(userCenter(call));
            case "GetDomain.ashx":
                JsonObject domains = loginDomains(call);
                // "rpef=base64" asks for the reply in Base64.
                return "base64".equals(call.param("rpef"))
                        ? Reply.text("text/plain; charset=utf-8", Base64.getEncoder().encodeToString(
                                domains.toString().getBytes(StandardCharsets.UTF_8)))
                        : Reply.json(domains);
            case "ModelAuthenticate.ashx":
                return Reply.json(modelAuthenticate());
            case "HAuthenticate.ashx":
                return Reply.json(authenticate(call));
            case "HLoginStatusHeartbeat.ashx":
                server.report("LoginHeartbeat", call);
                return Reply.json(errorInfo(validToken(token(call)) ? 0 : data.code("tokenInvalid"), ""));
            case "ProgramAuthenticate.ashx":
                return Reply.json(programAuthenticate(call));
            case "GetParaRequest":
                return Reply.json(registerParams(call));
            case "GetMSISDNRequest":
                return Reply.json(msisdnOf(call));
            case "HeaderEnrichment":
                return Reply.json(headerEnrichment());
            case "MptRegisterRequest":
                return Reply.json(register(call));
            case "ProductOrderServices.ashx":
                return Reply.text("text/xml; charset=utf-8", orders(call));
            case "UserAccountServices.ashx":
                return Reply.text("text/xml; charset=utf-8", account(call));
            default:
                return Reply.notFound();
        }
    }

    // ---- tokens ----

    private static String token(Call call) {
        String t = call.param("UserToken");
        if (t.isEmpty()) {
            t = call.xml("UserToken");
        }
        return t.isEmpty() ? call.param("u") : t;
    }

    /** A token handed out by sign-in and not yet ended, or one of the data file's user tokens. */
    boolean validToken(String token) {
        if (token == null || token.isEmpty()) {
            return false;
        }
        if (strings(data.user, "Tokens").contains(token)) {
            return true;
        }
        synchronized (tokens) {
            Long end = tokens.get(token);
            return end != null && end > System.currentTimeMillis() / 1000L;
        }
    }

    /**
     * Whose favourites and history a request touches: the user for a valid token, otherwise the
     * token itself (so an anonymous session keeps its own).
     */
    String userKey(String token) {
        if (validToken(token)) {
            return str(data.user, "UserId");
        }
        return token == null || token.isEmpty() ? "ANONYMOUS" : token;
    }

    // ---- JSON answers ----

    static JsonObject errorInfo(int code, String message) {
        JsonObject info = new JsonObject();
        info.addProperty("ErrorCode", code);
        info.addProperty("ErrorMsg", message);
        JsonObject o = new JsonObject();
        o.add("ErrorInfo", info);
        return o;
    }

    private boolean isUser(String name) {
        return !name.isEmpty() && (name.equals(str(data.user, "Account")) || name.equals(str(data.user, "UserId")));
    }

    /** The "$"-separated fields of an encrypted login token, empty when it cannot be read. */
    private static String[] tokenFields(String token) {
        String plain = StandInCrypto.decryptAaa(token);
        return plain == null ? new String[0] : plain.split("\\$");
    }

    /**
     * The user centre: token = "random$account$ip$1$00$CTC". It hands out the domains of this
     * server, the node parameters, and the account bound to the device (password encrypted). An
     * anonymous request gets the "anonymous" code with the lists; an unknown account is refused.
     */
    private JsonObject userCenter(Call call) {
        boolean anonymous = "GetAAAServerByAnonymous".equals(call.param("Action"));
        String[] fields = tokenFields(call.param("token"));
        String account = fields.length > 1 ? fields[1] : "";
        boolean known = isUser(account);
        if (!anonymous && !known) {
            return errorInfo(data.code("unknownUser"), "unknown account");
        }
        JsonObject o = errorInfo(anonymous ? data.code("anonymous") : 0, anonymous ? "anonymous" : "");
        JsonObject list = new JsonObject();
        list.addProperty("AAADomain", call.base + "aaa/");
        list.addProperty("EpgDomain", call.base + "epg/");
        list.addProperty("AdmDomain", "");
        list.addProperty("AppStoreDomain", "");
        list.addProperty("NewAppStoreDomain", "");
        list.addProperty("LogReportDomain", call.base + "report/");
        list.addProperty("NewLogReportDomain", call.base + "bilog/");
        list.addProperty("SelfDomain", "");
        list.addProperty("RegisterUrl", "");
        list.addProperty("LauncherUrl", "");
        list.addProperty("NtpDomain", "");
        list.addProperty("UpdateUrl", "");
        list.addProperty("NTPDomainBackup", "");
        list.addProperty("NodeLogo", call.base + "img/node-logo.png");
        o.add("ServerList", list);
        JsonObject node = data.section("node");
        JsonObject para = new JsonObject();
        para.addProperty("Timezone", ZonedDateTime.now(data.zone).getOffset().getId());
        para.addProperty("TimezoneId", data.zone.getId());
        para.addProperty("NodeId", str(node, "NodeId"));
        para.addProperty("TimeSpan", str(node, "TimeSpan"));
        o.add("ParaList", para);
        JsonObject user = new JsonObject();
        for (String key : new String[] {"OpenMobileRemoteControl", "UserLevel", "UserType", "CityId",
                "OpenBufferReport", "UserId", "TrueName", "NickName"}) {
            user.addProperty(key, anonymous && !known ? "" : str(data.user, key));
        }
        user.addProperty("Pwd", anonymous && !known ? "" : StandInCrypto.encryptAaa(str(data.user, "Password")));
        o.add("UserAccount", user);
        o.addProperty("ClientIp", call.clientIp);
        o.addProperty("CheckKey", UUID.randomUUID().toString().replace("-", ""));
        return o;
    }

    /**
     * The login-domain list: token = "random$ip$user$clientType$00$CTC". Every region's login
     * domains are this server.
     */
    private JsonObject loginDomains(Call call) {
        String[] fields = tokenFields(call.param("token"));
        String name = fields.length > 2 ? fields[2] : "";
        boolean anonymous = "GetAAAServerByAnonymous".equals(call.param("Action")) || "ANONYMOUS".equals(name);
        if (!anonymous && !isUser(name)) {
            return errorInfo(data.code("unknownUser"), "unknown account");
        }
        JsonObject o = errorInfo(anonymous ? data.code("anonymous") : 0, anonymous ? "anonymous" : "");
        JsonArray list = new JsonArray();
        JsonArray regions = data.root.getAsJsonArray("loginDomains");
        if (regions != null) {
            for (JsonElement e : regions) {
                JsonObject r = e.getAsJsonObject().deepCopy();
                r.addProperty("LoginDomainMain", call.base);
                r.addProperty("LoginDomainBackup", call.base);
                list.add(r);
            }
        }
        o.add("DomainList", list);
        return o;
    }

    private JsonObject modelAuthenticate() {
        JsonObject o = errorInfo(0, "");
        for (Map.Entry<String, JsonElement> e : data.section("modelAuth").entrySet()) {
            o.add(e.getKey(), e.getValue());
        }
        return o;
    }

    /**
     * Sign-in: UserID and Password (plain, or encrypted with the TimeSpan key the user centre
     * handed out). The data file's user gets a new token; a wrong password and an unknown user are
     * refused. Action "Logout" with UserToken ends that token.
     */
    private JsonObject authenticate(Call call) {
        if ("Logout".equalsIgnoreCase(call.param("Action"))) {
            synchronized (tokens) {
                tokens.remove(call.param("UserToken"));
            }
            return errorInfo(0, "");
        }
        String uid = call.param("UserID");
        if (!isUser(uid)) {
            return errorInfo(data.code("unknownUser"), "unknown user");
        }
        String sent = call.param("Password");
        String password = str(data.user, "Password");
        if (!password.equals(sent)
                && !password.equals(StandInCrypto.decrypt(str(data.section("node"), "TimeSpan"), sent))) {
            return errorInfo(data.code("wrongPassword"), "wrong password");
        }
        int life = num(data.user, "TokenLifeSeconds", 86400);
        String token = "st_" + str(data.user, "UserId") + "_" + UUID.randomUUID().toString().replace("-", "");
        synchronized (tokens) {
            tokens.put(token, System.currentTimeMillis() / 1000L + life);
        }
        JsonObject o = errorInfo(0, "");
        o.addProperty("UserToken", token);
        o.addProperty("TokenExpiredTime", life);
        o.addProperty("UserId", str(data.user, "UserId"));
        o.addProperty("UserLevel", str(data.user, "UserLevel"));
        o.addProperty("UserType", str(data.user, "UserType"));
        return o;
    }

    /**
     * Channel rights for the token's user: each channel is allowed when free or in a valid
     * package, with the package's end.
     */
    private JsonObject programAuthenticate(Call call) {
        boolean signedIn = validToken(token(call));
        JsonObject o = errorInfo(0, "");
        o.addProperty("AllChannelAuthResult", false);
        JsonArray list = new JsonArray();
        for (JsonObject c : data.allChannels()) {
            String id = str(c, "ContentID");
            long end = signedIn ? data.rightsEnd(id) : 0;
            JsonObject r = new JsonObject();
            r.addProperty("programId", id);
            r.addProperty("Result", StandInData.flag(c, "IsFree") || end > 0);
            r.addProperty("PlayStatus", 0);
            r.addProperty("EndTimeStamp", end > 0 ? String.valueOf(end) : "");
            list.add(r);
        }
        o.add("AuthResultList", list);
        return o;
    }

    /**
     * The phone-registration parameters: a new transaction id, the register server, the
     * operator's header-enrichment endpoint (both on this server) and the MSISDN polling of the
     * data file's "msisdnRegister".
     */
    private JsonObject registerParams(Call call) {
        String tid = UUID.randomUUID().toString().replace("-", "");
        synchronized (tids) {
            tids.add(tid);
        }
        JsonObject polling = data.section("msisdnRegister");
        JsonObject o = errorInfo(0, "");
        o.addProperty("tid", tid);
        o.addProperty("RegisterUrl", call.base + "register/MptRegisterRequest");
        o.addProperty("HeUrl", call.base + "operator/HeaderEnrichment");
        o.addProperty("PollingInterval", num(polling, "PollingInterval", 5));
        o.addProperty("PollingNum", num(polling, "PollingNum", 3));
        return o;
    }

    /** The MSISDN found for a transaction GetParaRequest handed out: the user's mobile number. */
    private JsonObject msisdnOf(Call call) {
        boolean known;
        synchronized (tids) {
            known = tids.contains(call.param("tid"));
        }
        if (!known) {
            return errorInfo(data.code("unknownUser"), "unknown transaction");
        }
        JsonObject o = errorInfo(0, "");
        o.addProperty("MSISDN", str(data.user, "MobilePhone"));
        return o;
    }

    /**
     * The operator's header enrichment: the mobile network names the subscriber calling, here
     * the data file's user.
     */
    private JsonObject headerEnrichment() {
        JsonObject o = new JsonObject();
        o.addProperty("MSISDN", str(data.user, "MobilePhone"));
        return o;
    }

    /**
     * Phone registration: the ukey's last field is the MSISDN. The user with that mobile number
     * is handed out, password encrypted; another number is refused.
     */
    private JsonObject register(Call call) {
        String packed = StandInCrypto.decrypt(CryptoUtil.DEFAULT_KEY, call.param("ukey"));
        String msisdn = packed == null ? "" : packed.substring(packed.lastIndexOf('|') + 1);
        if (msisdn.isEmpty() || !msisdn.equals(str(data.user, "MobilePhone"))) {
            return errorInfo(data.code("unknownUser"), "unknown number");
        }
        JsonObject o = errorInfo(0, "");
        o.addProperty("UserName", str(data.user, "UserId"));
        o.addProperty("Pwd", StandInCrypto.encryptAaa(str(data.user, "Password")));
        return o;
    }

    // ---- XML answers ----

    private static String xml(String... tagsAndValues) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response>\n");
        for (int i = 0; i + 1 < tagsAndValues.length; i += 2) {
            sb.append(element(tagsAndValues[i], tagsAndValues[i + 1]));
        }
        return sb.append("</Response>").toString();
    }

    private static String element(String tag, String value) {
        String text = value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + tag + ">" + text + "</" + tag + ">\n";
    }

    /**
     * Prices and orders. Nothing is ever paid here: GetProgramPrice tells the price of content
     * that is not yet in a package, and OrderProgram always answers with the "unpaid" code.
     */
    private String orders(Call call) {
        String cmd = call.xml("Cmd");
        String id = call.xml("ContentID");
        JsonObject content = data.channel(id) != null ? data.channel(id)
                : data.seriesOf(id) != null ? data.seriesOf(id) : data.video(id);
        if (content == null) {
            return xml("ErrorCode", String.valueOf(data.code("contentNotFound")), "ErrorMsg", "unknown content");
        }
        if ("OrderProgram".equals(cmd)) {
            return xml("ErrorCode", String.valueOf(data.code("unpaid")), "ErrorMsg", str(data.section("codes"), "unpaidMessage"));
        }
        boolean owned = validToken(call.xml("UserToken")) && data.rightsEnd(id) > 0;
        String price = str(content, "Price");
        // 0: already in a package; 1: can be ordered alone; -1: only with a package.
        String status = owned ? "0" : price.isEmpty() ? "-1" : "1";
        long end = System.currentTimeMillis() / 1000L + 2 * 86400L;
        return xml("OrderStatus", status,
                "OrderPrice", price,
                "UserPrice", price,
                "Days", "2",
                "ExpirationTime", DATE_TIME.format(Instant.ofEpochSecond(end).atZone(data.zone)),
                "Description", str(content, "Name"),
                "Currency", "CNY",
                "ErrorCode", "0");
    }

    /**
     * User info (GetUserInfo), the password change (ChangePassword) and the current packages
     * (GetUserNowPackage, paged by PageSize and PageNum from 1). An unknown token gets the "user
     * info" code. ErrorCode comes last, as the package reader needs it there.
     */
    private String account(Call call) {
        if (!validToken(call.xml("UserToken"))) {
            return xml("ErrorCode", String.valueOf(data.code("userInfoTokenInvalid")));
        }
        if ("ChangePassword".equals(call.xml("Cmd"))) {
            return xml("ErrorCode", String.valueOf(changePassword(call.xml("OldPassword"), call.xml("NewPassword"))));
        }
        if ("GetUserInfo".equals(call.xml("Cmd"))) {
            return xml("UserId", str(data.user, "UserId"),
                    "UserName", str(data.user, "UserName"),
                    "StbNum", str(data.user, "StbNum"),
                    "MobilePhone", str(data.user, "MobilePhone"),
                    "HomePhone", str(data.user, "HomePhone"),
                    "Email", str(data.user, "Email"),
                    "ZipCode", str(data.user, "ZipCode"),
                    "Address", str(data.user, "Address"),
                    "ErrorCode", "0");
        }
        List<JsonObject> packages = data.validPackages();
        int size = Math.max(1, parse(call.xml("PageSize"), 10));
        int pageNum = Math.max(1, parse(call.xml("PageNum"), 1));
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Response>\n");
        for (int i = (pageNum - 1) * size; i < packages.size() && i < pageNum * size; i++) {
            JsonObject p = packages.get(i);
            sb.append("<Item>\n")
                    .append(element("Num", String.valueOf(num(p, "Num", i + 1))))
                    .append(element("logo", call.base + "img/package-" + num(p, "Num", i + 1) + ".png"))
                    .append(element("picture", call.base + "img/package-" + num(p, "Num", i + 1) + "-picture.png"))
                    .append(element("Name", str(p, "Name")))
                    .append(element("CreatTime", ISO_DAY.format(data.packageCreated(p))))
                    .append(element("ExpirationTime",
                            ISO_DAY.format(Instant.ofEpochSecond(data.packageEnd(p)).atZone(data.zone))))
                    .append(element("Money", str(p, "Money")))
                    .append(element("Status", str(p, "Status")))
                    .append("</Item>\n");
        }
        sb.append(element("Total", String.valueOf(packages.size())));
        sb.append(element("ErrorCode", "0"));
        return sb.append("</Response>").toString();
    }

    /** The old password must be the user's current one; the new one then serves later sign-ins. */
    private int changePassword(String oldPassword, String newPassword) {
        synchronized (data.user) {
            if (!str(data.user, "Password").equals(oldPassword)) {
                return data.code("wrongPassword");
            }
            data.user.addProperty("Password", newPassword);
            return 0;
        }
    }

    private static int parse(String text, int def) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }
}
