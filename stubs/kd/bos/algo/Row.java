/*
 * Stand-in for the platform's data-set row: one result row, its columns looked up by label, case-blind.
 */
package kd.bos.algo;

public interface Row {

	String getString(String field);
}
