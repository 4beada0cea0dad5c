package com.soldelio.u4refurb.audio;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;
import com.soldelio.u4refurb.data.AppDirs;
import com.soldelio.u4refurb.data.U4Config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * The engine's audio system. One music context loops under the active game
 * view, SFX keys play one-shot over the top. What to play is read from
 * audio/manifest.json. Fails silent - a missing manifest, context, or asset
 * is a logged warning, never a crash.
 */
public final class AudioManager {
    /**
     * Multiplied by the manifest's per-context volume, e.g. volume 0.5 gives 0.8 * 0.5 = 0.4.
     */
    private static final float MUSIC_VOLUME = 0.8f;
    private static final float SFX_VOLUME = 0.9f;
    /** Cap on one-shot SFX length; clips fade out over the last
     *  SFX_CAP_FADE_SECONDS before being stopped. */
    private static final float SFX_MAX_SECONDS = 2.0f;
    /**
     * With the 2 s cap, the fade starts at 1.75 s.
     */
    private static final float SFX_CAP_FADE_SECONDS = 0.25f;
    /**
     * Cues fade from 4.5 s and are stopped at 6 s.
     */
    private static final float CUE_MAX_SECONDS = 6.0f;
    private static final float CUE_FADE_SECONDS = 1.5f;
    private static AudioManager instance;

    public enum Context {
        TITLE, OVERWORLD, TOWN, CASTLE, DUNGEON, COMBAT, VICTORY
    }

    /**
     * Supplies a track for a context at runtime - consulted before the
     * manifest. Returns null to fall through to the manifest track.
     */
    public interface RuntimeMusicSource {
        Music trackFor(Context ctx);
    }

    /**
     * The first call reads U4Config and the manifest.
     */
    public static AudioManager get() {
        if (instance == null) {
            instance = new AudioManager();
        }
        return instance;
    }

    private final Map<Context, String> musicPaths = new HashMap<>();
    private final Map<Context, Float> musicVolumes = new HashMap<>();
    private RuntimeMusicSource runtimeSource;

    /**
     * A single non-looping fanfare cue. Null when nothing is playing.
     * cueAge is used to hard-cap its length; cueSuspendedMusic marks that
     * the context music was stopped for the cue and should resume when
     * the cue ends.
     */
    private Music cue;
    private float cueAge;
    private boolean cueSuspendedMusic;
    private final Map<String, List<String>> sfxPaths = new HashMap<>();
    /**
     * Filled lazily on the first play of each key. An empty pool is cached too, so missing samples
     * are probed and warned about once.
     */
    private final Map<String, List<Sound>> sfxPools = new HashMap<>();
    /**
     * Keys are prefixed by kind ("sfx:", "cue:", ...), so each warning is logged once per key.
     */
    private final Set<String> warned = new HashSet<>();
    private final Random rng = new Random();

    /** One playing one-shot, tracked so update() can cap its length. */
    private static final class ActiveSfx {
        final String name;
        final Sound sound;
        final long id;
        float age;

        ActiveSfx(String name, Sound sound, long id) {
            this.name = name;
            this.sound = sound;
            this.id = id;
        }
    }

    private final List<ActiveSfx> activeSfx = new ArrayList<>();

    /**
     * Null until the first setContext.
     */
    private Context context;
    private Music current;
    private Music fadingOut;
    /**
     * Stays at 1 until a switch sets it to 0, then update() ramps it back.
     */
    private float fade = 1f; // 0..1 progress of crossfading current in
    private boolean muted;

    private AudioManager() {
        // Any nonzero value means muted.
        muted = U4Config.load().audioMuted != 0;
        try {
            FileHandle mf = audioFile("manifest.json");
            if (mf == null || !mf.exists()) {
                Gdx.app.log("Audio", "no assets/audio/manifest.json - the engine runs silent");
                return;
            }
            JsonValue json = new JsonReader().parse(mf);
            JsonValue music = json.get("music");
            if (music != null) {
                // An entry is either a path string or an object with "file" and an optional
                // "volume" (default 1).
                for (JsonValue e = music.child; e != null; e = e.next) {
                    try {
                        // Matched case-insensitively. An unknown name throws, is logged and
                        // skipped, and the rest are still read.
                        Context c = Context.valueOf(e.name.toUpperCase(Locale.ROOT));
                        if (e.isObject()) {
                            musicPaths.put(c, e.getString("file"));
                            musicVolumes.put(c, e.getFloat("volume", 1f));
                        } else {
                            musicPaths.put(c, e.asString());
                        }
                    } catch (IllegalArgumentException bad) {
                        Gdx.app.log("Audio", "manifest: unknown music context '" + e.name + "'");
                    }
                }
            }
            JsonValue sfx = json.get("sfx");
            if (sfx != null) {
                for (JsonValue e = sfx.child; e != null; e = e.next) {
                    List<String> pool = new ArrayList<>();
                    // An array is a pool of variants, one picked at random per play. A plain
                    // string is a one-entry pool.
                    if (e.isArray()) {
                        for (JsonValue s = e.child; s != null; s = s.next) pool.add(s.asString());
                    } else {
                        pool.add(e.asString());
                    }
                    sfxPaths.put(e.name, pool);
                }
            }
            Gdx.app.log("Audio", "manifest loaded: " + musicPaths.size()
                    + " music context(s), " + sfxPaths.size() + " sfx pool(s)");
        } catch (Exception e) {
            // Entries parsed before the failure stay in the maps.
            Gdx.app.error("Audio", "manifest unreadable - running silent", e);
        }
    }

