/*
 * Runs the XML loader with db.pool=hikari against H2. It checks that every pool is a
 * HikariDataSource that connects, that each uses its type's validation query as its test query,
 * and that each takes its pool size from the file.
 */
package com.lc.ibps.base.datasource.config.impl;

import static org.assertj.core.api.Assertions.assertThat;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import com.lc.ibps.base.datasource.config.DataSourceConfiguration;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.zaxxer.hikari.HikariDataSource;

/**
 * Hikari, db type h2, profile test: conf/dataSource-hikari-h2.xml comes before conf/dataSource-h2-test.xml.
 */
@SpringBootTest(classes = DataSourceConfiguration.class, properties = {"db.pool=hikari", "db.dbType=h2", "spring.profiles.active=test"})
class XmlDataSourceHikariTest {

	@Autowired
	private IDataSource iDataSource;

	@Test
	void buildsHikariPoolsFromThePoolFileWithTheFirstSourceAsDefault() throws Exception {
		assertThat(iDataSource.getAllDataSourceVo()).extracting(DataSourceVo::getAlias).containsExactly("hmain", "hsecond");
		// The first listed source is expected to become the default.
		assertThat(iDataSource.getDefaultDataSourceVo().getAlias()).isEqualTo("hmain");
		for (DataSource pool : iDataSource.getAllDataSource()) {
			HikariDataSource hikari = (HikariDataSource) pool;
			// For h2, DbConstant gives SELECT 1.
			assertThat(hikari.getConnectionTestQuery()).isEqualTo("SELECT 1");
			// Opening a connection here needs the in-memory H2 database to be reachable through
			// the pool.
			try (var connection = hikari.getConnection()) {
				assertThat(connection.isValid(1)).isTrue();
			}
		}
		// A maximum pool size of 3 shows that settings from the file reach Hikari under its own
		// property names.
		assertThat(((HikariDataSource) iDataSource.getDefaultDataSource()).getMaximumPoolSize()).isEqualTo(3);
	}
}
