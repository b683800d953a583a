/*
 * Pairs each status code with a message template; the %s placeholder takes the value that caused
 * the error, such as a missing file.
 */
package com.lc.ibps.api.base.constants;

/**
 * 状态码及其提示信息
 */
public enum StateEnum {

	ERROR_EXIST_DATASOURCE_XML(6001, "数据源配置文件[%s]不存在");

	private final int code;
	private final String text;

	StateEnum(int code, String text) {
		this.code = code;
		this.text = text;
	}

	public int getCode() {
		return code;
	}

	public String getText() {
		return text;
	}
}
