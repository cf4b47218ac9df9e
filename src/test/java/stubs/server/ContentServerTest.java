package stubs.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Set;

public class ContentServerTest {

    private ContentServer server;

    @Before
    public void startServer() throws Exception {
        server = new ContentServer();
        server.start(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private JsonObject post(String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getBaseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    @Test
    public void updatesPointAtADatabaseTheServerServes() throws Exception {
        JsonObject answer = post("/mobl-content/com.syvirex.dmp/4/updates",
                "{\"request\":{\"custIds\":[]},\"environment\":{\"contentid\":\"dmp\",\"databaseMode\":\"full\"}}");
        assertTrue(answer.get("success").getAsBoolean());
        JsonObject response = answer.getAsJsonObject("response");
        assertEquals("full", response.get("update-style").getAsString());

        Path file = Files.createTempFile("content", ".db");
        try (InputStream in = new URL(response.get("location").getAsString()).openStream()) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        assertEquals(response.get("size").getAsLong(), Files.size(file));
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + file)) {
            Set<String> tables = new HashSet<>();
            try (ResultSet rs = db.createStatement().executeQuery("select name from sqlite_master where type = 'table'")) {
                while (rs.next()) {
                    tables.add(rs.getString(1));
                }
            }
            for (String table : new String[]{"metadata", "assets", "document", "article", "article_types",
                    "article_images", "article_full_section", "article_key_section", "article_section_anchor", "image",
                    "calculator", "categories", "category_documents", "concordance_wordmap", "concordance_docmap",
                    "word_synonyms", "search", "search_results", "search_result_sections", "search_language"}) {
                assertTrue(table, tables.contains(table));
            }
            try (ResultSet rs = db.createStatement().executeQuery("select value from metadata where key = 'version'")) {
                assertTrue(rs.next());
                assertEquals(response.get("version").getAsString(), rs.getString(1));
            }
        } finally {
            Files.delete(file);
        }
    }

    @Test
    public void unknownAppIdGetsSuccessFalse() throws Exception {
        JsonObject answer = post("/mobl-content/com.example.unknown/4/updates", "{\"request\":{},\"environment\":{}}");
        assertFalse(answer.get("success").getAsBoolean());
        assertEquals("unknown-application", answer.getAsJsonObject("error").get("type").getAsString());
    }
}
