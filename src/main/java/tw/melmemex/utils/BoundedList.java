/*
 * ArrayList that drops its oldest item when an add would exceed capacity. For example, capacity 3
 * holding a,b,c becomes b,c,d after adding d.
 */
package tw.melmemex.utils;

import java.util.ArrayList;

public class BoundedList<T> extends ArrayList<T> {

  int capacity;

  public BoundedList(int capacity) {
    this.capacity = capacity;
  }

  @Override
  public boolean add(T object) {
    if(size() >= capacity && size() > 0) {
      remove(0);
    }
    return super.add(object);
  }
}
