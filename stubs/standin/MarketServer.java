/*
 * Loads catalogue.json into memory once, when constructed, and serves every request through one
 * root context. handle picks the binary answers (APK, patch, placeholder PNG, report page) by
 * path, and answer builds most of the JSON from the in-memory lists. New comments and gift claims
 * are held only in those lists and maps, so a restart loses them. catalogue.json and report.html
 * are read by paths relative to the working directory, so the server has to be started from the
 * project root.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import io.sigpipe.jbsdiff.Diff;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the market's servers (api.market.example, the appstore.example hosts, reviews/comment,
 * feedback, ads, stats, self-update) on this machine. Every answer is computed from catalogue.json and
 * the request, in the shapes the app's parsers read. The app reaches it through the setting
 * -Dmarket.server=http://127.0.0.1:PORT (util.net.ServerSetting), which keeps each request's own host.
 * Icons and screenshots are a placeholder PNG of the app; APKs are built by aapt on request.
 * Run alone: java -cp ... standin.MarketServer [port]
 */
public class MarketServer {

    private static final String ICON = "src/main/res/mipmap/market_icon.png";

    private final HttpServer server;
    private final JSONObject data;
    private final List<JSONObject> apps = new ArrayList<JSONObject>();
    private final List<JSONObject> comments = new ArrayList<JSONObject>();
    private final Map<String, Integer> claimed = new HashMap<String, Integer>();
    /** The last accepted report (an app report's chosen reason too), statistics or feedback, by path. */
    public final Map<String, String> accepted = new ConcurrentHashMap<String, String>();
    private String base;

