package ai.resourcepack.pets3d.libs.common.datapack;

import com.google.gson.JsonObject;

/** The {@code pack.mcmeta} of a data pack. */
public final class DataPackMeta {

    private DataPackMeta() {
    }

    /** @return the file's text, ending in a newline so that a rerun compares equal */
    public static String mcmeta(String description, int format) {
        JsonObject pack = new JsonObject();
        pack.addProperty("description", description);
        pack.addProperty("pack_format", format);
        JsonObject meta = new JsonObject();
        meta.add("pack", pack);
        // Gson keeps insertion order, so the result reads
        // {"pack":{"description":"x","pack_format":80}} followed by a newline.
        return meta + "\n";
    }
}
