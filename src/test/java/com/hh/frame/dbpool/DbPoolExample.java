/*
 * Opens a two-connection PostgreSQL pool, borrows a connection, prints the pool name, size and
 * search_path, then returns it.
 */
package com.hh.frame.dbpool;

import com.hh.frame.common.base.JdbcBean;

import java.sql.Connection;
import java.sql.ResultSet;

public class DbPoolExample {

	// 参数: URL 用户 密码 模式
	public static void main(String[] args) throws Exception {
		String[] params = {"jdbc:postgresql://127.0.0.1:5432/test", "postgres", "", "public"};
		// Arguments override the defaults in order and extras are ignored, so one argument
		// replaces only the URL.
		System.arraycopy(args, 0, params, 0, Math.min(args.length, params.length));
		DbPool pool = new DbPool("example", 2, new JdbcBean("org.postgresql.Driver", params[0], params[1], params[2], params[3]));
		Connection conn = pool.getFromPool();
		ResultSet rs = conn.createStatement().executeQuery("SHOW search_path");
		rs.next();
		System.out.println(pool.getName() + " " + pool.getSize() + " " + rs.getString(1));
		pool.putToPool();
		System.exit(0);	// 连接池巡检线程不会自行结束
	}
}
