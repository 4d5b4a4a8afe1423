/*
 * Stand-in for the platform's long property.
 */
package kd.bos.entity.property;

public class LongProp {
}
