/*
 * Memoizes computed results per key, either in an unbounded concurrent map or, in soft mode, in a
 * slot map whose entries are in-flight computations or soft-referenced results charged against a
 * byte budget. In soft mode a caller first drains the reference queue. It then reuses a live
 * result, joins another thread's computation, or installs its own in-flight slot and computes. The
 * owner publishes a held slot, wakes waiters through the slot's future, and then evicts least
 * recently used held slots while the shared budget is over its limit. Byte totals are kept both
 * per cache and in the budget, which several soft caches may share.
 */
package net.ralsania.corej.core.exec;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;
import java.util.function.ToLongFunction;

import net.ralsania.corej.core.expr.eval.DatasetExpressionCache;

import org.jspecify.annotations.Nullable;

/**
 * Cache of expression-node results keyed by dataset expression key.
 *
 * <p>In soft mode results are held through soft references under a byte budget: a result larger
 * than a quarter of the budget is not stored, and the least recently used entries are evicted
 * while the budget is exceeded. Otherwise {@link #computeIfAbsent} is a plain map read/populate.
 *
 * <p>Safe to share across threads.
 */
public final class ExpressionResultCache {

    /**
     * Used only when soft is null; null results are never stored here, so a computation returning
     * null runs again on each call.
     */
    private final ConcurrentHashMap<DatasetExpressionCache.Key, Object>  entries = new ConcurrentHashMap<>();
    /**
     * Null selects plain-map mode; fixed at construction, so each method picks its mode with one
     * read.
     */
    private final @Nullable Soft                                         soft;

    public ExpressionResultCache()
    {
        soft = null;
    }

    private ExpressionResultCache(Budget aBudget, ToLongFunction<Object> aEstimator)
    {
        soft = new Soft(aBudget, aEstimator);
    }

    /**
     * Byte budget that may be shared by several soft caches; tracks the bytes they hold and the
     * number of evictions it forced.
     */
    public static final class Budget {

        /**
         * total is the sum charged by every soft cache sharing this budget; evicted counts the
         * evictions any of them performed.
         */
        private final long        maxBytes;
        private final AtomicLong  total   = new AtomicLong();
        private final AtomicLong  evicted = new AtomicLong();

        public Budget(long aMaxBytes)
        {
            // Zero is accepted: the store limit is then 0, so only results estimated at 0 bytes or
            // less are kept.
            if (aMaxBytes < 0) {
                throw new IllegalArgumentException("a negative byte budget: " + aMaxBytes);
            }
            maxBytes = aMaxBytes;
        }

        public long maxBytes()
        {
            return maxBytes;
        }

        public long totalBytes()
        {
            return total.get();
        }

        public long evictions()
        {
            return evicted.get();
        }

    }

    /** A soft-cache slot: either a computation in progress or a held result. */
    private sealed interface Slot {}

    /** A computation in progress; other threads wanting the key join it rather than recompute. */
    private record InFlight(Thread owner, CompletableFuture<@Nullable Object> done) implements Slot {}

    /** A computed result held through a soft reference, with its estimated size and last-use tick. */
    private record Held(Ref ref, long bytes, long tick) implements Slot {}

    /**
     * Each call creates its own budget, so caches built this way never share bytes.
     */
    public static ExpressionResultCache soft(long aMaxBytes)
    {
        return soft(aMaxBytes, SizeEstimate::of);
    }

    /** Soft cache sharing an existing budget. */
    public static ExpressionResultCache soft(Budget aBudget)
    {
        return new ExpressionResultCache(aBudget, SizeEstimate::of);
    }

    /** Soft cache with an explicit size estimator. */
    static ExpressionResultCache soft(long aMaxBytes, ToLongFunction<Object> aEstimator)
    {
        return new ExpressionResultCache(new Budget(aMaxBytes), aEstimator);
    }

    public @Nullable Object computeIfAbsent(DatasetExpressionCache.Key key, Supplier<@Nullable Object> compute)
    {
        Soft s = soft;
        if (s != null) {
            return s.computeIfAbsent(key, compute);
        }
        Object present = entries.get(key);
        if (present != null) {
            return present;
        }
        // Racing threads may both compute; putIfAbsent keeps the first result.
        Object computed = compute.get();
        // Null is returned without caching, so a later call for the key computes again.
        if (computed == null) {
            return null;
        }
        Object raced = entries.putIfAbsent(key, computed);
        return raced != null ? raced : computed;
    }

    /** Largest object this cache will hold: a quarter of the budget, unlimited when not soft. */
    public long storeLimit()
    {
        Soft s = soft;
        return s != null ? s.storeLimit() : Long.MAX_VALUE;
    }

    /** Drops every held result. */
    public void release()
    {
        // Only soft mode holds slots to clear; the plain map is left untouched.
        Soft s = soft;
        if (s != null) {
            s.releaseAll();
        }
    }

    public int size()
    {
        Soft s = soft;
        // In soft mode only held slots count, including ones whose referent was collected but not
        // yet removed; in-flight computations do not.
        return s != null ? s.size() : entries.size();
    }

