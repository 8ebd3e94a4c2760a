package parsing;

/**
 * A filter a parser applies to what it reads; ParserConfig keeps a list of them.
 */
public interface Filter {
}
