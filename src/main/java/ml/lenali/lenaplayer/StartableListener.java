package ml.lenali.lenaplayer;

/**
 * Receives the setup and lifecycle events of a Startable, with the resource it was set up with.
 */
public interface StartableListener {

    void onSetupStarted(Startable startable, Object resource);

    void onSetupCompleted(Startable startable, Object resource, int duration);

    void onSetupFailed(Startable startable, Object resource, String message);

    void onStart(Startable startable, Object resource);

    void onStartFailed(Startable startable, Object resource, String message);

    void onPause(Startable startable, Object resource);

    void onStop(Startable startable, Object resource);

    void onStartCompleted(Startable startable, Object resource);

    void onTeardown(Startable startable, Object resource);
}
