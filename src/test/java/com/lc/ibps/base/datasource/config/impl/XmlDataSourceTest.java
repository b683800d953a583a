/*
 * Exercises the XML loader with Druid and in-memory H2. It covers the sources and default loaded,
 * connections for each pool, per-thread routing through the DynamicDataSource, derived and
 * declared types, filter search, validation queries and reload. database() runs SELECT DATABASE()
 * through the injected routing DataSource, so its result names the pool the current thread is
 * routed to.
 */
package com.lc.ibps.base.datasource.config.impl;

import static org.assertj.core.api.Assertions.assertThat;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import com.alibaba.druid.pool.DruidDataSource;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.datasource.config.DataSourceConfiguration;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;

/**
 * Druid, db type h2, profile test: conf/dataSource-h2-test.xml is the most specific file.
 */
@SpringBootTest(classes = DataSourceConfiguration.class, properties = {"db.dbType=h2", "spring.profiles.active=test"})
class XmlDataSourceTest {

	@Autowired
	private IDataSource iDataSource;
	@Autowired
	private DataSource dataSource;

	@AfterEach
	void clearThread() {
		// Thread-local routing would otherwise carry over to the next test on the same thread.
		DbContextHolder.setDataSource(null, null);
	}

	private String database() {
		return new JdbcTemplate(dataSource).queryForObject("SELECT DATABASE()", String.class);
	}

	@Test
	void loadsTheSourcesOfTheMostSpecificFileWithTheFlaggedDefault() {
		assertThat(iDataSource.getAllDataSourceVo()).extracting(DataSourceVo::getAlias).containsExactly("first", "main", "other");
		assertThat(iDataSource.getDataSourceVo("first").getDriverUrl()).startsWith("jdbc:h2:mem:first");
		assertThat(iDataSource.getDefaultDataSourceVo().getAlias()).isEqualTo("main");
		// An empty alias returns the default definition itself, not a copy.
		assertThat(iDataSource.getDataSourceVo("")).isSameAs(iDataSource.getDefaultDataSourceVo());
	}

	@Test
	void buildsADruidPoolForEachSourceAndRoutesToTheDefault() throws Exception {
		Map<String, DataSource> pools = iDataSource.getAllDataSourceMap();
		assertThat(pools).containsOnlyKeys("first", "main", "other");
		for (DataSource pool : iDataSource.getAllDataSource()) {
			assertThat(pool).isInstanceOf(DruidDataSource.class);
			try (var connection = pool.getConnection()) {
				assertThat(connection.isValid(1)).isTrue();
			}
		}
		// A maxActive of 5 comes from the first source's variables.
		assertThat(((DruidDataSource) pools.get("first")).getMaxActive()).isEqualTo(5);
		// The default pool is the same instance that is registered under main, not a second pool.
		assertThat(iDataSource.getDefaultDataSource()).isSameAs(pools.get("main"));
		assertThat(dataSource).isInstanceOf(DynamicDataSource.class);
		// With no alias on the thread, routing falls back to the default, main.
		assertThat(database()).isEqualTo("MAIN");
	}

	@Test
	void switchesTheThreadByAliasAndTheDefaultAliasLeavesIt() {
		iDataSource.setDataSource("first");
		assertThat(database()).isEqualTo("FIRST");
		// Setting the default alias leaves the thread's routing unchanged, so the next query still
		// reaches first.
		iDataSource.setDataSource(DataSourceUtil.getDefaultDsAlias());
		assertThat(database()).isEqualTo("FIRST");
		iDataSource.setDataSource("other");
		assertThat(database()).isEqualTo("OTHER");
	}

	@Test
	void dbTypeComesFromTheDriverAndFindByTypeFromTheDefinition() {
		assertThat(iDataSource.getDbType("first")).isEqualTo("h2");
		assertThat(iDataSource.getDbType(DataSourceUtil.getDefaultDsAlias())).isEqualTo("h2");
		assertThat(iDataSource.getDbType("missing")).isNull();
		// findDataSourceVos compares the declared dbType, so first is found as mysql even though
		// its driver gives h2.
		assertThat(iDataSource.findDataSourceVos("mysql")).extracting(DataSourceVo::getAlias).containsExactly("first");
	}

	@Test
	void findDataSourcesAppendsTheMatchesOfEachFilter() {
		QueryFilter filter = new QueryFilter();
		// An empty filter returns all three sources.
		assertThat(iDataSource.findDataSources(filter)).hasSize(3);
		filter.getParams().put("NAME", "%H2%");
		filter.getParams().put("ALIAS", "%ther%");
		filter.getParams().put("STATUS", " inactived ");
		// The matches of each parameter are appended without removing duplicates, so other appears
		// twice in the result.
		assertThat(iDataSource.findDataSources(filter)).extracting(DataSourceVo::getAlias)
				.containsExactly("first", "main", "other", "other");
	}

	@Test
	void validationQueryIsTheTypesOrElseTheGivenOne() {
		// The definition's variables already hold the type's validation query.
		assertThat(iDataSource.getDataSourceVo("main").getVariables()).containsEntry("validationQuery", "SELECT 1");
		assertThat(((DruidDataSource) iDataSource.getAllDataSourceMap().get("first")).getValidationQuery()).isEqualTo("SELECT 1");
		// other keeps its given query, VALUES 1, rather than a type default.
		assertThat(((DruidDataSource) iDataSource.getAllDataSourceMap().get("other")).getValidationQuery()).isEqualTo("VALUES 1");
	}

	@Test
	void reloadReadsTheFileAgain() throws Exception {
		// Edits the test resource on disk, so reload must read the file again rather than reuse
		// what it read before.
		Path file = Path.of(getClass().getResource("/conf/dataSource-h2-test.xml").toURI());
		String xml = Files.readString(file, StandardCharsets.UTF_8);
		try {
			Files.writeString(file, xml.replace("Main H2", "Main reloaded"), StandardCharsets.UTF_8);
			iDataSource.reload();
			assertThat(iDataSource.getDefaultDataSourceVo().getName()).isEqualTo("Main reloaded");
			iDataSource.setDataSource("main");
			// Routing to main still works after the pools are rebuilt.
			assertThat(database()).isEqualTo("MAIN");
		} finally {
			// The finally block restores the file and reloads, so later tests see the original
			// names.
			Files.writeString(file, xml, StandardCharsets.UTF_8);
			iDataSource.reload();
		}
		List<DataSourceVo> vos = iDataSource.getAllDataSourceVo();
		// After the restore, the original name is back in the loaded definitions.
		assertThat(vos).extracting(DataSourceVo::getName).contains("Main H2");
	}
}
