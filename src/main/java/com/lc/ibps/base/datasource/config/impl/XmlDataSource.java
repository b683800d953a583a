/*
 * Loads data source definitions from a classpath XML file and keeps them in two static maps shared
 * by every instance: definitions and built pools, both keyed by alias. The file is chosen by pool
 * type, database type and active profile, parsed into value objects, adjusted and decrypted, then
 * turned into live data sources and registered with the dynamic routing source. Loading runs
 * lazily on the first lookup that finds the definition map empty, or on reload. The default alias
 * is taken from the single entry flagged as default, or else from the first entry.
 */
package com.lc.ibps.base.datasource.config.impl;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DurationUtil;
import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.config.util.DataSourceXmlUtil;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.datasource.dynamic.DataSourceUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;
import com.lc.ibps.base.datasource.util.DbUtil;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

/**
 *<pre>
 * 描述：解析数据源，从xml配置文件中获得数据源信息
 *</pre>
 */
public class XmlDataSource implements IDataSource {

	private static final Logger logger = LoggerFactory.getLogger(XmlDataSource.class);
	private static final String DEFAULT_XML_PATH = "conf/dataSource.xml";
	private static final String XML_PATH = "conf/dataSource-%s.xml";
	private static final String XML_TYPE_PATH = "conf/dataSource-%s-%s.xml";
	private static final String XML_CP_TYPE_PATH = "conf/dataSource-%s-%s-%s.xml";

	/**
	 * Shared by all instances and filled only by initMap; insertion order follows the XML, which
	 * is also the order of getAllDataSourceVo.
	 */
	private static final Map<String, DataSourceVo> DATA_SOURCE_VOS_MAP = new LinkedHashMap<String, DataSourceVo>();
	/**
	 * Not cleared on reload; each load overwrites entries with the same alias, so aliases dropped
	 * from the XML keep their old pool.
	 */
	private static final Map<String, DataSource> DATA_SOURCE_MAP = new LinkedHashMap<String, DataSource>();
	private DataSourceConfig dataSourceConfig;

	private String defaultAlias;

	@Autowired
	public void setDataSourceConfig(DataSourceConfig dataSourceConfig) {
		this.dataSourceConfig = dataSourceConfig;
	}

	@Override
	public DataSourceVo getDefaultDataSourceVo() {
		// A blank defaultAlias makes getDataSourceVo fall back to defaultAlias again, so before
		// any load this returns null.
		return getDataSourceVo(defaultAlias);
	}

	@Override
	public DataSourceVo getDataSourceVo(String alias) {
		// Load failures are only logged, so the lookup can still return null.
		if (BeanUtils.isEmpty(DATA_SOURCE_VOS_MAP)) {
			try {
				initMap();
			} catch(Exception e){
				logger.error(e.getMessage(), e);
			}
		}
		if (StringUtil.isBlank(alias)) {
			alias = defaultAlias;
		}
		return DATA_SOURCE_VOS_MAP.get(alias);
	}

	@Override
	public List<DataSourceVo> getAllDataSourceVo() {
		// Does not trigger loading, so the list is empty until a lookup or reload has filled the
		// map.
		return new ArrayList<DataSourceVo>(DATA_SOURCE_VOS_MAP.values());
	}

	@Override
	public List<DataSource> getAllDataSource() {
		return new ArrayList<DataSource>(DATA_SOURCE_MAP.values());
	}

	@Override
	public Map<String, DataSource> getAllDataSourceMap() {
		// Returns the live static map, so changes by callers reach every instance.
		return DATA_SOURCE_MAP;
	}

	@Override
	public DataSource getDefaultDataSource() {
		if (BeanUtils.isEmpty(DATA_SOURCE_VOS_MAP)) {
			try {
				initMap();
			} catch(Exception e){
				logger.error(e.getMessage(), e);
			}
		}

		// Reads the pool map, filled by reloadDynamicDS at the end of initMap.
		return DATA_SOURCE_MAP.get(defaultAlias);
	}

	private DynamicDataSource dataSource;

	@Override
	public DataSource getDefaultDataSource(DynamicDataSource dataSource) {
		// Stored so that reloadDynamicDS can register every built pool with this routing source.
		this.dataSource=dataSource;
		return getDefaultDataSource();
	}

