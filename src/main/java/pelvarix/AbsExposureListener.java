package pelvarix;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import com.vpon.pojo.VponObstructView;

import java.util.List;

/**
 * Measures how much of an ad view is on screen on every layout and scroll: the share of its area
 * that is visible and not covered by an overlap view, reported through onViewablePercentChanged;
 * the first exposure above zero calls onExposed once.
 */
public abstract class AbsExposureListener implements ViewTreeObserver.OnScrollChangedListener, ViewTreeObserver.OnGlobalLayoutListener {
    public View view;
    public boolean exposed = false;
    public double exposurePercent = 0;
    public Rect exposedRect = new Rect();

    public AbsExposureListener(View view) {
        this.view = view;
    }

    public abstract String getAdType();

    public abstract List<VponObstructView> getObstructViews();

    public abstract String getLogPrefix();

    public abstract List<VponObstructView> getCoveredObstructs();

    public abstract List<View> getOverlapViews();

    public abstract void onExposed();

    public void onViewablePercentChanged(double viewablePercent, Rect exposedRect, Rect totalRect, Rect clipRect) {
    }

    public void stopMeasure() {
        exposurePercent = 0;
        exposedRect.setEmpty();
    }

    @Override
    public void onGlobalLayout() {
        measure();
    }

    @Override
    public void onScrollChanged() {
        measure();
    }

    public boolean isViewOnScreen() {
        return view != null && view.isShown() && view.getGlobalVisibleRect(new Rect());
    }

    public double getExposurePercent() {
        return exposurePercent;
    }

    public Rect getExposedRect() {
        return exposedRect;
    }

    /**
     * The on-screen rect of a view (its position and size).
     */
    public static Rect screenRect(View v) {
        int[] loc = {0, 0};
        v.getLocationOnScreen(loc);
        return new Rect(loc[0], loc[1], loc[0] + v.getWidth(), loc[1] + v.getHeight());
    }

    /**
     * Whether a shown overlap view (not a friendly obstruction) lies over v; covered gets the
     * bounds of the covered part. With whole, only a view covering all of v counts.
     */
    public boolean isCovered(View v, Rect covered, boolean whole) {
        Rect target = screenRect(v);
        boolean found = false;
        List<View> overlaps = getOverlapViews();
        if (overlaps == null) return false;
        for (View o : overlaps) {
            if (o == null || o == v || !o.isShown() || isFriendly(o)) continue;
            Rect r = screenRect(o);
            if (!r.intersect(target)) continue;
            if (whole && !r.equals(target)) continue;
            if (found) covered.union(r);
            else covered.set(r);
            found = true;
        }
        return found;
    }

    public final boolean isFriendly(View v) {
        List<VponObstructView> friendly = getCoveredObstructs();
        if (friendly != null) {
            for (VponObstructView o : friendly) {
                if (o.getObstructView() == v) return true;
            }
        }
        return false;
    }

    /**
     * Percent of v that is visible and outside the covered rect.
     */
    public double computeVisibleRatio(View v, Rect covered) {
        Rect visible = new Rect();
        if (!v.getGlobalVisibleRect(visible) || v.getWidth() * v.getHeight() == 0) return 0;
        Rect overlap = new Rect(covered);
        long coveredArea = overlap.intersect(visible) ? (long) overlap.width() * overlap.height() : 0;
        return 100.0 * ((long) visible.width() * visible.height() - coveredArea) / ((long) v.getWidth() * v.getHeight());
    }

    public void measure() {
        if (view == null) return;
        Rect total = screenRect(view);
        Rect visible = new Rect();
        double percent = 0;
        if (view.isShown() && view.getGlobalVisibleRect(visible) && view.getWidth() * view.getHeight() > 0) {
            Rect covered = new Rect();
            percent = isCovered(view, covered, false)
                    ? computeVisibleRatio(view, covered)
                    : 100.0 * ((long) visible.width() * visible.height()) / ((long) view.getWidth() * view.getHeight());
        } else {
            visible.setEmpty();
        }
        exposurePercent = percent;
        exposedRect = visible;
        onViewablePercentChanged(percent, visible, total, new Rect(visible));
        if (percent > 0 && !exposed) {
            exposed = true;
            onExposed();
        }
    }
}
