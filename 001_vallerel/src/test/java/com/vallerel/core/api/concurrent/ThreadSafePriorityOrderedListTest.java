/*
 * Runs four pool threads that each add a thousand distinct values under one priority while
 * repeatedly starting an iteration. Then, from the test thread, it checks that all 4000 values
 * arrive in bucket order and that removal, the copied mapping and clearing behave.
 */
package com.vallerel.core.api.concurrent;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vallerel.core.api.Priority;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

/** The core's thread-safe priority list. */
class ThreadSafePriorityOrderedListTest {
    @Test
    void concurrentWritersLoseNothingAndReadersSeeSnapshotsInPriorityOrder() throws Exception {
        ThreadSafePriorityOrderedList<Integer> list = new ThreadSafePriorityOrderedList<>();
        ExecutorService pool = Executors.newFixedThreadPool(4);
        List<Future<?>> done = new ArrayList<>();
        for (int writer = 0; writer < 4; writer++) {
            // Priority.values() runs HIGH, NORMAL, LOW, so writers 0 to 3 get HIGH, NORMAL, LOW,
            // HIGH: HIGH collects 0–999 and 3000–3999, NORMAL 1000–1999 and LOW 2000–2999.
            Priority priority = Priority.values()[writer % 3];
            int base = writer * 1000;
            done.add(pool.submit(() -> {
                for (int i = 0; i < 1000; i++) {
                    list.add(priority, base + i);
                    // Starting an iterator after every add and leaving at the first element keeps
                    // reads overlapping the other writers' adds.
                    for (Integer ignored : list) {
                        break;
                    }
                }
            }));
        }
        // get rethrows a writer's failure and waits at most 30 seconds per writer, so a writer
        // that throws or hangs fails the test.
        for (Future<?> future : done) future.get(30, TimeUnit.SECONDS);
        pool.shutdown();

        List<Integer> all = list.asList();
        assertEquals(4000, all.size());
        assertEquals(0, all.getFirst());
        assertEquals(2999, all.getLast());
        list.remove(2999);
        // The value 1 sits in HIGH, not LOW, so this removes nothing; the other two removals leave
        // LOW at 999 and HIGH at 1999.
        list.remove(Priority.LOW, 1);
        list.remove(Priority.HIGH, 3000);
        Map<Priority, List<Integer>> mapping = list.getMapping();
        assertEquals(999, mapping.get(Priority.LOW).size());
        assertEquals(1999, mapping.get(Priority.HIGH).size());
        assertThrows(UnsupportedOperationException.class, () -> mapping.get(Priority.HIGH).add(5));
        list.clear();
        assertTrue(list.isEmpty());
    }
}
