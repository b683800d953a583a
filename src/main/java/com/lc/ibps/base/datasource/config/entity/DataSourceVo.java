/*
 * A serializable definition of one data source: alias and name, connection details, the default,
 * status and auth flags, and a map of pool settings. Being Serializable lets BeanUtils.copy
 * deep-copy it. variables is created lazily, so getVariables never returns null. addVariable skips
 * empty values, so missing settings never reach the pool.
 */
package com.lc.ibps.base.datasource.config.entity;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

import com.lc.ibps.base.core.util.BeanUtils;

/**
 * 数据源定义
 */
public class DataSourceVo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * isActived compares status exactly, with no trimming or case folding, so " inactived " and
	 * "Actived" both count as not active.
	 */
	public static final String STATUS_ACTIVED = "actived";

	private String alias;
	private String name;
	private String dbType;
	private String driver;
	private String driverUrl;
	private String user;
	private String password;
	private boolean isDefault;
	private String status;
	private boolean auth;
	private String params;
	/**
	 * 连接池参数，如 maxActive；XML读入时可能没有此节点，getVariables 时再创建
	 */
	private Map<String, Object> variables;

	public String getAlias() {
		return alias;
	}

	public void setAlias(String alias) {
		this.alias = alias;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDbType() {
		return dbType;
	}

	public void setDbType(String dbType) {
		this.dbType = dbType;
	}

	public String getDriver() {
		return driver;
	}

	public void setDriver(String driver) {
		this.driver = driver;
	}

	public String getDriverUrl() {
		return driverUrl;
	}

	public void setDriverUrl(String driverUrl) {
		this.driverUrl = driverUrl;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * getIsDefault and isDefault return the same flag.
	 */
	public boolean getIsDefault() {
		return isDefault;
	}

	public boolean isDefault() {
		return isDefault;
	}

	public void setIsDefault(boolean isDefault) {
		this.isDefault = isDefault;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean isActived() {
		return STATUS_ACTIVED.equals(status);
	}

	public boolean isAuth() {
		return auth;
	}

	public void setAuth(boolean auth) {
		this.auth = auth;
	}

	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}

	public Map<String, Object> getVariables() {
		// A definition read without a variables element still gets a mutable map here.
		if (variables == null) {
			variables = new LinkedHashMap<String, Object>();
		}
		return variables;
	}

	public void setVariables(Map<String, Object> variables) {
		this.variables = variables;
	}

	/**
	 * 添加连接池参数，空值不添加
	 */
	public void addVariable(String name, Object value) {
		// isNotEmpty rejects null, "" and empty collections, maps or arrays; for example,
		// addVariable("minIdle", "") leaves the map unchanged.
		if (BeanUtils.isNotEmpty(value)) {
			getVariables().put(name, value);
		}
	}
}
