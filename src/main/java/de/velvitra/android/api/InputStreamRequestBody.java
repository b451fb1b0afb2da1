package de.velvitra.android.api;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

/**
 * A request body streamed from an InputStream, which is read once and closed. Its length is
 * unknown, so it is sent chunked.
 */
public class InputStreamRequestBody extends RequestBody {
    private final MediaType contentType;
    private final InputStream stream;

    private InputStreamRequestBody(MediaType contentType, InputStream stream) {
        this.contentType = contentType;
        this.stream = stream;
    }

    public static RequestBody create(MediaType contentType, InputStream stream) {
        return new InputStreamRequestBody(contentType, stream);
    }

    @Override
    public MediaType contentType() {
        return contentType;
    }

    @Override
    public long contentLength() {
        return -1;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        try (Source source = Okio.source(stream)) {
            sink.writeAll(source);
        }
    }
}
