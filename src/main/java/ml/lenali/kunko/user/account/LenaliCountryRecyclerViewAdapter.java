/*
 * Binds a list of countries to RecyclerView rows. Each row shows the country's flag drawable in
 * three views and its name. A tap on a row sends the bound Country to the listener given at
 * construction. setData only swaps the list reference.
 */
package ml.lenali.kunko.user.account;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import ml.lenali.kunko.R;

/**
 * {@link RecyclerView.Adapter} that can display a {@link CountryContent.Country} and makes a call to the
 * specified {@link CountryFragment.OnListFragmentInteractionListener}.
 */
public class LenaliCountryRecyclerViewAdapter extends RecyclerView.Adapter<LenaliCountryRecyclerViewAdapter.ViewHolder> {

    private List<CountryContent.Country> mValues;
    private final CountryFragment.OnListFragmentInteractionListener mListener;

    public LenaliCountryRecyclerViewAdapter(List<CountryContent.Country> items, CountryFragment.OnListFragmentInteractionListener listener) {
        mValues = items;
        mListener = listener;
    }

    public void setData(List<CountryContent.Country> items) {
        mValues = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_country, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The item is stored in the holder so the click listener, re-created on each bind, reports
        // the country currently bound to a recycled row. The same flag resource id fills the
        // backgrounds of both text fields and the circular image.
        holder.mItem = mValues.get(position);
        holder.mFlagView.setBackgroundResource(mValues.get(position).flag);
        holder.mFlagTextView.setBackgroundResource(mValues.get(position).flag);
        holder.mFlagRoundedView.setImageResource(mValues.get(position).flag);
        holder.mNameView.setText(mValues.get(position).name);

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null listener means taps are ignored.
                if (null != mListener) {
                    // Notify the active callbacks interface (the activity, if the
                    // fragment is attached to one) that an item has been selected.
                    mListener.onListFragmentInteraction(holder.mItem);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the list last passed to the constructor or setData.
        return mValues.size();
    }

    /**
     * Looks up the row's child views once per inflated row, so binding does no findViewById calls.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        public final View mView;
        public final EditText mFlagView;
        public final AutoCompleteTextView mFlagTextView;
        public final CircleImageView mFlagRoundedView;
        public final TextView mNameView;
        public CountryContent.Country mItem;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            mFlagView = (EditText) view.findViewById(R.id.flag);
            mFlagTextView = (AutoCompleteTextView) view.findViewById(R.id.country);
            mFlagRoundedView = (CircleImageView) view.findViewById(R.id.rounded_flag);
            mNameView = (TextView) view.findViewById(R.id.name);
        }

        @Override
        public String toString() {
            // Appends the displayed country name to make log output readable.
            return super.toString() + " '" + mNameView.getText() + "'";
        }
    }
}
