package com.soldelio.u4refurb.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.GlyphLayout;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.soldelio.u4refurb.data.AppDirs;
import com.soldelio.u4refurb.world.Armor;
import com.soldelio.u4refurb.world.ArmorTier;
import com.soldelio.u4refurb.world.EnchantGlow;
import com.soldelio.u4refurb.world.Gender;
import com.soldelio.u4refurb.world.Party;
import com.soldelio.u4refurb.world.PartyMember;
import com.soldelio.u4refurb.world.Weapon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The Equipment screen - a card per party member with a paper-doll figure and
 * weapon/armour slots, beside the party-wide inventory.
 *
 * <p>{@code O} or Esc closes it. Click an item in the inventory, then a slot;
 * click a filled slot with nothing picked to return its item to the party.</p>
 */
public class EquipmentOverlay {

    private static final Color FRAME = new Color(0.72f, 0.60f, 0.28f, 1f);
    private static final Color HEAD = new Color(1.0f, 0.90f, 0.40f, 1f);
    private static final Color LABEL = new Color(0.86f, 0.86f, 0.90f, 1f);
    private static final Color VALUE = new Color(0.62f, 0.90f, 1.00f, 1f);
    private static final Color DIM = new Color(0.45f, 0.45f, 0.50f, 1f);
    private static final Color OKGREEN = new Color(0.55f, 1.00f, 0.60f, 1f);
    private static final Color WARN = new Color(1.00f, 0.62f, 0.55f, 1f);
    private static final Color SELECTED = new Color(1.0f, 0.90f, 0.40f, 1f);

    // ---- weapon art scale --------------------------------------------------
    // The fraction of the figure's drawn height a weapon occupies at its anchor.
    private static final float WEAPON_LEN_FRAC = 0.62f;

    /** Null unless forced; see {@link #debugWeaponScale}. */
    private static Float weaponScaleOverride;

    /** The scale actually used: {@link #WEAPON_LEN_FRAC} unless forced. */
    private static float weaponLenFrac() {
        // A forced value wins; otherwise the shipped fraction is used.
        return weaponScaleOverride != null ? weaponScaleOverride : WEAPON_LEN_FRAC;
    }

    /** The value shipped, distinct from the effective one. */
    public static float shippedWeaponLenFrac() { return WEAPON_LEN_FRAC; }

    /** The value actually in effect (equals the shipped value unless forced). */
    public static float effectiveWeaponLenFrac() { return weaponLenFrac(); }

    /** Test/debug: force the weapon scale live, no restart. */
    public static void debugWeaponScale(float frac) {
        // The field is static, so the forced scale applies to every overlay until changed again.
        weaponScaleOverride = frac;
        System.out.println("[Equipment] weapon scale forced to " + frac
                + " (shipped default " + WEAPON_LEN_FRAC + ")");
    }
    /** Flat colour for placeholder weapons drawn when no weapon art exists. */
    private static final float[] PLACEHOLDER_TINT = {0.82f, 0.84f, 0.90f};

    private boolean open;
    private String message = "";
    /** The picked-up item (Weapon or Armor), clicked from the pool. */
    private Enum<?> picked;
    /** Card whose "usable by" preview is shown; clicking a card selects it. */
    private int selectedMember;

    /** A slot clicked in a card: which member, which slot, its hit-box. */
    private record SlotBox(int memberIndex, boolean weaponSlot, float[] r) {}
    /** A pool row: the item, its hit-box, spare count and current holders. */
    private record PoolRow(Enum<?> item, float[] r, int avail, String holders) {}

    /** A card body clicked to choose whose "usable by" preview the inventory shows. */
    private record CardBox(int memberIndex, float[] r) {}

    /**
     * Filled during render and read by click, so clicks use the previous frame's layout.
     */
    private final List<CardBox> cardBoxes = new ArrayList<>();

    private final List<SlotBox> slotBoxes = new ArrayList<>();
    private final List<PoolRow> poolRows = new ArrayList<>();
    private float[] closeRect = new float[4];

    // ---- real body art, with fallback to a placeholder silhouette ----------
    // Loaded from the assets "dolls" folder when present; otherwise the flat
    // placeholder silhouette is drawn.
    // Keyed by "{klass}_{gender}_{armourTier}"; a cached null means "no art".
    private final Map<String, Texture> dolls = new HashMap<>();

    /** The last party rendered, so the modal's refusal feedback can consult
     *  current pool counts without re-passing the party on every click. */
    private Party poolParty;

    public boolean isOpen() { return open; }

    /**
     * Opening always starts with no pick and the first member previewed.
     */
    public void toggle() {
        open = !open;
        picked = null;
        selectedMember = 0;
        message = open ? "Click an item, then a slot. Click a filled slot to remove it." : "";
    }

    /**
     * Closing keeps selectedMember and message; toggle resets them when reopening.
     */
    public void close() { open = false; picked = null; }

    /** Key handling while open: only close (O or Esc); all other keys are
     *  swallowed. Returns true if the key was consumed. */
    public boolean key(int keycode) {
        // Returns true for every key while open, so nothing reaches the game beneath.
        if (!open) return false;
        if (keycode == Input.Keys.ESCAPE || keycode == Input.Keys.O) close();
        return true;
    }

