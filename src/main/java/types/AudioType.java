package types;

/**
 * Audio track languages: abbr is the code the server sends for a track, fullName the name shown.
 */
public enum AudioType {
    CHINESE("zh", "Chinese"),
    ENGLISH("en", "English"),
    THAI("th", "Thai"),
    BURMESE("my", "Burmese");

    public final String abbr;
    public final String fullName;

    AudioType(String abbr, String fullName) {
        this.abbr = abbr;
        this.fullName = fullName;
    }
}
