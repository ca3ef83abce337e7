package com.valvoza.booklib.managers;

/**
 * Base of all managers here, giving each a timer callback.
 */
public interface IService {
  
  /*
   * Called when a timer request has been subscribed. Every engine that uses the timer will implement
   * this callback.
   * */
  public void timer(long timestampMillis);

}
