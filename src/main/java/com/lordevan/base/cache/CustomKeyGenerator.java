/*
 * Builds Spring cache keys from the target's class name, the method name and every argument.
 */
package com.lordevan.base.cache;

import java.lang.reflect.Method;

import org.springframework.cache.interceptor.KeyGenerator;
import org.springframework.stereotype.Component;

@Component
public class CustomKeyGenerator implements KeyGenerator {
  public Object generate(Object target, Method method, Object... params) {
      StringBuilder sb = new StringBuilder();
      sb.append(target.getClass().getName());
      sb.append(":M:" + method.getName() + ":A:");
      for (Object obj : params) {
          // Each non-null argument is prefixed by its text length, so the arguments ("ab", null)
          // give "2:ab;null;", and a semicolon inside a value cannot blur where one argument ends.
          sb.append(obj == null ? "null;" : obj.toString().length() + ":" + obj + ";");
      }
      return sb.toString();        
  }
}
