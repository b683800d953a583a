/*
 * An XStream converter for Map-typed fields. marshal writes each entry as a child element named
 * after the key, with the value's toString as its text. unmarshal reads every child back into a
 * LinkedHashMap from element name to text. Value types are not recorded, so a round trip turns the
 * number 20 into the string "20" and keeps the entry order.
 */
package com.lc.ibps.base.core.util.xstream;

import java.util.LinkedHashMap;
import java.util.Map;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.converters.collections.AbstractCollectionConverter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.mapper.Mapper;

/**
 * Map属性的转换器：每个键值写成以键命名的子节点，如 &lt;maxActive&gt;20&lt;/maxActive&gt;，读回的值为字符串
 */
public class MapPropertyConverter extends AbstractCollectionConverter {

	public MapPropertyConverter(Mapper mapper) {
		super(mapper);
	}

	@Override
	@SuppressWarnings("rawtypes")
	public boolean canConvert(Class type) {
		// A null type is rejected, and any Map subtype, such as LinkedHashMap, is accepted.
		return type != null && Map.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		for (Map.Entry<?, ?> entry : ((Map<?, ?>) source).entrySet()) {
			writer.startNode(String.valueOf(entry.getKey()));
			// A null value writes an element with no text.
			if (entry.getValue() != null) {
				writer.setValue(entry.getValue().toString());
			}
			writer.endNode();
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			// Each child's text is stored as a String under its element name; if a name repeats,
			// the last value wins.
			map.put(reader.getNodeName(), reader.getValue());
			reader.moveUp();
		}
		return map;
	}
}