    /** Handle a mouse click; returns true if consumed. */
    public boolean click(float x, float y, Party party) {
        if (!open) return false;
        if (hit(closeRect, x, y)) { close(); return true; }

        // Pool row: refuse when no copy is spare or the selected member cannot
        // use it; otherwise toggle the pick.
        for (PoolRow p : poolRows) {
            if (hit(p.r(), x, y)) {
                if (p.avail() <= 0) {
                    message = "REFUSED: every " + itemName(p.item()) + " is in use ("
                            + p.holders() + "). Unequip it first.";
                    return true;
                }
                PartyMember sel = selected(party);
                // With no members there is no class check, and only the spare count refuses.
                String why = sel == null ? null : refusalFor(p.item(), sel);
                if (why != null) {
                    message = "REFUSED: " + why;
                    return true;
                }
                // Enum identity lets a second click on the picked item put it back.
                picked = (picked == p.item()) ? null : p.item();
                message = picked == null ? "Nothing selected."
                        : "Selected " + itemName(picked) + " - now click a slot.";
                return true;
            }
        }

        // Slot: place the picked item, or (nothing picked) unequip back to the pool.
        for (SlotBox s : slotBoxes) {
            // Slot boxes sit inside card boxes, so slots must be tested before cards. If the card
            // loop ran first, every slot click would only change the previewed member.
            if (!hit(s.r(), x, y)) continue;
            // The boxes come from the last rendered frame, so the party may have shrunk since
            // then. The click is still consumed so it does not fall through to a card.
            if (s.memberIndex() >= party.size()) return true;
            PartyMember m = party.members.get(s.memberIndex());
            if (picked == null) {
                unequip(m, party, s.weaponSlot());
            } else if (s.weaponSlot() && picked instanceof Weapon w) {
                apply(m, m.tryEquipWeapon(party, w), w);
            } else if (!s.weaponSlot() && picked instanceof Armor a) {
                apply(m, m.tryEquipArmor(party, a), a);
            } else {
                message = itemName(picked) + " does not go in that slot.";
            }
            return true;
        }

        // A card's body: choose whose "usable by" preview the inventory shows.
        for (CardBox c : cardBoxes) {
            // Guards against a card box left over from a larger party.
            if (hit(c.r(), x, y) && c.memberIndex() < party.size()) {
                selectedMember = c.memberIndex();
                message = "Showing what " + party.members.get(selectedMember).name
                        + " the " + party.members.get(selectedMember).klass.displayName()
                        + " can use.";
                return true;
            }
        }
        // While open, every click is consumed, even over empty space.
        return true; // the modal eats all clicks while open
    }

    private void unequip(PartyMember m, Party party, boolean weaponSlot) {
        if (weaponSlot) {
            if (m.equippedWeapon == Weapon.HANDS) {
                message = m.name + " bears no weapon to remove.";
                return;
            }
            // The old name is read before the swap, because afterwards the slot holds HANDS.
            String was = m.equippedWeapon.displayName;
            // Unequipping means equipping HANDS. The returned string is an error, or null on
            // success.
            String err = m.tryEquipWeapon(party, Weapon.HANDS);
            message = (err != null) ? err : m.name + " returns the " + was + " to the party.";
        } else {
            if (m.equippedArmor == Armor.SKIN) {
                message = m.name + " wears no armour to remove.";
                return;
            }
            String was = m.equippedArmor.displayName;
            // SKIN plays the same "empty slot" role for armour.
            String err = m.tryEquipArmor(party, Armor.SKIN);
            message = (err != null) ? err : m.name + " returns the " + was + " to the party.";
        }
    }

    private void apply(PartyMember m, String error, Enum<?> item) {
        if (error != null) {
            message = "REFUSED: " + error;
            return;
        }
        message = m.name + " equips " + itemName(item) + ".";
        // No spare left -> drop the pick so a stale selection isn't carried over.
        if (poolCount(item) <= 0) picked = null;
    }

    private static String itemName(Enum<?> e) {
        // Anything that is not a Weapon is cast to Armor. Only Weapon or Armor values may reach
        // here.
        return e instanceof Weapon w ? w.displayName : ((Armor) e).displayName;
    }

    // ---- item-generic pool counts ------------------------------------------

    /** How many spare copies of {@code e} the party has in reserve. */
    private static int availableOf(Party party, Enum<?> e) {
        // Reserve arrays are indexed by enum ordinal, so each must have an entry for every
        // constant.
        return e instanceof Weapon w ? party.weapons[w.ordinal()]
                : party.armor[((Armor) e).ordinal()];
    }

    /** Comma-separated names of who currently has {@code e} equipped. */
    private static String holdersOf(Party party, Enum<?> e) {
        StringBuilder sb = new StringBuilder();
        for (PartyMember m : party.members) {
            boolean has = e instanceof Weapon w ? (m.equippedWeapon == w)
                    : (m.equippedArmor == e);
            if (!has) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(m.name);
        }
        return sb.toString();
    }

    /** How many party members currently have {@code e} equipped. */
    private static int inUseCount(Party party, Enum<?> e) {
        int n = 0;
        for (PartyMember m : party.members) {
            boolean has = e instanceof Weapon w ? (m.equippedWeapon == w)
                    : (m.equippedArmor == e);
            if (has) n++;
        }
        return n;
    }

