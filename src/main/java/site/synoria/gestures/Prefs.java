/*
 * Stores the user's settings in one private SharedPreferences file and reads them back, each
 * getter giving its own default when a key is absent. apply() loads everything into a
 * GestureEngine.Config, running the one-time migrate151() first so the pinch and fist actions are
 * read after old defaults are dropped. If reading throws, it resets the core tuning fields to the
 * values of a fresh Config. Custom gestures are kept as one JSON array string, parsed into at most
 * CustomGestures.MAX_GESTURES templates and cached by that raw string. Writes use apply(), so they
 * reach disk asynchronously.
 */
package site.synoria.gestures;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import site.synoria.gestures.core.CustomGestures;
import site.synoria.gestures.core.GestureEngine;
import site.synoria.gestures.core.Teach;

/** Everything the user can change, loaded into one Config. */
public final class Prefs {

    /**
     * Renaming the file would leave every stored setting behind in the old one.
     */
    static final String FILE = "gestures";
    /**
     * Stored keys; renaming one makes its saved value read as unset.
     */
    public static final String CUSTOM = "custom_json",
            CUSTOM_STRICT = "custom_strict", TEACH = "teach_v1",
            LEARN = "keep_learning", TEACH_DONE = "teach_done",
            TEACH_OFFERED = "teach_offered";

    private Prefs() {}

