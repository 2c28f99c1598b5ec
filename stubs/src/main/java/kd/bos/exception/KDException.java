/*
 * Stand-in for the platform: the platform's unchecked business exception.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

    public KDException(String message) {
        super(message);
    }
}
