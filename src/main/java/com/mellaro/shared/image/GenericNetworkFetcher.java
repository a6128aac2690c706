/*
 * Connects OkHttp to Fresco's image pipeline. createFetchState wraps each request, and fetch
 * issues an asynchronous GET whose outcome goes to Fresco's callback. A cancellation hook on the
 * producer context cancels the OkHttp call, and both error paths check isCanceled so that a
 * cancelled request is reported as a cancellation. The body is closed once onResponse returns, so
 * the stream can be read only during that callback.
 */
package com.mellaro.shared.image;

import com.facebook.imagepipeline.image.EncodedImage;
import com.facebook.imagepipeline.producers.BaseNetworkFetcher;
import com.facebook.imagepipeline.producers.BaseProducerContextCallbacks;
import com.facebook.imagepipeline.producers.Consumer;
import com.facebook.imagepipeline.producers.FetchState;
import com.facebook.imagepipeline.producers.NetworkFetcher;
import com.facebook.imagepipeline.producers.ProducerContext;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Fresco's network fetcher for http and https images, over one shared OkHttp client. A cancelled
 * request cancels its call.
 */
public class GenericNetworkFetcher extends BaseNetworkFetcher<FetchState> {
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 15000;

    /**
     * One client per fetcher instance, so all its requests share one connection pool and these
     * timeouts.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
            .build();

    @Override
    public FetchState createFetchState(Consumer<EncodedImage> consumer, ProducerContext producerContext) {
        return new FetchState(consumer, producerContext);
    }

    @Override
    public void fetch(final FetchState fetchState, final NetworkFetcher.Callback callback) {
        Request request = new Request.Builder()
                .url(fetchState.getUri().toString())
                .get()
                .build();
        final Call call = client.newCall(request);

        // Registered before the call is enqueued, so a cancellation requested from then on stops
        // the call.
        fetchState.getContext().addCallbacks(new BaseProducerContextCallbacks() {
            @Override
            public void onCancellationRequested() {
                call.cancel();
            }
        });

        call.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // OkHttp reports a cancelled call through onFailure, so isCanceled separates a
                // user cancel from a network error.
                if (call.isCanceled()) {
                    callback.onCancellation();
                } else {
                    callback.onFailure(e);
                }
            }

            @Override
            public void onResponse(Call call, Response response) {
                ResponseBody body = response.body();
                try {
                    // A reply outside 2xx becomes a failure; the finally block still closes the
                    // body.
                    if (!response.isSuccessful()) {
                        callback.onFailure(new IOException("Unexpected HTTP code " + response.code()));
                        return;
                    }
                    // contentLength is already -1 when the server sends no length and passes
                    // through unchanged; lengths too large for an int are mapped to -1 too.
                    long length = body.contentLength();
                    // -1 tells Fresco the length is unknown.
                    callback.onResponse(body.byteStream(), length > Integer.MAX_VALUE ? -1 : (int) length);
                } catch (Exception e) {
                    // An exception from reading the body or from the callback counts as a failure
                    // unless the call was cancelled meanwhile.
                    if (call.isCanceled()) {
                        callback.onCancellation();
                    } else {
                        callback.onFailure(e);
                    }
                } finally {
                    body.close();
                }
            }
        });
    }
}
