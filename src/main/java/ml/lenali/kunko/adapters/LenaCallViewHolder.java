/*
 * A people view holder whose toolbar routes call, chat, video call and voice menu actions to the
 * message click listener for the bound person. Once the handler is in place, the menu is emptied
 * so only the overflow dots remain.
 */
package ml.lenali.kunko.adapters;

import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import ml.lenali.kunko.LenaPeopleDetailsActivity;
import ml.lenali.kunko.R;

public class LenaCallViewHolder extends LenaPeopleViewHolder{

    private final String TAG = "LenaCallViewHolder";

    public  LenaCallViewHolder(View itemView, LenaPeopleDetailsActivity activity) {
        super(itemView, activity);
    }

    @Override
    public void setupToolbar(Toolbar toolbar) {
        // Rows without a toolbar skip all of this setup.
        if(toolbar == null) {
            return;
        }

        // The overflow icon is loaded with mLenaMessagesListActivity as the context, so that
        // activity must be set before this runs.
        toolbar.setOverflowIcon(ContextCompat.getDrawable(mLenaMessagesListActivity, R.drawable.ic_more_vert_white_24dp));
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Each recognised action returns true to mark the click as consumed; the four
                // contact actions pass mLenaPerson with two null arguments to mListener, which
                // must be non-null by then.
                switch (item.getItemId()) {
                    case R.id.action_call:
                        // Call Clicked
                        mListener.onMessageAuthorCall(mLenaPerson, null, null);
                        return true;
                    case R.id.action_chat:
                        // Chat Clicked
                        mListener.onMessageAuthorChat(mLenaPerson, null, null);
                        return true;
                    case R.id.action_video_call:
                        // Video call Clicked
                        mListener.onMessageAuthorVideoCall(mLenaPerson, null, null);
                        return true;
                    case R.id.action_voice:
                        // Voice Clicked
                        mListener.onMessageAuthorAudioChat(mLenaPerson, null, null);
                        return true;
                    case R.id.action_done:
                        // TODO Done Clicked
                        return true;
                    case R.id.action_search:
                        // TODO Search Clicked
                        return true;
                    case R.id.action_delete:
                        // TODO Delete Clicked
                        return true;
                    // Unknown items fall through to return false, which leaves the click to other
                    // handlers.
                    default:
                        break;
                }

                return false;
            }
        });

        //Don't show call, chat or search icons, only dots
        toolbar.getMenu().clear();
    }
}
