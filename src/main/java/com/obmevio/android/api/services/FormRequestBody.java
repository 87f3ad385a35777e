/*
 * Form body that AuthInterceptor fills with wg_-prefixed fields. FormBuilder collects names and
 * values in order, build copies them into fixed lists, and the body URL-encodes each pair only
 * when written. contentLength encodes once into a scratch buffer to count bytes, and writeTo
 * encodes again straight into the sink, so both paths produce the same bytes.
 */
package com.obmevio.android.api.services;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.Buffer;
import okio.BufferedSink;

/**
 * URL-encoded form body built from parallel lists of names and values.
 */
class FormRequestBody extends RequestBody {

    private final List<String> names;
    private final List<String> values;

    private FormRequestBody(List<String> encodedNames, List<String> encodedValues) {
        // Copied, then wrapped as unmodifiable, so adding to the builder after build does not
        // change a body already built.
        names = Collections.unmodifiableList(new ArrayList<>(encodedNames));
        values = Collections.unmodifiableList(new ArrayList<>(encodedValues));
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse("application/x-www-form-urlencoded");
    }

    @Override
    public long contentLength() {
        return writeParams(null, true);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        writeParams(sink, false);
    }

    private long writeParams(BufferedSink writer, boolean countBytes) {
        // Counting uses a private Buffer so nothing reaches the sink; writing puts bytes straight
        // into the sink's buffer.
        Buffer buffer = countBytes ? new Buffer() : writer.buffer();
        try {
            for (int i = 0, size = names.size(); i < size; i++) {
                if (i > 0) {
                    buffer.writeByte('&');
                }
                // URLEncoder turns spaces into +, so name wg_role_name with value a b is written
                // as wg_role_name=a+b.
                buffer.writeUtf8(URLEncoder.encode(names.get(i), "UTF-8"));

                buffer.writeByte('=');
                buffer.writeUtf8(URLEncoder.encode(values.get(i), "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (countBytes) {
            // Return the content length.
            long byteCount = buffer.size();
            // Clearing releases the scratch bytes once their count has been read.
            buffer.clear();
            return byteCount;

        } else {
            // writeTo ignores this return value; only the counting path uses a result.
            return 0L;
        }
    }

    public static final class FormBuilder {
        private final List<String> names = new ArrayList<>();
        private final List<String> values = new ArrayList<>();

        public FormBuilder add(String name, String value) {
            // Names and values stay parallel by index; the same name may be added more than once,
            // and each copy is written.
            names.add(name);
            values.add(value);
            return this;
        }

        public FormRequestBody build() {
            return new FormRequestBody(names, values);
        }
    }
}
