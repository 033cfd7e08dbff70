package app.common;

/**
 * Constant order defines ordinal values, so inserting or reordering constants shifts ordinal()
 * results.
 */
public enum CaptureMode {
    OUTLINE, SCREENSHOT, FULL
}