    /** The member whose usable-item preview is shown. */
    private PartyMember selected(Party party) {
        if (party.members.isEmpty()) return null;
        // Clamps a stale index left after the party shrank; the getter changes state here.
        if (selectedMember >= party.size()) selectedMember = 0;
        return party.members.get(selectedMember);
    }

    /** Spare copies of {@code e} in the last rendered party's reserve. */
    private int poolCount(Enum<?> e) {
        if (poolParty == null) return 0;
        return e instanceof Weapon w ? poolParty.weapons[w.ordinal()]
                : poolParty.armor[((Armor) e).ordinal()];
    }

    /** Why {@code m} cannot use {@code e}, or null if it can. */
    private static String refusalFor(Enum<?> e, PartyMember m) {
        return e instanceof Weapon w ? m.weaponRefusal(w) : m.armorRefusal((Armor) e);
    }

    private static boolean usableBy(Enum<?> e, PartyMember m) { return refusalFor(e, m) == null; }

    private static boolean hit(float[] r, float x, float y) {
        // r is {x, y, width, height} with y up, and edges count as inside. A null rect never hits.
        return r != null && x >= r[0] && x <= r[0] + r[2] && y >= r[1] && y <= r[1] + r[3];
    }

    /** Render the whole modal. SpriteBatch must be mid-{@code begin()}. */
    public void render(SpriteBatch batch, BitmapFont font, Texture white,
                       Party party, float screenW, float screenH) {
        if (!open) return;
        // Kept so click handling can check pool counts without being passed the party.
        poolParty = party;
        // Hit boxes are rebuilt every frame, so clicks are always tested against the layout last
        // drawn.
        cardBoxes.clear();
        slotBoxes.clear();
        poolRows.clear();

        float pad = 26f;
        float px = pad, py = pad, pw = screenW - 2 * pad, ph = screenH - 2 * pad;

        // dim level + panel
        batch.setColor(0f, 0f, 0f, 0.55f);
        batch.draw(white, 0, 0, screenW, screenH);
        batch.setColor(0.05f, 0.055f, 0.10f, 0.98f);
        batch.draw(white, px, py, pw, ph);
        frame(batch, white, px, py, pw, ph, 2f);
        batch.setColor(1, 1, 1, 1);

        float lineH = Ui.lineH();
        float y = py + ph - 10f;

        font.setColor(HEAD);
        font.draw(batch, "EQUIPMENT", px + 16f, y);
        float bw = 34f, bh = lineH + 4f;
        // Recomputed every frame so it follows screen size and line height.
        closeRect = new float[]{ px + pw - 16f - bw, y - bh + 6f, bw, bh };
        batch.setColor(0.20f, 0.20f, 0.26f, 1f);
        batch.draw(white, closeRect[0], closeRect[1], closeRect[2], closeRect[3]);
        batch.setColor(1, 1, 1, 1);
        font.setColor(LABEL);
        font.draw(batch, "  X", closeRect[0], y);

        y -= lineH;
        font.setColor(DIM);
        font.draw(batch, "Click a character to see what they can use - greyed items "
                + "their class cannot. O or Esc closes; the keyboard way (Z, then W / A) still works.", px + 16f, y);
        y -= lineH * 1.2f;

        float bodyTop = y;
        // Leaves room for two footer lines, drawn 0.5 and 1.5 lines below the divider.
        float footerH = lineH * 2.4f;          // message + holding footer
        float bodyH = bodyTop - py - footerH;

        // ---- LEFT: paper-doll grid ----
        float invW = Math.min(360f * Ui.scale(), pw * 0.34f);
        // Together with the two 16 px side margins, this leaves an 8 px gutter between the dolls
        // and the inventory.
        float dollAreaW = pw - invW - 40f;
        drawDolls(batch, font, white, party, px + 16f, py + footerH, dollAreaW, bodyH);

        // ---- RIGHT: party-wide inventory ----
        drawInventory(batch, font, white, party, px + pw - invW - 16f, py + footerH, invW, bodyH);

        // ---- footer ----
        batch.setColor(FRAME);
        batch.draw(white, px + 10f, py + footerH, pw - 20f, 1f); // divider
        batch.setColor(1, 1, 1, 1);
        // Only messages beginning with "REFUSED" get the warning colour; all others show green.
        font.setColor(message.startsWith("REFUSED") ? WARN : OKGREEN);
        font.draw(batch, message, px + 20f, py + footerH - lineH * 0.5f);
        font.setColor(DIM);
        font.draw(batch, picked == null ? "Nothing selected."
                        : "Holding: " + itemName(picked) + "  (click it again to put it back)",
                px + 20f, py + footerH - lineH * 1.5f);
        font.setColor(Color.WHITE);
    }

    // ---------------------------------------------------------------- dolls

