/*
 * Wraps an OkHttp response body so that reading through source() updates a listener with a
 * whole-number percentage. The forwarding source is built once and cached, so its counters cover
 * the single pass over the body. Length and type are taken from the wrapped body.
 */
package co.ralravio.api;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Wraps a response body and reports the percentage read each time it changes while the body is
 * read.
 */
public class ProgressResponseBody extends ResponseBody {
    private final ResponseBody responseBody;
    private final ProgressListener progressListener;
    /**
     * Built on the first source() call; later calls return the same instance, so progress keeps
     * counting from where it was.
     */
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody responseBody, ProgressListener progressListener) {
        this.responseBody = responseBody;
        this.progressListener = progressListener;
    }

    @Override
    public MediaType contentType() {
        return responseBody.contentType();
    }

    @Override
    public long contentLength() {
        return responseBody.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(new ForwardingSource(responseBody.source()) {
                private long totalRead = 0;
                private int lastProgress = -1;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    // A return of -1 marks the end of the stream.
                    long read = super.read(sink, byteCount);
                    long length = contentLength();
                    // The end marker adds nothing to the running total.
                    totalRead += read != -1 ? read : 0;
                    // Without a known length only the end is reported.
                    if (read == -1 || length > 0) {
                        // Integer percentage, for example 2,500 of 10,000 bytes gives 25; the end
                        // of the stream always reports 100.
                        int progress = read == -1 ? 100 : (int) (totalRead * 100 / length);
                        // The listener is called only when the percentage changes, so many small
                        // reads within the same percent produce one call.
                        if (progress != lastProgress) {
                            lastProgress = progress;
                            progressListener.onProgress(progress);
                        }
                    }
                    return read;
                }
            });
        }
        return bufferedSource;
    }
}
