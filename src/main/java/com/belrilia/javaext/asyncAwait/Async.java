package com.belrilia.javaext.asyncAwait;

import com.belrilia.javaext.delegate.Action;

import java.util.concurrent.ExecutionException;

import java9.util.concurrent.CompletableFuture;

public class Async {

    /**
     * Runs f on a new thread and blocks until f calls the callback it is given. If f neither calls
     * it nor throws, await never returns.
     */
    public static <T> T await(Action._1<Action._1<T>> f) throws ExecutionException, InterruptedException {
        CompletableFuture<T> future = new CompletableFuture<>();
        new Thread(()->{
            try {
                f.$(future::complete);
            } catch (Throwable e) {
                future.completeExceptionally(e);
            }
        }).start();
        return future.get();
    }

}
