package com.soldelio.u4refurb.world;

/**
 * A townsperson on an interior map.
 */
public class Npc {
    public final int tileId;
    /**
     * Position is mutable, unlike the other fields.
     */
    public int x;
    public int y;
    public final NpcBehavior behavior;
    /** Conversation, or null when the person has none. */
    public final Dialogue dialogue;
    /** Index of this person's slot in the settlement's records. */
    public final int slotIndex;

    public Npc(int tileId, int x, int y, NpcBehavior behavior, Dialogue dialogue,
               int slotIndex) {
        this.tileId = tileId;
        this.x = x;
        this.y = y;
        this.behavior = behavior;
        this.dialogue = dialogue;
        this.slotIndex = slotIndex;
    }

    /** First line when bumped. */
    public String bumpDescription() {
        // A dialogue that exists but is not usable also gets the generic line.
        if (dialogue != null && dialogue.isUsable()) {
            return "You see " + dialogue.look();
        }
        return "Someone blocks the way.";
    }
}
