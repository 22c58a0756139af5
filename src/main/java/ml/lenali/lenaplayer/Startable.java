package ml.lenali.lenaplayer;

/**
 * Something that is set up with a resource and can then be started, paused, stopped and torn
 * down (LenaPlayer, LenaRecorder and their FABs). Progress is reported to a StartableListener.
 */
public interface Startable {

    void setup(Object resource, boolean autoStart, StartableListener startableListener);

    void start(boolean autoStart);

    void pause();

    void stop();

    void teardown();
}
