/*
 * The stages of a Result: still running, then finished well or badly.
 */
package caltavo.kissb.com.repository;

public enum ResultStatus {
    IN_PROGRESS, SUCCESS, FAIL
}
