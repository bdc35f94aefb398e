/*
 * Unchecked base exception that carries only a message, no cause.
 */
package com.lordevan.base.exception;

/**
 * 框架异常基类
 */
public class BaseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}
}
