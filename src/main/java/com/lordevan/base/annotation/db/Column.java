/*
 * Describes how a field maps to a database column, readable at run time: name, Java type,
 * nullability, primary key, auto increment, uniqueness and length, where length defaults to zero.
 */
package com.lordevan.base.annotation.db;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface Column {

	/**
	 * 字段名
	 */
	String name() default "";

	/**
	 * 字段类型
	 */
	Class type() default Object.class;

	/**
	 * 是否允许为空
	 */
	boolean isNull() default false;

	/**
	 * 是否为主键
	 */
	boolean isPrimary() default false;

	/**
	 * 是否自增
	 */
	boolean isAutoIncrement() default false;

	/**
	 * 是否唯一
	 */
	boolean isUnique() default false;

	/**
	 * 字段长度
	 */
	int len() default 0;

}
