/*
 * Binds the list under db.datasources to DataSourceVo objects. It shares the db prefix with
 * DataSourceConfig and starts as an empty list, so a missing key gives no sources rather than
 * null.
 */
package com.lc.ibps.base.datasource.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;

import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

/**
 * 应用yml中的数据源，db.datasources
 */
@ConfigurationProperties(prefix = "db")
public class DataSourceInfoConfig {

	private List<DataSourceVo> datasources = new ArrayList<DataSourceVo>();

	public List<DataSourceVo> getDatasources() {
		return datasources;
	}

	public void setDatasources(List<DataSourceVo> datasources) {
		this.datasources = datasources;
	}
}
