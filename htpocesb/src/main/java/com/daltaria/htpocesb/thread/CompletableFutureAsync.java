/*
 * Imports several CSV files from one directory in parallel on a static pool of 15 threads. execute
 * starts one handle task per file name, waits for all of them, logs the total elapsed time and
 * then shuts the pool down, after which the pool accepts no more tasks. Each task builds the full
 * path, runs the synchronous single-file import and then sleeps three seconds. A failure is logged
 * for its own task without stopping the others.
 */
package com.daltaria.htpocesb.thread;

import com.daltaria.common.service.InfluxDBService;
import com.daltaria.common.utils.DateUtil;
import com.daltaria.htpocesb.component.CsvWriteInfluxDBComponent;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Function;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class CompletableFutureAsync {

    /**
     * Static and shared by every call: at most 15 files import at once, and any extra files wait
     * in the pool's queue.
     */
    protected static ExecutorService EXECUTOR_POOL = Executors.newFixedThreadPool(15);

    public static void execute(InfluxDBService influxDBConnect, String filePath, List<String> fileNameList) {

        long startTime = System.currentTimeMillis();

        CompletableFuture<Void> allFutures = CompletableFuture.allOf(fileNameList
                .stream()
                .map(fileName -> handle(influxDBConnect, filePath, fileName))
                .toArray(CompletableFuture[]::new));
        // Blocks the caller until every task ends. Because handle turns its exceptions into null
        // results, this join does not throw for failed files.
        allFutures.join();
        // Registered after join, so the future is already complete, the callback runs at once on
        // the calling thread, and isDone is true.
        allFutures.whenComplete(new BiConsumer<Void, Throwable>() {
            @Override
            public void accept(Void aVoid, Throwable throwable) {
                if (allFutures.isDone()) {
                    log.info("Task execution success, time-consuming:【\u001B[31m{}\u001B[0m】", DateUtil.timeConsuming(startTime, System.currentTimeMillis()));
                }
                // The pool threads are non-daemon, so the JVM can exit only after this shutdown.
                EXECUTOR_POOL.shutdown();
            }
        });
    }

    public static CompletableFuture<Void> handle(InfluxDBService influxDBConnect, String filePath, String fileName) {
        return CompletableFuture.runAsync(() -> {
            // Joins with the platform's separator, e.g. dir and a.csv give dir/a.csv on Linux.
            String csvFilePath = String.format("%s%s%s", filePath, File.separator, fileName);
            log.info("Start to read Csv file data, file path:  【\u001B[31m{}\u001B[0m】", csvFilePath);

            CsvWriteInfluxDBComponent.invoke(influxDBConnect, csvFilePath);

            try {
                // Each task keeps its pool thread for three more seconds after its import, which
                // adds to the logged total time.
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }, EXECUTOR_POOL).exceptionally(new Function<Throwable, Void>() {
            @Override
            public Void apply(Throwable throwable) {
                // Reached only by exceptions not caught inside the task. Returning null completes
                // the task normally, so allOf still waits for the other files.
                log.info("线程[{}]发生了异常, 继续执行其他线程,错误详情[{}]", Thread.currentThread().getName(), throwable.getMessage());
                return null;
            }
        });
    }
}
