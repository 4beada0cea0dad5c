package com.soldelio.u4refurb.world;

import java.util.ArrayList;
import java.util.List;

/**
 * The explorer's journal.
 *
 * <p>Holds automatic conversation entries, unique by
 * (location, npc, keyword), event entries, which may repeat, and manual
 * notes.
 */
public class Journal {

    /**
     * Every string defaults to "", so format and the duplicate check can call equals and isEmpty
     * on entries built with the no-argument constructor.
     */
    public static class Entry {
        public long move;
        public String location = "";
        /** Empty for events. */
        public String npc = "";
        public String keyword = "";
        public String text = "";
        /** True for notes written by the player. */
        public boolean manual;

        public Entry() {
        }

        Entry(long move, String location, String npc, String keyword, String text, boolean manual) {
            this.move = move;
            this.location = location;
            this.npc = npc;
            this.keyword = keyword;
            this.text = text;
            this.manual = manual;
        }
    }

    private final List<Entry> entries = new ArrayList<>();

    public List<Entry> entries() {
        // The live list is returned, not a copy.
        return entries;
    }

    /** Records a conversation entry unless one exists for the same topic.  Returns true if new. */
    public boolean addConversation(long move, String location, String npc, String keyword, String text) {
        // A linear scan over every entry. Manual notes never block a conversation entry.
        for (Entry e : entries) {
            if (!e.manual && e.location.equals(location) && e.npc.equals(npc) && e.keyword.equals(keyword)) {
                return false; // already recorded
            }
        }
        // Newlines are flattened so a conversation prints as one journal line. Event and note text
        // is kept as given.
        entries.add(new Entry(move, location, npc, keyword, text.replace('\n', ' '), false));
        return true;
    }

    /** Records a world event; duplicates are allowed. */
    public void addEvent(long move, String location, String text) {
        entries.add(new Entry(move, location, "", "", text, false));
    }

    /** Adds a note written by the player. */
    public void addManualNote(long move, String location, String text) {
        entries.add(new Entry(move, location, "", "", text, true));
    }

    public void load(List<Entry> saved) {
        entries.clear();
        if (saved != null) {
            // Saved entries are added by reference.
            entries.addAll(saved);
        }
    }

    /** One journal line, formatted for console display. */
    public static String format(Entry e) {
        // For example, "[Moves 42] Castle Britannia - Lord British (audience): Sought the counsel
        // of Lord British."
        StringBuilder sb = new StringBuilder("[Moves ").append(e.move).append("] ");
        if (e.manual) {
            sb.append("NOTE @ ").append(e.location).append(": ").append(e.text);
        } else if (!e.npc.isEmpty()) {
            sb.append(e.location).append(" - ")
                    .append(e.npc).append(" (").append(e.keyword).append("): ").append(e.text);
        } else {
            sb.append(e.location).append(" - ").append(e.text);
        }
        return sb.toString();
    }
}
