package com.valvoza.booklib.pubsub;

/**
 * This is an abstract class for big messages whose data we do not want to send by intent; they are
 * stored in a file and only their uri is passed in the intent.
 *
 */
public abstract class BigSystemMsg extends SystemMsg {

}
