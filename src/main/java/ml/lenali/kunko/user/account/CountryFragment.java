/*
 * Shows the country list in a RecyclerView, with a toolbar search box that filters it by name as
 * the user types. onCreateView picks a linear or grid layout from the column-count argument,
 * builds the toolbar and search view, and gives the shared CountryContent.ITEMS list to the
 * adapter along with the listener captured in onAttach. Each query change or submit runs
 * performSearch, which filters the full list into a new list, swaps that into the adapter and
 * scrolls to the top. Taps on items reach the host activity through
 * OnListFragmentInteractionListener, which the host must implement or attaching fails.
 */
package ml.lenali.kunko.user.account;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import ml.lenali.kunko.R;

/**
 * A fragment representing a list of Items.
 */
public class CountryFragment extends Fragment implements SearchView.OnQueryTextListener {

    private static final String ARG_COLUMN_COUNT = "column-count";
    /**
     * Defaults to 1, which gives a single-column linear list when no arguments are set.
     */
    private int mColumnCount = 1;

    private LenaliCountryRecyclerViewAdapter mCountryAdapter;
    private RecyclerView mRecyclerView;
    private Toolbar mToolbar;
    private FloatingActionButton mFab;

    /**
     * Set in onAttach and cleared in onDetach; the adapter is given whatever value this holds when
     * the view is created.
     */
    private OnListFragmentInteractionListener mListener;

    /**
     * mCountries is the unfiltered source and is not modified here; mFilteredCountries is replaced
     * on every search.
     */
    private List<CountryContent.Country> mCountries, mFilteredCountries;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public CountryFragment() {
    }

    @SuppressWarnings("unused")
    public static CountryFragment newInstance(int columnCount) {
        CountryFragment fragment = new CountryFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_country_list, container, false);

        // Set the adapter
        View contentView = view.findViewById(R.id.list);
        // Everything below, toolbar setup included, runs only when the list view is a
        // RecyclerView; otherwise mCountries stays null and searches do nothing.
        if (contentView != null && (contentView instanceof RecyclerView)) {
            Context context = contentView.getContext();
            mRecyclerView = (RecyclerView) contentView;
            // A count of zero or less also falls back to the linear layout.
            if (mColumnCount <= 1) {
                mRecyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                mRecyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }

            // Toolbar
            mToolbar = view.findViewById(R.id.topToolbar);
            setupToolbar(mToolbar);

            // Fab
            mFab = view.findViewById(R.id.fab);
            mFab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    NavUtils.navigateUpFromSameTask(getActivity());
                }
            });
            mFab.hide();

            // Current country list
            mCountries = CountryContent.ITEMS;

            // Create an adapter
            mCountryAdapter = new LenaliCountryRecyclerViewAdapter(CountryContent.ITEMS, mListener);
            mRecyclerView.setAdapter(mCountryAdapter);
        }
        return view;
    }

    private void setupToolbar(Toolbar toolbar) {
        toolbar.setTitle("Select your country");
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final int id = item.getItemId();
                // Returning true only for the search item marks that click as handled; other items
                // are left unhandled.
                return (id == R.id.action_search);
            }
        });

        // The menu has to be inflated before the search item can be found below.
        toolbar.inflateMenu(R.menu.menu_country);

        // Search view
        MenuItem item = toolbar.getMenu().findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        // Keeps the search field expanded rather than collapsed to an icon.
        searchView.setIconifiedByDefault(false);

        // Search text
        EditText searchText = searchView.findViewById(R.id.search_src_text);
        // The colours and hint are set directly on the text field inside the appcompat SearchView.
        searchText.setTextColor(Color.WHITE);
        searchText.setHintTextColor(Color.LTGRAY);
        searchText.setHint(R.string.search_hint);

        // Search plate lookup; the result is not used
        searchView.findViewById(getResources()
                .getIdentifier("android:id/search_plate", null, null));

        // This fragment receives both text-change and submit events from the search view.
        searchView.setOnQueryTextListener(this);
    }

    private void performSearch(String query) {
        // Null when the view had no RecyclerView, in which case the adapter and recycler are also
        // unset.
        if (mCountries == null)
            return;

        // Apply search query on the current content
        filter(mCountries, query);

        // Change the country content
        mCountryAdapter.setData(mFilteredCountries);
        // A full refresh, because the filtered list can differ from the previous one in both
        // length and content.
        mCountryAdapter.notifyDataSetChanged();

        // Scroll the recycler view to the top
        mRecyclerView.scrollToPosition(0);
    }

    /**
     * Matching is a case-insensitive substring test after accents are stripped from both the query
     * and the name. For example, the query "Cô" becomes "co" and matches every name that contains
     * "co" once stripped. An empty query matches every country, which restores the full list.
     */
    private void filter(List<CountryContent.Country> countries, String query) {
        // Remove diacritical marks from strings.
        String newQuery = Normalizer.normalize(
                query.toLowerCase(), Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
        // A new list each time, so the list the adapter already holds is never altered in place.
        mFilteredCountries = new ArrayList<>();

        for (CountryContent.Country country: countries) {
            String name = Normalizer.normalize(country.name.toLowerCase(),
                    Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
            if (name.contains(newQuery))
                mFilteredCountries.add(country);
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        performSearch(query);
        // Returning false leaves the search view's default submit handling in place, after the
        // list has already been filtered.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        performSearch(newText);
        // true marks the text change as handled by this listener.
        return true;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            // Fails at once when the host cannot receive item taps.
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops later calls into an activity the fragment has left.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnListFragmentInteractionListener {
        void onListFragmentInteraction(CountryContent.Country item);
    }
}
