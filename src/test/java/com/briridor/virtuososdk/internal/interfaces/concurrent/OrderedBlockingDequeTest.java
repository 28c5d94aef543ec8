package com.briridor.virtuososdk.internal.interfaces.concurrent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class OrderedBlockingDequeTest {

    @Test
    public void keepsOrderAndRemovesOrReplacesInPlace() throws Exception {
        OrderedBlockingDeque<Integer> queue = new OrderedBlockingDeque<>();
        for (int value : new int[]{5, 1, 4, 2, 3}) {
            queue.put(value);
        }
        assertEquals(Integer.valueOf(1), queue.get(0));

        List<Integer> removed = new ArrayList<>();
        queue.removeMatching(removed, value -> value % 2 == 0);
        assertEquals(Arrays.asList(2, 4), removed);

        assertTrue(queue.replaceMatching(null, value -> value == 3 ? 30 : null));
        assertFalse(queue.replaceMatching(null, value -> null));
        assertEquals(Integer.valueOf(1), queue.take());
        assertEquals(Integer.valueOf(30), queue.take());
        assertEquals(Integer.valueOf(5), queue.take());
    }

    @Test
    public void removeTakesTheEntryOutOfTheQueue() throws Exception {
        OrderedBlockingDeque<Integer> queue = new OrderedBlockingDeque<>();
        for (int value : new int[]{3, 1, 2}) {
            queue.put(value);
        }
        assertTrue(queue.remove(Integer.valueOf(2)));
        assertEquals(2, queue.size());
        assertEquals(Integer.valueOf(1), queue.take());
        assertEquals(Integer.valueOf(3), queue.take());
    }
}
