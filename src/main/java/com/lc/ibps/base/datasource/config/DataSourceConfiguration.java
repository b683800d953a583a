/*
 * Wires the data source beans: AppUtil, the pool factory, one IDataSource loader chosen by
 * db.loader, and the primary DataSource. That DataSource is a DynamicDataSource whose default
 * target is whatever the loader returns. Creating the dataSource bean makes the loader read its
 * definitions and build the pools.
 */
package com.lc.ibps.base.datasource.config;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.config.impl.DataSourceDefService;
import com.lc.ibps.base.datasource.config.impl.XmlDataSource;
import com.lc.ibps.base.datasource.config.impl.YmlDataSource;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;

/**
 * 数据源的启动配置：db.loader 选择XML（默认）或yml加载器，应用的DataSource为动态数据源
 */
@Configuration
@EnableConfigurationProperties({DataSourceConfig.class, DataSourceInfoConfig.class})
public class DataSourceConfiguration {

	@Bean
	public AppUtil appUtil() {
		return new AppUtil();
	}

	@Bean
	public IDataSourceDefService dataSourceDefService() {
		return new DataSourceDefService();
	}

	@Bean
	public IDataSource iDataSource(DataSourceConfig dataSourceConfig) {
		// Only "yml", in any case, selects YmlDataSource; "xml", a null loader or any other value
		// gets XmlDataSource.
		if (DataSourceConfig.LOADER_YML.equalsIgnoreCase(dataSourceConfig.getLoader())) {
			return new YmlDataSource();
		}
		return new XmlDataSource();
	}

	/**
	 * appUtil 须先持有ApplicationContext，加载时每个连接池都注册到动态数据源
	 */
	@Bean
	@Primary
	public DynamicDataSource dataSource(AppUtil appUtil, IDataSource iDataSource) {
		// The routing source must exist before the loader runs, because the loader registers every
		// pool into it by alias while it works out the default.
		DynamicDataSource dynamicDataSource = new DynamicDataSource();
		dynamicDataSource.setDefaultTargetDataSource(iDataSource.getDefaultDataSource(dynamicDataSource));
		return dynamicDataSource;
	}
}
