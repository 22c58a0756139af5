/*
 * Shows a private chat with one peer, identified by the "user_key" argument and optionally tied to
 * a context post. onCreate copies the arguments into a LenaChatListViewHolder and watches the
 * peer's connections node, so the header shows either a connection-status line or the cached city
 * and profession. onCreateView inflates the layout and calls onActivityCreated, which listens to
 * the peer's people record. Each arrival of that record runs setupHolder, which builds the chat
 * node from both user ids and attaches a FirebaseRecyclerAdapter, then loads the context post and
 * fills the author header. onDestroy removes the listeners and stops the adapter.
 */
package ml.lenali.kunko;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.firebase.ui.database.FirebaseRecyclerOptions;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;

import ml.lenali.kunko.adapters.LenaChatListViewHolder;
import ml.lenali.kunko.adapters.LenaChatQueryAdapter;
import ml.lenali.kunko.adapters.LenaPersonViewHolder;
import ml.lenali.kunko.core.utils.ActivityLifecycle;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;

/*
 * Private chat with a single peer, optionally bound to a context message (post).
 */
public class LenaChatFragment extends BaseFragment {
   /**
    * Set as the tag of the root view in onCreateView.
    */
   public static final String TAG = "LenaChatFragment";

   /**
    * Copied into the holder's mMaxMessageLength by setupHolder each time the holder is rebuilt;
    * CHAT_MAX_MESSAGE_INPUT_REC_TIME below is likewise copied into mMaxMessageInputRecTime.
    */
   public static final int CHAT_MSG_LENGTH_LIMIT = 256;
   public static final int CHAT_MAX_MESSAGE_INPUT_REC_TIME = 60000;

   protected LenaChatListViewHolder mLenaChatListViewHolder;
   protected LenaSendFragment mLenaSendFragment;
   /**
    * Written by the connections listener and read by the person listener, so whichever of the two
    * fires last still picks the same header form.
    */
   protected boolean mIsPeerConnected = false;
   protected DatabaseReference mConnectionsRef;
   protected DatabaseReference mLastOnlineRef;
   protected FirebaseDatabase mDatabase;
   protected ValueEventListener mValueEventListener;
   /**
    * Display strings cached by the person listener so the connections listener can put city and
    * profession back when the peer has no connections left; both stay null until the peer's record
    * has arrived.
    */
   protected String mProfession;
   protected String mCity;

   /**
    * The four strings go into the Bundle and are read back in onCreate; the send fragment is kept
    * in a field instead and later handed to the holder by setupHolder.
    */
   public static LenaChatFragment newInstance(String scrollDirection, String useKey, String uId,
                                              String contextKey, LenaSendFragment sendFragment) {
      LenaChatFragment fragment = new LenaChatFragment();
      Bundle args = new Bundle();

      args.putString("user_key", useKey);
      args.putString("user_id", uId);
      args.putString("context_key", contextKey);
      args.putString("scroll_direction", scrollDirection);

      fragment.setArguments(args);

      fragment.setLenaSendFragment(sendFragment);

      return fragment;
   }

   /**
    * @return false if the user has not yet done any action in this fragment to toggle visibility
    * of other views
    */
   public boolean isActionOccurred() {
      // Returns true as soon as either the chat list or the send fragment reports an action; when
      // both are null the result is false.
      if(mLenaChatListViewHolder != null) {
         if(mLenaChatListViewHolder.mIsActionOccurred)
            return true;
      }

      if(mLenaSendFragment != null) {
         if(mLenaSendFragment.isActionOccurred())
            return true;
      }

      return false;
   }

   public void setLenaSendFragment(LenaSendFragment lenaSendFragment) {
      mLenaSendFragment = lenaSendFragment;
   }

   @Override
   public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      // The holder is created before the arguments are read, because every argument is stored
      // straight into its fields.
      mLenaChatListViewHolder = new LenaChatListViewHolder(getActivity());
      // Presence fields start as null so the null checks in onDestroy skip removal when no user
      // key was given.
      mValueEventListener = null;
      mConnectionsRef = null;
      mLastOnlineRef = null;
      mDatabase = null;
      mProfession = null;
      mCity = null;

