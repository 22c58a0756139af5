package ml.lenali.kunko.call.audiovideo.util;

/**
 * Runs the QuickBlox requests of the screens. One instance per application, handed out by
 * LenaliApplication.getQbResRequestExecutor() to every BaseCompatActivity.
 */
public class QBResRequestExecutor {
}
