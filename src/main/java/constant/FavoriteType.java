package constant;

/**
 * Scope of a favorite query or clear; code is sent as "ft" (query) or "ct" (clear).
 */
public enum FavoriteType {
    /** Every kind of content. */
    ALL("0");

    public final String code;

    FavoriteType(String code) {
        this.code = code;
    }
}
