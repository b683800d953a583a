/*
 * Registers pools into a DynamicDataSource by alias and names the alias that stands for the
 * default source.
 */
package com.lc.ibps.base.datasource.dynamic;

import java.util.Map;

import javax.sql.DataSource;

/**
 * 动态数据源的注册
 */
public class DataSourceUtil {

	/**
	 * 代表默认数据源的别名
	 */
	public static final String DEFAULT_DATASOURCE = "dataSource_Default";

	private DataSourceUtil() {
	}

	public static String getDefaultDsAlias() {
		return DEFAULT_DATASOURCE;
	}

	/**
	 * 把连接池注册到动态数据源，立即可以路由；replace为false时不替换已有的别名
	 */
	public static void addDataSource(String alias, DataSource dataSource, DynamicDataSource dynamicDataSource, boolean replace) {
		Map<Object, Object> targetDataSources = dynamicDataSource.getTargetDataSources();
		if (!replace && targetDataSources.containsKey(alias)) {
			return;
		}
		targetDataSources.put(alias, dataSource);
		// initialize resolves the target map again so the new alias becomes routable; without it,
		// the routing source keeps the targets it resolved earlier.
		dynamicDataSource.initialize();
	}
}
