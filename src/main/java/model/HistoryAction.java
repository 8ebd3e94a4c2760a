package model;

/**
 * Action of a favorite or view-history request; it picks the request's path and parameters.
 */
public enum HistoryAction {
    ADD,
    DELETE,
    CLEAR,
    QUERY
}
