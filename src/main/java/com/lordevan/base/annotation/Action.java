/*
 * Marks a method as an action, readable by reflection at run time, with an optional method string
 * that defaults to empty.
 */
package com.lordevan.base.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Action标签 只用于给action method 定义
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD })
public @interface Action {
	
	String method() default "";
	
}
