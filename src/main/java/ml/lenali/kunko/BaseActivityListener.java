/*
 * Declares the operations a hosting activity offers to other components: snackbar and dialog
 * feedback, action bar control, and audio player setup and stop. The three setup methods that
 * return a boolean report whether a player could be prepared.
 */
package ml.lenali.kunko;

import android.app.Dialog;

public interface BaseActivityListener 
{
	public void dismissSnackErrorMessage();
	public Dialog displayDialog(String message);
	
	public void hideActionBar();
	public void setActionBarTitle(CharSequence title);
	
	public void setupUI();
	public void setupAudioPlayer();
	public boolean setupResourcePlayer();
	public boolean setupFilePlayer(String fullFilePath);
	public void stopPlayer();
	
	public void showSnackBar(int textResId);
	public void showSnackBar(String string);
	
	public void showSnackErrorMessage(String message, boolean infinite);
	public void showSnackErrorMessage(int messageResId, boolean infinite);
	public void showSnackErrorMessage(String message);
	public void showSnackErrorMessage(int messageResId);
}
