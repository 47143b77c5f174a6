package com.atm.photoapps.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v4.f.k;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FactoryPoolsTest {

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
        k.a_2<List<String>> pool = FactoryPools.createListPool();
        List<String> list = pool.a();
        list.add("photo");
        assertTrue(pool.a(list));
        List<String> again = pool.a();
        assertSame(list, again);
        assertTrue(again.isEmpty());
    }

    @Test
    public void poolableIsMarkedRecycledOnReleaseAndNotAfterAcquire() {
        k.a_2<Item> pool = FactoryPools.createPool(2, FACTORY);
        Item item = pool.a();
        item.getStateVerifier().throwIfRecycled();
        pool.a(item);
        try {
            item.getStateVerifier().throwIfRecycled();
            fail("a released item reads as recycled");
        } catch (IllegalStateException expected) {
        }
        assertSame(item, pool.a());
        item.getStateVerifier().throwIfRecycled();
    }

    @Test
    public void boundedPoolPastItsSizeHandsOutNewOnes() {
        k.a_2<Item> pool = FactoryPools.createBoundedPool(1, FACTORY);
        Item first = pool.a();
        Item second = pool.a();
        assertNotSame(first, second);
        assertTrue(pool.a(first));
        assertEquals(false, pool.a(second));
        assertSame(first, pool.a());
        assertNotSame(second, pool.a());
    }
}
