/*
 * Lets Retrofit send InputStream parameters as raw octet-stream request bodies. toRequestBody
 * hands out RequestBodyConverter only for declared types that are InputStream classes, and that
 * converter wraps each stream through InputStreamRequestBody with the shared media type.
 */
package de.velvitra.android.api;

import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.RequestBody;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit.Converter;

public class InputStreamConverterFactory extends Converter.Factory {
    public static Converter.Factory create() {
        return new InputStreamConverterFactory();
    }

    private static final MediaType MEDIA_TYPE = MediaType.parse("application/octet-stream");

    @Override
    public Converter<?, RequestBody> toRequestBody(Type type, Annotation[] annotations) {
        // Parameterized types are not Class instances and fail this check; returning null lets
        // Retrofit ask its other factories.
        if (type instanceof Class && InputStream.class.isAssignableFrom((Class<?>) type)) {
            return new RequestBodyConverter();
        }
        return null;
    }

    public static class RequestBodyConverter implements Converter<InputStream, RequestBody> {
        @Override
        public RequestBody convert(InputStream value) throws IOException {
            return InputStreamRequestBody.create(MEDIA_TYPE, value);
        }
    }
}
