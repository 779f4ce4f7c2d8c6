// Stands in for the app's content server (http://androidphone.backend.example/api/), its push
// host (push-server.example) and its picture host (img1.media-host.example), which cannot be had
// here. A plain bind page stands in for the Sina/QQ sign-in. Every reply is built from
// content.txt beside this file and from the state kept in memory (sids, binds, weibo posts,
// comments, follows, feedback); feedback also goes to its log (standard output).
// Run from the project root: java stubs/backend/Backend.java (listens on 127.0.0.1:80;
// stubs/hosts maps the app's host names there; another loopback address can be given as
// --address 127.0.0.N). With the argument --exit-with-stdin it stops when its standard input
// closes (the tests start it so).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class Backend {
	static final String BASE = "http://androidphone.backend.example/";
	static final String API = BASE + "api/";
	static final String SUCCESS = "success";	// the app's R.string.success
	static final int PAGE = 3, WEIBO_PAGE = 10, COMMENT_PAGE = 20;
	static final Path DIR = Path.of("stubs/backend");

	static class Chan { String id, parent, title, subs, desc; List<Chan> kids = new ArrayList<>(); }
	static class Art { String id, chan, flags, title, source, writer, text; long time; int pics; }
	static class Post { String type, id, uid, text; long time; boolean pic; Post retweet; int reposts;
		List<Comment> comments = new ArrayList<>(); }
	static class Comment { String uid, text; long time; }

	// content
	static final List<String[]> records = new ArrayList<>();
	static final Map<String, Chan> chans = new LinkedHashMap<>();
	static final Map<String, Art> arts = new LinkedHashMap<>();
	static final Map<String, String[]> users = new HashMap<>();	// type/uid -> record
	// state
	static final Set<String> sids = new HashSet<>();
	static final Set<String> binds = new HashSet<>();	// sid/type
	static final Map<String, Set<String>> follows = new HashMap<>();	// sid/type -> uids
	static final Map<String, Post> posts = new LinkedHashMap<>();	// type/id -> post
	static final Map<String, byte[]> uploads = new HashMap<>();	// post id -> picture
	static final Map<String, List<String>> feedbacks = new HashMap<>();	// sid -> "email content"
	static long lastTick;
	static final SecureRandom random = new SecureRandom();

	public static void main(String[] args) throws Exception {
		load();
		int at = Arrays.asList(args).indexOf("--address");
		String address = at < 0 ? "127.0.0.1" : args[at + 1];
		HttpServer server = HttpServer.create(new InetSocketAddress(address, 80), 50);
		server.createContext("/", Backend::serve);
		server.start();	// one thread: requests are served in turn, so the state needs no locks
		log("listening on " + address + ":80");
		if (Arrays.asList(args).contains("--exit-with-stdin")) {
			while (System.in.read() != -1) { }
			System.exit(0);
		}
	}

	static void load() throws Exception {
		for (String line : Files.readAllLines(DIR.resolve("content.txt"))) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split(" \\| ", -1);
			records.add(f);
			switch (f[0]) {
			case "channel": {
				Chan c = new Chan();
				c.id = f[1]; c.parent = f[2]; c.title = f[3]; c.subs = f[4]; c.desc = f[5];
				chans.put(c.id, c);
				if (chans.containsKey(c.parent)) chans.get(c.parent).kids.add(c);
				break;
			}
			case "article": {
				Art a = new Art();
				a.id = f[1]; a.chan = f[2]; a.time = time(f[3]); a.pics = Integer.parseInt(f[4]);
				a.flags = f[5]; a.title = f[6]; a.source = f[7]; a.writer = f[8]; a.text = f[9];
				arts.put(a.id, a);
				break;
			}
			case "wbuser": users.put(f[1] + "/" + f[2], f); break;
			case "wbpost": {
				Post p = new Post();
				p.type = f[1]; p.id = f[2]; p.uid = f[3]; p.time = time(f[4]); p.pic = f[5].equals("1");
				p.text = f[7];
				if (!f[6].equals("-")) { p.retweet = posts.get(p.type + "/" + f[6]); p.retweet.reposts++; }
				posts.put(p.type + "/" + p.id, p);
				break;
			}
			case "wbcomment": {
				Comment c = new Comment();
				c.uid = f[3]; c.time = time(f[4]); c.text = f[5];
				posts.get(f[1] + "/" + f[2]).comments.add(c);
				break;
			}
			}
		}
	}

	static List<String[]> all(String kind) {
		List<String[]> l = new ArrayList<>();
		for (String[] r : records) if (r[0].equals(kind)) l.add(r);
		return l;
	}

	static String[] first(String kind, int field, String value) {
		for (String[] r : all(kind)) if (r[field].equals(value)) return r;
		return null;
	}

	// The stand-in's own words, from content.txt (this file stays ASCII).
	static String word(String key) {
		return first("text", 1, key)[2];
	}

	static long time(String date) throws Exception {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(date).getTime() / 1000;
	}

	static String date(long time, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(time * 1000));
	}

	// New posts and comments get distinct, rising times, so every time works as a paging cursor.
	static long tick() {
		lastTick = Math.max(System.currentTimeMillis() / 1000, lastTick + 1);
		return lastTick;
	}

	static void log(String s) {
		System.out.println(new Date() + " " + s);
	}

	// ---------------------------------------------------------------- dispatch

	static void serve(HttpExchange ex) {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
			String path = ex.getRequestURI().getRawPath();
			Map<String, String> q = form(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String ctype = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			if (ctype.startsWith("multipart/form-data")) {
				q.putAll(multipart(body, ctype.substring(ctype.indexOf("boundary=") + 9)));
			} else if (body.length > 0) {
				q.putAll(form(new String(body, StandardCharsets.UTF_8)));
			}
			log(ex.getRequestMethod() + " " + host + ex.getRequestURI());
			if (host.startsWith("push-server.example")) {
				if (path.equals("/api/getpushdata")) send(ex, "text/plain", all("push").get(0)[1]);
				else send(ex, 404, null, null);
			} else if (path.matches(".*\\.(jpg|jpeg|png)")) {
				image(ex, path);
			} else if (path.startsWith("/download/")) {
				Path file = DIR.resolve("data").resolve(path.substring(10)).normalize();
				if (file.startsWith(DIR.resolve("data")) && Files.isRegularFile(file)) {
					send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
				} else send(ex, 404, null, null);
			} else if (path.startsWith("/bind/")) {
				bind(ex, path.substring(6), q.getOrDefault("sid", ""));
			} else if (path.startsWith("/api/bind/close/")) {
				send(ex, "text/html", "<html><head><meta charset=\"utf-8\"></head><body><p>" + esc(word("done")) + "</p></body></html>");
			} else if (path.startsWith("/html/")) {
				html(ex, arts.get(path.substring(6).replace(".html", "")));
			} else if (path.startsWith("/mini/")) {
				send(ex, "text/html", "<html><head><meta charset=\"utf-8\"></head><body><h1>"
						+ esc(path.substring(6)) + "</h1><p>" + esc(word("minisite")) + "</p></body></html>");
			} else if (path.startsWith("/api/")) {
				api(ex, path.substring(5), q);
			} else send(ex, 404, null, null);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			try { send(ex, 500, null, null); } catch (Exception ignored) { }
		} finally {
			ex.close();
		}
	}

	static void api(HttpExchange ex, String call, Map<String, String> q) throws Exception {
		// Path pairs such as channelid/374/sid/x/start/t. An empty sid may come as sid//start/t or,
		// once a client drops the empty segment, as sid/start/t.
		List<String> keys = List.of("channelid", "parentid", "id", "sid", "start");
		String[] seg = call.split("/", -1);
		Map<String, String> p = new HashMap<>(q);
		for (int i = 1; i < seg.length; i++) {
			if (keys.contains(seg[i])) {
				boolean value = i + 1 < seg.length && !keys.contains(seg[i + 1]);
				p.put(seg[i], value ? seg[++i] : "");
			}
		}
		String sid = p.getOrDefault("sid", ""), type = q.getOrDefault("type", "");
		String out;
		switch (seg[0]) {
		case "clientcover": out = clientcover(q.getOrDefault("sid", "")); break;
		case "store": out = store(sid); break;
		case "channelcover": out = channelcover(q.getOrDefault("channel_id", ""), sid); break;
		case "archivelist":
			if (q.containsKey("channelid")) {	// the weibo timeline
				type = weiboType(q.get("channelid"));
				out = type == null ? null : timeline(sid, type, q.get("start"));
			} else out = archivelist(p.get("channelid"), sid, p.get("start"));
			break;
		case "channellist": out = channellist(p.get("parentid"), sid); break;
		case "archive": out = archive(arts.get(p.get("id")), sid); break;
		case "feedback": out = feedback(q); break;
		case "feedbacks": out = String.join("\n", feedbacks.getOrDefault(sid, List.of())); break;	// read back
		case "weibouserinfo": out = userinfo(sid, type); break;
		case "weibodetailcounts": out = counts(type, q.get("wbid")); break;
		case "weibocommentlist": out = comments(type, q.get("wbid"), q.get("start")); break;
		case "weibofollows": out = friends(sid, type); break;
		case "weibopost": out = post(sid, type, q.get("content"), null, q.get("imgstream")); break;
		case "weibopostrw": out = post(sid, type, q.get("content"), q.get("wbid"), null); break;
		case "weibopostcomment": out = comment(sid, type, q.get("wbid"), q.get("content")); break;
		case "weibofollow": out = follow(sid, type); break;
		default: out = null;
		}
		if (out == null) send(ex, 404, null, null);
		else send(ex, out.startsWith("<") ? "text/xml" : "text/plain", out);
	}

	// ---------------------------------------------------------------- cover, store, channels

	static String clientcover(String sid) {
		if (sid.isEmpty() || !sids.contains(sid)) {
			sid = String.format("%016x", random.nextLong());
			sids.add(sid);
		}
		String[] v = all("version").get(0);
		StringBuilder x = new StringBuilder("<root>");
		el(x, "sid", sid);
		x.append("<version>"); el(x, "androidphone", v[1]); x.append("</version>");
		x.append("<download>"); el(x, "androidphone", BASE + "download/" + v[2]); x.append("</download><tips>");
		int n = 0;
		for (String[] t : all("tip")) {
			x.append("<tip>");	// imgurl first: it starts the tip's text and target
			el(x, "imgurl", BASE + "img/cover/" + (++n) + ".jpg");
			el(x, "title", t[3]); el(x, "text", t[4]); el(x, "source", t[5]);
			el(x, "tipurl", target(t[1], t[2], sid));
			el(x, "tiptype", t[1].equals("-") ? "" : t[1]);
			x.append("</tip>");
		}
		return x.append("</tips></root>").toString();
	}

	static String target(String type, String target, String sid) {
		switch (type) {
		case "archivelist": return listUrl(target, sid);
		case "archive": return articleUrl(target, sid);
		case "minisite": case "appstore": return BASE + "mini/" + target + ".html";
		default: return "";
		}
	}

	static String listUrl(String id, String sid) { return API + "archivelist/channelid/" + id + "/sid/" + sid; }
	static String articleUrl(String id, String sid) { return API + "archive/id/" + id + "/sid/" + sid; }
	static String icon(String id) { return BASE + "img/channel/" + id + ".png"; }

	static String store(String sid) {
		StringBuilder x = new StringBuilder("<root><groups>");
		for (String[] g : all("group")) {
			x.append("<group>");
			el(x, "gname", g[1]); el(x, "gdesc", g[2]); el(x, "gtype", g[3]);
			el(x, "glogo", BASE + "img/group/" + g[1].hashCode() + ".png"); el(x, "gurl", "");
			x.append("<recommend>");
			for (String[] r : all("recommend")) if (r[1].equals(g[1])) sub(x, r[2], r[3], r[4], r[5], sid, 240);
			x.append("</recommend><datas>");
			for (String id : g[4].split(" ")) {
				Chan c = chans.get(id);
				String[] w = first("weibo", 2, id);
				x.append("<channel id=\"").append(id).append("\" type=\"official\">");
				el(x, "typename", c != null ? c.title : w[3]);
				el(x, "isleaf", c != null && !c.kids.isEmpty() ? "0" : "1");
				el(x, "mediaicon", icon(id)); el(x, "logo", icon(id)); el(x, "indeximage", icon(id));
				el(x, "parentid", "0");
				el(x, "url", c != null ? listUrl(id, sid) : BASE + "bind/" + w[1] + "?sid=" + sid);
				el(x, "subscribe", c != null ? c.subs : "");
				el(x, "weekupdate", c != null ? String.valueOf(articles(c).size()) : "");
				el(x, "description", c != null ? c.desc : "");
				x.append("</channel>");
			}
			x.append("</datas></group>");
		}
		x.append("</groups><recommend>");
		for (String[] a : all("ad")) sub(x, a[1], a[2], a[3], a[4], sid, 200);
		return x.append("</recommend></root>").toString();
	}

	static void sub(StringBuilder x, String cid, String title, String type, String target, String sid, int h) {
		x.append("<commend><sub cid=\"").append(cid).append("\">");
		el(x, "title", title);
		el(x, "litpic", BASE + "img/ad/" + cid + "_" + Math.abs(title.hashCode()) + ".jpg");
		el(x, "height", String.valueOf(h)); el(x, "width", "480");
		el(x, "type", type); el(x, "curl", target(type, target, sid));
		x.append("</sub></commend>");
	}

	// A channel's list holds its own articles and those of its sub-channels, newest first.
	static List<Art> articles(Chan c) {
		List<Art> l = new ArrayList<>();
		for (Art a : arts.values()) {
			Chan own = chans.get(a.chan);
			if (own == c || own.parent.equals(c.id)) l.add(a);
		}
		l.sort((a, b) -> Long.compare(b.time, a.time));
		return l;
	}

	static String channelcover(String id, String sid) {
		Chan c = chans.get(id);
		String[] w = first("weibo", 2, id);
		StringBuilder x = new StringBuilder("<root><channel>");
		if (c != null) {
			el(x, "id", id); el(x, "typename", c.title); el(x, "url", listUrl(id, sid));
			el(x, "isleaf", c.kids.isEmpty() ? "1" : "0");
			el(x, "count", String.valueOf(articles(c).size()));
			el(x, "mediaicon", icon(id)); el(x, "description", c.desc);
		} else if (w != null && binds.contains(sid + "/" + w[1])) {
			el(x, "id", id); el(x, "typename", w[3]);
			el(x, "url", API + "archivelist?sid=" + sid + "&channelid=" + id);
			el(x, "isleaf", "1"); el(x, "count", String.valueOf(timeline(w[1]).size()));
			el(x, "mediaicon", icon(id)); el(x, "description", w[3]);
		} else return null;
		return x.append("</channel></root>").toString();
	}

	static String archivelist(String id, String sid, String start) {
		Chan c = chans.get(id);
		if (c == null) return null;
		StringBuilder x = new StringBuilder("<root><channel>");	// no item names inside the channel
		el(x, "id", id); el(x, "typename", c.title);
		el(x, "isleaf", c.kids.isEmpty() ? "1" : "0"); el(x, "mediaicon", icon(id));
		x.append("</channel><items>");
		List<Art> page = new ArrayList<>();
		for (Art a : articles(c)) {
			if (start != null && !start.isEmpty() && a.time >= Long.parseLong(start)) continue;
			if (page.size() == PAGE) break;
			page.add(a);
		}
		for (Art a : page) {
			x.append("<item id=\"").append(a.id).append("\">");
			el(x, "url", articleUrl(a.id, sid));	// before <images>
			el(x, "title", a.title); el(x, "shorttitle", a.title); el(x, "bigpic", "");
			el(x, "source", a.source); el(x, "writer", a.writer);
			el(x, "pubdate", date(a.time, "yyyy-MM-dd")); el(x, "pubtime", String.valueOf(a.time));
			el(x, "description", a.text); el(x, "isfavorite", "1");
			el(x, "ishot", a.flags.equals("hot") ? "1" : "0");
			if (a.pics > 0) {
				x.append("<images>");
				for (int i = 1; i <= a.pics; i++) { x.append("<image>"); el(x, "url", picture(a, i, "")); x.append("</image>"); }
				x.append("</images>");
			}
			x.append("</item>");
		}
		x.append("</items><pages>");
		// a page with items leads on from its last one; the page after the last is empty
		el(x, "nextpage", !page.isEmpty() ? listUrl(id, sid) + "/start/" + page.get(page.size() - 1).time : "");
		return x.append("</pages></root>").toString();
	}

	static String picture(Art a, int i, String size) {
		return BASE + "img/a/" + a.id + "_" + i + size + ".jpg";
	}

	static String channellist(String id, String sid) {
		Chan c = chans.get(id);
		if (c == null) return null;
		StringBuilder x = new StringBuilder("<root>");
		for (Chan k : c.kids) {
			x.append("<channel id=\"").append(k.id).append("\">");
			el(x, "typename", k.title); el(x, "isleaf", "1"); el(x, "url", listUrl(k.id, sid));
			x.append("</channel>");
		}
		return x.append("</root>").toString();
	}

	static String archive(Art a, String sid) {
		if (a == null) return null;
		Chan own = chans.get(a.chan);
		Chan top = chans.containsKey(own.parent) ? chans.get(own.parent) : own;
		StringBuilder x = new StringBuilder("<root><channel>");
		el(x, "id", top.id); el(x, "typename", top.title);
		x.append("</channel><subchannel>");
		el(x, "id", own.id); el(x, "typename", own.title);
		x.append("</subchannel><default>");
		el(x, "id", a.id); el(x, "rssid", ""); el(x, "title", a.title); el(x, "source", a.source);
		el(x, "writer", a.writer); el(x, "pubdate", date(a.time, "yyyy-MM-dd"));
		el(x, "description", a.text); el(x, "isfavorite", a.flags.equals("noshare") ? "0" : "1");
		x.append("</default><html>");
		el(x, "url", BASE + "html/" + a.id + ".html");
		x.append("<htmlimages>");
		for (int i = 1; i <= a.pics; i++) {
			x.append("<htmlimage>");
			el(x, "url", picture(a, i, "")); el(x, "description", a.title + " " + i);
			for (String t : new String[] {"t400", "t300", "t200", "t100"}) el(x, t, picture(a, i, "." + t));
			x.append("</htmlimage>");
		}
		return x.append("</htmlimages></html></root>").toString();
	}

	// The article page: absolute picture URLs, handed to the app through add.getAllImageUrl; a
	// picture opens the gallery, the last link a minisite (its URL holds no '=').
	static void html(HttpExchange ex, Art a) throws Exception {
		if (a == null) { send(ex, 404, null, null); return; }
		StringBuilder images = new StringBuilder(), body = new StringBuilder();
		for (int i = 1; i <= a.pics; i++) {
			String u = picture(a, i, ".t400");
			images.append(i > 1 ? "," : "").append('"').append(u).append('"');
			body.append("<a href=\"add://page?exec=gallery&amp;index=").append(i - 1)
					.append("\"><img data-src=\"").append(u).append("\" src=\"").append(u).append("\"></a>");
		}
		Chan c = chans.get(a.chan);
		send(ex, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(a.title)
				+ "</title>\n<style>body.fs1{font-size:16px} body.fs2{font-size:20px} img{width:100%}</style>\n<script>\n"
				+ "var IMAGES=[" + images + "];\n"
				+ "function changestyle(size){document.body.className=\"fs\"+size;}\n"
				+ "function setImageUrl(netUrl,localUrl){var im=document.getElementsByTagName(\"img\");"
				+ "for(var i=0;i<im.length;i++){if(im[i].getAttribute(\"data-src\")==netUrl){im[i].src=localUrl;}}}\n"
				+ "function imgLoading(){}\n"
				+ "window.onload=function(){if(window.add&&window.add.getAllImageUrl){window.add.getAllImageUrl(IMAGES);}};\n"
				+ "</script></head><body class=\"fs1\"><h1>" + esc(a.title) + "</h1><p>" + esc(a.source + " " + a.writer)
				+ "</p><p>" + esc(a.text) + "</p>" + body
				+ "<p><a href=\"add://global?exec=minisite&amp;url=" + BASE + "mini/c" + c.id + ".html\">"
				+ esc(c.title) + "</a></p></body></html>");
	}

	// ---------------------------------------------------------------- feedback

	static String feedback(Map<String, String> q) {
		String content = q.getOrDefault("content", "").trim(), email = q.getOrDefault("email", "").trim();
		if (content.isEmpty()) return "0&" + word("feedback_empty");
		if (!email.matches("[^@\\s]+@[^@\\s]+")) return "0&" + word("feedback_email");
		log("feedback from " + email + " (sid " + q.get("sid") + "): " + content);
		feedbacks.computeIfAbsent(q.getOrDefault("sid", ""), k -> new ArrayList<>()).add(email + " " + content);
		return "1&" + word("feedback_ok");
	}

	// ---------------------------------------------------------------- weibo

	static String weiboType(String channelId) {
		String[] w = first("weibo", 2, channelId);
		return w == null ? null : w[1];
	}

	static String[] self(String type) {
		for (String[] u : users.values()) if (u[1].equals(type) && u[4].equals("self")) return u;
		return null;
	}

	static String avatar(String uid) { return BASE + "img/avatar/u" + uid + ".jpg"; }

	// The bind page: opening it signs the sid in with the type's own account and moves on to the
	// close URL the app's WebViewActivity waits for (last segment 1 = sina, 2 = qq). Its cancel link
	// (bind/<type>/cancel) is the user refusing: the sid is left unbound, so the app finds no user.
	static void bind(HttpExchange ex, String type, String sid) throws Exception {
		boolean cancel = type.endsWith("/cancel");
		if (cancel) type = type.substring(0, type.length() - 7);
		String[] w = first("weibo", 1, type);
		if (w == null) { send(ex, 404, null, null); return; }
		if (cancel) binds.remove(sid + "/" + type);
		else binds.add(sid + "/" + type);
		if (!follows.containsKey(sid + "/" + type)) {
			Set<String> f = new LinkedHashSet<>();
			for (String[] u : users.values()) if (u[1].equals(type) && u[4].equals("friend")) f.add(u[2]);
			follows.put(sid + "/" + type, f);
		}
		String close = API + "bind/close/" + w[2];
		send(ex, "text/html", "<html><head><meta charset=\"utf-8\"><meta http-equiv=\"refresh\" content=\"0;url="
				+ close + "\"></head><body><p>" + esc(w[3] + ": " + self(type)[3]) + "</p><a href=\""
				+ close + "\">" + esc(word("done")) + "</a>" + (cancel ? "" : " <a href=\"" + BASE + "bind/" + type
				+ "/cancel?sid=" + sid + "\">" + esc(word("cancel")) + "</a>") + "</body></html>");
	}

	static boolean bound(String sid, String type) { return binds.contains(sid + "/" + type); }

	static String userinfo(String sid, String type) {
		StringBuilder x = new StringBuilder("<root>");
		if (bound(sid, type)) {
			String[] u = self(type);
			el(x, "type", type); el(x, "uid", u[2]); el(x, "uname", u[3]); el(x, "headicon", avatar(u[2]));
		}
		return x.append("</root>").toString();
	}

	static List<Post> timeline(String type) {
		List<Post> l = new ArrayList<>();
		for (Post p : posts.values()) if (p.type.equals(type)) l.add(p);
		l.sort((a, b) -> Long.compare(b.time, a.time));
		return l;
	}

	static String timeline(String sid, String type, String start) {
		StringBuilder x = new StringBuilder("<root><items>");
		int n = 0;
		for (Post p : bound(sid, type) ? timeline(type) : new ArrayList<Post>()) {
			if (start != null && !start.isEmpty() && p.time >= Long.parseLong(start)) continue;
			if (n == WEIBO_PAGE) break;
			String[] u = users.get(type + "/" + p.uid);
			x.append("<item id=\"").append(p.id).append("\" pos=\"").append(n++).append("\">");
			el(x, "title", p.text.length() > 20 ? p.text.substring(0, 20) : p.text);
			el(x, "writer", u[3]); el(x, "icon", avatar(p.uid)); el(x, "description", p.text);
			el(x, "source", word("source")); el(x, "pubdate", date(p.time, "yyyy-MM-dd HH:mm:ss"));
			el(x, "pubtime", String.valueOf(p.time));
			el(x, "reposts_count", String.valueOf(p.reposts)); el(x, "comment_count", String.valueOf(p.comments.size()));
			Post shown = p;	// a forward shows its original's picture
			if (p.retweet != null) {
				Post r = p.retweet;
				String[] ru = users.get(type + "/" + r.uid);
				x.append("<retweet>");
				el(x, "id", r.id); el(x, "username", ru[3]); el(x, "userid", r.uid); el(x, "head", avatar(r.uid));
				el(x, "text", r.text); el(x, "pic", r.pic ? wbPicture(r, ".t200") : ""); el(x, "source", word("source"));
				el(x, "type", type); el(x, "domain", ""); el(x, "pubdate", date(r.time, "yyyy-MM-dd HH:mm:ss"));
				el(x, "reposts_count", String.valueOf(r.reposts)); el(x, "comment_count", String.valueOf(r.comments.size()));
				x.append("</retweet>");
				shown = r;
			}
			x.append("<images>");	// always there, even empty
			if (shown.pic) {
				x.append("<image>");
				el(x, "url", wbPicture(shown, ""));
				for (String t : new String[] {"t400", "t300", "t200", "t100"}) el(x, t, wbPicture(shown, "." + t));
				x.append("</image>");
			}
			x.append("</images></item>");
		}
		return x.append("</items></root>").toString();
	}

	static String wbPicture(Post p, String size) { return BASE + "img/wb/" + p.id + size + ".jpg"; }

	static String counts(String type, String wbid) {
		Post p = posts.get(type + "/" + wbid);
		if (p == null) return null;
		StringBuilder x = new StringBuilder("<root>");
		el(x, "wbid", wbid); el(x, "comment_count", String.valueOf(p.comments.size()));
		el(x, "reposts_count", String.valueOf(p.reposts));
		return x.append("</root>").toString();
	}

	static String comments(String type, String wbid, String start) {
		Post p = posts.get(type + "/" + wbid);
		if (p == null) return null;
		List<Comment> l = new ArrayList<>(p.comments);
		l.sort((a, b) -> Long.compare(b.time, a.time));
		StringBuilder x = new StringBuilder("<root><items>");
		int n = 0;
		for (Comment c : l) {
			if (start != null && !start.isEmpty() && c.time >= Long.parseLong(start)) continue;
			if (n++ == COMMENT_PAGE) break;
			x.append("<item>");
			el(x, "username", users.get(type + "/" + c.uid)[3]); el(x, "icon", avatar(c.uid));
			el(x, "msg", c.text); el(x, "pubdate", date(c.time, "yyyy-MM-dd HH:mm:ss"));
			el(x, "pubtime", String.valueOf(c.time));
			x.append("</item>");
		}
		return x.append("</items></root>").toString();
	}

	static String friends(String sid, String type) {
		StringBuilder x = new StringBuilder("<root><friends>");
		for (String uid : follows.getOrDefault(sid + "/" + type, new HashSet<String>())) {
			x.append("<friend>");
			el(x, "userid", uid); el(x, "showname", users.get(type + "/" + uid)[3]); el(x, "headicon", avatar(uid));
			x.append("</friend>");
		}
		return x.append("</friends></root>").toString();
	}

	// A new post (or, with wbid, a forward of that post's original) by the bound account.
	static String post(String sid, String type, String content, String wbid, String picture) {
		if (!bound(sid, type) || content == null) return "0&" + word("post_failed");
		Post p = new Post();
		p.type = type; p.uid = self(type)[2]; p.text = content; p.time = tick();
		if (wbid != null) {
			Post r = posts.get(type + "/" + wbid);
			if (r == null) return "0&" + word("post_failed");
			p.retweet = r.retweet != null ? r.retweet : r;
			p.retweet.reposts++;
		}
		long id = 0;
		for (Post o : posts.values()) if (o.type.equals(type)) id = Math.max(id, Long.parseLong(o.id));
		p.id = String.valueOf(id + 1);
		if (picture != null) {
			uploads.put(p.id, picture.getBytes(StandardCharsets.ISO_8859_1));
			p.pic = true;
		}
		posts.put(type + "/" + p.id, p);
		return SUCCESS;
	}

	static String comment(String sid, String type, String wbid, String content) {
		Post p = posts.get(type + "/" + wbid);
		if (!bound(sid, type) || p == null || content == null || content.isBlank()) return "0&" + word("post_failed");
		Comment c = new Comment();
		c.uid = self(type)[2]; c.text = content; c.time = tick();
		p.comments.add(c);
		return SUCCESS;
	}

	static String follow(String sid, String type) {
		if (!bound(sid, type)) return "0";
		for (String[] u : users.values()) if (u[1].equals(type) && u[4].equals("official")) follows.get(sid + "/" + type).add(u[2]);
		return "1";
	}

	// ---------------------------------------------------------------- pictures

	// Any picture URL, at the size its name asks for: the app inserts .c<W>x<H>, .m<W>x<H> or
	// .c100x100 before the extension, and the article pictures come as .t400 ... .t100. The colour
	// depends only on the picture, not on the size. An uploaded weibo picture is sent as it came,
	// or scaled when a size is asked for.
	static void image(HttpExchange ex, String path) throws Exception {
		String name = path.substring(path.lastIndexOf('/') + 1);
		String ext = name.substring(name.lastIndexOf('.') + 1);
		boolean icon = path.matches("/img/(channel|avatar|group)/.*");
		int w = icon ? 160 : 480, h = icon ? 160 : 360;
		StringBuilder key = new StringBuilder(path.substring(0, path.lastIndexOf('/') + 1));
		String[] parts = name.substring(0, name.lastIndexOf('.')).split("\\.");
		boolean sized = false;
		for (int i = 0; i < parts.length; i++) {
			Matcher m = Pattern.compile("(?:.*!)?[cmt](\\d{1,4})x(\\d{1,4})").matcher(parts[i]);
			Matcher t = Pattern.compile("t(\\d{1,4})").matcher(parts[i]);
			if (i > 0 && m.matches()) {
				w = Integer.parseInt(m.group(1)); h = Integer.parseInt(m.group(2)); sized = true;
			} else if (i > 0 && t.matches()) {
				w = Integer.parseInt(t.group(1)); h = w * 3 / 4; sized = true;
			} else key.append(parts[i]).append('.');
		}
		w = Math.max(1, Math.min(w, 2000)); h = Math.max(1, Math.min(h, 2000));
		byte[] upload = path.startsWith("/img/wb/") ? uploads.get(parts[0]) : null;
		if (upload != null && !sized) {
			send(ex, 200, "image/jpeg", upload);
			return;
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), up = null;
		Graphics2D g = img.createGraphics();
		if (upload != null) up = ImageIO.read(new ByteArrayInputStream(upload));
		if (up != null) {
			g.drawImage(up, 0, 0, w, h, null);
		} else {
			g.setColor(Color.getHSBColor((key.toString().hashCode() & 0xffff) / 65536f, 0.45f, 0.85f));
			g.fillRect(0, 0, w, h);
		}
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		boolean png = ext.equalsIgnoreCase("png");
		ImageIO.write(img, png ? "png" : "jpg", out);
		send(ex, 200, png ? "image/png" : "image/jpeg", out.toByteArray());
	}

	// ---------------------------------------------------------------- plumbing

	static Map<String, String> form(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null) return m;
		for (String pair : raw.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) m.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
		}
		return m;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;	// e.g. a device id sent without encoding
		}
	}

	// The app's multipart upload: text parts URL-encoded, the picture part as raw bytes (kept
	// byte for byte in an ISO-8859-1 string).
	static Map<String, String> multipart(byte[] body, String boundary) {
		Map<String, String> m = new HashMap<>();
		String all = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : all.split(Pattern.quote("--" + boundary))) {
			int i = part.indexOf("\r\n\r\n");
			Matcher n = Pattern.compile("name=\"?([^\";\r\n]+)").matcher(part);
			if (i < 0 || !n.find() || n.start() > i) continue;
			String value = part.substring(i + 4, Math.max(i + 4, part.length() - 2));
			if (part.substring(0, i).contains("filename=")) m.put(n.group(1), value);
			else m.put(n.group(1), decode(new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)));
		}
		return m;
	}

	static void el(StringBuilder x, String name, String value) {
		x.append('<').append(name).append('>').append(esc(value)).append("</").append(name).append('>');
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static void send(HttpExchange ex, String type, String text) throws Exception {
		send(ex, 200, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws Exception {
		if (type != null) ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body == null ? -1 : body.length);
		if (body != null) ex.getResponseBody().write(body);
	}
}
