/*
 * Static helpers: an emptiness test for null, strings, collections, maps and arrays, a property
 * copy with the target first, and a deep copy through serialization.
 */
package com.lc.ibps.base.core.util;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;

/**
 * 对象判空、属性复制与深拷贝
 */
public class BeanUtils {

	private BeanUtils() {
	}

	public static boolean isEmpty(Object o) {
		if (o == null) {
			return true;
		}
		if (o instanceof CharSequence) {
			return ((CharSequence) o).length() == 0;
		}
		if (o instanceof Collection) {
			return ((Collection<?>) o).isEmpty();
		}
		if (o instanceof Map) {
			return ((Map<?, ?>) o).isEmpty();
		}
		// Any other object counts as non-empty unless it is a zero-length array; for example, new
		// int[0] is empty but the Integer 0 is not.
		return o.getClass().isArray() && Array.getLength(o) == 0;
	}

	public static boolean isNotEmpty(Object o) {
		return !isEmpty(o);
	}

	/**
	 * 把orig的属性复制到dest，目标在前
	 */
	public static void copyProperties(Object dest, Object orig) {
		// Spring's copyProperties takes the source first, so the two arguments are swapped here.
		org.springframework.beans.BeanUtils.copyProperties(orig, dest);
	}

	/**
	 * 深拷贝，对象须可序列化
	 */
	@SuppressWarnings("unchecked")
	public static <T> T copy(T obj) {
		// Round-trips the object through Java serialization, so an object that is not Serializable
		// fails the cast with ClassCastException.
		return obj == null ? null : (T) SerializationUtils.clone((Serializable) obj);
	}
}
