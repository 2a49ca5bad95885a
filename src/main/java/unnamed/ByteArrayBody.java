/*
 * Sends a slice of a byte array as an OkHttp request body, reporting the given media type and a
 * length equal to the slice size.
 */
package unnamed;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

public final class ByteArrayBody extends RequestBody {
    public final MediaType contentType;
    public final int contentLength;
    public final byte[] content;
    public final int offset;

    public ByteArrayBody(MediaType contentType, byte[] content, int contentLength, int offset) {
        this.contentType = contentType;
        this.contentLength = contentLength;
        this.content = content;
        this.offset = offset;
    }

    @Override
    public final long contentLength() {
        return this.contentLength;
    }

    @Override
    public final MediaType contentType() {
        return this.contentType;
    }

    @Override
    public final void writeTo(BufferedSink bufferedSink) throws IOException {
        // getClass throws NullPointerException on a null sink before anything is written.
        bufferedSink.getClass();
        // Writes exactly contentLength bytes starting at offset, matching contentLength(). offset
        // plus contentLength must stay within content or the write fails.
        bufferedSink.write(this.content, this.offset, this.contentLength);
    }
}
