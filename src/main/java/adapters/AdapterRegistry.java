package adapters;

import java.util.HashMap;
import java.util.Map;

/**
 * The converter to use for each type.
 */
public class AdapterRegistry {

    public final Map<Class<?>, Converter> converters = new HashMap<Class<?>, Converter>();

    /**
     * A new registry with no converters, so registries of different configurations stay apart.
     */
    public static AdapterRegistry getDefault() {
        return new AdapterRegistry();
    }

    /**
     * Registers the converter for type, replacing an earlier one.
     */
    public void put(Class<?> type, Converter converter) {
        converters.put(type, converter);
    }
}
