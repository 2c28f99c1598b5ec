/*
 * Stand-in for the platform: a logger that prints its level and text to standard output.
 */
package kd.bos.logging;

public class Log {

    public void info(String text) {
        System.out.println("[INFO] " + text);
    }

    public void warn(String text) {
        System.out.println("[WARN] " + text);
    }
}
