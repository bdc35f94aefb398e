package com.lordevan.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * controller标签
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.TYPE })
public @interface ManagedBean {

	/**
	 * Spring bean 名称
	 */
	String name() default "";

	/**
	 * 表名
	 */
	String tableName() default "";

	/**
	 * 排序属性
	 */
	String orderby() default "";

	/**
	 * 是否延迟加载数据表格数据
	 */
	boolean isGridLazy() default true;

	/**
	 * 是否使用iBatis进行操作
	 */
	boolean isUseIbatis() default false;
}
