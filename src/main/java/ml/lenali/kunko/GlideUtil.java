/*
 * Loads images from a URL into ImageViews with Glide, using full disk caching and fit-center
 * scaling. loadImage() shows a blue-grey colour while loading and on error, and hides an optional
 * progress bar once the request ends either way. It makes the image visible only on success. The
 * two loadProfileIcon() overloads load without animation over either the unknown_small drawable or
 * a drawable the caller passes in. Each method catches any exception thrown while setting up the
 * request and falls back to its default image.
 */
package ml.lenali.kunko;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

// Glide image loading library
public class GlideUtil {
    protected static final String TAG = "GlideUtil";

    public static void loadImage(String photo_url, ImageView mImg, ProgressBar mProgressBar) {
        // cd starts as null so that the catch block can tell whether the colour drawable was built
        // before the exception.
        ColorDrawable cd = null;
        Context context;

        try {
            // With the application context, Glide ties the request to the application rather than
            // to the view's activity, so it is not paused or cleared with that activity's
            // lifecycle.
            context = LenaliApplication.getInstance().getApplicationContext();

            // Set default imaged to load while image loads
            cd = new ColorDrawable( ContextCompat.getColor(context, R.color.blue_grey_500));
            // The same drawable serves as both placeholder and error image, so a failed load
            // leaves the blue-grey colour in place.
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(cd)
                    .error(cd)
                    .fitCenter();

            Glide.with(context)
                    .load(photo_url)
                    .apply(options)
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Both callbacks return false, so Glide still applies the result
                            // itself: the error image here and the loaded image in
                            // onResourceReady. The progress bar may be null for callers that have
                            // none.
                            if (mProgressBar != null) {
                                mProgressBar.setVisibility (View.GONE);
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // The bar is hidden on success as well as on failure. mImg is made
                            // visible only on this path, so a caller that hid it keeps it hidden
                            // after a failed load.
                            if (mProgressBar != null) {
                                mProgressBar.setVisibility (View.GONE);
                            }
                            // Image is ready, show image view
                            mImg.setVisibility(View.VISIBLE);
                            return false;
                        }
                    })
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(mImg); // show image
        } catch (Exception e) {
            // If the exception came before cd was built, cd is null and the view is left as it
            // was.
            if (mImg != null && cd != null) {
                mImg.setImageDrawable(cd); // just show the nice default icon
            }
            if (mProgressBar != null) {
                mProgressBar.setVisibility (View.GONE);
            }
        }
    }

    public static void loadProfileIcon(String photo_url, ImageView mImg) {
        Context context;

        try {
            // A null mImg throws here. The catch then skips its fallback because mImg is null, so
            // the call does nothing.
            context = mImg.getContext().getApplicationContext();

            // Set default imaged to load while image loads
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(R.drawable.unknown_small)
                    .dontAnimate()
                    .fitCenter();

            // Because dontAnimate() is set above, the loaded icon replaces the placeholder without
            // the cross-fade that loadImage() uses.
            Glide.with(context)
                    .load(photo_url)
                    .apply(options)
                    .into(mImg); // show image
        } catch (Exception e) {
            if (mImg != null) {
                mImg.setImageResource(R.drawable.unknown_small ); // just show a nice default small icon
            }
        }
    }

    /**
     * Works like the two-argument overload but uses the caller's placeholder. When img_default is
     * null, the fallback in the catch sets nothing.
     */
    public static void loadProfileIcon(String photo_url, ImageView mImg, Drawable img_default) {
        Context context;

        try {
            context = mImg.getContext().getApplicationContext();

            // Set default imaged to load while image loads
            RequestOptions options = new RequestOptions()
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .placeholder(img_default)
                    .dontAnimate()
                    .fitCenter();

            Glide.with(context)
                    .load(photo_url)
                    .apply(options)
                    .into(mImg); // show image
        } catch (Exception e) {
            if (mImg != null && img_default != null) {
                mImg.setImageDrawable(img_default); // just show a nice default small icon
            }
        }
    }
}
