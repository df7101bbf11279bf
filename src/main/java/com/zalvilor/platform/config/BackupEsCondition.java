/*
 * Spring condition that lets a guarded bean be registered only when the property
 * elasticsearch.backup.enable is exactly the string true.
 */
package com.zalvilor.platform.config;

import org.springframework.context.annotation.Condition;
import org.springframework.context.annotation.ConditionContext;
import org.springframework.core.env.Environment;
import org.springframework.core.type.AnnotatedTypeMetadata;
import org.springframework.util.StringUtils;

/**
 * 读取es集群备份配置
 **/
public class BackupEsCondition implements Condition {

    @Override
    public boolean matches(ConditionContext conditionContext, AnnotatedTypeMetadata annotatedTypeMetadata) {
        //读取配置中的数据，未配置时为false
        Environment environment = conditionContext.getEnvironment();
        String enable = environment.getProperty("elasticsearch.backup.enable");
        // The comparison is case-sensitive, so TRUE or any other text yields false; the emptiness
        // check also covers a missing property, which comes back as null.
        if (!StringUtils.isEmpty(enable) && enable.equals("true")) {
            return  true;
        }
        return false;
    }

}
