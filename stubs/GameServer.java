// Stand-in for the game's web API (the maker's server, which cannot be had): accounts, online
// stats, rankings, Facebook friends among the players, the questions file update and the
// cross-promotion RSS feed with its images. Written from the app's callers (ExternalAccess, the
// tasks, RankingActivity, MultiplayerManager, Update, DBAdapter.updateCrossApps).
//
// Run from the project root: java stubs/GameServer.java [port]   (default 8088, on 127.0.0.1)
// Wire: POST /<method> with form fields; the answer is a JSON object (sendData), a JSON array
// (downloadData) or the file's bytes (getDB). GET /feed, /img/<name>.png, /imagens/<name>.
// State lives in memory while it runs. Duel wins, draws and losses are counted from the duels the
// Parse server keeps (class Multiplayer), found through the app's manifest and strings.
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class GameServer {

    static final String SQL_FILE = "src/main/sql/trivial_questions.sql";
    static final String ASSET_IMAGES = "src/main/assets/imagens";
    static final String MANIFEST = "src/main/AndroidManifest.xml";
    static final String STRINGS = "src/main/res/values/strings.xml";
    /** Language of the questions served (R.string.lingua). */
    static final String LANG = "nl";
    /** VersaoOnline that the nl build seeds (DB.getDefaultOnlineVersion); the file served is newer. */
    static final int SEEDED_VERSION = 15;
    /** Stat slots in the order the app sends them: categories -1 (all) and 1..6. */
    static final int[] CATEGORIES = {-1, 1, 2, 3, 4, 5, 6};
    static final int PAGE_SIZE = 10, FRIENDS_TOP = 3, AROUND = 2;
    static final String NO_USER = "-1000";

    static class Player {
        int id;
        String name = "", username = "", passwordHash = "", facebook = "", email = "", photo = "";
        String premium = "nao";
        final long[] points = new long[7], questionRecord = new long[7], gameRecord = new long[7],
                questions = new long[7], right = new long[7], serie = new long[7], games = new long[7];
    }

    /** An invented app of the feed: one RSS item each. */
    record FeedApp(int id, String key, String name, String lang, String pkg, int color, long downloads) {
        String image() {
            return key.equals("trivial") ? key + "_" + lang : key;
        }
    }

    static final List<FeedApp> FEED_APPS = new ArrayList<>();

    static {
        FEED_APPS.add(new FeedApp(101, "wordtiles", "Woordtegels", "nl", "com.example.wordtiles", 0x2E7D32, 1_200_000));
        FEED_APPS.add(new FeedApp(102, "sudokuzen", "Sudoku Zen", "nl", "com.example.sudokuzen", 0x1565C0, 850_000));
        FEED_APPS.add(new FeedApp(103, "colormatch", "Kleurenmatch", "nl", "com.example.colormatch", 0xC62828, 430_000));
        FEED_APPS.add(new FeedApp(104, "wordtiles", "Word Tiles", "en", "com.example.wordtiles.en", 0x2E7D32, 2_300_000));
        // The game itself in other languages: the settings screen's language grid (app_langs)
        String[] langs = {"en", "de", "fr", "es", "pt", "it"};
        for (int i = 0; i < langs.length; i++) {
            FEED_APPS.add(new FeedApp(201 + i, "trivial", "Trivia " + langs[i].toUpperCase(), langs[i],
                    "com.example.trivia." + langs[i], 0x6A1B9A, 500_000));
        }
    }

    static final Map<Integer, Player> players = new LinkedHashMap<>();
    // Ids go on from the start time in seconds: the Parse server keeps duels by player id beyond
    // this server's run, and a restarted server must not hand an old player's id to a new one.
    static int nextId = (int) (System.currentTimeMillis() / 1000);
    static QuestionsFile questionsFile;
    static String parseUrl, parseAppId, parseClientKey;

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        readParseSettings();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", GameServer::handle);
        server.start();
        System.out.println("GameServer on http://127.0.0.1:" + port + "/");
        try {
            questions();
        } catch (Exception e) {
            System.out.println("questions file not built yet: " + e.getMessage());
        }
    }

    // ------------------------------------------------------------------ HTTP

    static void handle(HttpExchange ex) {
        String path = ex.getRequestURI().getPath();
        int code = 200;
        try {
            String name = path.substring(1);
            if (name.equals("feed")) {
                send(ex, 200, "application/rss+xml; charset=utf-8", feed(base(ex)).getBytes(StandardCharsets.UTF_8));
                return;
            } else if (name.startsWith("img/") || name.startsWith("imagens/")) {
                byte[] file = name.startsWith("img/") ? appImage(name.substring(4)) : questionImage(name.substring(8));
                code = file == null ? 404 : 200;
                send(ex, code, name.startsWith("img/") ? "image/png" : "application/octet-stream",
                        file == null ? new byte[0] : file);
                return;
            }
            Map<String, String> f = form(ex);
            Object answer;
            synchronized (players) {
                switch (name) {
                    case "login": answer = login(f); break;
                    case "insertUtilizador": answer = insertUser(f); break;
                    case "updateEstatisticas": answer = updateStats(f); break;
                    case "getRanking": answer = List.of(ranking(f)); break;
                    case "getFriends": answer = friends(f); break;
                    case "getVersao": answer = List.of(version(f, base(ex))); break;
                    case "getDB": answer = db(f); break;
                    default: answer = null;
                }
            }
            if (answer == null) {
                code = 404;
                send(ex, 404, "text/plain", ("no " + name).getBytes(StandardCharsets.UTF_8));
            } else if (answer instanceof byte[]) {
                send(ex, 200, "application/octet-stream", (byte[]) answer);
            } else {
                send(ex, 200, "application/json; charset=utf-8", json(answer).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            try {
                send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        } finally {
            System.out.println(ex.getRequestMethod() + " " + path + " -> " + code);
            ex.close();
        }
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** The address the client used, so the URLs handed out point back here. */
    static String base(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return "http://" + (host == null ? "127.0.0.1:" + ex.getLocalAddress().getPort() : host);
    }

    /** Form fields of the body and the query string. */
    static Map<String, String> form(HttpExchange ex) throws IOException {
        Map<String, String> f = new LinkedHashMap<>();
        String body;
        try (InputStream in = ex.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        String query = ex.getRequestURI().getRawQuery();
        for (String part : ((query == null ? "" : query) + "&" + body).split("&")) {
            if (part.isEmpty())
                continue;
            int eq = part.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8);
            f.put(k, eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    // ------------------------------------------------------------------ accounts

    /** idu+idp (with idisp), or idf (with idem and idid: the account to link the Facebook id to). */
    static Map<String, Object> login(Map<String, String> f) {
        String username = f.getOrDefault("idu", ""), password = f.getOrDefault("idp", "");
        String facebook = f.getOrDefault("idf", "");
        Player p = null;
        if (!username.isEmpty()) {
            Player byName = byUsername(username);
            if (byName != null && byName.passwordHash.equals(hash(password)))
                p = byName;
        } else if (!facebook.isEmpty()) {
            p = byFacebook(facebook);
            if (p == null) {
                // A logged-in player links Facebook to the account he has
                Player current = players.get(parseInt(f.get("idid"), 0));
                if (current != null && current.facebook.isEmpty()) {
                    p = current;
                    p.facebook = facebook;
                }
            }
            if (p != null && !f.getOrDefault("idem", "").isEmpty())
                p.email = f.get("idem");
        }
        if (p == null)
            return error(4);
        if (f.containsKey("idisp"))
            p.premium = f.get("idisp");
        return user(p, true);
    }

    /** Sign-up (idn, idu, idp, idreg) or a Facebook account (idn, idf, idft, idem, idisp). */
    static Map<String, Object> insertUser(Map<String, String> f) {
        String name = f.getOrDefault("idn", "").trim(), username = f.getOrDefault("idu", "").trim();
        String password = f.getOrDefault("idp", ""), facebook = f.getOrDefault("idf", "");
        if (!facebook.isEmpty()) {
            Player existing = byFacebook(facebook);
            if (existing != null)
                return user(existing, true);
        } else if (username.isEmpty() || password.isEmpty() || name.isEmpty()) {
            return error(3);
        } else if (byUsername(username) != null) {
            return error(2);
        }
        Player p = new Player();
        p.id = nextId++;
        p.name = name;
        p.username = facebook.isEmpty() ? username : "";
        p.passwordHash = facebook.isEmpty() ? hash(password) : "";
        p.facebook = facebook;
        p.photo = f.getOrDefault("idft", "");
        p.email = f.getOrDefault("idem", "");
        p.premium = f.getOrDefault("idisp", "nao");
        players.put(p.id, p);
        Map<String, Object> m = user(p, false);
        if (facebook.isEmpty())
            m.put("Password", password); // kept by the app for the login that follows sign-up
        return m;
    }

    static Player byUsername(String username) {
        for (Player p : players.values())
            if (!p.username.isEmpty() && p.username.equalsIgnoreCase(username))
                return p;
        return null;
    }

    static Player byFacebook(String facebook) {
        for (Player p : players.values())
            if (p.facebook.equals(facebook))
                return p;
        return null;
    }

    static Map<String, Object> error(int code) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("CodigoErro", code);
        return m;
    }

    /** The player's fields and, with stats, the keys Stats.updateInternalStats reads (Pontos-1 ...). */
    static Map<String, Object> user(Player p, boolean stats) {
        Map<String, Object> m = error(1);
        m.put("ID", "" + p.id);
        m.put("Nome", p.name);
        m.put("Username", p.username);
        m.put("Facebook", p.facebook);
        m.put("Foto", p.photo);
        m.put("IsPremium", p.premium);
        if (stats) {
            long[][] duels = duels(p.id);
            for (int i = 0; i < CATEGORIES.length; i++) {
                String c = "" + CATEGORIES[i];
                m.put("Pontos" + c, p.points[i]);
                m.put("PontosJogo" + c, p.gameRecord[i]);
                m.put("PontosPergunta" + c, p.questionRecord[i]);
                m.put("Perguntas" + c, p.questions[i]);
                m.put("Certas" + c, p.right[i]);
                m.put("Serie" + c, p.serie[i]);
                m.put("Jogos" + c, p.games[i]);
                m.put("MultiplayerVitorias" + c, duels[0][i]);
                m.put("MultiplayerEmpates" + c, duels[1][i]);
                m.put("MultiplayerDerrotas" + c, duels[2][i]);
            }
        }
        return m;
    }

    // ------------------------------------------------------------------ stats

    /**
     * Seven values per list (categories -1, 1..6). Totals (idp, idtp, idtpc, idtj) are what was
     * played since the last sync and are added; records (idpp, idpj, idms) keep the best.
     */
    static Map<String, Object> updateStats(Map<String, String> f) {
        Player p = players.get(parseInt(f.get("idid"), 0));
        if (p == null)
            return error(4);
        add(p.points, f.get("idp"));
        add(p.questions, f.get("idtp"));
        add(p.right, f.get("idtpc"));
        add(p.games, f.get("idtj"));
        best(p.questionRecord, f.get("idpp"));
        best(p.gameRecord, f.get("idpj"));
        best(p.serie, f.get("idms"));
        if (f.containsKey("idisp"))
            p.premium = f.get("idisp");
        return user(p, true);
    }

    static long[] list(String csv) {
        long[] v = new long[7];
        String[] parts = csv == null ? new String[0] : csv.split(",");
        for (int i = 0; i < parts.length && i < 7; i++) {
            try {
                v[i] = (long) Double.parseDouble(parts[i].trim());
            } catch (NumberFormatException e) {
                v[i] = 0;
            }
        }
        return v;
    }

    static void add(long[] to, String csv) {
        long[] v = list(csv);
        for (int i = 0; i < 7; i++)
            to[i] += Math.max(0, v[i]);
    }

    static void best(long[] to, String csv) {
        long[] v = list(csv);
        for (int i = 0; i < 7; i++)
            to[i] = Math.max(to[i], v[i]);
    }

    static int slot(int category) {
        return category == -1 ? 0 : category >= 1 && category <= 6 ? category : -1;
    }

    // ------------------------------------------------------------------ ranking

    static class Row {
        final int id;
        final String name, photo;
        final long value;
        int position;

        Row(int id, String name, String photo, long value) {
            this.id = id;
            this.name = name;
            this.photo = photo;
            this.value = value;
        }

        Map<String, Object> json() {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("ID", id);
            m.put("Posicao", position);
            m.put("Nome", name);
            m.put("Pontos", "" + value);
            m.put("Foto", photo);
            return m;
        }
    }

    /** Type "1" total points, "2" best game; category -2 is all categories together. */
    static long rankValue(Player p, int category, boolean bestGame) {
        long[] a = bestGame ? p.gameRecord : p.points;
        if (category == -2) {
            long v = 0;
            for (long x : a)
                v = bestGame ? Math.max(v, x) : v + x;
            return v;
        }
        int i = slot(category);
        return i < 0 ? 0 : a[i];
    }

    /**
     * idid, idr (type), idaf (own Facebook id then the friends' quoted ids), idc (category), idpa
     * (the score of a player with no account), idpag (page: Top grows by PAGE_SIZE a page).
     */
    static Map<String, Object> ranking(Map<String, String> f) {
        int category = parseInt(f.get("idc"), -2);
        boolean bestGame = "2".equals(f.get("idr"));
        int page = Math.max(0, parseInt(f.get("idpag"), 0));
        Player me = players.get(parseInt(f.get("idid"), 0));
        Set<String> facebookIds = ids(f.get("idaf"));

        List<Row> global = new ArrayList<>();
        Row mine = null;
        for (Player p : players.values()) {
            Row r = new Row(p.id, p.name, p.photo, rankValue(p, category, bestGame));
            global.add(r);
            if (p == me)
                mine = r;
        }
        if (mine == null) { // no account: placed by the score it sent
            mine = new Row(Integer.parseInt(NO_USER), "", "", (long) parseDouble(f.get("idpa")));
            global.add(mine);
        }
        final Row self = mine;
        global.sort(Comparator.comparingLong((Row r) -> -r.value).thenComparing(r -> r == self ? 1 : 0)
                .thenComparingInt(r -> r.id));
        List<Row> friends = new ArrayList<>();
        for (Row r : global)
            if (!facebookIds.isEmpty() && (r == mine || facebookIds.contains(facebookOf(r.id))))
                friends.add(r);

        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> user = new LinkedHashMap<>();
        numberRows(global);
        int friendPosition = friends.indexOf(mine) + 1;
        user.put("ID", "" + mine.id);
        user.put("Nome", mine.name);
        user.put("Pontos", "" + mine.value);
        user.put("Foto", mine.photo);
        user.put("PosicaoGlobal", mine.position);
        user.put("PosicaoAmigos", friendPosition > 0 ? "" + friendPosition : "");
        out.put("Utilizador", user);
        out.put("TotalUsers", global.size());

        out.put("Global", topAndRest(global, (page + 1) * PAGE_SIZE, mine.position, AROUND));
        numberRows(friends); // friends' rows carry their place among friends
        out.put("Amigos", rows(friends, 0, friends.size()));
        out.put("AmigosTopAndRest", topAndRest(friends, FRIENDS_TOP, friendPosition, 1));
        return out;
    }

    static void numberRows(List<Row> rows) {
        for (int i = 0; i < rows.size(); i++)
            rows.get(i).position = i + 1;
    }

    /** Top: the first rows; Resto: the rows around the player when he is below them. */
    static Map<String, Object> topAndRest(List<Row> rows, int top, int position, int around) {
        top = Math.min(top, rows.size());
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Top", rows(rows, 0, top));
        m.put("Resto", position > top
                ? rows(rows, Math.max(top, position - 1 - around), Math.min(rows.size(), position + around))
                : new ArrayList<>());
        return m;
    }

    static List<Object> rows(List<Row> rows, int from, int to) {
        List<Object> l = new ArrayList<>();
        for (int i = from; i < to; i++)
            l.add(rows.get(i).json());
        return l;
    }

    static String facebookOf(int id) {
        Player p = players.get(id);
        return p == null ? "" : p.facebook;
    }

    /** "5,'7','9'" -> {5, 7, 9} */
    static Set<String> ids(String list) {
        Set<String> s = new HashSet<>();
        if (list != null)
            for (String part : list.split(",")) {
                String id = part.replace("'", "").trim();
                if (!id.isEmpty())
                    s.add(id);
            }
        return s;
    }

    /** idid, idff: the players among the given Facebook ids, the asking player left out. */
    static List<Object> friends(Map<String, String> f) {
        Set<String> facebookIds = ids(f.get("idff"));
        int asking = parseInt(f.get("idid"), 0);
        List<Object> l = new ArrayList<>();
        for (Player p : players.values()) {
            if (p.id != asking && !p.facebook.isEmpty() && facebookIds.contains(p.facebook)) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("id", p.id);
                m.put("Nome", p.name);
                m.put("Foto", p.photo);
                m.put("idFacebook", p.facebook);
                l.add(m);
            }
        }
        return l;
    }

    // ------------------------------------------------------------------ duels (from Parse)

    static void readParseSettings() {
        try {
            parseUrl = find(MANIFEST, "com\\.parse\\.SERVER_URL\"\\s+android:value=\"([^\"]+)\"");
            parseAppId = find(STRINGS, "name=\"parse_app_id\">([^<]+)<");
            parseClientKey = find(STRINGS, "name=\"parse_client_key\">([^<]+)<");
        } catch (IOException e) {
            System.out.println("no Parse settings: duel counts stay 0 (" + e.getMessage() + ")");
        }
    }

    static String find(String file, String regex) throws IOException {
        Matcher m = Pattern.compile(regex).matcher(Files.readString(Paths.get(file)));
        if (!m.find())
            throw new IOException(regex + " not in " + file);
        return m.group(1);
    }

    /** Wins, draws and losses per category slot in the finished duels (status 3) of the player. */
    @SuppressWarnings("unchecked")
    static long[][] duels(int playerId) {
        long[][] counts = new long[3][7];
        if (parseUrl == null)
            return counts;
        try {
            String where = "{\"status\":3,\"$or\":[{\"player1ID\":" + playerId + "},{\"player2ID\":" + playerId + "}]}";
            HttpRequest request = HttpRequest.newBuilder(URI.create(parseUrl + (parseUrl.endsWith("/") ? "" : "/")
                            + "classes/Multiplayer?limit=1000&where=" + URLEncoder.encode(where, StandardCharsets.UTF_8)))
                    .header("X-Parse-Application-Id", parseAppId).header("X-Parse-Client-Key", parseClientKey)
                    .timeout(Duration.ofSeconds(5)).GET().build();
            HttpResponse<String> response = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(2)).build()
                    .send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() != 200)
                return counts;
            Map<String, Object> body = (Map<String, Object>) new JsonReader(response.body()).read();
            for (Object o : (List<Object>) body.get("results")) {
                Map<String, Object> duel = (Map<String, Object>) o;
                boolean first = number(duel.get("player1ID")) == playerId;
                long mine = number(((Map<String, Object>) duel.getOrDefault(first ? "player1" : "player2", Map.of())).get("score"));
                long other = number(((Map<String, Object>) duel.getOrDefault(first ? "player2" : "player1", Map.of())).get("score"));
                Object value = duel.get("value");
                int i = slot(value instanceof Map ? (int) parseDouble(String.valueOf(((Map<String, Object>) value).get("category"))) : 0);
                if (i >= 0)
                    counts[mine > other ? 0 : mine == other ? 1 : 2][i]++;
            }
        } catch (Exception e) {
            System.out.println("duels of " + playerId + " not read: " + e);
        }
        return counts;
    }

    static long number(Object o) {
        return o instanceof Number ? ((Number) o).longValue() : (long) parseDouble(String.valueOf(o));
    }

    // ------------------------------------------------------------------ questions file

    record QuestionsFile(byte[] bytes, int version, Map<String, String> images) {
    }

    /**
     * Built once with the sqlite3 CLI from the app's SQL, every question's Versao raised above
     * both the SQL's own highest and the version the app seeds.
     */
    static synchronized QuestionsFile questions() throws IOException, InterruptedException {
        if (questionsFile != null)
            return questionsFile;
        Path sql = Paths.get(SQL_FILE);
        if (!Files.exists(sql))
            throw new IOException(SQL_FILE + " is missing");
        Path db = Files.createTempFile("trivial_questions", ".sqlite");
        try {
            sqlite(db, Files.readString(sql));
            int shipped = parseInt(sqlite(db, "SELECT IFNULL(MAX(Versao), 0) FROM pergunta;").trim(), 0);
            sqlite(db, "UPDATE pergunta SET Versao = " + (Math.max(shipped, SEEDED_VERSION) + 1) + ";");
            int version = parseInt(sqlite(db, "SELECT MAX(Versao) FROM pergunta;").trim(), 0);
            Map<String, String> images = new LinkedHashMap<>();
            for (String line : sqlite(db, "SELECT idPergunta || '|' || Imagem FROM pergunta WHERE Imagem <> '' ORDER BY idPergunta;").split("\n")) {
                int bar = line.indexOf('|');
                if (bar > 0)
                    images.put(line.substring(0, bar).trim(), line.substring(bar + 1).trim());
            }
            questionsFile = new QuestionsFile(Files.readAllBytes(db), version, images);
            System.out.println("questions file: version " + version + ", " + questionsFile.bytes().length + " bytes");
            return questionsFile;
        } finally {
            Files.deleteIfExists(db);
        }
    }

    static String sqlite(Path db, String input) throws IOException, InterruptedException {
        Process p = new ProcessBuilder("sqlite3", "-batch", "-bail", db.toString()).redirectErrorStream(true).start();
        Thread writer = new Thread(() -> {
            try (OutputStream in = p.getOutputStream()) {
                in.write(input.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        });
        writer.start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        writer.join();
        if (p.waitFor() != 0)
            throw new IOException("sqlite3 failed: " + out);
        return out;
    }

    /** idv: the app's version. Versao of the file served, VersaoRSS of the feed, Imagens to fetch. */
    static Map<String, Object> version(Map<String, String> f, String base) throws Exception {
        QuestionsFile q = questions();
        List<Object> images = new ArrayList<>();
        if (parseInt(f.get("idv"), 0) < q.version()) {
            for (Map.Entry<String, String> e : q.images().entrySet()) {
                String file = fileName(e.getValue());
                if (questionImage(file) != null) {
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("id", e.getKey());
                    m.put("url", base + "/imagens/" + URLEncoder.encode(file, StandardCharsets.UTF_8).replace("+", "%20"));
                    images.add(m);
                }
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("Versao", q.version());
        m.put("VersaoRSS", FEED_APPS.size());
        m.put("Imagens", images);
        return m;
    }

    /** idl: the app's language; the file is in LANG only. */
    static byte[] db(Map<String, String> f) throws Exception {
        String lang = f.getOrDefault("idl", "");
        return lang.isEmpty() || lang.equals(LANG) ? questions().bytes() : null;
    }

    static String fileName(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static byte[] questionImage(String name) throws IOException {
        if (name.isEmpty() || name.contains("/") || name.contains(".."))
            return null;
        Path file = Paths.get(ASSET_IMAGES, name);
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    // ------------------------------------------------------------------ cross-promotion feed

    /**
     * RSS 2.0 as DBAdapter.updateCrossApps reads it: channel description = downloads label; per
     * item the guid ends in ?p=<id>, the content holds <a href="<store url>"><img title="<game
     * key>" src="<image url>" alt="<language>"></a>.
     */
    static String feed(String base) {
        long downloads = 0;
        StringBuilder items = new StringBuilder();
        for (FeedApp a : FEED_APPS) {
            downloads += a.downloads();
            items.append("<item><title>").append(xml(a.name())).append("</title>")
                    .append("<link>market://details?id=").append(a.pkg()).append("</link>")
                    .append("<guid isPermaLink=\"false\">").append(base).append("/feed?p=").append(a.id()).append("</guid>")
                    .append("<content:encoded><![CDATA[<a href=\"market://details?id=").append(a.pkg())
                    .append("\"><img title=\"").append(a.key()).append("\" src=\"").append(base).append("/img/")
                    .append(a.image()).append(".png\" alt=\"").append(a.lang()).append("\" /></a>]]></content:encoded></item>\n");
        }
        String label = String.format("%,d", downloads).replace(',', '.').replace('\u00a0', '.') + "+";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<rss version=\"2.0\" xmlns:content=\"http://purl.org/rss/1.0/modules/content/\">\n<channel>"
                + "<title>More apps</title><link>" + base + "/feed</link><description>" + label + "</description>\n"
                + items + "</channel>\n</rss>\n";
    }

    static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A solid square in the app's colour. */
    static byte[] appImage(String file) throws IOException {
        for (FeedApp a : FEED_APPS) {
            if (file.equals(a.image() + ".png")) {
                BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_RGB);
                int rgb = new Color(a.color()).getRGB();
                for (int y = 0; y < 128; y++)
                    for (int x = 0; x < 128; x++)
                        image.setRGB(x, y, rgb);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                ImageIO.write(image, "png", out);
                return out.toByteArray();
            }
        }
        return null;
    }

    // ------------------------------------------------------------------ small helpers

    static int parseInt(String s, int otherwise) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return otherwise;
        }
    }

    static double parseDouble(String s) {
        try {
            return Double.parseDouble(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    static String hash(String password) {
        try {
            StringBuilder b = new StringBuilder();
            for (byte x : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8)))
                b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String json(Object o) {
        StringBuilder b = new StringBuilder();
        write(b, o);
        return b.toString();
    }

    static void write(StringBuilder b, Object o) {
        if (o instanceof Map<?, ?> map) {
            b.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!first)
                    b.append(',');
                first = false;
                write(b, String.valueOf(e.getKey()));
                b.append(':');
                write(b, e.getValue());
            }
            b.append('}');
        } else if (o instanceof List<?> list) {
            b.append('[');
            for (int i = 0; i < list.size(); i++) {
                if (i > 0)
                    b.append(',');
                write(b, list.get(i));
            }
            b.append(']');
        } else if (o instanceof String s) {
            b.append('"');
            for (char c : s.toCharArray()) {
                if (c == '"' || c == '\\')
                    b.append('\\').append(c);
                else if (c < 0x20)
                    b.append(String.format("\\u%04x", (int) c));
                else
                    b.append(c);
            }
            b.append('"');
        } else {
            b.append(o);
        }
    }

    /** Just enough JSON reading for the Parse server's answers. */
    static final class JsonReader {
        final String s;
        int i;

        JsonReader(String s) {
            this.s = s;
        }

        Object read() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    space();
                    String key = string();
                    space();
                    i++; // ':'
                    m.put(key, read());
                    space();
                    if (s.charAt(i++) == '}')
                        return m;
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(read());
                    space();
                    if (s.charAt(i++) == ']')
                        return l;
                }
            }
            if (c == '"')
                return string();
            int start = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0)
                i++;
            String word = s.substring(start, i);
            return word.equals("true") ? Boolean.TRUE : word.equals("false") ? Boolean.FALSE
                    : word.equals("null") ? null : (Object) Double.parseDouble(word);
        }

        String string() {
            StringBuilder b = new StringBuilder();
            i++;
            while (true) {
                char c = s.charAt(i++);
                if (c == '"')
                    return b.toString();
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                if (e == 'u') {
                    b.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
                    i += 4;
                } else {
                    int k = "bfnrt".indexOf(e);
                    b.append(k < 0 ? e : "\b\f\n\r\t".charAt(k));
                }
            }
        }

        void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i)))
                i++;
        }
    }
}
