/*
 * Runs a text conversation between the party and one shopkeeper, with a separate flow for each
 * shop type. begin writes a journal visit entry, returns the opening lines and, for some shop
 * types, sets the entry phase. The UI then passes each typed answer to respond, which normalises
 * it and hands it to the handler for the shop's type. Each handler acts as a state machine on the
 * shared phase field. Pending choices are carried between calls in the selection fields. The
 * handlers change the party's gold, inventory, food, hit points and karma, log journal events, and
 * set DONE, which isDone reports. begin sets the starting phase that the reagent and guild
 * handlers expect, so it comes before the first respond.
 */
package com.soldelio.u4refurb.world;

import com.soldelio.u4refurb.data.TavernGossip;
import com.soldelio.u4refurb.data.Vendors;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A menu-driven shopkeeper conversation for a {@link Vendors.Shop}, one flow per shop
 * type, driven by prompt and response. The session is advanced by {@link #respond};
 * weapons and armor are readied through {@link PartyMember#tryEquipWeapon} /
 * {@link PartyMember#tryEquipArmor}.
 */
public class ShopSession {

    /**
     * Each handler reads the current phase to decide what the next answer means, then sets the
     * following phase. Some values are shared by several shop types: MORE_CONFIRM is the opening
     * yes/no for reagents, inn, stable and guild, and BUY_QTY is used by the food shop, the
     * equipment buy flow and the tavern's food order. Only DONE makes isDone true.
     */
    private enum Phase {
        MAIN, BUY_SELECT, BUY_QTY, EQUIP_CONFIRM, EQUIP_WHO,
        SELL_SELECT, SELL_QTY, REAG_SELECT, REAG_QTY, REAG_PAY, HEAL_WHO, MORE_CONFIRM, DONE,
        // Guild vendor - the item menu:
        GUILD_SELECT, GUILD_CONFIRM,
        // Tavern gossip - the topic menu, once ale has flowed:
        TAVERN_PAY, TAVERN_TOPIC, TAVERN_FOGGY,
        // Healer - donate blood (confirm):
        BLOOD_ASK
    }

    /** The guild vendor's goods: label, price, quantity per purchase and a type code.
     * Only the first three are listed; the sextant is sold when asked for by letter. */
    private record GuildItem(String label, int price, int quant, char type) {}

    /**
     * Array order is menu order. GUILD_SELECT turns the typed letter into the index letter - 'a',
     * so 'a' is torches and 'd' is the sextant, even though the list prints only A-C. The price
     * covers one purchase of quant units, so 60gp buys 6 keys.
     */
    private static final GuildItem[] GUILD_ITEMS = {
        new GuildItem("Torches", 50, 5, 't'),
        new GuildItem("Magic Gems", 60, 5, 'g'),
        new GuildItem("Magic Keys", 60, 6, 'k'),
        new GuildItem("Sextant", 900, 1, 's')
    };

    /** Reagents the herbalist sells, in menu order; the prices come from the shop. */
    private static final Reagent[] SOLD_REAGENTS = {Reagent.SULFUROUS_ASH, Reagent.GINSENG,
            Reagent.GARLIC, Reagent.SPIDER_SILK, Reagent.BLOOD_MOSS, Reagent.BLACK_PEARL};
    /** The price of a mug of ale; anything paid over it is a tip. */
    private static final int ALE_PRICE = 2;

    /** Food units in one pack of rations. */
    private static final int FOOD_PACK_UNITS = 25;

    // Healer prices: cure 100gp, heal 200gp, resurrect 300gp.
    private static final int HEAL_CURE = 100;
    private static final int HEAL_FULL = 200;
    private static final int HEAL_RESURRECT = 300;

    /** HP the Avatar gives when donating blood. */
    private static final int BLOOD_HP = 100;

    /** Clock moves that pass during a night at the inn. */
    private static final int INN_CLOCK_MOVES = 8;

    /**
     * Supplies the type and names, the single price used by the food shop, tavern meals, inn and
     * stable, the stock map for equipment and the reagentPrices array read in SOLD_REAGENTS order.
     */
    private final Vendors.Shop shop;
    private final GameState state;
    /**
     * Taken from state.party in the constructor. All gold, inventory, food and karma changes in
     * this class go through it.
     */
    private final Party party;

    /**
     * MAIN is the first phase for weapon, armor, tavern and healer shops. begin replaces it for
     * the other types.
     */
    private Phase phase = Phase.MAIN;
    /** Buy/sell catalogue keys in display order; {@code selectedItem} the pending item. */
    private final List<String> buyKeys = new ArrayList<>();
    /**
     * Holds a Weapon or Armor constant name, so itemName, basePrice and ordinalOf can resolve it
     * with valueOf against the shop's type.
     */
    private String selectedItem;
    /**
     * Per-unit price of the pending deal, shared by two flows: the stock price when buying, half
     * the base price when selling, and the shop's reagent price in the reagent flow.
     */
    private int selectedPrice;
    /**
     * Reagent quantity carried from REAG_QTY to REAG_PAY, where it is multiplied by selectedPrice
     * to get the amount owed.
     */
    private int pendingQty;
    /**
     * Index into both SOLD_REAGENTS and shop.reagentPrices for the pending reagent purchase. It
     * stays -1 until REAG_SELECT accepts a letter.
     */
    private int reagentIndex = -1;
    /** The guild vendor's pending choice, the tavern's ale count, its pending topic. */
    private int guildChoice = -1;
    /**
     * Counts only ales actually paid for and is never reset during a session. The check in MAIN
     * therefore refuses the fourth request.
     */
    private int alesDrunk;
    /**
     * Reassigned on every ale rather than summed across ales. It grows only while TAVERN_FOGGY
     * collects extra gold for one topic.
     */
    private int tipTotal;
    private TavernGossip.Topic pendingTopic;
    /**
     * One of 'a', 'b' or 'c', kept between the service choice and the HEAL_WHO answer that names
     * the patient.
     */
    private char pendingHealService;

    /** The party member chosen from a "For whom?" list - an out-of-range or invalid answer
     * falls back to the Avatar (the shop's default). */
    private PartyMember memberFromInput(String input) {
        // A non-number parses as -1, which fails the range check. With three members, "2" picks
        // members.get(1), while "4", "0" or "x" all pick the Avatar.
        int n = parseNumber(input);
        return n >= 1 && n <= party.size() ? party.members.get(n - 1) : party.avatar();
    }

    public ShopSession(Vendors.Shop shop, GameState state) {
        this.shop = shop;
        this.state = state;
        this.party = state.party;
    }

    public boolean isDone() {
        return phase == Phase.DONE;
    }

    /** Prompt label the UI shows in front of its input box for the current phase. */
    public String promptLabel() {
        // EQUIP_WHO and HEAL_WHO show the current party size, for example "For whom (1-3)". MAIN,
        // BUY_SELECT, GUILD_SELECT and the other unlisted phases fall through to "Your choice".
        return switch (phase) {
            case BUY_QTY, SELL_QTY, REAG_QTY -> "How many";
            case EQUIP_CONFIRM, MORE_CONFIRM, GUILD_CONFIRM -> "y/n";
            case EQUIP_WHO, HEAL_WHO -> "For whom (1-" + party.size() + ")";
            case REAG_PAY, TAVERN_PAY -> "You pay";
            case TAVERN_TOPIC -> "Ask about";
            case TAVERN_FOGGY -> "You give";
            default -> "Your choice";
        };
    }

    /** The shop keeper's opening line(s); some shops open straight into a prompt. */
    public List<String> begin() {
        List<String> lines = new ArrayList<>();
        // Every visit is logged before any line is produced. The type name is lowercased with
        // Locale.ROOT, so WEAPONS becomes "weapons" whatever the default locale is.
        state.journal.addConversation(state.moves(), state.context().name, shop.shopName,
                "visit", "Visited " + shop.shopName + " (" + shop.type.name().toLowerCase(Locale.ROOT) + ").");
        // Weapon, armor, tavern and healer shops leave the phase at MAIN. The remaining types set
        // their entry phase in their own branch.
        switch (shop.type) {
            case WEAPONS, ARMOR -> {
                lines.add("Welcome to " + shop.shopName + "!");
                lines.add(shop.owner + " says: Welcome friend! Art thou here to Buy or Sell? (b/s/q)");
            }
            case FOOD -> {
                lines.add("Welcome to " + shop.shopName + ". " + shop.owner + " says: Good day, friend!");
                lines.add("We have the best adventure rations, " + FOOD_PACK_UNITS
                        + " for only " + shop.price + "gp.");
                lines.add("How many packs would you like? (number, or 0 to leave)");
                // The food shop skips any menu. respondFood reads every answer as a pack count and
                // never consults this phase.
                phase = Phase.BUY_QTY;
            }
            case TAVERN -> lines.add(shop.owner + " of " + shop.shopName
                    + " says: What'll it be, Food er Ale? (f/a/q)");
            case REAGENTS -> {
                lines.add("A blind woman turns to you and says: Welcome to " + shop.shopName + ".");
                lines.add("I am " + shop.owner + ". Are you in need of Reagents? (y/n)");
                // This opening yes/no is the same MORE_CONFIRM that the reagent flow returns to
                // after each purchase, so the first answer and every later "Anything else?" take
                // the same path.
                phase = Phase.MORE_CONFIRM;
            }
            case HEALER -> {
                lines.add(shop.owner + " of " + shop.shopName + " says: Art thou in need of help?");
                // healerMenu returns an immutable List.of, so its lines are copied into this
                // method's own list.
                lines.addAll(healerMenu());
            }
            case INN -> {
                lines.add(shop.owner + " of " + shop.shopName + " says: We have a room for "
                        + shop.price + "gp. Wilt thou take it? (y/n)");
                phase = Phase.MORE_CONFIRM;
            }
            case STABLE -> {
                lines.add("Welcome friend! Can I interest thee in horses? For only " + shop.price
                        + "gp thou can have the best! Wilt thou buy? (y/n)");
                phase = Phase.MORE_CONFIRM;
            }
            case GUILD -> {
                lines.add("Avast ye mate! " + shop.owner + " says: Welcome to " + shop.shopName + ".");
                lines.add("Like to see my goods? (y/n)");
                phase = Phase.MORE_CONFIRM;
            }
        }
        return lines;
    }

    /** Handle one answer; returns the next shop-keeper line(s). */
    public List<String> respond(String rawInput) {
        List<String> lines = new ArrayList<>();
        // Input is trimmed and lowercased once here. Handlers therefore compare against lowercase
        // letters even though the menus print uppercase. A null answer becomes empty, which every
        // handler treats as declining or quitting.
        String input = rawInput == null ? "" : rawInput.trim().toLowerCase(Locale.ROOT);
        // Each handler appends its lines to the shared list and sets the phase for the next call.
        switch (shop.type) {
            case WEAPONS, ARMOR -> respondEquipShop(input, lines);
            case FOOD -> respondFood(input, lines);
            case TAVERN -> respondTavern(input, lines);
            case REAGENTS -> respondReagents(input, lines);
            case HEALER -> respondHealer(input, lines);
            case INN -> respondInn(input, lines);
            case STABLE -> respondStable(input, lines);
            case GUILD -> respondGuild(input, lines);
        }
        return lines;
    }

    // ---- guild ----

    private void respondGuild(String input, List<String> lines) {
        // The guild cycle runs MORE_CONFIRM, then the goods list (GUILD_SELECT), then
        // GUILD_CONFIRM, and after a purchase returns to MORE_CONFIRM for "See more?".
        switch (phase) {
            case MORE_CONFIRM -> {
                if (!input.startsWith("y")) {
                    lines.add(shop.owner + " says: See ya matie!");
                    phase = Phase.DONE;
                    return;
                }
                showGuildGoods(lines);
            }
            case GUILD_SELECT -> {
                // Subtracting 'a' turns 'a' into 0 and 'd' into 3, the sextant. An empty answer,
                // or a character below 'a', gives a negative index. 'e' and above fall past the
                // array. Either case ends the session.
                int idx = input.isEmpty() ? -1 : input.charAt(0) - 'a';
                if (idx < 0 || idx >= GUILD_ITEMS.length) {
                    lines.add(shop.owner + " says: See ya matie!");
                    phase = Phase.DONE;
                    return;
                }
                // Kept for GUILD_CONFIRM, which is handled on the next call and reads the item
                // back from GUILD_ITEMS.
                guildChoice = idx;
                GuildItem item = GUILD_ITEMS[idx];
                if (item.type() == 's') {
                    // The sextant gets its own pitch.
                    lines.add("So...Ya want a Sextant...Well I gots one which I might part with"
                            + " fer " + item.price() + " gold!");
                } else {
                    lines.add("I can give ya " + item.quant() + " " + item.label()
                            + " for a mere " + item.price() + "gp.");
                }
                lines.add("Will ya buy? (y/n)");
                phase = Phase.GUILD_CONFIRM;
            }
            case GUILD_CONFIRM -> {
                if (!input.startsWith("y")) {
                    lines.add(shop.owner + " says: Hmmm...Grmbl...");
                    // A refusal reprints the goods, which sets GUILD_SELECT again instead of
                    // ending the visit.
                    showGuildGoods(lines);
                    return;
                }
                GuildItem item = GUILD_ITEMS[guildChoice];
                // The test is strict less-than, so having exactly the price is enough: 60gp buys
                // keys and leaves 0. Too little gold ends the whole session, not just this
                // purchase.
                if (party.gold < item.price()) {
                    lines.add("What? Can't pay! Buzz off swine!");
                    phase = Phase.DONE;
                    return;
                }
                // Gold is deducted before the item is granted, so the "gp left" line shows the
                // total after the purchase.
                party.adjustGold(-item.price());
                grantGuildItem(item, lines);
                lines.add("Fine... fine... (" + party.gold + "gp left)");
                lines.add(shop.owner + " says: See more? (y/n)");
                phase = Phase.MORE_CONFIRM;
            }
            default -> phase = Phase.DONE;
        }
    }

    private void showGuildGoods(List<String> lines) {
        lines.add(shop.owner + " says: Good Mate! Ya see I gots:");
        // The fixed bound of 3 prints only A-C. The fourth entry stays reachable through the
        // letter arithmetic in GUILD_SELECT.
        for (int i = 0; i < 3; i++) {
            lines.add("  " + (char) ('A' + i) + "-" + GUILD_ITEMS[i].label());
        }
        lines.add("Wat'l it be? (letter, or q)");
        phase = Phase.GUILD_SELECT;
    }

    private void grantGuildItem(GuildItem item, List<String> lines) {
        // The type code picks which party counter grows by quant. The sextant sets a flag instead
        // of adding a count. Unknown codes change nothing but still reach the journal line.
        switch (item.type()) {
            case 'g' -> {
                party.gems += item.quant();
                lines.add("Thou hast " + party.gems + " magical mapping gems.");
            }
            case 'k' -> {
                party.keys += item.quant();
                lines.add("Thou hast " + party.keys + " magical keys.");
            }
            case 't' -> {
                party.torches += item.quant();
                lines.add("Thou hast " + party.torches + " torches.");
            }
            case 's' -> {
                party.sextant = true;
                lines.add("The Sextant is thine - now thou canst read thy coordinates at"
                        + " sea and on land.");
            }
            default -> { }
        }
        // Logged for every type, for example "Bought 5 Torches at <shop> for 50gp."
        state.journal.addEvent(state.moves(), state.context().name, "Bought "
                + item.quant() + " " + item.label() + " at " + shop.shopName
                + " for " + item.price() + "gp.");
    }

    // ---- stable ----

    private void respondStable(String input, List<String> lines) {
        // The stable is a single yes/no, and every branch sets DONE.
        if (!input.startsWith("y")) {
            lines.add("A shame, thou looks like thou could use a good horse!");
            phase = Phase.DONE;
            return;
        }
        if (party.gold < shop.price) {
            lines.add("It seems thou hast not gold enough to pay!");
            phase = Phase.DONE;
            return;
        }
        party.adjustGold(-shop.price);
        // The horse is parked on the world map just outside the town.
        int hx = state.worldReturnX();
        // The horse is placed one row below the world return point: a return point of (40,20)
        // parks it at (40,21).
        int hy = state.worldReturnY() + 1;    // one tile south of the return point
        state.parkedTransports.add(new GameState.TransportObj(Transport.HORSE, hx, hy, 3));
        lines.add("Here, a better breed thou shalt not find ever! (" + party.gold + "gp)");
        lines.add("Thy steed awaits outside the town, at (" + hx + "," + hy + ").");
        state.journal.addEvent(state.moves(), state.context().name,
                "Bought a horse at " + shop.shopName + " for " + shop.price + "gp.");
        phase = Phase.DONE;
    }

    // ---- shared ----

    private void farewell(List<String> lines) {
        // The common ending for the equipment shops, the tavern and the inn. It sets DONE along
        // with the goodbye line.
        lines.add(shop.owner + " says: Fare thee well!");
        phase = Phase.DONE;
    }

    private boolean isWeaponShop() {
        return shop.type == Vendors.Type.WEAPONS;
    }

    private String itemName(String key) {
        // In a weapon shop the key is resolved against Weapon, otherwise against Armor. valueOf
        // throws IllegalArgumentException for a name that is not a constant of that enum.
        return isWeaponShop() ? Weapon.valueOf(key).displayName : Armor.valueOf(key).displayName;
    }

    private int basePrice(String key) {
        return isWeaponShop() ? Weapon.valueOf(key).basePrice : Armor.valueOf(key).basePrice;
    }

    private int[] inventoryOf() {
        // Returns the party's own array, indexed by enum ordinal, so += and -= on the result
        // change the party's inventory directly.
        return isWeaponShop() ? party.weapons : party.armor;
    }

    private int ordinalOf(String key) {
        return isWeaponShop() ? Weapon.valueOf(key).ordinal() : Armor.valueOf(key).ordinal();
    }

    // ---- weapons / armor ----

    private void respondEquipShop(String input, List<String> lines) {
        // Buying runs MAIN, BUY_SELECT, BUY_QTY, EQUIP_CONFIRM (and EQUIP_WHO when needed), then
        // back to MAIN. Selling runs MAIN, SELL_SELECT, SELL_QTY, then MAIN. An unrecognised
        // answer in MAIN or in a select phase ends the session through farewell.
        switch (phase) {
            case MAIN -> {
                if (input.startsWith("b")) {
                    lines.add("Very good! We have:");
                    // buyKeys is rebuilt each time a list is printed, so letter indexes always
                    // match the list shown last. The buy list follows the stock map's iteration
                    // order.
                    buyKeys.clear();
                    char letter = 'a';
                    for (Map.Entry<String, Integer> entry : shop.stock.entrySet()) {
                        buyKeys.add(entry.getKey());
                        lines.add("  " + Character.toUpperCase(letter) + ") " + itemName(entry.getKey())
                                + " - " + entry.getValue() + "gp");
                        letter++;
                    }
                    lines.add("Your interest? (letter, or q)");
                    phase = Phase.BUY_SELECT;
                } else if (input.startsWith("s")) {
                    buyKeys.clear();
                    char letter = 'a';
                    // The sell list walks every constant of the matching enum. It lists only items
                    // the party owns at least one of and whose base price is positive, so
                    // zero-priced items are never offered.
                    for (Enum<? extends Enum<?>> v : isWeaponShop() ? Weapon.values() : Armor.values()) {
                        String key = v.name();
                        if (inventoryOf()[ordinalOf(key)] > 0 && basePrice(key) > 0) {
                            buyKeys.add(key);
                            lines.add("  " + Character.toUpperCase(letter) + ") " + itemName(key)
                                    + " (x" + inventoryOf()[ordinalOf(key)] + ") - "
                                    + (basePrice(key) / 2) + "gp each");
                            letter++;
                        }
                    }
                    if (buyKeys.isEmpty()) {
                        lines.add("Thou hast nothing I would buy!");
                    } else {
                        lines.add("Which wouldst thou sell? (letter, or q)");
                        phase = Phase.SELL_SELECT;
                    }
                } else {
                    farewell(lines);
                }
            }
            case BUY_SELECT, SELL_SELECT -> {
                // Decoded the same way as in the guild, but against buyKeys. 'b' therefore means
                // the second line of whichever list, buy or sell, was just printed.
                int idx = input.isEmpty() ? -1 : input.charAt(0) - 'a';
                if (idx < 0 || idx >= buyKeys.size()) {
                    farewell(lines);
                    return;
                }
                selectedItem = buyKeys.get(idx);
                if (phase == Phase.BUY_SELECT) {
                    // Buying uses the shop's stock price, not the item's base price, which only
                    // drives selling.
                    selectedPrice = shop.stock.get(selectedItem);
                    // The shopkeeper checks that one unit is affordable before asking for a
                    // quantity. If not, the flow returns to MAIN without selling anything.
                    if (party.gold < selectedPrice) {
                        lines.add(shop.owner + " says: You have not the funds for even one!");
                        backToMain(lines);
                        return;
                    }
                    lines.add(itemName(selectedItem) + " - " + selectedPrice + "gp. How many?");
                    phase = Phase.BUY_QTY;
                } else {
                    selectedPrice = basePrice(selectedItem) / 2;
                    lines.add(itemName(selectedItem) + " sells for " + selectedPrice + "gp. How many?");
                    phase = Phase.SELL_QTY;
                }
            }
            case BUY_QTY -> {
                int qty = parseNumber(input);
                // Zero, a negative number or a non-number returns to MAIN and charges nothing.
                if (qty <= 0) {
                    backToMain(lines);
                    return;
                }
                // The cost is computed in long so a huge quantity cannot wrap into a negative int
                // that passes the gold check. After the check, the cost fits in int because it is
                // at most party.gold. For example, 3 items at 40gp cost 120.
                long cost = (long) qty * selectedPrice;
                if (cost > party.gold) {
                    // This branch runs only when the cost exceeds gold, which needs a positive
                    // selectedPrice, so the division is by a positive number. With 130gp at 40gp
                    // each, it reports 3.
                    lines.add(shop.owner + " says: Thou canst only afford " + (party.gold / selectedPrice) + "!");
                    backToMain(lines);
                    return;
                }
                party.adjustGold((int) -cost);
                // The bought items enter the inventory before the readying question, so readyFor
                // can equip from them.
                inventoryOf()[ordinalOf(selectedItem)] += qty;
                lines.add("Here you are - " + qty + "x " + itemName(selectedItem)
                        + " for " + cost + "gp. (" + party.gold + "gp left)");
                lines.add("Wilt thou ready it now? (y/n)");
                phase = Phase.EQUIP_CONFIRM;
            }
            case EQUIP_CONFIRM -> {
                if (input.startsWith("y")) {
                    // A one-member party skips the "For whom?" question and readies the item on
                    // the Avatar.
                    if (party.size() > 1) {
                        StringBuilder who = new StringBuilder("For whom?");
                        for (int i = 0; i < party.size(); i++) {
                            who.append(" ").append(i + 1).append(")").append(party.members.get(i).name);
                        }
                        lines.add(who.toString());
                        phase = Phase.EQUIP_WHO;
                        return;
                    }
                    readyFor(party.avatar(), lines);
                }
                // Reached after readying for the Avatar or after declining. The multi-member path
                // returned above and comes back to MAIN from EQUIP_WHO.
                backToMain(lines);
            }
            case EQUIP_WHO -> {
                readyFor(memberFromInput(input), lines);
                backToMain(lines);
            }
            case SELL_QTY -> {
                int qty = parseNumber(input);
                // The owned count is read before the quantity is checked so that over-selling can
                // be refused without touching the inventory.
                int owned = inventoryOf()[ordinalOf(selectedItem)];
                if (qty <= 0) {
                    backToMain(lines);
                } else if (qty > owned) {
                    lines.add("Thou dost not own that many!");
                    backToMain(lines);
                } else {
                    inventoryOf()[ordinalOf(selectedItem)] -= qty;
                    // The int product stays small because qty is at most the owned count. Selling
                    // 2 at 12gp pays 24.
                    party.adjustGold(qty * selectedPrice);
                    lines.add("Sold " + qty + "x " + itemName(selectedItem) + " for "
                            + (qty * selectedPrice) + "gp. (" + party.gold + "gp)");
                    backToMain(lines);
                }
            }
            // Any phase that does not belong to the equipment flow ends the visit.
            default -> farewell(lines);
        }
    }

    private void readyFor(PartyMember m, List<String> lines) {
        // Each tryEquip method returns null on success or a message. The message is shown exactly
        // as returned, and the success line is built here instead.
        String error = isWeaponShop()
                ? m.tryEquipWeapon(party, Weapon.valueOf(selectedItem))
                : m.tryEquipArmor(party, Armor.valueOf(selectedItem));
        lines.add(error != null ? error : itemName(selectedItem) + " readied by " + m.name + "!");
    }

    private void backToMain(List<String> lines) {
        // Returns to the buy/sell/quit menu without ending the session.
        lines.add(shop.owner + " says: Anything else - Buy, Sell or Quit? (b/s/q)");
        phase = Phase.MAIN;
    }

    // ---- food ----

    private void respondFood(String input, List<String> lines) {
        // Every answer is a pack count, whatever the phase. Zero, a negative number or a
        // non-number ends the visit.
        int qty = parseNumber(input);
        if (qty <= 0) {
            lines.add(shop.owner + " says: Goodbye. Come again!");
            phase = Phase.DONE;
            return;
        }
        long cost = (long) qty * shop.price;
        if (cost > party.gold) {
            // This line is reached only when the cost exceeds gold, so the price is positive here.
            // The phase is unchanged, so the next answer is read as a new pack count.
            lines.add("You can only afford " + (party.gold / shop.price) + " packs.");
            lines.add("How many packs would you like? (number, or 0 to leave)");
            return;
        }
        party.adjustGold((int) -cost);
        // adjustFood receives 100 times the food shown to the player. Buying 2 packs shows 50 food
        // and passes 5000.
        party.adjustFood(qty * FOOD_PACK_UNITS * 100);
        lines.add("There you are - " + (qty * FOOD_PACK_UNITS) + " food for " + cost + "gp. ("
                + party.gold + "gp, " + party.foodUnits() + " food)");
        lines.add("More? How many packs? (0 to leave)");
    }

    // ---- tavern ----

    private void respondTavern(String input, List<String> lines) {
        switch (phase) {
            case MAIN -> {
                if (input.startsWith("f")) {
                    lines.add(shop.specialty + "! That'll be " + shop.price + "gp each. How many?");
                    phase = Phase.BUY_QTY;
                } else if (input.startsWith("a")) {
                    // After three ales the barkeep refuses to serve more.
                    if (alesDrunk >= 3) {
                        lines.add(shop.owner + " says: Sorry, you seem to have too many. Bye!");
                        phase = Phase.DONE;
                        return;
                    }
                    lines.add("Here's a mug of our best. That'll be " + ALE_PRICE
                            + "gp. You pay?");
                    // Paying more than the price counts as a tip and opens the topic menu.
                    lines.add("(pay MORE than " + ALE_PRICE
                            + "gp and the barkeep may share what he knows)");
                    // The next answer is the amount paid for this ale, handled in TAVERN_PAY.
                    phase = Phase.TAVERN_PAY;
                } else {
                    farewell(lines);
                }
            }
            case BUY_QTY -> {
                int qty = parseNumber(input);
                if (qty <= 0) {
                    backToTavernMenu(lines);
                    return;
                }
                long cost = (long) qty * shop.price;
                if (cost > party.gold) {
                    lines.add("Ya can only afford " + (party.gold / shop.price) + "!");
                } else {
                    party.adjustGold((int) -cost);
                    // On the same scale as the food shop, each meal adds 100, which is one unit of
                    // displayed food.
                    party.adjustFood(qty * 100);
                    lines.add(qty + "x " + shop.specialty + " - " + cost + "gp. ("
                            + party.gold + "gp, " + party.foodUnits() + " food)");
                }
                // Both the affordable and unaffordable branches return to the food/ale menu.
                backToTavernMenu(lines);
            }
            case TAVERN_PAY -> {
                int paid = parseNumber(input);
                // Paying less than the price ends the session without charging. This includes the
                // -1 that a non-number parses to.
                if (paid < ALE_PRICE) {
                    lines.add("Won't pay, eh. Ya scum, be gone fore ey call the guards!");
                    phase = Phase.DONE;
                    return;
                }
                // Offering more gold than the party has sends the player back to the menu with no
                // ale drunk and nothing charged.
                if (paid > party.gold) {
                    lines.add("It seems that you have not the gold. Good Day!");
                    backToTavernMenu(lines);
                    return;
                }
                party.adjustGold(-paid);
                alesDrunk++;
                // The tip is the whole overage of this one ale, and any earlier tip is discarded.
                // Paying 5 gives a tip of 3.
                tipTotal = paid - ALE_PRICE;    // the overage is the tip
                // Paying exactly the price serves the ale and skips the topic menu.
                if (tipTotal > 0) {
                    lines.add("Here's a mug of our best. (" + party.gold + "gp)");
                    lines.add(shop.owner + " leans in: What'd ya like to know friend?");
                    lines.add("(topics: " + TavernGossip.topicList(shop.settlement) + ")");
                    phase = Phase.TAVERN_TOPIC;
                } else {
                    lines.add("Here's a mug of our best. (" + party.gold + "gp)");
                    backToTavernMenu(lines);
                }
            }
            case TAVERN_TOPIC -> {
                // A null result means the answer matched none of the settlement's topics.
                TavernGossip.Topic topic = TavernGossip.match(shop.settlement, input);
                if (topic == null) {
                    lines.add("'fraid I can't help ya there friend!");
                    backToTavernMenu(lines);
                    return;
                }
                deliverOrFog(topic, lines);
            }
            case TAVERN_FOGGY -> {
                // The topic is "a bit foggy" - more gold adds to the tip until it is enough.
                int more = parseNumber(input);
                // Zero, a negative number or a non-number abandons the topic. Gold already handed
                // over stays spent.
                if (more <= 0) {
                    lines.add("Sorry, I could not help ya mate!");
                    backToTavernMenu(lines);
                    return;
                }
                if (more > party.gold) {
                    lines.add("Ye don't have that mate!");
                    lines.add("Sorry, I could not help ya mate!");
                    backToTavernMenu(lines);
                    return;
                }
                party.adjustGold(-more);
                // Extra gold accumulates for the same topic. With a tip of 3 and a minTip of 10,
                // giving 4 brings it to 7 and the topic is still foggy. Giving 3 more reaches 10
                // and the rumor is told.
                tipTotal += more;
                deliverOrFog(pendingTopic, lines);
            }
            default -> farewell(lines);
        }
    }

    private void deliverOrFog(TavernGossip.Topic topic, List<String> lines) {
        // Uses greater-or-equal, so a tip equal to the minimum is enough. A rumor that is told is
        // also logged as a conversation under its keyword.
        if (tipTotal >= topic.minTip()) {
            lines.add(shop.owner + " says: " + topic.rumor());
            state.journal.addConversation(state.moves(), state.context().name, shop.owner,
                    "tip: " + topic.keyword(), topic.rumor());
            backToTavernMenu(lines);
        } else {
            // Saved so that TAVERN_FOGGY retries the same topic with the raised tip.
            pendingTopic = topic;
            lines.add("That subject is a bit foggy, perhaps more gold will refresh my memory. You give?");
            phase = Phase.TAVERN_FOGGY;
        }
    }

    private void backToTavernMenu(List<String> lines) {
        lines.add("Somethin' else? What'll it be, Food er Ale? (f/a/q)");
        phase = Phase.MAIN;
    }

    // ---- reagents ----

    private void respondReagents(String input, List<String> lines) {
        // The cycle runs MORE_CONFIRM, REAG_SELECT, REAG_QTY, REAG_PAY and back to MORE_CONFIRM,
        // until a non-yes answer or an invalid letter ends it.
        switch (phase) {
            case MORE_CONFIRM -> {
                if (!input.startsWith("y")) {
                    // declined - the herbalist resumes her duties
                    lines.add(shop.owner + " says: Perhaps another time then... and slowly turns away.");
                    phase = Phase.DONE;
                    return;
                }
                lines.add("I have:");
                // Menu line i pairs SOLD_REAGENTS[i] with shop.reagentPrices[i], so the price
                // array must follow the same order.
                for (int i = 0; i < SOLD_REAGENTS.length; i++) {
                    lines.add("  " + (char) ('A' + i) + ") " + SOLD_REAGENTS[i].displayName
                            + " - " + shop.reagentPrices[i] + "gp");
                }
                lines.add("Your interest? (letter, or q)");
                phase = Phase.REAG_SELECT;
            }
            case REAG_SELECT -> {
                int idx = input.isEmpty() ? -1 : input.charAt(0) - 'a';
                if (idx < 0 || idx >= SOLD_REAGENTS.length) {
                    lines.add(shop.owner + " says: Perhaps another time then....");
                    phase = Phase.DONE;
                    return;
                }
                reagentIndex = idx;
                selectedPrice = shop.reagentPrices[idx];
                lines.add("Very well, we sell " + SOLD_REAGENTS[idx].displayName + " for "
                        + selectedPrice + "gp. How many?");
                phase = Phase.REAG_QTY;
            }
            case REAG_QTY -> {
                // A quantity of zero or less skips payment and goes back to the "Anything else?"
                // question.
                pendingQty = parseNumber(input);
                if (pendingQty <= 0) {
                    lines.add("I see. Anything else? (y/n)");
                    phase = Phase.MORE_CONFIRM;
                    return;
                }
                // The product is computed in long. For example, 3 at 5gp quotes 15.
                lines.add("Very good, that will be " + ((long) selectedPrice * pendingQty) + "gp. You pay:");
                phase = Phase.REAG_PAY;
            }
            case REAG_PAY -> {
                int paying = parseNumber(input);
                long owed = (long) selectedPrice * pendingQty;
                // A negative number, or the -1 from a non-number, is clamped to 0. Such an answer
                // pays nothing, still receives the reagents and counts as paying less than owed.
                if (paying < 0) {
                    paying = 0;
                }
                // Offering more than the party holds gives nothing and leaves karma untouched.
                if (paying > party.gold) {
                    lines.add("It seems you have not the gold!");
                } else {
                    party.adjustGold(-paying);
                    // The full quantity is granted whatever was paid. party.reagents is indexed by
                    // the reagent's enum ordinal.
                    party.reagents[SOLD_REAGENTS[reagentIndex].ordinal()] += pendingQty;
                    lines.add("Very good. (" + party.gold + "gp)");
                    // When owed is 15, paying 10 counts as cheating, while paying 15 or 20 counts
                    // as honest. Any overpayment is kept by the shop.
                    if (paying < owed) {
                        // The herbalist is blind; paying less than owed is cheating her.
                        String k = party.adjustKarma(Party.KarmaAction.CHEAT_REAGENTS,
                                state.moves(), state.rng());
                        state.journal.addEvent(state.moves(), state.context().name,
                                "Underpaid the blind herbalist " + shop.owner + " ("
                                        + paying + " of " + owed + "gp) - Honesty, Justice"
                                        + " and Honor suffer." + (k != null ? " (" + k + ")" : ""));
                        lines.add("[Karma: thou hast cheated a blind woman]");
                    } else {
                        // Paying in full counts as honest dealing.
                        String k = party.adjustKarma(Party.KarmaAction.DIDNT_CHEAT_REAGENTS,
                                state.moves(), state.rng());
                        // adjustKarma returns a message or null, and only a non-null message is
                        // shown.
                        if (k != null) {
                            lines.add("[Karma: honest dealing - " + k + "]");
                        }
                    }
                }
                lines.add("Anything else? (y/n)");
                phase = Phase.MORE_CONFIRM;
            }
            default -> phase = Phase.DONE;
        }
    }

    // ---- healer ----

    private List<String> healerMenu() {
        return List.of("We can perform:",
                "  A) Curing - " + HEAL_CURE + "gp",
                "  B) Healing - " + HEAL_FULL + "gp",
                "  C) Resurrection - " + HEAL_RESURRECT + "gp",
                "  D) Donate blood - 100pts of thine own",
                "Your need? (letter, or q)");
    }

    private void respondHealer(String input, List<String> lines) {
        // HEAL_WHO and BLOOD_ASK each take exactly one answer. They are handled here, before the
        // answer would be read as a service letter.
        if (phase == Phase.HEAL_WHO) {
            // The phase is reset before the service runs, so whatever the outcome, the next answer
            // is read as a new menu letter.
            phase = Phase.MAIN;    // back to the service menu afterwards
            performHealService(pendingHealService, memberFromInput(input), lines);
            lines.add("Do you need more help? (letter, or q)");
            return;
        }
        if (phase == Phase.BLOOD_ASK) {
            phase = Phase.MAIN;
            answerBloodDonation(input, lines);
            lines.add("Do you need more help? (letter, or q)");
            return;
        }
        // An empty answer becomes 'q'. Any letter other than a, b, c or d then reaches the
        // blessing line and ends the session.
        char service = input.isEmpty() ? 'q' : input.charAt(0);
        if (service == 'd') {    // donate blood - asks for confirmation first
            lines.add(shop.owner + " says: Thy sacrifice is small. Give of thy life's blood so that others may live.");
            lines.add("Art thou willing to give " + BLOOD_HP + "pts of thy blood to aid others? (y/n)");
            phase = Phase.BLOOD_ASK;
            return;
        }
        if (service != 'a' && service != 'b' && service != 'c') {
            lines.add(shop.owner + " says: Blessings upon thee.");
            phase = Phase.DONE;
            return;
        }
        // With several members the chosen letter is parked in pendingHealService until HEAL_WHO
        // names the patient.
        if (party.size() > 1) {    // Cure/Heal/Resurrect are per-person services
            pendingHealService = service;
            StringBuilder who = new StringBuilder("For whom?");
            for (int i = 0; i < party.size(); i++) {
                who.append(" ").append(i + 1).append(")").append(party.members.get(i).name);
            }
            lines.add(who.toString());
            phase = Phase.HEAL_WHO;
            return;
        }
        performHealService(service, party.avatar(), lines);
        lines.add("Do you need more help? (letter, or q)");
    }

    /** Blood donation - the Avatar gives 100 HP if he has more than that. Refusing and
     * giving both adjust karma. */
    private void answerBloodDonation(String input, List<String> lines) {
        // An empty answer counts as 'n'.
        char c = input.isEmpty() ? 'n' : Character.toLowerCase(input.charAt(0));
        PartyMember avatar = party.avatar();
        // Any answer not starting with y counts as a refusal and goes through the karma adjustment
        // for not donating.
        if (c != 'y') {
            String k = party.adjustKarma(Party.KarmaAction.DIDNT_DONATE_BLOOD,
                    state.moves(), state.rng());
            lines.add(shop.owner + " says: Pity.");
            if (k != null) {
                lines.add("[" + k + "]");
            }
        } else if (avatar.hp <= BLOOD_HP) {
            lines.add(shop.owner + " says: Thou art too weak to give!");
        } else {
            avatar.applyDamage(BLOOD_HP);
            String k = party.adjustKarma(Party.KarmaAction.DONATED_BLOOD, state.moves(), state.rng());
            lines.add("To give of thy life's blood so that others may live is a virtue of great"
                    + " praise!  (HP " + avatar.hp + ")");
            if (k != null) {
                lines.add("[" + k + "]");
            }
            state.journal.addEvent(state.moves(), state.context().name, avatar.name
                    + " donated " + BLOOD_HP + "pts of blood at " + shop.owner + "'s."
                    + (k == null ? "" : " " + k));
        }
    }

    /**
     * Each service checks whether the member needs it, then whether the party can pay, and only
     * then charges. Gold is therefore deducted only when the service is actually performed.
     */
    private void performHealService(char service, PartyMember m, List<String> lines) {
        switch (service) {
            case 'a' -> {    // curing
                // A member who is not poisoned is turned away before gold is checked, so no charge
                // is made.
                if (!m.isPoisoned()) {
                    lines.add(m.name + " suffers not from Poison!");
                } else if (party.gold < HEAL_CURE) {
                    lines.add("Thou hast not the gold!");
                } else {
                    party.adjustGold(-HEAL_CURE);
                    m.curePoison();
                    lines.add(m.name + "'s Poison is cured! (" + party.gold + "gp)");
                    state.journal.addEvent(state.moves(), state.context().name,
                            m.name + " cured of poison by " + shop.owner + " for " + HEAL_CURE + "gp.");
                }
            }
            case 'b' -> {    // full heal
                // Dead members are refused here and must use resurrection instead.
                if (m.isDead()) {
                    lines.add(m.name + " is beyond healing - Resurrection is needed!");
                } else if (m.hp >= m.maxHp()) {
                    lines.add(m.name + " is already quite healthy!");
                } else if (party.gold < HEAL_FULL) {
                    lines.add("Thou hast not the gold!");
                } else {
                    party.adjustGold(-HEAL_FULL);
                    m.fullHeal();
                    lines.add(m.name + " is fully healed! (" + party.gold + "gp, HP " + m.hp + ")");
                    state.journal.addEvent(state.moves(), state.context().name,
                            m.name + " healed by " + shop.owner + " for " + HEAL_FULL + "gp.");
                }
            }
            case 'c' -> {    // resurrection
                if (!m.isDead()) {
                    lines.add(m.name + " is not dead!");
                } else if (party.gold < HEAL_RESURRECT) {
                    lines.add("Thou hast not the gold!");
                } else {
                    party.adjustGold(-HEAL_RESURRECT);
                    // The follow-up line tells the player to tend their wounds and shows the HP
                    // left after resurrect.
                    m.resurrect();
                    lines.add(m.name + " lives again! (" + party.gold + "gp - now tend their wounds, HP "
                            + m.hp + ")");
                    state.journal.addEvent(state.moves(), state.context().name,
                            m.name + " resurrected by " + shop.owner + " for " + HEAL_RESURRECT + "gp.");
                }
            }
            default -> { }
        }
    }

    // ---- inn ----

    private void respondInn(String input, List<String> lines) {
        // The inn is a single yes/no, and every path ends the session.
        if (!input.startsWith("y")) {
            farewell(lines);
            return;
        }
        if (party.gold < shop.price) {
            lines.add(shop.owner + " says: Thou hast not the gold!");
            phase = Phase.DONE;
            return;
        }
        party.adjustGold(-shop.price);
        // innHealAll reports whether the rest healed anyone. That result chooses between the
        // status line with the Avatar's HP and the plain one.
        boolean healed = party.innHealAll(state.rng());
        // The clock is advanced after payment and healing and before the journal entry is written.
        state.advanceClock(INN_CLOCK_MOVES);    // a night passes
        lines.add("Very good. Have a pleasant night!");
        lines.add(healed
                ? "The party is rested! (Avatar HP " + party.avatar().hp + "/" + party.avatar().maxHp()
                        + ", " + party.gold + "gp)"
                : "A restful night. (" + party.gold + "gp)");
        state.journal.addEvent(state.moves(), state.context().name,
                "Spent the night at " + shop.shopName + " (" + shop.price + "gp).");
        // The night may end in an ambush; GameState rolls and handles it.
        phase = Phase.DONE;
        if (state.rollRestAmbush(INN_CLOCK_MOVES)) {
            lines.add("But in the dark of night - Evil night visitors!");
        }
    }

    /** Parse free-typed gold/quantity input; non-numbers - q, "no", blank - read as -1. */
    private static int parseNumber(String input) {
        try {
            // Input is trimmed again and parsed as a signed int. "-5" returns -5, which callers
            // treat like no. An empty string, a word or a number too large for int throws and
            // returns -1.
            return Integer.parseInt(input.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
