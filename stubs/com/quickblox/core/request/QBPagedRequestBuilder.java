// Stand-in for QuickBlox's QBPagedRequestBuilder (the real library is not served here): the page
// (from 1) and page size of a user listing.
package com.quickblox.core.request;

public class QBPagedRequestBuilder {
    private int mPage = 1;
    private int mPerPage = 10;

    public QBPagedRequestBuilder setPage(int page) {
        mPage = page;
        return this;
    }

    public QBPagedRequestBuilder setPerPage(int perPage) {
        mPerPage = perPage;
        return this;
    }

    public int getPage() {
        return mPage;
    }

    public int getPerPage() {
        return mPerPage;
    }
}
