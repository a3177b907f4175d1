package com.bralara.common.annotations;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks a parameter, field or return value that is never null and never empty (a String, array or collection).
 */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface NonNullNonEmpty {
}
