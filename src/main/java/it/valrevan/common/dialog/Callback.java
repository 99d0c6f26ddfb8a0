package it.valrevan.common.dialog;

/**
 * Receives a dialog once it has closed; the dialog itself tells how it was closed
 * (isConfirmed, isCancelled, isPositive) and carries the values the user entered.
 */
public interface Callback<T> {
    /**
     * Called before dismissal, while the entered values can still be read.
     */
    void onResult(T dialog);
}