	@Override
	public List<DataSourceVo> findDataSourceVos(String dbType) {
		List<DataSourceVo> dataSourceVosByDbType = new ArrayList<DataSourceVo>();

		List<DataSourceVo> all = getAllDataSourceVo();
		for (DataSourceVo dvo : all) {
			// Exact, case-sensitive match, and dbType must not be null.
			if (dbType.equals(dvo.getDbType()))
				dataSourceVosByDbType.add(dvo);
		}

		return dataSourceVosByDbType;
	}

	@Override
	public void reload() {
		// Cleared first because setDefaultAlias(DataSourceVo) exits the process when an alias is
		// already set, which would happen on every reload otherwise.
		defaultAlias = "";
		DATA_SOURCE_VOS_MAP.clear();
		try {
			this.initMap();
		} catch(Exception e){
			logger.error(e.getMessage(), e);
		}
	}

	/**
	 * 加载动态数据源
	 * @throws NoSuchFieldException
	 * @throws IllegalAccessException
	 */
	private void reloadDynamicDS() throws IllegalAccessException, NoSuchFieldException {
		if (BeanUtils.isEmpty(DATA_SOURCE_VOS_MAP)) {
			return;
		}

		Set<String> keySet = DATA_SOURCE_VOS_MAP.keySet();
		IDataSourceDefService dataSourceDefService=AppUtil.getBean(IDataSourceDefService.class);
		for (String key : keySet) {
			// Keys are aliases, so the routing key and the pool-map key are the same string.
			DataSourceVo dataSourceVo = DATA_SOURCE_VOS_MAP.get(key);
			DataSource createDataSource = dataSourceDefService.createDataSource(dataSourceVo);
			DATA_SOURCE_MAP.put(dataSourceVo.getAlias(), createDataSource);
			DataSourceUtil.addDataSource(key,createDataSource,dataSource,true);
		}
	}

	private void initMap() throws IllegalAccessException, NoSuchFieldException {
		LocalDateTime now = LocalDateTime.now();
		if (logger.isDebugEnabled()) {
			logger.debug("DataSource initialize by xml...");
		}
		DATA_SOURCE_VOS_MAP.clear();

		String xml = loadXml();
		List<DataSourceVo> dataSourceVos = DataSourceXmlUtil.toVos(xml, dataSourceConfig);
		for (Object vo : dataSourceVos) {
			DataSourceVo dataSourceVo = new DataSourceVo();
			// Copies each parsed object into a fresh DataSourceVo before the changes below are
			// made.
			BeanUtils.copyProperties(dataSourceVo, vo);
			if(logger.isInfoEnabled()) {
				// Runs only when info logging is on, and a non-numeric value makes Integer.valueOf
				// throw. With maxActive=20 and no maximumPoolSize, the log shows max(20, 0) = 20.
				int maximumPoolSize = Integer.valueOf(dataSourceVo.getVariables().getOrDefault("maximumPoolSize", "0").toString());
				int maxActive = Integer.valueOf(dataSourceVo.getVariables().getOrDefault("maxActive", "0").toString());
				logger.info("Loading datasource of {}, maxActive={}", dataSourceVo.getDriverUrl(), Math.max(maxActive, maximumPoolSize));
			}
			//wrapper variables
			if(dataSourceConfig.isDruidEnabled()){
				// The configured or default query is passed with the db type through
				// DbConstant.getValidationQuerySQL and written back under the pool's own key.
				String validationQuery = (String) dataSourceVo.getVariables().getOrDefault("validationQuery", "SELECT 'x'");
				validationQuery = DbConstant.getValidationQuerySQL(dataSourceVo.getDbType(), validationQuery);
				dataSourceVo.getVariables().put("validationQuery", validationQuery);
			} else if(dataSourceConfig.isHikariEnabled()){
				String validationQuery = (String) dataSourceVo.getVariables().getOrDefault("connectionTestQuery", "connectionTestQuery");
				validationQuery = DbConstant.getValidationQuerySQL(dataSourceVo.getDbType(), validationQuery);
				dataSourceVo.getVariables().put("connectionTestQuery", validationQuery);
			}

			// A second entry flagged as default ends the process in setDefaultAlias.
			if (dataSourceVo.getIsDefault()) {
				setDefaultAlias(dataSourceVo);
			}

			// 密码解密
			String password = dataSourceVo.getPassword();
			if (isEncrypt()) {
				password = EncryptUtil.decrypt(password);
			}

			// 设置真实的值
			dataSourceVo.setPassword(password);
			// Duplicate aliases keep only the last entry read.
			DATA_SOURCE_VOS_MAP.put(dataSourceVo.getAlias(), dataSourceVo);
		}

		if (StringUtil.isBlank(defaultAlias)) {
			// With no flagged entry the first parsed entry becomes default, and an empty list
			// makes get(0) throw.
			setDefaultAlias(dataSourceVos);
		}
		// Runs after every definition is stored, so each pool is built from the decrypted
		// password.
		reloadDynamicDS();

		String str = DurationUtil.createStr(now);
		if (logger.isDebugEnabled()) {
			logger.debug("Finished(cost={}) of load datasources.", str);
		}
	}

