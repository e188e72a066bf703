/*
 * Holds one boolean under this object's monitor; set wakes every thread waiting on the object, and
 * get reads under the same lock.
 */
package biz.brarorex.pcng.ext.device.fx;

public class BooleanReference
{
  private boolean value;

  public synchronized void set(boolean value)
  {
    this.value = value;
    notifyAll();
  }

  public synchronized boolean get()
  {
    return value;
  }

  @Override
  public String toString()
  {
    return String.valueOf(value);
  }
}
