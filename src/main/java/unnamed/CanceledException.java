/*
 * Unchecked exception marking a canceled operation; CancelToken.throwIfCanceled throws it with the
 * default message.
 */
package unnamed;

public final class CanceledException extends RuntimeException {
  public CanceledException() {
    super("The operation has been canceled.");
  }

  public CanceledException(String message) {
    super(message);
  }

  public CanceledException(Throwable cause) {
    super(cause);
  }
}