    /** Resolves a path under assets/audio. If the file is missing and the
     *  path has an extension, the same stem is tried with .ogg, .wav and
     *  .mp3. Returns null on error. */
    private static FileHandle audioFile(String rel) {
        try {
            FileHandle f = Gdx.files.absolute(
                AppDirs.assetsDir().resolve("audio").resolve(rel).toAbsolutePath().toString());
            // A path without a dot is returned even if missing, so callers must check exists().
            if (f.exists() || !rel.contains(".")) return f;
            // For example, a missing "title.mp3" tries title.ogg, title.wav, then title.mp3.
            String stem = rel.substring(0, rel.lastIndexOf('.'));
            for (String ext : new String[] { ".ogg", ".wav", ".mp3" }) {
                FileHandle alt = Gdx.files.absolute(
                    AppDirs.assetsDir().resolve("audio").resolve(stem + ext).toAbsolutePath().toString());
                if (alt.exists()) return alt;
            }
            // Nothing found: the original missing handle is returned, so exists() is false at the
            // caller.
            return f;
        } catch (Exception e) { return null; }
    }

    public void setRuntimeSource(RuntimeMusicSource source) { this.runtimeSource = source; }

    /** Resolve + create (but do not start) the track for a context via the
     *  runtime source first, else the manifest. Fails soft: a missing file
     *  or a decode error yields null (silent) with one warning. */
    private Music loadTrackFor(Context c) {
        Music track = null;
        try {
            // The runtime source may return null to fall through to the manifest.
            if (runtimeSource != null) track = runtimeSource.trackFor(c);
            if (track == null) {
                String rel = musicPaths.get(c);
                if (rel == null) {
                    if (warned.add("music-ctx:" + c)) Gdx.app.log("Audio", "no music mapped for context " + c + " - silent");
                } else {
                    FileHandle f = audioFile(rel);
                    // The track is only created here; callers set looping and volume and start it.
                    if (f != null && f.exists()) track = Gdx.audio.newMusic(f);
                    else if (warned.add("music:" + rel)) Gdx.app.log("Audio", "music '" + rel + "' for " + c + " missing - silent");
                }
            }
        } catch (Exception e) {
            Gdx.app.error("Audio", "music load failed for " + c + " - silent", e);
            track = null;
        }
        return track;
    }

    /** Restarts the current context's track after a cue has ended; any
     *  track still fading out is stopped and the new one fades in. */
    private void resumeContextMusic() {
        Music track = loadTrackFor(context);
        if (fadingOut != null) { fadingOut.stop(); fadingOut.dispose(); fadingOut = null; }
        current = track;
        // There is no old track to fade out here, so the new one simply ramps in from silence.
        fade = 0f; // update() ramps the volume in
        if (current != null) { current.setLooping(true); current.setVolume(0f); current.play(); }
        Gdx.app.log("Audio", "fanfare done -> resume " + context + (track != null ? " (playing)" : " (silent)"));
    }

