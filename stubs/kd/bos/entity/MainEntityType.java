/*
 * Stand-in for the host platform's entity metadata; nothing here reads it.
 */
package kd.bos.entity;

public class MainEntityType {
}
