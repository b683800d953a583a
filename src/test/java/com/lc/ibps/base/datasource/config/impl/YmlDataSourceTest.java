/*
 * Uses the yml profile, which selects YmlDataSource. It checks the yml sources and default, their
 * pool settings, per-thread routing, and that passwords are decrypted before any pool uses them.
 */
package com.lc.ibps.base.datasource.config.impl;

import static org.assertj.core.api.Assertions.assertThat;

import java.sql.DriverManager;

import javax.sql.DataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;

import com.lc.ibps.base.datasource.config.DataSourceConfiguration;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

/**
 * The sources of application-yml.yml, with encrypted passwords.
 */
@SpringBootTest(classes = DataSourceConfiguration.class, properties = "spring.profiles.active=yml")
class YmlDataSourceTest {

	@Autowired
	private IDataSource iDataSource;
	@Autowired
	private DataSource dataSource;

	@Test
	void loadsTheSourcesOfTheYml() {
		assertThat(iDataSource).isInstanceOf(YmlDataSource.class);
		assertThat(iDataSource.getAllDataSourceVo()).extracting(DataSourceVo::getAlias).containsExactly("ymain", "ysecond");
		assertThat(iDataSource.getDefaultDataSourceVo().getAlias()).isEqualTo("ymain");
		// maxActive reads back as the string "4", because the values pass through an XML round
		// trip.
		assertThat(iDataSource.getDataSourceVo("ymain").getVariables()).containsEntry("maxActive", "4")
				.containsEntry("validationQuery", "SELECT 1");
		iDataSource.setDataSource("ysecond");
		// The query goes through the routing DataSource, so YSECOND shows the switch to ysecond
		// took effect.
		assertThat(new JdbcTemplate(dataSource).queryForObject("SELECT DATABASE()", String.class)).isEqualTo("YSECOND");
	}

	@Test
	void decryptsThePasswordsAndThePoolsConnectWithThem() throws Exception {
		// The stored definition holds the decrypted password, not the ciphertext.
		assertThat(iDataSource.getDataSourceVo("ymain").getPassword()).isEqualTo("secret");
		// The database is created with the plain password before the lazy pool first connects.
		try (var created = DriverManager.getConnection("jdbc:h2:mem:ymain;DB_CLOSE_DELAY=-1", "sa", "secret");
				var pooled = iDataSource.getAllDataSourceMap().get("ymain").getConnection()) {
			// A valid pooled connection shows the pool received the decrypted password;
			// DB_CLOSE_DELAY=-1 keeps the in-memory database alive across connections.
			assertThat(pooled.isValid(1)).isTrue();
		}
	}
}
