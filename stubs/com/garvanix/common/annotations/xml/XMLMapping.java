package com.garvanix.common.annotations.xml;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stands in for the platform library's annotation: how the platform's XML reader maps a getter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface XMLMapping {
    CollectionStyleType collectionStyle();

    String childTag();
}
