package pelvarix;

/**
 * A cache the splash ad keeps its data in.
 */
public interface AdConfig {
    void setDescription(String description);
}
