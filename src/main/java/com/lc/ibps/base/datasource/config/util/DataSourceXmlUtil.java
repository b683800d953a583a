/*
 * Converts lists of DataSourceVo to and from XML with XStream, using the element names dataSources
 * and dataSource and a MapPropertyConverter for map-valued properties. On reading, toVos checks
 * the default-data-source rules and terminates the process on bad configuration. When node
 * configuration is enabled, it then overlays node settings onto the parsed entries by position.
 * removeSensitiveAttibutes returns entries stripped of connection details.
 */
package com.lc.ibps.base.datasource.config.util;

import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.xstream.MapPropertyConverter;
import com.lc.ibps.base.datasource.config.DataSourceConfig;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.reflection.PureJavaReflectionProvider;
import com.thoughtworks.xstream.core.ClassLoaderReference;
import com.thoughtworks.xstream.io.xml.DomDriver;
import com.thoughtworks.xstream.mapper.DefaultMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据源操作相关的工具类
 */
public class DataSourceXmlUtil {

    /**
     * XStream's toXML emits no XML declaration, so this prefix is prepended to the output.
     */
    private static final String TOP = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
    private static final Logger LOGGER = LoggerFactory.getLogger(DataSourceXmlUtil.class);
    /**
     * The only type added to XStream's default security whitelist; both directions use it.
     */
    private static final Class<?>[] types = new Class[]{DataSourceVo.class};

    // 不可实例化
    private DataSourceXmlUtil() {
        super();
    }

    /**
     * 将配置List对象转换为XML字符串
     * @param dataSourceVos 对象
     * @return XML字符串
     */
    public static String toXml(List<DataSourceVo> dataSourceVos) {

        final XStream xStream = new XStream(new DomDriver());
        // Default security is set up first and then widened by allowTypes.
        XStream.setupDefaultSecurity(xStream);
        xStream.allowTypes(types);
        // toXml and toVos must register the same aliases so that written XML can be read back.
        xStream.alias("dataSources", List.class);
        xStream.alias("dataSource", DataSourceVo.class);

        final ClassLoaderReference ref = new ClassLoaderReference(XStream.class.getClassLoader());
        xStream.registerConverter(new MapPropertyConverter(new DefaultMapper(ref)));

        final String xml = xStream.toXML(dataSourceVos);
        return TOP + xml;
    }

    /**
     * 将配置XML字符串转换为List对象
     * @param xml xml字符串
     * @param dataSourceConfig 数据源配置
     * @return List(DataSourceVo)
     */
    public static List<DataSourceVo> toVos(String xml, DataSourceConfig dataSourceConfig) {

        final XStream xStream = new XStream(new PureJavaReflectionProvider());
        XStream.setupDefaultSecurity(xStream);
        xStream.allowTypes(types);
        xStream.alias("dataSources", List.class);
        xStream.alias("dataSource", DataSourceVo.class);

        final ClassLoaderReference ref = new ClassLoaderReference(XStream.class.getClassLoader());
        xStream.registerConverter(new MapPropertyConverter(new DefaultMapper(ref)));

        @SuppressWarnings("unchecked")
        final List<DataSourceVo> datasources = (List<DataSourceVo>) xStream.fromXML(xml);

        // A null or empty list stops the JVM with status -1.
        if (BeanUtils.isEmpty(datasources)) {
            LOGGER.error("DataSource is null");
            System.exit(-1);
        }

        for (final DataSourceVo vo : datasources) {
            // A default entry must be active and must not have auth set; either violation exits
            // the process.
            if (vo.isDefault() && !vo.isActived()) {
                LOGGER.error("DataSource[{}] default=true and must status=actived", vo.getAlias());
                System.exit(-1);
            }

            if (vo.isDefault() && vo.isAuth()) {
                LOGGER.error("DataSource[{}] cannot set 'default=true and auth=true', must set 'default=true and auth=false' or 'default=false and auth=true'", vo.getAlias());
                System.exit(-1);
            }
        }

        if (dataSourceConfig.isEnabled()) {
            List<DataSourceConfig.Node> nodes = dataSourceConfig.getNode();
            if (nodes != null) {
                // Pairing is by position: the i-th node overrides the i-th entry, and any surplus
                // on either side is ignored. For example, 3 nodes and 2 entries give len 2.
                final int len = Math.min(nodes.size(), datasources.size());
                for (int i = 0; i < len; i++) {
                    DataSourceVo vo = datasources.get(i);
                    DataSourceConfig.Node node = nodes.get(i);

                    // Blank node fields keep the values parsed from the XML.
                    if (StringUtil.isNotBlank(node.getDbType())) {
                        vo.setDbType(node.getDbType());
                    }
                    if (StringUtil.isNotBlank(node.getDriver())) {
                        vo.setDriver(node.getDriver());
                    }
                    if (StringUtil.isNotBlank(node.getDriverUrl())) {
                        vo.setDriverUrl(node.getDriverUrl());
                    }
                    if (StringUtil.isNotBlank(node.getUser())) {
                        vo.setUser(node.getUser());
                    }
                    if (StringUtil.isNotBlank(node.getPassword())) {
                        vo.setPassword(node.getPassword());
                    }

                    // Pool sizes are added without a blank check, unlike the connection fields
                    // above. Druid and Hikari receive different keys, and Hikari gets no initial
                    // size.
                    if (dataSourceConfig.isDruidEnabled()) {
                        vo.addVariable("maxActive", node.getMaxActive());
                        vo.addVariable("minIdle", node.getMinIdle());
                        vo.addVariable("initialSize", node.getInitialSize());
                    } else if (dataSourceConfig.isHikariEnabled()) {
                        vo.addVariable("maximumPoolSize", node.getMaxActive());
                        vo.addVariable("minimumIdle", node.getMinIdle());
                    }
                }
            }
        }

        return datasources;
    }

    /**
     * 移除数据源敏感属性
     * @param dataSourceVos
     */
    public static List<DataSourceVo> removeSensitiveAttibutes(List<DataSourceVo> dataSourceVos) {

        // Works on the result of BeanUtils.copy; a null result becomes an empty list.
        dataSourceVos = Optional.ofNullable(BeanUtils.copy(dataSourceVos)).orElse(new ArrayList<>());
        for (DataSourceVo dataSourceVo : dataSourceVos) {
            // Only the URL, params, user and password are cleared; every other field is kept.
            dataSourceVo.setDriverUrl(null);
            dataSourceVo.setParams(null);
            dataSourceVo.setUser(null);
            dataSourceVo.setPassword(null);
        }
        return dataSourceVos;
    }
}