      if(getArguments() != null) {
         mLenaChatListViewHolder.mContextKey = getArguments().getString("context_key");
         // Without a context key there is no post to show, so any earlier context message is
         // dropped.
         if(mLenaChatListViewHolder.mContextKey == null)
            mLenaChatListViewHolder.mMessage = null;
         mLenaChatListViewHolder.mScrollDirection = getArguments().getString("scroll_direction");
         mLenaChatListViewHolder.mUseKey = getArguments().getString("user_key");
         // Presence is only watched when a peer key is given; it is the same key used later for
         // the people record.
         if(mLenaChatListViewHolder.mUseKey != null) {
            mDatabase = FirebaseDatabase.getInstance();
            // The peer's connections node holds one child per open connection, which the listener
            // below counts as online.
            mConnectionsRef = mDatabase.getReference("users/" + mLenaChatListViewHolder.mUseKey + "/connections");
            mLastOnlineRef = mDatabase.getReference("/users/" + mLenaChatListViewHolder.mUseKey + "/lastOnline");

            mValueEventListener = new ValueEventListener() {
               @Override
               public void onDataChange(DataSnapshot snapshot) {
                  // the peer is online while it has at least one connection entry
                  mIsPeerConnected = snapshot.exists() && snapshot.hasChildren();
                  // Online replaces the detail line with the connection-status string; offline
                  // falls back to the cached city and profession, which are still null if the
                  // people record has not arrived.
                  if(mIsPeerConnected) {
                     mLenaChatListViewHolder.setAuthorDetail(null, getString(R.string.connection_status));
                  } else {
                     mLenaChatListViewHolder.setAuthorDetail(mCity, mProfession);
                  }
               }

               @Override
               public void onCancelled(DatabaseError databaseError) {
                  // A cancelled presence read is treated as offline.
                  mIsPeerConnected = false;
                  mLenaChatListViewHolder.setAuthorDetail(mCity, mProfession);
               }
            };

            // automatically called for first time
            // when a new listener is added via: mConnectionsRef.addValueEventListener(connectedListener);
            mConnectionsRef.addValueEventListener(mValueEventListener);
         } else {
            // No peer: setupHolder will stop right after its base configuration and no chat is
            // loaded.
            mLenaChatListViewHolder.mLenaPerson = null;
         }
         // The user id argument is stored whether or not a peer key was given.
         mLenaChatListViewHolder.mUserId = getArguments().getString("user_id");
      }
   }

   @Override
   public View onCreateView(LayoutInflater inflater,
                            ViewGroup container,
                            Bundle savedInstanceState) {
      // The root view lives in the holder, so the holder's views refer to this inflated layout.
      mLenaChatListViewHolder.mRootView = setupContentView(inflater, container);
      mLenaChatListViewHolder.mRootView.setTag(TAG);

      // peer and holder setup is started directly from here
      onActivityCreated(savedInstanceState);

      return mLenaChatListViewHolder.mRootView;
   }

   /**
    * Subclasses can override this to inflate a different layout.
    */
   protected View setupContentView(LayoutInflater inflater, ViewGroup container) {
      // Inflate the layout for this fragment
      return inflater.inflate(R.layout.fragment_lenamessages_list, container, false);
   }

   /**
    * Runs again on every update of the peer's record, so each call recreates the holder and
    * reattaches a new adapter.
    */
   public void setupHolder() {
      mLenaChatListViewHolder.create();

      mLenaChatListViewHolder.mMaxMessageInputRecTime = CHAT_MAX_MESSAGE_INPUT_REC_TIME;
      mLenaChatListViewHolder.mMaxMessageLength = CHAT_MSG_LENGTH_LIMIT;

      // Send bar shown in place rather than floating; the floating action button is hidden.
      mLenaChatListViewHolder.showSendBar = true;
      mLenaChatListViewHolder.floatSendBar = false;
      mLenaChatListViewHolder.showFab = false;
      mLenaChatListViewHolder.floatFab = false;

      // Without a peer there is no chat to show.
      if(mLenaChatListViewHolder.mLenaPerson == null)
         return;

      // the chat id joins both user ids, ordered by their hash codes,
      // so both participants end up in the same chat node
      String userIds;

      // Orders the two ids by hash code: if the peer's hash is 9 and the current user's is 4, the
      // id is "peerUid-myUid"; with 4 and 9 it is "myUid-peerUid"; on a tie the current user's id
      // comes first.
      if(mLenaChatListViewHolder.mLenaPerson.getUid().hashCode() > FirebaseUtil.getCurrentUserId().hashCode())
         userIds = mLenaChatListViewHolder.mLenaPerson.getUid() + "-" + FirebaseUtil.getCurrentUserId();
      else
         userIds = FirebaseUtil.getCurrentUserId() + "-" + mLenaChatListViewHolder.mLenaPerson.getUid();

      // Root node is the chats path followed by the joined ids and a trailing slash.
      mLenaChatListViewHolder.mRootNode = FirebaseUtil.getChatsPath() + userIds + "/";
      mLenaChatListViewHolder.mInputMode = "chat";

      // Handed to the holder only here, after the peer check, so setVisibility reaches the send
      // fragment only once a peer has been set up.
      mLenaChatListViewHolder.mLenaSendFragment = mLenaSendFragment;

      mLenaChatListViewHolder.setupUI();

      // Messages are only loaded while the activity lifecycle reports launched and the main
      // activity exists; otherwise the app is restarted below.
      if(ActivityLifecycle.getInstance().isLaunched() && LenaliActivity.isInstantiated()) {
         if(LenaliActivity.isInstantiated()) {
            DatabaseReference mMessagesRef = FirebaseUtil.getChatsRef().child(userIds).child("messages");
            // Only the 70 newest messages of the chat are queried.
            Query query = mMessagesRef
                    .limitToLast(70);

            FirebaseRecyclerOptions<LenaMessage> options
                    = new FirebaseRecyclerOptions.Builder<LenaMessage>()
                    .setQuery(query, LenaMessage.class)
                    .build();

            // The adapter receives the joined ids and reports to the running LenaliActivity
            // instance.
            LenaChatQueryAdapter adapter = new LenaChatQueryAdapter(options, userIds);
            adapter.setListener(LenaliActivity.getInstance());
            mLenaChatListViewHolder.setupAdapter(adapter);

            // start receiving the chat messages
            mLenaChatListViewHolder.mAdapter.startListening();
         }
      } else {
         // the app is not running normally: relaunch the main activity
         Intent intent = new Intent(LenaliApplication.getInstance().getApplicationContext(), LenaliActivity.class);
         // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
         // context, not from an Activity.
         LenaliApplication.getInstance().getApplicationContext().startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));

         // Closes the host activity after the main activity has been started.
         if(getActivity() != null)
            getActivity().finish();
      }
   }

   /**
    * Called both from onCreateView and by the framework, so it can run more than once for the same
    * fragment.
    */
   @Override
   public void onActivityCreated(final Bundle savedInstanceState) {
      super.onActivityCreated(savedInstanceState);

      // The holder is null after onDetach; returning here keeps a late call from touching it.
      if(mLenaChatListViewHolder == null)
         return;

      if(mLenaChatListViewHolder.mUseKey != null) {
         // Removes the listener from an earlier run first, so only one person listener stays
         // registered on the peer's record.
         if(mLenaChatListViewHolder.mLenaPersonListener != null)
            FirebaseUtil.getPeopleRef()
                    .child(mLenaChatListViewHolder.mUseKey)
                    .removeEventListener(mLenaChatListViewHolder.mLenaPersonListener);

         mLenaChatListViewHolder.mLenaPersonListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
               if (dataSnapshot.exists()) {
                  String name, profession, city;

                  if(mLenaChatListViewHolder == null)
                     return;

                  // The record is mapped onto LenaPerson; the holder keeps this latest copy.
                  mLenaChatListViewHolder.mLenaPerson = dataSnapshot.getValue(LenaPerson.class);

                  // The person listener stays registered, so every change to the peer's record
                  // runs setupHolder again. That rebuilds the holder.
                  setupHolder();

                  // Re-registers the context post listener on every person update, after the
                  // holder has been rebuilt.
                  retrieveContextMessage();

                  // Text is used when it is non-empty, or when it is empty and no audio exists; a
                  // null name, or an empty name with an audio uri, shows the placeholder instead.
                  // Profession and city follow the same rule below.
                  if(mLenaChatListViewHolder.mLenaPerson.getName() != null &&
                          (!TextUtils.isEmpty(mLenaChatListViewHolder.mLenaPerson.getName()) ||
                                  mLenaChatListViewHolder.mLenaPerson.getNameAudioStorageUri() == null))
                     name = mLenaChatListViewHolder.mLenaPerson.getName();
                  else // to add the speaker icon user needs to know there is audio
                     name = getString(R.string.text_not_provided_then_voice);

                  if(mLenaChatListViewHolder.mLenaPerson.getProfession() != null &&
                          (!TextUtils.isEmpty(mLenaChatListViewHolder.mLenaPerson.getProfession()) ||
                                  mLenaChatListViewHolder.mLenaPerson.getProfessionAudioStorageUri() == null))
                     profession = mLenaChatListViewHolder.mLenaPerson.getProfession();
                  else // to add the speaker icon user needs to know there is audio
                     profession = getString(R.string.text_not_provided_then_voice);

                  if(mLenaChatListViewHolder.mLenaPerson.getCity() != null &&
                          (!TextUtils.isEmpty(mLenaChatListViewHolder.mLenaPerson.getCity()) ||
                                  mLenaChatListViewHolder.mLenaPerson.getCityAudioStorageUri() == null))
                     city = mLenaChatListViewHolder.mLenaPerson.getCity();
                  else // to add the speaker icon user needs to know there is audio
                     city = getString(R.string.text_not_provided_then_voice);

                  mLenaChatListViewHolder.setAuthorName(name);

                  // Cached so the connections listener can show them again when the peer goes
                  // offline.
                  mProfession = profession;
                  mCity = city;

                  // Connection state decides the detail line here too, so a person update does not
                  // overwrite the online status.
                  if(mIsPeerConnected) {
                     mLenaChatListViewHolder.setAuthorDetail(null, getString(R.string.connection_status));
                  } else {
                     mLenaChatListViewHolder.setAuthorDetail(mCity, mProfession);
                  }

                  // Thumbnail and the three audio urls come straight from the record; null values
                  // are passed on as they are.
                  mLenaChatListViewHolder.setIcon(mLenaChatListViewHolder.mLenaPerson.getThumbnailUrl());
                  mLenaChatListViewHolder.setAuthorAudio(mLenaChatListViewHolder.mLenaPerson.getNameAudioUrl(),
                                                         mLenaChatListViewHolder.mLenaPerson.getProfessionAudioUrl(),
                                                         mLenaChatListViewHolder.mLenaPerson.getCityAudioUrl());
               } else {
                  if(mLenaChatListViewHolder == null)
                     return;

                  // the person no longer exists: clear the author header
                  mLenaChatListViewHolder.setAuthorName(null);
                  mLenaChatListViewHolder.setIcon(null);
                  mLenaChatListViewHolder.setAuthorAudio(null, null, null);
               }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
               // The holder is still set up when the person read is cancelled, as long as the
               // peer's record has arrived before.
               if(mLenaChatListViewHolder == null || mLenaChatListViewHolder.mLenaPerson == null)
                  return;

               // The holder is still rebuilt from the person kept from an earlier read, but the
               // author header is cleared.
               setupHolder();

               mLenaChatListViewHolder.setAuthorName(null);
               mLenaChatListViewHolder.setIcon(null);
               mLenaChatListViewHolder.setAuthorAudio(null, null, null);
            }
         };

         // Registering delivers the current record once and then every change to it.
         FirebaseUtil.getPeopleRef()
                 .child(mLenaChatListViewHolder.mUseKey)
                 .addValueEventListener(mLenaChatListViewHolder.mLenaPersonListener);
      } else {
         if(mLenaChatListViewHolder == null)
            return;

         mLenaChatListViewHolder.mLenaPerson = null;

         setupHolder();
      }
   }

   /**
    * Loads the context message (post) of this chat, if any, and shows it in the holder.
    */
   public void retrieveContextMessage() {
      // The holder is null after onDetach; a late listener call stops here.
      if(mLenaChatListViewHolder == null)
         return;

      if(mLenaChatListViewHolder.mContextKey != null) {
         // This runs on every person update, so the previous post listener is removed before a new
         // one is added.
         if(mLenaChatListViewHolder.mMessageListener != null)
            FirebaseUtil.getPostsRef()
                    .child(mLenaChatListViewHolder.mContextKey)
                    .removeEventListener(mLenaChatListViewHolder.mMessageListener);

         mLenaChatListViewHolder.mMessageListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
               if(dataSnapshot.exists()) {
                  // The post is mapped onto LenaMessage; if the mapping yields null, the context
                  // views are left as they were.
                  mLenaChatListViewHolder.mMessage = dataSnapshot.getValue(LenaMessage.class);

                  if(mLenaChatListViewHolder.mMessage != null) {
                     mLenaChatListViewHolder.setContextName(mLenaChatListViewHolder.mMessage.getText());
                     // The comment hint is set to the literal "text".
                     mLenaChatListViewHolder.setContextCommentHint("text");
                     mLenaChatListViewHolder.setContextIcon(mLenaChatListViewHolder.mMessage.getThumbnailUrl());
                     mLenaChatListViewHolder.setContextAudio(mLenaChatListViewHolder.mMessage.getAudioUrl());
                  }
               }
            }

            // Errors are ignored; the context views keep whatever they last showed.
            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
         };

         FirebaseUtil.getPostsRef()
                 .child(mLenaChatListViewHolder.mContextKey)
                 .addValueEventListener(mLenaChatListViewHolder.mMessageListener);
      } else {
         // No context key: the holder keeps no context message.
         mLenaChatListViewHolder.mMessage = null;
      }
   }

   /**
    * Overload without a Bundle: it does not remove earlier listeners, and its post listener only
    * stores the message without updating any context views.
    */
   public void onActivityCreated() {
      if(mLenaChatListViewHolder.mUseKey != null) {
         mLenaChatListViewHolder.mLenaPersonListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
               if (dataSnapshot.exists()) {
                  String name, profession, city;

                  mLenaChatListViewHolder.mLenaPerson = dataSnapshot.getValue(LenaPerson.class);

                  setupHolder();

                  if(mLenaChatListViewHolder.mLenaPerson.getName() != null &&
                          (!TextUtils.isEmpty(mLenaChatListViewHolder.mLenaPerson.getName()) ||
                                  mLenaChatListViewHolder.mLenaPerson.getNameAudioStorageUri() == null))
                     name = mLenaChatListViewHolder.mLenaPerson.getName();
                  else
                     name = getString(R.string.text_not_provided_then_voice);

                  if(mLenaChatListViewHolder.mLenaPerson.getProfession() != null &&
                          (!TextUtils.isEmpty(mLenaChatListViewHolder.mLenaPerson.getProfession()) ||
                                  mLenaChatListViewHolder.mLenaPerson.getProfessionAudioStorageUri() == null))
                     profession = mLenaChatListViewHolder.mLenaPerson.getProfession();
                  else
                     profession = getString(R.string.text_not_provided_then_voice);

                  if(mLenaChatListViewHolder.mLenaPerson.getCity() != null &&
                          (!TextUtils.isEmpty(mLenaChatListViewHolder.mLenaPerson.getCity()) ||
                                  mLenaChatListViewHolder.mLenaPerson.getCityAudioStorageUri() == null)) {
                     city = mLenaChatListViewHolder.mLenaPerson.getCity();
                  } else {
                     city = getString(R.string.text_not_provided_then_voice);
                  }

                  mLenaChatListViewHolder.setAuthorName(name);

                  mProfession = profession;
                  mCity = city;

                  if(mIsPeerConnected) {
                     mLenaChatListViewHolder.setAuthorDetail(null, getString(R.string.connection_status));
                  } else {
                     mLenaChatListViewHolder.setAuthorDetail(mCity, mProfession);
                  }

                  mLenaChatListViewHolder.setIcon(mLenaChatListViewHolder.mLenaPerson.getThumbnailUrl());
                  mLenaChatListViewHolder.setAuthorAudio(mLenaChatListViewHolder.mLenaPerson.getNameAudioUrl(),
                                                         mLenaChatListViewHolder.mLenaPerson.getProfessionAudioUrl(),
                                                         mLenaChatListViewHolder.mLenaPerson.getCityAudioUrl());
               } else {
                  mLenaChatListViewHolder.setAuthorName(null);
                  mLenaChatListViewHolder.setIcon(null);
                  mLenaChatListViewHolder.setAuthorAudio(null, null, null);
               }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
               if(mLenaChatListViewHolder == null || mLenaChatListViewHolder.mLenaPerson == null)
                  return;

               setupHolder();

               mLenaChatListViewHolder.setAuthorName(null);
               mLenaChatListViewHolder.setIcon(null);
               mLenaChatListViewHolder.setAuthorAudio(null, null, null);
            }
         };

         // Each call adds a new person listener on the peer's record; the holder keeps only the
         // latest reference.
         FirebaseUtil.getPeopleRef()
                 .child(mLenaChatListViewHolder.mUseKey)
                 .addValueEventListener(mLenaChatListViewHolder.mLenaPersonListener);
      } else {
         mLenaChatListViewHolder.mLenaPerson = null;

         setupHolder();
      }

      // The context post is only stored in the holder here, not shown.
      if(mLenaChatListViewHolder.mContextKey != null) {
         mLenaChatListViewHolder.mMessageListener = new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
               if(dataSnapshot.exists()) {
                  mLenaChatListViewHolder.mMessage = dataSnapshot.getValue(LenaMessage.class);
               }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
         };

         FirebaseUtil.getPostsRef()
                 .child(mLenaChatListViewHolder.mContextKey)
                 .addValueEventListener(mLenaChatListViewHolder.mMessageListener);
      } else {
         mLenaChatListViewHolder.mMessage = null;
      }
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      // The holder adds its own state to outState before the bundle is passed to the superclass.
      super.onSaveInstanceState(mLenaChatListViewHolder.saveInstanceState(outState));
   }

   @Override
   public void onAttach(Context context) {
      super.onAttach(context);

      // The host must implement MessageClickListener; any other host fails at attach time with a
      // RuntimeException.
      if (!(context instanceof LenaPersonViewHolder.MessageClickListener)) {
         throw new RuntimeException(context.toString() + " must implement MessageClickListener");
      }
   }

   /**
    * Forwards to the send fragment held by the holder, which is set only after setupHolder has run
    * with a peer.
    */
   public void setVisibility(int visibility) {
      if (mLenaChatListViewHolder != null) {
         if(mLenaChatListViewHolder.mLenaSendFragment != null) {
            mLenaChatListViewHolder.mLenaSendFragment.setVisibility(visibility);
         }
      }
   }

   @Override
   public void onDetach() {
      // Cleared so listener callbacks arriving after detach find a null holder and return.
      mLenaChatListViewHolder = null;
      super.onDetach();
   }

   /**
    * Stops the holder's playback when there is a holder.
    */
   public void stopPlayer() {
      if(mLenaChatListViewHolder != null)
         mLenaChatListViewHolder.stop();
   }

   @Override
   public void onStop() {
      super.onStop();
   }

   @Override
   public void onDestroy() {
      // Fragments are destroyed before they are detached, so the holder is still set here.
      mLenaChatListViewHolder.destroy();

      // Person listener is removed from the same peer node it was added to.
      if (mLenaChatListViewHolder.mLenaPersonListener != null && mLenaChatListViewHolder.mUseKey != null) {
         FirebaseUtil.getPeopleRef()
                 .child(mLenaChatListViewHolder.mUseKey)
                 .removeEventListener(mLenaChatListViewHolder.mLenaPersonListener);
      }

      // Context post listener is removed from the same post node it was added to.
      if (mLenaChatListViewHolder.mMessageListener != null && mLenaChatListViewHolder.mContextKey != null) {
         FirebaseUtil.getPostsRef()
                 .child(mLenaChatListViewHolder.mContextKey)
                 .removeEventListener(mLenaChatListViewHolder.mMessageListener);
      }

      // stop the FirebaseRecyclerAdapter from listening
      if (mLenaChatListViewHolder != null) {
         if (mLenaChatListViewHolder.mAdapter != null) {
            mLenaChatListViewHolder.mAdapter.stopListening();
         }
      }

      // The presence listener was only added when a peer key existed, so both must be non-null
      // before removal.
      if(mConnectionsRef != null) {
         if(mValueEventListener != null)
            mConnectionsRef.removeEventListener(mValueEventListener);
      }
      // Clearing the references leaves the fragment in the same state as before onCreate read its
      // arguments.
      mValueEventListener = null;
      mConnectionsRef = null;
      mLastOnlineRef = null;
      mDatabase = null;

      super.onDestroy();
   }
}
