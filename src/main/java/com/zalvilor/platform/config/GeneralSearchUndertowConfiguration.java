/*
 * Supplies Spring Boot's primary servlet web server factory: an Undertow factory whose builder is
 * tuned from undertow.io-thread, undertow.worker-thread and undertow.buffer-size. The customizer
 * runs when Boot builds the server, not when this method returns. It also fixes the socket backlog
 * at 10, turns on TCP_NODELAY and address reuse, records request start times and enables HTTP/2.
 */
package com.zalvilor.platform.config;

import io.undertow.Undertow;
import io.undertow.UndertowOptions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.embedded.undertow.UndertowBuilderCustomizer;
import org.springframework.boot.web.embedded.undertow.UndertowServletWebServerFactory;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.xnio.Options;

@Configuration
public class GeneralSearchUndertowConfiguration {
    private static Logger logger = LoggerFactory.getLogger(GeneralSearchUndertowConfiguration.class);
    @Value("${undertow.io-thread}")
    private Integer ioThread;
    @Value("${undertow.worker-thread}")
    private Integer workerThread;
    @Value("${undertow.buffer-size}")
    private Integer bufferSize;

    @Bean
    @Primary
    public UndertowServletWebServerFactory embeddedServletContainerFactory() {
        UndertowServletWebServerFactory factory = new UndertowServletWebServerFactory();
        // The anonymous customizer reads the injected fields through the enclosing instance at
        // server build time, after injection has finished.
        factory.addBuilderCustomizers(new UndertowBuilderCustomizer() {
            @Override
            public void customize(Undertow.Builder builder) {
                //设置请求开始时间
                builder.setServerOption(UndertowOptions.RECORD_REQUEST_START_TIME, true);
                //每块buffer的空间大小,越小的空间被利用越充分
                builder.setBufferSize(bufferSize);
                //使用直接内存分配buffer
                builder.setDirectBuffers(true);
                //io线程数, 它主要执行非阻塞的任务,它们会负责多个连接, 默认设置每个CPU核心一个线程
                builder.setIoThreads(ioThread);
                //阻塞任务线程池, 当执行类似servlet请求阻塞IO操作, undertow会从这个线程池中取得线程
                //它的值设置取决于系统的负载
                builder.setWorkerThreads(workerThread);
                //设置暂存连接请求队列长度
                builder.setSocketOption(Options.BACKLOG, 10);
                //TCP连接无延迟
                builder.setSocketOption(Options.TCP_NODELAY, true);
                //重复使用端口, 对于刚刚使用过的端口,如果有新连接，这个设置运行在TIME_WAIT状态的端口可以重新被使用。
                builder.setSocketOption(Options.REUSE_ADDRESSES, true);
                //启用HTTP/2
                builder.setServerOption(UndertowOptions.ENABLE_HTTP2, true);
                // Allows HTTP/2 server push only on connections that negotiated HTTP/2; HTTP/1.1
                // traffic is unaffected.
                builder.setServerOption(UndertowOptions.HTTP2_SETTINGS_ENABLE_PUSH, true);
            }
        });
        // Logged when the factory is created, before the customizer is applied, so it reports the
        // configured values rather than confirming that the server took them.
        logger.info("Undertow服务器主要参数配置:[io线程数:{} 工作线程数:{} 缓存大小:{}]", ioThread, workerThread, bufferSize);
        return factory;
    }
}
