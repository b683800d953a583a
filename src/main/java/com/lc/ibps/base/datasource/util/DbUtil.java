/*
 * Infers a database type from a JDBC driver class name by substring matching.
 */
package com.lc.ibps.base.datasource.util;

import com.lc.ibps.base.datasource.constants.DbConstant;

/**
 * 数据库工具
 */
public class DbUtil {

	private DbUtil() {
	}

	/**
	 * 由驱动类名得到数据库类型，MySQL和MariaDB的驱动都为mysql，未知驱动返回null
	 */
	public static String getDbTypeByDriver(String driver) {
		// A null driver becomes an empty name, which matches nothing and gives null.
		String name = driver == null ? "" : driver.toLowerCase();
		// Checks run in order; for example, org.mariadb.jdbc.Driver gives mysql and org.h2.Driver
		// gives h2, while H2 is recognised only by its package prefix.
		if (name.contains("mysql") || name.contains("mariadb")) {
			return DbConstant.DB_MYSQL;
		}
		if (name.contains("postgresql")) {
			return DbConstant.DB_POSTGRESQL;
		}
		if (name.contains("oracle")) {
			return DbConstant.DB_ORACLE;
		}
		if (name.contains("sqlserver")) {
			return DbConstant.DB_SQLSERVER;
		}
		if (name.startsWith("org.h2.")) {
			return DbConstant.DB_H2;
		}
		return null;
	}
}
