package model;

/**
 * Scope of a view-history query or clear; id is sent as "vt" (query) or "ct" (clear).
 */
public enum HistoryType {
    /** Every kind of content. */
    ALL("0");

    public final String id;

    HistoryType(String id) {
        this.id = id;
    }
}
