/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.evdanor.smsalerts.mobiletext.helper;

public abstract class SmsListener$$ExternalSyntheticApiModelOutline0 {
}
