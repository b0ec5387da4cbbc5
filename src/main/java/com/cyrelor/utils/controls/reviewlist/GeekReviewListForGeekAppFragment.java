/*
 * Keeps all of GeekReviewListFragment's behaviour but inflates a different layout resource.
 */
package com.cyrelor.utils.controls.reviewlist;

import com.cyrelor.utils.R;

public class GeekReviewListForGeekAppFragment extends GeekReviewListFragment {
    @Override
    protected int getLayoutId() {
        return R.layout.fragment_view_review_list_geek;
    }
}
