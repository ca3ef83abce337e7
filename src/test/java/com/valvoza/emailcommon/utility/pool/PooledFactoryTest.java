package com.valvoza.emailcommon.utility.pool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.google.common.base.Function;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Pooled views: a released object is handed out again instead of a new one, objects beyond the
 * pool size are not kept, and a failing factory gives null.
 */
@RunWith(RobolectricTestRunner.class)
public class PooledFactoryTest {

	private int mCreated;

	private final Function<String, StringBuilder> mFactory = new Function<String, StringBuilder>() {
		@Override
		public StringBuilder apply(String input) {
			if (input == null) {
				throw new IllegalArgumentException("no input");
			}
			mCreated++;
			return new StringBuilder(input);
		}
	};

	@Test
	public void releasedObjectsAreReusedUpToThePoolSize() {
		PooledFactory<StringBuilder, String> pool = new PooledFactory<StringBuilder, String>(mFactory, 2);
		PooledObjectWrapper<StringBuilder> first = pool.get("a");
		PooledObjectWrapper<StringBuilder> second = pool.get("b");
		PooledObjectWrapper<StringBuilder> untracked = pool.get("c");
		assertEquals(3, mCreated);

		pool.markAsReleased(first);
		pool.markAsReleased(untracked);
		assertSame(first.getObj(), pool.get("d").getObj());
		assertNotSame(untracked.getObj(), pool.get("e").getObj());
		assertEquals(4, mCreated);

		pool.markAllAsReleased();
		PooledObjectWrapper<StringBuilder> reused = pool.get("f");
		assertEquals(4, mCreated);
		assertTrue(reused == first || reused == second);
	}

	@Test
	public void failingFactoryGivesNull() {
		PooledFactory<StringBuilder, String> pool = new PooledFactory<StringBuilder, String>(mFactory, 2);
		assertNull(pool.get(null));
	}
}
