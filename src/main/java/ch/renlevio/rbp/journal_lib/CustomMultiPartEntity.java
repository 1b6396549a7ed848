/*
 * Wraps the stream given to writeTo in a counting filter, so the listener learns the running total
 * of body bytes after each write. Each writeTo call builds a fresh counter, so the total starts
 * again at zero whenever the body is written anew. The listener runs on the writing thread, after
 * the bytes have reached the wrapped stream.
 */
package ch.renlevio.rbp.journal_lib;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that reports the bytes of its body written so far, counted anew on every
 * write (a post may be sent more than once).
 */
public class CustomMultiPartEntity extends MultipartEntity {

    public interface ProgressListener {
        void transferred(long num);
    }

    private final ProgressListener listener;

    public CustomMultiPartEntity(HttpMultipartMode mode, ProgressListener listener) {
        super(mode);
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream outstream) throws IOException {
        // A new counter per call keeps a repeated send from adding to the previous send's total.
        super.writeTo(new CountingOutputStream(outstream, this.listener));
    }

    private static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long transferred = 0;

        public CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // Writing the whole slice straight to out counts len once, instead of passing each
            // byte through write(int).
            out.write(b, off, len);
            this.transferred += len;
            // The listener gets the cumulative count, not the chunk size: chunks of 4096 and then
            // 100 bytes report 4096 and then 4196.
            this.listener.transferred(this.transferred);
        }

        @Override
        public void write(int b) throws IOException {
            out.write(b);
            this.transferred++;
            this.listener.transferred(this.transferred);
        }
    }
}
