/*
 * Lets another thread cancel the OkHttp calls that a lookup thread makes while a scope is bound to
 * it. bind() puts the scope in a thread-local slot, and the returned Binding restores the previous
 * one. execute() registers each call with the current scope and wraps its body so the call is
 * released at EOF, on error or on close. cancel() sets the flag and cancels every registered call.
 * commitIfActive() shares that lock, so a commit and a cancel cannot interleave.
 */
package com.zenrorio.lfm;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.HashSet;
import java.util.Set;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/** Binds internally-created OkHttp calls to a lyrics lookup so cancellation can interrupt network I/O. */
final class CallScope {
    /**
     * Thread-local so the static execute() and checkCurrent() find the scope bound on the calling
     * thread; nested binds stack through Binding.previous.
     */
    private static final ThreadLocal<CallScope> CURRENT = new ThreadLocal<>();

    /**
     * Guarded by this object's monitor; holds calls from register until release so cancel() can
     * reach them.
     */
    private final Set<Call> calls = new HashSet<>();
    /**
     * Volatile because the body wrapper and currentCancelled() read it without the lock while
     * cancel() may write it from another thread.
     */
    private volatile boolean cancelled;

    static void checkCurrent() throws InterruptedIOException {
        if (currentCancelled()) throw new InterruptedIOException("Lyrics lookup cancelled");
    }

    /**
     * Returns false when no scope is bound, so an interrupted thread with no scope is not treated
     * as cancelled.
     */
    static boolean currentCancelled() {
        CallScope scope = CURRENT.get();
        return scope != null && (scope.cancelled || Thread.currentThread().isInterrupted());
    }

    /**
     * Executes through the associated scope. Body ownership is preserved: the call remains active
     * until the response is closed or the wrapped stream reaches EOF/IOException.
     */
    static Response execute(Call call) throws IOException {
        CallScope scope = CURRENT.get();
        // With no scope bound, the call runs unregistered and its body is not wrapped.
        if (scope == null) return call.execute();
        // register refuses once the scope is cancelled or the thread is interrupted, and the call
        // is cancelled so it never runs.
        if (!scope.register(call)) {
            call.cancel();
            throw new InterruptedIOException("Lyrics lookup cancelled");
        }

        Response response = null;
        try {
            checkCurrent();
            response = call.execute();
            // Rejects a response that completed just as the scope was cancelled; the catch below
            // closes it.
            checkCurrent();
            ResponseBody body = response.body();
            // With no body there is nothing left to stream, so the call leaves the scope at once.
            if (body == null) {
                scope.release(call);
                return response;
            }

            // The call stays registered while the body streams, so cancel() can still stop the
            // transfer; a read after cancellation throws even if buffered data remains.
            BufferedSource source = Okio.buffer(new ForwardingSource(body.source()) {
                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    try {
                        if (scope.cancelled) throw new InterruptedIOException("Lyrics lookup cancelled");
                        long read = super.read(sink, byteCount);
                        // release can run more than once, for example at EOF and again on close;
                        // removing an absent call from the set does nothing.
                        if (read == -1L) scope.release(call);
                        return read;
                    } catch (IOException exception) {
                        scope.release(call);
                        throw exception;
                    }
                }

                @Override
                public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        scope.release(call);
                    }
                }
            });
            // Same headers and status, but the body's source is the wrapped stream; type and
            // length come from the original body.
            return response.newBuilder().body(new ResponseBody() {
                @Override
                public MediaType contentType() {
                    return body.contentType();
                }

                @Override
                public long contentLength() {
                    return body.contentLength();
                }

                @Override
                public BufferedSource source() {
                    return source;
                }
            }).build();
        } catch (IOException | RuntimeException exception) {
            if (response != null) response.close();
            scope.release(call);
            throw exception;
        }
    }

    /**
     * Synchronized with cancel(), so a call is either in the set before cancel() copies it or
     * refused because the flag is already set.
     */
    private synchronized boolean register(Call call) {
        if (cancelled || Thread.currentThread().isInterrupted()) return false;
        calls.add(call);
        return true;
    }

    private synchronized void release(Call call) {
        calls.remove(call);
    }

    /**
     * Meant for try-with-resources around a lookup so the thread's earlier scope, or none, comes
     * back afterwards.
     */
    static final class Binding implements AutoCloseable {
        private final CallScope previous;

        private Binding(CallScope previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            if (previous == null) CURRENT.remove();
            else CURRENT.set(previous);
        }
    }

    Binding bind() {
        CallScope previous = CURRENT.get();
        CURRENT.set(this);
        return new Binding(previous);
    }

    void cancel() {
        Call[] active;
        synchronized (this) {
            cancelled = true;
            active = calls.toArray(new Call[0]);
            calls.clear();
        }
        // Calls are cancelled after the lock is released, so release() from failing streams on
        // other threads can still take it.
        for (Call call : active) call.cancel();
    }

    /**
     * The commit runs under the same lock that cancel() takes. Once the flag is set no commit
     * starts, and a commit already running finishes before cancel() goes on. Returns false without
     * running when cancelled or interrupted.
     */
    synchronized boolean commitIfActive(Runnable commit) {
        if (cancelled || Thread.currentThread().isInterrupted()) return false;
        commit.run();
        return true;
    }

    boolean isCancelled() {
        return cancelled;
    }
}
