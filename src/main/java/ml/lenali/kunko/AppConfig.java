package ml.lenali.kunko;

/**
 * Config class for the app.
 */
public class AppConfig 
{
	// debug
	public static final boolean DEBUG = false;
}
