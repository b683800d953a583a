/*
 * A runtime exception that carries a numeric status code, such as a StateEnum code, next to its
 * message.
 */
package com.lc.ibps.base.core.exception;

/**
 * 带状态码的运行时异常
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	private final int code;

	/**
	 * @param args 与错误相关的值，如不存在的文件
	 */
	public BaseException(int code, String message, Object... args) {
		super(message);
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
