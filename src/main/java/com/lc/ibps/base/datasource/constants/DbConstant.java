/*
 * Names the supported database types and maps each one to a validation query; Oracle's query needs
 * FROM DUAL.
 */
package com.lc.ibps.base.datasource.constants;

import java.util.Map;

/**
 * 数据库类型及其校验SQL
 */
public class DbConstant {

	public static final String DB_MYSQL = "mysql";
	public static final String DB_POSTGRESQL = "postgresql";
	public static final String DB_ORACLE = "oracle";
	public static final String DB_SQLSERVER = "sqlserver";
	public static final String DB_H2 = "h2";

	private static final Map<String, String> VALIDATION_QUERY_SQL = Map.of(
			DB_MYSQL, "SELECT 1",
			DB_POSTGRESQL, "SELECT 1",
			DB_ORACLE, "SELECT 1 FROM DUAL",
			DB_SQLSERVER, "SELECT 1",
			DB_H2, "SELECT 1");

	private DbConstant() {
	}

	/**
	 * 数据库类型的校验SQL，未知类型返回sql
	 */
	public static String getValidationQuerySQL(String dbType, String sql) {
		// The type is matched case-insensitively, and a null or unknown type returns the caller's
		// sql; for example, ("ORACLE", x) gives "SELECT 1 FROM DUAL" and ("db2", x) gives x.
		return dbType == null ? sql : VALIDATION_QUERY_SQL.getOrDefault(dbType.toLowerCase(), sql);
	}
}
