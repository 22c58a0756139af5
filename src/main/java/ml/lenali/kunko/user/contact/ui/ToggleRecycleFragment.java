/*
 * An abstract fragment base that shows one list under a three-way toggle bar (left, middle and
 * right) and a toolbar with search and a select-and-delete flow. A toggle click restyles all three
 * buttons, stores the chosen tab in displayedItems and calls selectDisplay. selectDisplay routes
 * to one of the displayLeft/Middle/RightItems methods, which set the onlyDisplay flags and show
 * the matching empty-state text. Subclasses supply the menu, the floating button and data loading
 * through the abstract methods, and can override the empty hooks such as selectAllList,
 * onSelectionCleared and invalidate. onCreateView binds every view that the later callbacks use,
 * so the lifecycle order (onCreateView, then onActivityCreated, then onResume) must hold. Changes
 * to the search text update mSearchTerm and call restartDataLoader.
 */
package ml.lenali.kunko.user.contact.ui;

import android.app.Dialog;
import android.app.SearchManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.database.Query;

import ml.lenali.kunko.LenaliActivity;
import ml.lenali.kunko.PostViewHolder;
import ml.lenali.kunko.R;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.user.contact.util.ImageLoader;

/**
 * Subclasses must implement inflateMenu, setupFab, initDataLoader and restartDataLoader. Both
 * setupToolbar and setupFab are called from inside onCreateView. At that point mSnackLayout,
 * mFormView and mRecyclerView are not yet assigned, so code running in those calls must not use
 * them directly.
 */
public abstract class ToggleRecycleFragment extends Fragment {
    protected static final String TAG = "ToggleRecycleFragment";
    /**
     * Values that displayedItems can hold. selectDisplay's default branch and refresh both ignore
     * any other value.
     */
    protected static final int LEFT_ITEMS = 0;
    protected static final int MIDDLE_ITEMS = 1;
    protected static final int RIGHT_ITEMS = 2;
    /**
     * Bundle key that onActivityCreated reads back as a serialized Integer holding the list scroll
     * position.
     */
    protected static final String KEY_LAYOUT_POSITION = "layoutPosition";
    /**
     * Bundle key for mPreviouslySelectedSearchItem, which falls back to 0 when the key is absent.
     */
    protected static final String STATE_PREVIOUSLY_SELECTED_KEY = "ml.lenali.lenafrica.user.contact.ui.SELECTED_ITEM";
    public static final String ARG_TITLE = "title";
    /**
     * Bound in onCreateView, but showProgress is an empty hook, so this class never changes its
     * visibility.
     */
    protected View mProgressView;

    /**
     * The Black drawable ids are drawn on the checked button and the White ids on the unchecked
     * ones. They are read only when a toggle click changes the tab, so setting them after the view
     * exists takes effect on the next switch. onCreateView's first styling sets no compound
     * drawables at all.
     */
    public void setLeftTopDrawableIdBlack(int leftTopDrawableIdBlack) {
        this.mLeftTopDrawableIdBlack = leftTopDrawableIdBlack;
    }

    public void setLeftTopDrawableIdWhite(int leftTopDrawableIdWhite) {
        this.mLeftTopDrawableIdWhite = leftTopDrawableIdWhite;
    }

    public void setMiddleTopDrawableIdBlack(int MiddleTopDrawableIdBlack) {
        this.mMiddleTopDrawableIdBlack = MiddleTopDrawableIdBlack;
    }

    public void setMiddleTopDrawableIdWhite(int MiddleTopDrawableIdWhite) {
        this.mMiddleTopDrawableIdWhite = MiddleTopDrawableIdWhite;
    }

    public void setRightTopDrawableIdBlack(int RightTopDrawableIdBlack) {
        this.mRightTopDrawableIdBlack = RightTopDrawableIdBlack;
    }

    public void setRightTopDrawableIdWhite(int RightTopDrawableIdWhite) {
        this.mRightTopDrawableIdWhite = RightTopDrawableIdWhite;
    }

