/*
 * Callback through which a paginated list asks its owner to retry loading a page.
 */
package ml.lenali.kunko.adapters;

public interface PaginationAdapterCallback {
    void retryPageLoad();
}