	/**
	 * 加载XML
	 */
	private String loadXml(){
		String dbType = AppUtil.getProperty("db.dbType", "mysql");
		String active = AppUtil.getProperty("spring.profiles.active", "dev");
		// Stays blank unless Hikari is enabled, which skips every pool-specific file name.
		String cp = "";
		if(dataSourceConfig.isHikariEnabled()){
			cp = "hikari";
		}

		return loadXml(cp, dbType, active);
	}

	/**
	 * 加载xml配置文件
	 * 配置文件加载时，支持加载不同类型的数据库，不同的运行环境，和不同的连接池类型
	 */
	private String loadXml(String cp, String dbType, String active) {
		String xml = null;
		// With no pool set the order is dataSource-mysql-dev, mysql, dev, then dataSource.xml.
		if(StringUtil.isNotBlank(cp)) {
			// Files are tried from most to least specific, and the first non-blank one wins. With
			// pool "hikari", type "mysql" and profile "dev" the order is
			// dataSource-hikari-mysql-dev, hikari-mysql, hikari-dev, mysql-dev, hikari, mysql,
			// dev, then dataSource.xml. The last file is tried whatever the pool, and if it is
			// missing an exception is thrown.
			xml = loadXml0(String.format(XML_CP_TYPE_PATH, cp, dbType, active), false);
		}
		if(StringUtil.isNotBlank(cp) && StringUtil.isBlank(xml)) {
			xml = loadXml0(String.format(XML_TYPE_PATH, cp, dbType), false);
		}
		if(StringUtil.isNotBlank(cp) && StringUtil.isBlank(xml)) {
			xml = loadXml0(String.format(XML_TYPE_PATH, cp, active), false);
		}
		if(StringUtil.isBlank(xml)) {
			xml = loadXml0(String.format(XML_TYPE_PATH, dbType, active), false);
		}
		if(StringUtil.isNotBlank(cp) && StringUtil.isBlank(xml)) {
			xml = loadXml0(String.format(XML_PATH, cp), false);
		}
		if(StringUtil.isBlank(xml)) {
			xml = loadXml0(String.format(XML_PATH, dbType), false);
		}
		if(StringUtil.isBlank(xml)) {
			xml = loadXml0(String.format(XML_PATH, active), false);
		}
		if(StringUtil.isBlank(xml)) {
			xml = loadXml0(DEFAULT_XML_PATH, true);
		}
		return xml;
	}

	/**
	 * 加载文件
	 */
	private String loadXml0(String tpl, boolean isThrow) {
		String xml = null;
		try {
			// A missing or unreadable file is swallowed here. The caller treats a null or blank
			// result as absent and tries the next name.
			xml = FileUtil.readByClassPath(tpl);
		} catch (Exception e) {
			if (isThrow) {
				// Only the final fallback file passes isThrow, so only its absence stops loading.
				throw new BaseException(StateEnum.ERROR_EXIST_DATASOURCE_XML.getCode(), String.format(StateEnum.ERROR_EXIST_DATASOURCE_XML.getText(), tpl), tpl);
			}
		}
		if (StringUtil.isNotBlank(xml)) {
			if (logger.isInfoEnabled()) logger.info("Loading datasource xml from {}.", tpl);
		}
		return xml;
	}

