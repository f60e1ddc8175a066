/*
 * Runtime field annotation whose optional field value defaults to the empty string when not given.
 */
package com.crawler.file.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标注在实体类中需要管理文件的字段上
 * 
 *
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FileUrl {

	String field() default "";

}
