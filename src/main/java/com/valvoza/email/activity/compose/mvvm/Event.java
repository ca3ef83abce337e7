/*
 * Marker type with no members, used to bound the types an Observable can register.
 */
package com.valvoza.email.activity.compose.mvvm;

public interface Event {
}