    private void drawDolls(SpriteBatch batch, BitmapFont font, Texture white,
                           Party party, float x0, float y0, float w, float h) {
        // At least one column and row, so cw and chh never divide by zero.
        int n = Math.max(1, party.size());
        int cols = Math.min(4, n);
        // Rows are a ceiling division. With 6 members, cols = 4 and rows = (6 + 3) / 4 = 2.
        int rows = (n + cols - 1) / cols;
        float cw = w / cols, chh = h / rows;
        float lineH = Ui.lineH();

        for (int i = 0; i < party.size(); i++) {
            int c = i % cols;
            int r = i / cols;
            float cx = x0 + c * cw;
            // Row 0 is drawn at the top because y grows upward.
            float cy = y0 + h - (r + 1) * chh;     // top-down grid
            PartyMember m = party.members.get(i);
            boolean isSel = (i == selectedMember);

            // selectable card body - click anywhere on it to preview this
            // member's allowed items (slots are checked before cards).
            float[] card = new float[]{ cx + 2f, cy + 2f, cw - 6f, chh - 6f };
            cardBoxes.add(new CardBox(i, card));
            if (isSel) {
                batch.setColor(0.16f, 0.15f, 0.09f, 1f);
                batch.draw(white, card[0], card[1], card[2], card[3]);
                batch.setColor(SELECTED);
                batch.draw(white, card[0], card[1], card[2], 1f);
                batch.draw(white, card[0], card[1] + card[3] - 1f, card[2], 1f);
                batch.draw(white, card[0], card[1], 1f, card[3]);
                batch.draw(white, card[0] + card[2] - 1f, card[1], 1f, card[3]);
                batch.setColor(1, 1, 1, 1);
            }

            font.setColor(isSel ? SELECTED : HEAD);
            font.draw(batch, (isSel ? "> " : "") + m.name, cx + 6f, cy + chh - 4f);
            font.setColor(DIM);
            font.draw(batch, m.klass.displayName(), cx + 6f, cy + chh - 4f - lineH);

            // figure area
            float figH = chh - lineH * 5.2f;
            // The figure is at most 2:3 wide to tall. For figH = 150, figW = min(cw - 16, 100).
            float figW = Math.min(cw - 16f, figH * 2f / 3f);
            float figX = cx + (cw - figW) / 2f, figY = cy + lineH * 3.0f;
            drawFigure(batch, font, white, m, figX, figY, figW, figH);

            // the two slots, clickable
            float sw = cw - 14f, sh = lineH + 6f;
            float wy = cy + lineH * 1.6f;
            float ay = cy + lineH * 0.2f;
            slotBoxes.add(new SlotBox(i, true,  new float[]{ cx + 6f, wy, sw, sh }));
            slotBoxes.add(new SlotBox(i, false, new float[]{ cx + 6f, ay, sw, sh }));
            drawSlot(batch, font, white, cx + 6f, wy, sw, sh, "Wpn", m.equippedWeapon.displayName,
                    picked instanceof Weapon ? usableBy(picked, m) : null);
            drawSlot(batch, font, white, cx + 6f, ay, sw, sh, "Arm", m.equippedArmor.displayName,
                    picked instanceof Armor  ? usableBy(picked, m) : null);
        }
    }

    /** A slot box, tinted by whether the currently-picked item fits it. */
    private void drawSlot(SpriteBatch batch, BitmapFont font, Texture white,
                          float x, float y, float w, float h, String tag, String value, Boolean legal) {
        // legal == null -> no pick (neutral); true -> green-fill; false -> red-fill
        if (legal == null)            batch.setColor(0.13f, 0.14f, 0.19f, 1f);
        else if (legal)               batch.setColor(0.13f, 0.22f, 0.14f, 1f);
        else                          batch.setColor(0.20f, 0.13f, 0.13f, 1f);
        batch.draw(white, x, y, w, h);
        // Red borders appear only for an explicit false; null and true both keep the frame colour.
        batch.setColor(legal != null && !legal ? WARN : FRAME);
        batch.draw(white, x, y, w, 1f);
        batch.draw(white, x, y + h - 1f, w, 1f);
        batch.draw(white, x, y, 1f, h);
        batch.draw(white, x + w - 1f, y, 1f, h);
        batch.setColor(1, 1, 1, 1);
        font.setColor(DIM);
        font.draw(batch, tag, x + 5f, y + h - 4f);
        font.setColor(legal != null && !legal ? DIM : VALUE);
        // The value column offset grows with the UI scale so it clears the tag.
        font.draw(batch, value, x + 5f + 42f * Ui.scale(), y + h - 4f);
    }

    // ---- debug: force every figure to show a named glow ------------------

    private EnchantGlow glowOverride;

    /** Debug: pin the glow for every figure and weapon regardless of the
     *  wearer's gear. Null clears it. */
    public void debugGlowOverride(EnchantGlow glow) {
        // Applies to both body and weapon halos; a null value returns to each item's own glow.
        glowOverride = glow;
        System.out.println("[Equipment] glow preview forced to " + glow);
    }

