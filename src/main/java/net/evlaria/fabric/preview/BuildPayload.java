package net.evlaria.fabric.preview;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.zip.GZIPInputStream;

/** A fetched build: size, palette and the raw voxel indices. */
public record BuildPayload(String code, String name, int sx, int sy, int sz,
                           List<String> palette, short[] indices) {

    /** Largest build the mod will draw. */
    public static final int MAX_AXIS = 512;
    /**
     * Height has its own, smaller cap than the two horizontal axes.
     */
    public static final int MAX_Y = 384;

    /**
     * Coordinates are in the unrotated build grid; paletteIndex is already unsigned, 0 to 65535.
     */
    public record Voxel(int x, int y, int z, int paletteIndex) {}

    /** Parse the JSON the website returns. Throws on anything that is not a
     *  build payload with "size", "palette" and "indices". */
    public static BuildPayload parse(String json) throws IOException {
        JsonObject root;
        // Gson reports malformed JSON or a non-object root with unchecked exceptions; they become
        // IOException so the caller handles one type.
        try { root = JsonParser.parseString(json).getAsJsonObject(); }
        catch (RuntimeException e) { throw new IOException("not a build payload"); }
        if (!root.has("size") || !root.has("palette") || !root.has("indices")) {
            throw new IOException("not a build payload");
        }
        JsonObject size = root.getAsJsonObject("size");
        int sx = size.get("x").getAsInt(), sy = size.get("y").getAsInt(), sz = size.get("z").getAsInt();
        // Checking bounds first keeps the size arithmetic in int range: at most 512*384*512 =
        // 100,663,296 voxels, and n*2+1 = 201,326,593 bytes.
        if (sx < 1 || sy < 1 || sz < 1 || sx > MAX_AXIS || sy > MAX_Y || sz > MAX_AXIS) {
            throw new IOException("unsupported build size " + sx + "x" + sy + "x" + sz);
        }

        JsonArray pal = root.getAsJsonArray("palette");
        List<String> palette = new ArrayList<>(pal.size());
        pal.forEach(e -> palette.add(e.getAsString()));

        // The indices arrive as gzip-compressed little-endian uint16, base64.
        int n = sx * sy * sz;
        byte[] raw;
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(
                Base64.getDecoder().decode(root.get("indices").getAsString())))) {
            // One byte past the expected length shows an oversized stream without inflating the
            // rest of it.
            raw = in.readNBytes(n * 2 + 1);
        } catch (IllegalArgumentException e) {
            throw new IOException("indices are not base64");
        }
        // A short stream, an odd byte count or extra data all fail here.
        if (raw.length != n * 2) {
            throw new IOException("indices have " + (raw.length / 2) + " entries, expected " + n);
        }
        short[] indices = new short[n];
        for (int i = 0; i < n; i++) {
            // Low byte first: bytes 0x34, 0x12 give 0x1234. Values from 32768 up are negative as a
            // short, so every read masks with 0xFFFF.
            indices[i] = (short) ((raw[2 * i] & 0xFF) | ((raw[2 * i + 1] & 0xFF) << 8));
            // After this check, at() always yields a valid palette position. An empty palette
            // rejects every build, since n is at least 1.
            if ((indices[i] & 0xFFFF) >= palette.size()) {
                throw new IOException("palette index out of range");
            }
        }

        String code = root.has("code") ? root.get("code").getAsString() : "";
        // Name falls back to the code, and the code to the empty string.
        String name = root.has("name") ? root.get("name").getAsString() : code;
        return new BuildPayload(code, name, sx, sy, sz, List.copyOf(palette), indices);
    }

    /** Palette index at (x, y, z); y is the height. */
    public int at(int x, int y, int z) {
        // x varies fastest, then z, then y. With sx=4 and sz=3, (x=1, y=2, z=1) is entry
        // (2*3+1)*4+1 = 29.
        return indices[(y * sz + z) * sx + x] & 0xFFFF;
    }

    private boolean air(int x, int y, int z) {
        // Outside the grid counts as air, so faces on the build's boundary are visible.
        if (x < 0 || y < 0 || z < 0 || x >= sx || y >= sy || z >= sz) return true;
        return isAir(palette.get(at(x, y, z)));
    }

    static boolean isAir(String state) {
        // Air with block properties is written as "minecraft:air[...]".
        return state.equals("minecraft:air") || state.equals("minecraft:cave_air")
            || state.equals("minecraft:void_air") || state.startsWith("minecraft:air[");
    }

    /** The visible shell: every solid voxel with at least one open face.
     *  Interior blocks can never be seen and are skipped. Capped at
     *  {@code limit}. */
    public List<Voxel> visible(int limit) {
        List<Voxel> out = new ArrayList<>();
        for (int y = 0; y < sy; y++) {
            for (int z = 0; z < sz; z++) {
                for (int x = 0; x < sx; x++) {
                    int p = at(x, y, z);
                    if (isAir(palette.get(p))) continue;
                    if (air(x + 1, y, z) || air(x - 1, y, z) || air(x, y + 1, z)
                            || air(x, y - 1, z) || air(x, y, z + 1) || air(x, y, z - 1)) {
                        out.add(new Voxel(x, y, z, p));
                        // Scan order is y, then z, then x, so when capped the lower layers are
                        // kept.
                        if (out.size() >= limit) return out;
                    }
                }
            }
        }
        return out;
    }

    /** Rotate a horizontal grid position by the given quarter turns. */
    public static int[] rotate(int x, int z, int sx, int sz, int quarterTurns) {
        // floorMod maps negative turns into 0..3, so -1 acts as 3.
        return switch (Math.floorMod(quarterTurns, 4)) {
            // Odd turns swap the footprint. Results stay in 0..sz-1 by 0..sx-1, so the anchor
            // remains the minimum corner. With sx=4 and sz=2, (3, 0) turned once gives (1, 3).
            case 1 -> new int[] { sz - 1 - z, x };
            case 2 -> new int[] { sx - 1 - x, sz - 1 - z };
            case 3 -> new int[] { z, sx - 1 - x };
            default -> new int[] { x, z };
        };
    }
}
