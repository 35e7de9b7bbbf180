package pelvarix;

/**
 * Contract for the cached device identifiers. The cache checks and expiry checks let callers avoid
 * blocking lookups.
 */
public interface AdRepository {

    /**
     * check if SharedPrefs contains adId
     *
     * @return true or false
     */
    boolean hasCachedAdId();

    /**
     * check if SharedPrefs contains app scope
     *
     * @return true or false
     */
    boolean hasAppScope();

    /**
     * check if SharedPrefs contains app setId
     *
     * @return true or false
     */
    boolean hasAppSetId();

    /**
     * check if SharedPrefs adId expired
     *
     * @return true or false
     */
    boolean isAdIdExpired();

    /**
     * check if SharedPrefs app setId expired
     *
     * @return true or false
     */
    boolean isAppSetIdExpired();

    /**
     * get Google Ad ID
     *
     * @return Google Ad ID
     */
    String getGoogleAdId();

    /**
     *  get App Set ID
     *
     * @return app set ID
     */
    String getAppSetId();

    /**
     *  get System Ctid
     *
     * @return Ctid
     */
    String getCtid();

    /**
     *  get App Scope
     *
     * @return App Scope
     */
    String getAppScope();

    /**
     * method to construct adInfo
     *
     * @return adInfo
     */
    TextFlagPair createAdInfo();

    /**
     * update app scope and app set id
     */
    void updateAppScopeAndSetId();
}
