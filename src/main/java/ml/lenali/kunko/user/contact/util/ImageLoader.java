package ml.lenali.kunko.user.contact.util;

/**
 * Loader of contact pictures kept by ToggleRecycleFragment; that fragment only holds the
 * reference, so the loader has nothing to offer yet.
 */
public class ImageLoader {
}
