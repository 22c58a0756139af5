package ml.lenali.kunko.lenacall.fragments;

/**
 * Implemented by the activity hosting GPSIncomeCallFragment, which reports the user's choice.
 */
public interface IncomeCallFragmentCallbackListener {

    void onAcceptCurrentSession();

    void onRejectCurrentSession();
}
