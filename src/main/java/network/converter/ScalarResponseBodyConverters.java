/*
 * Converters that read a whole response body as text and parse it into one scalar value.
 * ScalarConverterFactory picks the converter by the declared return type and reuses its INSTANCE.
 * Each converter reads the body with string(), which loads it fully into memory and decodes it
 * using the charset from the content type, UTF-8 when none is given. Parse errors from the valueOf
 * methods propagate to the Retrofit caller.
 */
package network.converter;

import okhttp3.ResponseBody;

import java.io.IOException;

import retrofit2.Converter;

public final class ScalarResponseBodyConverters {

    public static final class StringResponseBodyConverter implements Converter<ResponseBody, String> {
        public static final StringResponseBodyConverter INSTANCE = new StringResponseBodyConverter();

        @Override
        public String convert(ResponseBody value) throws IOException {
            // The body text is returned exactly as read, so an empty body gives an empty string.
            return value.string();
        }
    }

    public static final class BooleanResponseBodyConverter implements Converter<ResponseBody, Boolean> {
        public static final BooleanResponseBodyConverter INSTANCE = new BooleanResponseBodyConverter();

        @Override
        public Boolean convert(ResponseBody value) throws IOException {
            // Boolean.valueOf never throws: "true" in any letter case gives true, and any other
            // text, including "1" or "yes", gives false.
            return Boolean.valueOf(value.string());
        }
    }

    public static final class ByteResponseBodyConverter implements Converter<ResponseBody, Byte> {
        public static final ByteResponseBodyConverter INSTANCE = new ByteResponseBodyConverter();

        @Override
        public Byte convert(ResponseBody value) throws IOException {
            // Throws NumberFormatException for text outside -128 to 127; "200" fails here.
            return Byte.valueOf(value.string());
        }
    }

    public static final class CharacterResponseBodyConverter implements Converter<ResponseBody, Character> {
        public static final CharacterResponseBodyConverter INSTANCE = new CharacterResponseBodyConverter();

        @Override
        public Character convert(ResponseBody value) throws IOException {
            // Exactly one character is required; "a" gives 'a', while "ab" throws with length 2
            // and an empty body with length 0.
            String body = value.string();
            if (body.length() == 1) {
                return Character.valueOf(body.charAt(0));
            }
            throw new IOException("Expected body of length 1 for Character conversion but was " + body.length());
        }
    }

    public static final class DoubleResponseBodyConverter implements Converter<ResponseBody, Double> {
        public static final DoubleResponseBodyConverter INSTANCE = new DoubleResponseBodyConverter();

        @Override
        public Double convert(ResponseBody value) throws IOException {
            // Double.valueOf trims surrounding whitespace, so "2.5\n" parses to 2.5.
            return Double.valueOf(value.string());
        }
    }

    public static final class FloatResponseBodyConverter implements Converter<ResponseBody, Float> {
        public static final FloatResponseBodyConverter INSTANCE = new FloatResponseBodyConverter();

        @Override
        public Float convert(ResponseBody value) throws IOException {
            // Like Double, surrounding whitespace is trimmed before parsing.
            return Float.valueOf(value.string());
        }
    }

    public static final class IntegerResponseBodyConverter implements Converter<ResponseBody, Integer> {
        public static final IntegerResponseBodyConverter INSTANCE = new IntegerResponseBodyConverter();

        @Override
        public Integer convert(ResponseBody value) throws IOException {
            // Integer.valueOf does not trim, so a body of "42\n" throws NumberFormatException.
            return Integer.valueOf(value.string());
        }
    }

    public static final class LongResponseBodyConverter implements Converter<ResponseBody, Long> {
        public static final LongResponseBodyConverter INSTANCE = new LongResponseBodyConverter();

        @Override
        public Long convert(ResponseBody value) throws IOException {
            // Same parsing rules as Integer, over the long range.
            return Long.valueOf(value.string());
        }
    }

    public static final class ShortResponseBodyConverter implements Converter<ResponseBody, Short> {
        public static final ShortResponseBodyConverter INSTANCE = new ShortResponseBodyConverter();

        @Override
        public Short convert(ResponseBody value) throws IOException {
            // Throws for values outside -32768 to 32767.
            return Short.valueOf(value.string());
        }
    }
}
