package cn.drarito.mobile.tv.resource;

import android.util.Base64;

import okhttp3.ResponseBody;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Converter factory for response bodies that carry Base64-encoded JSON.
 */
public class GsonConverterFactory extends Converter.Factory {

    /**
     * Create an instance using a default {@link Gson} instance for conversion.
     */
    public static GsonConverterFactory createDefault() {
        return create(new Gson());
    }

    /**
     * Create an instance using {@code gson} for conversion. {@code gson} must not
     * be {@code null}.
     */
    public static GsonConverterFactory create(Gson gson) {
        return new GsonConverterFactory(gson);
    }

    public final Gson gson;

    public GsonConverterFactory(Gson gson) {
        // Failing here means a missing Gson shows up when the factory is built, not later at the
        // first response.
        if (gson == null) throw new NullPointerException("gson == null");
        this.gson = gson;
    }

    /**
     * Returns a converter that Base64-decodes the body before parsing it as JSON.
     */
    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations,
                                                         Retrofit retrofit) {
        // The adapter is looked up once, when the converter is built, and then reused for every
        // response of this type.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new GsonResponseBodyConverter<>(adapter);
    }

    public static class GsonResponseBodyConverter<T> implements Converter<ResponseBody, T> {

        public final TypeAdapter<T> gsonAdapter;

        public GsonResponseBodyConverter(TypeAdapter<T> gsonAdapter) {
            this.gsonAdapter = gsonAdapter;
        }

        @Override
        public T convert(ResponseBody value) throws IOException {

            // The whole body is read into one string before it is decoded.
            String body = value.string();

            /**
             * decode
             */
            final String jsonString = new String(Base64.decode(body, Base64.DEFAULT));
            // The decoded bytes become text in the platform charset, which is UTF-8 on Android.
            // Malformed Base64 throws IllegalArgumentException, not IOException.
            return this.gsonAdapter.fromJson(jsonString);
        }
    }
}
