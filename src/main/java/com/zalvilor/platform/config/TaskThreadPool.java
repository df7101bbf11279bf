/*
 * Enables Spring's @Async processing and registers a ThreadPoolTaskExecutor named asyncPool. Its
 * core and max sizes, keep-alive, queue capacity and shutdown wait all come from async.*
 * properties. Callers pick it by the ASYNC_POOL_EXECUTOR name. When both the pool and the queue
 * are full, the submitting thread runs the task itself, so no work is dropped.
 */
package com.zalvilor.platform.config;

import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.stereotype.Component;

@Configuration
@EnableAsync
@Component
public class TaskThreadPool {

    @Value("${async.core-pool}")
    private Integer corePool;

    @Value("${async.max-pool}")
    private Integer maxPool;

    @Value("${async.keep-alive}")
    private Integer keepAlive;

    @Value("${async.queue-size}")
    private Integer queueSize;

    @Value("${async.await-sec}")
    private int awaitTerminationSeconds;

    public Integer getCorePool() {
        return corePool;
    }

    public void setCorePool(Integer corePool) {
        this.corePool = corePool;
    }

    public Integer getMaxPool() {
        return maxPool;
    }

    public void setMaxPool(Integer maxPool) {
        this.maxPool = maxPool;
    }

    public Integer getKeepAlive() {
        return keepAlive;
    }

    public void setKeepAlive(Integer keepAlive) {
        this.keepAlive = keepAlive;
    }

    public Integer getQueueSize() {
        return queueSize;
    }
    public void setQueueSize(Integer queueSize) {
        this.queueSize = queueSize;
    }

    public int getAwaitTerminationSeconds() {
        return awaitTerminationSeconds;
    }

    public void setAwaitTerminationSeconds(int awaitTerminationSeconds) {
        this.awaitTerminationSeconds = awaitTerminationSeconds;
    }

    public static final String ASYNC_POOL_EXECUTOR = "asyncPool";

    @Bean(name = ASYNC_POOL_EXECUTOR)
    public Executor asyncPool() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(corePool);
        executor.setMaxPoolSize(maxPool);
        // Threads beyond the core count are created only once the queue is full. With corePool 4,
        // maxPool 8 and queueSize 100, 104 tasks fit in core threads plus queue, and the 105th
        // starts a fifth thread.
        executor.setQueueCapacity(queueSize);
        executor.setKeepAliveSeconds(keepAlive);
        executor.setThreadNamePrefix("general-search-executor-");
        // On shutdown, queued and running tasks may finish, but the context waits at most
        // awaitTerminationSeconds for them before moving on.
        executor.setWaitForTasksToCompleteOnShutdown(true);
        executor.setAwaitTerminationSeconds(awaitTerminationSeconds);
        // 线程池对拒绝任务的处理策略
        // CallerRunsPolicy：由调用线程处理该任务
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.CallerRunsPolicy());
        return executor;
    }
}
