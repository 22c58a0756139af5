// Stand-in for wrdlbrnft's SortedListAdapter (the library is not served here): only the
// ViewModel contract that the app's LenaMessageModel implements.
package com.github.wrdlbrnft.sortedlistadapter;

public abstract class SortedListAdapter {

    public interface ViewModel {
        <T> boolean isSameModelAs(T model);

        <T> boolean isContentTheSameAs(T model);
    }
}
