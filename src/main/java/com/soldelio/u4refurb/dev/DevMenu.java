package com.soldelio.u4refurb.dev;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.soldelio.u4refurb.world.GameState;

import java.util.List;

/**
 * The contract {@link DevBridge} uses to drive the optional developer menu.
 *
 * <p>{@link DevBridge} instantiates the implementation reflectively and talks
 * to it only through this interface. A missing implementation is treated as a
 * plain release build, so every hook that consults this contract tolerates an
 * absent menu and collapses to its normal behaviour.
 */
public interface DevMenu {

    /** Provide the menu with everything it needs to drive the game. */
    void attach(GameState state, Host host);

    /** Open the menu. */
    void open();

    boolean capturesInput();

    boolean isVisible();

    /** One frame of drawing, in screen pixels. */
    void render(SpriteBatch batch,
                BitmapFont font,
                Texture white,
                float width, float height);

    boolean click(float sx, float sy);

    boolean key(int keycode);

    /** True if the menu consumed the character. */
    boolean typed(char c);

    /** Drain any queued status messages. */
    List<String> drainMessages();

    // --- cheat flags hooks consult ---

    boolean suppressPartyDamage();

    /**
     * Like the other flags, this is read through DevBridge, which answers false without calling it
     * when no implementation is loaded.
     */
    boolean instantKills();

    boolean suppressWanderingSpawns();

    boolean readoutOn();

    String readoutLine();

    /**
     * The game's own operations, exposed so the menu can act through them
     * instead of mutating game objects directly.
     */
    interface Host {
        /** Enter the named dungeon at {@code level}; returns a status line. */
        String enterDungeon(String name, int level);
        /** Start the named encounter; returns a status line. */
        String forceEncounter(String name);
        /** Reveal the map; returns a status line. */
        String revealMap();
        /** Drop any open combat. */
        boolean abandonCombat();
    }
}
