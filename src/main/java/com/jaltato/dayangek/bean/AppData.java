package com.jaltato.dayangek.bean;

/**
 * App-wide data held by PhoneApplication.appData; the code only creates it.
 */
public class AppData {
}
