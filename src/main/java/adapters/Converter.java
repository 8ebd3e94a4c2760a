package adapters;

/**
 * Converts values of one type for a parser; ParserConfig registers converters by type.
 */
public interface Converter {
}
