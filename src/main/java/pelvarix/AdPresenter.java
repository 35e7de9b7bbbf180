package pelvarix;

/**
 * Presentation hooks of an ad view.
 */
public interface AdPresenter {

    interface ShowListener {
        void onShow();
    }
}
