/*
 * Reads a whole classpath resource as UTF-8 text; a missing resource makes getInputStream throw an
 * IOException.
 */
package com.lc.ibps.base.core.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.springframework.core.io.ClassPathResource;

/**
 * 文件读取
 */
public class FileUtil {

	private FileUtil() {
	}

	/**
	 * 读取类路径下的文件，文件不存在时抛出异常
	 */
	public static String readByClassPath(String path) throws IOException {
		// try-with-resources closes the stream even when reading fails.
		try (InputStream in = new ClassPathResource(path).getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
