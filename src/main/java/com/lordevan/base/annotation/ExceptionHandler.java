/*
 * Marks a method, readable at run time, as a handler for exceptions; its value names a class and
 * defaults to BaseException when left out.
 */
package com.lordevan.base.annotation;

import com.lordevan.base.exception.BaseException;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 在响应过程中发现异常时的标签 只用于给其它method 定义
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD })
public @interface ExceptionHandler {

	Class value() default BaseException.class;
}
