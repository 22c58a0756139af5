// Stand-in for the YouTube Android Player API's YouTubeThumbnailView (the library is not served
// here): a plain ImageView the app loads the video's thumbnail into.
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class YouTubeThumbnailView extends ImageView {

    public YouTubeThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
