/*
 * Starts the Spring Boot application from main and adds a ProtobufHttpMessageConverter bean, so
 * the web layer can turn protobuf request bodies into message objects and answer with protobuf
 * messages.
 */
package com.zalvilor.platform;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.http.converter.protobuf.ProtobufHttpMessageConverter;

@SpringBootApplication
public class GeneralSearchApplication {

    public static void main(String[] args) {
        SpringApplication.run(GeneralSearchApplication.class, args);
    }

    /**
     * Reads and writes the application/x-protobuf bodies of the /es endpoints.
     */
    @Bean
    public ProtobufHttpMessageConverter protobufHttpMessageConverter() {
        return new ProtobufHttpMessageConverter();
    }
}
