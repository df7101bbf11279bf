package com.hs.doc.gen.annotation;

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
@Target(ElementType.TYPE)
public @interface DocService {

    String service();

    String module();

    String version();

    String value();
}