    /** The paper-doll figure: real body art if present, else a placeholder silhouette. */
    private void drawFigure(SpriteBatch batch, BitmapFont font, Texture white, PartyMember m,
                            float x, float y, float w, float h) {
        ArmorTier look = ArmorTier.of(m.equippedArmor);
        EnchantGlow glow = glowOverride != null ? glowOverride : EnchantGlow.of(m.equippedArmor);
        boolean enchanted = glow.glows();
        Texture art = dollFor(m);
        if (art != null) {
            // real art, scaled to fit with its aspect kept and centred in the
            // figure area; the weapon is drawn at its anchor on top.
            float s = Math.min(w / art.getWidth(), h / art.getHeight());
            float dw = art.getWidth() * s, dh = art.getHeight() * s;
            float ax = x + (w - dw) / 2f, ay = y + (h - dh) / 2f;
            if (enchanted) {                       // tier colour bloom behind the art
                // Additive blending makes the eight tinted copies add up into a bloom. Normal
                // blending must be restored afterwards, or every later draw in the batch stays
                // additive.
                batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                batch.setColor(glow.r, glow.g, glow.b, 0.16f);
                // The offset is at least 2 px, or 2.2% of the smaller side. For an 80x120 draw, 80
                // * 0.022 = 1.76, so o = 2.
                float o = Math.max(2f, Math.min(dw, dh) * 0.022f);
                // The eight copies are 45 degrees apart on a circle of radius o, which gives an
                // even halo.
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4;
                    batch.draw(art, ax + (float) Math.cos(a) * o, ay + (float) Math.sin(a) * o, dw, dh);
                }
                batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            }
            batch.setColor(1, 1, 1, 1);
            batch.draw(art, ax, ay, dw, dh);
            // The weapon is positioned from the art's drawn rect, not the figure box, so its
            // anchor follows the scaled art. It is drawn after the body so it sits on top.
            drawWeapon(batch, white, m, ax, ay, dw, dh);
            return;
        }
        // Fallback: framed box with the placeholder silhouette and a tier caption.
        batch.setColor(0.11f, 0.12f, 0.17f, 1f);
        batch.draw(white, x, y, w, h);
        frame(batch, white, x, y, w, h, 1f);