    /**
     * Every getter and writer goes through this one private file.
     */
    public static SharedPreferences sp(Context c) {
        return c.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static void put(Context c, String key, boolean value) {
        sp(c).edit().putBoolean(key, value).apply();
    }

    public static void put(Context c, String key, int value) {
        sp(c).edit().putInt(key, value).apply();
    }

    /** Fill cfg from SharedPreferences. */
    public static void apply(Context c, GestureEngine.Config cfg) {
        // A key stored with a different type makes its typed getter throw ClassCastException,
        // which lands here.
        try { applyUnsafe(c, cfg); }
        catch (Throwable broken) {
            // stored values could not be read: fall back to the defaults
            GestureEngine.Config d = new GestureEngine.Config();
            cfg.sensitivity = d.sensitivity;
            cfg.cursorSpeed = d.cursorSpeed;
            cfg.smoothing = d.smoothing;
            cfg.tapSensitivity = d.tapSensitivity;
            // Only these fields are reset; custom gestures, teach data, learn, recenter and
            // thumbFlick keep whatever applyUnsafe wrote before it threw, or their earlier value.
            cfg.flipX = false;
            // Copies into the existing array, so cfg keeps the same enabled array object.
            System.arraycopy(d.enabled, 0, cfg.enabled, 0, cfg.enabled.length);
            cfg.resetMap();
        }
    }

    private static void applyUnsafe(Context c, GestureEngine.Config cfg) {
        SharedPreferences p = sp(c);
        // before anything reads an action - see migrate151()
        migrate151(c);
        cfg.sensitivity = sensitivity(c);
        // Stored integers are tenths: the default speed 12 gives 1.2f, and smoothing 7 gives 0.7f.
        cfg.cursorSpeed = speedRaw(c) / 10f;
        cfg.smoothing = smoothingRaw(c) / 10f;
        cfg.tapSensitivity = tapSensitivity(c);
        cfg.flipX = flipX(c);

        // enabled is indexed by the group's ordinal, while the stored key uses the group's name.
        for (GestureEngine.Group g : GestureEngine.Group.values())
            cfg.enabled[g.ordinal()] = gesture(c, g);

        for (GestureEngine.Slot s : GestureEngine.Slot.values())
            cfg.set(s, action(c, s));
        cfg.custom = custom(c);
        cfg.customStrictness = customStrictness(c);
        // It reads null when nothing has been taught.
        Teach.decode(p.getString(TEACH, null), cfg);
        cfg.learn = keepLearning(c);

        cfg.recenter = recenter(c);
        cfg.thumbFlick = thumbFlick(c);
    }

    public static GestureEngine.Action action(Context c, GestureEngine.Slot s) {
        // An unset key passes null to parse, which receives the slot as well.
        return GestureEngine.parse(sp(c).getString(s.prefKey(), null), s);
    }

    public static void putAction(Context c, GestureEngine.Slot s, GestureEngine.Action a) {
        // Stored as the enum constant's name.
        sp(c).edit().putString(s.prefKey(), a.name()).apply();
    }

    /** Runs once: drops stored pinch and fist actions that still hold the
     *  old 1.5 defaults, and a fist gesture that was switched off, so the
     *  current defaults apply. */
    public static void migrate151(Context c) {
        SharedPreferences p = sp(c);
        // The flag is written only at the end, so an interrupted run repeats next time.
        if (p.getBoolean("defaults_151", false)) return;
        SharedPreferences.Editor e = p.edit();

        GestureEngine.Slot[] slots = {GestureEngine.Slot.PINCH, GestureEngine.Slot.FIST};
        for (GestureEngine.Slot s : slots) {
            // Left null on a type mismatch, so old15Default decides on null for that slot.
            String old = null;
            // a value stored with another type reads as unset
            try { old = p.getString(s.prefKey(), null); }
            catch (Throwable weird) {}
            if (GestureEngine.old15Default(s, old)) e.remove(s.prefKey());
        }

        try {
            // contains() comes first because getBoolean's default of true would hide an absent
            // key; only an explicit false is removed, so the fist falls back to its group default.
            if (p.contains("g_FIST") && !p.getBoolean("g_FIST", true)) {
                e.remove("g_FIST");
            }
        } catch (Throwable weird) {
            // A g_FIST value of another type makes getBoolean throw; the key is dropped the same
            // way.
            e.remove("g_FIST");
        }

        // Removals and the flag go into one editor, so they are saved together.
        e.putBoolean("defaults_151", true).apply();
    }

    public static boolean gesture(Context c, GestureEngine.Group g) {
        // Key is "g_" plus the group name, e.g. "g_FIST", the literal migrate151() checks.
        return sp(c).getBoolean("g_" + g.name(), g.defaultOn);
    }

    public static void resetActions(Context c) {
        SharedPreferences.Editor e = sp(c).edit();
        for (GestureEngine.Slot s : GestureEngine.Slot.values())
            e.remove(s.prefKey());
        for (GestureEngine.Group g : GestureEngine.Group.values())
            e.remove("g_" + g.name());
        // defaults are current now, nothing left for migrate151() to do
        e.putBoolean("defaults_151", true);
        // All removals and the flag are applied in one write.
        e.apply();
    }

    public static boolean flipX(Context c) {
        return sp(c).getBoolean("flip_x", false);
    }

    public static int smoothingRaw(Context c) {
        return sp(c).getInt("pointer_smooth", 7);
    }

    public static int sensitivity(Context c) { return sp(c).getInt("sensitivity", 5); }
    public static int tapSensitivity(Context c) { return sp(c).getInt("tap_sensitivity", 5); }
    public static int speedRaw(Context c) { return sp(c).getInt("speed", 12); }

    public static boolean lowPower(Context c) { return sp(c).getBoolean("low_power", false); }

    public static boolean keepLearning(Context c) { return sp(c).getBoolean(LEARN, true); }

    public static boolean gpu(Context c) {
        // The GPU is used only when the user left it on and no "gpu_failed" flag has been stored.
        return sp(c).getBoolean("gpu", true) && !sp(c).getBoolean("gpu_failed", false);
    }

    public static boolean pauseSaver(Context c) { return sp(c).getBoolean("pause_saver", true); }

    public static boolean pauseScreenOff(Context c) { return sp(c).getBoolean("pause_screen_off", true); }

    public static boolean preview(Context c) { return sp(c).getBoolean("preview", false); }

    public static boolean recenter(Context c) { return sp(c).getBoolean("recenter", true); }
    public static boolean thumbFlick(Context c) { return sp(c).getBoolean("thumbflick", true); }

    public static GestureEngine.Config teachConfig(Context c) {
        // Returns a fresh Config filled with every current setting, including the fallback on
        // failure.
        GestureEngine.Config cfg = new GestureEngine.Config(); apply(c, cfg); return cfg;
    }
    public static boolean teachDone(Context c) { return sp(c).getBoolean(TEACH_DONE, false); }
    public static void resetTeach(Context c) {
        // Teach data and its done flag are cleared in the same write.
        sp(c).edit().remove(TEACH).putBoolean(TEACH_DONE, false).apply();
    }

    public static void saveTeach(Context c, GestureEngine.Config cfg) {
        sp(c).edit().putString(TEACH, Teach.encode(cfg)).apply();
    }

    // ---- custom gestures -------------------------------------------------
    // kept as JSON in a single preference, at most eight gestures.

    public static int customStrictness(Context c) {
        return sp(c).getInt(CUSTOM_STRICT, 5);
    }

    /**
     * Starts null, so the first call to custom() always parses.
     */
    private static String cacheJson;
    private static List<CustomGestures.Template> cacheList = new ArrayList<>();

    public static synchronized List<CustomGestures.Template> custom(Context c) {
        String raw = sp(c).getString(CUSTOM, "[]");
        // Unchanged stored text returns the same unmodifiable list instance without reparsing.
        if (raw.equals(cacheJson)) return cacheList;
        List<CustomGestures.Template> out = new ArrayList<>();
        try {
            JSONArray a = new JSONArray(raw);
            // Entries past the cap are ignored on read; saveCustom() does not cap what it writes.
            for (int i = 0; i < a.length() && out.size() < CustomGestures.MAX_GESTURES; i++) {
                JSONObject o = a.getJSONObject(i);
                CustomGestures.Template t = new CustomGestures.Template();
                // Missing fields get positional fallbacks: an entry at index 2 with no id or name
                // becomes "g2" and "Gesture 3".
                t.id = o.optString("id", "g" + i);
                t.name = o.optString("name", "Gesture " + (i + 1));
                t.on = o.optBoolean("on", true);
                String act = o.optString("action", "NONE");
                t.action = GestureEngine.Action.NONE;
                // Only names found in GestureEngine.CHOICES are accepted; any other name stays
                // NONE.
                for (GestureEngine.Action x : GestureEngine.CHOICES) if (x.name().equals(act)) t.action = x;
                t.samples = CustomGestures.decode(o.optString("samples", ""));
                out.add(t);
            }
        } catch (JSONException ignored) {}
        cacheJson = raw;
        // Callers get a read-only list, so the cached templates cannot be changed through it.
        return cacheList = Collections.unmodifiableList(out);
    }

    public static synchronized void saveCustom(Context c, List<CustomGestures.Template> list) {
        JSONArray a = new JSONArray();
        try {
            for (CustomGestures.Template t : list) {
                JSONObject o = new JSONObject();
                o.put("id", t.id); o.put("name", t.name); o.put("on", t.on);
                o.put("action", t.action.name());
                o.put("samples", CustomGestures.encode(t.samples));
                a.put(o);
            }
        } catch (JSONException ignored) {}
        // Writing a different string makes the next custom() call miss the cache and parse again.
        sp(c).edit().putString(CUSTOM, a.toString()).apply();
    }

    // ---- display names ---------------------------------------------------

    public static String label(GestureEngine.Group g) {
        // Groups without a case here fall back to the enum constant's name.
        switch (g) {
            case TAP:        return "\ud83e\udd0f Quick pinch (touch and let go)";
            case LONG_PRESS: return "\ud83e\udd0f Pinch and hold = long press";
            case DRAG:       return "\ud83e\udd0f Pinch and move = drag";
            case PALM:       return "\u270b Open palm, hold";
            case SWIPE_LEFT: return "\u270b Swipe hand left (fast)";
            case SWIPE_RIGHT:return "\u270b Swipe hand right (fast)";
            case SWIPE_DOWN: return "\u270b Swipe hand down (fast)";
            case SWIPE_UP:   return "\u270b Swipe hand up (fast)";
            case THUMB_LEFT: return "\ud83d\udc48 Fist, thumb sticking out left, hold";
            case FIST:       return "\u270a Quick fist (close and open) = select";
            case THUMB:      return "\ud83d\udc4d Thumb up or down, hold (extra)";
            case THREE:      return "\ud83e\udd1f Three fingers, hold (extra)";
            case SHAKA:      return "\ud83e\udd19 Thumb + pinky, hold (extra)";
            default:         return g.name();
        }
    }
}
