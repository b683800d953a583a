/*
 * Tests the XML conversion of definitions without a Spring context. It covers a full round trip,
 * hand-written XML with node overrides for Druid and then Hikari, and removing connection details
 * from a copy.
 */
package com.lc.ibps.base.datasource.config.util;

import static org.assertj.core.api.Assertions.assertThat;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

class DataSourceXmlUtilTest {

	/**
	 * Sets every field so the round trip can be compared field by field; auth is the inverse of
	 * isDefault, so both flag values are covered.
	 */
	private static DataSourceVo vo(String alias, boolean isDefault) {
		DataSourceVo vo = new DataSourceVo();
		vo.setAlias(alias);
		vo.setName(alias + " name");
		vo.setDbType("mysql");
		vo.setDriver("org.mariadb.jdbc.Driver");
		vo.setDriverUrl("jdbc:mariadb://localhost/" + alias);
		vo.setUser("u_" + alias);
		vo.setPassword("p_" + alias);
		vo.setIsDefault(isDefault);
		vo.setStatus("actived");
		vo.setAuth(!isDefault);
		vo.setParams("useSSL=false");
		// Uses string values, because variables read back from XML are strings and must compare
		// equal.
		vo.addVariable("maxActive", "20");
		vo.addVariable("validationQuery", "SELECT 1");
		return vo;
	}

	private static DataSourceConfig.Node node(String driverUrl, String user, String maxActive) {
		DataSourceConfig.Node node = new DataSourceConfig.Node();
		node.setDriverUrl(driverUrl);
		node.setUser(user);
		node.setMaxActive(maxActive);
		return node;
	}

	@Test
	void roundTripKeepsEveryFieldAndVariableWhileNodesAreDisabled() {
		List<DataSourceVo> vos = new ArrayList<>(List.of(vo("main", true), vo("second", false)));
		DataSourceConfig config = new DataSourceConfig();
		// Nodes are set but enabled stays false, so they must change nothing.
		config.setNode(List.of(node("jdbc:h2:mem:x", "x", "1")));

		String xml = DataSourceXmlUtil.toXml(vos);
		// The output starts with an XML declaration and writes each variable as its own element.
		assertThat(xml).startsWith("<?xml").contains("<maxActive>20</maxActive>");
		// The recursive comparator checks every field of each element in order, including the
		// variables maps.
		assertThat(DataSourceXmlUtil.toVos(xml, config)).usingRecursiveFieldByFieldElementComparator().isEqualTo(vos);
	}

	@Test
	void readsAHandWrittenFileAndAppliesEnabledNodesInOrder() {
		String xml = "<dataSources><dataSource><alias>a</alias><driverUrl>jdbc:a</driverUrl><user>ua</user>"
				+ "<isDefault>true</isDefault><status>actived</status></dataSource>"
				+ "<dataSource><alias>b</alias><driverUrl>jdbc:b</driverUrl><user>ub</user>"
				+ "<variables><maxActive>7</maxActive></variables></dataSource></dataSources>";
		DataSourceConfig config = new DataSourceConfig();
		config.setEnabled(true);
		// An empty user in the first node and null fields in the second keep the file's values;
		// the first node applies to index 0 and the second to index 1.
		DataSourceConfig.Node first = node("jdbc:node", "", "30");
		first.setMinIdle("2");
		first.setInitialSize("3");
		config.setNode(List.of(first, node(null, "nodeUser", null)));

		List<DataSourceVo> vos = DataSourceXmlUtil.toVos(xml, config);
		// The isDefault flag read from the file survives the overrides.
		assertThat(vos.get(0).isDefault()).isTrue();
		assertThat(vos.get(0).getDriverUrl()).isEqualTo("jdbc:node");
		assertThat(vos.get(0).getUser()).isEqualTo("ua");
		assertThat(vos.get(0).getVariables()).containsEntry("maxActive", "30").containsEntry("minIdle", "2").containsEntry("initialSize", "3");
		assertThat(vos.get(1).getDriverUrl()).isEqualTo("jdbc:b");
		assertThat(vos.get(1).getUser()).isEqualTo("nodeUser");
		// Only the file's maxActive of 7 remains, because the second node sets no pool size.
		assertThat(vos.get(1).getVariables()).containsOnlyKeys("maxActive").containsEntry("maxActive", "7");

		config.setPool("hikari");
		// With hikari, the node's sizes appear only as maximumPoolSize and minimumIdle, and
		// initialSize has no entry.
		assertThat(DataSourceXmlUtil.toVos(xml, config).get(0).getVariables()).containsOnlyKeys("maximumPoolSize", "minimumIdle");
	}

	@Test
	void removeSensitiveAttibutesReturnsACleanCopy() {
		List<DataSourceVo> vos = List.of(vo("main", true));
		DataSourceVo copy = DataSourceXmlUtil.removeSensitiveAttibutes(vos).get(0);
		assertThat(copy.getAlias()).isEqualTo("main");
		// The copy drops the URL, params, user and password but keeps the alias.
		assertThat(copy.getDriverUrl()).isNull();
		assertThat(copy.getParams()).isNull();
		assertThat(copy.getUser()).isNull();
		assertThat(copy.getPassword()).isNull();
		// The original list's objects keep their values.
		assertThat(vos.get(0).getPassword()).isEqualTo("p_main");
		assertThat(vos.get(0).getDriverUrl()).isNotNull();
		// A null list gives an empty list.
		assertThat(DataSourceXmlUtil.removeSensitiveAttibutes(null)).isEmpty();
	}
}
