/*
 * Keeps the chosen data source alias and its database type in thread-local storage, so each thread
 * routes on its own; DynamicDataSource reads the alias.
 */
package com.lc.ibps.base.datasource.dynamic;

/**
 * 当前线程的数据源别名和数据库类型
 */
public class DbContextHolder {

	private static final ThreadLocal<String> ALIAS = new ThreadLocal<String>();
	private static final ThreadLocal<String> DB_TYPE = new ThreadLocal<String>();

	private DbContextHolder() {
	}

	/**
	 * Passing nulls resets both values, as the tests do after each case.
	 */
	public static void setDataSource(String alias, String dbType) {
		ALIAS.set(alias);
		DB_TYPE.set(dbType);
	}

	public static String getDataSource() {
		return ALIAS.get();
	}

	public static String getDbType() {
		return DB_TYPE.get();
	}
}
