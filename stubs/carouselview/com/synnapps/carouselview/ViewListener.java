// Stand-in for the CarouselView library's ViewListener, which no package registry serves.
package com.synnapps.carouselview;

import android.view.View;

/**
 * Gives the carousel the view of each page.
 */
public interface ViewListener {
    View setViewForPosition(int position);
}
