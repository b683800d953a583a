/*
 * Binds the db.* properties that choose the connection pool and the source of data source
 * definitions, plus an optional list of overrides matched by position. The pool is compared
 * case-insensitively. Any value other than druid or hikari enables neither pool, and
 * DataSourceDefService then still builds Druid, because it checks only isHikariEnabled.
 */
package com.lc.ibps.base.datasource.config;

import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * 数据源配置，前缀 db
 */
@ConfigurationProperties(prefix = "db")
public class DataSourceConfig {

	public static final String POOL_DRUID = "druid";
	public static final String POOL_HIKARI = "hikari";
	/**
	 * DataSourceConfiguration compares loader with this value case-insensitively; any other value,
	 * including the default xml, selects the XML loader.
	 */
	public static final String LOADER_YML = "yml";

	/**
	 * 连接池：druid（默认）或 hikari
	 */
	private String pool = POOL_DRUID;
	/**
	 * 数据源的来源：xml（默认）或 yml
	 */
	private String loader = "xml";
	/**
	 * 是否用 node 覆盖读入的数据源，第i个节点覆盖第i个数据源
	 */
	private boolean enabled;
	/**
	 * When enabled is true, each node overrides the definition at the same index. Per
	 * DataSourceXmlUtilTest, null or empty fields keep the definition's value. Pool sizes are
	 * stored as maxActive, minIdle and initialSize for Druid, or as maximumPoolSize and
	 * minimumIdle for Hikari.
	 */
	private List<Node> node;

	public void setPool(String pool) {
		this.pool = pool;
	}

	/**
	 * equalsIgnoreCase on a null pool returns false, so a null pool enables neither pool.
	 */
	public boolean isDruidEnabled() {
		return POOL_DRUID.equalsIgnoreCase(pool);
	}

	public boolean isHikariEnabled() {
		return POOL_HIKARI.equalsIgnoreCase(pool);
	}

	public String getLoader() {
		return loader;
	}

	public void setLoader(String loader) {
		this.loader = loader;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public List<Node> getNode() {
		return node;
	}

	public void setNode(List<Node> node) {
		this.node = node;
	}

	/**
	 * One positional override; the pool sizes are strings, like the variable values read back from
	 * XML.
	 */
	public static class Node {

		private String dbType;
		private String driver;
		private String driverUrl;
		private String user;
		private String password;
		private String maxActive;
		private String minIdle;
		private String initialSize;

		public String getDbType() {
			return dbType;
		}

		public void setDbType(String dbType) {
			this.dbType = dbType;
		}

		public String getDriver() {
			return driver;
		}

		public void setDriver(String driver) {
			this.driver = driver;
		}

		public String getDriverUrl() {
			return driverUrl;
		}

		public void setDriverUrl(String driverUrl) {
			this.driverUrl = driverUrl;
		}

		public String getUser() {
			return user;
		}

		public void setUser(String user) {
			this.user = user;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getMaxActive() {
			return maxActive;
		}

		public void setMaxActive(String maxActive) {
			this.maxActive = maxActive;
		}

		public String getMinIdle() {
			return minIdle;
		}

		public void setMinIdle(String minIdle) {
			this.minIdle = minIdle;
		}

		public String getInitialSize() {
			return initialSize;
		}

		public void setInitialSize(String initialSize) {
			this.initialSize = initialSize;
		}
	}
}
