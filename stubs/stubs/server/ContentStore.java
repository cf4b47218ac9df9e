/*
 * Part of the replacement content server used by the tests and the start command (not part of the
 * app). Builds, for one content id, what the content service hands out from the text data kept in
 * stubs/server-data/content/<contentId>: the SQLite content databases of each version (full and
 * lite), the incremental diff databases from each older version to the latest one, the asset zips
 * per category, the cache zips and the topic changes database, all in a temporary folder.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.stream.Stream;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class ContentStore {

    /** Asset categories and their flag values (AssetCategories in the app). */
    static final Map<String, Integer> CATEGORY_FLAGS = new LinkedHashMap<>();

    static {
        CATEGORY_FLAGS.put("css", 1);
        CATEGORY_FLAGS.put("thumbnail", 1 << 1);
        CATEGORY_FLAGS.put("image", 1 << 2);
        CATEGORY_FLAGS.put("calculator", 1 << 3);
        CATEGORY_FLAGS.put("script", 1 << 4);
        CATEGORY_FLAGS.put("templates", 1 << 6);
    }

    /** A file the server hands out, with its size and MD5 checksum. */
    static class Built {
        final Path file;
        final long size;
        final String checksum;

        Built(Path file) throws IOException {
            this.file = file;
            this.size = Files.size(file);
            this.checksum = md5(file);
        }
    }

    final String contentId;
    final Path dataDir;
    final Path outDir;
    final List<String> versions = new ArrayList<>();
    /** version -> mode ("full"/"lite") -> database */
    final Map<String, Map<String, Built>> databases = new HashMap<>();
    /** older version -> mode -> diff database to the latest version (absent: only a full update works) */
    final Map<String, Map<String, Built>> diffs = new HashMap<>();
    final Map<String, Built> assetZips = new LinkedHashMap<>();
    final Map<String, Built> cacheZips = new LinkedHashMap<>();
    Built changesDatabase;
    JsonObject changes;
    /** HTML bodies of the latest version's articles, by packed article id */
    final Map<Integer, String> articleBodies = new HashMap<>();

    ContentStore(String contentId, Path dataDir, Path outDir) {
        this.contentId = contentId;
        this.dataDir = dataDir;
        this.outDir = outDir;
    }

    String latestVersion() {
        return versions.get(versions.size() - 1);
    }

    /**
     * Builds everything from the data.
     *
     * @param versionList the versions of server.json, oldest first, each with its SQL scripts
     * @param assetBase   the URL the databases name as asset-base (missed assets are fetched below it)
     */
    void build(JsonArray versionList, String assetBase) throws Exception {
        Files.createDirectories(outDir);
        buildAssetZips();
        Path previous = null;
        for (JsonElement element : versionList) {
            JsonObject entry = element.getAsJsonObject();
            String version = entry.get("version").getAsString();
            Path source = outDir.resolve(version + ".source.db");
            if (previous != null) {
                Files.copy(previous, source, StandardCopyOption.REPLACE_EXISTING);
            }
            try (Connection db = open(source)) {
                for (JsonElement script : entry.getAsJsonArray("sql")) {
                    runScript(db, Files.readString(dataDir.resolve(script.getAsString())));
                }
            }
            Map<String, Built> modes = new HashMap<>();
            modes.put("full", finishDatabase(source, version, "full", assetBase));
            modes.put("lite", finishDatabase(source, version, "lite", assetBase));
            databases.put(version, modes);
            versions.add(version);
            previous = source;
        }
        try (Connection db = open(previous)) {
            try (ResultSet rs = db.createStatement().executeQuery("select article_id, body from article")) {
                while (rs.next()) {
                    articleBodies.put(rs.getInt(1), rs.getString(2));
                }
            }
        }
        for (String version : versions.subList(0, versions.size() - 1)) {
            Map<String, Built> modes = new HashMap<>();
            for (String mode : new String[]{"full", "lite"}) {
                Built diff = buildDiff(databases.get(version).get(mode).file,
                        databases.get(latestVersion()).get(mode).file,
                        outDir.resolve(version + "-" + latestVersion() + "-" + mode + ".diff.db"));
                if (diff != null) {
                    modes.put(mode, diff);
                }
            }
            if (modes.size() == 2) {
                diffs.put(version, modes);
            }
        }
        changes = JsonParser.parseString(Files.readString(dataDir.resolve("changes.json"))).getAsJsonObject();
        changesDatabase = buildChangesDatabase(outDir.resolve("topic_changes-" + latestVersion() + ".db"));
    }

    // ---------------------------------------------------------------- assets

    private void buildAssetZips() throws IOException {
        Path assets = dataDir.resolve("assets");
        for (String category : CATEGORY_FLAGS.keySet()) {
            Path folder = assets.resolve(category);
            if (!Files.isDirectory(folder)) {
                continue;
            }
            // the css zip holds its files in a folder named like the zip, with a sentinel beside it:
            // the app takes that folder's name as the css identifier of its article template
            Path tmp = outDir.resolve(category + ".zip.tmp");
            String id = category + "-" + md5(folderBytes(folder)).substring(0, 8);
            zipFolder(folder, tmp, category.equals("css") ? id + "/" : "", category.equals("css") ? id : null);
            Path zip = outDir.resolve(id);
            Files.move(tmp, zip, StandardCopyOption.REPLACE_EXISTING);
            assetZips.put(category, new Built(zip));
        }
        Path caches = dataDir.resolve("caches");
        if (Files.isDirectory(caches)) {
            try (Stream<Path> list = Files.list(caches)) {
                for (Path folder : (Iterable<Path>) list.sorted()::iterator) {
                    String name = folder.getFileName().toString();
                    Path zip = outDir.resolve("cache-" + name + "-" + md5(folderBytes(folder)).substring(0, 8));
                    zipFolder(folder, zip, "", null);
                    cacheZips.put(name, new Built(zip));
                }
            }
        }
    }

    /** Files of a category folder, by name, for the assets table and the missed-asset service. */
    List<Path> assetFiles(String category) throws IOException {
        Path folder = dataDir.resolve("assets").resolve(category);
        if (!Files.isDirectory(folder)) {
            return new ArrayList<>();
        }
        try (Stream<Path> walk = Files.walk(folder)) {
            return walk.filter(Files::isRegularFile).sorted().collect(java.util.stream.Collectors.toList());
        }
    }

    /** Whether a category's assets are single files (image, thumbnail) rather than a zip. */
    static boolean isFileCategory(String category) {
        return category.equals("image") || category.equals("thumbnail");
    }

    private static void zipFolder(Path folder, Path zip, String prefix, String sentinel) throws IOException {
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
            try (Stream<Path> walk = Files.walk(folder)) {
                for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                    String name = folder.relativize(file).toString().replace('\\', '/');
                    out.putNextEntry(new ZipEntry("content/" + prefix + name));
                    Files.copy(file, out);
                    out.closeEntry();
                }
            }
            if (sentinel != null) {
                out.putNextEntry(new ZipEntry("content/" + sentinel + ".sentinel"));
                out.closeEntry();
            }
        }
    }

    private static byte[] folderBytes(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (Stream<Path> walk = Files.walk(folder)) {
            for (Path file : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
                bytes.write(folder.relativize(file).toString().getBytes(StandardCharsets.UTF_8));
                bytes.write(Files.readAllBytes(file));
            }
        }
        return bytes.toByteArray();
    }

    // ---------------------------------------------------------------- databases

    private static Driver driver;

    /**
     * Opens an SQLite database with org.xerial:sqlite-jdbc. The driver is taken from the system class
     * loader (not through DriverManager), so that this also works when the server is started from
     * code loaded by another class loader, such as Robolectric's sandbox.
     */
    static synchronized Connection open(Path file) throws SQLException {
        if (driver == null) {
            try {
                driver = (Driver) Class.forName("org.sqlite.JDBC", true, ClassLoader.getSystemClassLoader())
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                try {
                    driver = (Driver) Class.forName("org.sqlite.JDBC").getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e2) {
                    throw new SQLException("org.xerial:sqlite-jdbc is not on the class path", e2);
                }
            }
        }
        return driver.connect("jdbc:sqlite:" + file.toAbsolutePath(), new Properties());
    }

    /** Runs an SQL script statement by statement (statements end with ';' outside quotes). */
    static void runScript(Connection db, String script) throws SQLException {
        StringBuilder statement = new StringBuilder();
        boolean inQuote = false;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            if (!inQuote && c == '-' && i + 1 < script.length() && script.charAt(i + 1) == '-') {
                while (i < script.length() && script.charAt(i) != '\n') {
                    i++;
                }
                continue;
            }
            if (c == '\'') {
                inQuote = !inQuote;
            }
            if (c == ';' && !inQuote) {
                execute(db, statement.toString());
                statement.setLength(0);
            } else {
                statement.append(c);
            }
        }
        execute(db, statement.toString());
    }

    private static void execute(Connection db, String sql) throws SQLException {
        if (!sql.isBlank()) {
            try (Statement statement = db.createStatement()) {
                statement.executeUpdate(sql);
            }
        }
    }

    /**
     * Makes the served database of a version from its source: metadata (version, asset-base), the
     * assets table, the concordance, and the article bodies deflated (full) or left out (lite).
     */
    private Built finishDatabase(Path source, String version, String mode, String assetBase) throws Exception {
        Path target = outDir.resolve(contentId + "-" + version + "-" + mode + ".db");
        Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        try (Connection db = open(target)) {
            db.setAutoCommit(false);
            try (PreparedStatement put = db.prepareStatement("insert or replace into metadata (key, value) values (?, ?)")) {
                put.setString(1, "version");
                put.setString(2, version);
                put.executeUpdate();
                put.setString(1, "asset-base");
                put.setString(2, assetBase);
                put.executeUpdate();
                put.setString(1, "database-mode");
                put.setString(2, mode);
                put.executeUpdate();
            }
            fillAssets(db);
            fillConcordance(db);
            Map<Integer, byte[]> bodies = new HashMap<>();
            try (ResultSet rs = db.createStatement().executeQuery("select article_id, body from article")) {
                while (rs.next()) {
                    String html = rs.getString(2);
                    bodies.put(rs.getInt(1), mode.equals("full") && html != null
                            ? deflate(html.getBytes(StandardCharsets.UTF_8)) : new byte[]{0});
                }
            }
            try (PreparedStatement update = db.prepareStatement("update article set body = ? where article_id = ?")) {
                for (Map.Entry<Integer, byte[]> body : bodies.entrySet()) {
                    update.setBytes(1, body.getValue());
                    update.setInt(2, body.getKey());
                    update.executeUpdate();
                }
            }
            db.commit();
            db.setAutoCommit(true);
            execute(db, "vacuum");
        }
        return new Built(target);
    }

    private void fillAssets(Connection db) throws Exception {
        execute(db, "delete from assets");
        try (PreparedStatement insert = db.prepareStatement(
                "insert into assets (category, asset_id, size, did_finish_download) values (?, ?, ?, 0)")) {
            for (Map.Entry<String, Integer> category : CATEGORY_FLAGS.entrySet()) {
                if (isFileCategory(category.getKey())) {
                    for (Path file : assetFiles(category.getKey())) {
                        insert.setInt(1, category.getValue());
                        insert.setString(2, file.getFileName().toString());
                        insert.setLong(3, Files.size(file));
                        insert.executeUpdate();
                    }
                } else if (assetZips.containsKey(category.getKey())) {
                    Built zip = assetZips.get(category.getKey());
                    insert.setInt(1, category.getValue());
                    insert.setString(2, zip.file.getFileName().toString());
                    insert.setLong(3, zip.size);
                    insert.executeUpdate();
                }
            }
        }
    }

    /** Builds concordance_wordmap/docmap from the titles and texts of articles, images and calculators. */
    private static void fillConcordance(Connection db) throws SQLException {
        // document (packed id) -> word -> {title count, body count}
        Map<Integer, Map<String, int[]>> counts = new TreeMap<>();
        String[] queries = {
                "select article_id, title, body from article",
                "select image_id, title, description from image",
                "select calculator_id, title, description from calculator"};
        for (String query : queries) {
            try (ResultSet rs = db.createStatement().executeQuery(query)) {
                while (rs.next()) {
                    Map<String, int[]> words = counts.computeIfAbsent(rs.getInt(1), k -> new TreeMap<>());
                    for (String word : words(rs.getString(2))) {
                        words.computeIfAbsent(word, k -> new int[2])[0]++;
                    }
                    for (String word : words(rs.getString(3))) {
                        words.computeIfAbsent(word, k -> new int[2])[1]++;
                    }
                }
            }
        }
        TreeSet<String> allWords = new TreeSet<>();
        counts.values().forEach(words -> allWords.addAll(words.keySet()));
        Map<String, Integer> wordIds = new HashMap<>();
        execute(db, "delete from concordance_wordmap");
        execute(db, "delete from concordance_docmap");
        try (PreparedStatement word = db.prepareStatement(
                "insert into concordance_wordmap (word_id, word, title_count) values (?, ?, ?)");
             PreparedStatement doc = db.prepareStatement(
                     "insert into concordance_docmap (word_id, document_id, title_count, body_count) values (?, ?, ?, ?)")) {
            int id = 1;
            for (String w : allWords) {
                int titleDocuments = 0;
                for (Map<String, int[]> words : counts.values()) {
                    if (words.containsKey(w) && words.get(w)[0] > 0) {
                        titleDocuments++;
                    }
                }
                wordIds.put(w, id);
                word.setInt(1, id);
                word.setString(2, w);
                word.setInt(3, titleDocuments);
                word.executeUpdate();
                id++;
            }
            for (Map.Entry<Integer, Map<String, int[]>> document : counts.entrySet()) {
                for (Map.Entry<String, int[]> w : document.getValue().entrySet()) {
                    doc.setInt(1, wordIds.get(w.getKey()));
                    doc.setInt(2, document.getKey());
                    doc.setInt(3, w.getValue()[0]);
                    doc.setInt(4, w.getValue()[1]);
                    doc.executeUpdate();
                }
            }
        }
        execute(db, "update word_synonyms set "
                + "word_id = (select word_id from concordance_wordmap where word = word_synonyms.word), "
                + "synonym_word_id = (select word_id from concordance_wordmap where word = word_synonyms.synonym)");
    }

    static List<String> words(String text) {
        List<String> words = new ArrayList<>();
        if (text == null) {
            return words;
        }
        String plain = text.replaceAll("<[^>]*>", " ").toLowerCase(Locale.ROOT);
        for (String word : plain.split("[^a-z0-9]+")) {
            if (word.length() >= 2) {
                words.add(word);
            }
        }
        return words;
    }

    /**
     * Builds the incremental database from one version to another: for each table a
     * __deletions__<table> with the primary key columns of the rows to remove and an
     * __insertions__<table> with the rows to add, plus _sqlite_sequence. Returns null when the
     * schemas differ (then only a full update is offered).
     */
    static Built buildDiff(Path from, Path to, Path diff) throws Exception {
        Files.deleteIfExists(diff);
        try (Connection db = open(diff)) {
            execute(db, "attach database '" + from.toAbsolutePath() + "' as o");
            execute(db, "attach database '" + to.toAbsolutePath() + "' as n");
            List<String> oldTables = tables(db, "o");
            List<String> newTables = tables(db, "n");
            if (!oldTables.equals(newTables)) {
                return null;
            }
            for (String table : newTables) {
                List<String[]> oldColumns = columns(db, "o", table);
                List<String[]> newColumns = columns(db, "n", table);
                if (!names(oldColumns).equals(names(newColumns))) {
                    return null;
                }
                List<String> keys = new ArrayList<>();
                newColumns.stream().filter(c -> !c[1].equals("0"))
                        .sorted((a, b) -> Integer.parseInt(a[1]) - Integer.parseInt(b[1]))
                        .forEach(c -> keys.add(c[0]));
                if (keys.isEmpty()) {
                    keys.addAll(names(newColumns));
                }
                String keyList = String.join(", ", keys);
                execute(db, "create table main.\"__insertions__" + table + "\" as select * from n.\"" + table
                        + "\" except select * from o.\"" + table + "\"");
                execute(db, "create table main.\"__deletions__" + table + "\" as select " + keyList
                        + " from (select * from o.\"" + table + "\" except select * from n.\"" + table + "\")");
            }
            execute(db, "create table main._sqlite_sequence (name TEXT, seq INTEGER)");
            boolean hasSequence;
            try (ResultSet rs = db.createStatement().executeQuery(
                    "select count(*) from n.sqlite_master where name = 'sqlite_sequence'")) {
                hasSequence = rs.next() && rs.getInt(1) > 0;
            }
            if (hasSequence) {
                execute(db, "insert into main._sqlite_sequence (name, seq) select name, seq from n.sqlite_sequence");
            }
            execute(db, "detach database o");
            execute(db, "detach database n");
        }
        return new Built(diff);
    }

    private static List<String> tables(Connection db, String schema) throws SQLException {
        List<String> tables = new ArrayList<>();
        try (ResultSet rs = db.createStatement().executeQuery("select name from " + schema
                + ".sqlite_master where type = 'table' and name not like 'sqlite_%' order by name")) {
            while (rs.next()) {
                tables.add(rs.getString(1));
            }
        }
        return tables;
    }

    /** Columns of a table: {name, position in the primary key (0 = not in it)}. */
    private static List<String[]> columns(Connection db, String schema, String table) throws SQLException {
        List<String[]> columns = new ArrayList<>();
        try (ResultSet rs = db.createStatement().executeQuery("pragma " + schema + ".table_info(\"" + table + "\")")) {
            while (rs.next()) {
                columns.add(new String[]{rs.getString("name"), rs.getString("pk")});
            }
        }
        return columns;
    }

    private static List<String> names(List<String[]> columns) {
        List<String> names = new ArrayList<>();
        columns.forEach(c -> names.add(c[0]));
        return names;
    }

    /** The topic changes database in the form DMPChangesDatabase creates and reads. */
    private Built buildChangesDatabase(Path file) throws Exception {
        Files.deleteIfExists(file);
        try (Connection db = open(file)) {
            runScript(db, "CREATE TABLE changes (id INTEGER PRIMARY KEY AUTOINCREMENT, uid TEXT NOT NULL, date TEXT NOT NULL,"
                    + " syvirex_id TEXT NOT NULL, description TEXT NOT NULL, version TEXT NOT NULL, anchor TEXT NOT NULL,"
                    + " is_viewed INT NOT NULL, has_notified INT NOT NULL, update_type TEXT NOT NULL,"
                    + " update_priority TEXT NOT NULL, change_flags INT NOT NULL DEFAULT 0, UNIQUE (uid, syvirex_id));"
                    + "CREATE TABLE metadata (key TEXT PRIMARY KEY, value TEXT NOT NULL);"
                    + "CREATE TABLE update_types (key TEXT PRIMARY KEY, label TEXT NOT NULL);"
                    + "CREATE INDEX changes_uid_idx ON changes (uid);"
                    + "CREATE INDEX changes_date_idx ON changes (date);"
                    + "CREATE INDEX changes_syvirex_id_idx ON changes (syvirex_id);"
                    + "CREATE INDEX changes_update_type_idx ON changes (update_type);"
                    + "CREATE INDEX changes_update_priority_idx ON changes (update_priority);");
            try (PreparedStatement insert = db.prepareStatement("insert into changes (uid, date, syvirex_id, description,"
                    + " version, anchor, is_viewed, has_notified, update_type, update_priority, change_flags)"
                    + " values (?, ?, ?, ?, ?, ?, 0, 0, ?, ?, ?)")) {
                for (JsonElement element : changes.getAsJsonArray("changes")) {
                    JsonObject change = element.getAsJsonObject();
                    insert.setString(1, change.get("uid").getAsString());
                    insert.setString(2, change.get("date").getAsString());
                    insert.setString(3, change.get("syvirex_id").getAsString());
                    insert.setString(4, change.get("description").getAsString());
                    insert.setString(5, change.get("version").getAsString());
                    insert.setString(6, change.get("anchor").getAsString());
                    insert.setString(7, change.get("update_type").getAsString());
                    insert.setString(8, change.get("update_priority").getAsString());
                    insert.setInt(9, change.get("flags").getAsInt());
                    insert.executeUpdate();
                }
            }
            for (String table : new String[]{"metadata", "update_types"}) {
                String column = table.equals("metadata") ? "value" : "label";
                try (PreparedStatement insert = db.prepareStatement(
                        "insert into " + table + " (key, " + column + ") values (?, ?)")) {
                    for (Map.Entry<String, JsonElement> e : changes.getAsJsonObject(table.equals("metadata")
                            ? "metadata" : "update_types").entrySet()) {
                        insert.setString(1, e.getKey());
                        insert.setString(2, e.getValue().getAsString());
                        insert.executeUpdate();
                    }
                }
            }
        }
        return new Built(file);
    }

    // ---------------------------------------------------------------- helpers

    static byte[] deflate(byte[] data) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (OutputStream out = new DeflaterOutputStream(bytes, new Deflater(Deflater.BEST_COMPRESSION))) {
            out.write(data);
        }
        return bytes.toByteArray();
    }

    static String md5(Path file) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return md5(in.readAllBytes());
        }
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