    public boolean isSoft()
    {
        return soft != null;
    }

    /** Bytes accounted to this cache; always 0 when not soft. */
    public long totalBytes()
    {
        Soft s = soft;
        // This is the cache's own share; the shared budget's total may be larger.
        return s != null ? s.total.get() : 0L;
    }

    /** Sum of the estimated sizes of the held results. */
    long heldBytes()
    {
        Soft s = soft;
        if (s == null) {
            return 0L;
        }
        // Can briefly exceed totalBytes, because a held slot is published before its bytes are
        // accounted.
        long sum = 0;
        for (Slot slot : s.slots.values()) {
            if (slot instanceof Held h) {
                sum += h.bytes();
            }
        }
        return sum;
    }

    /** Counts one build of the given expression form; only tracked when soft. */
    public void noteBuiltForm(String aForm)
    {
        Soft s = soft;
        if (s != null) {
            s.forms.computeIfAbsent(aForm, form -> new AtomicLong()).incrementAndGet();
        }
    }

    /**
     * Snapshot of per-form build counts plus eviction, reclaim, oversize, byte and entry figures.
     * Empty when not soft.
     */
    public Map<String, Long> counters()
    {
        // A TreeMap keeps the keys sorted, so the built.* entries appear in form order among the
        // fixed keys.
        Map<String, Long> out = new TreeMap<>();
        Soft s = soft;
        if (s != null) {
            s.forms.forEach((k, v) -> out.put("built." + k, v.get()));
            out.put("evicted.budget", s.evicted.get());
            out.put("cleared.gc", s.cleared.get());
            out.put("uncached.oversize", s.oversize.get());
            out.put("bytes", s.total.get());
            out.put("entries", (long) s.size());
        }
        return out;
    }

    /** Clears every live held reference, optionally enqueuing it; returns how many were cleared. */
    int clearReferences(boolean aEnqueue)
    {
        Soft s = soft;
        if (s == null) {
            return 0;
        }
        int n = 0;
        for (Slot slot : s.slots.values()) {
            // Only references whose referent is still present are counted. With enqueue, the next
            // soft lookup drains them in expunge and frees their bytes; without it, a cleared slot
            // stays until a lookup of its key or an eviction removes it.
            if (slot instanceof Held h && h.ref().get() != null) {
                h.ref().clear();
                if (aEnqueue) {
                    h.ref().enqueue();
                }
                n++;
            }
        }
        return n;
    }

    /** Handed to waiting threads when the owner stored nothing, so they compute again. */
    private static final Object RECOMPUTE = new Object();

    /**
     * Carries the key so expunge can find the slot once the collector enqueues the reference.
     */
    private static final class Ref extends SoftReference<Object> {

        private final DatasetExpressionCache.Key  key;

        Ref(Object aValue, DatasetExpressionCache.Key aKey, ReferenceQueue<Object> aQueue)
        {
            super(aValue, aQueue);
            key = aKey;
        }

    }

    private static final class Soft {

        private final Budget                                             budget;
        private final ToLongFunction<Object>                             estimator;
        private final ConcurrentHashMap<DatasetExpressionCache.Key, Slot> slots = new ConcurrentHashMap<>();
        private final ReferenceQueue<Object>                             queue = new ReferenceQueue<>();
        private final AtomicLong                                         total = new AtomicLong();
        /**
         * Monotonic use counter; the held slot with the smallest tick is the least recently used.
         */
        private final AtomicLong                                         ticks = new AtomicLong();
        private final AtomicLong                                         evicted = new AtomicLong();
        private final AtomicLong                                         cleared = new AtomicLong();
        private final AtomicLong                                         oversize = new AtomicLong();
        private final ConcurrentHashMap<String, AtomicLong>              forms = new ConcurrentHashMap<>();

        Soft(Budget aBudget, ToLongFunction<Object> aEstimator)
        {
            budget    = aBudget;
            estimator = aEstimator;
        }

        long storeLimit()
        {
            // Integer division: a budget of 10 bytes stores results estimated at 2 bytes or less.
            return budget.maxBytes / 4;
        }

        private void account(long bytes)
        {
            total.addAndGet(bytes);
            // Both counters move together, so the shared budget sees the bytes of every cache
            // using it.
            budget.total.addAndGet(bytes);
        }

        private void release(long bytes)
        {
            total.addAndGet(-bytes);
            budget.total.addAndGet(-bytes);
        }

        void releaseAll()
        {
            for (Map.Entry<DatasetExpressionCache.Key, Slot> e : slots.entrySet()) {
                // The conditional remove skips a slot another thread replaced or removed
                // meanwhile, so its bytes are never released twice.
                if (e.getValue() instanceof Held h && slots.remove(e.getKey(), h)) {
                    release(h.bytes());
                    h.ref().clear();
                }
            }
        }

        int size()
        {
            int n = 0;
            for (Slot s : slots.values()) {
                if (s instanceof Held) {
                    n++;
                }
            }
            return n;
        }

