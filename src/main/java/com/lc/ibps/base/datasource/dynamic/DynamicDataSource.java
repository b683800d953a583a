/*
 * Routes each connection request to the pool registered under the current thread's alias. The
 * target map is shared live with DataSourceUtil, which adds pools to it and re-initializes.
 */
package com.lc.ibps.base.datasource.dynamic;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 动态数据源：按当前线程的别名路由到已注册的连接池，没有别名时用默认数据源
 */
public class DynamicDataSource extends AbstractRoutingDataSource {

	private final Map<Object, Object> targetDataSources = new ConcurrentHashMap<Object, Object>();

	public DynamicDataSource() {
		// The parent gets this same concurrent map, so later puts through getTargetDataSources
		// take effect after initialize.
		setTargetDataSources(targetDataSources);
	}

	Map<Object, Object> getTargetDataSources() {
		return targetDataSources;
	}

	@Override
	protected Object determineCurrentLookupKey() {
		return DbContextHolder.getDataSource();
	}
}
