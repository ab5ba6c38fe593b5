package com.lanvino.common.util.annotations;

import com.lanvino.common.controller.settings.ESetting;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a view field to be looked up by id and colored by AnnotationParser.
 * Fields without an id are skipped.
 */
@Documented
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD, ElementType.LOCAL_VARIABLE})
public @interface Inject {
	
	public int id() default Integer.MAX_VALUE; //magic for "view wasn't set"
	public ESetting back() default ESetting.ColorTransparent;
	public ESetting fore() default ESetting.ColorBlack;
	public int tag() default -1;
	public boolean inv() default false;
	public boolean fade() default false;
	public boolean col() default true;
}
