/*
 * Loads data source definitions from YAML-bound configuration into two static maps keyed by alias:
 * one holds DataSourceVo descriptors and the other holds the pooled DataSource built from each
 * descriptor. Lookups call initMap lazily when the descriptor map is empty. initMap rebuilds the
 * descriptors, fixes the default alias and decrypts passwords when db.encrypt is true. It then
 * creates a pool for each descriptor through IDataSourceDefService and registers it with the
 * DynamicDataSource stored by getDefaultDataSource(DynamicDataSource). Because both maps are
 * static, every instance of this class shares the same loaded state.
 */
package com.lc.ibps.base.datasource.config.impl;

import com.lc.ibps.api.base.query.QueryFilter;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DurationUtil;
import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.DataSourceInfoConfig;
import com.lc.ibps.base.datasource.config.IDataSource;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.config.util.DataSourceYmlUtil;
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
 * 本地数据源加载器
 */
public class YmlDataSource implements IDataSource {
	private final static Logger logger = LoggerFactory.getLogger(YmlDataSource.class);

	/**
	 * 数据源VO
	 */
	private final static Map<String, DataSourceVo> DATA_SOURCE_VO_MAP = new LinkedHashMap<String, DataSourceVo>();
	/**
	 * 数据源
	 */
	private final static Map<String, DataSource> DATA_SOURCE_MAP = new LinkedHashMap<String, DataSource>();
	/**
	 * Null before the first load; reload sets it to an empty string so that the single-default
	 * check in setDefaultAlias(DataSourceVo) starts fresh.
	 */
	private String defaultAlias;
	/**
	 * Stored by getDefaultDataSource(DynamicDataSource) and handed to DataSourceUtil.addDataSource
	 * for every pool created in reloadDynamicDS.
	 */
	private DynamicDataSource dataSource;

	private DataSourceConfig dataSourceConfig;

	private DataSourceInfoConfig dataSourceInfoConfig;

	@Autowired
	public void setDataSourceConfig(DataSourceConfig dataSourceConfig) {
		this.dataSourceConfig = dataSourceConfig;
	}

	@Autowired
	public void setDataSourceInfoConfig(DataSourceInfoConfig dataSourceInfoConfig) {
		this.dataSourceInfoConfig = dataSourceInfoConfig;
	}

	@Override
	public DataSourceVo getDefaultDataSourceVo() {
		return getDataSourceVo(defaultAlias);
	}