    /** Switch music to a new context. Same context = no-op. Combat cuts any
     *  playing cue; any other change arriving while a cue has suspended the
     *  music is deferred until the cue ends. */
    public void setContext(Context next) {
        // Repeating the current context does not restart its track.
        if (next == context) return;
        // Updated even when deferred, so the cue's end resumes the latest destination.
        context = next;
        // Combat stops the cue and switches at once. Clearing the flag keeps update() from
        // resuming music over it.
        if (next == Context.COMBAT && cue != null) {
            cue.stop(); cue.dispose(); cue = null; cueSuspendedMusic = false;
        } else if (cueSuspendedMusic && cue != null) {
            Gdx.app.log("Audio", "context -> " + next + " (deferred: fanfare playing)");
            return; // resumeContextMusic loads the destination at cue end
        }
        Music track = loadTrackFor(next);
        Gdx.app.log("Audio", "context -> " + next + (track != null ? " (playing)" : " (silent)"));
        // A switch during a crossfade stops the older outgoing track at once, so at most two
        // context streams play.
        if (fadingOut != null) { fadingOut.stop(); fadingOut.dispose(); }
        // The outgoing track fades from full volume, even if it was only partly faded in.
        fadingOut = current;
        current = track;
        fade = 0f;
        // The new track starts silent; update() ramps it to full volume.
        if (current != null) { current.setLooping(true); current.setVolume(0f); current.play(); }
    }

    /** DIAG: how many music streams are actually playing right now. */
    public int activeMusicCount() {
        int n = 0;
        if (current != null && current.isPlaying()) n++;
        if (fadingOut != null && fadingOut.isPlaying()) n++;
        if (cue != null && cue.isPlaying()) n++;
        return n;
    }

    /** DIAG: a one-line snapshot of the context and which music streams
     *  are playing. */
    public String audioStateLine() {
        return "ctx=" + context
            + " music=" + (current != null && current.isPlaying() ? 1 : 0)
            + " fadingOut=" + (fadingOut != null && fadingOut.isPlaying() ? 1 : 0)
            + " cue=" + (cue != null && cue.isPlaying() ? 1 : 0)
            + " TOTAL=" + activeMusicCount();
    }

    /** Final music volume for a context: base music volume times the
     *  manifest's per-context volume. */
    private float volumeFor(Context c) {
        return MUSIC_VOLUME
            * (c != null ? musicVolumes.getOrDefault(c, 1f) : 1f);
    }

    public void update(float delta) {
        // Read every frame, so mute and volume changes apply without restarting the track.
        float vol = volumeFor(context);
        if (fade < 1f) {
            // Linear ramp: at 60 fps (delta 1/60) it takes 90 frames.
            fade = Math.min(1f, fade + delta / CROSSFADE_SECONDS);
            if (current != null) current.setVolume(muted ? 0f : vol * fade);
            if (fadingOut != null) {
                if (fade >= 1f) { fadingOut.stop(); fadingOut.dispose(); fadingOut = null; }
                else fadingOut.setVolume(muted ? 0f : vol * (1f - fade));
            }
        } else if (current != null) {
            current.setVolume(muted ? 0f : vol);
        }
        if (cue != null) {
            cueAge += delta;
            // The cue ends either on its own or at the CUE_MAX_SECONDS hard cap.
            if (!cue.isPlaying() || cueAge >= CUE_MAX_SECONDS) {
                cue.stop(); cue.dispose(); cue = null;
                if (cueSuspendedMusic) {
                    cueSuspendedMusic = false;
                    resumeContextMusic();
                }
            } else {
                // After the first frame, the cue uses VICTORY's manifest volume, whichever slot
                // started it.
                float cueVol = muted ? 0f : volumeFor(Context.VICTORY);
                if (cueAge > CUE_MAX_SECONDS - CUE_FADE_SECONDS) {
                    // For example, cueAge 5.25 gives remain 0.5, so half volume.
                    float remain = (CUE_MAX_SECONDS - cueAge) / CUE_FADE_SECONDS;
                    cueVol *= Math.max(0f, remain);
                }
                cue.setVolume(cueVol);
            }
        }
        // SFX duration cap: fade each one-shot over its last
        // SFX_CAP_FADE_SECONDS, then stop it by its play id.
        Iterator<ActiveSfx> it = activeSfx.iterator();
        while (it.hasNext()) {
            ActiveSfx s = it.next();
            s.age += delta;
            if (s.age >= SFX_MAX_SECONDS) {
                // Stopping by id ends only this instance; other plays of the same Sound continue.
                s.sound.stop(s.id);
                it.remove();
                if (warned.add("sfx-cap:" + s.name))
                    Gdx.app.log("Audio", "sfx '" + s.name + "' capped at "
                            + SFX_MAX_SECONDS + "s (source clip is longer)");
            } else if (s.age > SFX_MAX_SECONDS - SFX_CAP_FADE_SECONDS) {
                // For example, age 1.875 gives remain 0.5, so volume 0.45.
                float remain = (SFX_MAX_SECONDS - s.age) / SFX_CAP_FADE_SECONDS;
                s.sound.setVolume(s.id, SFX_VOLUME * Math.max(0f, remain));
            }
        }
    }

