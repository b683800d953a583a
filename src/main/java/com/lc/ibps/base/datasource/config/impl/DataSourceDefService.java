/*
 * Creates a Druid pool, or a Hikari pool when db.pool is hikari, for one definition. The
 * definition's variables are applied first as pool settings, and the identity fields are set
 * afterwards. So the pool's name, driver, URL, user and password always come from the definition's
 * own fields, even when variables hold the same keys.
 */
package com.lc.ibps.base.datasource.config.impl;

import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Autowired;

import com.alibaba.druid.pool.DruidDataSource;
import com.alibaba.druid.pool.DruidDataSourceFactory;
import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

/**
 * 创建连接池：默认Druid，db.pool=hikari 时为Hikari；数据源的 variables 作为连接池参数
 */
public class DataSourceDefService implements IDataSourceDefService {

	private DataSourceConfig dataSourceConfig;

	@Autowired
	public void setDataSourceConfig(DataSourceConfig dataSourceConfig) {
		this.dataSourceConfig = dataSourceConfig;
	}

	@Override
	public DataSource createDataSource(DataSourceVo dataSourceVo) {
		// dataSourceConfig comes from the @Autowired setter and must be set before the first call.
		if (dataSourceConfig.isHikariEnabled()) {
			Properties properties = new Properties();
			// Every variable is copied, and HikariConfig treats each key as a Hikari property
			// name, such as maximumPoolSize.
			properties.putAll(dataSourceVo.getVariables());
			HikariConfig config = new HikariConfig(properties);
			config.setPoolName(dataSourceVo.getAlias());
			config.setDriverClassName(dataSourceVo.getDriver());
			config.setJdbcUrl(dataSourceVo.getDriverUrl());
			config.setUsername(dataSourceVo.getUser());
			config.setPassword(dataSourceVo.getPassword());
			return new HikariDataSource(config);
		}
		DruidDataSource dataSource = new DruidDataSource();
		try {
			// Druid's factory reads the keys it knows, such as maxActive and validationQuery, from
			// the map; its checked SQLException is rethrown unchecked with the alias attached.
			DruidDataSourceFactory.config(dataSource, dataSourceVo.getVariables());
		} catch (SQLException e) {
			throw new IllegalStateException("Cannot configure datasource " + dataSourceVo.getAlias(), e);
		}
		dataSource.setName(dataSourceVo.getAlias());
		dataSource.setDriverClassName(dataSourceVo.getDriver());
		dataSource.setUrl(dataSourceVo.getDriverUrl());
		dataSource.setUsername(dataSourceVo.getUser());
		dataSource.setPassword(dataSourceVo.getPassword());
		return dataSource;
	}
}
