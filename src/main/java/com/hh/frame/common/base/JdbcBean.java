/*
 * Read-only holder of JDBC connection settings (driver class name, URL, user, password and
 * schema), set once in the constructor and only read through getters.
 */
package com.hh.frame.common.base;

public class JdbcBean {

	private String clazz;

	private String dbUrl;

	private String user;

	private String password;

	private String schema;

	/**
	 * Stores the arguments as given, without checking for null.
	 */
	public JdbcBean(String clazz, String dbUrl, String user, String password, String schema) {
		this.clazz = clazz;
		this.dbUrl = dbUrl;
		this.user = user;
		this.password = password;
		this.schema = schema;
	}

	public String getClazz() {
		return clazz;
	}

	public String getDbUrl() {
		return dbUrl;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getSchema() {
		return schema;
	}
}
