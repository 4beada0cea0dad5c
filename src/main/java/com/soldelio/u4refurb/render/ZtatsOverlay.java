/*
 * Drives the party overview as a set of pages: indices 0 to size-1 show one party member each,
 * index size shows the virtues and size+1 the quest items. Key handlers change memberIndex,
 * equipMode, equipChoices and lastMessage, and render reads that same state every frame to draw
 * the current page. Equipping takes two steps: beginEquip builds a lettered choice list, render
 * draws it and records one hit rectangle per row, and clickLetter maps a mouse position back to a
 * letter that selectLetter applies. New Order also takes two steps, two digits that swap two
 * roster slots, with slot 0 fixed in place.
 */
package com.soldelio.u4refurb.render;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.soldelio.u4refurb.world.Armor;
import com.soldelio.u4refurb.world.Party;
import com.soldelio.u4refurb.world.PartyMember;
import com.soldelio.u4refurb.world.QuestItems;
import com.soldelio.u4refurb.world.Virtue;
import com.soldelio.u4refurb.world.Weapon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The party overview screen (ZTATS): a live party roster with status and equipment,
 *  and the place party weapons and armor are equipped. */
public class ZtatsOverlay {

    /**
     * Whether the overlay is showing; toggle flips it and resets the page, prompt and message.
     */
    private boolean open;
    /**
     * Current page index, from 0 to party.size()+1; the member pages use it directly as a roster
     * index.
     */
    private int memberIndex;
    /** 'W'/'A' when an equip letter-prompt is active, else 0. */
    private char equipMode;
    /**
     * Choices of the active equip prompt in letter order, so letter 'a'+i selects element i.
     */
    private final List<Enum<?>> equipChoices = new ArrayList<>();
    /**
     * One-line feedback drawn near the bottom of the panel; an empty string draws nothing.
     */
    private String lastMessage = "";
    /** Rows drawn by the last equip prompt (mouse hit-slots). */
    private final List<float[]> equipRects = new ArrayList<>();

    /** Letter under a click while the equip prompt is showing, else 0. */
    public char clickLetter(float x, float y) {
        // With no equip prompt active, clicks never map to a letter, even if rectangles from an
        // earlier prompt remain.
        if (equipMode==0) return 0;
        for (int i=0; i<equipRects.size(); i++) {
            float[] r = equipRects.get(i);
            // Each rectangle is {left, top, width, height} in batch coordinates, with y growing
            // upward, so a hit lies between top-height and top.
            if (x>=r[0] && x<=r[0]+r[2] && y<=r[1] && y>=r[1]-r[3])
                return (char)('a'+i);
        }
        return 0;
    }

    public boolean isOpen() { return open; }
    /**
     * Closing or reopening always returns to the first member page and drops any pending equip
     * prompt and message.
     */
    public void toggle() { open = !open; equipMode=0; lastMessage=""; memberIndex=0; }

    // ---- New Order ----
    private int newOrderFirst = -1;
    /**
     * True between beginNewOrder and the second valid digit, or until cancelNewOrder.
     */
    private boolean newOrderActive;
    public boolean inNewOrder() { return newOrderActive; }

    public void beginNewOrder(Party party) {
        // A single-member party has nothing to swap, so the mode is never entered.
        if (party.size() < 2) {
            lastMessage = "New Order! - thou travellest alone."; return;
        }
        newOrderActive = true;
        // -1 means no first slot has been chosen yet.
        newOrderFirst = -1;
        lastMessage = "New Order!  Exchange # (1-" + party.size() + ", Esc cancels)";
    }

    public void cancelNewOrder() {
        newOrderActive = false;
        newOrderFirst = -1;
        lastMessage = "(cancelled)";
    }

