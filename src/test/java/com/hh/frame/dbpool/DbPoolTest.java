/*
 * JUnit tests of DbPool on a local PostgreSQL database, covering size and schema, one connection
 * per thread, autocommit reset on return, background repair of slots held by dead threads or with
 * closed connections, and failure after retries.
 */
package com.hh.frame.dbpool;

import static org.junit.Assert.*;

import com.hh.frame.common.base.JdbcBean;

import java.sql.Connection;
import java.sql.ResultSet;
import org.junit.After;
import org.junit.Test;

public class DbPoolTest {

	private DbPool pool;

	private static JdbcBean bean(String url) {
		return new JdbcBean("org.postgresql.Driver", url, "postgres", "", "public");
	}

	private DbPool open(int n) throws Exception {
		return pool = new DbPool("test", n, bean("jdbc:postgresql://127.0.0.1:5432/test"));
	}

	// 在一个会结束的线程里借连接, 返回连接或异常
	private Object borrow() throws Exception {
		Object[] result = new Object[1];
		// The borrowing thread ends, leaving its slot tied to a dead thread, and join makes
		// result[0] visible here.
		Thread t = new Thread(() -> {
			try {
				result[0] = pool.getFromPool();
			} catch (RuntimeException e) {
				result[0] = e;
			}
		});
		t.start();
		t.join();
		return result[0];
	}

	@After
	public void giveBack() throws Exception {
		// JUnit makes a new instance per test, so pool is null in tests that never call open.
		if (pool != null) pool.putToPool();
	}

	@Test
	public void opensWithSchema() throws Exception {
		assertEquals(2, open(2).getSize());
		ResultSet rs = pool.getFromPool().createStatement().executeQuery("SHOW search_path");
		rs.next();
		assertEquals("public", rs.getString(1));
	}

	@Test
	public void borrowsOnePerThread() throws Exception {
		Connection c = open(2).getFromPool();
		assertSame(c, pool.getFromPool());
		Object other = borrow();
		assertTrue(other instanceof Connection);
		assertNotSame(c, other);
		// With size 2 and both slots taken, a third thread gets a RuntimeException.
		assertTrue(borrow() instanceof RuntimeException);
		assertNotSame(c, new DbPool("other", 1, bean("jdbc:postgresql://127.0.0.1:5432/test")).getFromPool());
	}

	@Test
	public void givesBack() throws Exception {
		Connection c = open(1).getFromPool();
		c.setAutoCommit(false);
		pool.putToPool();
		assertTrue(c.getAutoCommit());
		assertSame(c, borrow());
	}

	@Test
	public void healsDeadThreadAndClosedConnection() throws Exception {
		open(2);
		borrow();
		ConnectionBean held = pool.getConnBeanVector().get(0), idle = pool.getConnBeanVector().get(1);
		Connection oldHeld = held.getConn(), oldIdle = idle.getConn();
		assertTrue(held.isUsed());
		oldIdle.close();
		// Waits seven seconds for the pool's periodic check to replace the dead thread's slot and
		// the closed idle connection.
		Thread.sleep(7000);
		for (ConnectionBean cb : pool.getConnBeanVector()) {
			assertFalse(cb.isUsed() || cb.getConn().isClosed());
		}
		assertNotSame(oldHeld, held.getConn());
		assertTrue(oldHeld.isClosed());
		assertNotSame(oldIdle, idle.getConn());
	}

	@Test
	public void openFailsAfterThreeTries() throws Exception {
		long start = System.currentTimeMillis();
		try {
			new DbPool("fail", 1, bean("jdbc:postgresql://127.0.0.1:1/test"));
			fail();
		} catch (Exception e) {
			assertEquals("创建数据库连接池出错", e.getMessage());
			assertEquals("通过驱动替换数据库连接出错", e.getCause().getMessage());
		}
		// At least 3000 ms elapsed shows the pool waited between tries.
		assertTrue(System.currentTimeMillis() - start >= 3000);
	}
}
