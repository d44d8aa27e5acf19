package net.evlaria.fabric.preview;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/** The client's settings: which website to preview from and the block cap. */
public final class PreviewConfig {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Used only when neither the bundled defaults nor the user's file set apiBase.
     */
    public String apiBase = "http://localhost:3100";
    public int maxBlocks = 20_000;

    public static PreviewConfig load(Path file) {
        PreviewConfig c = new PreviewConfig();
        // Bundled defaults first, then the user's file on top.
        try (InputStream in = PreviewConfig.class.getClassLoader()
                .getResourceAsStream("evlaria-preview.default.json")) {
            if (in != null) {
                // Bundled defaults override the field initializers; only keys present in the file
                // change anything.
                c.apply(GSON.fromJson(new String(in.readAllBytes(), StandardCharsets.UTF_8), JsonObject.class));
            }
        } catch (IOException | RuntimeException ignored) {
            // Keep the built-ins.
        }
        try {
            if (Files.isRegularFile(file)) {
                // An empty file parses to null, which apply ignores.
                c.apply(GSON.fromJson(Files.readString(file), JsonObject.class));
            }
        } catch (IOException | RuntimeException ignored) {
            // A broken file must not stop the mod.
        }
        return c;
    }

    private void apply(JsonObject o) {
        if (o == null) return;
        // Loaded URLs are normalized but, unlike setApi, not checked for a scheme.
        if (o.has("apiBase")) apiBase = normalize(o.get("apiBase").getAsString());
        // Clamped to 1..100,000: 0 becomes 1 and 250,000 becomes 100,000.
        if (o.has("maxBlocks")) maxBlocks = Math.max(1, Math.min(100_000, o.get("maxBlocks").getAsInt()));
    }

    /** Trims whitespace and all trailing slashes, so paths join cleanly. */
    static String normalize(String url) {
        String u = url.trim();
        while (u.endsWith("/")) u = u.substring(0, u.length() - 1);
        return u;
    }

    public void save(Path file) throws IOException {
        JsonObject o = new JsonObject();
        o.addProperty("apiBase", apiBase);
        o.addProperty("maxBlocks", maxBlocks);
        Files.createDirectories(file.getParent());
        // Only these two keys are written; anything else in the file is dropped.
        Files.writeString(file, GSON.toJson(o));
    }
}