    /**
     * Bottom drawables are used only by the right toggle button, which
     * toggleLeft/Middle/RightClicked give both a top and a bottom icon.
     */
    public void setRightBottomDrawableIdBlack(int rightBottomDrawableIdBlack) {
        this.mRightBottomDrawableIdBlack = rightBottomDrawableIdBlack;
    }

    public void setRightBottomDrawableIdWhite(int rightBottomDrawableIdWhite) {
        this.mRightBottomDrawableIdWhite = rightBottomDrawableIdWhite;
    }

    /**
     * These default to 0, and a compound-drawable resource id of 0 draws no icon in that position.
     */
    protected int mRightTopDrawableIdBlack;
    protected int mRightTopDrawableIdWhite;
    protected int mMiddleTopDrawableIdBlack;
    protected int mMiddleTopDrawableIdWhite;
    protected int mLeftTopDrawableIdBlack;
    protected int mLeftTopDrawableIdWhite;

    protected int mRightBottomDrawableIdBlack;
    protected int mRightBottomDrawableIdWhite;

    /**
     * Restored from saved state in onActivityCreated. Nothing else in this class reads it.
     */
    protected int mPreviouslySelectedSearchItem = 0;

    protected Toolbar mToolbar;

    protected RecyclerView mRecyclerView;

    /**
     * All three cursors are set to null in onActivityCreated, and nothing else in this class opens
     * or reads them.
     */
    protected Cursor mLeftCursor;
    protected Cursor mMiddleCursor;
    protected Cursor mRightCursor;
    protected int mRecyclerViewPosition = 0;

    /**
     * The active filter text, or null when there is no filter. onQueryTextChange maps empty text
     * to null so that the two never differ.
     */
    protected String mSearchTerm;

    protected View mFormView;

    /**
     * The tab currently selected. It starts at LEFT_ITEMS in onCreateView, matching the checked
     * left button styled there.
     */
    protected int displayedItems;
    protected TextView noLeftItemView;
    protected TextView noMiddleItemView;
    protected TextView noRightItemView;
    /**
     * At most one of these two flags is true, and both false means the left tab. Each display
     * method sets both, and onResume clears both before refresh sets them again.
     */
    protected boolean onlyDisplayRightItems;
    protected boolean onlyDisplayMiddleItems;

    protected CardView mTopCard;
    protected AppCompatEditText mGroupName;
    protected Toolbar mTopbar;
    protected View mTogglebar;

    protected FloatingActionButton mFab;
    protected FloatingActionButton mGroupPictureFab;
    protected LinearLayout mSnackLayout;
    protected ToggleButton mToggleButton_right;
    protected ToggleButton mToggleButton_middle;
    protected ToggleButton mToggleButton_left;
    protected boolean mIsTwoPaneLayout;

    protected SearchView searchView;
    /**
     * Set true by enableGroupActions and by the delete menu action. No method in this class sets
     * it back to false.
     */
    protected boolean isEditMode;
    protected ImageLoader mImageLoader;
    protected int lastKnownPosition;
    /**
     * Set true whenever the filter text changes. It is not reset here, so any reset depends on
     * code that reads it.
     */
    protected boolean mSearchQueryChanged;

    /**
     * The snackbar is anchored to the footer layout bound in onCreateView, so these methods work
     * only after the view exists.
     */
    public void showSnackBar(int messageId) {
        Snackbar snack = Snackbar.make(mSnackLayout, messageId, Snackbar.LENGTH_SHORT);
        snack.show();
    }

    /**
     * An indefinite snackbar stays on screen until it is dismissed or replaced by another one.
     */
    public void showIndefiniteSnackBar(int messageId) {
        Snackbar snack = Snackbar.make(mSnackLayout, messageId, Snackbar.LENGTH_INDEFINITE);
        snack.show();
    }

    public void showStringSnackBar(String message) {
        Snackbar snack = Snackbar.make(mSnackLayout, message, Snackbar.LENGTH_SHORT);
        snack.show();
    }