    /**
     * One-shot cue by context slot: plays the slot's manifest track once
     * (no loop), capped at CUE_MAX_SECONDS. Stops all context music, which
     * resumes when the cue ends (see update()). Replaces any cue already
     * playing. A missing file or an error fails silent with one warning.
     */
    public void playCue(Context slot) {
        try {
            String rel = musicPaths.get(slot);
            // An unmapped slot returns without any warning.
            if (rel == null) return;
            FileHandle f = audioFile(rel);
            if (f == null || !f.exists()) {
                if (warned.add("cue:" + rel)) Gdx.app.log("Audio", "cue '" + rel + "' missing - silent");
                return;
            }
            if (cue != null) { cue.stop(); cue.dispose(); cue = null; }
            // Context music is cut without a fade and released; resumeContextMusic loads it again
            // after the cue.
            if (current != null) { current.stop(); current.dispose(); current = null; }
            if (fadingOut != null) { fadingOut.stop(); fadingOut.dispose(); fadingOut = null; }
            cueSuspendedMusic = true;
            cue = Gdx.audio.newMusic(f);
            cue.setLooping(false);
            // Only this first volume uses the slot's manifest volume.
            cue.setVolume(muted ? 0f : volumeFor(slot));
            cue.play();
            cueAge = 0f;
            Gdx.app.log("Audio", "cue -> " + slot + " (playing, capped at " + CUE_MAX_SECONDS + "s)");
        } catch (Exception e) {
            if (warned.add("cue-err:" + slot)) Gdx.app.error("Audio", "cue failed - silent", e);
            // A cue that never started gives the context music back at once.
            if (cue == null && cueSuspendedMusic) { cueSuspendedMusic = false; resumeContextMusic(); }
        }
    }

    /** One-shot SFX by key, with a small random pitch variation. An unknown
     *  key containing '-' falls back to the part before the first dash. */
    public void sfx(String name) {
        // While muted, SFX are dropped rather than played at zero volume.
        if (muted) return;
        try {
            List<Sound> pool = sfxPools.get(name);
            if (pool == null) {
                List<String> paths = sfxPaths.get(name);
                // Fall back to the base name before the dash if it is known.
                if (paths == null && name.contains("-")) {
                    // For example, "hit-3" plays "hit" if that key is known. The base has no dash,
                    // so the recursion goes only one level deep.
                    String base = name.substring(0, name.indexOf('-'));
                    if (sfxPaths.containsKey(base) || sfxPools.containsKey(base)) {
                        sfx(base);
                        return;
                    }
                }
                if (paths == null) {
                    if (warned.add("sfx:" + name)) Gdx.app.log("Audio", "no sfx pool '" + name + "' - silent");
                    return;
                }
                pool = new ArrayList<>();
                // Cached before loading, so the samples loaded before a failing one stay in the
                // pool instead of being loaded again on every play. An empty pool plays nothing.
                sfxPools.put(name, pool);
                for (String rel : paths) {
                    if (rel == null) continue;
                    FileHandle f = audioFile(rel);
                    if (f != null && f.exists()) pool.add(Gdx.audio.newSound(f));
                    else if (warned.add("sfx-file:" + rel))
                        Gdx.app.log("Audio", "sfx sample '" + rel + "' missing - skipped");
                }
            }
            if (pool.isEmpty()) return;
            Sound s = pool.get(rng.nextInt(pool.size()));
            long id = s.play(SFX_VOLUME);
            // Pitch is drawn from [0.92, 1.08).
            s.setPitch(id, 0.92f + rng.nextFloat() * 0.16f);
            // Track every one-shot so update() can cap its length.
            activeSfx.add(new ActiveSfx(name, s, id));
        } catch (Exception e) {
            if (warned.add("sfx-err:" + name)) Gdx.app.error("Audio", "sfx '" + name + "' failed - silent", e);
        }
    }

    /**
     * Master mute - mutes music and SFX. The flag is saved to U4Config.
     */
    public boolean toggleMute() {
        muted = !muted;
        try {
            // The config is reloaded before saving, so its other fields keep their on-disk values.
            U4Config cfg = U4Config.load();
            cfg.audioMuted = muted ? 1 : 0;
            cfg.save();
        } catch (Exception ignored) {
            // Persisting the mute flag is best-effort; the in-memory state
            // is what playback uses.
        }
        return muted;
    }

    public boolean isMuted() { return muted; }

    /**
     * Time for a context crossfade, used by update().
     */
    private static final float CROSSFADE_SECONDS = 1.5f;
}
