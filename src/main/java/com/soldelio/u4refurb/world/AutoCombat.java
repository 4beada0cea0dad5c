package com.soldelio.u4refurb.world;

/**
 * Simple combat AI: decides one action for the fighter whose turn it is,
 * preferring the nearest reachable monster.
 */
public final class AutoCombat {

    private AutoCombat() {}

    public enum Kind { ATTACK, MOVE, PASS }

    /**
     * dx and dy are each -1, 0 or 1. PASS carries 0, 0.
     */
    public record Action(Kind kind, int dx, int dy) {}

    /** The next action, or {@code PASS} when there's no focus fighter, the
     *  fight is over, or there are no monsters. */
    public static Action decide(CombatState combat) {
        CombatState.Fighter f = combat.focusFighter();
        if (f == null) return new Action(Kind.PASS, 0, 0);
        if (combat.isOver()) return new Action(Kind.PASS, 0, 0);

        CombatState.CombatMonster best = null;
        int bestDist = Integer.MAX_VALUE;
        boolean bestReachable = false;
        for (CombatState.CombatMonster m : combat.monsters) {
            boolean reach = combat.reachable(m);
            // Manhattan distance, so a diagonal neighbour is at distance 2.
            int d = Math.abs(m.x - f.x) + Math.abs(m.y - f.y);
            // prefer reachable over unreachable; then nearest
            if (best == null || (reach && !bestReachable)
                    || (reach == bestReachable && d < bestDist)) {
                // The comparison is strict, so on a distance tie the monster earlier in the list
                // is kept.
                best = m; bestDist = d; bestReachable = reach;
            }
        }
        // Reached only when the monster list is empty.
        if (best == null) return new Action(Kind.PASS, 0, 0);

        int dx = Integer.signum(best.x - f.x);
        int dy = Integer.signum(best.y - f.y);
        // Aligned means same row or column. Together with distance 1, this means orthogonally
        // adjacent only.
        boolean aligned = best.x == f.x || best.y == f.y;
        // adjacent → melee
        if (aligned && bestDist == 1) return new Action(Kind.ATTACK, dx, dy);
        // ranged and on a line within weapon range → shoot
        int range = f.member.equippedWeapon.range;
        // Range above 1 rules out melee weapons. For example, a range-4 weapon shoots a target 3
        // squares away in the same column.
        if (aligned && range > 1 && bestDist <= range)
            return new Action(Kind.ATTACK, dx, dy);
        // otherwise step toward the target, along the longer axis first
        if (bestReachable) {
            // Equal distances on both axes step horizontally first.
            boolean horizFirst = Math.abs(best.x - f.x) >= Math.abs(best.y - f.y);
            int[][] order = horizFirst ? new int[][]{{dx, 0}, {0, dy}} : new int[][]{{0, dy}, {dx, 0}};
            for (int[] s : order) {
                // Skips the axis the fighter is already aligned on.
                if (s[0] == 0 && s[1] == 0) continue;
                if (combat.stepClear(f.x + s[0], f.y + s[1]))
                    return new Action(Kind.MOVE, s[0], s[1]);
            }
        }
        // no step possible: attack toward the target along one axis
        if (dx != 0) return new Action(Kind.ATTACK, dx, 0);
        // Reached only when dx is 0. A diagonal target is attacked along x.
        if (dy != 0) return new Action(Kind.ATTACK, 0, dy);
        // Reached only when the target shares the fighter's square. East is used as the fallback
        // direction.
        return new Action(Kind.ATTACK, 1, 0);
    }

    /** Run one action through the combat engine's player entries. */
    public static void apply(CombatState combat, Action a) {
        switch (a.kind()) {
            case ATTACK -> combat.playerAttack(a.dx(), a.dy());
            case MOVE -> combat.playerMove(a.dx(), a.dy());
            case PASS -> combat.playerPass();
        }
    }

    /** Whether the fight looks dangerous: a living member is at or below
     *  {@code hpFraction} of max hp, or the monsters number at least twice
     *  the living members. */
    public static boolean looksDangerous(CombatState combat, Party party, float hpFraction) {
        // No combat is never dangerous.
        if (combat == null) return false;
        int bodies = 0;
        boolean someoneLow = false;
        for (PartyMember m : party.members) {
            if (m.isDead()) continue;
            bodies++;
            // The threshold is at least 1. For example, maxHp 50 at 0.25 gives 12, while maxHp 3
            // at 0.25 gives 0, which is raised to 1.
            if (m.hp <= Math.max(1, (int) (m.maxHp() * hpFraction))) someoneLow = true;
        }
        // The bodies check keeps a wiped-out party with no monsters (0 >= 0) from counting. Three
        // living members against six monsters is dangerous.
        return someoneLow || (bodies > 0 && combat.monsters.size() >= 2 * bodies);
    }
}
