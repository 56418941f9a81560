/*
 * An OkHttp interceptor that logs each request and its response through LoggerImpl under the tag
 * OkHttp, then returns the response unchanged. On the request side it logs the start line, body
 * type and length, and headers with Authorization masked, plus the body text when it looks
 * printable. On the response side it logs status, elapsed time, headers and a buffered copy of a
 * printable body. isPrintable and hasEncodedBody decide when a body is shown or left out. The
 * response body is read through a clone of its buffer, so the caller can still consume it.
 */
package com.lenovo.device.dolphin.impl.card;

import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.concurrent.TimeUnit;

import com.lenovo.device.dolphin.impl.logging.LoggerImpl;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.HttpHeaders;

import okio.Buffer;
import okio.BufferedSource;

public class LoggingInterceptor implements Interceptor {
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Fetched once at construction; every log line goes through it.
     */
    LoggerImpl logger;

    public LoggingInterceptor() {
        this.logger = LoggerImpl.getInstance();
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();

        RequestBody requestBody = request.body();
        boolean hasRequestBody = requestBody != null;

        Connection connection = chain.connection();
        // chain.connection() is null when installed as an application interceptor, so HTTP/1.1 is
        // shown in that case.
        Protocol protocol = connection != null ? connection.protocol() : Protocol.HTTP_1_1;
        String requestStartMessage = "--> " + request.method() + ' ' + request.url() + ' ' + protocol;
        if (hasRequestBody) {
            // contentLength is -1 when the length is unknown, and that value is printed as is.
            requestStartMessage += " (" + requestBody.contentLength() + "-byte body)";
        }
        logger.info("OkHttp", requestStartMessage);

        if (hasRequestBody) {
            // Request body headers are only present when installed as a network interceptor. Force
            // them to be included (when available) so their values are known.
            if (requestBody.contentType() != null) {
                logger.info("OkHttp", "Content-Type: " + requestBody.contentType());
            }
            if (requestBody.contentLength() != -1) {
                logger.info("OkHttp", "Content-Length: " + requestBody.contentLength());
            }
        }

        Headers headers = request.headers();
        for (int i = 0, count = headers.size(); i < count; i++) {
            String name = headers.name(i);
            // Skip headers from the request body as they are explicitly logged above.
            if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
                // Keep credentials out of the log.
                String value = "Authorization".equalsIgnoreCase(name) ? "***" : headers.value(i);
                logger.info("OkHttp", name + ": " + value);
            }
        }

        // There are three cases. With no body, only the END line is logged. With a
        // Content-Encoding other than identity, the body is not decoded. Otherwise a plain body is
        // written into a buffer so it can be logged.
        if (!hasRequestBody) {
            logger.info("OkHttp","--> END " + request.method());
        } else if (hasEncodedBody(request.headers())) {
            logger.info("OkHttp","--> END " + request.method() + " (encoded body omitted)");
        } else {
            Buffer buffer = new Buffer();
            // The body is serialized into a local buffer only for logging; the request passed to
            // proceed is the same object.
            requestBody.writeTo(buffer);

            Charset charset = UTF8;
            MediaType contentType = requestBody.contentType();
            if (contentType != null) {
                // charset(UTF8) returns the media type's charset parameter, or UTF-8 when it has
                // none.
                charset = contentType.charset(UTF8);
            }

            logger.info("OkHttp","");
            if (isPrintable(buffer)) {
                logger.info("OkHttp",buffer.readString(charset));
                logger.info("OkHttp","--> END " + request.method()
                        + " (" + requestBody.contentLength() + "-byte body)");
            } else {
                logger.info("OkHttp","--> END " + request.method() + " (binary "
                        + requestBody.contentLength() + "-byte body omitted)");
            }
        }

        // The timing covers only chain.proceed, that is, later interceptors plus the network
        // exchange.
        long startNs = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            // Logs the failure and rethrows the same exception, so callers still see the original
            // error.
            logger.info("OkHttp","<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

        ResponseBody responseBody = response.body();
        // Read before the body is buffered. A value of -1 means the length is unknown, and such a
        // body is still printed below.
        long contentLength = responseBody.contentLength();
        logger.info("OkHttp", "<-- " + response.code() + ' ' + response.message() + ' '
                + response.request().url() + " (" + tookMs + "ms" + ')');

        Headers responseHeaders = response.headers();
        for (int i = 0, count = responseHeaders.size(); i < count; i++) {
            logger.info("OkHttp", responseHeaders.name(i) + ": " + responseHeaders.value(i));
        }

        // hasBody is false for HEAD requests and for statuses such as 204 and 304 that normally
        // carry no body.
        if (!HttpHeaders.hasBody(response)) {
            logger.info("OkHttp","<-- END HTTP");
        } else if (hasEncodedBody(response.headers())) {
            logger.info("OkHttp","<-- END HTTP (encoded body omitted)");
        } else {
            BufferedSource source = responseBody.source();
            source.request(Long.MAX_VALUE); // Buffer the entire body.
            // buffer() exposes the source's own buffer, so reading it directly would remove bytes
            // from the caller's body; hence the clone below.
            Buffer buffer = source.buffer();

            Charset charset = UTF8;
            MediaType contentType = responseBody.contentType();
            if (contentType != null) {
                charset = contentType.charset(UTF8);
            }
            if (!isPrintable(buffer)) {

                logger.info("OkHttp","");
                logger.info("OkHttp","<-- END HTTP (binary " + buffer.size() + "-byte body omitted)");
                return response;
            }

            // An empty body of length 0 skips the text line but still logs the END line with its
            // byte count.
            if (contentLength != 0) {
                logger.info("OkHttp","");
                logger.info("OkHttp",buffer.clone().readString(charset));
            }

            logger.info("OkHttp","<-- END HTTP (" + buffer.size() + "-byte body)");
        }

        return response;
    }

    /**
     * Guesses whether a buffer holds text by decoding at most 16 code points from its first 64
     * bytes. Any control character other than whitespace means binary. An empty buffer counts as
     * printable.
     */
    static boolean isPrintable(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            // copyTo leaves the source buffer untouched, so the later readString still sees every
            // byte.
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false; // Truncated UTF-8 sequence.
        }
    }

    private boolean hasEncodedBody(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        // Any Content-Encoding other than identity, such as gzip, counts as encoded, and its body
        // is not logged.
        return contentEncoding != null && !contentEncoding.equalsIgnoreCase("identity");
    }
}
