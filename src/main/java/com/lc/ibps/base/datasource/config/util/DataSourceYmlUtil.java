/*
 * Converts the definitions bound from yml by writing them as XML and reading that XML back. This
 * gives fresh objects and the same parsing, checks and node overrides that XML files get.
 */
package com.lc.ibps.base.datasource.config.util;

import java.util.List;

import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.DataSourceInfoConfig;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;

/**
 * 应用yml中的数据源转换为新的DataSourceVo
 */
public class DataSourceYmlUtil {

	// 不可实例化
	private DataSourceYmlUtil() {
		super();
	}

	/**
	 * 经XML转换一次，得到新的对象、字符串形式的连接池参数，以及与XML相同的检查和node覆盖
	 */
	public static List<DataSourceVo> toVos(DataSourceConfig dataSourceConfig, DataSourceInfoConfig dataSourceInfoConfig) {
		return DataSourceXmlUtil.toVos(DataSourceXmlUtil.toXml(dataSourceInfoConfig.getDatasources()), dataSourceConfig);
	}
}
