/*
 * Two-value position marker, head or tail, with no behavior of its own.
 */
package biz.brarorex.pcng.ext.device.brother;

public enum CursorPos {
  Head,
  Tail
}
