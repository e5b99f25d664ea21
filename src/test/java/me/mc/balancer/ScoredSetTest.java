/*
 * Exercises ScoredSet, a map from key to int score, in two ways. The first test checks size,
 * sorted order, min and max after each of a chain of writes. The second checks how ties are
 * settled. updateScores takes a ScoredSet.UpdateIterator, whose run gets a Trove iterator over the
 * entries and can pass a map of additions to setPutAllMap.
 */
package me.mc.balancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import gnu.trove.iterator.TObjectIntIterator;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.junit.jupiter.api.Test;

class ScoredSetTest {

    private static List<String> list (Iterator<String> iterator) {
        List<String> list = new ArrayList<>();
        iterator.forEachRemaining(list::add);
        return list;
    }

    @Test
    void keepsScoresMinMaxAndSortedOrderThroughEveryWrite () {
        ScoredSet<String> set = new ScoredSet<>(4);
        set.setScore("a", 5);
        set.setScore("b", 2);
        set.setScore("c", 9);
        // b goes from 2 to 3 and c from 9 to 8. Incrementing the absent x returns false and adds
        // nothing, so the size stays 3.
        assertTrue(set.incrementScore("b"));
        assertTrue(set.decrementScore("c"));
        assertFalse(set.incrementScore("x"));
        assertEquals(3, set.size());
        // The order is ascending by score: b 3, a 5, c 8.
        assertEquals(List.of("b", "a", "c"), list(set.sortedIterator()));
        assertEquals("b", set.getMinScore().getKey());
        assertEquals(8, set.getMaxScore().getValue());

        set.setScore("a", 1);
        assertEquals("a", set.getMinScore().getKey());
        // The entry carries a's score from before the increment, 1; afterwards a is at 2.
        ScoredSet.ObjectIntEntry<String> min = set.getMinScoreAndIncrement();
        assertEquals("a", min.getKey());
        assertEquals(1, min.getValue());
        assertEquals(2, set.getScore("a"));
        set.delete("c");
        // With c gone, b at 3 is the maximum over a at 2.
        assertEquals("b", set.getMaxScore().getKey());
        assertEquals(List.of("a", "b"), list(set.sortedIterator()));

        // run removes a through the iterator and adds d at 0, which leaves d 0 and b 3.
        set.updateScores(new ScoredSet.UpdateIterator<String>() {
            @Override
            public void run () {
                TObjectIntIterator<String> it = getIterator();
                while (it.hasNext()) {
                    it.advance();
                    if (it.key().equals("a")) {
                        it.remove();
                    }
                }
                TObjectIntHashMap<String> additions = new TObjectIntHashMap<>();
                additions.put("d", 0);
                setPutAllMap(additions);
            }
        });
        assertEquals(List.of("d", "b"), list(set.sortedIterator()));
    }

    @Test
    void tiesGoToTheFirstVisitedForMinAndTheLastForMax () {
        ScoredSet<String> set = new ScoredSet<>(4);
        for (String key : List.of("a", "b", "c")) {
            set.setScore(key, 0);
        }
        // The expected keys come from iterator() itself, so the tie rule is checked without
        // relying on hash order.
        List<String> visited = list(set.iterator());
        assertEquals(visited.get(0), set.getMinScore().getKey());
        assertEquals(visited.get(2), set.getMaxScore().getKey());
    }
}
