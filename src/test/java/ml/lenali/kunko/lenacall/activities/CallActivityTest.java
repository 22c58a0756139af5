package ml.lenali.kunko.lenacall.activities;

import static ml.lenali.kunko.Host.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.appbar.AppBarLayout;
import com.quickblox.chat.QBChatService;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCSession;
import com.quickblox.videochat.webrtc.QBRTCTypes;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import ml.lenali.kunko.LenaCallActivity;
import ml.lenali.kunko.LenaChatActivity;
import ml.lenali.kunko.LenaliActivity;
import ml.lenali.kunko.R;
import ml.lenali.kunko.call.audiovideo.utils.WebRtcSessionManager;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.services.CallService;
import ml.lenali.kunko.user.LenaliUserPreference;

@RunWith(RobolectricTestRunner.class)
public class CallActivityTest {

    private CallHost mHost;
    private LenaPerson mPeer;

    @Before
    public void setUp() throws Exception {
        mHost = new CallHost(RuntimeEnvironment.getApplication());
    }

    /**
     * A person's call action: CallService logs in to the call server with the uid and the password
     * under login/, calls the peer's QuickBlox id, leaves the call notification for the peer and
     * opens the outgoing call; the peer answers, then the hang-up ends the session and the screen.
     */
    @Test
    public void outgoingCall() {
        String me = mHost.signIn("+22370000001", "Moussa Keita");
        mHost.setUpCallAccount();
        LenaPerson peer = mHost.setUpPeer();
        LenaliActivity main = Robolectric.buildActivity(LenaliActivity.class).setup().get();
        mHost.idle();

        main.onMessageAuthorCall(peer, null, null);
        assertTrue(mHost.runCallService());

        assertEquals(me, QBChatService.getInstance().getUser().getLogin());
        assertNotNull(read("users/" + CallHost.PEER + "/call-notif/" + me));
        CallActivity call = Robolectric.buildActivity(CallActivity.class, mHost.nextActivity(CallActivity.class)).setup().get();
        mHost.idle();
        QBRTCSession session = WebRtcSessionManager.getInstance(call).getCurrentSession();
        assertEquals(QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_PENDING, session.getState());
        assertEquals(Integer.valueOf(CallHost.PEER_QB_ID), session.getOpponents().get(0));
        assertTrue(CallService.sInCall);

        QBRTCClient.getInstance(call).deliverRemoteSignal(CallHost.PEER_QB_ID, QBRTCClient.SIGNAL_ACCEPT,
                session.getSessionID(), null, null);
        mHost.idle();
        assertEquals(View.VISIBLE, call.findViewById(R.id.toggle_mic).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.chronometer_timer_audio_call).getVisibility());

