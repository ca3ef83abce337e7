/*
 * Lists the account kinds; Unknown is the last of five constants.
 */
package com.valvoza.booklib.data;

public enum AccountType {
    Exchange,
    Imap,
    DatabaseMock,
    Gmail, 
    Unknown;
}
