/*
 * Callback that CancelToken invokes through onCancel once it is canceled.
 */
package unnamed;

public interface CancelListener { void onCancel(); }
