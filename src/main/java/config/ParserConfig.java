/*
 * Holds the settings for a parser as public, mutable fields, each also reachable through a getter
 * and setter. A fresh config uses the Charsets2.DEFAULT charset, the default adapter registry and
 * constructor factory, and empty handler, converter and filter arrays, so none of those arrays
 * starts out null; the root name and the type adapter map do start out null. setTypeAdapters
 * writes into whichever registry is set at that moment, so call setAdapterRegistry first when both
 * are used.
 */
package config;

import adapters.AdapterRegistry;
import adapters.Converter;
import adapters.Handler2;

import charsets.Charsets2;

import parsing.ConstructorFactory;
import parsing.Filter;

import java.nio.charset.Charset;
import java.util.Map;

public class ParserConfig {
    public Charset charset = Charsets2.DEFAULT;
    public String rootName;
    public Map<Class<?>, Converter> typeAdapters;

    public AdapterRegistry adapterRegistry = AdapterRegistry.getDefault();
    public ConstructorFactory constructorFactory = ConstructorFactory.getDefault();

    public Handler2[] handlers = new Handler2[0];
    public Converter[] converters = new Converter[0];
    public Filter[] filters = new Filter[0];

    public ParserConfig() {
    }

    /**
     * Copies each map entry into the current adapterRegistry, then stores the map itself. A null
     * map is ignored and leaves the earlier map and registry as they were. Replacing the registry
     * later does not copy these entries into the new one.
     */
    public void setTypeAdapters(Map<Class<?>, Converter> adapters) {
        if (adapters == null) return;
        for (Map.Entry<Class<?>, Converter> entry : adapters.entrySet()) {
            this.adapterRegistry.put(entry.getKey(), entry.getValue());
        }
        this.typeAdapters = adapters;
    }

    public Charset getCharset() {
        return charset;
    }

    public Map<Class<?>, Converter> getTypeAdapters() {
        return typeAdapters;
    }

    public String getRootName() {
        return rootName;
    }

    public Filter[] getFilters() {
        return filters;
    }

    public ConstructorFactory getConstructorFactory() {
        return constructorFactory;
    }

    public AdapterRegistry getAdapterRegistry() {
        return adapterRegistry;
    }

    public Converter[] getConverters() {
        return converters;
    }

    public Handler2[] getHandlers() {
        return handlers;
    }

    public void setCharset(Charset charset) {
        this.charset = charset;
    }

    public void setRootName(String rootName) {
        this.rootName = rootName;
    }

    public void setFilters(Filter... filters) {
        this.filters = filters;
    }

    public void setConstructorFactory(ConstructorFactory constructorFactory) {
        this.constructorFactory = constructorFactory;
    }

    public void setAdapterRegistry(AdapterRegistry adapterRegistry) {
        this.adapterRegistry = adapterRegistry;
    }

    /**
     * The varargs setters store the given array itself; calling one with no arguments sets an
     * empty array.
     */
    public void setConverters(Converter... converters) {
        this.converters = converters;
    }

    public void setHandlers(Handler2... handlers) {
        this.handlers = handlers;
    }
}
