/*
 * Starts only DataSourceConfiguration with no overriding properties, so the XML loader and Druid
 * pools are used. It checks the aliases loaded and the database types reported for each alias and
 * for the default.
 */
package com.lc.ibps.base.datasource.config.impl;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.lc.ibps.base.datasource.config.DataSourceConfiguration;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;

/**
 * Druid, db type mysql, profile dev: no more specific file exists, so conf/dataSource.xml loads. Druid
 * connects lazily, so no server is needed.
 */
@SpringBootTest(classes = DataSourceConfiguration.class)
class XmlDataSourceDefaultFileTest {

	@Autowired
	private IDataSource iDataSource;

	@Test
	void loadsTheDefaultFileWithTheDefaultPool() {
		// containsExactly fixes the order of the aliases as well as the set.
		assertThat(iDataSource.getAllDataSourceVo()).extracting(DataSourceVo::getAlias).containsExactly("mariadb", "postgres");
		assertThat(iDataSource.getAllDataSourceMap()).containsOnlyKeys("mariadb", "postgres");
	}

	@Test
	void dbTypeOfTheMariaDbAndPostgreSqlDrivers() {
		assertThat(iDataSource.getDbType("mariadb")).isEqualTo("mysql");
		assertThat(iDataSource.getDbType("postgres")).isEqualTo("postgresql");
		// The default alias resolves to the type of the default source, mysql here.
		assertThat(iDataSource.getDbType(DataSourceUtil.getDefaultDsAlias())).isEqualTo("mysql");
		// findDataSourceVos matches on each definition's dbType field.
		assertThat(iDataSource.findDataSourceVos("postgresql")).extracting(DataSourceVo::getAlias).containsExactly("postgres");
	}
}