    /**
     * Returns 0 when the list or its layout manager is missing. The cast relies on the
     * LinearLayoutManager set in onActivityCreated. findFirstCompletelyVisibleItemPosition returns
     * RecyclerView.NO_POSITION (-1) when no item is fully visible.
     */
    protected int getRecyclerViewScrollPosition() {
        int position = 0;
        if (mRecyclerView != null && mRecyclerView.getLayoutManager() != null) {
            position = ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
        }
        return position;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated with attachToRoot set to false because the fragment manager
        // attaches the returned view itself.
        View view = inflater.inflate(R.layout.toggle_recycle, container, false);
        view.setTag(TAG);
        getArguments();
        noLeftItemView = (TextView) view.findViewById(R.id.no_left_items);
        noMiddleItemView = (TextView) view.findViewById(R.id.no_middle_items);
        noRightItemView = (TextView) view.findViewById(R.id.no_right_items);
        // Only the right-items flag is cleared here. The middle flag keeps its value until a
        // display method or onResume sets it.
        onlyDisplayRightItems = false;
        mTopCard = (CardView) view.findViewById(R.id.top_card);
        mTopbar = (Toolbar) view.findViewById(R.id.topToolbar);
        mGroupName = (AppCompatEditText) view.findViewById(R.id.name);
        mGroupPictureFab = (FloatingActionButton) view.findViewById(R.id.group_picture);

        mToolbar = (Toolbar) view.findViewById(R.id.toolbar);
        // Runs before mFab, mSnackLayout and mRecyclerView are bound. The search listeners it
        // installs use mFab, which is safe because they only fire after the view is fully built.
        setupToolbar(mToolbar);

        mTogglebar = (View) view.findViewById(R.id.topTogglebar);
        mFab = (FloatingActionButton) view.findViewById(R.id.fab);
        // mFab is already bound at this point, so the subclass can configure it. The whole root
        // view is passed in for any other lookups.
        setupFab(view);

        mSnackLayout = view.findViewById(R.id.footerSnack);
        mFormView = view.findViewById(R.id.content_form);
        mProgressView = view.findViewById(R.id.content_progress);
        // The selection starts on the left tab. The button styles below mark left as checked
        // (black text) and the other two as unchecked (white text).
        displayedItems = 0;
        mToggleButton_left = (ToggleButton) view.findViewById(R.id.toggle_button_left);
        mToggleButton_left.setBackgroundResource(R.drawable.shape_toggleleft_checked);
        mToggleButton_left.setTextColor(Color.BLACK);

        mToggleButton_middle = (ToggleButton) view.findViewById(R.id.toggle_button_middle);
        mToggleButton_middle.setBackgroundResource(R.drawable.shape_togglemiddle_unchecked);
        mToggleButton_middle.setTextColor(Color.WHITE);

        mToggleButton_right = (ToggleButton) view.findViewById(R.id.toggle_button_right);
        mToggleButton_right.setBackgroundResource(R.drawable.shape_toggleright_unchecked);
        mToggleButton_right.setTextColor(Color.WHITE);

        // Each click goes to an overridable method that restyles the buttons and then shows the
        // chosen tab.
        mToggleButton_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleLeftClicked();
            }
        });

        mToggleButton_middle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleMiddleClicked();
            }
        });

        mToggleButton_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleRightClicked();
            }
        });
        // Bound last. Its layout manager is only attached later, in onActivityCreated.
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);

        return view;
    }

    /**
     * Returns early when the left tab is already selected, so tapping it again neither restyles
     * nor re-renders. Otherwise the left button gets the checked background, black text and black
     * icon, while the other two get unchecked backgrounds with white text and icons.
     */
    protected void toggleLeftClicked() {
        if (displayedItems == LEFT_ITEMS) {
            return;
        }
        mToggleButton_left.setBackgroundResource(R.drawable.shape_toggleleft_checked);
        mToggleButton_left.setTextColor(Color.BLACK);
        mToggleButton_left.setCompoundDrawablesWithIntrinsicBounds(0, mLeftTopDrawableIdBlack, 0, 0);
        mToggleButton_middle.setBackgroundResource(R.drawable.shape_togglemiddle_unchecked);
        mToggleButton_middle.setTextColor(Color.WHITE);
        mToggleButton_middle.setCompoundDrawablesWithIntrinsicBounds(0, mMiddleTopDrawableIdWhite, 0, 0);
        mToggleButton_right.setBackgroundResource(R.drawable.shape_toggleright_unchecked);
        mToggleButton_right.setTextColor(Color.WHITE);
        mToggleButton_right.setCompoundDrawablesWithIntrinsicBounds(0, mRightTopDrawableIdWhite, 0, mRightBottomDrawableIdWhite);

        // displayedItems must be assigned before selectDisplay, because selectDisplay switches on
        // it.
        displayedItems = LEFT_ITEMS;
        selectDisplay();
    }

    /**
     * Same pattern as toggleLeftClicked, with the middle button checked. The right button keeps
     * its white bottom icon as well as its top one.
     */
    protected void toggleMiddleClicked() {
        if (displayedItems == MIDDLE_ITEMS) {
            return;
        }
        mToggleButton_left.setBackgroundResource(R.drawable.shape_toggleleft_unchecked);
        mToggleButton_left.setTextColor(Color.WHITE);
        mToggleButton_left.setCompoundDrawablesWithIntrinsicBounds(0, mLeftTopDrawableIdWhite, 0, 0);
        mToggleButton_middle.setBackgroundResource(R.drawable.shape_togglemiddle_checked);
        mToggleButton_middle.setTextColor(Color.BLACK);
        mToggleButton_middle.setCompoundDrawablesWithIntrinsicBounds(0, mMiddleTopDrawableIdBlack, 0, 0);
        mToggleButton_right.setBackgroundResource(R.drawable.shape_toggleright_unchecked);
        mToggleButton_right.setTextColor(Color.WHITE);
        mToggleButton_right.setCompoundDrawablesWithIntrinsicBounds(0,  mRightTopDrawableIdWhite, 0, mRightBottomDrawableIdWhite);

        displayedItems = MIDDLE_ITEMS;
        selectDisplay();
    }

    /**
     * Same pattern, with the right button checked. It is the only button that gets both a top and
     * a bottom black icon.
     */
    protected void toggleRightClicked() {
        if (displayedItems == RIGHT_ITEMS) {
            return;
        }
        mToggleButton_left.setBackgroundResource(R.drawable.shape_toggleleft_unchecked);
        mToggleButton_left.setTextColor(Color.WHITE);
        mToggleButton_left.setCompoundDrawablesWithIntrinsicBounds(0, mLeftTopDrawableIdWhite, 0, 0);
        mToggleButton_middle.setBackgroundResource(R.drawable.shape_togglemiddle_unchecked);
        mToggleButton_middle.setTextColor(Color.WHITE);
        mToggleButton_middle.setCompoundDrawablesWithIntrinsicBounds(0, mMiddleTopDrawableIdWhite, 0, 0);
        mToggleButton_right.setBackgroundResource(R.drawable.shape_toggleright_checked);
        mToggleButton_right.setTextColor(Color.BLACK);
        mToggleButton_right.setCompoundDrawablesWithIntrinsicBounds(0,  mRightTopDrawableIdBlack, 0, mRightBottomDrawableIdBlack);

        displayedItems = RIGHT_ITEMS;
        selectDisplay();
    }

    /**
     * Dispatches on displayedItems to the matching display method. An out-of-range value does
     * nothing.
     */
    public void selectDisplay() {
        switch (displayedItems) {
            case LEFT_ITEMS:
                displayLeftItems();
                break;
            case MIDDLE_ITEMS:
                displayMiddleItems();
                break;
            case RIGHT_ITEMS:
                displayRightItems();
                break;
            default:
                break;
        }
    }

    /**
     * In this base class each display method ends with the list GONE and its own empty-state text
     * VISIBLE. Showing actual items depends on overrides of these methods or of the
     * displayNo*Message helpers.
     */
    public void displayLeftItems() {
        onlyDisplayMiddleItems = false;
        onlyDisplayRightItems = false;
        displayNoLeftItemsMessage();
        noMiddleItemView.setVisibility(View.INVISIBLE);
        noRightItemView.setVisibility(View.INVISIBLE);

        // The tab is stored again so that calling this method directly, as refresh and onResume
        // do, keeps displayedItems consistent.
        displayedItems = LEFT_ITEMS;
    }

    public void displayMiddleItems() {
        onlyDisplayMiddleItems = true;
        onlyDisplayRightItems = false;
        displayNoMiddleItemsMessage();
        noLeftItemView.setVisibility(View.INVISIBLE);
        noRightItemView.setVisibility(View.INVISIBLE);

        displayedItems = MIDDLE_ITEMS;
    }

    public void displayRightItems() {
        onlyDisplayMiddleItems = false;
        onlyDisplayRightItems = true;
        displayNoRightItemsMessage();
        noLeftItemView.setVisibility(View.INVISIBLE);
        noMiddleItemView.setVisibility(View.INVISIBLE);

        displayedItems = RIGHT_ITEMS;
    }

    /**
     * The list is set to GONE so it frees its layout space, while the other tabs' empty texts are
     * only INVISIBLE and keep theirs.
     */
    protected void displayNoLeftItemsMessage() {
        noLeftItemView.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
    }

    protected void displayNoMiddleItemsMessage() {
        noMiddleItemView.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
    }

    protected void displayNoRightItemsMessage() {
        noRightItemView.setVisibility(View.VISIBLE);
        mRecyclerView.setVisibility(View.GONE);
    }

    /**
     * Re-runs the display method for the current tab, with the same effect as selectDisplay. An
     * unknown tab value leaves the screen unchanged.
     */
    public void refresh() {
        if (displayedItems == MIDDLE_ITEMS) {
            displayMiddleItems();
        } else if (displayedItems == LEFT_ITEMS) {
            displayLeftItems();
        } else if (displayedItems == RIGHT_ITEMS) {
            displayRightItems();
        }
    }

    /**
     * GONE removes the button from the layout. If the middle tab was selected, displayedItems
     * still holds MIDDLE_ITEMS.
     */
    public void hideMiddleToggleButton() {
        mToggleButton_middle.setVisibility(View.GONE);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mRightCursor = null;
        mMiddleCursor = null;
        mLeftCursor = null;
        // Reverse layout together with stack-from-end puts item 0 at the bottom and fills the list
        // upward from the bottom edge.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setReverseLayout(true);
        linearLayoutManager.setStackFromEnd(true);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        // Only restored when there is saved state. The position cast unboxes the value, so the key
        // must be present whenever a bundle is passed.
        if (savedInstanceState != null) {
            mRecyclerViewPosition = (Integer) savedInstanceState.getSerializable(KEY_LAYOUT_POSITION);
            mRecyclerView.scrollToPosition(mRecyclerViewPosition);
            mSearchTerm = savedInstanceState.getString(SearchManager.QUERY);
            mPreviouslySelectedSearchItem = savedInstanceState.getInt
                            (STATE_PREVIOUSLY_SELECTED_KEY, 0);
        }
    }

    /**
     * Always returns 0 in this class. An override is needed to report a real count of checked
     * items.
     */
    public int getNbItemsChecked() {
        return 0;
    }

    /**
     * Shows only the search item among the known menu items, shows the top card, enters edit mode
     * and re-renders the current tab. The null checks allow menus that lack some of these items.
     */
    public void enableGroupActions() {
        if (mToolbar.getMenu().findItem(R.id.action_search) != null) {
            mToolbar.getMenu().findItem(R.id.action_search).setVisible(true);
        }
        if (mToolbar.getMenu().findItem(R.id.action_delete) != null) {
            mToolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
        }
        if (mToolbar.getMenu().findItem(R.id.action_cancel) != null) {
            mToolbar.getMenu().findItem(R.id.action_cancel).setVisible(false);
        }
        if (mToolbar.getMenu().findItem(R.id.action_select_all) != null) {
            mToolbar.getMenu().findItem(R.id.action_select_all).setVisible(false);
        }
        if (mToolbar.getMenu().findItem(R.id.action_unselect_all) != null) {
            mToolbar.getMenu().findItem(R.id.action_unselect_all).setVisible(false);
        }
        if (mToolbar.getMenu().findItem(R.id.action_done) != null) {
            mToolbar.getMenu().findItem(R.id.action_done).setVisible(false);
        }
        mTopCard.setVisibility(View.VISIBLE);
        isEditMode = true;
        selectDisplay();
    }

    /**
     * Called from setupToolbar after the click listener is set and before any item lookup, so it
     * must fill the toolbar's menu, including a search item with a SearchView action view.
     */
    protected abstract void inflateMenu(Toolbar toolbar);

    protected void setupToolbar(Toolbar toolbar) {
        toolbar.setOverflowIcon(ContextCompat.getDrawable(getActivity(), R.drawable.ic_more_vert_white_24dp));
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(final MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    // Cancel restores the default menu and the top card, then re-renders the
                    // current tab.
                    case R.id.action_cancel:
                        setDefaultMenu();
                        quitEditMode();
                        selectDisplay();
                        return true;
                    // Delete enters selection mode: search and delete are hidden, while cancel,
                    // select-all and done are shown. The top card is hidden and done stays
                    // disabled until something is selected.
                    case R.id.action_delete:
                        if (mToolbar.getMenu().findItem(R.id.action_search) != null) {
                            mToolbar.getMenu().findItem(R.id.action_search).setVisible(false);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_delete) != null) {
                            mToolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_cancel) != null) {
                            mToolbar.getMenu().findItem(R.id.action_cancel).setVisible(true);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_select_all) != null) {
                            mToolbar.getMenu().findItem(R.id.action_select_all).setVisible(true);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_unselect_all) != null) {
                            mToolbar.getMenu().findItem(R.id.action_unselect_all).setVisible(false);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_done) != null) {
                            mToolbar.getMenu().findItem(R.id.action_done).setVisible(true);
                        }
                        mTopCard.setVisibility(View.GONE);
                        enabledDeleteButton(false);

                        isEditMode = true;
                        selectDisplay();
                        return true;
                    // Select-all swaps its menu item for unselect-all, enables done and asks the
                    // subclass to check every row.
                    case R.id.action_select_all:
                        if (mToolbar.getMenu().findItem(R.id.action_search) != null) {
                            mToolbar.getMenu().findItem(R.id.action_search).setVisible(false);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_delete) != null) {
                            mToolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_cancel) != null) {
                            mToolbar.getMenu().findItem(R.id.action_cancel).setVisible(true);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_select_all) != null) {
                            mToolbar.getMenu().findItem(R.id.action_select_all).setVisible(false);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_unselect_all) != null) {
                            mToolbar.getMenu().findItem(R.id.action_unselect_all).setVisible(true);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_done) != null) {
                            mToolbar.getMenu().findItem(R.id.action_done).setVisible(true);
                        }

                        enabledDeleteButton(true);

                        selectAllList(true);

                        return true;

                    // Unselect-all is the reverse of select-all: it shows select-all again,
                    // disables done and unchecks every row.
                    case R.id.action_unselect_all:
                        if (mToolbar.getMenu().findItem(R.id.action_search) != null) {
                            mToolbar.getMenu().findItem(R.id.action_search).setVisible(false);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_delete) != null) {
                            mToolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_cancel) != null) {
                            mToolbar.getMenu().findItem(R.id.action_cancel).setVisible(true);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_select_all) != null) {
                            mToolbar.getMenu().findItem(R.id.action_select_all).setVisible(true);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_unselect_all) != null) {
                            mToolbar.getMenu().findItem(R.id.action_unselect_all).setVisible(false);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_done) != null) {
                            mToolbar.getMenu().findItem(R.id.action_done).setVisible(true);
                        }

                        enabledDeleteButton(false);

                        selectAllList(false);

                        return true;

                    // Done asks for confirmation in a dialog built by the LenaliActivity instance.
                    // That dialog must contain delete and cancel buttons. When no instance exists
                    // nothing is shown, but the click is still consumed.
                    case R.id.action_done:
                        if (LenaliActivity.isInstantiated()) {
                            final Dialog dialog = LenaliActivity.getInstance().displayDialog(getString(R.string.delete_text));
                            Button deleteButton = (Button) dialog.findViewById(R.id.delete);
                            Button cancelButton = (Button) dialog.findViewById(R.id.cancel);

                            deleteButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The confirming path resets the menu and re-renders the tab
                                    // before it dismisses the dialog and restores the top card.
                                    setDefaultMenu();

                                    refresh();

                                    dialog.dismiss();

                                    quitEditMode();
                                }
                            });
                            // Cancelling leaves the selection mode the same way, then re-renders
                            // the current tab.
                            cancelButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    setDefaultMenu();

                                    dialog.dismiss();
                                    quitEditMode();

                                    selectDisplay();
                                }
                            });

                            dialog.show();
                        }

                        return true;
                    // Opening search hides every known action item so that the expanded search
                    // view has the toolbar to itself.
                    case R.id.action_search:
                        if (mToolbar.getMenu().findItem(R.id.action_search) != null) {
                            mToolbar.getMenu().findItem(R.id.action_search).setVisible(false);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_delete) != null) {
                            mToolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_cancel) != null) {
                            mToolbar.getMenu().findItem(R.id.action_cancel).setVisible(false);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_select_all) != null) {
                            mToolbar.getMenu().findItem(R.id.action_select_all).setVisible(false);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_unselect_all) != null) {
                            mToolbar.getMenu().findItem(R.id.action_unselect_all).setVisible(false);
                        }
                        if (mToolbar.getMenu().findItem(R.id.action_done) != null) {
                            mToolbar.getMenu().findItem(R.id.action_done).setVisible(false);
                        }
                        return true;
                    default:
                        // Returning false leaves unknown items to other menu handlers.
                        return false;
                }
            }
        });
        inflateMenu(toolbar);

        // Done starts disabled. enabledDeleteButton turns it on and off.
        if (mToolbar.getMenu().findItem(R.id.action_done) != null) {
            mToolbar.getMenu().findItem(R.id.action_done).setEnabled(false);
        }
        setDefaultMenu();

        // Assumes the inflated menu has an action_search item whose action view is a SearchView;
        // without it the next line throws a NullPointerException.
        searchView = (SearchView) MenuItemCompat.getActionView(toolbar.getMenu().findItem(R.id.action_search));

        // The search view starts collapsed to an icon. onResume uses isIconified to decide whether
        // the top card shows.
        searchView.setIconifiedByDefault(true);

        // While the search field is expanded, the top card, the floating button and the delete
        // item are hidden.
        searchView.setOnSearchClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                mTopCard.setVisibility(View.GONE);
                mFab.hide();
                if (mToolbar.getMenu().findItem(R.id.action_delete) != null) {
                    mToolbar.getMenu().findItem(R.id.action_delete).setVisible(false);
                }
            }
        });

        // Closing restores what the search click hid. onSelectionCleared runs only if a filter was
        // active, then the filter is cleared and data is reloaded. Returning false lets the
        // SearchView perform its normal collapse.
        searchView.setOnCloseListener(new SearchView.OnCloseListener(){
            public boolean onClose() {
                mTopCard.setVisibility(View.VISIBLE);
                mFab.show();
                if (mToolbar.getMenu().findItem(R.id.action_delete) != null) {
                    mToolbar.getMenu().findItem(R.id.action_delete).setVisible(true);
                }
                if (!TextUtils.isEmpty(mSearchTerm)) {
                    onSelectionCleared();
                }

                mSearchTerm = null;

                restartDataLoader();

                return false;
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Reloads only on a real change. Example: with mSearchTerm null, typing "" gives
                // newFilter null and returns early. With "ab" stored, "ab" again returns early.
                // Clearing from "ab" gives newFilter null, which is not equal, so the term becomes
                // null and data reloads.
                String newFilter = !TextUtils.isEmpty(newText) ? newText : null;
                if (mSearchTerm == null && newFilter == null) {
                    return true;
                }
                if (mSearchTerm != null && mSearchTerm.equals(newFilter)) {
                    return true;
                }
                mSearchTerm = newFilter;
                mSearchQueryChanged = true;

                restartDataLoader();
                return false;
            }
        });


        // These are the AppCompat SearchView's internal text field and plate, restyled for a dark
        // toolbar.
        EditText searchEditText = (EditText) searchView.findViewById(R.id.search_src_text);
        searchEditText.setTextColor(Color.WHITE);
        searchEditText.setHintTextColor(Color.LTGRAY);
        searchEditText.setHint(R.string.search_hint);

        searchView.findViewById(R.id.search_plate).setBackgroundResource(R.drawable.searchcolor);
        // Enabling the submit button makes it visible. Replacing its click listener below means
        // tapping it does nothing, since results already follow the typed text.
        searchView.setSubmitButtonEnabled(true);
        // The submit button does nothing; results follow the typed text
        searchView.findViewById(R.id.search_go_btn)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
    }

    /**
     * This is an empty hook in this class; mFormView and mProgressView are bound for overrides to
     * use.
     */
    protected void showProgress(final boolean show) {

    }

    /**
     * This class never calls it; starting the first load is left to subclasses.
     */
    protected abstract void initDataLoader();

    /**
     * Called on every filter change and whenever the search view closes. Implementations should
     * read mSearchTerm, where null means no filter.
     */
    protected abstract void restartDataLoader();

    /**
     * The normal browsing menu shows only search and delete. Each lookup is null-checked, so menus
     * that lack some of these items still work.
     */
    protected void setDefaultMenu() {
        if (mToolbar.getMenu().findItem(R.id.action_search) != null) {
            mToolbar.getMenu().findItem(R.id.action_search).setVisible(true);
        }
        if (mToolbar.getMenu().findItem(R.id.action_delete) != null) {
            mToolbar.getMenu().findItem(R.id.action_delete).setVisible(true);
        }
        if (mToolbar.getMenu().findItem(R.id.action_cancel) != null) {
            mToolbar.getMenu().findItem(R.id.action_cancel).setVisible(false);
        }
        if (mToolbar.getMenu().findItem(R.id.action_select_all) != null) {
            mToolbar.getMenu().findItem(R.id.action_select_all).setVisible(false);
        }
        if (mToolbar.getMenu().findItem(R.id.action_unselect_all) != null) {
            mToolbar.getMenu().findItem(R.id.action_unselect_all).setVisible(false);
        }
        if (mToolbar.getMenu().findItem(R.id.action_done) != null) {
            mToolbar.getMenu().findItem(R.id.action_done).setVisible(false);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves nothing beyond the superclass. The keys read in onActivityCreated must be written
        // by overriding code.
        super.onSaveInstanceState(outState);
    }

    /**
     * Hook called when the search view closes with a non-empty filter.
     */
    protected void onSelectionCleared() {

    }

    /**
     * Hook where the argument is true for select-all and false for unselect-all. It does nothing
     * in this class.
     */
    protected void selectAllList(boolean all) {

    }

    /**
     * Only the enabled state of done changes, not its visibility. The Boolean is unboxed, so
     * passing null throws a NullPointerException.
     */
    public void enabledDeleteButton(Boolean enabled) {
        if (mToolbar.getMenu().findItem(R.id.action_done) != null) {
            mToolbar.getMenu().findItem(R.id.action_done).setEnabled(enabled);
        }
    }

    /**
     * Only the top card is restored here. Callers reset the menu with setDefaultMenu themselves,
     * and isEditMode is left unchanged.
     */
    public void quitEditMode() {

        mTopCard.setVisibility(View.VISIBLE);
    }

    /**
     * Clears both flags and re-renders the current tab. The top card is then shown or hidden
     * depending on whether the search view is collapsed, so an expanded search survives a pause.
     */
    @Override
    public void onResume() {
        super.onResume();

        onlyDisplayMiddleItems = false;
        onlyDisplayRightItems = false;
        refresh();

        if (searchView != null) {
            if (searchView.isIconified()) {
                mTopCard.setVisibility(View.VISIBLE);
            } else {
                mTopCard.setVisibility(View.GONE);
            }
        }

        invalidate();
    }

    /**
     * Called at the end of onResume; an empty hook in this class.
     */
    public void invalidate() {

    }

    /**
     * Called from onCreateView with the root view, after mFab has been bound.
     */
    public abstract void setupFab(View v);

    /**
     * Returns null in this class. Code that builds a list from a Query needs an override that
     * returns a real adapter.
     */
    protected FirebaseRecyclerAdapter<LenaMessage, PostViewHolder> getFirebaseRecyclerAdapter(Query query) {
        return null;
    }

}
