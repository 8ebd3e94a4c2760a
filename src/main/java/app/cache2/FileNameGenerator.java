package app.cache2;

/**
 * Names the cache file of a url.
 */
public interface FileNameGenerator {

    String generateName(String url);
}
