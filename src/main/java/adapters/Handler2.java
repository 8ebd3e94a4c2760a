package adapters;

/**
 * A handler a parser calls while it reads; ParserConfig keeps a list of them.
 */
public interface Handler2 {
}
