/*
 * Holds query parameters by name; the LinkedHashMap keeps them in the order they were put.
 */
package com.lc.ibps.api.base.query;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 查询条件，参数名对应参数值
 */
public class QueryFilter {

	private final Map<String, Object> params = new LinkedHashMap<String, Object>();

	public Map<String, Object> getParams() {
		return params;
	}
}
