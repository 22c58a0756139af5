package ml.lenali.kunko.lenacall.activities;

import static ml.lenali.kunko.Host.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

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

import ml.lenali.kunko.LenaliActivity;
import ml.lenali.kunko.R;
import ml.lenali.kunko.models.LenaMessage;
import ml.lenali.kunko.models.LenaPerson;
import ml.lenali.kunko.services.LenaFBMessagingService;

@RunWith(RobolectricTestRunner.class)
public class GPSCallActivityTest {

    private CallHost mHost;
    private String mMe;
    private LenaPerson mPeer;

    @Before
    public void setUp() throws Exception {
        mHost = new CallHost(RuntimeEnvironment.getApplication());
        mMe = mHost.signIn("+22370000001", "Moussa Keita");
        mPeer = mHost.setUpPeer();
    }

    /**
     * The navigation push for a calling message rings with the caller's name; accepted, the
     * conversation runs its chronometer with mic and speaker; the hang-up ends the call for both.
     */
    @Test
    public void incomingGpsCall() {
        String status = callFromPeer("-Lgps1", LenaMessage.CallStatus.CALLING);
        ActivityController<GPSCallActivity> controller = Robolectric.buildActivity(GPSCallActivity.class,
                mHost.nextActivity(GPSCallActivity.class)).setup();
        GPSCallActivity call = controller.get();
        mHost.idle();
        assertEquals("Awa Traore", ((TextView) call.findViewById(R.id.text_caller_name)).getText().toString());
        assertEquals((long) LenaMessage.CallStatus.RINGING.ordinal(), read(status));
        assertTrue(shadowOf(call.getSystemService(android.os.Vibrator.class)).isVibrating());

        mHost.idleFor(Duration.ofSeconds(2));
        call.findViewById(R.id.image_button_accept_call).performClick();
        mHost.idle();
        assertEquals((long) LenaMessage.CallStatus.ACCEPTED.ordinal(), read(status));
        assertEquals(View.VISIBLE, call.findViewById(R.id.chronometer_timer_audio_call).getVisibility());
        assertEquals(View.VISIBLE, call.findViewById(R.id.toggle_mic).getVisibility());
        call.findViewById(R.id.toggle_speaker).performClick();
        assertTrue(((AudioManager) call.getSystemService(Context.AUDIO_SERVICE)).isSpeakerphoneOn());

        call.findViewById(R.id.button_hangup_call).performClick();
        mHost.idle();
        assertEquals((long) LenaMessage.CallStatus.HANG_UP.ordinal(), read(status));
        assertTrue(call.isFinishing());
    }

    /**
     * A push for a message that no longer calls opens nothing; a rejected call is written as
     * such and leaves a missed-call notification.
     */
    @Test
    public void rejectedGpsCall() {
        callFromPeer("-Lgps2", LenaMessage.CallStatus.CANCELLED);
        assertNull(mHost.nextActivity(GPSCallActivity.class));

        String status = callFromPeer("-Lgps3", LenaMessage.CallStatus.CALLING);
        ActivityController<GPSCallActivity> controller = Robolectric.buildActivity(GPSCallActivity.class,
                mHost.nextActivity(GPSCallActivity.class)).setup();
        mHost.idleFor(Duration.ofSeconds(2));
        controller.get().findViewById(R.id.image_button_reject_call).performClick();
        mHost.idle();
        assertEquals((long) LenaMessage.CallStatus.REJECTED.ordinal(), read(status));
        assertTrue(controller.get().isFinishing());
        controller.pause().stop().destroy();
        NotificationManager notifications = (NotificationManager) mHost.mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(CallHost.PEER.hashCode()));
    }

    /**
     * A person's navigation call writes a calling message and its push request, and rings on the
     * outgoing screen until the peer answers; the peer's hang-up ends it.
     */
    @Test
    public void outgoingGpsCall() {
        LenaliActivity main = Robolectric.buildActivity(LenaliActivity.class).setup().get();
        mHost.idle();
        main.onMessageAuthorGPSCall(mPeer, null, null);
        mHost.idle();
        Intent intent = mHost.nextActivity(GPSCallActivity.class);
        String key = intent.getStringExtra("context_key");
        String status = messagePath(key) + "/callStatus";
        assertEquals((long) LenaMessage.CallStatus.CALLING.ordinal(), read(status));
        Map<?, ?> requests = (Map<?, ?>) read("notificationRequests/call");
        Map<?, ?> request = (Map<?, ?>) requests.values().iterator().next();
        assertEquals("6", request.get("type"));
        assertEquals(key, request.get("context"));

        GPSCallActivity call = Robolectric.buildActivity(GPSCallActivity.class, intent).setup().get();
        mHost.idle();
        assertEquals(View.VISIBLE, call.findViewById(R.id.layout_background_outgoing_screen).getVisibility());
        mHost.put(status, LenaMessage.CallStatus.ACCEPTED.ordinal());
        assertEquals(View.VISIBLE, call.findViewById(R.id.chronometer_timer_audio_call).getVisibility());
        mHost.put(status, LenaMessage.CallStatus.HANG_UP.ordinal());
        assertTrue(call.isFinishing());
    }

    /** An outgoing call hung up before the peer answers is cancelled. */
    @Test
    public void cancelledGpsCall() {
        String key = "-Lgps4";
        mHost.put(messagePath(key) + "/callStatus", LenaMessage.CallStatus.CALLING.ordinal());
        GPSCallActivity.start(mHost.mApp, false, CallHost.PEER, String.valueOf(CallHost.PEER_QB_ID), "22370000002", key);
        GPSCallActivity call = Robolectric.buildActivity(GPSCallActivity.class, mHost.nextActivity(GPSCallActivity.class)).setup().get();
        mHost.idle();
        call.findViewById(R.id.button_hangup_call).performClick();
        mHost.idle();
        assertEquals((long) LenaMessage.CallStatus.CANCELLED.ordinal(), read(messagePath(key) + "/callStatus"));
        assertTrue(call.isFinishing());
    }

    private String messagePath(String key) {
        return "chats/" + LenaliActivity.getChatId(CallHost.PEER, mMe) + "/messages/" + key;
    }

    /**
     * The host's part: the peer's navigation message with its call status, and the push FCM
     * delivers for it. Returns the path of the message's call status.
     */
    private String callFromPeer(String key, LenaMessage.CallStatus callStatus) {
        Map<String, Object> message = new HashMap<>();
        message.put("key", key);
        message.put("uid", CallHost.PEER);
        message.put("type", LenaMessage.MessageType.GPS_CALL_NOTIFICATION.ordinal());
        message.put("callStatus", callStatus.ordinal());
        mHost.put(messagePath(key), message);

        Bundle push = new Bundle();
        push.putString("from", "1234567890");
        push.putString("type", "6");
        push.putString("uid", CallHost.PEER);
        push.putString("id", String.valueOf(CallHost.PEER_QB_ID));
        push.putString("username", "22370000002");
        push.putString("context", key);
        Robolectric.buildService(LenaFBMessagingService.class).create().get().onMessageReceived(new RemoteMessage(push));
        mHost.idle();
        return messagePath(key) + "/callStatus";
    }
}