	@Override
	public DataSourceVo getDataSourceVo(String alias) {
		// Lazy load; a load failure is only logged, so the method can return null when nothing was
		// loaded.
		if (BeanUtils.isEmpty(DATA_SOURCE_VO_MAP)) {
			try {
				initMap();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}

		// A null or blank alias resolves to the default data source.
		if (StringUtil.isBlank(alias)) {
			alias = defaultAlias;
		}

		return DATA_SOURCE_VO_MAP.get(alias);
	}

	@Override
	public List<DataSourceVo> getAllDataSourceVo() {
		// A new list of the current descriptors: adding to or removing from it does not change the
		// map, but the descriptor objects themselves are shared.
		return new ArrayList<DataSourceVo>(DATA_SOURCE_VO_MAP.values());
	}

	@Override
	public List<DataSource> getAllDataSource() {
		return new ArrayList<DataSource>(DATA_SOURCE_MAP.values());
	}

	@Override
	public Map<String, DataSource> getAllDataSourceMap() {
		// Returns the live static map itself, not a copy.
		return DATA_SOURCE_MAP;
	}

	@Override
	public DataSource getDefaultDataSource() {
		// Tests the descriptor map, not the pool map, to decide whether loading is still needed.
		if (BeanUtils.isEmpty(DATA_SOURCE_VO_MAP)) {
			try {
				initMap();
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}
		}
		return DATA_SOURCE_MAP.get(defaultAlias);
	}

	@Override
	public DataSource getDefaultDataSource(DynamicDataSource dataSource) {
		// Stored before the lazy load so that reloadDynamicDS registers the pools with this
		// dynamic data source.
		this.dataSource = dataSource;
		return getDefaultDataSource();
	}

	@Override
	public List<DataSourceVo> findDataSourceVos(String dbType) {
		final List<DataSourceVo> dataSourceVosByDbType = new ArrayList<>();
		final List<DataSourceVo> all = getAllDataSourceVo();
		for (final DataSourceVo dvo : all) {
			// dbType must be non-null; matching is exact and case-sensitive.
			if (dbType.equals(dvo.getDbType())) {
				dataSourceVosByDbType.add(dvo);
			}
		}
		return dataSourceVosByDbType;
	}

	@Override
	public void reload() {
		defaultAlias = "";
		// DATA_SOURCE_MAP is not cleared here; reloadDynamicDS overwrites its entries alias by
		// alias.
		DATA_SOURCE_VO_MAP.clear();
		try {
			initMap();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}
	}
	
    private void reloadDynamicDS() throws IllegalAccessException, NoSuchFieldException {
		// With no descriptors loaded, no pools are built or registered.
		if (BeanUtils.isEmpty(DATA_SOURCE_VO_MAP)) {
			return;
		}
		Set<String> keySet = DATA_SOURCE_VO_MAP.keySet();
		IDataSourceDefService dataSourceDefService = AppUtil.getBean(IDataSourceDefService.class);
		for (String key : keySet) {
			DataSourceVo dataSourceVo = DATA_SOURCE_VO_MAP.get(key);
			// Keys of the descriptor map are aliases, so the pool map and the dynamic data source
			// both receive the pool under the same alias.
			DataSource createDataSource = dataSourceDefService.createDataSource(dataSourceVo);
			DATA_SOURCE_MAP.put(dataSourceVo.getAlias(), createDataSource);
			DataSourceUtil.addDataSource(key, createDataSource, this.dataSource, true);
		}
	}

	private void initMap() throws IllegalAccessException, NoSuchFieldException {
		LocalDateTime now = LocalDateTime.now();
		if (logger.isDebugEnabled()) {
			logger.debug("DataSource initialize by yml...");
		}

		// Cleared here too, so a direct call always rebuilds from configuration rather than
		// merging.
		DATA_SOURCE_VO_MAP.clear();

		final List<DataSourceVo> dataSourceVos = DataSourceYmlUtil.toVos(this.dataSourceConfig, this.dataSourceInfoConfig);
		for (Object vo : dataSourceVos) {
			DataSourceVo dataSourceVo = new DataSourceVo();
			BeanUtils.copyProperties(dataSourceVo, vo);
			if (logger.isInfoEnabled()) {
				// Pool sizes are stored as strings in the variables map, and a missing key counts
				// as "0". For example, maxActive "20" with no maximumPoolSize logs 20. A
				// non-string or non-numeric value throws and aborts the load.
				int maximumPoolSize = Integer.valueOf((String) dataSourceVo.getVariables().getOrDefault("maximumPoolSize", "0"));
				int maxActive = Integer.valueOf((String) dataSourceVo.getVariables().getOrDefault("maxActive", "0"));
				logger.info("Loading datasource of {}, maxActive={}", dataSourceVo.getDriverUrl(), Math.max(maxActive, maximumPoolSize));
			}
			// Druid and Hikari read different variable keys, so the validation query is resolved
			// for the descriptor's database type and written back under the key the active pool
			// uses.
			if (this.dataSourceConfig.isDruidEnabled()) {
				String validationQuery = (String) dataSourceVo.getVariables().getOrDefault("validationQuery", "SELECT 'x'");
				validationQuery = DbConstant.getValidationQuerySQL(dataSourceVo.getDbType(), validationQuery);
				dataSourceVo.getVariables().put("validationQuery", validationQuery);
			} else if (this.dataSourceConfig.isHikariEnabled()) {
				String validationQuery = (String) dataSourceVo.getVariables().getOrDefault("connectionTestQuery", "connectionTestQuery");
				validationQuery = DbConstant.getValidationQuerySQL(dataSourceVo.getDbType(), validationQuery);
				dataSourceVo.getVariables().put("connectionTestQuery", validationQuery);
			}

			if (dataSourceVo.getIsDefault()) {
				this.setDefaultAlias(dataSourceVo);
			}
			
			String password = dataSourceVo.getPassword();
			if (isEncrypt()) {
				password = EncryptUtil.decrypt(password);
			}
			dataSourceVo.setPassword(password);

			// Stored only after the password has been decrypted, so the descriptors always carry
			// the plain password.
			DATA_SOURCE_VO_MAP.put(dataSourceVo.getAlias(), dataSourceVo);
		}

		// When no descriptor is flagged default, the first configured one becomes the default.
		if (StringUtil.isBlank(this.defaultAlias)) {
			this.setDefaultAlias(dataSourceVos);
		}
		
		// Pools are built only after every descriptor is stored and the default is known.
		reloadDynamicDS();

		String str = DurationUtil.createStr(now);
		if (logger.isDebugEnabled()) {
			logger.debug("Finished(cost={}) of load datasources.", str);
		}
	}

	/**
	 * 设置默认数据源
	 * <p>
	 * 使用第一个数据源作为默认数据源
	 * </p>
	 * 
	 * @param dataSourceVos
	 */
	private void setDefaultAlias(List<DataSourceVo> dataSourceVos) {
		// An empty list throws IndexOutOfBoundsException here.
		defaultAlias = dataSourceVos.get(0).getAlias();
	}

	/**
	 * 设置默认数据源
	 * <p>
	 * 如果默认已经存在，则退出程序
	 * </p>
	 * 
	 * @param dataSourceVo
	 */
	private void setDefaultAlias(DataSourceVo dataSourceVo) {

		// A second descriptor flagged default stops the JVM with status -1.
		if (StringUtil.isNotBlank(defaultAlias)) {
			logger.error("默认数据源有且只有一个，请检查数据源配置！");
			System.exit(-1);
		}
		defaultAlias = dataSourceVo.getAlias();
	}

	private boolean isEncrypt() {
		// Case-insensitive, so "TRUE" enables decryption; any value other than true, including a
		// missing property, disables it.
		String encrypt = AppUtil.getProperty("db.encrypt", "false").toLowerCase();
		return Boolean.valueOf(encrypt);
	}

	@Override
	public String getDbType(String alias) {

		DataSourceVo vo = null;
		// The dynamic layer's default alias is mapped to this class's own default; a null alias
		// also reaches the default through getDataSourceVo.
		if (DataSourceUtil.getDefaultDsAlias().equals(alias)) {
			vo = getDefaultDataSourceVo();
		} else {
			vo = getDataSourceVo(alias);
		}
		if (BeanUtils.isNotEmpty(vo)) {
			return DbUtil.getDbTypeByDriver(vo.getDriver());
		}
		return null;
	}

	@Override
	public void setDataSource(String alias) {
		DataSourceVo sourceVo = getDataSourceVo(alias);
		// For the default alias nothing is pushed to DbContextHolder. Any other alias must already
		// be loaded, or sourceVo is null and reading its driver throws.
		if (!DataSourceUtil.getDefaultDsAlias().equals(alias)) {
			// 设置数据库类型
			String dbType = DbUtil.getDbTypeByDriver(sourceVo.getDriver());
			DbContextHolder.setDataSource(alias, dbType);
		}
	}
	
	@Override
	public List<DataSourceVo> findDataSources(QueryFilter queryFilter) {
		Map<String, Object> params = queryFilter.getParams();
		List<DataSourceVo> vos = getAllDataSourceVo();
		List<DataSourceVo> resultList = new ArrayList<>();
		
		// Each filter scans the full list and appends its matches, so the result is a union with
		// possible duplicates. For example, a descriptor matching both NAME and ALIAS appears
		// twice.
		if (BeanUtils.isNotEmpty(params)) {
			String nameTemp = (String) params.get("NAME");
			String aliasTemp = (String) params.get("ALIAS");
			String statusTemp = (String) params.get("STATUS");
			// 名称查询
			if (StringUtil.isNotEmpty(nameTemp)) {
				// Leading and trailing % characters are stripped, so "%main%" becomes a substring
				// search for "main".
				String name = StringUtil.trimBoth(nameTemp, "%");
				for (DataSourceVo vo : vos) {
					String nameValue = vo.getName();
					if (!nameValue.contains(name)) {
						continue;
					}
					resultList.add(vo);
				}
			}
			// 别名查询
			if (StringUtil.isNotEmpty(aliasTemp)) {
				String alias = StringUtil.trimBoth(aliasTemp, "%");
				for (DataSourceVo vo : vos) {
					if (!vo.getAlias().contains(alias)) {
						continue;
					}
					resultList.add(vo);
				}
			}
			// 状态查询
			if (StringUtil.isNotEmpty(statusTemp)) {
				// Status must match exactly after surrounding whitespace is trimmed.
				String status = StringUtil.trim(statusTemp);
				for (DataSourceVo vo : vos) {
					String statusValue = vo.getStatus();
					if (!statusValue.equals(status)) {
						continue;
					}
					resultList.add(vo);
				}
			}
		} else {
			// With no parameters, every descriptor is returned in a synchronized wrapper around
			// the copied list.
			resultList = Collections.synchronizedList(vos);
		}
		
		return resultList;
	}
}