	/**
	 * 设置默认的数据源
	 */
	private void setDefaultAlias(List<DataSourceVo> dataSourceVos) {
		defaultAlias = dataSourceVos.get(0).getAlias();
	}

	/**
	 * 设置默认的数据源
	 */
	private void setDefaultAlias(DataSourceVo dataSourceVo) {
		if (StringUtil.isNotBlank(defaultAlias)) {
			logger.error("默认数据源有且只有一个，请检查数据源配置！");
			// Terminates the JVM rather than throwing, so no caller can recover from two default
			// entries.
			System.exit(-1);
		}
		defaultAlias = dataSourceVo.getAlias();
	}

	/**
	 * 是否加密
	 */
	private boolean isEncrypt() {
		// Case-insensitive, so "TRUE" enables decryption, and any value other than "true" leaves
		// the password as stored.
		String encrypt = AppUtil.getProperty("db.encrypt", "false").toLowerCase();
		return Boolean.valueOf(encrypt);
	}

	@Override
	public String getDbType(String alias) {
		DataSourceVo vo = null;
		// A null alias fails this test and goes to getDataSourceVo, which maps a blank alias to
		// defaultAlias.
		if (DataSourceUtil.getDefaultDsAlias().equals(alias)) {
			vo = getDefaultDataSourceVo();
		} else {
			vo = getDataSourceVo(alias);
		}
		if (BeanUtils.isNotEmpty(vo)) {
			// The type is derived from the driver class, not from the dbType field, and null is
			// returned for unknown aliases.
			return DbUtil.getDbTypeByDriver(vo.getDriver());
		} else {
			return null;
		}
	}

	/**
	 * 切换数据源
	 */
	@Override
	public void setDataSource(String alias) {
		DataSourceVo vo = getDataSourceVo(alias);
		//不是默认别名是才会设置数据源，默认别名的情况交由动态切换DynamicDataSource来处理
		if (!DataSourceUtil.getDefaultDsAlias().equals(alias)) {
			String dbType = DbUtil.getDbTypeByDriver(vo.getDriver());
			// Stores the alias and the db type for the current thread context, where the routing
			// source reads them.
			DbContextHolder.setDataSource(alias, dbType);
		}
	}

	@Override
	public List<DataSourceVo> findDataSources(QueryFilter queryFilter) {
		Map<String, Object> params = queryFilter.getParams();
		List<DataSourceVo> vos = getAllDataSourceVo();
		List<DataSourceVo> resultList = new ArrayList<DataSourceVo>();
		if (BeanUtils.isNotEmpty(params)) {
			// Each filter scans all entries, and the matches are appended one after another, so an
			// entry matching both name and alias is listed twice.
			String nameTemp = (String) params.get("NAME");
			String aliasTemp = (String) params.get("ALIAS");
			String statusTemp = (String) params.get("STATUS");
			if (StringUtil.isNotEmpty(nameTemp)) {
				// Only surrounding percent signs are stripped, so "%ora%" becomes a plain
				// substring test for "ora".
				String name = StringUtil.trimBoth(nameTemp, "%");
				for (DataSourceVo vo : vos) {
					String nameValue = vo.getName();
					if (!nameValue.contains(name)) {
						continue;
					}
					resultList.add(vo);
				}
			}
			if (StringUtil.isNotEmpty(aliasTemp)) {
				String alias = StringUtil.trimBoth(aliasTemp, "%");
				for (DataSourceVo vo : vos) {
					if (!vo.getAlias().contains(alias)) {
						continue;
					}
					resultList.add(vo);
				}
			}
			if (StringUtil.isNotEmpty(statusTemp)) {
				String status = StringUtil.trim(statusTemp);
				for (DataSourceVo vo : vos) {
					String statusValue = vo.getStatus();
					// Status must match exactly after trimming, unlike the substring tests above.
					if (!statusValue.equals(status)) {
						continue;
					}
					resultList.add(vo);
				}
			}
		} else {
			// 直接返回内存中的缓存数据
			resultList = Collections.synchronizedList(vos);
		}
		return resultList;
	}
}
