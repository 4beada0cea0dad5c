/*
 * Holds the shop data read from assets/vendors.json in a static map keyed by settlement name.
 * ensureLoaded must run before at or byType can find anything; before that, both lookups return
 * null. The JSON is grouped first by shop type and then by settlement, and the loader flattens it
 * into one list of shops per settlement.
 */
package com.soldelio.u4refurb.data;

import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Shop inventories, loaded from assets/vendors.json and looked up by settlement (and by slot
 * index, so a shop can be resolved by where the player stands).
 */
public final class Vendors {

    /**
     * Each constant's lower-cased name is the JSON section key it is read from, for example
     * WEAPONS reads "weapons".
     */
    public enum Type { WEAPONS, ARMOR, FOOD, TAVERN, REAGENTS, HEALER, INN, STABLE, GUILD }

    public static class Shop {
        public Type type;
        public String settlement;
        public String shopName;
        public String owner;
        public List<Integer> slots = new ArrayList<>();
        /** item name → value, in file order. */
        public Map<String, Integer> stock = new LinkedHashMap<>();
        public int price;          // flat price ("price", else "specPrice"), 0 otherwise
        public String specialty = "";
        public int[] reagentPrices = new int[0];
    }

    /**
     * This stays null until a load completes, and that null is what ensureLoaded and both lookups
     * check.
     */
    private static Map<String, List<Shop>> bySettlement; // settlement → shops

    private Vendors() {}

    /** Loads assets/vendors.json once. */
    public static synchronized void ensureLoaded() throws IOException {
        // Once a load has succeeded, later calls do nothing. A load that failed left the field
        // null, so the next call tries again.
        if (bySettlement != null) return;
        Path file = AppDirs.assetsDir().resolve("vendors.json");
        JsonValue root = new JsonReader().parse(Files.readString(file));
        Map<String, List<Shop>> map = new HashMap<>();
        for (Type t : Type.values()) {
            JsonValue section = root.get(t.name().toLowerCase());
            if (section == null) continue;
            // Each child of a type section is one shop, keyed by its settlement name.
            for (JsonValue town = section.child; town != null; town = town.next) {
                Shop s = new Shop();
                s.type = t;
                s.settlement = town.name;
                s.shopName = town.getString("shop", "");
                s.owner = town.getString("owner", "");
                // The price falls back from "price" to "specPrice" and then to 0 when neither key
                // is present.
                s.price = town.getInt("price", town.getInt("specPrice", 0));
                s.specialty = town.getString("specialty", "");
                JsonValue slots = town.get("slots");
                if (slots != null) for (JsonValue v = slots.child; v != null; v = v.next) s.slots.add(v.asInt());
                JsonValue st = town.get("stock");
                if (st != null) for (JsonValue v = st.child; v != null; v = v.next) s.stock.put(v.name, v.asInt());
                JsonValue pr = town.get("prices");
                if (pr != null) s.reagentPrices = pr.asIntArray();
                // Because types are read in enum order, a settlement's list runs in that order and
                // then in file order within each type.
                map.computeIfAbsent(town.name, k -> new ArrayList<>()).add(s);
            }
        }
        // The map is published only after it has been fully built, so an exception part way
        // through leaves the field null and never half-filled.
        bySettlement = map;
    }

    /** The shop holding a slot index in a settlement, or null. */
    public static Shop at(String settlementName, int slotIndex) {
        if (bySettlement == null) return null;
        List<Shop> shops = bySettlement.get(settlementName);
        if (shops == null) return null;
        // If several shops list the same slot, the first one in list order wins.
        for (Shop s : shops) if (s.slots.contains(slotIndex)) return s;
        return null;
    }

    /** The settlement's first shop of a type, or null. */
    public static Shop byType(String settlementName, Type type) {
        if (bySettlement == null) return null;
        List<Shop> shops = bySettlement.get(settlementName);
        if (shops == null) return null;
        // Because of how the list is ordered, this returns the shop of that type that appears
        // first in the file.
        for (Shop s : shops) if (s.type == type) return s;
        return null;
    }
}
