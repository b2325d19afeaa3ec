package com.jaltato.dayangek.bean;

/**
 * Navigation data held by PhoneApplication.navData; the code only creates it.
 */
public class NavData {
}