    /** Digit-key handler for the two-step exchange. */
    public void newOrderDigit(char ch, Party party) {
        if (!newOrderActive) return;
        int idx = ch - '1';   // '1'->0, '5'->4
        // A digit beyond the party size only repeats the prompt and keeps any first pick; for
        // example, '4' with three members gives idx 3, which is rejected.
        if (idx < 0 || idx >= party.size()) {
            lastMessage = "New Order!  Exchange # (1-" + party.size() + ", Esc cancels)";
            return;
        }
        // The first valid digit is only remembered; the swap happens on the second one.
        if (newOrderFirst < 0) {
            newOrderFirst = idx;
            lastMessage = "Exchange #" + (idx + 1) + "    with # (1-" + party.size() + ")";
            return;
        }
        int a = newOrderFirst, b = idx;
        // The mode ends on any valid second digit, including the rejected cases below.
        newOrderActive = false; newOrderFirst = -1;
        if (a == b) { lastMessage = "(no change)"; return; }
        // The Avatar always leads.
        if (a == 0 || b == 0) {
            lastMessage = party.avatar().name + ", You must lead!"; return;
        }
        Collections.swap(party.members, a, b);
        // Keeps memberIndex no higher than the quest page, size+1.
        memberIndex = Math.min(memberIndex, party.size() + 1);
        lastMessage = "New Order! (#" + (a + 1) + " and #" + (b + 1) + " exchanged)";
    }

    public boolean inEquipSelect() { return equipMode != 0; }

    public void cycleMember(int dir, Party party) {
        // Paging is locked while an equip prompt is open, so the prompt always applies to the
        // member it was built for.
        if (equipMode != 0) return;
        // There are size+2 pages: each member, then the Eight Virtues, then
        // The Quest of the Avatar.
        memberIndex = Math.floorMod(memberIndex + dir, party.size() + 2);
        lastMessage = "";
    }

    /** True when the current page is the Eight Virtues page (one past the roster). */
    public boolean onVirtuePage(Party party) { return memberIndex == party.size(); }

    /** True on The Quest of the Avatar page - two past the roster. */
    public boolean onQuestPage(Party party) { return memberIndex == party.size() + 1; }

    /** Jumps the open screen straight to The Quest page. */
    public void jumpToQuestItems(Party party) { memberIndex = party.size() + 1; }

    /** Jumps the open screen straight to the virtues page. */
    public void jumpToVirtues(Party party) { memberIndex = party.size(); }

    public PartyMember current(Party party) {
        // On the virtue or quest page this resets the view to member 0, so callers check those
        // pages before calling it.
        if (memberIndex >= party.size()) memberIndex = 0;
        return party.members.get(memberIndex);
    }

    public void beginEquip(boolean weapon, Party party) {
        // These checks must come before current(), which would otherwise move memberIndex back to
        // member 0.
        if (onVirtuePage(party) || onQuestPage(party)) return;   // no equipment on these pages
        equipMode = weapon ? 'W' : 'A';
        equipChoices.clear();
        PartyMember m = current(party);
        if (weapon) {
            // Bare hands always come first as choice 'a', so unequipping is always offered.
            equipChoices.add(Weapon.HANDS);
            // A type is listed if the party holds at least one, or if this member already has it
            // equipped, so the current item appears even with a stock of zero.
            for (Weapon w : Weapon.values())
                if (w != Weapon.HANDS && (party.weapons[w.ordinal()] > 0 || m.equippedWeapon == w))
                    equipChoices.add(w);
        } else {
            // Armor follows the weapon rule, with skin always first as choice 'a'.
            equipChoices.add(Armor.SKIN);
            for (Armor a : Armor.values())
                if (a != Armor.SKIN && (party.armor[a.ordinal()] > 0 || m.equippedArmor == a))
                    equipChoices.add(a);
        }
    }

    public void selectLetter(char letter, Party party) {
        // Case-insensitive, so 'C' and 'c' both give index 2; any key outside the list cancels the
        // prompt.
        int idx = Character.toLowerCase(letter) - 'a';
        if (idx < 0 || idx >= equipChoices.size()) {
            equipMode = 0; lastMessage = "(cancelled)"; return;
        }
        PartyMember m = current(party);
        // The member's tryEquip method returns an error text or null; null is treated as success.
        String error = equipMode == 'W'
                ? m.tryEquipWeapon(party, (Weapon) equipChoices.get(idx))
                : m.tryEquipArmor(party, (Armor) equipChoices.get(idx));
        // On success, the message names whatever is now equipped, read back from the member.
        lastMessage = error != null ? error
                : m.name + " readies " + (equipMode == 'W' ? m.equippedWeapon.displayName
                          : m.equippedArmor.displayName) + "!";
        // The prompt closes whether or not the equip succeeded.
        equipMode = 0;
    }

