package ai.resourcepack.pets3d.libs.common.quick;

import ai.resourcepack.pets3d.libs.common.datapack.DataPackFolder;
import ai.resourcepack.pets3d.libs.common.datapack.DataPackMeta;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.bukkit.World;

/**
 * Writes the quick action dialogs, and the tag that lists them, as a data pack of their own, and removes
 * anything else the pack folder holds.
 */
public final class QuickActionPack {

    /** The tag that lists the quick action dialogs. */
    static final String TAG = "data/minecraft/tags/dialog/quick_actions.json";

    /** The {@code pack_format} written to {@code pack.mcmeta}. */
    private static final int FORMAT = 80;

    private QuickActionPack() {
    }

    /**
     * Writes the pack, or deletes it when there are no dialogs.
     *
     * @param world       the world whose data pack folder the pack goes in
     * @param pack        the folder it is written to
     * @param description the pack's description
     * @param dialogs     the dialog JSON, keyed by {@code namespace:id}, in the order the tag lists them
     * @return {@code true} iff anything was written or removed
     */
    public static boolean write(World world, String pack, String description, Map<String, String> dialogs)
            throws IOException {
        return write(DataPackFolder.of(world, pack), description, dialogs);
    }

    /** As {@link #write(World, String, String, Map)}, in the folder given. */
    static boolean write(Path root, String description, Map<String, String> dialogs) throws IOException {
        // Normalized once, so the startsWith check and the keep set compare against the same form
        // of the root that the written paths carry.
        root = root.toAbsolutePath().normalize();

        // No dialogs means no pack at all: the whole folder goes, and nothing is reported when it
        // was already absent.
        if (dialogs.isEmpty()) {
            if (!Files.exists(root)) return false;
            deleteTree(root);
            return true;
        }

        Map<Path, String> wanted = new LinkedHashMap<>();
        JsonArray values = new JsonArray();
        for (Map.Entry<String, String> dialog : dialogs.entrySet()) {
            String id = dialog.getKey();
            int colon = id.indexOf(':');
            // The id must be lowercase namespace:path with a non-empty namespace and no "..". For
            // example "pets:menu/main" passes, while ":x", "Pets:x" and "a:../b" throw before
            // anything is written.
            if (colon <= 0 || !id.matches("[a-z0-9_.-]+:[a-z0-9_./-]+") || id.contains("..")) {
                throw new IllegalArgumentException("not a dialog id: " + id);
            }
            // "pets:menu/main" becomes root/data/pets/dialog/menu/main.json.
            Path file = root.resolve("data").resolve(id.substring(0, colon)).resolve("dialog")
                    .resolve(id.substring(colon + 1) + ".json").normalize();
            // This is a second guard after normalizing, so that no id can resolve to a file
            // outside the pack root.
            if (!file.startsWith(root)) {
                throw new IllegalArgumentException("not a path inside the pack: " + id);
            }
            wanted.put(file, dialog.getValue());

            JsonObject entry = new JsonObject();
            entry.addProperty("id", id);
            // Entries are optional, so a dialog the game fails to load does not make the whole tag
            // fail.
            entry.addProperty("required", false);
            values.add(entry);
        }

        JsonObject tag = new JsonObject();
        tag.addProperty("replace", false);
        tag.add("values", values);
        // The tag keeps the insertion order of the dialogs map, since values is filled while
        // iterating it. It ends in a newline so the bytes compare equal on the next run.
        wanted.put(root.resolve(TAG), tag + "\n");
        wanted.put(root.resolve("pack.mcmeta"), DataPackMeta.mcmeta(description, FORMAT));

        boolean changed = false;
        for (Map.Entry<Path, String> file : wanted.entrySet()) {
            // Uses |= rather than ||, so every file is still written once one has changed.
            changed |= writeIfDifferent(file.getKey(), file.getValue());
        }
        // Runs after the writes, so the keep set only ever names files that exist.
        changed |= removeOthers(root, wanted.keySet());
        return changed;
    }

    private static boolean writeIfDifferent(Path file, String content) throws IOException {
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        // An unchanged file is left alone, so rerunning with the same input reports false and
        // touches nothing.
        if (Files.isRegularFile(file) && Arrays.equals(Files.readAllBytes(file), bytes)) return false;
        Files.createDirectories(file.getParent());
        Files.write(file, bytes);
        return true;
    }

    private static boolean removeOthers(Path root, Set<Path> keep) throws IOException {
        List<Path> stale = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            // Paths from walk are under the normalized root, so they compare directly with the
            // wanted keys.
            files.filter(Files::isRegularFile)
                    .filter(path -> !keep.contains(path.normalize()))
                    .forEach(stale::add);
        }
        // All files are collected before any is deleted, so the walk never sees the tree change
        // under it.
        for (Path f : stale) Files.delete(f);

        // Deepest first, so a directory is emptied before it is tested.
        List<Path> dirs;
        try (Stream<Path> all = Files.walk(root)) {
            dirs = all.filter(Files::isDirectory).filter(dir -> !dir.equals(root))
                    .sorted(Comparator.comparingInt(Path::getNameCount).reversed()).toList();
        }
        for (Path d : dirs) {
            try (Stream<Path> in = Files.list(d)) {
                // A directory is removed only when empty, which also drops the parents left bare
                // by the deletions above. The root itself is never removed here.
                if (in.findAny().isEmpty()) Files.delete(d);
            }
        }
        // Removing only empty directories does not count as a change.
        return !stale.isEmpty();
    }

    private static void deleteTree(Path root) throws IOException {
        List<Path> all;
        try (Stream<Path> walk = Files.walk(root)) {
            // Deepest paths come first, so each directory is already empty when Files.delete
            // reaches it, root last.
            all = walk.sorted(Comparator.comparingInt(Path::getNameCount).reversed()).toList();
        }
        for (Path p : all) Files.delete(p);
    }
}