    public MarketServer(int port) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(new File("stubs/standin/catalogue.json").toPath()),
                StandardCharsets.UTF_8));
        for (int i = 0; i < data.getJSONArray("apps").length(); i++) {
            apps.add(data.getJSONArray("apps").getJSONObject(i));
        }
        for (int i = 0; i < data.getJSONArray("comments").length(); i++) {
            comments.add(data.getJSONArray("comments").getJSONObject(i));
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                MarketServer.this.handle(ex);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String url() {
        return base;
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        System.out.println("market stand-in at " + new MarketServer(args.length > 0 ? Integer.parseInt(args[0]) : 0).url());
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] out;
        String type = "application/json; charset=utf-8";
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> q = form(ex.getRequestURI().getRawQuery());
            String text = new String(read(ex.getRequestBody()), StandardCharsets.UTF_8);
            // An APK path without iv is the file itself; with iv it is the app's smart query,
            // handled by the next branch. The 13 and 4 cut off "/standin/apk/" and ".apk", so
            // "/standin/apk/com.x-7.apk" builds "com.x-7".
            if (path.startsWith("/standin/apk/") && !q.containsKey("iv")) {
                out = apk(path.substring(13, path.length() - 4));
                type = "application/vnd.android.package-archive";
            } else if (path.startsWith("/standin/apk/") || path.endsWith("/distributeaction/5061")) {
                // the smart query and the update check build APKs for their patches: not under the lock of the other answers
                JSONObject reply = path.endsWith("/5061") ? updates(new JSONObject(text)) : smart(path, q);
                out = reply == null ? null : reply.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/standin/patch/")) { // a smart update's patch: <package>-<old>-<new>.xdt
                String[] v = path.substring(15, path.length() - 4).split("-");
                out = patch(v[0], v[1], v[2]);
                type = "application/octet-stream";
            } else if (path.startsWith("/standin/") && !path.startsWith("/standin/apk/")) {
                out = Files.readAllBytes(new File(ICON).toPath());
                type = "image/png";
            } else if (path.equals("/soft/phone/Report.aspx") && text.isEmpty()) {
                out = reportPage(find("id", q.get("resid")));
                type = "text/html; charset=utf-8";
            } else {
                Object reply = answer(path, q, text);
                out = reply == null ? null : reply.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            e.printStackTrace();
            out = null;
        }
        if (out == null) {
            System.err.println("stand-in: 404 " + ex.getRequestMethod() + " " + ex.getRequestURI());
        }
        ex.getResponseHeaders().set("Content-Type", type);
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only an open-ended "bytes=N-" range is honoured. With "bytes=100-" on a 1000-byte body,
        // bytes 100 to 999 are sent with 206. A start at or past the end, or any other range form,
        // sends the whole body with 200.
        int from = out == null || range == null || !range.matches("bytes=\\d+-") ? -1 : Integer.parseInt(range.replaceAll("\\D", ""));
        boolean part = from >= 0 && from < out.length;
        if (part) { // a paused download continues: the rest of the file
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (out.length - 1) + "/" + out.length);
            out = Arrays.copyOfRange(out, from, out.length);
        }
        ex.sendResponseHeaders(out == null ? 404 : part ? 206 : 200, out == null ? -1 : out.length);
        if (out != null) {
            OutputStream os = ex.getResponseBody();
            os.write(out);
        }
        ex.close();
    }

    /** The reply for a path (null = 404). */
    private synchronized Object answer(String path, Map<String, String> q, String text) throws Exception {
        JSONObject body = text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
        String action = path.substring(path.lastIndexOf('/') + 1);
        int kind = body.optInt("parentCategoryID", 0);
        switch (path.contains("action.ashx/") ? action : path) {
            case "5054": // list pages: a category's (or topic's) apps, recommended/ranking by downloads, all for an Identification
                JSONObject topic = where(data.getJSONArray("topics"), body.optString("CategoryId"));
                List<JSONObject> list = body.optInt("ListType") != 10 ? ofKind(body.optString("Identification").isEmpty() ? kind : 0)
                        : topic == null ? where("category", body.optInt("CategoryId")) : inTopic(topic);
                if (body.optInt("ListType") == 100 || body.optInt("ListType") == 101) {
                    Collections.sort(list, new Comparator<JSONObject>() {
                        @Override
                        public int compare(JSONObject a, JSONObject b) {
                            return Long.compare(b.optLong("downloads"), a.optLong("downloads"));
                        }
                    });
                }
                return page(list, body);
            case "5059": // search by keyword (only games for parentCategoryID -2, the game centre's search)
                List<JSONObject> found = new ArrayList<JSONObject>();
                for (JSONObject app : kind == -2 ? ofKind(kind) : apps) {
                    if (matches(app, body.optString("keyWord"))) {
                        found.add(app);
                    }
                }
                return page(found, body);
            case "5058": // hot words, or the apps that a typed word finds
                JSONArray words = new JSONArray();
                String key = body.optString("keyWord");
                if (key.isEmpty()) {
                    for (int i = 0; i < data.getJSONArray("hotWords").length(); i++) {
                        words.put(new JSONObject().put("word", data.getJSONArray("hotWords").getString(i)).put("type", 0));
                    }
                }
                for (JSONObject app : key.isEmpty() ? new ArrayList<JSONObject>() : kind == -2 ? ofKind(kind) : apps) {
                    if (matches(app, key)) {
                        words.put(new JSONObject().put("word", app.getString("name")).put("pkgName", app.getString("pkg"))
                                .put("iconUrl", icon(app)).put("type", 1));
                    }
                }
                return new JSONObject().put("List", words);
            case "5057": // categories of apps (-1) or games (-2)
                JSONArray cats = new JSONArray();
                for (int i = 0; i < data.getJSONArray("categories").length(); i++) {
                    JSONObject c = data.getJSONArray("categories").getJSONObject(i);
                    if (kind == 0 || c.optBoolean("game") == (kind == -2)) {
                        cats.put(new JSONObject().put("categoryId", c.getInt("id")).put("categoryName", c.getString("name"))
                                .put("iconUrl", base + "/standin/category/" + c.getInt("id") + ".png"));
                    }
                }
                return new JSONObject().put("List", cats);
            case "5055": // detail by package names, with the app's safety info
                JSONArray details = new JSONArray();
                for (String pkg : body.optString("pkgNameList").split(",")) {
                    JSONObject app = find("pkg", pkg);
                    if (app != null) {
                        details.put(appJson(app).put("safeInfo", safety(app)));
                    }
                }
                return new JSONObject().put("List", details);
            case "5060": // the other apps of the same author
                JSONObject of = find("pkg", body.optString("pkgName"));
                JSONArray same = new JSONArray();
                for (JSONObject app : of == null ? new ArrayList<JSONObject>() : where("author", of.getString("author"))) {
                    if (app != of) {
                        same.put(appJson(app));
                    }
                }
                return new JSONObject().put("List", same).put("IsLastPage", 1);
            case "5065": // home sections: banners, topics, then the other apps
                return new JSONObject().put("list", home(kind));
            case "5038": // the download manager's soft list
                JSONArray softs = new JSONArray();
                int size = Math.max(1, body.optInt("PageSize", 20));
                int from = Math.max(0, body.optInt("PageIndex", 1) - 1) * size;
                for (JSONObject a : apps.subList(Math.min(from, apps.size()), Math.min(from + size, apps.size()))) {
                    softs.put(new JSONObject().put("Id", a.getLong("id")).put("Name", a.getString("name"))
                            .put("IconUrl", icon(a)).put("DownloadUrl", downloadUrl(a))
                            .put("Size", String.format("%.1fMB", a.getLong("size") / 1048576.0))
                            .put("VersionName", a.getString("versionName")).put("VersionCode", a.getInt("versionCode"))
                            .put("Identifier", a.getString("pkg")).put("SourceID", 1).put("AppType", a.optBoolean("game") ? 2 : 1)
                            .put("Desc", a.getString("desc")));
                }
                return new JSONObject().put("List", softs);
            case "9016": // hot package names
                JSONArray names = new JSONArray();
                for (JSONObject app : ofKind(0)) {
                    names.put(new JSONObject().put("Id", app.getLong("id")).put("Package", app.getString("pkg")));
                }
                return new JSONObject().put("List", names);
            case "9017": // gifts by game
                JSONArray games = new JSONArray();
                for (int i = 0; i < data.getJSONArray("gifts").length(); i++) {
                    JSONObject g = data.getJSONArray("gifts").getJSONObject(i);
                    JSONObject app = find("pkg", g.getString("pkg"));
                    // CardInfo is remaining/total from the in-memory claim count: a gift with 5
                    // codes and 2 claims shows "3/5".
                    JSONObject gift = legacyJson(app).put("Id", g.getInt("id")).put("Index", i).put("Title", g.getString("title"))
                            .put("Gname", app.getString("name")).put("Gicon", icon(app)).put("EndTime", g.getString("endTime"))
                            .put("Package", app.getString("pkg")).put("Desc", g.getString("desc"))
                            .put("CardInfo", (g.getJSONArray("codes").length() - claimed.getOrDefault(g.getString("id"), 0))
                                    + "/" + g.getJSONArray("codes").length());
                    games.put(new JSONObject().put("Package", app.getString("pkg")).put("Gifts", new JSONArray().put(gift)));
                }
                return new JSONObject().put("List", games);
            case "9018": // claim a gift: the next unclaimed code
                JSONObject g = where(data.getJSONArray("gifts"), body.optString("Id"));
                JSONArray cards = new JSONArray();
                int n = g == null ? 0 : claimed.getOrDefault(body.optString("Id"), 0);
                // Codes go out in catalogue order and are counted per gift id. Once every code has
                // been given out, the reply carries an empty Cards array.
                if (g != null && n < g.getJSONArray("codes").length()) {
                    cards.put(g.getJSONArray("codes").getString(n));
                    claimed.put(body.optString("Id"), n + 1);
                }
                return new JSONObject().put("Id", body.optInt("Id")).put("Type", 1).put("Cards", cards)
                        .put("CurrentTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            case "9004": // ads of a slot
                JSONArray ads = new JSONArray();
                for (int i = 0; i < data.getJSONArray("ads").length(); i++) {
                    JSONObject ad = data.getJSONArray("ads").getJSONObject(i);
                    JSONObject adApp = find("pkg", ad.getString("app"));
                    if (ad.getString("position").equals(body.optString("Position"))) {
                        // the SDK reads the app id under a blank key and the action as {url, data: base64 package}
                        String link = "zm91txwd20141231://{\"resId\":\"" + adApp.getString("pkg") + "\"}";
                        ads.put(new JSONObject().put("", adApp.getInt("id")).put("SourceID", ad.getInt("id"))
                                .put("Position", ad.getString("position")).put("Title", ad.getString("title"))
                                .put("Desc", ad.getString("desc")).put("ImgUrl", base + "/standin/ad/" + ad.getInt("id") + ".png")
                                .put("Action", new JSONObject().put("url", "").put("data", Base64.getEncoder()
                                        .encodeToString(adApp.getString("pkg").getBytes(StandardCharsets.UTF_8))).toString())
                                .put("LinkUrl", link).put("Width", ad.getInt("width")).put("Height", ad.getInt("height"))
                                .put("ShowTime", ad.getInt("showTime")).put("AdType", ad.getInt("adType")));
                    }
                }
                return new JSONObject().put("AdList", ads);
            case "/api/recommend/6000": // the recommend dialog's apps
                JSONArray items = new JSONArray();
                for (JSONObject app : where("badge", "1")) {
                    items.put(new JSONObject().put("Name", app.getString("name")).put("Size", app.getInt("size"))
                            .put("Identifier", app.getString("pkg")).put("IconUrl", icon(app)).put("Desc", app.getString("desc"))
                            .put("PreViewUrl", base + "/standin/shot/" + app.getString("pkg") + "/1.png"));
                }
                return new JSONObject().put("IconRec", new JSONObject().put("Items", items));
            case "/Service/GetData.aspx": // comment count of an app
                return new JSONObject().put("join", commentsOf(q.get("ResourceID")).size());
            case "/Service/GetComment.aspx": // comment pages (10 a page)
                List<JSONObject> appComments = commentsOf(q.get("ResourceID"));
                int p = Math.max(1, Integer.parseInt(q.getOrDefault("PageIndex", "1")));
                JSONArray rows = new JSONArray();
                for (int i = (p - 1) * 10; i < Math.min(appComments.size(), p * 10); i++) {
                    JSONObject c = appComments.get(i);
                    rows.put(new JSONObject().put("i", i + 1).put("p", c.getString("time")).put("ip", "")
                            .put("s", c.getInt("score") * 2).put("un", c.getString("user")).put("data", c.getString("text")));
                }
                return new JSONObject().put("tp", (appComments.size() + 9) / 10).put("list", rows);
            case "/Service/NewComment.aspx": // a new comment, stored then listed
                Map<String, String> f = form(text);
                JSONObject app = find("id", f.get("ResourceID"));
                if (app == null || f.getOrDefault("Content", "").trim().isEmpty()) {
                    return new JSONObject().put("result", new JSONObject().put("code", 1).put("", "no such app or empty text"));
                }
                comments.add(new JSONObject().put("app", app.getLong("id")).put("user", f.getOrDefault("UserName", ""))
                        .put("score", Integer.parseInt(f.getOrDefault("Score", "10")) / 2).put("text", f.get("Content"))
                        .put("time", new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date())));
                return new JSONObject().put("result", new JSONObject().put("code", 0).put("", "评论发表成功"));
            case "/update": // the app's own newer version
                JSONObject self = data.getJSONObject("self");
                // The empty string is not null, so "no newer version" is answered as a 200 with an
                // empty body rather than a 404.
                if (self.getInt("versionCode") <= Integer.parseInt(q.getOrDefault("versionCode", "0"))) {
                    return "";
                }
                return new JSONObject().put("versionCode", self.getInt("versionCode")).put("versionName", self.getString("versionName"))
                        .put("resId", self.getLong("id")).put("desc", self.getString("desc")).put("downloadUrl", base + "/standin/apk/"
                                + q.get("pkg") + "-" + self.getInt("versionCode") + ".apk?versionName=" + self.getString("versionName")
                                + "&identifer=" + q.get("pkg"));
            case "/soft/phone/detail.aspx": // legacy detail by resId or identifier
                JSONObject d = q.containsKey("resId") ? find("id", q.get("resId")) : find("pkg", q.get("identifier"));
                return d == null ? new JSONObject().put("Code", 1001).put("ErrorDesc", "unknown app")
                        : envelope(legacyJson(d).put("safeInfo", safety(d)));
            case "/softs.ashx":
                JSONObject r = find("id", q.getOrDefault("resId", q.get("resid")));
                switch (q.getOrDefault("act", "")) {
                    case "250": // safety check: the app's own scan results (none: an empty answer)
                        return r == null ? null : envelope(safety(r) == null ? new JSONObject() : safety(r));
                    case "105": // share text
                        return r == null ? null : envelope(new JSONObject().put("name", r.getString("name"))
                                .put("previewUrl", icon(r)).put("downloadUrl", downloadUrl(r)));
                    case "104": // hot words page
                        return envelope(data.getJSONArray("hotWords"));
                    default:
                        return null;
                }
            case "/soft/phone/list.aspx": // a topic (act=228) with its apps; the other legacy lists get 404
                JSONObject shown = "228".equals(q.get("act")) ? where(data.getJSONArray("topics"), q.get("id")) : null;
                if (shown == null) {
                    return null;
                }
                JSONArray topicApps = new JSONArray();
                for (JSONObject inShown : inTopic(shown)) {
                    topicApps.put(legacyJson(inShown));
                }
                return envelope(new JSONObject().put("atLastPage", true).put("items", topicApps).put("tag", new JSONObject()
                        .put("name", shown.getString("name")).put("summary", shown.getString("desc"))
                        .put("icon", base + "/standin/topic/" + shown.getInt("id") + ".png")));
            case "/stat.ashx": // statistics, posted or sent as a GET with a query: accepted
                accepted.put(path, text.isEmpty() ? new JSONObject(q).toString() : text);
                return new JSONObject();
            case "/config.ashx": // client config
                return envelope(data.getJSONObject("config"));
            case "/action/commonaction/7": // stats terminal registration
                return new JSONObject().put("TerminalID", Integer.toHexString(body.toString().hashCode()));
            default: // reports (an app report's reason too), statistics, push tokens, feedback: accepted; other GETs: 404
                // A GET with a query but no body is unknown and gets a 404. A posted body, or a
                // bare request with neither body nor query, is stored under its path and answered
                // with {}.
                if (text.isEmpty() && q.size() > 0) {
                    return null;
                }
                accepted.put(path, text);
                return new JSONObject();
        }
    }

    private JSONArray home(int kind) throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray icons = new JSONArray();
        for (int i = 0; i < data.getJSONArray("banners").length(); i++) {
            JSONObject b = data.getJSONArray("banners").getJSONObject(i);
            if (kind == 0 || b.optBoolean("game") == (kind == -2)) {
                icons.put(new JSONObject().put("Id", b.getInt("id")).put("Name", b.getString("name")).put("Desc", b.getString("desc"))
                        .put("ImgPath", base + "/standin/banner/" + b.getInt("id") + ".png").put("Action", b.getString("action")));
            }
        }
        list.put(new JSONObject().put("Style", 1).put("Value", new JSONObject().put("Banners", icons.length()).put("Icons", icons)));
        List<JSONObject> rest = ofKind(kind);
        for (int i = 0; i < data.getJSONArray("topics").length(); i++) {
            JSONObject t = data.getJSONArray("topics").getJSONObject(i);
            if (kind != 0 && t.optBoolean("game") != (kind == -2)) {
                continue;
            }
            JSONArray in = new JSONArray();
            for (JSONObject app : inTopic(t)) {
                in.put(appJson(app));
                rest.remove(app);
            }
            list.put(new JSONObject().put("Style", 3).put("Value", new JSONObject().put("Id", t.getInt("id"))
                    .put("Name", t.getString("name")).put("Desc", t.getString("desc")).put("AppList", in)
                    .put("ImgPath", base + "/standin/topic/" + t.getInt("id") + ".png")
                    .put("Action", "category://{\"CATE_ID\":" + t.getInt("id") + ",\"TITLE\":\"" + t.getString("name") + "\"}")));
        }
        for (JSONObject app : rest) {
            list.put(new JSONObject().put("Style", 0).put("Value", appJson(app)));
        }
        return list;
    }

    /** One page of a list, from PageIndex (1-based) and PageSize. */
    private JSONObject page(List<JSONObject> list, JSONObject body) throws JSONException {
        int size = Math.max(1, body.optInt("PageSize", 20));
        int from = Math.max(0, body.optInt("PageIndex", 1) - 1) * size;
        JSONArray page = new JSONArray();
        for (int i = from; i < Math.min(list.size(), from + size); i++) {
            page.put(appJson(list.get(i)));
        }
        // Example: with 45 apps, PageIndex 2 and PageSize 20, from is 20, rows 20 to 39 are sent,
        // hasNext is 1 and contextData is "standin-page-3".
        boolean more = from + size < list.size();
        return new JSONObject().put("List", page).put("hasNext", more ? 1 : 0)
                .put("contextData", more ? "standin-page-" + (from / size + 2) : "");
    }

    /** The app JSON that AppBean.fillFromAppJson, AppBean2.parseAppJson and ApkBean.parseJson read. */
    private JSONObject appJson(JSONObject a) throws JSONException {
        JSONArray shots = new JSONArray();
        for (int i = 1; i <= 3; i++) {
            shots.put(base + "/standin/shot/" + a.getString("pkg") + "/" + i + ".png");
        }
        JSONObject listing = data.getJSONObject("listing");
        return new JSONObject().put("appId", a.getLong("id")).put("apkId", a.getLong("id") * 100 + a.getInt("versionCode"))
                .put("appName", a.getString("name")).put("pkgName", a.getString("pkg")).put("iconUrl", icon(a))
                .put("apkUrl", downloadUrl(a)).put("fileSize", a.getLong("size")).put("versionName", a.getString("versionName"))
                .put("versionCode", a.getInt("versionCode")).put("sourceId", listing.getInt("sourceId"))
                .put("source", listing.getInt("source")).put("Sp", listing.getInt("Sp"))
                .put("appDownCount", a.getLong("downloads")).put("apkDesc", a.getString("desc"))
                .put("description", a.getString("desc")).put("Author", a.getString("author")).put("Star", a.getInt("star"))
                .put("CateName", category(a).getString("name")).put("ChangeLog", a.getString("changes"))
                .put("UpdateTime", a.getString("updated")).put("FromType", 0).put("screenshots", shots)
                .put("parentCategoryID", a.optBoolean("game") ? -2 : -1).put("recommendId", listing.getString("recommendId"))
                .put("channelId", listing.getString("channelId")).put("interfaceName", listing.getString("interfaceName"))
                .put("dataAnalysisId", listing.getString("dataAnalysisId")).put("markType", a.getString("badge"));
    }

    /** The legacy app JSON (resId, name, ...) of the GET pages, read by AppBean2.parseAdJson and AppBean.parseJson. */
    private JSONObject legacyJson(JSONObject a) throws JSONException {
        JSONArray shots = appJson(a).getJSONArray("screenshots");
        return new JSONObject().put("resId", a.getLong("id")).put("resName", a.getString("name")).put("name", a.getString("name"))
                .put("identifier", a.getString("pkg")).put("author", a.getString("author")).put("desc", a.getString("desc"))
                .put("version", a.getString("versionName")).put("versionName", a.getString("versionName"))
                .put("versionCode", a.getString("versionCode")).put("category", category(a).getString("name"))
                .put("cateId", a.getInt("category")).put("lan", "").put("size", String.format("%.1fMB", a.getLong("size") / 1048576.0))
                .put("star", a.getInt("star")).put("icon", icon(a)).put("downloadUrl", downloadUrl(a))
                .put("price", a.optString("price", "0")).put("downloadNumber", a.getString("downloads"))
                .put("downnum", a.getString("downloads")).put("updateInfo", a.getString("changes"))
                .put("updateTime", a.getString("updated")).put("markType", a.getString("badge")).put("snapshots", shots);
    }

    /** The app's safety groups (scanProvider, ad, privacy) from the catalogue, scanners with icons; null when it has none. */
    private JSONObject safety(JSONObject a) throws JSONException {
        JSONObject of = data.getJSONObject("safety").optJSONObject(a.getString("id"));
        if (of == null) {
            return null;
        }
        JSONObject groups = new JSONObject(of.toString());
        JSONArray scans = groups.has("scanProvider") ? groups.getJSONObject("scanProvider").getJSONArray("items") : new JSONArray();
        for (int i = 0; i < scans.length(); i++) {
            scans.getJSONObject(i).put("icon", base + "/standin/safety/" + i + ".png");
        }
        return groups;
    }

    /** The report page of an app (report.html with its name, id and the catalogue's reasons); null for an unknown app. */
    private byte[] reportPage(JSONObject a) throws Exception {
        if (a == null) {
            return null;
        }
        StringBuilder reasons = new StringBuilder();
        for (int i = 0; i < data.getJSONArray("reportReasons").length(); i++) {
            String reason = data.getJSONArray("reportReasons").getString(i);
            reasons.append("<label><input type=\"radio\" name=\"reason\" value=\"").append(reason).append("\">")
                    .append(reason).append("</label><br>\n");
        }
        String page = new String(Files.readAllBytes(new File("stubs/standin/report.html").toPath()), StandardCharsets.UTF_8);
        return page.replace("{{name}}", a.getString("name")).replace("{{resid}}", a.getString("id"))
                .replace("{{reasons}}", reasons).getBytes(StandardCharsets.UTF_8);
    }

    private String icon(JSONObject a) throws JSONException {
        return base + "/standin/icon/" + a.getString("pkg") + ".png";
    }

    /** The APK URL with the query DetailActivity reads; act=601 marks a paid app. */
    private String downloadUrl(JSONObject a) throws JSONException {
        try {
            return base + "/standin/apk/" + a.getString("pkg") + "-" + a.getInt("versionCode") + ".apk?resId=" + a.getLong("id")
                    + "&resName=" + URLEncoder.encode(a.getString("name"), "UTF-8") + "&identifer=" + a.getString("pkg")
                    + "&versionName=" + a.getString("versionName") + "&price=" + a.optString("price", "0")
                    + (a.has("price") ? "&act=601" : "");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A real APK (manifest only) for package-versionCode, built by aapt and kept (one build at a time). */
    private byte[] apk(String name) throws Exception {
        synchronized (MarketServer.class) {
            return build(name);
        }
    }

    private byte[] build(String name) throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "standin-apk");
        File apk = new File(dir, name + ".apk");
        // A built APK is cached in the temp folder under its name and is not rebuilt. A package
        // missing from the catalogue takes the market's own versionName. A non-zero aapt exit
        // gives null.
        if (!apk.exists()) {
            int cut = name.lastIndexOf('-');
            JSONObject app = find("pkg", name.substring(0, cut));
            String versionName = app == null ? data.getJSONObject("self").getString("versionName") : app.getString("versionName");
            File manifest = new File(new File(dir, name), "AndroidManifest.xml");
            manifest.getParentFile().mkdirs();
            Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
                    + name.substring(0, cut) + "\" android:versionCode=\"" + name.substring(cut + 1) + "\" android:versionName=\""
                    + versionName + "\"><uses-sdk android:minSdkVersion=\"9\"/><application/></manifest>")
                    .getBytes(StandardCharsets.UTF_8));
            Process p = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                    "/usr/share/android-framework-res/framework-res.apk", "-F", apk.getPath()).inheritIO().start();
            if (p.waitFor() != 0) {
                return null;
            }
        }
        return Files.readAllBytes(apk.toPath());
    }

    /** AppDetailParser's query (iv=4|5) of a download URL. */
    private JSONObject smart(String path, Map<String, String> q) throws Exception {
        JSONObject a = find("pkg", q.get("identifer"));
        if (a == null) { // an APK that the catalogue does not list (the market's own newer version): the whole file
            int size = apk(path.substring(13, path.length() - 4)).length;
            return new JSONObject().put("url", base + path + "?versionName=" + q.getOrDefault("versionName", ""))
                    .put("packageName", q.get("identifer")).put("versionName", q.get("versionName")).put("size", size)
                    .put("downloadedSize", size);
        }
        // a patch when the installed APK (by its md5) is this server's older version, else the whole APK
        byte[] whole = apk(a.getString("pkg") + "-" + a.getInt("versionCode"));
        String old = q.getOrDefault("localVersionCode", "");
        // A patch is offered only when localVersionCode is a lower number and the md5 the app sent
        // matches this server's own build of that older version. Otherwise smartUrl is null and
        // downloadedSize is the whole APK's size.
        boolean older = old.matches("\\d+") && Integer.parseInt(old) < a.getInt("versionCode")
                && md5(apk(a.getString("pkg") + "-" + old)).equals(q.get("md5"));
        byte[] patch = older ? patch(a.getString("pkg"), old, a.getString("versionCode")) : whole;
        return new JSONObject().put("url", downloadUrl(a)).put("packageName", a.getString("pkg"))
                .put("versionName", a.getString("versionName")).put("size", whole.length).put("downloadedSize", patch.length)
                .put("smartUrl", older ? base + "/standin/patch/" + a.getString("pkg") + "-" + old + "-" + a.getInt("versionCode") + ".xdt" : null);
    }

    /** The update check (5061): only packages whose catalogue version is newer, each with its patch size (smart update). */
    private JSONObject updates(JSONObject body) throws Exception {
        JSONArray updates = new JSONArray();
        JSONArray installed = body.optJSONArray("appInfos");
        for (int i = 0; installed != null && i < installed.length(); i++) {
            JSONObject app = find("pkg", installed.getJSONObject(i).optString("pkgName"));
            if (app != null && app.getInt("versionCode") > installed.getJSONObject(i).optInt("versionCode")) {
                updates.put(appJson(app).put("patchSize", String.format("%.1fK", patch(app.getString("pkg"),
                        installed.getJSONObject(i).optString("versionCode"), app.getString("versionCode")).length / 1024.0)));
            }
        }
        return new JSONObject().put("List", updates);
    }

    /** A bsdiff (BSDIFF40) patch from the APK of one version to another's, made by jbsdiff. */
    private byte[] patch(String pkg, String from, String to) throws Exception {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        Diff.diff(apk(pkg + "-" + from), apk(pkg + "-" + to), bo);
        return bo.toByteArray();
    }

    private static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }

    private JSONObject envelope(Object result) throws JSONException {
        return new JSONObject().put("Code", 0).put("ErrorDesc", "").put("Result", result);
    }

    private List<JSONObject> ofKind(int kind) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject app : apps) {
            // A kind of 0, or any non-negative kind, keeps every app. -2 keeps games, and any
            // other negative keeps only non-games.
            if (kind >= 0 || app.optBoolean("game") == (kind == -2)) {
                list.add(app);
            }
        }
        return list;
    }

    private List<JSONObject> inTopic(JSONObject topic) throws JSONException {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int j = 0; j < topic.getJSONArray("apps").length(); j++) {
            list.add(find("id", topic.getJSONArray("apps").getString(j)));
        }
        return list;
    }

    private List<JSONObject> where(String key, Object value) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject app : apps) {
            if (String.valueOf(value).equals(app.optString(key))) {
                list.add(app);
            }
        }
        return list;
    }

    private JSONObject find(String key, String value) {
        List<JSONObject> list = where(key, value);
        return list.isEmpty() ? null : list.get(0);
    }

    private static JSONObject where(JSONArray array, String id) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString("id").equals(id)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject category(JSONObject a) throws JSONException {
        return where(data.getJSONArray("categories"), a.optString("category"));
    }

    private List<JSONObject> commentsOf(String resId) {
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (JSONObject c : comments) {
            if (c.optString("app").equals(resId)) {
                list.add(c);
            }
        }
        return list;
    }

    private static boolean matches(JSONObject app, String word) {
        String w = word.trim().toLowerCase();
        return !w.isEmpty() && (app.optString("name") + " " + app.optString("pkg") + " " + app.optString("author") + " "
                + app.optString("desc")).toLowerCase().contains(w);
    }

    private static Map<String, String> form(String text) throws IOException {
        Map<String, String> map = new HashMap<String, String>();
        for (String pair : text == null ? new String[0] : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq >= 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return map;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        for (int n; (n = in.read(b)) != -1; ) {
            bo.write(b, 0, n);
        }
        return bo.toByteArray();
    }
}
