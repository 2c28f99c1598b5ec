/*
 * Stand-in for the platform: whether a form shows a new bill or an existing one.
 */
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT
}
