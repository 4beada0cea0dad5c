package com.soldelio.u4refurb.render;

import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.soldelio.u4refurb.gfx.Tileset;
import com.soldelio.u4refurb.world.DungeonState;
import com.soldelio.u4refurb.world.GameState;

/**
 * First-person dungeon view: draws the recursive wall-panel grid
 * (4 depths) plus monsters/objects at each square ahead. Panels come from a
 * {@link DungeonTheme}; monster sprites from the shared tileset.
 *
 * <p>Dimensions are passed in so callers can render into any square area.
 */
public class DungeonRenderer {

    /** Tile shown for an auxiliary-token object, or -1 for none. */
    private static int objectTile(int token, int subToken) {
        // Unlisted tokens give -1, which draws nothing. For 160 the sub-token picks one of four
        // consecutive tiles from 68; sub-tokens above 3 all use the last one.
        return switch (token) {
            case 16 -> 27;
            case 32 -> 28;
            case 48 -> 27;
            case 64 -> 60;
            case 112 -> 78;
            case 144 -> 48;
            case 160 -> 68 + Math.min(3, subToken);
            case 176 -> 74;
            default -> -1;
        };
    }

    /** Draw the dungeon view into the square at ({@code sx},{@code sy}) of side {@code ds}. */
    public void render(SpriteBatch batch, DungeonTheme theme, Tileset tileset,
                       GameState state, float sx, float sy, float ds) {
        DungeonState dungeon = state.dungeon;
        // With no torch this returns before the backdrop, so nothing at all is drawn into the
        // square.
        if (state.party.torchDuration <= 0) return; // total darkness

        float scale = ds / DungeonTheme.N;

        // Blank/backdrop panel as the base.
        drawPanel(batch, theme, "bg", sx, sy, ds);

        // Find line-of-sight reach and the first wall panel drawn.
        int reach = 4;
        int frontToken = -1;
        // Only depths 1 to 3 are checked; reach stays 4 and frontToken -1 when none of them blocks
        // sight.
        for (int d = 1; d <= 3; d++) {
            int token = dungeon.tokenAhead(d);
            if (DungeonState.blocksSight(token)) { reach = d; frontToken = token; break; }
        }

        // Draw wall panels far to near so nearer panels paint over farther ones.
        for (int d = Math.min(3, reach - 1); d >= 0; d--) {
            int[] c = dungeon.cellAhead(d);
            // (facing + 3) & 3 is facing minus one wrapped into 0..3 (0 becomes 3); that neighbour
            // feeds the left panel, facing + 1 the right.
            int leftFacing = (dungeon.facing + 3) & 3;
            int rightFacing = (dungeon.facing + 1) & 3;
            int leftToken = dungeon.tokenAt(c[0] + DungeonState.DX[leftFacing], c[1] + DungeonState.DY[leftFacing]);
            int rightToken = dungeon.tokenAt(c[0] + DungeonState.DX[rightFacing], c[1] + DungeonState.DY[rightFacing]);
            drawPanel(batch, theme, (DungeonState.blocksSight(leftToken) ? "sideL_d" : "gapL_d") + d, sx, sy, ds);
            drawPanel(batch, theme, (DungeonState.blocksSight(rightToken) ? "sideR_d" : "gapR_d") + d, sx, sy, ds);
        }
        // Drawn after the side panels so the face covers their inner edges; reach is 1 to 3 here,
        // matching the front/door/secret keys.
        if (reach <= 3) {
            String key = switch (frontToken) {
                case 192 -> "door_d" + reach;
                case 224 -> "secret_d" + reach;
                default -> "front_d" + reach; // wall, unknown solids
            };
            drawPanel(batch, theme, key, sx, sy, ds);
        }

        // Monsters and objects draw as billboards AFTER the walls so they're
        // never hidden behind a corridor wall.
        for (int d = Math.min(3, reach - 1); d >= 0; d--) {
            int[] cell = dungeon.cellAhead(d);
            // Cells outside the 8×8 level are skipped before the level data is read.
            if (cell[0] < 0 || cell[1] < 0
                    || cell[0] >= 8 || cell[1] >= 8) continue;
            int token = dungeon.data.tokenAt(dungeon.level, cell[0], cell[1]);
            int tile = objectTile(token, dungeon.data.subTokenAt(dungeon.level, cell[0], cell[1]));
            // Depth 0 is the party's own square, so nothing standing there is drawn.
            if (tile >= 0 && d > 0) drawObject(batch, tileset, tile, d, sx, sy, ds);
            GameState.DngMonster m = state.dungeonMonsterAt(dungeon.level, cell[0], cell[1]);
            if (m != null && d > 0) drawObject(batch, tileset, m.creature.tileId, d, sx, sy, ds);
        }
    }

    private void drawPanel(SpriteBatch batch, DungeonTheme theme, String key, float sx, float sy, float ds) {
        TextureRegion r = theme.panel(key);
        if (r != null) batch.draw(r, sx, sy, ds, ds);
    }

    /** Billboard an object/monster on its square's floor inset, scaled by depth. */
    private void drawObject(SpriteBatch batch, Tileset tileset, int tile, int depth, float sx, float sy, float ds) {
        // A billboard at depth d stands on the inner edge of ring d, INSET[d + 1]. With ds = 256
        // at depth 1: inset 88, visible 80, size 44, bottom at sy + 88.
        float inset = DungeonTheme.INSET[Math.min(4, depth + 1)];
        float vis = DungeonTheme.N - 2f * inset;
        float size = ds * (vis / DungeonTheme.N) * 0.55f;
        float x = sx + ds / 2f - size / 2f;
        float y = sy + ds * (inset / DungeonTheme.N);
        batch.draw(tileset.getRegion(tile, 0), x, y, size, size);
    }
}
