/*
 * Unchecked token failure, a BaseException built from a message alone.
 */
package com.lordevan.base.exception;

/**
 * 令牌异常
 */
public class TokenException extends BaseException {

	private static final long serialVersionUID = 1L;

	public TokenException(String message) {
		super(message);
	}
}
