/*
 * Contract of a data source loader. It looks up definitions by alias or database type, exposes the
 * pools as a list, a map by alias or the default, rebuilds them with reload, and routes the
 * current thread to an alias with setDataSource. getDefaultDataSource(DynamicDataSource) is the
 * loading step that DataSourceConfiguration calls once.
 */
package com.lc.ibps.base.datasource.config;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;

/**
 * 数据源加载器：读取数据源定义，创建连接池，并按别名切换当前线程的数据源
 */
public interface IDataSource {

	DataSourceVo getDefaultDataSourceVo();

	DataSourceVo getDataSourceVo(String alias);

	List<DataSourceVo> getAllDataSourceVo();

	List<DataSource> getAllDataSource();

	Map<String, DataSource> getAllDataSourceMap();

	DataSource getDefaultDataSource();

	/**
	 * 加载数据源，并把每个连接池注册到dataSource中
	 */
	DataSource getDefaultDataSource(DynamicDataSource dataSource);

	List<DataSourceVo> findDataSourceVos(String dbType);

	void reload();

	String getDbType(String alias);

	void setDataSource(String alias);

	List<DataSourceVo> findDataSources(QueryFilter queryFilter);
}
