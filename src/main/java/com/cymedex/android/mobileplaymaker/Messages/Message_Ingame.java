/*
 * An empty SAX HandlerBase subclass; subclasses inherit its no-op callbacks and override what they
 * need.
 */
package com.cymedex.android.mobileplaymaker.Messages;

import org.xml.sax.HandlerBase;

public class Message_Ingame extends HandlerBase {

}
