/*
 * Kept at run time so reflection can read urlMethod from an annotated method, and it can be placed
 * only on methods.
 */
package zte.com.cn.airfiler.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记一个action方法，urlMethod为请求中"ActionName"下划线后的方法名
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface WebMethod {
    String urlMethod();
}
