/*
 * Stand-in for the support library's pools class under its shrunk name android.support.v4.f.k,
 * which FactoryPools calls and no served package holds under that name. It hands on to the
 * served android.support.v4.util.Pools (support-compat).
 */
package android.support.v4.f;

import android.support.v4.util.Pools;

public final class k {

    private k() {
    }

    /**
     * A pool of instances: a() acquires one (null when the pool is empty), a(T) releases one
     * (false when the pool is full).
     */
    public interface a_2<T> {
        T a();

        boolean a(T instance);
    }

    /** A simple pool holding up to the given number of instances. */
    public static class b_2<T> implements a_2<T> {
        private final Pools.Pool<T> pool;

        public b_2(int maxPoolSize) {
            this(new Pools.SimplePool<T>(maxPoolSize));
        }

        b_2(Pools.Pool<T> pool) {
            this.pool = pool;
        }

        @Override
        public T a() {
            return pool.acquire();
        }

        @Override
        public boolean a(T instance) {
            return pool.release(instance);
        }
    }

    /** The same pool, safe to share between threads. */
    public static class c_2<T> extends b_2<T> {
        public c_2(int maxPoolSize) {
            super(new Pools.SynchronizedPool<T>(maxPoolSize));
        }
    }
}
