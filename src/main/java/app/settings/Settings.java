package app.settings;

/**
 * The app settings a ContextProvider hands to shared code. No shared code reads a setting from
 * it yet, so it carries none.
 */
public class Settings {
}
