package com.valvoza.email.activity;

/**
 * Result of handling a connection error: what to do with the popup and the message to show.
 *
 */
public class HandleConnectionErrorResultWrapper {

    /**
     * None means no popup change. Hide and Show control the popup, and mMessage gives its text.
     */
    public enum PopupAction{None, Hide, Show}
    public PopupAction mAction;
    public String mMessage;

    public HandleConnectionErrorResultWrapper(PopupAction action, String message){
        mAction = action;
        mMessage = message;
    }
}
