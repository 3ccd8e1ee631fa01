/*
 * Declares an empty public class with no fields or methods.
 */
package com.melvinia.beacon.internal.data.local.db;

public class ChatEnvelopeDbMarker {
}
