/*
 * Stand-in for Firebase's RemoteMessage (served only as an AAR): the push service names it only as a parameter type.
 */
package com.google.firebase.messaging;

public class RemoteMessage {
}
