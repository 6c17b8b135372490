// Stand-in for the support library's StaggeredGridLayoutManager: spanCount vertical columns, each item under the
// shortest one.
package android.support.v7.widget;

public class StaggeredGridLayoutManager extends RecyclerView.LayoutManager {
    public static final int VERTICAL = 1;
    /**
     * Kept but never read, so items always stack vertically, unlike the library's horizontal mode.
     */
    int orientation;

    public StaggeredGridLayoutManager(int spanCount, int orientation) {
        this.spanCount = spanCount;
        this.orientation = orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }
}
