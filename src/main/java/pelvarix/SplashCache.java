package pelvarix;

/**
 * A cache the splash ad keeps its data in.
 */
public interface SplashCache {
    void setDescription(String description);
}
