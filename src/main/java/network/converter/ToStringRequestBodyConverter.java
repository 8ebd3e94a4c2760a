/*
 * Sends any value as a UTF-8 plain-text request body using String.valueOf, so a null value becomes
 * the text "null".
 */
package network.converter;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.IOException;

import retrofit2.Converter;

public final class ToStringRequestBodyConverter<T> implements Converter<T, RequestBody> {
    public static final ToStringRequestBodyConverter<Object> INSTANCE = new ToStringRequestBodyConverter<>();
    public static final MediaType MEDIA_TYPE = MediaType.get("text/plain; charset=UTF-8");

    @Override
    public RequestBody convert(T t) throws IOException {
        return RequestBody.create(MEDIA_TYPE, String.valueOf(t));
    }
}
