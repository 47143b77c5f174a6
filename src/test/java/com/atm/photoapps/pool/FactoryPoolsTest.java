/*
 * Checks the pools FactoryPools builds. The list pool hands the same list back emptied, and
 * Poolable items report recycled through their StateVerifier after release and not after acquire.
 * A bounded pool creates new items when empty and refuses releases beyond its size.
 */
package com.atm.photoapps.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v4.util.Pools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FactoryPoolsTest {

    /**
     * Minimal Poolable whose verifier lets the test see the recycled flag the pool sets and
     * clears.
     */
    static class Item implements FactoryPools.Poolable {
        final StateVerifier verifier = new StateVerifier();

        @Override
        public StateVerifier getStateVerifier() {
            return verifier;
        }
    }

    private static final FactoryPools.Factory<Item> FACTORY = new FactoryPools.Factory<Item>() {
        @Override
        public Item create() {
            return new Item();
        }
    };

    @Test
    public void listTakenBackFromTheListPoolIsEmpty() {
        Pools.Pool<List<String>> pool = FactoryPools.createListPool();
        List<String> list = pool.acquire();
        list.add("photo");
        // release returns true when the pool keeps the list, so the next acquire returns that same
        // instance.
        assertTrue(pool.release(list));
        List<String> again = pool.acquire();
        assertSame(list, again);
        assertTrue(again.isEmpty());
    }

    @Test
    public void poolableIsMarkedRecycledOnReleaseAndNotAfterAcquire() {
        Pools.Pool<Item> pool = FactoryPools.createPool(2, FACTORY);
        Item item = pool.acquire();
        item.getStateVerifier().throwIfRecycled();
        pool.release(item);
        try {
            // Throwing IllegalStateException here is the pass case; reaching fail means release
            // did not mark the item.
            item.getStateVerifier().throwIfRecycled();
            fail("a released item reads as recycled");
        } catch (IllegalStateException expected) {
        }
        assertSame(item, pool.acquire());
        item.getStateVerifier().throwIfRecycled();
    }

    @Test
    public void boundedPoolPastItsSizeHandsOutNewOnes() {
        // Size 1: both acquires create items because the pool is empty. Only the first release
        // fits, so the second returns false, the next acquire reuses first, and the one after
        // creates a new item.
        Pools.Pool<Item> pool = FactoryPools.createBoundedPool(1, FACTORY);
        Item first = pool.acquire();
        Item second = pool.acquire();
        assertNotSame(first, second);
        assertTrue(pool.release(first));
        assertEquals(false, pool.release(second));
        assertSame(first, pool.acquire());
        assertNotSame(second, pool.acquire());
    }
}
