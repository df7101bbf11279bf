/*
 * Repeats Elasticsearch document updates, bulk writes, document deletes and index deletions
 * against a second client named backupClient. Each method runs on the executor named by
 * TaskThreadPool.ASYNC_POOL_EXECUTOR when invoked through the Spring proxy, so the caller does not
 * wait for the backup call. Every method first checks that the optional client was injected and
 * that the backup property is true, and otherwise returns silently. Exceptions are logged and
 * swallowed, and the methods return void, so callers get no signal about whether the backup write
 * succeeded.
 */
package com.zalvilor.platform.service;

import com.zalvilor.platform.config.TaskThreadPool;

import org.elasticsearch.action.admin.indices.delete.DeleteIndexRequest;
import org.elasticsearch.action.bulk.BulkRequest;
import org.elasticsearch.action.delete.DeleteRequest;
import org.elasticsearch.action.update.UpdateRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

@Service
public class EsBackupService {
    private static final Logger logger = LoggerFactory.getLogger(EsBackupService.class);

    /**
     * No default is given, so startup fails if elasticsearch.backup.enable cannot be resolved.
     */
    @Value("${elasticsearch.backup.enable}")
    private boolean enable;

    /**
     * Optional injection: without a bean named backupClient this stays null, and every method
     * returns without doing anything.
     */
    @Qualifier("backupClient")
    @Autowired(required = false)
    private RestHighLevelClient backupClient;


    /**
     * The request is sent later on another thread, so a request object the caller changes after
     * this call may be sent in its changed state.
     */
    @Async(TaskThreadPool.ASYNC_POOL_EXECUTOR)
    public void update(UpdateRequest request, RequestOptions options){
        try {
            if(backupClient == null || !enable){
                return ;
            }
            backupClient.update(request,options);
            logger.info("EsBackupService.update success");
        }catch (Exception e){
            logger.error("EsBackupService.update error:",e);
        }
    }

    @Async(TaskThreadPool.ASYNC_POOL_EXECUTOR)
    public void bulk(BulkRequest bulkRequest, RequestOptions options){
        try {
            if(backupClient == null || !enable){
                return ;
            }
            backupClient.bulk(bulkRequest,options);
            logger.info("EsBackupService.bulk success");
        }catch (Exception e){
            logger.error("EsBackupService.bulk error:",e);
        }
    }

    @Async(TaskThreadPool.ASYNC_POOL_EXECUTOR)
    public void deleteIndex(DeleteIndexRequest deleteIndexRequest, RequestOptions options){
        try {
            if(backupClient == null || !enable){
                return ;
            }
            // Index deletion goes through the indices client rather than the document API used by
            // the other methods.
            backupClient.indices().delete(deleteIndexRequest,options);
            logger.info("EsBackupService.deleteIndex success");
        }catch (Exception e){
            logger.error("EsBackupService.deleteIndex error:",e);
        }
    }

    @Async(TaskThreadPool.ASYNC_POOL_EXECUTOR)
    public void delete(DeleteRequest deleteRequest, RequestOptions options){
        try {
            if(backupClient == null || !enable){
                return ;
            }
            backupClient.delete(deleteRequest,options);
            logger.info("EsBackupService.delete success");
        }catch (Exception e){
            logger.error("EsBackupService.delete error:",e);
        }
    }
}
