/*
 * Keeps an int score per element in a Trove hash map guarded by a read-write lock, so reads run in
 * parallel and changes run alone. Every mutator marks three caches stale, and getMaxScore,
 * getMinScore and sortedIterator rebuild their cache on the next call under the read lock.
 * getMinScoreAndIncrement and getMinScoreAndDecrement find the lowest element and change it under
 * one write lock, so two callers cannot both take the same minimum. UpdateIterator lets a caller
 * walk the live entries and stage bulk changes while holding the write lock.
 */
package me.mc.balancer;

import gnu.trove.iterator.TObjectIntIterator;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.procedure.TObjectIntProcedure;

import java.beans.ConstructorProperties;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class ScoredSet<E> implements Iterable<E> {

    private ReadWriteLock lock = new ReentrantReadWriteLock();
    private TObjectIntMap<E> scores;
    /**
     * Cached result of getMaxScore, valid only while lastMaxScoreChanged is false.
     */
    private ObjectIntEntry<E> lastMaxScore;

    public ScoredSet (int initialSize) {
        this.scores = new TObjectIntHashMap<>(initialSize);
    }

    public int size () {
        lock.readLock().lock();
        try {
            return scores.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    public void updateScores (UpdateIterator<E> iterator) {
        lock.writeLock().lock();
        try {
            // The callback runs on the caller's thread with the write lock held and gets an
            // iterator over the live map; whatever map it has supplied through setPutAllMap by the
            // end of run is merged afterwards, overwriting scores for the keys it contains.
            this.lastMinScoreChanged = true;
            this.lastMaxScoreChanged = true;
            this.lastIteratorChanged = true;
            iterator.setIterator(this.scores.iterator());
            iterator.run();
            this.scores.putAll(iterator.getPutAllMap());
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void setScore (E value, int score) {
        lock.writeLock().lock();
        try {
            this.lastMinScoreChanged = true;
            this.lastMaxScoreChanged = true;
            this.lastIteratorChanged = true;
            this.scores.put(value, score);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * adjustValue only changes keys already present: an absent key is not added and the call
     * returns false, though the caches are still marked stale.
     */
    public boolean incrementScore (E key) {
        lock.writeLock().lock();
        try {
            this.lastMinScoreChanged = true;
            this.lastMaxScoreChanged = true;
            this.lastIteratorChanged = true;
            return this.scores.adjustValue(key, 1);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public boolean decrementScore (E key) {
        lock.writeLock().lock();
        try {
            this.lastMinScoreChanged = true;
            this.lastMaxScoreChanged = true;
            this.lastIteratorChanged = true;
            return this.scores.adjustValue(key, -1);
        } finally {
            lock.writeLock().unlock();
        }
    }

    public void delete (E key) {
        lock.writeLock().lock();
        try {
            this.lastMinScoreChanged = true;
            this.lastMaxScoreChanged = true;
            this.lastIteratorChanged = true;
            this.scores.remove(key);
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * An absent key yields the map's no-entry value instead of failing, so it cannot be told apart
     * from a key holding that score.
     */
    public int getScore (E key) {
        lock.readLock().lock();
        try {
            return this.scores.get(key);
        } finally {
            lock.readLock().unlock();
        }
    }

    private volatile boolean lastMaxScoreChanged = true;
    public ObjectIntEntry<E> getMaxScore () {
        lock.readLock().lock();
        try {
            // Rebuilt under the read lock, so concurrent readers may each recompute it from the
            // same map and store equal results; the entry is stored before the flag is cleared, in
            // the same order as sortedIterator.
            if (lastMaxScoreChanged) {
                // On an empty set the result has a null key and Integer.MIN_VALUE.
                MaxScore<E> p = new MaxScore<>();
                scores.forEachEntry(p);
                lastMaxScore = new ObjectIntEntry<>(p.getKey(), p.getValue());
                lastMaxScoreChanged = false;
                return this.lastMaxScore;
            } else {
                return this.lastMaxScore;
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    private volatile boolean lastMinScoreChanged = true;
    private ObjectIntEntry<E> lastMinScore;
    public ObjectIntEntry<E> getMinScore () {
        lock.readLock().lock();
        try {
            if (lastMinScoreChanged) {
                // On an empty set the result has a null key and Integer.MAX_VALUE.
                MinScore<E> p = new MinScore<>();
                this.scores.forEachEntry(p);
                lastMinScore = new ObjectIntEntry<>(p.getKey(), p.getValue());
                lastMinScoreChanged = false;
                return lastMinScore;
            } else {
                return lastMinScore;
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    public ObjectIntEntry<E> getMinScoreAndIncrement () {
        lock.writeLock().lock();
        try {
            this.lastMinScoreChanged = true;
            this.lastMaxScoreChanged = true;
            this.lastIteratorChanged = true;
            // Returns the score from before the change: with {a=2, b=0} the result is (b, 0) and b
            // is left at 1.
            MinScore<E> p = new MinScore<>();
            this.scores.forEachEntry(p);
            this.scores.increment(p.getKey());
            return new ObjectIntEntry<>(p.getKey(), p.getValue());
        } finally {
            lock.writeLock().unlock();
        }
    }

    public ObjectIntEntry<E> getMinScoreAndDecrement () {
        lock.writeLock().lock();
        try {
            this.lastMinScoreChanged = true;
            this.lastMaxScoreChanged = true;
            this.lastIteratorChanged = true;
            MinScore<E> p = new MinScore<>();
            this.scores.forEachEntry(p);
            // Same scan as the increment variant; with {a=2, b=0} b drops to -1 while the result
            // still reports 0.
            this.scores.adjustValue(p.getKey(), -1);
            return new ObjectIntEntry<>(p.getKey(), p.getValue());
        } finally {
            lock.writeLock().unlock();
        }
    }

    private volatile boolean lastIteratorChanged = true;
    private List<E> lastIterator;
    public Iterator<E> sortedIterator () {
        lock.readLock().lock();
        try {
            if (lastIteratorChanged) {
                List<E> collection = new ArrayList<>(
                        Arrays.asList((E[]) this.scores.keys())
                );
                // Ascending by score, so {a=3, b=1} iterates b then a; tied keys keep their
                // hash-map order because the sort is stable.
                Collections.sort(collection, new Comparator<E>() {
                    @Override
                    public int compare(E o1, E o2) {
                        return scores.get(o1) - scores.get(o2);
                    }
                });
                // Readers share the read lock, so the list is stored before the volatile flag is
                // cleared: a reader that sees the flag cleared also sees the list.
                lastIterator = collection;
                lastIteratorChanged = false;
                return collection.iterator();
            } else {
                // Callers share the cached list, and each gets its own iterator over it.
                return lastIterator.iterator();
            }
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Unsorted snapshot of the keys in hash order, copied under the read lock so later changes do
     * not show up in the returned iterator.
     */
    public Iterator<E> iterator () {
        lock.readLock().lock();
        try {
            List<E> collection = new ArrayList<>(
                    Arrays.asList((E[]) this.scores.keys())
            );
            return collection.iterator();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Plain key and score pair; cached instances from getMaxScore and getMinScore are handed to
     * every caller.
     */
    public static class ObjectIntEntry<K> {
        private K key;
        private int value;

        public K getKey () {
            return key;
        }

        public int getValue () {
            return value;
        }

        @ConstructorProperties({"key", "value"})
        public ObjectIntEntry (K key, int value) {
            this.key = key;
            this.value = value;
        }
    }

    private static class MinScore<K> implements TObjectIntProcedure<K> {
        private K key;
        private int value = Integer.MAX_VALUE;

        @Override
        public boolean execute(K k, int v) {
            // Strict less-than keeps the first element seen among ties.
            if (v < value) {
                key = k;
                value = v;
            }
            return true;
        }

        public K getKey () {
            return key;
        }

        public int getValue () {
            return value;
        }
    }

    private static class MaxScore<K> implements TObjectIntProcedure<K> {
        private K key;
        private int value = Integer.MIN_VALUE;

        @Override
        public boolean execute(K k, int v) {
            // Greater-or-equal keeps the last element seen among ties, so min and max can pick
            // different members of a tied group.
            if (v >= value) {
                key = k;
                value = v;
            }
            return true;
        }

        public K getKey () {
            return key;
        }

        public int getValue () {
            return value;
        }
    }

    /**
     * Subclasses implement run, using getIterator to read or change the live entries and
     * setPutAllMap to stage scores that updateScores merges once run returns.
     */
    public static abstract class UpdateIterator<E> implements Runnable {
        private TObjectIntIterator<E> iterator;
        private TObjectIntMap<E> putAllMap;

        public TObjectIntIterator<E> getIterator () {
            return iterator;
        }

        public void setIterator(TObjectIntIterator<E> iterator) {
            this.iterator = iterator;
        }

        public TObjectIntMap<E> getPutAllMap () {
            return putAllMap;
        }

        public void setPutAllMap(TObjectIntMap<E> putAllMap) {
            this.putAllMap = putAllMap;
        }
    }
}
