package parsing;

/**
 * Object factory of a parser configuration. ParserConfig only holds it, so it has no factory
 * methods yet.
 */
public class ConstructorFactory {

    public static final ConstructorFactory DEFAULT = new ConstructorFactory();

    /** The shared factory; it keeps no state. */
    public static ConstructorFactory getDefault() {
        return DEFAULT;
    }
}
