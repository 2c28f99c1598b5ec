/*
 * Stand-in for the platform: the save operation, the source of its operation events.
 */
package kd.bos.entity.operate;

public class Save {
}
