/*
 * Declares an empty public class with no fields or methods.
 */
package com.lordevan.base.core;

public class ApplicationContext {

}
