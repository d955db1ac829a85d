/*
 * One pool slot, holding its index, its JDBC connection, whether it is lent out, and the thread
 * holding it.
 */
package com.hh.frame.dbpool;

import java.sql.Connection;

public class ConnectionBean {

	private int index;

	private Connection conn;

	/**
	 * Starts false, while conn and thread start null until set.
	 */
	private boolean used;

	private Thread thread;	// 占用该连接的线程

	public ConnectionBean(int index) {
		this.index = index;
	}

	public Connection getConn() {
		return conn;
	}

	public void setConn(Connection conn) {
		this.conn = conn;
	}

	public boolean isUsed() {
		return used;
	}

	public void setUsed(boolean used) {
		this.used = used;
	}

	public Thread getThread() {
		return thread;
	}

	public void setThread(Thread thread) {
		this.thread = thread;
	}
}
