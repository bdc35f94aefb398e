/*
 * Marks a field for run-time reflection with a key and a timeOut, both strings that default to
 * empty.
 */
package com.lordevan.base.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * saveState标签
 * 
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.FIELD })
public @interface SaveState {

	String key() default "";
	String timeOut() default "";
	
}
