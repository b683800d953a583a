/*
 * Starts a Spring Boot application with the extra "example" profile and, once started, prints
 * every configured data source as XML, then selects each source by alias on the shared IDataSource
 * so the injected JdbcTemplate reports that database's version. Finally it prints the aliases
 * returned by a NAME-filtered lookup.
 */
package com.lc.ibps.example;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.datasource.config.DataSourceConfiguration;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.config.util.DataSourceXmlUtil;

/**
 * Example: the sources of conf/dataSource.xml (MariaDB and PostgreSQL on localhost), each queried
 * through the application's DataSource after switching to its alias. Settings: application-example.yml.
 */
@SpringBootApplication
@Import(DataSourceConfiguration.class)
public class DataSourceExample implements CommandLineRunner {

	@Autowired
	private IDataSource iDataSource;
	@Autowired
	private JdbcTemplate jdbcTemplate;

	public static void main(String[] args) {
		SpringApplication application = new SpringApplication(DataSourceExample.class);
		// Additional profiles are added to any profiles already active rather than replacing them.
		application.setAdditionalProfiles("example");
		application.run(args);
	}

	@Override
	public void run(String... args) {
		// Sensitive attributes are removed from the list before it is turned into XML and printed.
		System.out.println(DataSourceXmlUtil.toXml(DataSourceXmlUtil.removeSensitiveAttibutes(iDataSource.getAllDataSourceVo())));
		for (DataSourceVo vo : iDataSource.getAllDataSourceVo()) {
			// The source selected here is the one the following query reaches, so selecting must
			// come before each query.
			iDataSource.setDataSource(vo.getAlias());
			String version = jdbcTemplate.queryForObject("SELECT VERSION()", String.class);
			System.out.println(vo.getAlias() + " (" + iDataSource.getDbType(vo.getAlias()) + "): " + version);
		}
		QueryFilter filter = new QueryFilter();
		// The NAME value carries % on both ends; if no source matches, the loop prints nothing.
		filter.getParams().put("NAME", "%PostgreSQL%");
		for (DataSourceVo vo : iDataSource.findDataSources(filter)) {
			System.out.println("NAME %PostgreSQL%: " + vo.getAlias());
		}
	}
}