        // Silhouette colour, one per armour tier
        float[][] BODY = {
            {0.34f,0.32f,0.30f}, {0.48f,0.34f,0.20f}, {0.55f,0.58f,0.64f}, {0.72f,0.76f,0.84f},
            {0.62f,0.52f,0.78f}};
        // glow halo behind the silhouette when enchanted
        if (enchanted) {
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
            float o = Math.max(2f, Math.min(w, h) * 0.02f);
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4;
                placeholderBody(batch, white, look, x + (float) Math.cos(a) * o, y + (float) Math.sin(a) * o, w, h,
                        glow.r, glow.g, glow.b, 0.17f);
            }
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        }
        float[] c = BODY[look.ordinal()];
        placeholderBody(batch, white, look, x, y, w, h, c[0], c[1], c[2], 1f);
        batch.setColor(1, 1, 1, 1);
        // tier caption, tinted by the glow
        if (enchanted) font.setColor(glow.r, glow.g, glow.b, 1f); else font.setColor(DIM);
        // Shows the tier token, plus the glow name when enchanted.
        String tag = "(" + look.token + (enchanted ? " + " + glow.name().toLowerCase(Locale.ROOT) + ")" : ")");
        font.draw(batch, tag, x + w / 2f - textW(font, tag) / 2f, y + Ui.lineH());
        font.setColor(Color.WHITE);

        drawWeapon(batch, white, m, x, y, w, h);
    }

    /**
     * Render the wielded weapon at the figure's hand anchor, taken from
     * {@link DollAnchors} (per class/gender/armourTier) and scaled into this
     * figure's draw rect. Uses the weapon's art when {@link WeaponArt} has it,
     * otherwise a flat placeholder shape; either gets a glow when enchanted.
     */
    private void drawWeapon(SpriteBatch batch, Texture white, PartyMember m,
                            float dx, float dy, float dw, float dh) {
        Weapon weapon = m.equippedWeapon;
        if (weapon == null || weapon == Weapon.HANDS) return;

        // This uses the same gender fallback as dollFor, so the anchor is looked up for the same
        // body the art was chosen for.
        Gender g = m.gender != null ? m.gender : Gender.canonicalFor(m.klass);
        ArmorTier look = ArmorTier.of(m.equippedArmor);
        // Returns the anchor in screen coordinates, or null when there is no anchor data.
        float[] at = DollAnchors.resolve(m.klass, g, look, dx, dy, dw, dh, new float[2]);
        if (at == null) return; // no anchor data -> no weapon drawn

        // Weapon length is a fraction of the drawn body height. With dh = 120 and 0.62, len = 74.4
        // and thick = max(2, 10.4) = 10.4.
        float len = dh * weaponLenFrac();
        float thick = Math.max(2f, len * 0.14f);
        // The weapon's glow comes from the weapon itself, independent of the armour glow, unless
        // the debug override is set.
        EnchantGlow wglow = glowOverride != null ? glowOverride : EnchantGlow.of(weapon);

        Texture wart = WeaponArt.get(weapon);
        if (wart != null) { // real weapon art: optional tinted halo + sprite
            // Scales the weapon art so its height equals len, keeping its aspect, centred on the
            // anchor point.
            float s = len / wart.getHeight();
            float ww = wart.getWidth() * s, wh = wart.getHeight() * s;
            float wx = at[0] - ww / 2f, wy = at[1] - wh / 2f;
            if (wglow.glows()) {
                batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
                batch.setColor(wglow.r, wglow.g, wglow.b, 0.2f);
                float o = Math.max(2f, Math.min(ww, wh) * 0.06f);
                for (int i = 0; i < 8; i++) {
                    double a = i * Math.PI / 4;
                    batch.draw(wart, wx + (float) Math.cos(a) * o, wy + (float) Math.sin(a) * o, ww, wh);
                }
                batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
            }
            batch.setColor(1, 1, 1, 1);
            batch.draw(wart, wx, wy, ww, wh);
            return;
        }

        // placeholder shape + enchantment tint when no weapon art exists
        if (wglow.glows()) {
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE);
            float o = Math.max(2f, len * 0.05f);
            for (int i = 0; i < 8; i++) {
                double a = i * Math.PI / 4;
                placeholderWeapon(batch, white, weapon, at[0] + (float) Math.cos(a) * o,
                        at[1] + (float) Math.sin(a) * o, len, thick, wglow.r, wglow.g, wglow.b, 0.22f);
            }
            batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        }
        placeholderWeapon(batch, white, weapon, at[0], at[1], len, thick,
                PLACEHOLDER_TINT[0], PLACEHOLDER_TINT[1], PLACEHOLDER_TINT[2], 1f);
        batch.setColor(1, 1, 1, 1);
    }

    /** A weapon as a flat-colour placeholder shape built from rectangles,
     *  centred on ({@code cx}, {@code cy}). */
    private void placeholderWeapon(SpriteBatch batch, Texture white, Weapon w, float cx, float cy,
                                   float len, float thick, float r, float g, float b, float a) {
        float half = len / 2f;
        batch.setColor(r, g, b, a);
        switch (w) {
            case SWORD, MAGIC_SWORD, MYSTIC_SWORD, DAGGER -> {
                // A dagger uses 55% of len for its blade; the other swords use the full length.
                float bl = w == Weapon.DAGGER ? len * 0.55f : len;           // blade
                batch.draw(white, cx - thick / 2f, cy - bl / 2f, thick, bl);
                batch.draw(white, cx - thick * 1.6f, cy - bl * 0.18f, thick * 3.2f, thick * 0.6f); // crossguard
                batch.draw(white, cx - thick * 0.4f, cy - bl * 0.42f, thick * 0.8f, bl * 0.22f);   // grip
            }
            case AXE, MAGIC_AXE -> {
                batch.draw(white, cx - thick * 0.35f, cy - half, thick * 0.7f, len);          // haft
                batch.draw(white, cx - thick * 1.9f, cy + half * 0.30f, thick * 2.2f, thick * 2.4f); // blade
            }
            case MACE -> {
                batch.draw(white, cx - thick * 0.35f, cy - half, thick * 0.7f, len);          // haft
                batch.draw(white, cx - thick * 1.0f, cy + half * 0.45f, thick * 2.0f, thick * 1.8f);
            }
            case HALBERD, STAFF -> {
                // The shaft is 1.3 times len, centred on the anchor, so it reaches past the hand
                // both ways.
                batch.draw(white, cx - thick * 0.30f, cy - half * 1.3f, thick * 0.6f, len * 1.3f);
                if (w == Weapon.HALBERD)
                    batch.draw(white, cx - thick * 1.7f, cy + half * 0.55f, thick * 2.0f, thick * 1.9f);
            }
            case BOW, MAGIC_BOW -> {
                for (int i = 0; i < 5; i++) {                                                    // arch
                    // t steps -1, -0.5, 0, 0.5, 1. The x offset peaks at t = 0, so the middle
                    // block bulges out into an arch.
                    float t = (i - 2) / 2f;
                    batch.draw(white, cx + thick * (0.9f - Math.abs(t) * 0.9f), cy + t * half * 0.9f,
                            thick * 0.6f, len * 0.22f);
                }
                batch.draw(white, cx - thick * 0.2f, cy - half, thick * 0.25f, len);             // string
            }
            case CROSSBOW -> {
                batch.draw(white, cx - thick * 0.35f, cy - half * 0.8f, thick * 0.7f, len * 0.8f); // stock
                batch.draw(white, cx - thick * 1.8f, cy + half * 0.25f, thick * 3.6f, thick * 0.7f); // prod
            }
            case SLING -> {
                batch.draw(white, cx - thick * 0.25f, cy - half * 0.7f, thick * 0.5f, len * 0.7f);
                batch.draw(white, cx - thick * 0.9f, cy - half * 0.85f, thick * 1.8f, thick * 1.1f); // pocket
            }
            case MAGIC_WAND -> {
                batch.draw(white, cx - thick * 0.28f, cy - half * 0.7f, thick * 0.56f, len * 0.7f);
                batch.draw(white, cx - thick * 0.8f, cy + half * 0.55f, thick * 1.6f, thick * 1.6f); // orb
            }
            case OIL -> {
                batch.draw(white, cx - thick, cy - thick, thick * 2.0f, thick * 2.2f);        // flask
                batch.draw(white, cx - thick * 0.35f, cy + thick * 1.1f, thick * 0.7f, thick * 0.9f); // neck
            }
            // HANDS and any weapon not listed leave the figure empty-handed.
            default -> { /* anything else draws nothing */ }
        }
        batch.setColor(1, 1, 1, 1);
    }

    // ---- placeholder silhouette (used when no body art exists) -------------
    // Flat-colour body blocks with extra pieces per armour tier.
    private void placeholderBody(SpriteBatch batch, Texture white, ArmorTier look,
                                 float x, float y, float w, float h, float r, float g, float b, float a) {
        // Pieces build up by tier ordinal: tier 0 is the bare body; tiers 1 to 3 add a belt, 2 and
        // 3 add a helm rim and shoulders, 3 adds a plate. Tier 4 adds a tabard and trim instead.
        int t = look.ordinal();
        float cxm = x + w / 2f;
        float head = Math.min(w, h) * 0.16f;
        batch.setColor(r, g, b, a);
        batch.draw(white, cxm - head / 2f, y + h - head * 1.4f, head, head);                 // head
        batch.draw(white, cxm - w * 0.16f, y + h * 0.30f, w * 0.32f, h * 0.42f);             // torso
        batch.draw(white, cxm - w * 0.30f, y + h * 0.52f, w * 0.14f, h * 0.06f);             // L arm
        batch.draw(white, cxm + w * 0.16f, y + h * 0.52f, w * 0.14f, h * 0.06f);             // R arm
        batch.draw(white, cxm - w * 0.14f, y + h * 0.06f, w * 0.10f, h * 0.26f);             // L leg
        batch.draw(white, cxm + w * 0.04f, y + h * 0.06f, w * 0.10f, h * 0.26f);             // R leg
        // tiers 1-3: a belt across the torso
        if (t == 1 || t == 2 || t == 3) { batch.setColor(r * 0.6f, g * 0.6f, b * 0.6f, a);
            batch.draw(white, cxm - w * 0.17f, y + h * 0.42f, w * 0.34f, h * 0.03f); }
        // tiers 2-3: helm rim + shoulders
        if (t == 2 || t == 3) { batch.setColor(r * 1.1f, g * 1.1f, b * 1.1f, a);
            batch.draw(white, cxm - head * 0.62f, y + h - head * 1.5f, head * 1.24f, head * 0.42f); // helm rim
            batch.draw(white, cxm - w * 0.26f, y + h * 0.66f, w * 0.12f, h * 0.05f);
            batch.draw(white, cxm + w * 0.14f, y + h * 0.66f, w * 0.12f, h * 0.05f); }
        // tier 3: a chest plate
        if (t == 3) { batch.setColor(r * 1.15f, g * 1.15f, b * 1.15f, a);
            batch.draw(white, cxm - w * 0.12f, y + h * 0.46f, w * 0.24f, h * 0.20f); }
        // tier 4: a tabard + a trim line across the chest
        if (t == 4) { batch.setColor(r * 0.85f, g * 0.85f, b * 0.85f, a);
            batch.draw(white, cxm - w * 0.22f, y + h * 0.06f, w * 0.44f, h * 0.30f); // tabard
            batch.setColor(r * 1.2f, g * 1.2f, b * 1.2f, a);
            batch.draw(white, cxm - w * 0.09f, y + h * 0.52f, w * 0.18f, h * 0.02f); }
        batch.setColor(1, 1, 1, 1);
    }

    // ---- real per-class/gender/armour body art, cached, with fallback ------

    /**
     * The real body art for this member, or null when none exists. Prefers the
     * exact {klass}_{gender}_{armourTier} file, then a {klass}_{armourTier}
     * file (gender-agnostic art), then a {klass} file (a single class image).
     */
    private Texture dollFor(PartyMember m) {
        String klass = m.klass.name().toLowerCase(Locale.ROOT);
        Gender g = m.gender != null ? m.gender : Gender.canonicalFor(m.klass);
        String look = ArmorTier.of(m.equippedArmor).token;
        String key = klass + "_" + g.token + "_" + look;
        // containsKey is needed because a null is cached for combinations with no art. A plain get
        // could not tell "no art" from "not looked up yet", and would retry the disk every frame.
        if (dolls.containsKey(key)) return dolls.get(key);
        Texture t = load(key + ".png");
        if (t == null) t = load(klass + "_" + look + ".png");   // class + tier only
        if (t == null) t = load(klass + ".png");                // a single class image
        // The result is cached under the full key, so the three-step fallback runs once per class,
        // gender and tier combination. This map owns the textures; dispose() frees them.
        dolls.put(key, t); // cache the (possibly null) result
        return t;
    }

    private Texture load(String fileName) {
        try {
            FileHandle f = Gdx.files.absolute(AppDirs.assetsDir().resolve("dolls").resolve(fileName)
                    .toAbsolutePath().toString());
            // A missing file is a normal fallback step, so it is not logged.
            if (!f.exists()) return null;
            Texture t = new Texture(f);
            // Linear filtering, because the art is always drawn scaled to fit the card.
            t.setFilter(Texture.TextureFilter.Linear, Texture.TextureFilter.Linear);
            System.out.println("[Equipment] doll art loaded: " + fileName);
            return t;
        } catch (Exception e) {
            System.out.println("[Equipment] doll art unreadable: " + fileName + " (" + e.getMessage() + ")");
            return null;
        }
    }

    // ---------------------------------------------------------------- inventory

    private void drawInventory(SpriteBatch batch, BitmapFont font, Texture white,
                               Party party, float x, float y, float w, float h) {
        batch.setColor(0.08f, 0.085f, 0.13f, 1f);
        batch.draw(white, x, y, w, h);
        frame(batch, white, x, y, w, h, 1f);
        batch.setColor(1, 1, 1, 1);

        float lineH = Ui.lineH();
        float ly = y + h - 6f;
        PartyMember sel = selected(party);
        font.setColor(HEAD);
        font.draw(batch, "PARTY INVENTORY", x + 10f, ly);
        ly -= lineH;
        font.setColor(DIM);
        font.draw(batch, sel == null ? ""
                        : "usable by " + sel.name + " the " + sel.klass.displayName(),
                x + 10f, ly);
        ly -= lineH * 0.9f;

        // mouse position (libGDX y-down -> our y-up) for hover highlight
        float mouseX = Gdx.input.getX();
        // Input reports y from the top edge, while drawing uses y from the bottom, so the mouse y
        // is flipped to match the hit boxes.
        float mouseY = Gdx.graphics.getHeight() - Gdx.input.getY();

        font.setColor(DIM); font.draw(batch, "-- weapons --", x + 10f, ly);
        ly -= lineH;
        for (Weapon wp : Weapon.values()) {
            if (wp == Weapon.HANDS) continue;
            // A row appears if the party owns any copy, spare or worn. HANDS and SKIN are skipped
            // because they stand for an empty slot.
            if (availableOf(party, wp) + inUseCount(party, wp) > 0)
                ly = poolRow(batch, font, white, wp, wp.displayName, x, ly, w, lineH, mouseX, mouseY, sel, party);
        }
        ly -= lineH * 0.4f;

        font.setColor(DIM); font.draw(batch, "-- armour --", x + 10f, ly);
        ly -= lineH;
        for (Armor ar : Armor.values()) {
            if (ar == Armor.SKIN) continue;
            if (availableOf(party, ar) + inUseCount(party, ar) > 0)
                ly = poolRow(batch, font, white, ar, ar.displayName, x, ly, w, lineH, mouseX, mouseY, sel, party);
        }
        if (poolRows.isEmpty()) {
            font.setColor(DIM);
            font.draw(batch, "  (the party owns no spare arms or armour)", x + 10f, ly);
        }
        font.setColor(Color.WHITE);
    }

    /**
     * One pool row, with its hit-box recorded. A row is dimmed when no copy is
     * spare (every one is worn; the tally names the holders) or when the
     * selected {@code member} cannot use the item (the name is struck through).
     * Returns the baseline for the next row.
     */
    private float poolRow(SpriteBatch batch, BitmapFont font, Texture white, Enum<?> item,
                          String name, float x, float ly, float w, float lineH,
                          float mouseX, float mouseY, PartyMember member, Party party) {
        int avail = availableOf(party, item);
        int inUse = inUseCount(party, item);
        String holders = holdersOf(party, item);
        // The box covers the line band below the baseline, from ly - lineH + 4 up to ly + 4.
        float[] r = new float[]{ x + 6f, ly - lineH + 4f, w - 12f, lineH };
        poolRows.add(new PoolRow(item, r, avail, holders));
        boolean unavailable = avail <= 0;
        boolean barred = member != null && refusalFor(item, member) != null;
        boolean dead = unavailable || barred; // no highlight either way
        boolean picked = (this.picked == item);
        // Dead rows never highlight, even when they hold the current pick.
        boolean hover = !dead && (picked || hit(r, mouseX, mouseY));
        if (hover) {
            batch.setColor(picked ? 0.24f : 0.16f, picked ? 0.21f : 0.17f,
                    picked ? 0.10f : 0.24f, 1f);
            batch.draw(white, r[0], r[1], r[2], r[3]);
            batch.setColor(1, 1, 1, 1);
        }
        font.setColor(dead ? DIM : picked ? SELECTED : LABEL);
        font.draw(batch, name, x + 14f, ly);
        // right-aligned count / who-holds note: warning colour when none spare,
        // dim when barred, plain otherwise.
        String tally = unavailable ? "in use: " + holders
                : inUse > 0 ? ("x" + avail + "  (" + inUse + " in use)") : ("x" + avail);
        font.setColor(unavailable ? WARN : (dead ? DIM : LABEL));
        float tw = textW(font, tally);
        // Guard against overlapping the name on the narrow inventory column.
        float maxW = w - 30f - textW(font, name);
        // Too long to sit beside the name, so the shorter text is used instead.
        if (tw > maxW) { tally = unavailable ? "all " + inUse + " in use" : "x" + avail; tw = textW(font, tally); }
        font.draw(batch, tally, x + w - 14f - tw, ly);
        // strike through the name of an item the selected member cannot use
        if (barred) {
            batch.setColor(DIM);
            batch.draw(white, x + 12f, ly - lineH * 0.28f, textW(font, name) + 4f, 1f);
            batch.setColor(1, 1, 1, 1);
        }
        return ly - lineH;
    }

    // ---------------------------------------------------------------- helpers

    private void frame(SpriteBatch batch, Texture white, float x, float y, float w, float h, float t) {
        batch.setColor(FRAME);
        batch.draw(white, x, y, w, t);
        batch.draw(white, x, y + h - t, w, t);
        batch.draw(white, x, y, t, h);
        batch.draw(white, x + w - t, y, t, h);
        batch.setColor(1, 1, 1, 1);
    }

    private static float textW(BitmapFont font, String s) {
        return new GlyphLayout(font, s).width;
    }

    public void dispose() {
        // The cache holds nulls for missing art, and those are skipped.
        for (Texture t : dolls.values()) if (t != null) t.dispose();
        dolls.clear();
    }
}