    public void render(SpriteBatch batch, BitmapFont font, Texture white,
                       Party party, float screenW, float screenH) {
        // Translucent dark-blue panel with a 40-pixel margin; the batch colour is then reset so
        // later draws are not tinted.
        batch.setColor(0f, 0f, 0.08f, 0.93f);
        batch.draw(white, 40, 40, screenW - 80, screenH - 80);
        batch.setColor(1, 1, 1, 1);
        float x = 80, y = screenH - 80;

        // The virtue and quest pages are drawn before current() is called, so memberIndex keeps
        // its value there.
        if (onVirtuePage(party)) { renderVirtuePage(batch, font, party, x, y); return; }
        if (onQuestPage(party)) { renderQuestPage(batch, font, party, x, y); return; }

        PartyMember m = current(party);
        font.draw(batch, "== PARTY ==  page " + (memberIndex+1) + "/" + (party.size()+2)
                + "  (left/right: cycle members, virtues & quest, W: ready weapon, A: wear armor, Z/Esc: close)", x, y); y -= 34*Ui.scale();
        font.draw(batch, (memberIndex+1) + ") " + m.name + " the " + m.klass.displayName()
                + "   Level " + m.level + "   XP " + m.exp, x, y); y -= 24*Ui.scale();
        font.draw(batch, "HP " + m.hp + "/" + m.maxHp() + "   MP " + m.mp + "/" + m.maxMp()
                + "   Status: " + m.statusWord(), x, y); y -= 24*Ui.scale();
        font.draw(batch, "STR " + m.str + "   DEX " + m.dex + "   INT " + m.intel, x, y);
        y -= 24*Ui.scale();
        font.draw(batch, "Weapon: " + m.equippedWeapon.displayName + "   Armor: "
                + m.equippedArmor.displayName, x, y); y -= 34*Ui.scale();

        // While a prompt is open, the choice list replaces the roster section.
        if (equipMode != 0) {
            font.draw(batch, equipMode == 'W' ? "Ready which weapon? (letter, or click)"
                                              : "Wear which armor? (letter, or click)", x, y);
            y -= 24*Ui.scale();
            // Rectangles are rebuilt every frame, so clickLetter always matches the rows last
            // drawn.
            equipRects.clear();
            // Gdx.input.getY counts from the top of the window, so it is flipped to match the
            // batch's bottom-up y.
            float mouseX = Gdx.input.getX(), mouseY = screenH - Gdx.input.getY();
            for (int i = 0; i < equipChoices.size(); i++) {
                Enum<?> e = equipChoices.get(i);
                String label; boolean usable; int owned;
                if (e instanceof Weapon w) {
                    label = w.displayName; usable = w.usableBy(m.klass);
                    // Hands and skin get -1 so that no "(xN)" count is shown for them.
                    owned = w == Weapon.HANDS ? -1 : party.weapons[w.ordinal()];
                } else {
                    Armor a = (Armor) e;
                    label = a.displayName; usable = a.usableBy(m.klass);
                    owned = a == Armor.SKIN ? -1 : party.armor[a.ordinal()];
                }
                float rowH = 20f * Ui.scale();
                // With x = 80, the width screenW-160 ends the hit area at screenW-80, the same
                // right edge the hover test uses.
                equipRects.add(new float[]{x, y, screenW - 160, rowH});
                boolean hover = mouseX>=x && mouseX<=screenW-80 && mouseY<=y && mouseY>=y-rowH;
                // Hovered rows are tinted and the font colour is restored straight after, so the
                // tint does not leak into later text.
                if (hover) font.setColor(0.6f, 0.9f, 1f, 1f);
                font.draw(batch, "  " + (char)('a'+i) + ") " + label
                        + (owned >= 0 ? " (x" + owned + ")" : "")
                        + (usable ? "" : "   [not for a " + m.klass.displayName() + "]"), x, y);
                if (hover) font.setColor(1, 1, 1, 1);
                y -= rowH;
            }
        } else {
            font.draw(batch, "-- Roster (formation & turn order) --   N: New Order", x, y); y -= 24*Ui.scale();
            for (int i = 0; i < party.size(); i++) {
                PartyMember r = party.members.get(i);
                // The '>' marks the member whose page is showing; roster order is the formation
                // and turn order that New Order changes.
                font.draw(batch, (i == memberIndex ? "> " : "  ") + (i+1) + ") "
                        + pad(r.name, 10) + " " + pad(r.klass.displayName(), 9)
                        + " Lv" + r.level + "  HP " + r.hp + "/" + r.maxHp()
                        + "  MP " + r.mp + "  " + r.statusWord(), x, y);
                y -= 20*Ui.scale();
            }
            y -= 14*Ui.scale();
            font.draw(batch, "Party: " + party.gold + " gold, " + party.foodUnits()
                    + " food, " + party.torches + " torches", x, y);
        }
        // Drawn at a fixed y of 70 just inside the panel's bottom edge, whatever page is showing.
        if (!lastMessage.isEmpty()) font.draw(batch, lastMessage, x, 70);
    }

