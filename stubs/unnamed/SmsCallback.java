package unnamed;

/**
 * Stand-in for the listener interface of the SMS billing SDK that the game embeds (not part of
 * this project's code): the SDK reports the end of a purchase through it.
 */
public interface SmsCallback {

	void onPurchaseFailed();

	void onPurchaseSucceeded(Object tag);
}