        call.findViewById(R.id.button_hangup_call).performClick();
        mHost.idle();
        assertEquals(QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CLOSED, session.getState());
        assertTrue(call.isFinishing());
        assertFalse(CallService.sInCall);
    }

    /**
     * A call arriving through the signalling opens the incoming screen with the caller's name;
     * accepted, the conversation has mic, speaker and hang-up, and the caller's hang-up ends it.
     */
    @Test
    public void incomingCall() {
        loggedIn();
        assertTrue(callFromPeer(CallHost.PEER_QB_ID, "session-in-1"));
        CallActivity call = Robolectric.buildActivity(CallActivity.class, mHost.nextActivity(CallActivity.class)).setup().get();
        mHost.idle();
        assertEquals(View.VISIBLE, call.findViewById(R.id.layout_incoming_call).getVisibility());
        assertEquals("Awa Traore", ((TextView) call.findViewById(R.id.text_incoming_caller_name)).getText().toString());
        assertTrue(CallService.sInCall);

        call.findViewById(R.id.button_accept_incoming_call).performClick();
        mHost.idle();
        QBRTCSession session = WebRtcSessionManager.getInstance(call).getCurrentSession();
        assertEquals(QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CONNECTED, session.getState());
        assertEquals(View.GONE, call.findViewById(R.id.layout_incoming_call).getVisibility());
        call.findViewById(R.id.toggle_speaker).performClick();
        assertTrue(((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());
        call.findViewById(R.id.toggle_mic).performClick();
        assertFalse(session.getMediaStreamManager().getLocalAudioTrack().enabled());

        QBRTCClient.getInstance(call).deliverRemoteSignal(CallHost.PEER_QB_ID, QBRTCClient.SIGNAL_HANG_UP, "session-in-1", null, null);
        mHost.idle();
        assertTrue(call.isFinishing());
        assertFalse(CallService.sInCall);
    }

    /**
     * A rejected call closes its session and the screen; while a call is on, a second caller is
     * turned away without a screen.
     */
    @Test
    public void rejectedAndBusyCalls() {
        loggedIn();
        callFromPeer(CallHost.PEER_QB_ID, "session-in-2");
        CallActivity call = Robolectric.buildActivity(CallActivity.class, mHost.nextActivity(CallActivity.class)).setup().get();
        QBRTCSession first = WebRtcSessionManager.getInstance(call).getCurrentSession();

        callFromPeer(6003, "session-in-3");
        assertNull(mHost.nextActivity(CallActivity.class));
        assertSame(first, WebRtcSessionManager.getInstance(call).getCurrentSession());

        call.findViewById(R.id.button_reject_incoming_call).performClick();
        mHost.idle();
        assertEquals(QBRTCTypes.QBRTCSessionState.QB_RTC_SESSION_CLOSED, first.getState());
        assertTrue(call.isFinishing());
        assertFalse(CallService.sInCall);
        assertNull(WebRtcSessionManager.getInstance(call).getCurrentSession());
    }

    /**
     * During a call the person button shows the other person, whose screen refuses chat and call
     * actions and shows a name player only for a recorded name.
     */
    @Test
    public void personDuringCall() {
        loggedIn();
        callFromPeer(CallHost.PEER_QB_ID, "session-in-4");
        CallActivity call = Robolectric.buildActivity(CallActivity.class, mHost.nextActivity(CallActivity.class)).setup().get();
        call.findViewById(R.id.button_accept_incoming_call).performClick();
        call.findViewById(R.id.button_call_person).performClick();
        LenaCallActivity person = Robolectric.buildActivity(LenaCallActivity.class, mHost.nextActivity(LenaCallActivity.class)).setup().get();
        mHost.idle();
        assertEquals("Awa Traore", ((TextView) person.findViewById(R.id.main_frame_title)).getText().toString());
        // a person without a recorded name has no player, header collapsed or expanded
        AppBarLayout appBar = person.findViewById(R.id.app_bar);
        person.onOffsetChanged(appBar, -appBar.getTotalScrollRange() - 1);
        assertEquals(View.GONE, person.findViewById(R.id.floating_player_fab_layout).getVisibility());
        person.onOffsetChanged(appBar, 0);
        assertEquals(View.GONE, person.findViewById(R.id.author_player_fab_layout).getVisibility());

        person.onMessageAuthorCall(mPeer, null, null);
        mHost.idle();
        assertTrue(shows(person.getWindow().getDecorView(), person.getString(R.string.not_allowed_in_call)));
        person.onMessageAuthorChat(mPeer, null, null);
        mHost.idle();
        assertNull(mHost.nextActivity(LenaChatActivity.class));
    }

    /**
     * Without a password under login/, CallService signs the user up with a new key, keeps it
     * there and publishes the user's call id under people/.
     */
    @Test
    public void firstLoginSignsUp() {
        String me = mHost.signIn("+22370000009", "Fanta Diarra");
        mHost.put("keys/qb", CallHost.qbCreds());
        CallService.start(mHost.mApp);
        mHost.runCallService();

        assertTrue(QBChatService.getInstance().isLoggedIn());
        Integer qbId = QBChatService.getInstance().getUser().getId();
        assertEquals(String.valueOf(qbId), read("people/" + me + "/id"));
        assertNotNull(read("login/" + me));
        assertEquals(qbId, LenaliUserPreference.getInstance().getQbUser().getId());
    }

    /**
     * A screen starting logs in for calls; once the app has stayed in the background, the call
     * login ends, but not during a call.
     */
    @Test
    public void logoutInBackground() {
        loggedIn();
        ActivityController<LenaCallActivity> screen = Robolectric.buildActivity(LenaCallActivity.class,
                new Intent().putExtra("user_key", CallHost.PEER)).setup();
        assertTrue(mHost.runCallService());

        CallService.sInCall = true;
        screen.pause().stop();
        mHost.idleFor(Duration.ofMinutes(3));
        mHost.runCallService();
        assertTrue(QBChatService.getInstance().isLoggedIn());

        CallService.sInCall = false;
        screen.restart().resume().pause().stop();
        mHost.idleFor(Duration.ofMinutes(3));
        assertTrue(mHost.runCallService());
        assertFalse(QBChatService.getInstance().isLoggedIn());
    }

    /**
     * Back in the foreground within the delay and in the background again, the call login ends
     * only the full delay after the last backgrounding.
     */
    @Test
    public void logoutTimedFromLastBackground() {
        loggedIn();
        ActivityController<LenaCallActivity> screen = Robolectric.buildActivity(LenaCallActivity.class,
                new Intent().putExtra("user_key", CallHost.PEER)).setup();
        mHost.runCallService();

        screen.pause().stop();
        mHost.idleFor(Duration.ofMinutes(2));
        screen.restart().resume();
        mHost.runCallService();
        screen.pause().stop();
        mHost.idleFor(Duration.ofMinutes(1));
        mHost.runCallService();
        assertTrue(QBChatService.getInstance().isLoggedIn());

        mHost.idleFor(Duration.ofMinutes(2));
        assertTrue(mHost.runCallService());
        assertFalse(QBChatService.getInstance().isLoggedIn());
    }

    /** The signed-in user logged in for calls through CallService, as the splash starts it. */
    private void loggedIn() {
        mHost.signIn("+22370000001", "Moussa Keita");
        mHost.setUpCallAccount();
        mPeer = mHost.setUpPeer();
        CallService.start(mHost.mApp);
        mHost.runCallService();
        assertTrue(QBChatService.getInstance().isLoggedIn());
    }

    /** The host's part: a user of the call server calls the signed-in user. */
    private boolean callFromPeer(int qbId, String sessionId) {
        Map<String, String> userInfo = new HashMap<>();
        userInfo.put("uid", CallHost.PEER);
        userInfo.put("username", "22370000002");
        boolean delivered = QBRTCClient.getInstance(mHost.mApp).deliverRemoteSignal(qbId, QBRTCClient.SIGNAL_CALL,
                sessionId, QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_AUDIO, userInfo);
        mHost.idle();
        return delivered;
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return true;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text))
                    return true;
            }
        }
        return false;
    }
}