    /** The Quest of the Avatar: the three Abyss items and their rite. */
    private void renderQuestPage(SpriteBatch batch, BitmapFont font, Party party,
                                 float x, float y) {
        font.draw(batch, "== THE QUEST OF THE AVATAR ==  page "
                + (memberIndex+1) + "/" + (party.size()+2)
                + "  (left/right: cycle, Z/Esc: close)", x, y);
        // Each page uses the same line spacing, scaled by Ui.scale().
        y -= 34*Ui.scale();
        // Prints one line per entry returned by QuestItems.describe, in the order given.
        for (String line : QuestItems.describe(party)) {
            font.draw(batch, line, x, y);
            y -= 24*Ui.scale();
        }
        y -= 10*Ui.scale();
        font.draw(batch, "The Bell, Book and Candle must ring, resonate and burn at the mouth of", x, y);
        y -= 20*Ui.scale();
        font.draw(batch, "the Great Stygian Abyss (233,233); the stones answer its altars below.", x, y);
    }

    private void renderVirtuePage(SpriteBatch batch, BitmapFont font, Party party, float x, float y) {
        font.draw(batch, "== THE EIGHT VIRTUES ==  page " + (memberIndex+1) + "/" + (party.size()+2)
                + "  (left/right: cycle, Z/Esc: close)", x, y); y -= 34*Ui.scale();
        int elevatedCount = 0;
        for (Virtue v : Virtue.values()) {
            int level = party.karma[v.ordinal()];
            // A karma value of exactly 0 counts as elevated for that virtue; any other value is
            // printed as a two-wide number.
            boolean elevated = level == 0;
            if (elevated) elevatedCount++;
            // Runes are a bitmask indexed by virtue ordinal; for example, ordinal 3 tests bit 8.
            boolean hasRune = (party.runes & (1 << v.ordinal())) != 0;
            font.draw(batch, pad(v.displayName, 14)
                    + (elevated ? "ELEVATED - partial Avatarhood"
                                : String.format("%2d", level))
                    + (hasRune ? "   [rune of entry]" : ""), x, y);
            y -= 22*Ui.scale();
        }
        y -= 14*Ui.scale();
        // All eight elevated, some elevated and none elevated each get their own closing line.
        font.draw(batch, elevatedCount == 8
                ? "Thou art elevated in all eight virtues - the Codex awaits (a later chapter)."
                : elevatedCount > 0
                ? elevatedCount + " of 8 virtues elevated toward Avatarhood."
                : "Seek the shrines, and the seer Hawkwind at Castle Britannia.", x, y);
    }

    private static String pad(String s, int n) {
        // Pads with spaces to at least n characters and never truncates, so a longer name pushes
        // the rest of the row right.
        return s.length() >= n ? s : s + " ".repeat(n - s.length());
    }
}
