/*
 * Stand-in for the platform's message of an operation on one bill: the bill (title) and what
 * happened.
 */
package kd.bos.entity.operate.result;

public interface IOperateInfo {

	String getTitle();

	String getMessage();
}
