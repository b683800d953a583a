/*
 * Builds one connection pool from a data source definition; DataSourceDefService chooses between
 * Druid and Hikari.
 */
package com.lc.ibps.base.datasource.config;

import javax.sql.DataSource;

import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

/**
 * 根据数据源定义创建连接池
 */
public interface IDataSourceDefService {

	DataSource createDataSource(DataSourceVo dataSourceVo);
}
