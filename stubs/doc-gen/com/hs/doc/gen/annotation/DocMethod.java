package com.hs.doc.gen.annotation;

import com.hs.doc.gen.consts.DocRequestMethod;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for the API-doc annotation of the maker's doc-generation library, which no registry
 * serves. It only carries the values EsController gives; nothing reads them in this service.
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DocMethod {

    String name();

    String version();

    DocRequestMethod method();

    String produces();

    String desc();

    String parameterTypeIdl();

    Class<?> parameterType();

    String returnTypeIdl();

    Class<?> returnType();
}
