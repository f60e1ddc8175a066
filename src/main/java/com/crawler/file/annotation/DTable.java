/*
 * Runtime type annotation giving a table name and a primary key column that defaults to "id".
 */
package com.crawler.file.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注在数据库对象
 * 
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DTable {

	String name();

	String pk() default "id";

}