        @Nullable
        Object computeIfAbsent(DatasetExpressionCache.Key key, Supplier<@Nullable Object> compute)
        {
            // Draining first frees the bytes of results the collector already reclaimed, before
            // any lookup.
            expunge();
            InFlight mine = null;
            while (mine == null) {
                Slot s = slots.get(key);
                if (s instanceof Held h) {
                    Object v = h.ref().get();
                    if (v != null) {
                        // The tick bump is best effort: if the slot changed meanwhile the replace
                        // fails, and the value is still returned.
                        slots.replace(key, h, new Held(h.ref(), h.bytes(), ticks.incrementAndGet()));
                        return v;
                    }
                    // A cleared referent is dropped and the loop retries, which ends in
                    // recomputing; only the thread whose remove wins releases the bytes.
                    if (slots.remove(key, h)) {
                        release(h.bytes());
                        cleared.incrementAndGet();
                    }
                }
                else if (s instanceof InFlight f) {
                    if (f.owner() == Thread.currentThread()) {
                        // A nested request for the same key on the owning thread computes directly
                        // without caching, because joining its own unfinished future would never
                        // return.
                        return compute.get();
                    }
                    // Waits for the owner. A null hand-over is returned as is, while RECOMPUTE
                    // (oversize result or a computation that threw) sends this thread round the
                    // loop to compute itself.
                    Object v = f.done().join();
                    if (v != RECOMPUTE) {
                        return v;
                    }
                }
                else {
                    InFlight candidate = new InFlight(Thread.currentThread(), new CompletableFuture<>());
                    // Only the thread whose putIfAbsent wins becomes the owner; a loser re-reads
                    // the slot and reuses or joins it.
                    if (slots.putIfAbsent(key, candidate) == null) {
                        mine = candidate;
                    }
                }
            }
            return own(key, mine, compute);
        }

        private @Nullable Object own(DatasetExpressionCache.Key key, InFlight mine, Supplier<@Nullable Object> compute)
        {
            // Stays RECOMPUTE if compute throws, so waiters retry instead of receiving a result
            // that was never produced.
            Object handOver = RECOMPUTE;
            boolean published = false;
            try {
                Object v = compute.get();
                handOver = v;
                if (v != null) {
                    long bytes = estimator.applyAsLong(v);
                    // Oversize results go back to this caller but are never stored, and waiters
                    // get RECOMPUTE so each computes its own copy.
                    if (bytes <= storeLimit()) {
                        Held held = new Held(new Ref(v, key, queue), bytes, ticks.incrementAndGet());
                        // Bytes are charged only when the in-flight slot was still there to be
                        // replaced.
                        if (slots.replace(key, mine, held)) {
                            account(bytes);
                            published = true;
                        }
                    }
                    else {
                        oversize.incrementAndGet();
                        handOver = RECOMPUTE;
                    }
                }
                return v;
            }
            finally {
                // The in-flight slot is removed before the future completes, so a retrying waiter
                // finds the key free instead of joining the same completed future again and
                // spinning.
                if (!published) {
                    slots.remove(key, mine);
                }
                mine.done().complete(handOver);
                if (published) {
                    // Runs after completion, so waiters are released before the eviction scan.
                    evictOverBudget();
                }
            }
        }

        private void expunge()
        {
            for (Reference<?> r = queue.poll(); r != null; r = queue.poll()) {
                Ref ref = (Ref)r;
                // A one-element array lets the lambda report the released bytes; -1 means the slot
                // was not removed.
                long[] removed = { -1 };
                slots.computeIfPresent(ref.key, (key, slot) -> {
                    // The identity check keeps a newer held slot for the same key, which has a
                    // different reference.
                    if (slot instanceof Held h && h.ref() == ref) {
                        removed[0] = h.bytes();
                        return null;
                    }
                    return slot;
                });
                if (removed[0] >= 0) {
                    release(removed[0]);
                    cleared.incrementAndGet();
                }
            }
        }

        private void evictOverBudget()
        {
            // Tests the shared total but scans only this cache's slots, so it returns once this
            // cache has nothing left to evict, even if the budget is still over.
            while (budget.total.get() > budget.maxBytes) {
                Map.Entry<DatasetExpressionCache.Key, Slot> oldest = null;
                // Each pass is a full scan for the smallest tick, so evicting k entries costs k
                // scans.
                for (Map.Entry<DatasetExpressionCache.Key, Slot> e : slots.entrySet()) {
                    if (e.getValue() instanceof Held h
                        && (oldest == null || h.tick() < ((Held)oldest.getValue()).tick())) {
                        oldest = e;
                    }
                }
                if (oldest == null) {
                    return;
                }
                // Record equality includes the tick, so a concurrent tick bump makes this remove
                // fail and the loop scans again.
                if (slots.remove(oldest.getKey(), oldest.getValue())) {
                    Held h = (Held)oldest.getValue();
                    release(h.bytes());
                    evicted.incrementAndGet();
                    budget.evicted.incrementAndGet();
                    // Clearing lets the result be collected at once, since the slot no longer
                    // refers to it.
                    h.ref().clear();
                }
            }
        }

    }

}
