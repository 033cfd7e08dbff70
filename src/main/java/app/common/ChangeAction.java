package app.common;

/**
 * Declaration order sets each constant's ordinal, so reordering changes ordinal() and compareTo
 * results.
 */
public enum ChangeAction {
    ADD, UPDATE, DELETE, RESET
}
