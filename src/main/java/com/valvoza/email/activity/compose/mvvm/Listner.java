package com.valvoza.email.activity.compose.mvvm;

/**
 * Base interface  for the event listners.
 * 
 *
 */
public interface Listner {

}
