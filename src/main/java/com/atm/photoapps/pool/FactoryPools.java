package com.atm.photoapps.pool;

import android.support.v4.util.Pools;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Factory methods for pools of {@link List}s and
 * {@link com.atm.photoapps.pool.FactoryPools.Poolable} objects.
 */
public final class FactoryPools {
    /**
     * A single shared no-op instance serves every element type. The unchecked cast in
     * defaultResetter holds for any T because reset never touches its argument.
     */
    private static final Resetter<Object> NO_OP_RESETTER = new Resetter<Object>() {
        @Override
        public void reset(Object object) {
            // Do nothing.
        }
    };

    /**
     * Returns a pool of {@link List}s holding up to 20 lists. Lists are cleared when they are
     * returned to the pool.
     *
     * @param <T> The type of the objects stored in the {@link List}.
     */
    public static <T> Pools.Pool<List<T>> createListPool() {
        // The default capacity is 20 lists.
        return createListPoolWithSize(20);
    }

    /**
     * Returns a pool of {@link List}s. Lists are cleared when they are returned to the pool.
     *
     * @param size The maximum number of Lists to hold in the pool.
     * @param <T> The type of the objects stored in the {@link List}.
     */
    public static <T> Pools.Pool<List<T>> createListPoolWithSize(int size) {
        // Called only when the backing pool has no list to hand out, and each call yields a new
        // empty ArrayList.
        Factory<List<T>> factory = new Factory<List<T>>() {
            public List<T> createList() {
                return new ArrayList<>();
            }

            @Override
            public List<T> create() {
                return createList();
            }
        };
        // Runs on every release, so a list taken from the pool is always empty, whether it was
        // reused or newly created.
        Resetter<List<T>> resetter = new Resetter<List<T>>() {
            @Override
            public void reset(List<T> object) {
                object.clear();
            }
        };
        return createPoolWithResetter(new Pools.SynchronizedPool<List<T>>(size), factory, resetter);
    }

    /**
     * Returns a pool for the given type backed by a {@link Pools.SimplePool} that creates a new instance
     * when {@link Pools.Pool#acquire()} is called and none are available.
     *
     * @param size The maximum number of instances of the given class to hold in the pool.
     * @param factory The factory that will be used to allocate instances of the given class when
     *                {@link Pools.Pool#acquire()} is called and no instances are available in the
     *                pool.
     */
    public static <T extends Poolable> Pools.Pool<T> createPool(int size, Factory<T> factory) {
        return createPoolWithDefaultResetter(new Pools.SimplePool<T>(size), factory);
    }

    private static <T extends Poolable> Pools.Pool<T> createPoolWithDefaultResetter(
            Pools.Pool<T> pool, Factory<T> factory) {
        return createPoolWithResetter(pool, factory, FactoryPools.<T>defaultResetter());
    }

    private static <T> Pools.Pool<T> createPoolWithResetter(Pools.Pool<T> pool, Factory<T> factory,
                                                       Resetter<T> resetter) {
        return new FactoryPool<T>(pool, factory, resetter);
    }

    /**
     * Returns a pool for the given type backed by a {@link Pools.SynchronizedPool} that creates a new instance
     * when {@link Pools.Pool#acquire()} is called and none are available. Instances are returned via a
     * call to {@link Pools.Pool#release(Object)}.
     *
     * @param size The maximum number of instances of the given class to hold in the pool.
     * @param factory The factory that will be used to allocate instances of the given class when
     *                {@link Pools.Pool#acquire()} is called and no instances are available in the
     *                pool.
     */
    public static <T extends Poolable> Pools.Pool<T> createBoundedPool(int size, Factory<T> factory) {
        return createPoolWithDefaultResetter(new Pools.SynchronizedPool<T>(size), factory);
    }

    @SuppressWarnings("unchecked")
    private static <T> Resetter<T> defaultResetter() {
        // The cast is unchecked, but the instance ignores the object it is given, so it fits any
        // T.
        return (Resetter<T>) NO_OP_RESETTER;
    }

    /**
     * A factory class that creates some type of object when required by a
     * {@link Pools.Pool}.
     *
     * @param <T> The type of object this factory will produce.
     */
    public interface Factory<T> {
        /**
         * Creates a new instance of some object.
         */
        public T create();
    }

    /**
     * Used to reset pooled objects when they are returned to the pool.
     *
     * @param <T> The type of object to reset.
     */
    public interface Resetter<T> {
        /**
         * Reset internal state of the object in preparation for reuse.
         *
         * @param object The object to reset.
         */
        public void reset(T object);
    }

    /**
     * An object that can be recycled in a pool.
     */
    public interface Poolable {
        /**
         * Returns the {@link StateVerifier} that is marked recycled or not as the object
         * leaves and re-enters the pool.
         */
        public StateVerifier getStateVerifier();
    }

    /**
     * Wraps another pool. On acquire it falls back to the factory; on release it marks the object
     * recycled and resets it before passing it on.
     */
    private static final class FactoryPool<T> implements Pools.Pool<T> {
        private final Factory<T> factory;
        private final Resetter<T> resetter;
        private final Pools.Pool<T> pool;

        FactoryPool(Pools.Pool<T> pool, Factory<T> factory, Resetter<T> resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        @SuppressWarnings("unchecked")
        @Override
        public T acquire() {
            // A null from the backing pool means nothing is available for reuse, so a new instance
            // is created instead.
            T result = pool.acquire();
            if (result == null) {
                result = factory.create();
                // The isLoggable check keeps the message string from being built when verbose
                // logging is off.
                if (Log.isLoggable(TAG, Log.VERBOSE)) {
                    Log.v(TAG, "Created new " + result.getClass());
                }
            }
            // Cleared on every acquire, both for reused and for newly created objects, so the
            // verifier always reads as not recycled while in use.
            if (result instanceof Poolable) {
                ((Poolable) result).getStateVerifier().setRecycled(false /*isRecycled*/);
            }
            return result;
        }

        @SuppressWarnings("unchecked")
        @Override
        public boolean release(T instance) {
            // Marking and resetting happen before the hand-off, so whatever the backing pool later
            // returns has already been reset. If the backing pool answers false, the instance
            // stays marked recycled and reset.
            if (instance instanceof Poolable) {
                ((Poolable) instance).getStateVerifier().setRecycled(true /*isRecycled*/);
            }
            resetter.reset(instance);
            return pool.release(instance);
        }
    }

    private static final String TAG = "FactoryPools";
}
