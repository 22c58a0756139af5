package ml.lenali.kunko;

import android.media.MediaRecorder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.FileOutputStream;

/** The phone's microphone (a test's shadow): a started recording writes sound to the output file. */
@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
    @Implementation
    @Override
    protected void start() {
        super.start();
        try (FileOutputStream out = new FileOutputStream(getOutputPath())) {
            out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
